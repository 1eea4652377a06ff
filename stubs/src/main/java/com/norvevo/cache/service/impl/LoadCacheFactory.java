/* Stand-in for the platform's com.norvevo.cache.service.impl.LoadCacheFactory. */
package com.norvevo.cache.service.impl;

import com.norvevo.cache.service.CacheManager;

public class LoadCacheFactory {

	private static final LoadCacheFactory instance = new LoadCacheFactory();

	public static LoadCacheFactory getInstance() {
		return instance;
	}

	/** 指定空间的缓存 */
	public CacheManager getCacheManager(String spaceName) {
		return new CacheManager(spaceName);
	}
}
