/*
 * Chip that shows one DeviceTag's name and reports selection and delete taps to a TagViewListener.
 * setDeviceTag fills in the name and chooses whether delete shows. Light mode lets any tag be
 * selected, hides delete and uses lighter backgrounds. Selection is kept in a field here and drawn
 * by swapping the chip background and, in light mode, the text color.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.core.network.ws.restMessages.DeviceTag;
import com.velmetra.bradatia.management.R;

public class TagView extends LinearLayout {

    public interface TagViewListener {
        void onDelete(DeviceTag tag, TagView view);

        void onSelected(DeviceTag tag, TagView view);
    }

    ImageView deleteButton;
    TagViewListener listener;
    View rootView;
    TextView tagNameView;
    View wrappingView;
    DeviceTag deviceTag;
    boolean selected;
    boolean lightMode;

    public TagView(Context context) {
        super(context);
        init();
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListener(TagViewListener listener) {
        this.listener = listener;
    }

    private void init() {
        setOrientation(VERTICAL);
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.control_tag, this);
        wrappingView = findViewById(R.id.wrappingView);
        tagNameView = findViewById(R.id.tagNameView);
        deleteButton = findViewById(R.id.deleteButton);
        wrappingView.setOnClickListener(v -> {
            // Runs only when the tag is editable or light mode is on, and only if a listener is
            // set. The flag flips before onSelected, so the listener sees the new state.
            // setDeviceTag must have been called first.
            if (deviceTag.editable(getContext()) || lightMode) {
                if (TagView.this.listener != null) {
                    setSelected(!TagView.this.selected);
                    TagView.this.listener.onSelected(deviceTag, TagView.this);
                }
            }
        });
        deleteButton.setOnClickListener(v -> {
            // Deletion needs an editable tag whether or not light mode is on.
            if (deviceTag.editable(getContext())) {
                if (TagView.this.listener != null) {
                    TagView.this.listener.onDelete(deviceTag, TagView.this);
                }
            }
        });
    }

    private void updateViews() {
        if (deviceTag == null) {
            return;
        }
        tagNameView.setText(deviceTag.getName());
    }

    public boolean isLightMode() {
        return lightMode;
    }

    public void setLightMode(boolean lightMode) {
        this.lightMode = lightMode;

        // Only true changes the look; false stores the flag and leaves the colors as they were.
        if (lightMode) {
            tagNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.tag_text));
            wrappingView.setBackgroundResource(R.drawable.rounded_border_tag_light);
        }
    }

    public void setDeviceTag(DeviceTag deviceTag) {
        this.deviceTag = deviceTag;
        updateViews();

        // Delete visibility is decided here from the current mode, so setLightMode should come
        // first; turning light mode on later does not hide the button.
        if (lightMode) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(this.deviceTag.editable(getContext()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateSelectionState();
    }

    private void updateSelectionState() {
        if (lightMode) {
            tagNameView.setTextColor(selected ? Color.parseColor("#ffffff") : ContextCompat.getColor(getContext(), R.color.tag_text));
            wrappingView.setBackgroundResource(selected ? R.drawable.rounded_border_tag_light_selected : R.drawable.rounded_border_tag_light);
        } else {
            // Outside light mode only the background changes, and the text color stays as it is.
            wrappingView.setBackgroundResource(selected ? R.drawable.rounded_border_tag_selected : R.drawable.rounded_border_tag);
        }
    }
}
