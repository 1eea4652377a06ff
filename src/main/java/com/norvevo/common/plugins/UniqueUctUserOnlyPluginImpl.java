/*
 * Before a user is created, rejects the request when uctUser.userEname is empty or when
 * UctCoreClient already finds a user with that name; run performs only this check.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.UctCoreClient;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * <p> 用户唯一性校验
 */
public class UniqueUctUserOnlyPluginImpl implements CustomMethodPlugin{
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**调用数据前置插件处理
	 * @param param
	 * @return
	 */
	@Override
	public Object beforeInvoke(Map<String,Object> param) {
			String userEname = String.valueOf(param.get("uctUser.userEname"));
			log.info("\u6821\u9a8c\u7528\u6237\u552f\u4e00\u6027\u5f00\u59cb\uff1a"+userEname);
			if(Validator.isEmpty(userEname)){
				throw new BusinessException("\u7f3a\u5c11\u53c2\u6570");
			}
		ResultEntity re = UctCoreClient.getUserByProperty("userEname", userEname);
		// A lookup whose result is false is also rejected, so creation does not proceed when the
		// existence check itself fails.
		if(!(Validator.isEmpty(re.getEntity())) || re.getResult().equals("false")){
			throw new BusinessException("\u7528\u6237\u5df2\u5b58\u5728\uff01");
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

	@Override
	public void run(ParamsVo paramsVo) {
		 this.beforeInvoke(paramsVo.getParams());
		
	}
}
