/*
 * Checks that each field's trimmed text is no longer than a configured limit, and marks failing
 * fields through ValidatorErrorSetter. The limit can be changed later with setLength.
 */
package com.core.common.validation;

import android.content.res.Resources;
import android.widget.TextView;

/**
 * Simple validator that is used to check if the field does not exceed a maximum length.
 */
public class MaxLengthValidator extends AbstractSimpleValidator {

    private Long length;

    public MaxLengthValidator(Long length) {
        this.length = length;
    }

    @Override
    public boolean validate(TextView... viewList) {
        boolean valid = true;
        for (TextView e : viewList) {
            // Each view is checked even after one fails, so every field shows its own error. Views
            // must not be null.
            if (!validateSingleView(e)) {
                valid = false;
            }
        }
        return valid;
    }

    private boolean validateSingleView(TextView e) {
        e.setError(null);
        Resources r = e.getContext().getResources();
        String s = e.getText().toString().trim();
        e.setText(s);
        boolean valid = validate(s);
        if (!valid) {
            String message = getErrorMessage(r);
            ValidatorErrorSetter.setError(message, e);
            return false;
        }
        return true;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    @Override
    protected String getDefaultErrorMessage(Resources resources) {
        return null;
    }

    @Override
    public boolean validate(String s) {
        // A null limit fails every input. Text is trimmed before this check, so with a limit of 5
        // the input "  hello  " passes and "hello!" fails.
        return length != null && s.length() <= length;
    }
}
