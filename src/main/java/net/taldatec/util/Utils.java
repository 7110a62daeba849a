/*
 * Compares two strings for equality, treating two nulls as equal.
 */
package net.taldatec.util;

public class Utils {
	public static boolean equals(String a, String b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}
}
