/*
 * Mirrors black/white-list records into Redis database 10, in the hash "black.white" keyed by each
 * record's useIp. Entries with infoType "1" are also kept in a JSON array of IPs stored as the
 * string "whiteIpList". Deletes purge Redis in beforeInvoke while the row can still be read.
 * Inserts and updates re-read the row in afterInvoke, then write or purge it depending on its
 * enabled flag.
 */
package com.norvevo.common.plugins;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class ZuulBlackCachePluginImpl implements CustomMethodPlugin {
	/*** 日志处理类 */
	protected Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public Object beforeInvoke(Map<String, Object> map) {

		// 删除时先清理缓存信息
		String modelTypes = String.valueOf(map.get("modelTypes"));
		// The purge must happen before the delete, because findBlackInfo needs the row to learn
		// its useIp and infoType.
		if (modelTypes.startsWith("d_")) {
			String infoId = String.valueOf(map.get("sysZuulBlack.w_infoId"));
			Map<String, String> info = findBlackInfo(infoId);
			buildCacheInfo(info.get("useIp"), info, true);
		}
		return null;
	}

	@Override
	public Object doInvoke(Map<String, Object> map) {

		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> map) {

		String modelTypes = String.valueOf(map.get("modelTypes"));
		String infoId = String.valueOf(map.get("sysZuulBlack.w_infoId"));
		if (modelTypes.startsWith("i_") || modelTypes.startsWith("u_")) {// 修改或者添加缓存信息
			// Inserts have no w_infoId in the request, so the new id is taken from resultIds under
			// sysZuulBlack_infoId when that map is present.
			if (StrUtil.isNull(infoId)) {
				Map<String, Object> resultIds = (Map<String, Object>) map.get("resultIds");
				if (resultIds != null) {
					infoId = String.valueOf(resultIds.get("sysZuulBlack_infoId"));
				}
			}
			Map<String, String> info = findBlackInfo(infoId);
			// Compared case-insensitively with "1". Any other value, including a missing one,
			// removes the entry instead of writing it.
			if ("1".equalsIgnoreCase(info.get("enabled"))) {// 可用
				buildCacheInfo(info.get("useIp"), info, false);
			} else {// 不可用
				buildCacheInfo(info.get("useIp"), info, true);
			}

		}
		return null;
	}

	/**
	 * Single-row "obj" select by infoId. The entity is cast straight to a string map.
	 */
	private Map<String, String> findBlackInfo(String infoId) {
		Map<String, Object> whereMap = new HashMap<String, Object>();
		whereMap.put("sysZuulBlack.w_infoId", infoId);
		ResultEntity resultEntity = IusPluginUtil.getInstance()
				.select("obj", "s_sysZuulBlack", whereMap);
		return (Map<String, String>) resultEntity.getEntity();
	}

	/**
	 * 维护redis中黑白名单信息
	 * 
	 * @param key
	 * @param info
	 * @param isdel
	 */
	private void buildCacheInfo(String key, Map<String, String> info, boolean isdel) {
		Jedis jedis = null;
		try {
			jedis = RedisCoreFactory.getInstance().getJedis();
			jedis.select(10);
			if (isdel) {
				// isdel removes the field; otherwise the field is written with the whole record
				// serialised as JSON, replacing any earlier value.
				jedis.hdel("black.white", key);
			} else {
				jedis.hset("black.white", key, JSON.toJSONString(info));
			}
			// Whitelist entries also update the stored JSON array by read, change and write back.
			if("1".equals(info.get("infoType"))) {// 白名单，缓存到另外一个list中
				String obj = jedis.get("whiteIpList");
				JSONArray ips = null;
				// With no stored array, a delete leaves ips null so nothing is written, and an add
				// starts a one-element array.
				if(StrUtil.isNull(obj)) {
					if(!isdel) {
						ips = new JSONArray();
						ips.add(key);
					}
				}else {
					ips = JSON.parseArray(obj);
					if(isdel) {
						ips.remove(key);
					}else {
						// The contains check keeps an IP from being listed twice when the same
						// record is saved again.
						if(!ips.contains(key)) {
							ips.add(key);
						}
					}
				}
				if(null!=ips) {
					jedis.set("whiteIpList", ips.toJSONString());
				}
			}
		} catch (Exception e) {
			// Errors are logged with the key and swallowed, so the caller's save is not failed by
			// Redis trouble.
			log.error("维护黑白名单缓存[" + key + "]失败：" + e.getMessage(), e);
			return;
		} finally {
			if (null != jedis) {
				jedis.close();
			}
		}
	}

}
