/* Stand-in for the platform's com.norvevo.ius.common.CommonUtils: plain Redis strings. */
package com.norvevo.ius.common;

import com.norvevo.cache.service.impl.redis.RedisCoreFactory;

import redis.clients.jedis.Jedis;

public class CommonUtils {

	public static Object getCache(String key) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			return jedis.get(key);
		}
	}

	public static void removeCache(String key) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			jedis.del(key);
		}
	}
}
