// Stand-in for DeckView's DeckView (com.appeaser.deckview; not served by any registry): a plain
// scrolling vertical list of cards, one DeckChildView per item the callback returns, bound through
// the callback.
package com.appeaser.deckview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DeckView<T> extends ScrollView {

    /**
     * Supplies the items and binds and hears about their cards.
     */
    public interface Callback<T> {

        ArrayList<T> getData();

        /**
         * Fills a new card for item, by calling its onDataLoaded.
         */
        void loadViewData(WeakReference<DeckChildView<T>> dcv, T item);

        /**
         * The item's card left the deck (rebuilt or dismissed).
         */
        void unloadViewData(T item);

        /**
         * The card's close button was pressed; the card is already gone.
         */
        void onViewDismissed(T item);

        void onItemClick(T item);

        /**
         * The last card was dismissed.
         */
        void onNoViewsToDeck();
    }

    private final LinearLayout cardList;
    private Callback<T> callback;

    public DeckView(Context context) {
        this(context, null);
    }

    public DeckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cardList = new LinearLayout(context);
        cardList.setOrientation(LinearLayout.VERTICAL);
        addView(cardList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Keeps the callback and builds the cards for its current data.
     */
    public void initialize(Callback<T> callback) {
        this.callback = callback;
        notifyDataSetChanged();
    }

    /**
     * Drops every card (telling the callback through unloadViewData) and builds one card per item
     * of callback.getData(), in order.
     */
    @SuppressWarnings("unchecked")
    public void notifyDataSetChanged() {
        if (callback == null) {
            return;
        }
        for (int i = 0; i < cardList.getChildCount(); i++) {
            callback.unloadViewData(((DeckChildView<T>) cardList.getChildAt(i)).getItem());
        }
        cardList.removeAllViews();

        ArrayList<T> items = callback.getData();
        if (items == null) {
            return;
        }
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        for (T item : items) {
            DeckChildView<T> child = new DeckChildView<>(getContext());
            child.attach(this, item);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, 0);
            cardList.addView(child, params);
            callback.loadViewData(new WeakReference<>(child), item);
        }
    }

    void onChildClicked(DeckChildView<T> child) {
        if (callback != null) {
            callback.onItemClick(child.getItem());
        }
    }

    void onChildDismissed(DeckChildView<T> child) {
        cardList.removeView(child);
        if (callback == null) {
            return;
        }
        boolean wasLast = cardList.getChildCount() == 0;
        callback.unloadViewData(child.getItem());
        callback.onViewDismissed(child.getItem());
        if (wasLast) {
            callback.onNoViewsToDeck();
        }
    }
}
