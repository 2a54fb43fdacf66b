package com.core.common.validation;

/**
 * Keys for the available field validations
 * 
 */
public interface ValidatorType {

	/** A mandatory field to be checked */
	final static String REQUIRED = "required";

	/** A loose sanity check for email addresses */
	final static String EMAIL_SANITY = "email_sanity";

	/** A valid email address */
	final static String EMAIL = "email";

	/** Matches decimal numbers */
	final static String DECIMAL_NUMBER = "decimal_number";

	/** Matches unsigned decimal numbers */
	final static String UNSIGNED_DECIMAL_NUMBER = "usigned_decimal_number";

	/** Matches integer numbers */
	final static String INTEGER_NUMBER = "integer_number";

}
