/*
 * Plugin around changes to the system configuration. Without a synFlag parameter it only stamps an
 * update time and names an after-method key. With synFlag it edits the unity_config.properties row
 * itself: it rewrites the synFlag entry in the stored text, writes the text and a fresh timestamp
 * back to sys_system_config, replaces the cached Properties and refreshes a companion flag key
 * with the same timestamp. afterInvoke sends an RPC request asking other nodes to reload their
 * caches.
 */
package com.norvevo.common.plugins;

import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.rpc.common.LoadRpcService;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.StrUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 文件描述  修改系统配置
 * @file SystemConfPluginImpl.java
 */
public class SystemConfPluginImpl implements CustomMethodPlugin {

	@Override
	public Object beforeInvoke(Map<String, Object> param) {
		//更新缓存中同步的内容
		String synFlag=String.valueOf(param.get("synFlag"));
		// String.valueOf turns a missing synFlag into the four-letter text null rather than a null
		// reference, so the branch depends on how StrUtil.isNull treats that text; the stamped
		// update time is epoch milliseconds.
		if(StrUtil.isNull(synFlag)){
			param.put("sysSystemConfig.updateTime", System.currentTimeMillis());
			param.put("afterMethodKey", "systemConfPlugin");
		}else{
			try {
				Object obj=LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey("unity_config.properties");
				Connection con = ConnctionData.getInstance().getConnection("plateform");
				Map<String,String> map=ConnctionData.getInstance().selectInfo(con,"select file_name, confing_text from sys_system_config where file_name='unity_config.properties'");
				String text=map.get("confingText");
				Properties properties=(Properties)obj;
				// The text to replace is chosen from the cached value, not from the stored text.
				// If the cache holds 0, synFlag=0 in the text becomes synFlag=<new>; otherwise
				// synFlag=1 is replaced. For example, cache 0 and synFlag 1 turns synFlag=0 into
				// synFlag=1. Text holding neither form is written back unchanged.
				if(properties.getProperty("synFlag").equals("0")){
					text = text.replace("synFlag=0", "synFlag="+synFlag);  
				}else{
					text = text.replace("synFlag=1", "synFlag="+synFlag); 
				}
				properties.setProperty("synFlag", synFlag);
				// One timestamp feeds both the row's update_time and the flag cache entry, so the
				// row and the flag key carry the same value.
				long updateTime = System.currentTimeMillis();
				String sql = "update sys_system_config set confing_text=?,update_time=? where file_name='unity_config.properties'";
				try (Connection updateCon = ConnctionData.getInstance().getConnection("plateform");
						PreparedStatement ps = updateCon.prepareStatement(sql)) {
					ps.setString(1, text);
					ps.setLong(2, updateTime);
					ps.executeUpdate();
				}
				// The cache is rewritten only after executeUpdate returns; an SQLException skips
				// both cache writes and reports F instead of T.
				LoadCacheFactory.getInstance().getCacheManager("").createCacheObject("unity_config.properties", properties);
				
				param.put("businessSuccese", "\u64cd\u4f5c\u6210\u529f");
				param.put("businessResultEntity", "T");
				
				//刷新缓存标记
				LoadCacheFactory.getInstance().getCacheManager("").createCacheObject("unity_config.properties_flag", updateTime+"");
			} catch (SQLException e) {
				param.put("businessSuccese", "\u64cd\u4f5c\u5931\u8d25");
				param.put("businessResultEntity", "F");
			}
			
		}
		
		return null;
	}

	@Override
	public Object doInvoke(Map<String, Object> param) {
		
		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> param) {
		//刷新其他节点缓存
		Map<String, Object> params = new HashMap<>();
		// Sends a loadCache request to the configAction service, authenticated with the interface
		// password from ConfigUtil; the call's result is discarded.
		params.put("method", "loadCache");
		params.put("sysPass", ConfigUtil.getInstance().interfacePass());
		LoadRpcService.service().doService("rpcService", "configAction", "xml", params, null);
		return null;
	} 

}
