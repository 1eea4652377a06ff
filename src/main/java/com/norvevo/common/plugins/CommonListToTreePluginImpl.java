/*
 * After a list query, turns flat result rows into a nested tree and stores it under
 * afterPluginEntity. afterInvoke reads which nested object holds the rows' fields and which fields
 * carry the id, text and parent id. It takes the rows from a Page or a plain list and calls
 * getTreeList starting from the root parent value. getTreeList recursively gathers the rows whose
 * parent matches and attaches their children.
 */
package com.norvevo.common.plugins;

import com.norvevo.database.model.Page;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonListToTreePluginImpl implements CustomMethodPlugin {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Object beforeInvoke(Map<String, Object> req){
        return null;
    }
    
    @Override
    public Object doInvoke(Map<String, Object> req) {
        return null;
    }

    @Override
    public Object afterInvoke(Map<String, Object> req){
        log.info("【afterInvoke】针对查询返回的结果集，进行转换树形结构..");
        String objName = String.valueOf(req.get("objName"));
        String idField = String.valueOf(req.get("idField"));
        String textField = String.valueOf(req.get("textField"));
        String parentIdField = String.valueOf(req.get("parentIdField"));
        
        // Defaults are root parent "0", text key "text" and children key "childs".
        String parentIdVal = StrUtil.doNull(String.valueOf(req.get("parentIdVal")),"0");
        String showTextName = StrUtil.doNull(String.valueOf(req.get("showTextName")),"text");
        String showChildName = StrUtil.doNull(String.valueOf(req.get("showChildName")),"childs");
        // textField is not part of this check, although the log message lists it.
        if(StrUtil.isNull(objName)||StrUtil.isNull(idField)||StrUtil.isNull(parentIdField)) {
            log.error("因请求参数缺失[objName,idField,textField,parentIdField]，故不进行转换树形结构处理。。");
            return null;
        }
        
        // Only a "list" result type is converted; any other type leaves the request unchanged.
        if(req.containsKey("resultObjType")) {
           String resultObjType = String.valueOf(req.get("resultObjType"));
           if("list".equals(resultObjType)) {
               Object restObj=req.get("resultEntity");
               List<DataMap> listData = new ArrayList<DataMap>();
               // For a Page only its current page of objects is used; any other result is cast to
               // a list of DataMap.
               if(restObj instanceof Page) {
                   Page page=(Page) restObj;
                   listData =page.getPageObjects();
               }else {
                   listData=(List<DataMap>) restObj;
               }
               List<Map> newList = new ArrayList<Map>();
               // With no rows the stored tree is an empty list.
               if(listData.size()>0)
                   newList = getTreeList(listData,objName,idField,textField,parentIdField,parentIdVal,showTextName,showChildName);
                log.info("最终树形数据："+JSONArray.fromObject(newList));
                req.put("afterPluginEntity",newList);
           }
        }
        return null;
    }
    
    /**
     * Each call scans the whole list for rows whose parent id, as a string, equals parentIdVal,
     * then recurses with that row's id as the new parent. So n rows cost about n full scans. For
     * example, rows A (id 1, parent 0) and B (id 2, parent 1) with parentIdVal "0" give [A with
     * childs [B]]. Parent links must form no cycle, because the recursion has no visited check.
     */
    private List<Map> getTreeList(List<DataMap> list,String objName,String idField, String textField, String parentIdField,String parentIdVal,String showTextName,String showChildName){
        List<Map> childList = new ArrayList<Map>();
        if(list.size()>0) {
            for (DataMap ds : list) {
                // Each row keeps its fields in a nested map under objName.
                Map objMap=(Map<String, String>) ds.get(objName);
                Map chMap = new HashMap<String, String>();
                String idFieldVal = String.valueOf(objMap.get(idField));
                String pVal = String.valueOf(objMap.get(parentIdField));
                if(pVal.equals(parentIdVal)) {
                    chMap.put(showTextName, String.valueOf(objMap.get(textField)));
                  List<Map> nodesList=getTreeList(list,objName,idField,textField,parentIdField,idFieldVal,showTextName,showChildName);
                  // Leaf nodes get no children key at all, not an empty list.
                  if(nodesList.size()>0)
                        chMap.put(showChildName, nodesList);
                  
                  chMap.put(idField, idFieldVal);
                  chMap.put(parentIdField, parentIdVal);
                  // Besides the text, id and parent id, each node carries the full source field
                  // map under objName.
                  chMap.put(objName, objMap);
                  childList.add(chMap);
                }
            }
        }
        return childList;
    }
}
