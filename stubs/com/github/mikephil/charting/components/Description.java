// Stand-in for MPAndroidChart's Description (not served by any registry): a text the chart draws
// right-aligned at the bottom of its plot when enabled.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    /**
     * Empty by default here; MPAndroidChart's Description defaults to "Description Label".
     */
    private String text = "";
    private float textSize = 8f;
    private float yOffset = 5f;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Text size in dp.
     */
    public void setTextSize(float size) {
        // Stored unclamped here; MPAndroidChart clamps it to 6 to 24 dp.
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Distance in dp of the text's baseline above the plot's bottom edge; a negative value puts
     * the text below the plot.
     */
    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public float getYOffset() {
        return yOffset;
    }
}
