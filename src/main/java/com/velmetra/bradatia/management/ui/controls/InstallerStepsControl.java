/*
 * Draws an installation's progress as a horizontal row of numbered step cells, with a title and a
 * script-output log that the details button swaps into view. setInstallerStep clears the previous
 * row and rebuilds it from the step's count and current position. Earlier steps get the done
 * colour, later steps the to-do colour, and the current step pulses through a repeating fade. The
 * raw content of each step is appended to the log, which reset never clears, so the log grows
 * across calls. Side paddings are read once from the first inflated cell and then shared by every
 * cell built after it.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.core.common.ViewUtils;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.installer.InstallationStep;

import java.util.ArrayList;
import java.util.List;

public class InstallerStepsControl extends LinearLayout {

    private HorizontalScrollView stepsScroll;
    private LinearLayout stepsScrollContent;
    private Button detailsButton;
    private TextView titleView;
    private ScrollView scriptOutputScroll;
    private TextView scriptOutput;

    /**
     * Holds the views that are pulsing now, so a new current step can stop them and only one step
     * pulses at a time.
     */
    private List<View> elementsToAnimate = new ArrayList<>();
    private final int colorDone = Color.parseColor("#3cb878");
    private final int colorToDo = Color.parseColor("#969696");
    /**
     * Null until the first cell is inflated; after that they keep that cell's layout paddings, so
     * each cell starts from the same sides before the first-cell and last-cell changes.
     */
    Integer textElementRightPadding = null;
    Integer textElementLeftPadding = null;

    public InstallerStepsControl(Context context) {
        super(context);
        prepareViews();
    }

    public InstallerStepsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareViews();
    }

    public InstallerStepsControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepareViews();
    }

    /**
     * A null step leaves the control as it is. Otherwise the old cells are removed before
     * fillViews adds new ones, so the row is rebuilt rather than extended.
     */
    public void setInstallerStep(InstallationStep installationStep) {
        if (installationStep == null) {
            return;
        }
        if (stepsScrollContent == null) {
            prepareViews();
        } else {
            reset();
        }
        fillViews(installationStep);
    }

    private void prepareViews() {
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout.
        inflate(getContext(), R.layout.steps_control, this);
        stepsScroll = findViewById(R.id.stepsScroll);
        stepsScrollContent = findViewById(R.id.stepsScrollContent);
        detailsButton = findViewById(R.id.detailsButton);
        titleView = findViewById(R.id.titleView);
        scriptOutputScroll = findViewById(R.id.scriptOutputScroll);
        scriptOutput = findViewById(R.id.scriptOutput);

        detailsButton.setOnClickListener(view -> toggleDetails());
        // Clearing the transformation method drops the button's default all-caps transform, so the
        // label appears as written in the string resource.
        detailsButton.setTransformationMethod(null);
        // The row stays invisible, but keeps its space, until fillViews has steps to show.
        stepsScrollContent.setVisibility(View.INVISIBLE);
    }

    /**
     * Swaps between two states: the log shown with the title and row hidden, or the reverse. The
     * button text always names the action that the next tap will perform.
     */
    private void toggleDetails() {
        final boolean currentlyVisible = scriptOutputScroll.getVisibility() == View.VISIBLE;
        scriptOutputScroll.setVisibility(currentlyVisible ? View.GONE : View.VISIBLE);
        titleView.setVisibility(currentlyVisible ? View.VISIBLE : View.GONE);
        stepsScroll.setVisibility(currentlyVisible ? View.VISIBLE : View.GONE);
        detailsButton.setText(currentlyVisible ? R.string.dtp_show_details : R.string.dtp_hide_details);
    }

    /**
     * Null views are skipped, so callers can pass a missing previous arrow.
     */
    private void indicateStepWithViews(View... views) {
        // Clear previously animated elements first
        for (View prevElement : elementsToAnimate) {
            if (prevElement != null) prevElement.clearAnimation();
        }
        elementsToAnimate.clear();

        for (View view : views) {
            if (view == null) continue;
            elementsToAnimate.add(view);
            // Fades out and back in, then restarts itself
            new Runnable() {
                @Override
                public void run() {
                    final int duration = 500;
                    final float alpha = 0.3f;
                    ViewUtils.applyFadeAnimation(false, view, duration,
                            () -> ViewUtils.applyFadeAnimation(true, view, duration, this, alpha), alpha);
                }
            }.run();
        }
    }

    private void fillViews(InstallationStep installationStep) {
        if (scriptOutput != null) {
            // Content is appended, not replaced, and a later reset leaves it in place, so the log
            // keeps every step in order.
            scriptOutput.append(installationStep.getRawContent());
            // Posting delays the scroll until after layout, so fullScroll(FOCUS_DOWN) reaches the
            // bottom of the newly added text.
            scriptOutputScroll.post(() -> scriptOutputScroll.fullScroll(ScrollView.FOCUS_DOWN));
        }

        stepsScrollContent.setVisibility(View.VISIBLE);
        titleView.setText(installationStep.getDescription());
        // Cells are numbered from 1 and compared with the current step as i + 1. A count of zero
        // leaves a visible but empty row.
        for (int i = 0; i < installationStep.getStepsCount().intValue(); i++) {
            final FrameLayout controlElement = (FrameLayout) inflate(getContext(), R.layout.steps_control_element, null);
            TextView elementText = controlElement.findViewById(R.id.elementText);
            ImageView elementImage = controlElement.findViewById(R.id.elementImage);
            View fillView = controlElement.findViewById(R.id.rootFillView);

            if (textElementRightPadding == null) {
                textElementRightPadding = elementText.getPaddingRight();
                textElementLeftPadding = elementText.getPaddingLeft();
            }
            elementText.setPadding(textElementLeftPadding, elementText.getPaddingTop(), textElementRightPadding, elementText.getPaddingBottom());

            elementImage.setVisibility(View.VISIBLE);
            elementText.setText(String.valueOf(i + 1));

            // Example with 4 steps where the current step is 3: cells 1 and 2 are done, cell 3 is
            // done with a to-do fill and pulses together with cell 2's fill, and cell 4 is to-do.
            // If the current step is 0, every cell is to-do. If it is above the count, every cell
            // is done and nothing pulses.
            if (i + 1 < installationStep.getCurrentStep().intValue()) {
                elementText.setBackgroundColor(colorDone);
                elementImage.setImageResource(R.drawable.right_closing_green);
                fillView.setBackgroundColor(colorDone);
            } else if (i + 1 == installationStep.getCurrentStep().intValue()) {
                elementText.setBackgroundColor(colorDone);
                elementImage.setImageResource(R.drawable.right_closing_green);
                fillView.setBackgroundColor(colorToDo);
                // Also animate the fill part of the previous element's arrow.
                View arrowImage = null;
                if (i - 1 >= 0) {
                    // Child i - 1 is the previous cell because cells are added in order and reset
                    // removed the earlier ones.
                    View previousElement = stepsScrollContent.getChildAt(i - 1);
                    if (previousElement != null)
                        arrowImage = previousElement.findViewById(R.id.rootFillView);
                }
                // Any earlier pulsing is stopped inside indicateStepWithViews before these views
                // start.
                indicateStepWithViews(elementImage, elementText, arrowImage);
            } else if (i + 1 > installationStep.getCurrentStep().intValue()) {
                elementText.setBackgroundColor(colorToDo);
                elementImage.setImageResource(R.drawable.right_closing_gray);
                fillView.setBackgroundColor(colorToDo);
            }

            // The last cell has no arrow after it, so its image is hidden and its right padding
            // removed.
            if (i + 1 == installationStep.getStepsCount().intValue()) {
                elementImage.setVisibility(View.INVISIBLE);
                elementText.setPadding(textElementLeftPadding, elementText.getPaddingTop(), 0, elementText.getPaddingBottom());
            }
            // For a single-step row, both branches apply. This one runs second and reads the right
            // padding that was already set to 0.
            if (i + 1 == 1) {
                // The first cell gets 12 extra pixels on the left, since setPadding takes pixel
                // values.
                elementText.setPadding(textElementLeftPadding + 12, elementText.getPaddingTop(), elementText.getPaddingRight(), elementText.getPaddingBottom());
            }
            stepsScrollContent.addView(controlElement);
        }
    }

    /**
     * Only the cells are removed; the title and the script log keep their text until the next
     * fill.
     */
    private void reset() {
        if (stepsScrollContent != null) {
            stepsScrollContent.removeAllViews();
            stepsScrollContent.setVisibility(View.INVISIBLE);
        }
    }

}
