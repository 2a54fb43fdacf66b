/*
 * Accepts a field only when its trimmed text parses as a whole long within optional inclusive
 * bounds. Failing fields get an error through ValidatorErrorSetter. The bounds can be replaced
 * later through the setters.
 */
package com.core.common.validation;

import android.content.res.Resources;
import android.widget.TextView;

import com.bradatia.shell.core.R;

public class MinMaxValidator extends AbstractSimpleValidator {

    Long minValue;
    Long maxValue;

    public MinMaxValidator(Long minValue, Long maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;

    }

    @Override
    public boolean validate(TextView... viewList) {
        boolean valid = true;
        for (TextView e : viewList) {
            if (!validateSingleView(e)) {
                valid = false;
            }
        }
        return valid;
    }

    private boolean validateSingleView(TextView e) {
        // Any earlier error is cleared first, and the trimmed text is written back into the field
        // so the field holds exactly the text that was checked.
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

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    protected String getDefaultErrorMessage(Resources resources) {
        return resources.getString(R.string.validation_required);
    }

    /**
     * Validate with a number
     */
    @Override
    public boolean validate(String s) {
        Long l = 0L;
        boolean valid = false;
        try {
            // Long.parseLong accepts a leading sign and rejects decimals, blanks and values beyond
            // the long range. All of these land in the catch and fail. With min 1 and max 10, "10"
            // passes, while "11", "1.5" and "abc" fail. A null bound leaves that side open.
            l = Long.parseLong(s);
            if (maxValue == null || l <= maxValue) {
                if (minValue == null || l >= minValue) {
                    valid = true;
                }
            }
        } catch (NumberFormatException e) {
        }
        return valid;
    }
}
