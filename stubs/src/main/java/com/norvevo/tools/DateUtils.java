/* Stand-in for the platform's com.norvevo.tools.DateUtils. */
package com.norvevo.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	public static class FmtStr {
		public static final String yyyyMMdd_HHmmss = "yyyy-MM-dd HH:mm:ss";
	}

	public static class Now {
		/** 当前时间 yyyy-MM-dd HH:mm:ss */
		public static String fmt_yyyyMMdd_HHmmss() {
			return format(new Date(), FmtStr.yyyyMMdd_HHmmss);
		}
	}

	/** 今天 yyyy-MM-dd */
	public static String getToday() {
		return format(new Date(), "yyyy-MM-dd");
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 按格式解析为毫秒数 */
	public static long strToLong(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date: " + text, e);
		}
	}

	/** Date.toString() 的文本转为 yyyy-MM-dd HH:mm:ss */
	public static String getTime(String dateText) {
		try {
			Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateText);
			return format(date, FmtStr.yyyyMMdd_HHmmss);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date: " + dateText, e);
		}
	}
}
