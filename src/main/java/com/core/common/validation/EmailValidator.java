/*
 * Passes a case-insensitive address pattern and its message resource to AbstractPatternValidator.
 */
package com.core.common.validation;

import com.bradatia.shell.core.R;

import java.util.regex.Pattern;

/**
 * Full validation of an email address: the whole text must be one address, a local part, @, and a
 * domain of dot-separated labels ending in a top level domain of two letters or more.
 */
public class EmailValidator extends AbstractPatternValidator {

	public EmailValidator() {
		super(Pattern.compile("^[A-Z0-9._%+'-]+@([A-Z0-9]([A-Z0-9-]*[A-Z0-9])?\\.)+[A-Z]{2,}$",
				Pattern.CASE_INSENSITIVE), R.string.validation_email);
	}

}
