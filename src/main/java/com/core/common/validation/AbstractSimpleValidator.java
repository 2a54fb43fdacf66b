/*
 * Base for validators that pick their own error text: a custom message set through
 * setCustomErrorMessage wins, otherwise each subclass supplies a default from the resources.
 */
package com.core.common.validation;

import android.content.res.Resources;
import android.widget.TextView;

public abstract class AbstractSimpleValidator implements Validator {

    protected String customErrorMessage;

    @Override
    public abstract boolean validate(TextView... edittexts);

    @Override
    public void setCustomErrorMessage(String customErrorMessage) {
        this.customErrorMessage = customErrorMessage;
    }

    /**
     * Null means no custom message was set, so the subclass default is used.
     */
    protected String getErrorMessage(Resources resources) {
        return customErrorMessage == null ? getDefaultErrorMessage(resources) : customErrorMessage;
    }

    protected abstract String getDefaultErrorMessage(Resources resources);
}
