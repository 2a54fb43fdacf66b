/*
 * Checks the form validators under Robolectric, both on plain strings and on EditText fields,
 * where a failure puts the validator's message into the field's error. Each test feeds values on
 * either side of a validator's rule, so a change to a pattern or a bound shows up as a failed
 * assertion.
 */
package com.core.common.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.bradatia.shell.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    @Test
    public void requiredRefusesEmptyAndBlankFieldsAndShowsItsMessage() {
        EditText filled = new EditText(RuntimeEnvironment.getApplication());
        EditText blank = new EditText(RuntimeEnvironment.getApplication());
        filled.setText(" name ");
        blank.setText("   ");

        // One blank field makes the whole call fail. The filled field still passes, gets no error,
        // and has its text trimmed in place.
        assertFalse(new RequiredValidator().validate(filled, blank));
        assertNull(filled.getError());
        assertEquals("name", filled.getText().toString());
        assertEquals(blank.getContext().getString(R.string.validation_required), blank.getError().toString());
        // A null string is rejected rather than thrown on.
        assertFalse(new RequiredValidator().validate((String) null));
    }

    @Test
    public void emailSanityNeedsAnAtAndADotAfterIt() {
        Validator validator = new EmailSanityValidator();
        assertTrue(validator.validate("a@b.co"));
        // Only an @ followed by a dot is required here; the stricter address rules are tested for
        // EmailValidator below.
        assertFalse(validator.validate("a@b"));
        assertFalse(validator.validate("ab.co"));
        assertFalse(validator.validate((String) null));
    }

    @Test
    public void fullEmailTakesOnlyOneWholeAddress() {
        Validator validator = new EmailValidator();
        // Dots, an apostrophe and a plus in the local part, and a subdomain, are accepted. A
        // one-letter top-level domain, a doubled @, a space, a domain starting with a hyphen, and
        // text around the address are rejected.
        assertTrue(validator.validate("jane.o'neil+shell@mail.example.com"));
        assertFalse(validator.validate("jane@example.c"));
        assertFalse(validator.validate("jane@@example.com"));
        assertFalse(validator.validate("jane doe@example.com"));
        assertFalse(validator.validate("jane@-example.com"));
        assertFalse(validator.validate("see jane@example.com"));
    }

    @Test
    public void emailFieldGetsTheCustomMessageOverTheDefault() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText("nobody");
        Validator validator = new EmailValidator();

        assertFalse(validator.validate(field));
        assertEquals(field.getContext().getString(R.string.validation_email), field.getError().toString());
        // Once set, a custom message replaces the resource string on the next failure.
        validator.setCustomErrorMessage("Typo?");
        assertFalse(validator.validate(field));
        assertEquals("Typo?", field.getError().toString());
    }

    @Test
    public void minMaxBoundsAreInclusiveAndANullBoundIsOpen() {
        MinMaxValidator validator = new MinMaxValidator(1L, 10L);
        assertTrue(validator.validate("1"));
        assertTrue(validator.validate("10"));
        assertFalse(validator.validate("0"));
        assertFalse(validator.validate("11"));
        // Only whole numbers count, and an empty string fails rather than meaning no value.
        assertFalse(validator.validate("1.5"));
        assertFalse(validator.validate(""));
        // Without a maximum, only the minimum of 1 still applies.
        validator.setMaxValue(null);
        assertTrue(validator.validate("99999"));
    }

    @Test
    public void maxLengthCountsCharactersAndANullLengthRefusesAll() {
        MaxLengthValidator validator = new MaxLengthValidator(3L);
        assertTrue(validator.validate("abc"));
        assertFalse(validator.validate("abcd"));
        validator.setLength(null);
        // With no length set, even the empty string fails.
        assertFalse(validator.validate(""));
    }

    @Test
    public void integerAndUnsignedDecimalPatterns() {
        Validator integer = new IntegerValidator();
        assertTrue(integer.validate("-12"));
        // A leading sign is accepted either way. The decimal validator accepts whole numbers but
        // not a bare dot.
        assertTrue(integer.validate("+7"));
        assertFalse(integer.validate("abc"));
        assertFalse(integer.validate(""));

        Validator decimal = new UnsignedDecimalValidator();
        assertTrue(decimal.validate("3.14"));
        assertTrue(decimal.validate("3"));
        assertFalse(decimal.validate("."));
        assertFalse(decimal.validate("abc"));
    }
}
