/* Stand-in for the platform's com.norvevo.cache.service.impl.redis.RedisCoreFactory. */
package com.norvevo.cache.service.impl.redis;

import com.norvevo.tools.ConfigUtil;

import redis.clients.jedis.Jedis;

public class RedisCoreFactory {

	private static final RedisCoreFactory instance = new RedisCoreFactory();

	public static RedisCoreFactory getInstance() {
		return instance;
	}

	/** 连接 config.properties 中的Redis，用后 close */
	public Jedis getJedis() {
		ConfigUtil conf = ConfigUtil.getInstance();
		return new Jedis(conf.getLocalByKey("config.properties", "redis.host"),
				Integer.parseInt(conf.getLocalByKey("config.properties", "redis.port")));
	}
}
