/*
 * Animates a floating label for a username field. When the field goes from empty to non-empty, a
 * mock copy of the label slides and shrinks from the input's position onto the title's position,
 * and it moves back when the field is emptied. Subclasses call prepareFormViews once their layout
 * is set; it finds the views and attaches the text watcher that drives animateInput. recentForward
 * remembers the last direction, so further edits in the same state start no new animation.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

public abstract class FormActivity extends AbstractRoboActivity {

    /**
     * Starts false to match an empty field, so the first animation runs when the first character
     * is typed.
     */
    private boolean recentForward;
    private View editWrapper;
    private DTPEditText usernameView;
    private DTPTextView usernameMockView;
    private TextView titleView;

    protected void prepareFormViews() {
        editWrapper = findViewById(R.id.editWrapper);
        usernameMockView = findViewById(R.id.usernameMockView);
        titleView = findViewById(R.id.titleView);
        usernameView = findViewById(R.id.usernameView);

        // Tapping the title moves focus into the real input field.
        titleView.setOnClickListener(view -> usernameView.requestFocus());

        final TextWatcher watcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Any non-empty text gives true, so typing a second character repeats the same
                // value and animateInput does nothing.
                boolean forward = !s.toString().isEmpty();
                animateInput(forward);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };

        usernameView.addTextChangedListener(watcher);
    }

    @Override
    public void onLoginDone() {
        finish();
    }

    // Moves and scales the mock label between the input field and the title position
    protected void animateInput(final boolean forward) {

        if (recentForward != forward) {

            // measure(0, 0) measures with unspecified sizes, so getMeasuredHeight below returns
            // the views' natural heights.
            usernameView.measure(0, 0);
            editWrapper.measure(0, 0);

            // Posting to the title view defers the geometry until after the pending layout pass,
            // when getLeft and getTop hold laid-out positions.
            titleView.post(() -> {
                if (!forward) {
                    // On the way back the title is hidden, so only the returning mock label is
                    // seen.
                    titleView.setVisibility(View.INVISIBLE);
                }

                // Scale from the input text to the title text: 12 px title text over 18 px input
                // text gives 0.667.
                final float titleProportions = titleView.getTextSize() / usernameView.getTextSize();

                final float left = titleView.getLeft();
                final float top = titleView.getTop();

                final float fromLeft = editWrapper.getLeft();
                final float fromTop = editWrapper.getTop();

                // Height given up by scaling: a 60 px measured input at 0.667 gives dy = 60 - 40 =
                // 20.
                final float dy = usernameView.getMeasuredHeight() - usernameView.getMeasuredHeight() * titleProportions;

                final float totalDx = left - fromLeft;
                // Example: title top 10 and wrapper top 100 with dy 20 give totalDy = 10 - 100 -
                // 20 = -110.
                final float totalDy = top - fromTop - dy;

                // Forward runs from offset 0 at the input to the title offset; backward runs the
                // same path in reverse, and the scale pairs below mirror it.
                final float fromX = forward ? 0 : totalDx;
                final float toX = !forward ? 0 : totalDx;
                final float fromY = forward ? 0 : totalDy;
                final float toY = !forward ? 0 : totalDy;

                TranslateAnimation translate = new TranslateAnimation(fromX, toX, fromY, toY);
                translate.setDuration(300);

                final float fromScaleX = forward ? 1 : titleProportions;
                final float toScaleX = forward ? titleProportions : 1;

                final float fromScaleY = forward ? 1 : titleProportions;
                final float toScaleY = !forward ? 1 : titleProportions;

                ScaleAnimation scale = new ScaleAnimation(fromScaleX, toScaleX, fromScaleY, toScaleY);
                scale.setDuration(300);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setInterpolator(new DecelerateInterpolator() );
                animationSet.addAnimation(translate);
                animationSet.addAnimation(scale);
                // Fill after holds the mock label at its end position and scale once the 300 ms
                // end, instead of snapping back.
                animationSet.setFillEnabled(true);
                animationSet.setFillAfter(true);
                usernameMockView.setVisibility(View.VISIBLE);
                usernameMockView.startAnimation(animationSet);
            });
        }

        // Recorded even when no animation started, so the next call compares against the latest
        // text state.
        recentForward = forward;
    }
}
