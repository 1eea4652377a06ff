/*
 * Checks and enriches data-dictionary changes before they are saved; it covers categories
 * (sysDataCate) and their items (sysDataItem). beforeInvoke accepts only five operation codes. It
 * rejects duplicate category keys, duplicate item values within a category, deleting an item that
 * has children and deleting a category that still has items. For item inserts and updates it
 * derives the fullCname and fullEname paths and fatherValue from the parent row. It also rewrites
 * the parent's subCount from a live child count. Every lookup and save goes through IusPluginUtil
 * against the "plateform" data source.
 */
package com.norvevo.common.plugins.dict;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.util.Validator;
import com.norvevo.exception.BusinessException;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictOperatePluginImpl implements CustomMethodPlugin {
	
	/*** 日志处理类 */
	protected Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public Object beforeInvoke(Map<String, Object> param) {

		// Serves both as the list of accepted operation codes and as the label written into log
		// lines.
		Map<String, String> typeMap = new HashMap<String, String>();
		
		typeMap.put("i_sysDataCate", "科目.新增");
		typeMap.put("d_sysDataCate", "科目.删除");
		typeMap.put("i_sysDataItem", "科目下条目.新增");
		typeMap.put("u_sysDataItem", "科目下条目.修改");
		typeMap.put("d_sysDataItem", "科目下条目.删除");
		
		String modelTypes = String.valueOf(param.get("modelTypes"));
		// Any other code, for example "u_sysDataCate", is rejected before any query runs.
		if(!typeMap.containsKey(modelTypes)){
			log.error("操作类型不支持："+modelTypes);
			throw new BusinessException("操作类型不支持");
		}
		
		Map<String, Object> whereMap = new HashMap<String, Object>();
		if("i_sysDataCate".equals(modelTypes)){ //对应科目新增
			String cateEname = String.valueOf( param.get("sysDataCate.cateEname") );
			log.info("数据字典["+cateEname+"]["+ typeMap.get(modelTypes) + "]->"+ modelTypes);//科目.新增
			
			whereMap.put("sysDataCate.w_cateEname", cateEname);
			// An empty exclusion id means any existing category with this cateEname counts as a
			// duplicate.
			if(isCheckExist("s_sysDataCate", whereMap , "")){
				log.error("科目标识重复："+cateEname);
				throw new BusinessException("科目标识重复："+cateEname);
			}
			param.put("sysDataCate.createTime", System.currentTimeMillis());
		}else if("i_sysDataItem".equals(modelTypes) || "u_sysDataItem".equals(modelTypes)) { // 科目下条目.新增,修改
			String cateEname = String.valueOf( param.get("sysDataItem.cateEname") );
			log.info("数据字典["+cateEname+"]["+ typeMap.get(modelTypes) + "]->"+ modelTypes);
			
			String itemId="", fullCname="", fullEname="", fatherValue="0", subCount="0";
			// Inserts generate their own itemId here so it can be built into fullEname below.
			if(modelTypes.indexOf("i_")>-1){//新增
				itemId = Validator.generate();
				param.put("sysDataItem.itemId", itemId);
				param.put("sysDataItem.createTime", System.currentTimeMillis());
			}else{//修改
				itemId = String.valueOf( param.get("sysDataItem.w_itemId"));
				param.put("sysDataItem.updateTime", System.currentTimeMillis());
			}
			String itemValue = String.valueOf( param.get("sysDataItem.itemValue") );
			
			whereMap.put("sysDataItem.w_itemValue", itemValue);
			whereMap.put("sysDataItem.w_cateEname", cateEname);
			// Passing itemId lets an update keep its own itemValue. Only the first row returned is
			// compared against it.
			if(isCheckExist("s_sysDataItem", whereMap, itemId)){
				log.error("条目标识重复："+itemValue);
				throw new BusinessException("条目标识重复："+itemValue);
			}
			
			String itemText = String.valueOf( param.get("sysDataItem.itemText") );
			// A fatherId of "0" marks a top-level item.
			String fatherId = Validator.getDefaultStr(String.valueOf( param.get("sysDataItem.fatherId") ), "0");
			if("0".equals(fatherId)){
				// Example: itemText "Red" with itemId "a1" gives fullCname "/Red" and fullEname
				// "/a1".
				fullCname = "/"+ itemText;
				fullEname = "/"+ itemId;
				subCount = Validator.getDefaultStr(String.valueOf( param.get("sysDataItem.subCount") ), "0");
			}else{ //取父层级的fullCname、fullEname拼接
				whereMap = new HashMap<String, Object>();
				whereMap.put("sysDataItem.w_itemId", fatherId );
				DataMap obj = getObj("s_sysDataItem", whereMap);
				// Under a parent with fullCname "/Color", the item becomes "/Color/Red". If the
				// parent is not found, both paths stay empty and fatherValue stays "0".
				if(obj != null){
					fullCname = StrUtil.doNull( String.valueOf(obj.get("fullCname")),"") +"/"+itemText;
					fullEname = StrUtil.doNull( String.valueOf(obj.get("fullEname")),"") +"/"+itemId;
					fatherValue = StrUtil.doNull( String.valueOf(obj.get("itemValue")),"");
					subCount = Validator.getDefaultStr(String.valueOf( param.get("sysDataItem.subCount") ), "0");
				}	
			}
			
			param.put("sysDataItem.fatherValue", fatherValue);
			param.put("sysDataItem.fullCname", fullCname);
			param.put("sysDataItem.fullEname", fullEname );
			// subCount is copied from the request, defaulting to "0"; it is not recounted for the
			// item itself.
			param.put("sysDataItem.subCount", subCount);

			// 科目条目子节点数统计--start
			if("i_sysDataItem".equals(modelTypes) && !fatherId.equals("0")){	//科目条目.新增
				saveSubCount(fatherId, true);
			}
			// 科目条目子节点数统计--end
		}
		else if("d_sysDataItem".equals(modelTypes)){ //科目下条目.删除
			String itemId = String.valueOf( param.get("sysDataItem.w_itemId"));
			String cateEname = String.valueOf( param.get("sysDataItem.w_cateEname") );
			log.info("数据字典["+cateEname+"]["+ typeMap.get(modelTypes) + "]->"+ modelTypes);
			
			String fatherId = String.valueOf( param.get("sysDataItem.w_fatherId"));
			// Children are rows in the same category whose fatherId equals this itemId.
			whereMap.put("sysDataItem.w_fatherId", itemId);
			whereMap.put("sysDataItem.w_cateEname", cateEname);
			if(isCheckExist("s_sysDataItem", whereMap , "")){
				log.info("此["+cateEname+"]["+itemId+"]条目存在子元素，暂不能删除！");
				throw new BusinessException("存在子元素，暂不能删除！");
			}
			// 科目条目子节点数统计--start
			saveSubCount(fatherId, false);
			// 科目条目子节点数统计--end
		}
		else if("d_sysDataCate".equals(modelTypes)){ //科目.删除

			String cateEname = String.valueOf( param.get("sysDataCate.w_cateEname") );
			log.info("数据字典["+cateEname+"]["+ typeMap.get(modelTypes) + "]->"+ modelTypes);
			
			// A category can be deleted only once no item still names its cateEname.
			whereMap.put("sysDataItem.w_cateEname", cateEname);
			if(isCheckExist("s_sysDataItem", whereMap , "")){
				log.info("此数据字典["+cateEname+"]存在子条目，暂不能删除！");
				throw new BusinessException("存在子条目，暂不能删除！");
			}
		}
		
		// Returns the same map, now carrying the derived fields and timestamps.
		return param;
	}

	@Override
	public Object doInvoke(Map<String, Object> param) {
		return null;
	}
	@Override
	public Object afterInvoke(Map<String, Object> param) {
		return null;
	}

	@Override
	public void run(ParamsVo paramsVo) {
		// Only the checks and derivations run; the returned map is not used here.
		beforeInvoke(paramsVo.getParams());
	}
	
	/**
	 * 验证map重复值
	 * @param searchObjName   查询接口/服务名
	 * @param whereMap   实参
	 * @param id  需要排除的主键ID
	 * @return boolean
	 */
	private boolean isCheckExist(String searchObjName, Map<String, Object> whereMap , String id){
		
		String dataSource = "plateform";
		ResultEntity resultEntity = IusPluginUtil.getInstance()
				.select(dataSource, "list", searchObjName , whereMap);
		List<DataMap> list = new ArrayList<DataMap>();
		if(resultEntity!=null && resultEntity.getEntity() != null){
			list = (List<DataMap>) resultEntity.getEntity(); 
		}
		// With an id given, a single matching row that is the item itself does not count as
		// existing.
		boolean isExist = list.size() > 0;
		if(isExist && StrUtil.isNotNull(id)){
			DataMap obj = list.get(0);
			if(id.equals(String.valueOf(obj.get("itemId")))){
				isExist = false;
			}
		}
		return isExist;
	}
	
	/**
	 * 科目条目子节点数统计
	 * @param fatherId
	 * @param isAdd  true:增加子元素,false删除子元素
	 */
	private void saveSubCount(String fatherId, boolean isAdd){
		Map<String, Object> whereMap = new HashMap<String, Object>();
		whereMap.put("sysDataItem.w_fatherId", fatherId);
		
		long subCount = 0;
		String dataSource = "plateform";
		ResultEntity resultEntity = IusPluginUtil.getInstance()
				.select(dataSource, "count", "s_sysDataItem", whereMap);
		if(resultEntity!=null && resultEntity.getEntity() != null){
			// The "count" select returns a Long holding the current number of rows with this
			// fatherId.
			subCount =  (Long) resultEntity.getEntity();
		}
		if(isAdd){
			subCount += 1;
		}else{
			subCount -= 1;
		}
		// Example: a count of 3 becomes 4 when adding and 2 when removing. A count of 0 on removal
		// becomes -1 and is clamped to 0.
		subCount = subCount < 1 ? 0 : subCount;
		log.info("修改父级条目子节点个数：subCount->"+subCount);
		
		whereMap = new HashMap<String, Object>();
		whereMap.put("sysDataItem.w_itemId", fatherId);
		whereMap.put("sysDataItem.subCount", subCount);
		// Saves through "u_sysDataItem", targeting the parent by w_itemId and setting the new
		// subCount.
		ResultEntity saveResult = IusPluginUtil.getInstance()
				.saveInvoke(dataSource, "u_sysDataItem", whereMap);
		log.info("修改父级条目子节点个数："+ JSONObject.fromObject(saveResult).toString());
	}
	/**
	 * Returns null when the select gives no entity, which beforeInvoke treats as "parent not
	 * found".
	 */
	private DataMap getObj(String searchObjName, Map<String, Object> whereMap){
		
		String dataSource = "plateform";
		ResultEntity resultEntity = IusPluginUtil.getInstance()
				.select(dataSource, "obj", searchObjName , whereMap);
		DataMap obj = null;
		if(resultEntity!=null && resultEntity.getEntity() != null){
			obj = (DataMap) resultEntity.getEntity();
		}
		return obj;
	}
}
