/*
 * Checks the shared BigDecimalUtil instance with string inputs: sums, differences, scaled division
 * and half-up rounding must give exact values, and comparisons must ignore scale.
 */
package com.norvevo.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

public class BigDecimalUtilTest {

	private final BigDecimalUtil util = BigDecimalUtil.getInstance();

	@Test
	void arithmeticKeepsExactDecimals() {
		// assertEquals relies on BigDecimal.equals, which also compares scale, so 3.305 must come
		// back with scale 3 and 0.3333 with scale 4.
		assertEquals(new BigDecimal("3.305"), util.add("1.10", "2.205"));
		assertEquals(new BigDecimal("0.3333"), util.divide("1", "3", 4));
		assertEquals(new BigDecimal("2.35"), util.roundHalfUp("2.345", 2));
		assertEquals(new BigDecimal("-1.10"), util.subtract("1.00", "2.10"));
		// One third has no finite decimal form, so division without a scale must throw.
		assertThrows(ArithmeticException.class, () -> util.divide("1", "3"));
	}

	@Test
	void comparisonIgnoresScale() {
		assertTrue(util.eq("1.0", "1.00"));
		assertFalse(util.ne("1.0", "1.00"));
		assertTrue(util.gt("2", "1.99") && util.ge("2", "2.0") && util.lt("1.99", "2") && util.le("2.0", "2"));
		assertFalse(util.gt("2.0", "2"));
	}
}
