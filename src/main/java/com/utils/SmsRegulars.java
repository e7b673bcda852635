/*
 * Builds the patterns from shared fragments. Each number is the only capturing group, and labels
 * and units are non-capturing, so a pattern's group count equals the number of figures it reads.
 */
package com.utils;

/**
 * Patterns for the operators' traffic replies. Callers try them in this order and map the groups
 * by their count: 6 = two (total, used, remaining) triples, 4 = two (total, used) pairs,
 * 3 = (total, used, remaining), 2 = (used, remaining). The fuller patterns come first.
 */
public class SmsRegulars {

	/** A number of MB, with optional decimals. */
	private static final String NUM = "(\\d+(?:\\.\\d+)?)";
	/** The unit after a number. */
	private static final String UNIT = "(?:MB|M|兆)";
	/** What stands between two figures of one group. */
	private static final String SEP = "[，,；;。:：\\s]*";
	/**
	 * Each label may be followed by a colon, ASCII or full-width.
	 */
	private static final String TOTAL = "(?:共有?|总(?:流)?量)[:：]?";
	private static final String USED = "(?:已使用|已用)[:：]?";
	private static final String REMAIN = "(?:剩余|还剩)[:：]?";

	/**
	 * Three groups, e.g. "共100MB，已用40MB，剩余60MB" gives 100, 40, 60.
	 */
	private static final String TRIPLE = TOTAL + NUM + UNIT + SEP + USED + NUM + UNIT + SEP + REMAIN
			+ NUM + UNIT;
	private static final String PAIR = TOTAL + NUM + UNIT + SEP + USED + NUM + UNIT;

	/**
	 * The lazy [\s\S]*? joins two groups across newlines. The fuller patterns come first because
	 * TRIPLE alone would also match the first half of a two-triple reply.
	 */
	public static String[] regulars = {
			TRIPLE + "[\\s\\S]*?" + TRIPLE,
			PAIR + "[\\s\\S]*?" + PAIR,
			TRIPLE,
			USED + NUM + UNIT + SEP + REMAIN + NUM + UNIT,
	};
}
