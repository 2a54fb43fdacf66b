/*
 * Contract for validators: check raw text or TextViews, and replace the error message.
 */
package com.core.common.validation;

import android.widget.TextView;

public interface Validator {

	boolean validate(String text);

	boolean validate(TextView... e);
	
	void setCustomErrorMessage(String customError);
	
}
