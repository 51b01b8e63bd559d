/*
 * Builds the Roman numeral for number by greedy subtraction over the paired value and symbol
 * tables; zero or a negative number gives an empty string.
 */
package com.brisavel.uvpatch.objects;

/**
 * A positive whole number written in Roman numerals, e.g. 4 as "IV".
 */
public class RomanNumeral {

	private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
	private static final String[] SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

	private final int number;

	public RomanNumeral(int number) {
		this.number = number;
	}

	@Override
	public String toString() {
		StringBuilder roman = new StringBuilder();
		int rest = number;
		for (int i = 0; i < VALUES.length; i++) {
			// For 1994: M, CM, XC, IV gives MCMXCIV.
			while (rest >= VALUES[i]) {
				roman.append(SYMBOLS[i]);
				rest -= VALUES[i];
			}
		}
		return roman.toString();
	}
}
