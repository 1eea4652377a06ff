/*
 * Before the main call, checks an SMS code against the value cached for the mobile number and
 * throws a BusinessException if either value is missing or the code differs. On a match the cache
 * entry is removed, so a code passes only once, and a success result is placed in the request map.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ResultMsg;
import com.norvevo.cache.util.Validator;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.common.CommonUtils;
import com.norvevo.ius.plugin.CustomMethodPlugin;

import java.util.Map;

public class CheckSmsCodePluginImpl implements CustomMethodPlugin {

	@Override
	public Object beforeInvoke(Map<String, Object> req) {
		req.remove("sqlKeyId");
		req.remove("beforMethodKey");
		String mobile = String.valueOf(req.get("mobile"));
		String code = String.valueOf(req.get("code"));
		if (Validator.isNull(mobile)) {
			throw new BusinessException("手机号不能为空");
		}
		if (Validator.isNull(code)) {
			throw new BusinessException("验证码不能为空");
		}
		// The cache key is "mobile_obj_" plus the number, and the same key is removed below.
		Object codeOld = CommonUtils.getCache("mobile_obj_" + mobile);
		if (!code.equals(String.valueOf(codeOld))) {
			throw new BusinessException("验证码有误");
		}
		CommonUtils.removeCache("mobile_obj_" + mobile);
		ResultMsg resultMsg = new ResultMsg();
		resultMsg.setMsg("验证码验证成功");
		resultMsg.setFlag("T");
		// The flag and the result object return the success outcome to the caller through the
		// request map.
		req.put("businessSuccese", "T");
		req.put("businessResultEntity", resultMsg);
		return null;
	}

	@Override
	public Object doInvoke(Map<String, Object> req) {
		return null;
	}

	@Override
	public Object afterInvoke(Map<String, Object> req) {
		return null;
	}
}
