/*
 * Builds the view for each node of a tree widget from an IconTreeItem holding an icon resource, a
 * label and any payload. The icon resource also selects the node's behaviour: the directory icon
 * shows an arrow that rotates when the node opens or closes, the upload icon gets one tint and
 * shows the remove card, and all other icons get a second tint with the card hidden. The fields
 * hold the views made in createNodeView, which toggle later animates, so createNodeView must run
 * first.
 */
package com.velmetra.bradatia.management.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.velmetra.bradatia.management.R;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView tvValue;
    private ProgressBar progressView;
    private ProgressBar progressViewBackground;
    private View removeCard;
    private ImageView iconView;
    private ImageView arrowView;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
        tvValue = view.findViewById(R.id.node_value);
        progressView = view.findViewById(R.id.progressView);
        // Both progress bars start GONE and take no space; removeCard is set to GONE here and then
        // made visible or invisible by the icon check below.
        progressView.setVisibility(View.GONE);
        progressViewBackground = view.findViewById(R.id.progressViewBackground);
        progressViewBackground.setVisibility(View.GONE);
        removeCard = view.findViewById(R.id.removeCard);
        removeCard.setVisibility(View.GONE);
        tvValue.setText(value.text);
        iconView = view.findViewById(R.id.iconView);
        iconView.setImageResource(value.iconImage);
        arrowView = view.findViewById(R.id.arrowView);
        arrowView.setImageResource(R.drawable.right_arrow_tree);



        // Non-directory nodes keep an invisible arrow, which, unlike GONE, still occupies its
        // space in the layout.
        if(value.iconImage == R.drawable.cloud_directory) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.INVISIBLE);
        }

        if(value.iconImage == R.drawable.cloud_upload) {
            // MULTIPLY blends the tint with the icon's own pixels rather than painting over it.
            iconView.setColorFilter(Color.parseColor("#89c03a"), PorterDuff.Mode.MULTIPLY);
            removeCard.setVisibility(View.VISIBLE);
        } else {
            iconView.setColorFilter(Color.parseColor("#666666"), PorterDuff.Mode.MULTIPLY);
            removeCard.setVisibility(View.INVISIBLE);
        }


        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Only directory nodes animate; mNode is the node this holder was bound to by the base
        // class.
        if(((IconTreeItem) mNode.getValue()).iconImage == R.drawable.cloud_directory) {
            RotateAnimation rotate;
            if (active) {
                // Opening turns the arrow from 0 to 90 degrees around its centre and closing turns
                // it back over 200 ms; fillAfter keeps the final angle after the animation ends.
                rotate = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotate = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }
            rotate.setDuration(200);
            rotate.setFillAfter(true);
            rotate.setInterpolator(new AccelerateDecelerateInterpolator());
            arrowView.startAnimation(rotate);
        }
    }

    /**
     * iconImage is a drawable resource id that doubles as the node kind; payload is carried with
     * the node unchanged.
     */
    public static class IconTreeItem {
        public int iconImage;
        public String text;
        public Object payload;

        public IconTreeItem(int iconImage, String text, Object payload) {
            this.payload = payload;
            this.iconImage = iconImage;
            this.text = text;
        }
    }
}
