/*
 * Builds a version-upgrade check over the platform's configuration tables, returning the rows
 * changed since a given time and writing the SQL that selects them into a downloadable script
 * file. beforeInvoke runs one query per table in a fixed order, each filtered by an optional
 * system name and the cutoff time, with MySQL and other databases getting different time
 * comparisons. Every table that returns rows adds one section to the result list and appends its
 * query to a shared script buffer. When at least one section exists, createExecScriptDoc writes
 * that buffer under the upload directory and its download address becomes the result message. run
 * simply forwards to beforeInvoke, and afterInvoke separately saves a department record keyed by
 * the ids parameter.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.cache.util.Validator;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.ius.plugin.UtilPlugin;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.DateUtils;
import com.norvevo.tools.FileOperate;
import com.norvevo.tools.StrUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台应用系统版本升级检测插件
 */
    public class PlateformVersionUpCheckPluginImpl implements CustomMethodPlugin {

	/**
	 * 定义当前类的日志
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Reads currentVersion, searchSysEname, searchLastTime and databaseType from the map;
	 * String.valueOf turns an absent entry into the text null before StrUtil.doNull sees it.
	 * Single quotes and backslashes are stripped from the system name and cutoff time, so "a'b\c"
	 * becomes "abc", because both are pasted into SQL literals below. databaseType falls back to
	 * mysql, and lastTimeLong is the cutoff parsed with the yyyyMMdd_HHmmss pattern, used only by
	 * the dictionary and timer queries.
	 */
	@Override
	public Object beforeInvoke(Map<String, Object> param) {
		//当前版本号
		String currentVersion = StrUtil.doNull(String.valueOf(param.get("currentVersion")), "");
		//检测系统英文简称（去掉引号和反斜杠，避免拼接SQL时越出字符串）
		String sysEname = StrUtil.doNull(String.valueOf(param.get("searchSysEname")), "").replaceAll("['\\\\]", "");
		//上次发布时间（去掉引号和反斜杠，避免拼接SQL时越出字符串）
		String lastTime = StrUtil.doNull(String.valueOf(param.get("searchLastTime")), DateUtils.Now.fmt_yyyyMMdd_HHmmss()).replaceAll("['\\\\]", "");
		//当前数据库类型
		String	databaseType= StrUtil.doNull(String.valueOf(param.get("databaseType")), "mysql");
		//上次发布时间戳
		long lastTimeLong=DateUtils.strToLong(lastTime, DateUtils.FmtStr.yyyyMMdd_HHmmss);
		log.info("版本升级检查【"+sysEname+"】【"+lastTime+"】【"+lastTimeLong+"】start....");
		//执行脚本内容
		StringBuffer doc_content=new StringBuffer("-- version : ").append(currentVersion);
		doc_content.append("\n").append("-- check system : "+(StrUtil.isNull(sysEname) ? "ALL" : sysEname));
		doc_content.append("\n").append("-- check change after time : "+lastTime);
		doc_content.append("\n").append("-- create time : "+DateUtils.Now.fmt_yyyyMMdd_HHmmss());
		// Holds one map per table that returned rows, each with code, title, total and rows;
		// tables with no rows add nothing, so the list may be empty.
		List<Map> resultList = new ArrayList<Map>();
		//主数据表定义表
		StringBuffer sql_sort_info = new StringBuffer("");
		// Master table definitions; the "where 1=1" lets every optional filter below begin with "
		// and" whether or not earlier filters were added.
		sql_sort_info.append("select i.*");
		sql_sort_info.append(" from sys_sort_info i where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			// An empty system name adds no filter, so every system's rows are checked.
			sql_sort_info.append(" and i.sys_name='"+sysEname+"'");
		}
		// MySQL compares both sides through unix_timestamp, while other databases compare
		// create_time directly with the cutoff text. This branch is repeated for most tables
		// below, so a change to one time rule usually belongs in each of them.
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_sort_info.append(" and unix_timestamp(i.create_time)>=unix_timestamp('"+lastTime+"')");
			sql_sort_info.append(" order by i.sys_name asc,unix_timestamp(i.create_time) desc");
		}else{
			sql_sort_info.append(" and i.create_time >='"+lastTime+"'");
			sql_sort_info.append(" order by i.sys_name asc,i.create_time desc");
		}
		// Every query in this method goes through the same call, with the "plateform" source and
		// 0,0 arguments, and the result is cast to a list of DataMap rows.
		List<DataMap> resultEntity_sort_info = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_sort_info.toString(),0,0);
		long total_sort_info = resultEntity_sort_info.size();
		log.info("检查到[sys_sort_info-主数据表定义表]共计["+total_sort_info+"]条");
		// Both the result section and the script entry are added only when rows exist, so the file
		// never lists a table with no changes.
		if(total_sort_info>0){
			Map<String,Object> map_sort_info = new HashMap<String,Object>();
			map_sort_info.put("code", "sortInfo");
			map_sort_info.put("title", "主数据表定义表");
			map_sort_info.put("total", total_sort_info);
			map_sort_info.put("rows", resultEntity_sort_info);
			resultList.add(map_sort_info);
			doc_content.append("\n\n").append("-- sys_sort_info");
			// The script gets exactly the query that produced the displayed rows, followed by a
			// semicolon.
			doc_content.append("\n").append(sql_sort_info).append(";");
		}
		//主数据表字段配置表
		StringBuffer sql_pub_metadata_download = new StringBuffer("select d.*");
		// Field metadata uses two queries: this one joins to sys_sort_info to add the table name,
		// info table and system to each row for display, while the plain select d.* query is the
		// one written to the script.
		StringBuffer sql_pub_metadata = new StringBuffer("select t.*,i.sort_name,i.info_table_name,i.sys_name from (");
		sql_pub_metadata.append(" select d.metadata_id,d.sort_id,d.data_short_name,d.data_attr,d.data_full_name,d.create_time");
		sql_pub_metadata.append(" from sys_metadata d where 1=1");
		sql_pub_metadata_download.append(" from sys_metadata d where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			// The script query has no join, so its system filter is a subquery selecting that
			// system's sort_id values from sys_sort_info.
			sql_pub_metadata_download.append(" and d.sort_id in (select i.sort_id from sys_sort_info i where 1=1 and i.sys_name='"+sysEname+"')");
		}
		//数据库
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_pub_metadata.append(" and unix_timestamp(d.create_time)>=unix_timestamp('"+lastTime+"')");
			sql_pub_metadata.append(" order by d.sort_id,unix_timestamp(d.create_time) desc");
			sql_pub_metadata_download.append(" and unix_timestamp(d.create_time)>=unix_timestamp('"+lastTime+"')");
			sql_pub_metadata_download.append(" order by d.sort_id,unix_timestamp(d.create_time) desc");
		}else{
			sql_pub_metadata.append(" and d.create_time >='"+lastTime+"'");
			sql_pub_metadata.append(" order by d.sort_id desc,d.create_time desc");
			sql_pub_metadata_download.append(" and d.create_time >='"+lastTime+"'");
			sql_pub_metadata_download.append(" order by d.sort_id desc,d.create_time desc");
		}
		// The time-filtered inner query is joined to sys_sort_info on sort_id; the system filter
		// that follows applies to the joined definition row.
		sql_pub_metadata.append(" ) t,sys_sort_info i");
		sql_pub_metadata.append(" where t.sort_id=i.sort_id");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_pub_metadata.append(" and i.sys_name='"+sysEname+"'");
		}
		//数据库
		if("mysql".equalsIgnoreCase(databaseType)){
			// The outer order groups rows by system, then by sort_id descending, newest first
			// inside each table.
			sql_pub_metadata.append(" order by i.sys_name asc,t.sort_id desc,unix_timestamp(t.create_time) desc");
		}else{
			sql_pub_metadata.append(" order by i.sys_name asc,t.sort_id desc,t.create_time desc ");
		}
		// Rows come from the joined query, so each carries sort_name, info_table_name and sys_name
		// in addition to the metadata columns.
		List<DataMap> resultEntity_pub_metadata = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_pub_metadata.toString(),0,0);
		long total_pub_metadata = resultEntity_pub_metadata.size();
		log.info("检查到[sys_metadata-主数据表字段配置表]共计["+total_pub_metadata+"]条");
		if(total_pub_metadata>0){
			Map<String,Object> map_pub_metadata = new HashMap<String,Object>();
			map_pub_metadata.put("code", "metadata");
			map_pub_metadata.put("title", "主数据表字段配置表");
			map_pub_metadata.put("total", total_pub_metadata);
			map_pub_metadata.put("rows", resultEntity_pub_metadata);
			resultList.add(map_pub_metadata);
			doc_content.append("\n\n").append("-- sys_metadata");
			// The download variant is appended here, not the joined query, so the file selects
			// only the sys_metadata columns.
			doc_content.append("\n").append(sql_pub_metadata_download).append(";");
		}
		//大数据表定义表（业务表定义表）
		StringBuffer sql_sort_info_big = new StringBuffer("");
		// Big-data table definitions follow the same steps as sys_sort_info, against
		// sys_sort_info_big.
		sql_sort_info_big.append("select i.*");
		sql_sort_info_big.append(" from sys_sort_info_big i where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_sort_info_big.append(" and i.sys_name='"+sysEname+"'");
		}
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_sort_info_big.append(" and unix_timestamp(i.create_time)>=unix_timestamp('"+lastTime+"')");
			sql_sort_info_big.append(" order by i.sys_name asc,unix_timestamp(i.create_time) desc");
		}else{
			sql_sort_info_big.append(" and i.create_time >='"+lastTime+"'");
			sql_sort_info_big.append(" order by i.sys_name asc,i.create_time desc");
		}
		List<DataMap> resultEntity_sort_info_big = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_sort_info_big.toString(),0,0);
		long total_sort_info_big = resultEntity_sort_info_big.size();
		log.info("检查到[sys_sort_info_big-大数据表定义表]共计["+total_sort_info_big+"]条");
		if(total_sort_info_big>0){
			Map<String,Object> map_sort_info_big = new HashMap<String,Object>();
			map_sort_info_big.put("code", "sysSortInfoBig");
			map_sort_info_big.put("title", "大数据表定义表");
			map_sort_info_big.put("total", total_sort_info_big);
			map_sort_info_big.put("rows", resultEntity_sort_info_big);
			resultList.add(map_sort_info_big);
			doc_content.append("\n\n").append("-- sys_sort_info_big");
			doc_content.append("\n").append(sql_sort_info_big).append(";");
		}
		//大数据表字段配置表
		StringBuffer sql_pub_metadata_big_download = new StringBuffer("select d.*");
		// Mirrors the sys_metadata pair of queries: the joined one for display rows and the plain
		// one for the script, both pointed at the _big tables.
		StringBuffer sql_pub_metadata_big = new StringBuffer("select t.*,i.sort_name,i.info_table_name,i.sys_name from (");
		sql_pub_metadata_big.append(" select d.metadata_id,d.sort_id,d.data_short_name,d.data_attr,d.data_full_name,d.create_time");
		sql_pub_metadata_big.append(" from sys_metadata_big d where 1=1");
		sql_pub_metadata_big_download.append(" from sys_metadata_big d where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_pub_metadata_big_download.append(" and d.sort_id in (select i.sort_id from sys_sort_info_big i where 1=1 and i.sys_name='"+sysEname+"')");
		}
		//数据库
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_pub_metadata_big.append(" and unix_timestamp(d.create_time)>=unix_timestamp('"+lastTime+"')");
			sql_pub_metadata_big.append(" order by d.sort_id,unix_timestamp(d.create_time) desc");
			sql_pub_metadata_big_download.append(" and unix_timestamp(d.create_time)>=unix_timestamp('"+lastTime+"')");
			sql_pub_metadata_big_download.append(" order by d.sort_id,unix_timestamp(d.create_time) desc");
		}else{
			sql_pub_metadata_big.append(" and d.create_time >='"+lastTime+"'");
			sql_pub_metadata_big.append(" order by d.sort_id desc,d.create_time desc");
			sql_pub_metadata_big_download.append(" and d.create_time >='"+lastTime+"'");
			sql_pub_metadata_big_download.append(" order by d.sort_id desc,d.create_time desc");
		}
		sql_pub_metadata_big.append(" ) t,sys_sort_info_big i");
		sql_pub_metadata_big.append(" where t.sort_id=i.sort_id");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_pub_metadata_big.append(" and i.sys_name='"+sysEname+"'");
		}
		//数据库
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_pub_metadata_big.append(" order by i.sys_name asc,t.sort_id desc,unix_timestamp(t.create_time) desc");
		}else{
			sql_pub_metadata_big.append(" order by i.sys_name asc,t.sort_id desc,t.create_time desc ");
		}
		List<DataMap> resultEntity_pub_metadata_big = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_pub_metadata_big.toString(),0,0);
		long total_pub_metadata_big = resultEntity_pub_metadata_big.size();
		log.info("检查到[sys_metadata_big-大数据表字段配置表]共计["+total_pub_metadata_big+"]条");
		if(total_pub_metadata_big>0){
			Map<String,Object> map_pub_metadata_big = new HashMap<String,Object>();
			map_pub_metadata_big.put("code", "sysMetadataBig");
			map_pub_metadata_big.put("title", "大数据表字段配置表");
			map_pub_metadata_big.put("total", total_pub_metadata_big);
			map_pub_metadata_big.put("rows", resultEntity_pub_metadata_big);
			resultList.add(map_pub_metadata_big);
			doc_content.append("\n\n").append("-- sys_metadata_big");
			// As with sys_metadata, the file receives the download query without the join.
			doc_content.append("\n").append(sql_pub_metadata_big_download).append(";");
		}
		//接口配置参数表
		StringBuffer sql_sys_param = new StringBuffer("");
		// Interface parameters are selected when either create_time or modify_time reaches the
		// cutoff, so edited rows count as well as new ones.
		sql_sys_param.append("select m.*");
		sql_sys_param.append(" from sys_param_manager m where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_sys_param.append(" and m.sys_name='"+sysEname+"'");
		}
		if("mysql".equalsIgnoreCase(databaseType)){
			// The OR is wrapped in parentheses so that it does not escape the earlier sys_name
			// condition.
			sql_sys_param.append(" and (unix_timestamp(m.create_time)>=unix_timestamp('"+lastTime+"') or unix_timestamp(m.modify_time)>=unix_timestamp('"+lastTime+"') )");
			sql_sys_param.append(" order by m.sys_name asc,unix_timestamp(m.modify_time) desc,unix_timestamp(m.create_time) desc");
		}else{
			sql_sys_param.append(" and (m.create_time >='"+lastTime+"' or m.modify_time >='"+lastTime+"')");
			sql_sys_param.append(" order by m.sys_name asc,m.modify_time desc,m.create_time desc");
		}
		List<DataMap> resultEntity_sys_param = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_sys_param.toString(),0,0);
		long total_sys_param = resultEntity_sys_param.size();
		log.info("检查到[sys_param_manager-接口配置参数表]共计["+total_sys_param+"]条");
		if(total_sys_param>0){
			Map<String,Object> map_sys_param_manager = new HashMap<String,Object>();
			map_sys_param_manager.put("code", "sysParamManager");
			map_sys_param_manager.put("title", "接口配置参数表");
			map_sys_param_manager.put("total", total_sys_param);
			map_sys_param_manager.put("rows", resultEntity_sys_param);
			resultList.add(map_sys_param_manager);
			doc_content.append("\n\n").append("-- sys_param_manager");
			doc_content.append("\n").append(sql_sys_param).append(";");
		}
	    //插件配置表
		StringBuffer sql_plugin_manager = new StringBuffer("");
		// Plugin configuration rows, filtered on create_time alone.
		sql_plugin_manager.append("select p.*");
		sql_plugin_manager.append(" from sys_plugin_manager p where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_plugin_manager.append(" and p.sys_name='"+sysEname+"'");
		}
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_plugin_manager.append(" and unix_timestamp(p.create_time)>=unix_timestamp('"+lastTime+"')");
			sql_plugin_manager.append(" order by p.sys_name asc,unix_timestamp(p.create_time) desc");
		}else{
			sql_plugin_manager.append(" and p.create_time >='"+lastTime+"'");
			sql_plugin_manager.append(" order by p.sys_name asc,p.create_time desc");
		}
		List<DataMap> resultEntity_plugin_manager = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_plugin_manager.toString(),0,0);
		long total_plugin_manager = resultEntity_plugin_manager.size();
		log.info("检查到[sys_plugin_manager-插件配置表]共计["+total_plugin_manager+"]条");
		if(total_plugin_manager>0){
			Map<String,Object> map_plugin_manager = new HashMap<String,Object>();
			map_plugin_manager.put("code", "sysPluginManager");
			map_plugin_manager.put("title", "插件配置表");
			map_plugin_manager.put("total", total_plugin_manager);
			map_plugin_manager.put("rows", resultEntity_plugin_manager);
			resultList.add(map_plugin_manager);
			doc_content.append("\n\n").append("-- sys_plugin_manager");
			doc_content.append("\n").append(sql_plugin_manager).append(";");
		}
		//插件组合配置表
		StringBuffer sql_plugin_group = new StringBuffer("");
		// Plugin group rows, filtered on create_time alone like sys_plugin_manager.
		sql_plugin_group.append("select p.*");
		sql_plugin_group.append(" from sys_plugin_group p where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_plugin_group.append(" and p.sys_name='"+sysEname+"'");
		}
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_plugin_group.append(" and unix_timestamp(p.create_time)>=unix_timestamp('"+lastTime+"')");
			sql_plugin_group.append(" order by p.sys_name asc,unix_timestamp(p.create_time) desc");
		}else{
			sql_plugin_group.append(" and p.create_time >='"+lastTime+"'");
			sql_plugin_group.append(" order by p.sys_name asc,p.create_time desc");
		}
		List<DataMap> resultEntity_plugin_group = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_plugin_group.toString(),0,0);
		long total_plugin_group = resultEntity_plugin_group.size();
		log.info("检查到[sys_plugin_group-插件组合配置表]共计["+total_plugin_group+"]条");
		if(total_plugin_group>0){
			Map<String,Object> map_plugin_group = new HashMap<String,Object>();
			map_plugin_group.put("code", "sysPluginGroup");
			map_plugin_group.put("title", "插件组合配置表");
			map_plugin_group.put("total", total_plugin_group);
			map_plugin_group.put("rows", resultEntity_plugin_group);
			resultList.add(map_plugin_group);
			doc_content.append("\n\n").append("-- sys_plugin_group");
			doc_content.append("\n").append(sql_plugin_group).append(";");
		}
		//菜单模块配置表
		StringBuffer sql_sys_module = new StringBuffer("");
		// Menu modules, like sys_param_manager, match on either create_time or modify_time and
		// sort most recently modified first.
		sql_sys_module.append("select m.*");
		sql_sys_module.append(" from sys_module m where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_sys_module.append(" and m.sys_name='"+sysEname+"'");
		}
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_sys_module.append(" and (unix_timestamp(m.create_time)>=unix_timestamp('"+lastTime+"') or unix_timestamp(m.modify_time)>=unix_timestamp('"+lastTime+"') )");
			sql_sys_module.append(" order by m.sys_name asc,unix_timestamp(m.modify_time) desc,unix_timestamp(m.create_time) desc");
		}else{
			sql_sys_module.append(" and (m.create_time >='"+lastTime+"' or m.modify_time >='"+lastTime+"')");
			sql_sys_module.append(" order by m.sys_name asc,m.modify_time desc,m.create_time desc");
		}
		List<DataMap> resultEntity_sys_module = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_sys_module.toString(),0,0);
		long total_sys_module = resultEntity_sys_module.size();
		log.info("检查到[sys_module-菜单模块配置表]共计["+total_sys_module+"]条");
		if(total_sys_module>0){
			Map<String,Object> map_sys_module = new HashMap<String,Object>();
			map_sys_module.put("code", "sysModule");
			map_sys_module.put("title", "菜单模块配置表");
			map_sys_module.put("total", total_sys_module);
			map_sys_module.put("rows", resultEntity_sys_module);
			resultList.add(map_sys_module);
			doc_content.append("\n\n").append("-- sys_module");
			doc_content.append("\n").append(sql_sys_module).append(";");
		}
		//数据字典表
		StringBuffer sql_dict_data_cate = new StringBuffer("");
		// Dictionary categories are filtered on a sys_ename column, unlike the sys_name used
		// elsewhere.
		sql_dict_data_cate.append("select d.*");
		sql_dict_data_cate.append(" from sys_data_cate d where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_dict_data_cate.append(" and d.sys_ename='"+sysEname+"'");
		}
		// These time columns are compared with the numeric lastTimeLong as a quoted literal, with
		// no per-database branch, unlike the tables above.
		sql_dict_data_cate.append(" and (d.create_time>='"+lastTimeLong+"' or d.update_time>='"+lastTimeLong+"')");
		sql_dict_data_cate.append(" order by d.sys_ename asc,d.update_time desc,d.create_time desc");
		List<DataMap> resultEntity_dict_data_cate = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_dict_data_cate.toString(),0,0);
		long total_dict_data_cate = resultEntity_dict_data_cate.size();
		log.info("检查到[sys_data_cate-数据字典表]共计["+total_dict_data_cate+"]条");
		if(total_dict_data_cate>0){
			Map<String,Object> map_dict_data_cate = new HashMap<String,Object>();
			map_dict_data_cate.put("code", "sysDataCate");
			map_dict_data_cate.put("title", "数据字典表");
			map_dict_data_cate.put("total", total_dict_data_cate);
			map_dict_data_cate.put("rows", resultEntity_dict_data_cate);
			resultList.add(map_dict_data_cate);
			doc_content.append("\n\n").append("-- sys_data_cate");
			doc_content.append("\n").append(sql_dict_data_cate).append(";");
		}
		//字典条目明细表
		StringBuffer sql_dict_data_item = new StringBuffer("");
		// Dictionary items use the same numeric cutoff against create_time or update_time as
		// sys_data_cate.
		sql_dict_data_item.append("select d.*");
		sql_dict_data_item.append(" from sys_data_item d where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_dict_data_item.append(" and d.sys_name='"+sysEname+"'");
		}
		sql_dict_data_item.append(" and (d.create_time>='"+lastTimeLong+"' or d.update_time>='"+lastTimeLong+"')");
		// Ordering by cate_ename keeps each category's items together within a system.
		sql_dict_data_item.append(" order by d.sys_name asc,d.cate_ename asc,d.update_time desc,d.create_time desc");
		List<DataMap> resultEntity_dict_data_item = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_dict_data_item.toString(),0,0);
		long total_dict_data_item = resultEntity_dict_data_item.size();
		log.info("检查到[sys_data_item-字典条目明细表]共计["+total_dict_data_item+"]条");
		if(total_dict_data_item>0){
			Map<String,Object> map_dict_data_item = new HashMap<String,Object>();
			map_dict_data_item.put("code", "sysDataItem");
			map_dict_data_item.put("title", "字典条目明细表");
			map_dict_data_item.put("total", total_dict_data_item);
			map_dict_data_item.put("rows", resultEntity_dict_data_item);
			resultList.add(map_dict_data_item);
			doc_content.append("\n\n").append("-- sys_data_item");
			doc_content.append("\n").append(sql_dict_data_item).append(";");
		}
		//定时器任务表
		StringBuffer sql_sys_task_timer = new StringBuffer("");
		// Timer tasks: under MySQL, unix_timestamp seconds are multiplied by 1000 before the
		// comparison with lastTimeLong; other databases compare create_time with the cutoff text.
		sql_sys_task_timer.append("select d.*");
		sql_sys_task_timer.append(" from sys_task_timer d where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_sys_task_timer.append(" and d.sys_name='"+sysEname+"'");
		}
		if("mysql".equalsIgnoreCase(databaseType)){
			sql_sys_task_timer.append(" and (unix_timestamp(d.create_time)*1000>='"+lastTimeLong+"')");
		}else{
			sql_sys_task_timer.append(" and (d.create_time >='"+lastTime+"')");
		}
		// This order by is shared by both branches and sorts by method name, not by time.
		sql_sys_task_timer.append(" order by d.sys_name asc,d.method_name asc");
		List<DataMap> resultEntity_sys_task_timer = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_sys_task_timer.toString(),0,0);
		long total_sys_task_timer = resultEntity_sys_task_timer.size();
		log.info("检查到[sys_task_timer-定时器任务表]共计["+total_sys_task_timer+"]条");
		if(total_sys_task_timer>0){
			Map<String,Object> map_sys_task_timer = new HashMap<String,Object>();
			map_sys_task_timer.put("code", "sysTaskTimer");
			map_sys_task_timer.put("title", "定时器任务表");
			map_sys_task_timer.put("total", total_sys_task_timer);
			map_sys_task_timer.put("rows", resultEntity_sys_task_timer);
			resultList.add(map_sys_task_timer);
			doc_content.append("\n\n").append("-- sys_task_timer");
			doc_content.append("\n").append(sql_sys_task_timer).append(";");
		}
		//工作流表
		StringBuffer sql_sys_audit_flow = new StringBuffer("");
		// Workflows compare create_time with the cutoff text for every database type, with no
		// unix_timestamp branch.
		sql_sys_audit_flow.append("select d.*");
		sql_sys_audit_flow.append(" from sys_audit_flow d where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_sys_audit_flow.append(" and d.sys_name='"+sysEname+"'");
		}
		sql_sys_audit_flow.append(" and (d.create_time>='"+lastTime+"')");
		// Ordering by flow_no keeps one flow's rows together.
		sql_sys_audit_flow.append(" order by d.sys_name asc,d.flow_no asc");
		List<DataMap> resultEntity_sys_audit_flow = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_sys_audit_flow.toString(),0,0);
		long total_sys_audit_flow = resultEntity_sys_audit_flow.size();
		log.info("检查到[sys_audit_flow-工作流表]共计["+total_sys_audit_flow+"]条");
		if(total_sys_audit_flow>0){
			Map<String,Object> map_sys_audit_flow = new HashMap<String,Object>();
			map_sys_audit_flow.put("code", "sysAuditFlow");
			map_sys_audit_flow.put("title", "工作流表");
			map_sys_audit_flow.put("total", total_sys_audit_flow);
			map_sys_audit_flow.put("rows", resultEntity_sys_audit_flow);
			resultList.add(map_sys_audit_flow);
			doc_content.append("\n\n").append("-- sys_audit_flow");
			doc_content.append("\n").append(sql_sys_audit_flow).append(";");
		}
		//工作流节点配置表
		StringBuffer sql_sys_audit_rule = new StringBuffer("");
		// Workflow node rules use the same text cutoff as sys_audit_flow, and sort ascending by
		// creation within each flow.
		sql_sys_audit_rule.append("select d.*");
		sql_sys_audit_rule.append(" from sys_audit_rule d where 1=1");
		//系统
		if(!StrUtil.isNull(sysEname)){
			sql_sys_audit_rule.append(" and d.sys_name='"+sysEname+"'");
		}
		sql_sys_audit_rule.append(" and (d.create_time>='"+lastTime+"')");
		sql_sys_audit_rule.append(" order by d.sys_name asc,d.flow_no asc,d.create_time asc");
		List<DataMap> resultEntity_sys_audit_rule = (List<DataMap>)IusPluginUtil.getInstance().select("plateform",sql_sys_audit_rule.toString(),0,0);
		long total_sys_audit_rule = resultEntity_sys_audit_rule.size();
		log.info("检查到[sys_audit_rule-工作流节点配置表]共计["+total_sys_audit_rule+"]条");
		if(total_sys_audit_rule>0){
			Map<String,Object> map_sys_audit_rule = new HashMap<String,Object>();
			map_sys_audit_rule.put("code", "sysAuditRule");
			map_sys_audit_rule.put("title", "工作流节点配置表");
			map_sys_audit_rule.put("total", total_sys_audit_rule);
			map_sys_audit_rule.put("rows", resultEntity_sys_audit_rule);
			resultList.add(map_sys_audit_rule);
			doc_content.append("\n\n").append("-- sys_audit_rule");
			doc_content.append("\n").append(sql_sys_audit_rule).append(";");
		}
		// Stays as the success text unless a script file is written, in which case it is replaced
		// by the download address.
		String msg="查询成功";
		// No file is produced when every table came back empty.
		if(resultList.size()>0){
			//生成定版上线脚本文件
			String downloadPath=createExecScriptDoc(sysEname,lastTime,currentVersion,doc_content.toString());
			// createExecScriptDoc returns an empty string when the path check or the file write
			// fails, and then the default message is kept.
			if(!StrUtil.isNull(downloadPath)){
				msg=downloadPath;
			}
		}
		// Callers read the message under businessSuccese and the section list under
		// businessResultEntity.
		Map<String, Object> result=new HashMap<String, Object>(2);
		result.put("businessSuccese", msg);
		result.put("businessResultEntity", resultList);
		return result;
	}

	/**
	 * doInvoke
	 */
	@Override
	public Object doInvoke(Map<String, Object> params) {
		// Performs no work and returns null.
		return null;
	}

	/**
	 * afterInvoke
	 */
	@Override
	public Object afterInvoke(Map<String, Object> params) {
		// Saves a department only when the ids value passes Validator.isNotNull; that value is
		// reused as department id, English name, organisation id and organisation English name.
		String orgId = String.valueOf(params.get("ids"));
		if(Validator.isNotNull(orgId)) {
			//会员部门赋值
			Map<String,Object> deptMap = new HashMap<String,Object>();
			deptMap.put("uctDept.deptId", orgId);
			deptMap.put("uctDept.deptEname", orgId);
			deptMap.put("uctDept.deptCname", "会员部");
			// Status 1 and father id "0" are written as fixed values for every department created
			// here.
			deptMap.put("uctDept.deptStatus", 1);
			deptMap.put("uctDept.orgId", orgId);
			deptMap.put("uctDept.fatherId", "0");
			deptMap.put("uctDept.orgEname", orgId);
			// Unlike the queries above, this save names the "platform" source and the uctDept
			// entity, with fields keyed as uctDept.field.
			UtilPlugin.getInstance().saveByParams("platform", "uctDept", deptMap);
		}
		return null;
	}
	
	/**
	 * 创建检测版本升级(执行SQL脚本)文件
	 * @param sysEname
	 * @param lastTime
	 * @param version
	 * @param content
	 * @return 下载地址，生成失败时为空字符串
	 */
	private String createExecScriptDoc(String sysEname,String lastTime, String version,String content){
		// The 14-digit generation time makes file names unique per second for the same version and
		// system.
		String nowTimeStr=DateUtils.format(new Date(), "yyyyMMddHHmmss");
		String fileUploadDirectory=ConfigUtil.getInstance().getLocalByKey("config.properties", "UPLOAD_DIRECTORY");
		// Files go under /atta/, then an optional system folder, then version/; for system crm
		// this gives /atta/crm/version/.
		String createFileRoot="/atta/";
		String fileDownloadUrl=ConfigUtil.getInstance().getLocalByKey("config.properties", "DOWNLOAD_URL");
		// For version 2.1 and system crm the name becomes DS_v2.1_crm_ followed by the time and
		// .txt; with no system the system part is left out.
		String fileName="DS_v"+version+"_";
		if(!StrUtil.isNull(sysEname)){
			createFileRoot+=sysEname+"/";
			fileName+=sysEname+"_";
		}
		createFileRoot+="version/";
		fileName+=nowTimeStr+".txt";
		String filePathAll=fileUploadDirectory+createFileRoot;
		// The target is checked against the /atta/ folder of the upload directory before any
		// folder or file is created, and a path outside it yields an empty result.
		if(!isWithinDirectory(fileUploadDirectory+"/atta/", filePathAll+fileName)){
			log.warn("检查查询SQL["+fileName+"]文件生成位置不在上传目录内："+filePathAll+fileName);
			return "";
		}
		// Creates the dated-free version folder chain first, because the file write needs its
		// parent to exist.
		FileOperate.getInstance().newCreateFolder(filePathAll);
		// The download address reuses the same relative folder and name under DOWNLOAD_URL, so
		// both settings must point at the same storage.
		String downloadPath=fileDownloadUrl+createFileRoot+fileName;
		log.info("检查查询SQL["+fileName+"]文件生成位置："+filePathAll+fileName);
		// Only a successful write returns the address; a failed write returns an empty string,
		// which the caller treats as no file.
		boolean fileResult=FileOperate.getInstance().newCreateFile(filePathAll+fileName, content);
		log.info("检查查询SQL["+fileName+"]文件下载地址："+downloadPath);
		if(fileResult){
			return downloadPath;
		}else{
			return "";
		}
	}

	/**
	 * Resolves both paths with getCanonicalPath, which removes "." and ".." segments, and accepts
	 * the target only if it lies strictly inside the base.
	 */
	private boolean isWithinDirectory(String baseDir, String targetPath){
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(targetPath).getCanonicalPath();
			// Appending the separator stops a sibling such as /up/atta2/x from matching a base of
			// /up/atta, and also rejects a target equal to the base itself.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the base.
			return false;
		}
	}

	/**
	 * Runs the check with the request's parameter map and discards the returned map.
	 */
	@Override
	public void run(ParamsVo paramsVo) {
		beforeInvoke(paramsVo.getParams());
	}
	
	/**
	 * Prints the result of DateUtils.getTime applied to the current date's toString text.
	 */
	public static void main(String[] args) {
		Date date = new Date();
		String createTime = DateUtils.getTime(date.toString());
		System.out.println(createTime);
		
	}

}
