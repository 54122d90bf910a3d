/*
 * Checks email syntax: null or empty input fails, and the rest must fully match the platform email
 * pattern.
 */
package com.zalrovex.vpn.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidatorUtils {

	public static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		}
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
