package com.core.common.validation;

import com.bradatia.shell.core.R;

import java.util.regex.Pattern;

/**
 * Validation for integer Values (positive and negative allowed)
 * 
 */
public class IntegerValidator extends AbstractPatternValidator {

	public IntegerValidator() {
		// Optional sign, then digits: "-12" and "+7" match.
		super(Pattern.compile("((\\-|\\+)?[0-9]+)"),
				R.string.validation_decimal);
	}

}
