package com.core.common.validation;

import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Abstract validation handler for regular expression based validations. If
 * the match fails the errorId is used to show an error on the field.
 * 
 */
public class AbstractPatternValidator implements Validator {

	/**
	 * Compiled pattern; it only needs to occur somewhere in the text, see validate(String).
	 */
	private Pattern pattern;
	private int errorId;
	private String customErrorMessage;

	/**
	 * Constructor injection of pattern matcher and error id resource
	 *
	 * @param pattern
	 * @param errorId
	 */
	public AbstractPatternValidator(Pattern pattern, int errorId) {
		super();
		this.pattern = pattern;
		this.errorId = errorId;
	}

	/**
	 * Validate the contents of the field against the configured pattern
	 */
	@Override
	public boolean validate(TextView... edittexts) {
		boolean valid = true;
		for (TextView e : edittexts) {
			// Null views are skipped. Every view is still checked, so each failing view gets its
			// own error, not just the first.
			if (e != null && !validateSingleView(e)) {
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Validate a single input view
	 *
	 * @param e
	 * @return
	 */
	private boolean validateSingleView(TextView e) {
		e.setError(null);
		String s = e.getText().toString().trim();
		// The trimmed text is written back into the field, so validating also edits what the user
		// typed.
		e.setText(s);
		boolean valid = validate(s);
		if (!valid) {
			// A custom message set through setCustomErrorMessage takes precedence over the errorId
			// resource.
			String message = customErrorMessage == null ? e.getContext().getResources()
					.getString(errorId) : customErrorMessage;
			ValidatorErrorSetter.setError(message, e);
			return false;
		}
		return true;
	}

	@Override
	public void setCustomErrorMessage(String customErrorMessage) {
		this.customErrorMessage = customErrorMessage;
	}

	/**
	 * Check if text is a valid match
	 *
	 * @param text
	 * @return
	 */
	@Override
	public boolean validate(String text) {
		if (text == null)
			return false;
		// find() accepts a match anywhere in the text, so "x12" passes the integer pattern unless
		// the pattern is anchored.
		return pattern.matcher(text).find();
	}

}
