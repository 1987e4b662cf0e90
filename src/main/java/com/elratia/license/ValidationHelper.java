package com.elratia.license;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.List;

/**
 * Provides utility methods for performing common data validation.
 */
public class ValidationHelper {
	/**
	 * Holds the localized messages under the keys "required", "less_than", "greater_than" and
	 * "max_length". Only the null check builds its message without the bundle.
	 */
	private static ResourceBundleHandler rbh = ResourceBundleHandler.getHandler(ValidationHelper.class.getName());

	/**
	 * Cannot be instantiated.
	 */
	private ValidationHelper() {
		super();
	}

	/**
	 * Throws a NullPointerException if the object passed in is null.
	 * 
	 * @param fieldName  Name of the field being checked.
	 * @param value      Object to check for null.
	 */
	public static void checkForNull(String fieldName, Object value) {
		// Passes no error list, so a null value always throws.
		checkForNull(fieldName, value, null);
	}

	/**
	 * Throws a NullPointerException if the object passed in is null.
	 * 
	 * @param fieldName  Name of the field being checked. Cannot be null itself.
	 * @param object     Object to check for null.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws NullPointerException when an invalid parameter is encountered.
	 */
	public static void checkForNull(String fieldName, Object object,
			List<String> errorList) {
		// The field name is checked with a null list, so a null or blank name throws even when
		// errorList is given. A bad name is never added to the list.
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		internalCheckForNull(fieldName, object, errorList);
	}

	/**
	 * Throws an exception if the string passed in is blank. A null string is
	 * not considered to be a blank string.
	 * 
	 * @param fieldName  Name of the field being checked. Cannot be null itself.
	 * @param value      String value to check.
	 * @throws NullPointerException When a null is passed for the field name.
	 * @throws IllegalArgumentException When a blank string is passed though a
	 *         null is not considered to be blank.
	 */
	public static void checkForBlankIgnoreNull(String fieldName, String value) {
		// A null value passes here. Only an empty or whitespace-only string fails, with
		// IllegalArgumentException.
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		internalCheckForBlankIgnoreNull(fieldName, value, null);
	}

	/**
	 * Throws an exception if the string passed in is either blank or null.
	 * 
	 * @param fieldName  Name of the field being checked. Cannot be null itself.
	 * @param value      String value to check.
	 * @throws NullPointerException When a null is passed for the field name
	 *         or the value.
	 * @throws IllegalArgumentException When a blank string is passed.
	 */
	public static void checkForNullAndBlank(String fieldName, String value) {
		checkForNullAndBlank(fieldName, value, null);
	}

	/**
	 * Throws an exception if the string passed in is either blank or null.
	 * 
	 * @param fieldName  Name of the field being checked. Cannot be null itself.
	 * @param value      String value to check.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws NullPointerException When a null is passed for the field name
	 *         or the value.
	 * @throws IllegalArgumentException When a blank string is passed.
	 */
	public static void checkForNullAndBlank(String fieldName, String value,
			List<String> errorList) {
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		// With an errorList, a null value adds one "cannot be null" message and a blank value adds
		// one "required" message. Null never produces both, because the blank check skips null.
		internalCheckForNullAndBlank(fieldName, value, errorList);
	}

	/**
	 * Validates that a required field has a value other than zero.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param value      The value of the required field being validated.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalStateException when a zero value for the field was passed.
	 */
	public static void validateReqFieldNotZero(String fieldName, int value) {
		// Delegates to the int overload that takes a list, so a zero value throws.
		validateReqFieldNotZero(fieldName, value, null);
	}

	/**
	 * Validates that a required field has a value other than zero.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param value      The value of the required field being validated.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalStateException when a zero value for the field was passed.
	 */
	public static void validateReqFieldNotZero(String fieldName, long value) {
		// This long overload throws directly and has no variant that takes an error list.
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		if (value == 0) {
			String err = rbh.getMsg("required", fieldName);
			throw new IllegalStateException(err);
		}
	}

	/**
	 * Validates that a required field has a value other than zero.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param value      The value of the required field being validated.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalStateException when a zero value for the field was passed.
	 */
	public static void validateReqFieldNotZero(String fieldName, int value, 
			List<String> errorList) {
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		if (value == 0) {
			String err = rbh.getMsg("required", fieldName);
			if (errorList == null) {
				throw new IllegalStateException(err);
			} else {
				errorList.add(err);
			}
		}
	}

	/**
	 * Validates that a required field has a non-null value.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param value      The value of the required field being validated.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalStateException when a null value for the field was passed.
	 */
	public static void validateReqFieldNotNull(String fieldName, Object value) {
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		if (value == null) {
			String err = rbh.getMsg("required", fieldName);
			throw new IllegalStateException(err);
		}
	}

	/**
	 * Validates that a required field has a non-null, non-blank value.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param value      The value of the required field being validated.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalStateException when a blank or null value for the field
	 *         was passed in.
	 */
	public static void validateReqFieldForNullAndBlank(String fieldName, String value) {
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		// Because of trim, a whitespace-only value counts as missing. Null and blank both throw
		// IllegalStateException here, unlike checkForNullAndBlank, which uses NullPointerException
		// and IllegalArgumentException.
		if (value == null || value.trim().length() == 0) {
			String err = rbh.getMsg("required", fieldName);
			throw new IllegalStateException(err);
		}
	}

	/**
	 * Validates that a value falls between a predetermined maximum and minimum.
	 * This is intended for use with LONG values.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param minimum    If the value passed in falls below this, an
	 *                   exception or message is generated.
	 * @param maximum    If the value passed in exceeds this, an
	 *                   exception or message is generated.
	 * @param value      The value to test.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalArgumentException when the value outside of the bounds.
	 */
	public static void validateBounds(String fieldName, long minimum,
			long maximum, long value) {
		validateBounds(fieldName, minimum, maximum, value, null);
	}

	/**
	 * Validates that a value falls between a predetermined maximum and minimum.
	 * This is intended for use with LONG values.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param minimum    If the value passed in falls below this, an
	 *                   exception or message is generated.
	 * @param maximum    If the value passed in exceeds this, an
	 *                   exception or message is generated.
	 * @param value      The value to test.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalArgumentException when the value outside of the bounds.
	 */
	public static void validateBounds(String fieldName, long minimum,
			long maximum, long value, List<String> errorList) {
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		// The two checks are independent. With an errorList and minimum greater than maximum, one
		// value can fail both checks and add two messages.
		if (value < minimum) {
			String message = rbh.getMsg("less_than", fieldName,
					Long.toString(minimum));
			if (errorList == null) {
				throw new IllegalArgumentException(message);
			} else {
				errorList.add(message);
			}
		}
		if (value > maximum) {
			String message = rbh.getMsg("greater_than", fieldName,
					Long.toString(maximum));
			if (errorList == null) {
				throw new IllegalArgumentException(message);
			} else {
				errorList.add(message);
			}
		}
	}

	/**
	 * Validates that a value falls between a predetermined maximum and minimum.
	 * This is intended for use with floating point values (double or float).
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param minimum    If the value passed in falls below this, an
	 *                   exception or message is generated.
	 * @param maximum    If the value passed in exceeds this, an
	 *                   exception or message is generated.
	 * @param value      The value to test.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalArgumentException when the value outside of the bounds.
	 */
	public static void validateBounds(String fieldName, double minimum,
			double maximum, double value) {
		// Null list and null format: out-of-range values throw, and bounds are shown through
		// Double.toString.
		validateBounds(fieldName, minimum, maximum, value, null, null);
	}

	/**
	 * Validates that a value falls between a predetermined maximum and minimum.
	 * This is intended for use with floating point values (double or float).
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param minimum    If the value passed in falls below this, an
	 *                   exception or message is generated.
	 * @param maximum    If the value passed in exceeds this, an
	 *                   exception or message is generated.
	 * @param value      The value to test.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 * @param numberFormat The format to use when formatting the maximum and
	 *                   minimum values in any error messages.
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalArgumentException when the value is outside of the bounds.
	 */
	public static void validateBounds(String fieldName, double minimum,
			double maximum, double value, List<String> errorList, NumberFormat numberFormat) {
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		// A NaN value is false for both comparisons and so is never reported.
		if (value < minimum) {
			String minString = null;
			// The format only affects how the bound is shown in the message. Without one, a
			// minimum of 0.5 appears as "0.5".
			if (numberFormat == null) {
				minString = Double.toString(minimum);
			} else {
				minString = numberFormat.format(minimum);
			}
			String message = rbh.getMsg("less_than", fieldName, minString);
			if (errorList == null) {
				throw new IllegalArgumentException(message);
			} else {
				errorList.add(message);
			}
		}
		if (value > maximum) {
			String maxString = null;
			if (numberFormat == null) {
				maxString = Double.toString(maximum);
			} else {
				maxString = numberFormat.format(maximum);
			}
			String message = rbh.getMsg("greater_than", fieldName, maxString);
			if (errorList == null) {
				throw new IllegalArgumentException(message);
			} else {
				errorList.add(message);
			}
		}
	}

	/**
	 * Validates that the number of characters in a String fall within a
	 * predetermined maximum length.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param maxLength  If the value passed in is longer than the maximum 
	 *                   length specified, an exception or error is generated.
	 * @param value      The value to test.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalArgumentException when the value outside of the bounds.
	 */
	public static void validateLength(String fieldName, int maxLength,
			String value) {
		validateLength(fieldName, maxLength, value, null);
	}

	/**
	 * Validates that the number of characters in a String fall within a
	 * predetermined maximum length.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param maxLength  If the value passed in is longer than the maximum 
	 *                   length specified, an exception or error is generated.
	 * @param value      The value to test.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalArgumentException when the value outside of the bounds.
	 */
	public static void validateLength(String fieldName, int maxLength,
			String value, List<String> errorList) {
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		// A null value is not an error for this check.
		if (value == null)
			return;
		internalCheckForNull(fieldName, value, errorList);

		// Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as two.
		if (value.length() > maxLength) {
			String err = rbh.getMsg("max_length", fieldName,
					Integer.toString(maxLength));
			if (errorList == null) {
				throw new IllegalArgumentException(err);
			} else {
				errorList.add(err);
			}
		}
	}

	/**
	 * Validates that the number of bytes in a String (converted to UTF-8) fall 
	 * within a predetermined maximum byte count.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param maxLength  If the value passed in is longer than the maximum 
	 *                   byte count specified, an exception or error is 
	 *                   generated.
	 * @param value      The value to test.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalArgumentException when the value outside of the bounds.
	 */
	public static void validateLengthUTF8(String fieldName, int maxLength,
			String value) {
		validateLengthUTF8(fieldName, maxLength, value, null);
	}

	/**
	 * Validates that the number of bytes in a String (converted to UTF-8) fall 
	 * within a predetermined maximum byte count.
	 * 
	 * @param fieldName  The name of the field being validated. This is passed
	 *                   to the resource bundle to retrieve a formatted error 
	 *                   string.
	 * @param maxLength  If the value passed in is longer than the maximum 
	 *                   byte count specified, an exception or error is 
	 *                   generated.
	 * @param value      The value to test.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws NullPointerException when a null field name was passed in.
	 * @throws IllegalArgumentException when the value outside of the bounds.
	 */
	public static void validateLengthUTF8(String fieldName, int maxLength,
			String value, List<String> errorList) {
		internalCheckForNullAndBlank("fieldName", fieldName, null);
		if (value == null)
			return;
		internalCheckForNull(fieldName, value, errorList);

		byte[] byteArray = null;
		try {
			// Counts encoded bytes, not chars. For example, "é" is one char but two UTF-8 bytes,
			// so it fails when maxLength is 1.
			byteArray = value.getBytes("utf-8");
		} catch (UnsupportedEncodingException ex) {
			// Every Java runtime must support UTF-8, so this wraps a checked exception into an
			// unchecked one.
			throw new RuntimeException("Unable to perform utf-8 conversion.", ex);
		}
		if (byteArray.length > maxLength) {
			String err = rbh.getMsg("max_length", fieldName,
					Integer.toString(maxLength));
			if (errorList == null) {
				throw new IllegalArgumentException(err);
			} else {
				errorList.add(err);
			}
		}
	}

	/**
	 * Throws an exception if the string passed in is blank. A null string is
	 * not considered to be a blank string.
	 * 
	 * @param fieldName  Name of the field being checked. Cannot be null itself.
	 * @param value      String value to check.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws IllegalArgumentException When a blank string is passed though a
	 *         null is not considered to be blank.
	 */
	private static void internalCheckForBlankIgnoreNull(String fieldName,
			String value, List<String> errorList) {
		// trim strips every char at or below U+0020, so a string of only spaces, tabs or newlines
		// is blank.
		if (value != null && value.trim().length() == 0) {
			String err = rbh.getMsg("required", fieldName);
			if (errorList == null) {
				throw new IllegalArgumentException(err);
			} else {
				errorList.add(err);
			}
		}
	}

	/**
	 * Throws a NullPointerException if the object passed in is null.
	 * 
	 * @param fieldName  Name of the field being checked.
	 * @param object     Object to check for null.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws NullPointerException when an invalid parameter is encountered.
	 */
	private static void internalCheckForNull(String fieldName, Object object,
			List<String> errorList) {
		if (object == null) {
			String err = fieldName + " cannot be null.";
			if (errorList == null) {
				throw new NullPointerException(err);
			} else {
				errorList.add(err);
			}
		}
	}

	/**
	 * Throws an exception if the string passed in is either blank or null.
	 * 
	 * @param fieldName  Name of the field being checked.
	 * @param value      String value to check.
	 * @param errorList  List to add any errors to. If null (the default) the
	 *                   exception is thrown instead of adding to the errorList.
	 *                   
	 * @throws NullPointerException When a null value is passed.
	 * @throws IllegalArgumentException When a blank string is passed.
	 */
	private static void internalCheckForNullAndBlank(String fieldName,
			String value, List<String> errorList) {
		// The null check runs first. The blank check ignores null, so one value yields at most one
		// error.
		internalCheckForNull(fieldName, value, errorList);
		internalCheckForBlankIgnoreNull(fieldName, value, errorList);
	}
}
