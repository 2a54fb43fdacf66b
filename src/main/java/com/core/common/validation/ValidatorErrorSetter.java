/*
 * Sets the field's error text, then focuses the field so the message shows.
 */
package com.core.common.validation;

import android.widget.TextView;

/**
 * Shows a validation message on a field.
 */
public class ValidatorErrorSetter {

	public static void setError(String message, TextView view) {
		view.setError(message);
		view.requestFocus();
	}
}
