/*
 * A compound button that inflates a card layout into itself and exposes its label, colour bar and
 * image, with chainable setters for text, size and colour. Padding given in XML moves from the
 * outer layout to the label, and clicks are routed to the inner card content. Both constructors
 * need an AttributeSet, as layout inflation supplies.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velmetra.bradatia.management.R;

public class DTPButton extends LinearLayout {

    CardView cardView;
    LinearLayout cardContentView;
    TextView contentTextView;
    View colorBar;
    ImageView buttonImage;

    public DTPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare(attrs);
    }

    public DTPButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepare(attrs);
    }

    private void prepare(AttributeSet attrs) {
        // The array order sets the indices 0 to 3 read below: left, top, right, bottom.
        final int[] ATTRS = new int[] {
                android.R.attr.paddingLeft,
                android.R.attr.paddingTop,
                android.R.attr.paddingRight,
                android.R.attr.paddingBottom };
        TypedArray a = getContext().obtainStyledAttributes(attrs, ATTRS);

        // Inflated without a parent and then added, so layout params on the resource's root are
        // not applied.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.control_dtp_button, null);

        cardView = rootView.findViewById(R.id.cardView);
        cardContentView = rootView.findViewById(R.id.cardContentView);
        contentTextView = rootView.findViewById(R.id.contentTextView);
        colorBar = rootView.findViewById(R.id.colorBar);
        buttonImage = rootView.findViewById(R.id.buttonImage);

        addView(rootView);

        // An XML padding value wins; otherwise the label keeps the padding from its layout. The -1
        // default is never returned because hasValue is checked first.
        int paddingLeft = a.hasValue(0) ? a.getDimensionPixelSize(0, -1) : contentTextView.getPaddingLeft();
        int paddingTop = a.hasValue(1) ? a.getDimensionPixelSize(1, -1) : contentTextView.getPaddingTop();
        int paddingRight = a.hasValue(2) ? a.getDimensionPixelSize(2, -1) : contentTextView.getPaddingRight();
        int paddingBottom = a.hasValue(3) ? a.getDimensionPixelSize(3, -1) : contentTextView.getPaddingBottom();

        contentTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        a.recycle();

        // Outer padding is zeroed so the XML padding applies only once, on the label.
        setPadding(0, 0, 0, 0);
        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(),  "fonts/Raleway-SemiBold.ttf");
        contentTextView.setTypeface(custom_font);

        setPadding(0, 0, 0, 0);
    }

    public CardView getCardView() {
        return cardView;
    }

    public LinearLayout getCardContentView() {
        return cardContentView;
    }

    public TextView getContentTextView() {
        return contentTextView;
    }

    public DTPButton setText(String text) {
        contentTextView.setText(text);

        return this;
    }

    /**
     * The listener goes on the inner card content rather than on this outer layout, so taps on the
     * card trigger it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        cardContentView.setOnClickListener(l);
    }

    public DTPButton setTextSizeDP(int sizeDP) {
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDP);

        return this;
    }

    public ImageView getImageView() {
        return buttonImage;
    }

    public DTPButton setTextColor(int color) {
        contentTextView.setTextColor(color);

        return this;
    }

    /**
     * Sets the label colour and the bar colour together from one variant and returns this for
     * chaining.
     */
    public DTPButton setColorVariant(ButtonColorVariant variant) {
        contentTextView.setTextColor(variant.textColor);
        colorBar.setBackgroundColor(variant.color);

        return this;
    }

    /**
     * Each variant pairs a colour-bar colour with a label text colour, applied together by
     * setColorVariant.
     */
    public enum ButtonColorVariant {

        GREEN(Color.parseColor("#3CB878"), Color.BLACK),
        GREY(Color.parseColor("#a1a1a1"), Color.BLACK),
        WHITE(Color.parseColor("#ffffff"), Color.WHITE),
        YELLOW(Color.parseColor("#F9DC69"), Color.BLACK),
        GREY_REBOOT(Color.parseColor("#aaaaaa"), Color.BLACK),
        RED(Color.parseColor("#fc5c31"), Color.BLACK);

        private int color;
        private int textColor;
        ButtonColorVariant(int color, int textColor) {
            this.color = color;
            this.textColor = textColor;
        }
    }
}
