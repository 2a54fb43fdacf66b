/*
 * Fails any field whose text is empty after trimming, and shows the required-field message or a
 * custom one on it.
 */
package com.core.common.validation;

import android.content.res.Resources;
import android.widget.TextView;

import com.bradatia.shell.core.R;
import com.google.common.base.Strings;

/**
 * Simple validator that is used to check if the field has a mandatory value.
 */
public class RequiredValidator extends AbstractSimpleValidator {
    @Override
    public boolean validate(TextView... viewList) {
        boolean valid = true;
        // Each view is checked even after one fails, so all empty fields are marked. Views must
        // not be null.
        for (TextView e : viewList) {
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

    @Override
    protected String getDefaultErrorMessage(Resources resources) {
        return resources.getString(R.string.validation_required);
    }

    @Override
    public boolean validate(String s) {
        // The text arrives already trimmed from validateSingleView, so an input of only spaces
        // becomes "" and fails.
        return !Strings.isNullOrEmpty(s);
    }
}
