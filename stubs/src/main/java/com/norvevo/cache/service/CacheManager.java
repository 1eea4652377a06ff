/* Stand-in for the platform's com.norvevo.cache.service.CacheManager: one cache space as a Redis hash (db 0). */
package com.norvevo.cache.service;

import com.norvevo.cache.service.impl.redis.ConfigUtil;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;

import java.nio.charset.StandardCharsets;

import redis.clients.jedis.Jedis;

/**
 * 缓存空间：以空间名为Redis hash，键为field，值为Java序列化的对象
 */
public class CacheManager {

	private final byte[] space;

	public CacheManager(String spaceName) {
		this.space = spaceName.getBytes();
	}

	public Object getCacheObjectByKey(String key) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			byte[] value = jedis.hget(space, bytes(key));
			return value == null ? null : ConfigUtil.getInstance().unserialize(value);
		}
	}

	public void createCacheObject(String key, Object obj) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			jedis.hset(space, bytes(key), ConfigUtil.getInstance().serialize(obj));
		}
	}

	public void removeCacheObject(String key) {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			jedis.hdel(space, bytes(key));
		}
	}

	public void removeAll() {
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			jedis.del(space);
		}
	}

	private byte[] bytes(String key) {
		return String.valueOf(key).getBytes(StandardCharsets.UTF_8);
	}
}
