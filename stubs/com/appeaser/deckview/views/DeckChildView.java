// Stand-in for DeckView's DeckChildView (com.appeaser.deckview; not served by any registry): one
// card of a DeckView: a header (icon, title, close button) over a thumbnail. A tap on the card
// reports its item as clicked, the close button dismisses it.
package com.appeaser.deckview.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeckChildView<T> extends LinearLayout {

    private final LinearLayout header;
    private final ImageView iconView;
    private final TextView titleView;
    private final ImageView thumbnailView;

    private DeckView<T> deck;
    private T item;

    public DeckChildView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);

        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        int iconSize = (int) (24 * density);
        header.addView(iconView, new LayoutParams(iconSize, iconSize));

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setPadding(padding, 0, padding, 0);
        header.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackground(null);
        closeButton.setOnClickListener(v -> {
            if (deck != null) {
                deck.onChildDismissed(this);
            }
        });
        header.addView(closeButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        thumbnailView = new ImageView(context);
        thumbnailView.setAdjustViewBounds(true);
        thumbnailView.setScaleType(ImageView.ScaleType.FIT_START);
        thumbnailView.setMaxHeight((int) (240 * density));
        addView(thumbnailView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setOnClickListener(v -> {
            if (deck != null) {
                deck.onChildClicked(this);
            }
        });
    }

    void attach(DeckView<T> deck, T item) {
        this.deck = deck;
        this.item = item;
    }

    T getItem() {
        return item;
    }

    /**
     * Shows the card's content. thumbnail and headerIcon may be null (nothing shown); headerColor
     * is the header's background colour (a colour int).
     */
    public void onDataLoaded(T data, Bitmap thumbnail, Drawable headerIcon, String headerTitle, int headerColor) {
        item = data;
        thumbnailView.setImageBitmap(thumbnail);
        iconView.setImageDrawable(headerIcon);
        iconView.setVisibility(headerIcon == null ? View.GONE : View.VISIBLE);
        titleView.setText(headerTitle);
        header.setBackgroundColor(headerColor);
    }
}
