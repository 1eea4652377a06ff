/*
 * Before the main call, fills a request field with the next value of a named sequence, then
 * removes this plugin's own control keys from the request map. beforeInvoke normalises mode and
 * length, asks the sequence client for the next value, and writes it, or an empty string, under
 * the key named by autoColum.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.client.UctProtoclClient;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.tools.StrUtil;

import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCodePluginImpl implements CustomMethodPlugin {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Object beforeInvoke(Map<String, Object> req){
        
        // The value of autoColum is the request key that will receive the generated code.
        String autoColum = String.valueOf(req.get("autoColum"));
        if(StrUtil.isNull(autoColum)) {
            throw new BusinessException("参数【autoColum】不能为空");
        }
        String seqEname=StrUtil.doNull(String.valueOf(req.get("seqEname")),"ROLE");
        String mode=StrUtil.doNull(String.valueOf(req.get("mode")),"0");
        String strLen=StrUtil.doNull(String.valueOf(req.get("strLen")),"4");
        // Mode ends up as "0", "1" or another positive integer: "abc" and "0" fail the digit check
        // and become "0", while "2" passes unchanged.
        if(!isPureDigital(mode)) {
            if(!"1".equals(mode))
                mode="0";
        }
        // A length such as "0", "-3" or "abc" falls back to 4, so parseInt below only sees
        // positive digit strings.
        if(!isPureDigital(strLen)) {
            strLen="4";
        }
        String code="";
        ResultEntity entitySeq = UctProtoclClient.getInstance().getSeqNextValue(seqEname,Integer.parseInt(strLen),Integer.parseInt(mode));
        // If the result is not "true" or the entity is empty, code stays "" and is still written
        // to the target key.
        if("true".equals(entitySeq.getResult())) {
            if(!Validator.isEmpty(entitySeq.getEntity()))
                code=String.valueOf(entitySeq.getEntity());
         }
        req.put(autoColum, code);
        log.info("自动生成编号："+code);
        req.remove("autoColum");
        req.remove("seqEname");
        req.remove("mode");
        req.remove("strLen");
        return null;
    }
    

    @Override
    public Object doInvoke(Map<String, Object> req) {
        return null;
    }

    @Override
    public Object afterInvoke(Map<String, Object> req){
        return null;
    }
    
    /**
     * Only positive integers without leading zeros match: "12" does, but "012" and "0" do not.
     */
    private  boolean isPureDigital(String str){
        if(str==null||"".equals(str)){
            return false;
        }
        return Pattern.matches("^[1-9]\\d*$", str);
    }
}
