/*
 * Groups exception code strings in the nested EX class; each value equals its name.
 */
package com.norvevo.common.util;

public class ErrorConstant {

    /**
     * 异常CODE
     */
    public static class EX {
        public static final String PF001 = "PF001";
        public static final String PF002 = "PF002";

    }
}
