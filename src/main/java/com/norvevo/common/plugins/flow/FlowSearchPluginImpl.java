/*
 * Guards a pending-task query: beforeInvoke requires auditType and counts matching flow
 * configurations for the given system and type. It then adds filters to the shared param map so
 * that only audit rows with status "10" (and the type, unless it is "all") are selected. The other
 * hooks only log, and run delegates to beforeInvoke.
 */
package com.norvevo.common.plugins.flow;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.NumberUtils;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
    待办查询
 */
public class FlowSearchPluginImpl implements CustomMethodPlugin {
    /**
     * 日志
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    public Object beforeInvoke(Map<String,Object> param){
        log.info("start->> 执行插件事前方法....");
        String sysName = String.valueOf(param.get("sysName"));
        String auditType = String.valueOf(param.get("auditType"));

        //判断auditType是否非空
        if(Validator.isNull(auditType)){
            throw new BusinessException("auditType参数不能为空！");
        }else{
			//查询是否存在对应的流程配置
			Map<String, Object> whereMap = new HashMap<String, Object>();
			// An empty sysName leaves the system filter out, so the count spans all systems.
			if(!Validator.isNull(sysName)){
				whereMap.put("sysAuditFlow.wi_sysName", sysName);
			}
			// "all" skips the type filter in both the count and the audit query.
			if(!"all".equals(auditType)){
				whereMap.put("sysAuditFlow.wi_auditType", auditType);
			}
			ResultEntity resultEntity = IusPluginUtil.getInstance().select(String.valueOf(param.get("datasource")), "count", "s_sysAuditFlow", whereMap);
			int size = 0;
			if(!StrUtil.isEmpty(resultEntity.getEntity())){
                // An unparsable count falls back to 0, which leads to the rejection below.
                size = NumberUtils.getInt(String.valueOf(resultEntity.getEntity()), 0);
			}
			// With no configured flow matching, the request is refused instead of returning an
			// empty list.
			if(size>0){
				if(!"all".equals(auditType)){
					param.put("sysAudit.w_auditType", auditType);
				}
				// Status "10" matches the records that FlowNextPluginImpl inserts for new nodes.
				param.put("sysAudit.w_auditsStatus", "10");
			}else{
				throw new BusinessException("非法请求！");
			}
        }
        return null;
    }

    public Object doInvoke(Map<String,Object> param){
        log.info("start->> 执行插件方法....");
        return null;
    }

    public Object afterInvoke(Map<String,Object> param){
        log.info("start->> 执行插件事后方法....");
        return null;
    }

    /**
     * 调用接口
     *
     * @param paramsVo
     */
    public void run(ParamsVo paramsVo){
        this.beforeInvoke(paramsVo.getParams());
    }

}
