/*
 * Before a password update, requires the request to identify the user by name or by id.
 */
package com.norvevo.common.plugins;

import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.tools.StrUtil;

import java.util.Map;

/** 
 * <p> 更新用户密码前置插件
 */
public class UpdateUserPassPluginImpl implements CustomMethodPlugin{
	
	@Override
	public Object beforeInvoke(Map<String,Object> param) {
		//判断是否有更新参数
		String userEname = String.valueOf(param.get("uctUser.w_userEname"));
		// Each identifier is read from its uctUser.-prefixed where key and falls back to the bare
		// w_ key through StrUtil.doNull; the request fails only when both identifiers end up
		// empty.
		userEname = StrUtil.doNull(userEname, String.valueOf(param.get("w_userEname")));
		String userId = String.valueOf(param.get("uctUser.w_userId"));
		userId = StrUtil.doNull(userId, String.valueOf(param.get("w_userId")));
		if(StrUtil.isNull(userEname) && StrUtil.isNull(userId)) {
			throw new BusinessException("\u7f3a\u5c11\u53c2\u6570\uff0c\u8bf7\u6838\u5b9e\u6570\u636e");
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

	
}
