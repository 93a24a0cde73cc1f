/*
 * Parses strings into int, long, double and boolean values. A number that fails to parse is
 * logged, and the method returns a fallback instead: 0, false or a caller-supplied default.
 */
package de.landevex.jira.addon.IUM.utils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseUtil {
	private static Logger LOG=LoggerFactory.getLogger(ParseUtil.class);
	public static boolean isEmpty(String value) {
		return ((value == null) || (value.length() == 0));
	}

	public static int safeParseInt(String value, int defValue) {
		if (StringUtils.isEmpty(value))
			return defValue;
		try {
			// Integer.parseInt does not trim, so " 5" and "12a" both return defValue, as does
			// 3000000000, which overflows int.
			return Integer.parseInt(value);
		} catch (Exception e) {
			LOG.error("Exception: " + e.getMessage(), e);
		}
		return defValue;
	}
	public static int safeParseInt(String value) {
		// 0 is also the fallback here, so a result of 0 cannot show whether the text was "0" or
		// unparsable.
		if (((value == null) || (value.length() == 0)))
			return 0;
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			LOG.error("Exception " + e.getMessage(), e);
		}
		return 0;
	}
	public static long safeParseLong(String str) {
		if (((str == null) || (str.length() == 0)))
			return 0;
		try {
			return Long.parseLong(str);
		} catch (Exception e) {
			LOG.error("Exception " + e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Retrieve Double from String
	 * 
	 * @param str
	 * @return
	 */
	public static double getNumeric(String str) {
		try {
			// Double.parseDouble trims surrounding whitespace, so " 2.5 " gives 2.5, while "abc"
			// is logged and gives 0.
			return Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			LOG.error("Exception:" + nfe.getMessage(), nfe);
		}
		return 0;
	}

	public static boolean safeParseBoolean(String str) {

		if (((str == null) || (str.length() == 0)))
			return false;
		try {
			return Boolean.parseBoolean(str);
		} catch (Exception e) {
			LOG.error("Exception: " + e.getMessage(), e);
		}
		return false;
	}
	public static Boolean safeParseBoolean(String value, Boolean defValue) {
		if (StringUtils.isEmpty(value))
			return defValue;
		try {
			// parseBoolean is true only for "true" in any case; any other non-empty text, such as
			// "yes", returns false rather than defValue.
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
			LOG.error("Exception: " + e.getMessage(), e);
		}
		return defValue;
	}
}
