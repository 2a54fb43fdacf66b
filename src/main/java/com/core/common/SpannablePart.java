/*
 * A mutable value holder: text and action are public, the colour is fixed at construction, and the
 * span range stays null until ViewUtils records it.
 */
package com.core.common;

/**
 * One part of a text that ViewUtils.linkifyView joins: its text, the action a tap on it runs
 * (null for plain text), its colour, and where ViewUtils placed it in the whole text.
 */
public class SpannablePart {
    public String text;
    public Runnable action;

    /**
     * Boxed so that null can mean no colour given (the two-argument constructor) and, for the
     * range, none set yet.
     */
    private Integer color;
    private Integer spanStart;
    private Integer spanEnd;

    public SpannablePart(int color, String text, Runnable action) {
        this(text, action);
        this.color = color;
    }

    public SpannablePart(String text, Runnable action) {
        this.text = text;
        this.action = action;
    }

    public Integer getColor() {
        return color;
    }

    public Integer getSpanStart() {
        return spanStart;
    }

    public void setSpanStart(Integer spanStart) {
        this.spanStart = spanStart;
    }

    public Integer getSpanEnd() {
        return spanEnd;
    }

    public void setSpanEnd(Integer spanEnd) {
        this.spanEnd = spanEnd;
    }
}
