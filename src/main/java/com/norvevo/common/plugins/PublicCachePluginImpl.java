/*
 * Serves reads from, and keeps current, a per-table cache space named datasource_table_cache. For
 * "s_" model types, beforeInvoke returns either every entry of the space, read straight from a
 * Redis hash, or the single entry for cacheKey. afterInvoke runs after "i_", "u_" and "d_"
 * operations: it finds the table and key column for the object, then rebuilds or removes cache
 * entries. buildCache does the reload on a scheduled executor, so the request does not wait for
 * it.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.cache.service.impl.redis.ConfigUtil;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.StringUtil;
import com.norvevo.database.datasource.DynamicDataSource;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.IusSqlTools;
import com.norvevo.ius.able.ScheduledExecutor;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.ToolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class PublicCachePluginImpl implements CustomMethodPlugin {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public Object beforeInvoke(Map<String, Object> req) {
		String modelTypes = String.valueOf(req.get("modelTypes"));
		// Other model types pass through untouched; "s_order", for example, gives table object
		// "order".
		if (modelTypes.startsWith("s_")) {
			String tableObjName = modelTypes.substring(2);
			// A missing datasource falls back to the default data source key.
			String sysName = StrUtil.doNull(String.valueOf(req.get("datasource")),
					DynamicDataSource.getInstance().getDefaultDataSourceKey());
			String cache_spaceName = sysName + "_" + tableObjName + "_cache";
			String cacheKey = StrUtil.doNull(String.valueOf(req.get("cacheKey")), "");
			Object obj=null;
			// Without a cacheKey the whole space is returned as one list, in the order of the
			// Redis hash entries.
			if(StrUtil.isNull(cacheKey)) {
				Jedis jedis = null;
				try {
					jedis = RedisCoreFactory.getInstance().getJedis();
					// The space name's bytes are the hash key, and each value is deserialised and
					// converted before it is added.
					Map<byte[], byte[]> maps = jedis.hgetAll(cache_spaceName.getBytes());
					if (maps != null && !maps.isEmpty()) {
						List<Object> objs = new ArrayList<>();
						for (Map.Entry<byte[], byte[]> entry : maps.entrySet()) {
							if (null != entry.getValue()) {
								Object objInfo = ConfigUtil.getInstance()
										.ObjectToObject(ConfigUtil.getInstance().unserialize(entry.getValue()));
								objs.add(objInfo);
							}
						}
						obj = objs;
					}
				} catch (Exception e) {
				} finally {
					// The connection is closed on every path, including after a caught exception.
					if (jedis != null) {
						jedis.close();
					}
				}
			}else {
				obj = LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).getCacheObjectByKey(cacheKey);
			}
			// A failed or empty read leaves obj null, so no business result is put into the
			// request.
			if (obj != null) {
				req.put("businessSuccese", "操作成功");
				req.put("businessResultEntity", obj);
			}
		}
		return null;
	}

	@Override
	public Object doInvoke(Map<String, Object> req) {
		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> req) {
		String modelTypes = String.valueOf(req.get("modelTypes"));
		// The code assumes a two-character prefix such as "i_", "u_" or "d_".
		String tableObjName = modelTypes.substring(2);
		// Meta comes from custom-method.properties under "obj_" plus the name, or else from
		// densgerSql. After splitting on ";", index 2 is the key column and index 3 the table, so
		// at least four parts are required.
		String attr = ToolsUtil.getInstance().getValueByKey("custom-method.properties", "obj_" + tableObjName);
		if (Validator.isNull(attr)) {
			ParamsVo vo = new ParamsVo();
			vo.setParams(req);
			attr = IusSqlTools.getInstance().densgerSql(vo, tableObjName);
		}
		
		String sysName = StrUtil.doNull(String.valueOf(req.get("datasource")),
				DynamicDataSource.getInstance().getDefaultDataSourceKey());
		String[] attrStr = attr.split(";");
		String tableName = attrStr[3];
		String attrName = StringUtil.toCamelNamed(attrStr[2]);
		// The record id is read from the where field "<obj>.w_<keyField>".
		String infoId = String.valueOf(req.get(tableObjName + ".w_" + attrName));
		String cacheType = StrUtil.doNull(String.valueOf(req.get("cacheType")), "info");
		// dataCacheKey names the row field whose value becomes the cache key; it defaults to the
		// camel-case key field.
		String dataCacheKey = req.containsKey("dataCacheKey") ? String.valueOf(req.get("dataCacheKey")) : attrName;
		String cache_spaceName = sysName + "_" + tableObjName + "_cache";
		String cacheWhere = String.valueOf(req.get("cacheWhere"));
		// For inserts and updates without an id in the where fields, the id is taken from
		// resultIds under "<obj>_<keyField>".
		if (modelTypes.startsWith("i_") || modelTypes.startsWith("u_")) {
			if (StrUtil.isNull(infoId)) {
				Map<String, Object> resultIds = (Map<String, Object>) req.get("resultIds");
				if (resultIds != null)
					infoId = String.valueOf(resultIds.get(tableObjName + "_" + attrName));
			}
			buildCache(tableName, attrStr[2], infoId, cacheType, dataCacheKey, cache_spaceName, cacheWhere);
		} else if (modelTypes.startsWith("d_")) {
			// On delete, a "list" space is cleared and rebuilt from the table, while "info" or any
			// other type removes only the entry for the id.
			switch (cacheType) {
			case "list":
				    LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).removeAll();
	                buildCache(tableName, attrStr[2], infoId, cacheType,dataCacheKey, cache_spaceName, cacheWhere);
				break;
			case "info":
			default:
				LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).removeCacheObject(infoId);
				break;
			}
		}
		return null;
	}

	/**
	 * The reload runs asynchronously, and any failure is only logged, never passed back to the
	 * caller.
	 */
	private void buildCache(String tableName, String columnName, String infoId, String cacheType,
			String dataCacheKey, String cache_spaceName, String cacheWhere) {
		ScheduledExecutor.instance().runable(new Runnable() {
			@Override
			public void run() {
				try {
					switch (cacheType) {
					    case "list":
					           // cacheWhere "column value" (or column=value) keeps the rows where column=value; the value is passed as a condition, not as SQL
					           Map<String,Object> whereMap = new HashMap<>();
					           if (StrUtil.isNotNull(cacheWhere)) {
					               // The split happens at the first space or equals sign: "status
					               // 1" and "status=1" both give column "status" and value "1",
					               // and "status='1'" loses its quotes.
					               String[] where = cacheWhere.split("[ =]", 2);
					               // A column name containing anything other than word characters
					               // is rejected.
					               if (where.length < 2 || !where[0].matches("\\w+")) {
					                   throw new BusinessException("cacheWhere格式有误：" + cacheWhere);
					               }
					               whereMap.put(StringUtil.toCamelNamed(tableName) + ".w_" + StringUtil.toCamelNamed(where[0]), where[1].replaceAll("^'(.*)'$", "$1"));
					           }
					           List<Map<String,String>> list =(List<Map<String,String>>) IusPluginUtil.getInstance().select("list", "s_" + StringUtil.toCamelNamed(tableName), whereMap).getEntity();
                               int count = list.size();  
                               Map<String,List<Object>> maps = new HashMap<>();
                               for(int i=0;i<count;i++) {
                                   Map<String,String> obj = list.get(i);
                                   // Rows are grouped by their dataCacheKey value, and each group
                                   // becomes one entry: rows keyed a, b, a give a→[row1, row3] and
                                   // b→[row2].
                                   List<Object> infos=maps.get(obj.get(dataCacheKey));
                                   if(infos==null)
                                       infos = new ArrayList<>();
                                   infos.add(obj);
                                   maps.put(obj.get(dataCacheKey), infos);
                               }
                               if(!maps.isEmpty()) {
                                   for(Map.Entry<String,List<Object>> entry:maps.entrySet()) {
                                       LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).createCacheObject(entry.getKey(),entry.getValue());
                                   }
                               }
					        break;
					    case "info":
					    default:
					        // Loads the row whose key column equals infoId, with quotes in the id
					        // doubled, and stores it under its own dataCacheKey value. An empty
					        // result makes get(0) throw, which the catch then logs.
					        List<Map<String,String>> infoList =(List<Map<String,String>>) IusPluginUtil.getInstance().select("select * from "+tableName+" where "+columnName+"='"+infoId.replace("'", "''")+"'",0,0);
	                        Map<String,String> info = infoList.get(0);
	                        LoadCacheFactory.getInstance().getCacheManager(cache_spaceName).createCacheObject(info.get(dataCacheKey),info);
					        break;
					}
				} catch (Exception e) {
					log.error("缓存[" + cache_spaceName + "]更新失败：" + e.getMessage(), e);
				}
			}
		});
	}
}
