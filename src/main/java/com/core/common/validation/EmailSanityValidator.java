package com.core.common.validation;

import com.bradatia.shell.core.R;

import java.util.regex.Pattern;

/**
 * Simple validation routine for email addresses allowing all not empty string that include @ and at least on . afterwards
 * 
 */
public class EmailSanityValidator extends AbstractPatternValidator {

	/**
	 * Constructor providing regular expression sanity check 
	 */
	public EmailSanityValidator() {
		super(Pattern.compile(".+@.+\\..+", Pattern.CASE_INSENSITIVE),
				R.string.validation_email);
	}

}
