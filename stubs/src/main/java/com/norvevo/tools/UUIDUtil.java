/* Stand-in for the platform's com.norvevo.tools.UUIDUtil. */
package com.norvevo.tools;

import java.util.UUID;

public class UUIDUtil {

	/** 32位唯一标识 */
	public static String generateId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
