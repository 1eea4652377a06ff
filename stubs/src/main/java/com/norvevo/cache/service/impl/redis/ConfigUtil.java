/* Stand-in for the platform's com.norvevo.cache.service.impl.redis.ConfigUtil: Java serialisation of cached objects. */
package com.norvevo.cache.service.impl.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigUtil {

	private static final ConfigUtil instance = new ConfigUtil();

	public static ConfigUtil getInstance() {
		return instance;
	}

	public byte[] serialize(Object obj) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(obj);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public Object unserialize(byte[] bytes) {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 缓存对象转为调用方使用的对象：Map、List 原样返回 */
	public Object ObjectToObject(Object obj) {
		return obj;
	}
}
