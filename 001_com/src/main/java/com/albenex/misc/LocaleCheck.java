/*
 * Prints the JVM default locale, the default date-time DateFormat object, and the current time
 * formatted with that object.
 */
package com.albenex.misc;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class LocaleCheck {
	public static final void main(String[] args) {
		DateFormat df = DateFormat.getDateTimeInstance();
		System.out.println("Default locale=" + Locale.getDefault());
		System.out.println("DateFormat='" + df + "'");
		System.out.println("Now=" + df.format(new Date()));
	}
}
