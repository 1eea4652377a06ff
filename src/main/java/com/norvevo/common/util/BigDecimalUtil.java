/*
 * Provides exact decimal arithmetic and comparison helpers that take either decimal text or
 * BigDecimal values, with one shared instance reached through getInstance. Each String overload
 * parses its arguments with new BigDecimal(String), so text that is not a number throws
 * NumberFormatException before any arithmetic runs. Overloads with a scale round the exact result
 * half up to that many decimal places; the others keep the exact result.
 */
package com.norvevo.common.util;

import java.math.BigDecimal;

/**
 * BigDecimal工具类
 **/
public class BigDecimalUtil {

    /**
     * Holds the object getInstance returns; it is filled lazily on first request or set by init.
     */
    private static BigDecimalUtil instance = null;

    private BigDecimalUtil() {

    }

    /**
     * Makes this object the one later getInstance calls return, replacing any earlier one.
     */
    public void init() {
        instance = this;
    }

    public static BigDecimalUtil getInstance() {

        if (null == instance) {
            instance = new BigDecimalUtil();
        }

        return instance;
    }

    public BigDecimal getBigDecimal(int i) {
        return new BigDecimal(i);
    }

    public BigDecimal getBigDecimal(long i) {
        return new BigDecimal(i);
    }

    /**
     * valueOf goes through the double's shortest decimal text, so 0.1 becomes 0.1 rather than the
     * long binary expansion that new BigDecimal(0.1) would give.
     */
    public BigDecimal getBigDecimal(double i) {
        return BigDecimal.valueOf(i);
    }

    public BigDecimal getBigDecimal(String i) {
        return new BigDecimal(i);
    }

    public long getBigDecimalLong(String val) {
        // The fraction is dropped toward zero, so "3.9" gives 3 and "-3.9" gives -3; values beyond
        // the long range lose their high-order bits without an error.
        return new BigDecimal(val).longValue();
    }

    public int getBigDecimalInt(String val) {
        // Same truncation as the long version, with wraparound outside the int range.
        return new BigDecimal(val).intValue();
    }

    public double getBigDecimalDouble(String val) {
        return new BigDecimal(val).doubleValue();
    }

    public double getBigDecimalDouble(String val, int scale) {
        BigDecimal b = new BigDecimal(val);
        //根据保留小数位y(若y=2,用BigDecimal类获取两位的小数)
        b = b.setScale(scale, BigDecimal.ROUND_HALF_UP);

        // The rounded value, such as "2.345" with scale 2 giving 2.35, may still not be exact once
        // stored as a double.
        return b.doubleValue();
    }


    public String bigDecimalToStr(BigDecimal v1) {
        // Uses BigDecimal.toString, so a value may come out in scientific form such as 1E+3, and a
        // null argument gives the text "null".
        return String.valueOf(v1);
    }


    /**
     * 加法
     *
     * @param v1
     * @param v2
     * @return
     */

    public BigDecimal add(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        // The sum keeps the larger input scale: "1.5" plus "2.25" gives 3.75.
        return bd1.add(bd2);
    }

    public BigDecimal add(BigDecimal v1, BigDecimal v2, int scale) {
        return v1.add(v2).setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 减法
     *
     * @param v1
     * @param v2
     * @return
     */

    public BigDecimal subtract(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        return bd1.subtract(bd2);
    }

    public BigDecimal subtract(BigDecimal v1, BigDecimal v2, int scale) {
        return v1.subtract(v2).setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 乘法
     *
     * @param v1
     * @param v2
     * @return
     */

    public BigDecimal multiply(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        // The product's scale is the sum of both scales: "1.5" times "2.25" gives 3.375.
        return bd1.multiply(bd2);
    }

    public BigDecimal multiply(BigDecimal v1, BigDecimal v2, int scale) {
        return v1.multiply(v2).setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 除法
     *
     * @param v1
     * @param v2
     * @return
     */

    public BigDecimal divide(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        // Without a scale the quotient must terminate: "1" by "4" gives 0.25, but "1" by "3", or
        // any zero divisor, throws ArithmeticException.
        return bd1.divide(bd2);
    }

    public BigDecimal divide(String v1, String v2, int scale) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);

        // With scale 2, "2" divided by "3" gives 0.67 and "1" divided by "3" gives 0.33.
        return bd1.divide(bd2, scale, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal divide(BigDecimal v1, BigDecimal v2, int scale) {
        return v1.divide(v2, scale, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal roundHalfUp(String val, int scale) {
        BigDecimal bd1 = new BigDecimal(val);
        return bd1.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * ==
     *
     * @param v1
     * @param v2
     * @return
     */

    public boolean eq(String v1, String v2) {
        //相等的话compareTo返回0
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        // compareTo ignores scale, so "2.0" and "2.00" count as equal here even though
        // BigDecimal.equals would say they differ.
        if (bd1.compareTo(bd2) == 0)
            return true;

        return false;
    }

    public boolean eq(BigDecimal v1, BigDecimal v2) {
        //相等的话compareTo返回0
        if (v1.compareTo(v2) == 0)
            return true;

        return false;
    }


    /**
     * !=
     *
     * @param v1
     * @param v2
     * @return
     */

    public boolean ne(String v1, String v2) {
        // Built on eq, so it shares its scale-insensitive comparison.
        return !eq(v1, v2);
    }

    public boolean ne(BigDecimal v1, BigDecimal v2) {
        return !eq(v1, v2);
    }

    /**
     * >
     *
     * @param v1
     * @param v2
     * @return
     */

    public boolean gt(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        // BigDecimal.compareTo returns exactly -1, 0 or 1, so testing for 1 matches greater-than.
        if (bd1.compareTo(bd2) == 1)
            return true;

        return false;
    }

    public boolean gt(BigDecimal v1, BigDecimal v2) {
        if (v1.compareTo(v2) == 1)
            return true;

        return false;
    }

    /**
     * >=
     *
     * @param v1
     * @param v2
     * @return
     */

    public boolean ge(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        if (bd1.compareTo(bd2) >= 0)
            return true;

        return false;
    }

    public boolean ge(BigDecimal v1, BigDecimal v2) {
        if (v1.compareTo(v2) >= 0)
            return true;

        return false;
    }

    /**
     * <
     *
     * @param v1
     * @param v2
     * @return
     */

    public boolean lt(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        // A result of -1 means the first value is strictly smaller.
        if (bd1.compareTo(bd2) == -1)
            return true;

        return false;
    }

    public boolean lt(BigDecimal v1, BigDecimal v2) {
        if (v1.compareTo(v2) == -1)
            return true;

        return false;
    }

    /**
     * <=
     *
     * @param v1
     * @param v2
     * @return
     */
    public boolean le(String v1, String v2) {
        BigDecimal bd1 = new BigDecimal(v1);
        BigDecimal bd2 = new BigDecimal(v2);
        if (bd1.compareTo(bd2) <= 0)
            return true;

        return false;
    }

    public boolean le(BigDecimal v1, BigDecimal v2) {
        if (v1.compareTo(v2) <= 0)
            return true;

        return false;
    }

}
