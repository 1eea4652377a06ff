/*
 * Keeps route records unique and keeps the "zuul.routes" cache in step with them. beforeInvoke
 * looks up an existing route by service id and path: an insert is rejected on any match, and an
 * update is rejected unless the match is the record being edited. For such an update it also marks
 * the column of the unused route type with "is null". afterInvoke re-reads an enabled route and
 * caches it under its infoId. For an update that leaves the route not enabled, it drops the Redis
 * hash entry and the cached copy instead.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.CacheManager;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.cache.util.Validator;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class ZunlRoutesSynCachePluginImpl implements CustomMethodPlugin {

	@Override
	public Object beforeInvoke(Map<String, Object> param) {

		//注册服务唯一控制
		String serviceId = String.valueOf(param.get("sysZuulRoute.serviceId"));
		String path = String.valueOf(param.get("sysZuulRoute.path"));
		String modelTypes = String.valueOf(param.get("modelTypes"));
		Map<String, Object> whereMap = new HashMap<String, Object>();
		// With a serviceId present, the lookup sends both serviceId and path under the wo_ keys;
		// without one, it matches on path alone under w_path.
		if(Validator.isNotNull(serviceId)){
			whereMap.put("sysZuulRoute.wo_serviceId", serviceId);
			whereMap.put("sysZuulRoute.wo_path", path);
		}else{
			whereMap.put("sysZuulRoute.w_path", path);
		}
		
		ResultEntity  resultEntity =  IusPluginUtil.getInstance()
				.select("obj", "s_sysZuulRoute", whereMap);
		// Any match blocks an insert. An update passes only when the row found is itself. For
		// example, editing infoId 7 and finding row 7 passes, but finding row 9 throws.
		if(!Validator.isEmpty(resultEntity.getEntity())){
			if(modelTypes.startsWith("i_")){
				throw new BusinessException("【注册服务Id】或【过滤路径】已存在，请修改后重新提交注册。");
			}
			String w_infoId = String.valueOf(param.get("sysZuulRoute.w_infoId"));
			Map entity = (Map) resultEntity.getEntity();
			String infoId = String.valueOf( entity.get("infoId"));
			if(!infoId.equals(w_infoId)){
				throw new BusinessException("【注册服务Id】或【过滤路径】已存在，请修改后重新提交注册。");
			}
			// This step runs only when the lookup found the edited record. A "url" route gets its
			// serviceId column set with "is null"; any other routeType gets its url column set
			// that way.
			String routeType = String.valueOf(param.get("sysZuulRoute.routeType"));
			if("url".equals(routeType)){
				param.put("sysZuulRoute.s_serviceId", "is null");
			}else{
				param.put("sysZuulRoute.s_url", "is null");
			}
		}
		
		
		// Puts this plugin's name into the param map under afterMethodKey.
		param.put("afterMethodKey", "zunlRoutesSynCachePlugin");
		return null;
	}

	@Override
	public Object doInvoke(Map<String, Object> param) {
		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> param) {

		// Entries in this cache manager are keyed by the route's infoId.
		CacheManager zuulRoutes = LoadCacheFactory.getInstance().getCacheManager("zuul.routes");
		String infoId = "";
		String modelTypes = String.valueOf(param.get("modelTypes"));
		Map<String, Object> whereMap = new HashMap<String, Object>();
		String enabled = String.valueOf(param.get("sysZuulRoute.enabled"));
		if("1".equals(enabled)){
			// On an insert, the request carries no w_infoId, so the id is read from the resultIds
			// map under sysZuulRoute_infoId.
			if(modelTypes.startsWith("i_")){
				Map<String, String>idMap = (Map<String, String>) param.get("resultIds");
				infoId = idMap.get("sysZuulRoute_infoId");
			}else{
				infoId = String.valueOf(param.get("sysZuulRoute.w_infoId"));
			}
			whereMap.put("sysZuulRoute.w_infoId", infoId);
			ResultEntity  entity = IusPluginUtil.getInstance()
					.select("obj", "s_sysZuulRoute", whereMap);
			// The whole reloaded row is cached, and only when the select returned one.
			if (!Validator.isEmpty(entity.getEntity())) {
				zuulRoutes.createCacheObject(infoId, entity.getEntity());
			}
		}else{
			// A route saved with enabled other than "1" is evicted only on updates; inserts of
			// such routes leave the cache alone.
			if(modelTypes.startsWith("u_")){
				infoId = String.valueOf(param.get("sysZuulRoute.w_infoId"));
				Map info = (Map) zuulRoutes.getCacheObjectByKey(infoId);
				if(info != null){
					String cacheKey = String.valueOf(info.get("serviceId"));
					// The Redis field is the route's serviceId, falling back to its url when
					// serviceId counts as null and url does not.
					if(StrUtil.isNull(cacheKey) && StrUtil.isNotNull(String.valueOf(info.get("url")))){
						cacheKey = String.valueOf(info.get("url"));
					}
					buildCacheInfo(cacheKey);
				}
				// Runs even when nothing was cached for this infoId.
				zuulRoutes.removeCacheObject(infoId);
			}
		}
		return null;
	}
	/**
	 * 清理redis缓存中维护的值
	 * 
	 * @param key
	 */
	private void buildCacheInfo(String key) {
		Jedis jedis = null;
		try {
			jedis = RedisCoreFactory.getInstance().getJedis();
			jedis.select(10);
			// Removes only the field named by key from the "zuul.routs" hash in Redis database 10.
			jedis.hdel("zuul.routs", key);
		} catch (Exception e) {
			// A Redis failure is swallowed, so afterInvoke still goes on to remove the local cache
			// entry.
			return;
		} finally {
			if (null != jedis) {
				jedis.close();
			}
		}
	}

}
