/*
 * Before a user, organisation or department change, turns the submitted parameters into a User,
 * Org or Dept bean. It pushes that bean as JSON onto the syncData list in Redis database 3, tagged
 * with the modelTypes value as dataType. The branch is chosen by the suffix of modelTypes, and
 * other types push nothing. When a where id is present, the stored row's id and ename are read
 * first, so deletes still carry the identifiers of the removed record.
 */
package com.norvevo.common.plugins;

import com.alibaba.fastjson.JSONObject;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.database.datasource.ConnctionData;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.IusClassUtil;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.tools.StrUtil;
import com.norvevo.uct.common.entity.Dept;
import com.norvevo.uct.common.entity.Org;
import com.norvevo.uct.common.entity.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

/** 
 * <p> 描述:记录更新用户或机构信息  
 */
public class UserOrOrgCachePluginImpl implements CustomMethodPlugin{

	/**调用数据前置插件处理
	 * @param param
	 * @return
	 */
	@Override
	public Object beforeInvoke(Map<String,Object> param) {
		String modelTypes=String.valueOf(param.get("modelTypes"));
		if(StrUtil.isNull(modelTypes)) {
			return null;
		}
		JSONObject data = new JSONObject();
		data.put("dataType", modelTypes);
		if(modelTypes.endsWith("uctUser")) {//判断用户
			User user = new User();
			user = (User)IusClassUtil.getInstance().convert2Bean(param, user, "uctUser.");
			//若是删除则需要查找出删除的记录
			if(StrUtil.isNotNull(String.valueOf(param.get("uctUser.w_userId")))) {
				Map<String,String> map = getInfo("select user_id,user_ename from uct_user where user_id=?", String.valueOf(param.get("uctUser.w_userId")), "userId", "userEname");
				user.setUserId(map.get("userId"));
				user.setUserEname(map.get("userEname"));
			}
			data.put("data", user);
			buildCacheInfo("syncData", data);
		}else if(modelTypes.endsWith("uctOrg")) {
			Org org = new Org();
			org = (Org)IusClassUtil.getInstance().convert2Bean(param, org, "uctOrg.");
			//若是删除则需要查找出删除的记录
			if(StrUtil.isNotNull(String.valueOf(param.get("uctOrg.w_orgId")))) {
				Map<String,String> map = getInfo("select org_id,org_ename from uct_org where org_id=?", String.valueOf(param.get("uctOrg.w_orgId")), "orgId", "orgEname");
				org.setOrgId(map.get("orgId"));
				org.setOrgEname(map.get("orgEname"));
			}
			data.put("data", org);
			buildCacheInfo("syncData", data);
		}else if(modelTypes.endsWith("uctDept")) {
			Dept dept = new Dept();
			dept = (Dept)IusClassUtil.getInstance().convert2Bean(param, dept, "uctDept.");
			//若是删除则需要查找出删除的记录
			if(StrUtil.isNotNull(String.valueOf(param.get("uctDept.w_deptId")))) {
				Map<String,String> map = getInfo("select dept_id,dept_ename from uct_dept where dept_id=?", String.valueOf(param.get("uctDept.w_deptId")), "deptId", "deptEname");
				dept.setDeptId(map.get("deptId"));
				dept.setDeptEname(map.get("deptEname"));
			}
			data.put("data", dept);
			buildCacheInfo("syncData", data);
		}
		return null;
	}

	@Override
	public Object doInvoke(Map<String,Object> param) {
		return null;
	}

	@Override
	public Object afterInvoke(Map<String,Object> param) {
		return null;
	}

	//在队列中创建要修改的机构、用户、部门缓存信息
	private void buildCacheInfo(String queueName,JSONObject data) {
		// Selects database 3 on the connection before pushing; lpush adds to the head of the list.
		// Any exception during the push is dropped without being reported, and the connection is
		// closed in finally either way.
		Jedis jedis = null;
		try {
			jedis = RedisCoreFactory.getInstance().getJedis();
			jedis.select(3);
			jedis.lpush(queueName, data.toJSONString());
		} catch (Exception e) {
			return;
		} finally {
			if (null != jedis) {
				jedis.close();
			}
		}
	}
	
	private Map<String,String> getInfo(String sql){
		try {
			return ConnctionData.getInstance().selectInfo(ConnctionData.getInstance().getConnection("plateform"), sql);
		} catch (Exception e) {
			return new HashMap<>(1);
		}
	}

	/**
	 * Binds id as the only parameter and copies the first row's columns, in select order, into the
	 * given keys; for example, keys userId and userEname take columns 1 and 2. No row gives an
	 * empty map, and any failure becomes a BusinessException that aborts the plugin.
	 */
	private Map<String,String> getInfo(String sql, String id, String... keys){
		Map<String,String> map = new HashMap<>();
		try (Connection con = ConnctionData.getInstance().getConnection("plateform");
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					for (int i = 0; i < keys.length; i++) {
						map.put(keys[i], rs.getString(i + 1));
					}
				}
			}
		} catch (Exception e) {
			throw new BusinessException("查询记录失败：" + e.getMessage());
		}
		return map;
	}
	

}
