package com.core.common.validation;

import com.bradatia.shell.core.R;

import java.util.regex.Pattern;

/**
 * Validation for decimal Values (only positive allowed)
 * 
 */
public class UnsignedDecimalValidator extends AbstractPatternValidator {

	public UnsignedDecimalValidator() {
		// Digits with an optional dot-and-digits fraction, e.g. "3" or "3.14"; no sign.
		super(Pattern.compile("([0-9]+(\\.[0-9]+)?)"),
				R.string.validation_decimal);
	}

}
