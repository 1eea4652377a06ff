/*
 * Tests the plugins that work on dictionary, uniqueness, rule, numbering, tree, statistics and
 * version tables. Each test seeds rows with exec, runs a plugin through TestData.run, and reads
 * results back with column, which returns the first column of every row as a string. Many queries
 * join several columns with concat_ws('|', ...), so one list comparison checks a whole row.
 * Counters, sub counts and generated numbers are asserted as exact values, which relies on the
 * reset before each test.
 */
package com.norvevo.common.plugins;

import static com.norvevo.common.plugins.TestData.column;
import static com.norvevo.common.plugins.TestData.exec;
import static com.norvevo.common.plugins.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvevo.common.plugins.dict.DictOperatePluginImpl;
import com.norvevo.exception.BusinessException;
import com.norvevo.tools.DateUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plugins over the platform's configuration and business tables.
 */
public class DataPluginsTest {

	/**
	 * A fresh schema for every test, because the sub counts and sequence numbers asserted below
	 * assume empty tables.
	 */
	@BeforeEach
	void reset() throws Exception {
		TestData.reset();
	}

	@Test
	void dictionaryCatesAndItems() throws Exception {
		// The first insert of the category succeeds. Repeating it with the same cateEname must
		// fail with a duplicate message that ends in the ename.
		run(new DictOperatePluginImpl(), "modelTypes=i_sysDataCate", "sysDataCate.cateEname=color");
		assertEquals("科目标识重复：color", assertThrows(BusinessException.class,
				() -> run(new DictOperatePluginImpl(), "modelTypes=i_sysDataCate", "sysDataCate.cateEname=color")).getMessage());

		String rootId = ((Map<String, String>) run(new DictOperatePluginImpl(), "modelTypes=i_sysDataItem", "sysDataItem.cateEname=color",
				"sysDataItem.itemValue=red", "sysDataItem.itemText=Red").get("resultIds")).get("sysDataItem_itemId");
		// The child item points to the root through fatherId. The plugin joins the parent and
		// child texts with slashes into full_cname and copies the parent's value into
		// father_value.
		run(new DictOperatePluginImpl(), "modelTypes=i_sysDataItem", "sysDataItem.cateEname=color",
				"sysDataItem.itemValue=darkred", "sysDataItem.itemText=Dark", "sysDataItem.fatherId=" + rootId);
		assertEquals(List.of("/Red/Dark|red"), column("select concat_ws('|',full_cname,father_value) from sys_data_item where item_value='darkred'"));
		// Each child insert raises its parent's sub_count by one: one after darkred, two after
		// pink. The leaf pink stays at zero.
		assertEquals(List.of("1"), column("select sub_count from sys_data_item where item_id='" + rootId + "'"));
		run(new DictOperatePluginImpl(), "modelTypes=i_sysDataItem", "sysDataItem.cateEname=color",
				"sysDataItem.itemValue=pink", "sysDataItem.itemText=Pink", "sysDataItem.fatherId=" + rootId);
		assertEquals(List.of("0|pink", "2|red"), column("select concat_ws('|',sub_count,item_value) from sys_data_item where item_value in ('pink','red') order by item_value"));
		// itemValue must be unique within the category, so reusing red fails even with a new text.
		assertThrows(BusinessException.class, () -> run(new DictOperatePluginImpl(), "modelTypes=i_sysDataItem",
				"sysDataItem.cateEname=color", "sysDataItem.itemValue=red", "sysDataItem.itemText=Again"));

		// Deletes are blocked while dependents exist. An item with children and a category that
		// still has items both fail, each with its own message.
		assertEquals("存在子元素，暂不能删除！", assertThrows(BusinessException.class, () -> run(new DictOperatePluginImpl(),
				"modelTypes=d_sysDataItem", "sysDataItem.w_itemId=" + rootId, "sysDataItem.w_cateEname=color")).getMessage());
		assertEquals("存在子条目，暂不能删除！", assertThrows(BusinessException.class, () -> run(new DictOperatePluginImpl(),
				"modelTypes=d_sysDataCate", "sysDataCate.w_cateEname=color")).getMessage());
	}

	@Test
	void uniqueCheckByRules() throws Exception {
		// The seeded row makes this user name taken. The insert fails with the rule's msg text
		// placed before the fixed suffix.
		exec("insert into uct_user (user_id,user_ename,org_id) values ('u1','bob','o1')");
		assertEquals("用户名的值已存在,不能重复提交！", assertThrows(BusinessException.class, () -> run(new UniqueCheckPluginImpl(),
				"modelTypes=i_uctUser", "uctUser.userEname=bob", "checkColumn=[{\"key\":\"uctUser.userEname\",\"msg\":\"用户名\"}]")).getMessage());
		// Updating the row that already holds the value passes, so the check leaves out the row
		// named by w_userId.
		run(new UniqueCheckPluginImpl(), "modelTypes=u_uctUser", "uctUser.w_userId=u1", "uctUser.userEname=bob",
				"checkColumn=[{\"key\":\"uctUser.userEname\",\"msg\":\"用户名\"}]");

		// Commas join the columns into one combined key, so this name with o2 passes although the
		// name already exists with o1. With || each column is checked on its own, so o1 alone
		// already clashes.
		run(new UniqueCheckPluginImpl(), "modelTypes=i_uctUser", "uctUser.userEname=bob", "uctUser.orgId=o2", "checkColumn=uctUser.userEname,uctUser.orgId");
		assertThrows(BusinessException.class, () -> run(new UniqueCheckPluginImpl(), "modelTypes=i_uctUser",
				"uctUser.userEname=amy", "uctUser.orgId=o1", "checkColumn=uctUser.userEname||uctUser.orgId"));

		exec("insert into uct_user (user_id,user_ename) values ('u2','cat')", "insert into uct_org (org_id,org_ename) values ('o1','acme'),('o2','beta')");
		// One rule list covers two tables, and each rule is checked against its own table's
		// update.
		String bothRules = "checkColumn=[{\"key\":\"uctUser.userEname\",\"msg\":\"用户名\"},{\"key\":\"uctOrg.orgEname\",\"msg\":\"机构名\"}]";
		// Giving org o1 its own current name passes. Giving o2 the same name clashes with o1 and
		// returns the org rule's message.
		run(new UniqueCheckPluginImpl(), "modelTypes=u_uctUser,u_uctOrg", "uctUser.w_userId=u2", "uctUser.userEname=cat",
				"uctOrg.w_orgId=o1", "uctOrg.orgEname=acme", bothRules);
		assertEquals("机构名的值已存在,不能重复提交！", assertThrows(BusinessException.class, () -> run(new UniqueCheckPluginImpl(),
				"modelTypes=u_uctUser,u_uctOrg", "uctUser.w_userId=u2", "uctUser.userEname=cat", "uctOrg.w_orgId=o2", "uctOrg.orgEname=acme", bothRules)).getMessage());
		// A checked column with no value fails with the key shown in brackets.
		assertEquals("[uctUser.userEname]的值不能为空，请输入后再次提交", assertThrows(BusinessException.class,
				() -> run(new UniqueCheckPluginImpl(), "modelTypes=i_uctUser", "checkColumn=uctUser.userEname")).getMessage());
	}

	@Test
	void ruleInstanceBuildsItsFormula() throws Exception {
		// Example rows belong to a device through sys_param_id. For D1, nodes n1 and n2 form the
		// formula and param_ref joins them, while D2 already has its own prod row.
		exec("insert into sys_param_conf (conf_id,node_id,father_id,node_type,param_ref,param_key,param_jud,param_val,source_type,sys_rule_no,sys_param_id) values"
				+ " ('c1','n1','0','item','','temp','>','30','example','R1','D1'), ('c2','n2','0','item','&&','hum','<','5','example','R1','D1'),"
				+ " ('z1','n1','0','item','','temp','>','40','example','R1','D2')",
				"insert into sys_rules_prod (prod_id,cate_id,rules_no,formula_src) values ('p2','D2','R1','({{temp}}>40)')");
		// Updating one D1 node rebuilds the formula from all D1 nodes of rule R1 in node order,
		// giving ({{temp}}>30&&{{hum}}<5).
		run(new RuleTempSyncExamplePluginImpl(), "modelTypes=u_sysParamConf", "sysParamConf.w_confId=c1", "sysParamConf.paramVal=30",
				"ruleNo=R1", "rulesType=deviceWarn", "sysParamConf.sysParamId=D1", "rulesName=Hot");
		assertEquals(List.of("D1|R1|({{temp}}>30&&{{hum}}<5)"), column("select concat_ws('|',cate_id,rules_no,formula_src) from sys_rules_prod where cate_id='D1'"));

		// Deleting c2 leaves only the temp node, so the formula shrinks to ({{temp}}>30) without
		// the && joiner.
		run(new RuleTempSyncExamplePluginImpl(), "modelTypes=d_sysParamConf", "sysParamConf.w_confId=c2", "ruleNo=R1", "sysParamConf.w_sysParamId=D1");
		assertEquals(List.of("({{temp}}>30)"), column("select formula_src from sys_rules_prod where cate_id='D1'"));

		// Deleting the last node removes D1's prod row and conf rows. D2's row and its z1 node
		// stay untouched.
		run(new RuleTempSyncExamplePluginImpl(), "modelTypes=d_sysParamConf", "sysParamConf.w_confId=c1", "ruleNo=R1", "sysParamConf.w_sysParamId=D1");
		assertEquals(List.of("D2|({{temp}}>40)"), column("select concat_ws('|',cate_id,formula_src) from sys_rules_prod"));
		assertEquals(List.of("z1"), column("select conf_id from sys_param_conf"));
	}

	@Test
	void templateChangeReachesEveryDevice() throws Exception {
		// t1 and t2 are template rows with source_type temp and no device. The x and y rows are
		// copies of them for devices D1 and D2, and p3 belongs to a different rule.
		exec("insert into sys_param_conf (conf_id,node_id,father_id,node_type,param_ref,param_key,param_jud,param_val,source_type,sys_rule_no,sys_param_id) values"
				+ " ('t1','n1','0','item','','temp','>','30','temp','R1',null), ('t2','n2','0','item','&&','hum','<','5','temp','R1',null),"
				+ " ('x1','n1','0','item','','temp','>','30','example','R1','D1'), ('x2','n2','0','item','&&','hum','<','5','example','R1','D1'),"
				+ " ('y1','n1','0','item','','temp','>','30','example','R1','D2'), ('y2','n2','0','item','&&','hum','<','5','example','R1','D2')",
				"insert into sys_rules_prod (prod_id,cate_id,rules_no,formula_src) values ('p1','D1','R1','old'),('p2','D2','R1','old'),('p3','D3','R2','other')");
		// Changing template node t2 to 9 is copied to the matching node of every device on rule
		// R1, and each device's formula is rebuilt. p3 under R2 keeps its text.
		run(new RuleTempSyncExamplePluginImpl(), "modelTypes=u_sysParamConf", "sysParamConf.w_confId=t2", "sysParamConf.paramVal=9",
				"sysParamConf.w_sourceType=temp", "sysParamConf.w_sysRuleNo=R1", "sysRulesTemplate.rulesType=deviceWarn");
		// Ordered by node, then conf id: both n1 copies keep 30, and both n2 copies now read 9.
		assertEquals(List.of("30", "30", "9", "9"), column("select param_val from sys_param_conf where source_type='example' order by node_id,conf_id"));
		assertEquals(List.of("({{temp}}>30&&{{hum}}<9)", "({{temp}}>30&&{{hum}}<9)", "other"),
				column("select formula_src from sys_rules_prod order by prod_id"));
	}

	@Test
	void linkageTemplateKeepsInAndOutApart() throws Exception {
		// if_sub_param marks each node as in or out, and the linkage rule type keeps the two kinds
		// in separate formulas.
		exec("insert into sys_param_conf (conf_id,node_id,father_id,node_type,param_ref,param_key,param_jud,param_val,source_type,sys_rule_no,sys_param_id,if_sub_param) values"
				+ " ('t1','n1','0','item','','temp','>','30','temp','R1',null,'in'), ('t2','n2','0','item','','fan','==','on','temp','R1',null,'out'),"
				+ " ('x1','n1','0','item','','temp','>','30','example','R1','D1','in'), ('x2','n2','0','item','','fan','==','on','example','R1','D1','out')",
				"insert into sys_rules_prod (prod_id,cate_id,rules_no) values ('p1','D1','R1')");
		// For deviceLinkageControl the in nodes build formula_src and the out nodes build
		// formula_cal, as the joined result shows.
		run(new RuleTempSyncExamplePluginImpl(), "modelTypes=u_sysParamConf", "sysParamConf.w_confId=t1", "sysParamConf.paramVal=35",
				"sysParamConf.w_sourceType=temp", "sysParamConf.w_sysRuleNo=R1", "sysRulesTemplate.rulesType=deviceLinkageControl");
		assertEquals(List.of("({{temp}}>35)|({{fan}}==on)"), column("select concat_ws('|',formula_src,formula_cal) from sys_rules_prod"));
	}

	@Test
	void numberFactoryContinuesTheLatestNumber() throws Exception {
		// Removing the dashes from the yyyy-MM-dd date leaves eight digits, and substring(2) keeps
		// the last six: year without century, then month and day.
		String today = DateUtils.getToday().replaceAll("-", "").substring(2);
		// With no existing row the number is SB, the date, a dash and a three-digit zero-padded
		// counter starting at 001.
		run(new NumberFactoryPluginImpl(), "objName=erpShebei", "modelTypes=i_erpShebei");
		assertEquals(List.of("SB" + today + "-001"), column("select shebei_no from erp_shebei"));

		// After seeding -007 the next number is -008, although the table holds only two rows. So
		// the plugin continues from the latest number of the day rather than counting rows, and it
		// returns the number in the response under erpShebei.shebeiNo.
		exec("insert into erp_shebei (shebei_id,shebei_no) values ('s7','SB" + today + "-007')");
		Map<String, Object> response = run(new NumberFactoryPluginImpl(), "objName=erpShebei", "modelTypes=i_erpShebei");
		assertEquals("SB" + today + "-008", response.get("erpShebei.shebeiNo"));
	}

	@Test
	void listBecomesTree() throws Exception {
		exec("insert into uct_act (act_id,act_cname,father_id) values ('a','Home','0'),('b','Users','a'),('c','Help','0')");
		// Two of the three rows have father 0 and become roots. Users hangs under Home in its
		// childs list, with its text taken from the textField column.
		Map<String, Object> response = run(new CommonListToTreePluginImpl(), "modelTypes=s_uctAct",
				"objName=uctAct", "idField=actId", "textField=actCname", "parentIdField=fatherId");
		List<Map<String, Object>> tree = (List) response.get("afterPluginEntity");
		assertEquals(2, tree.size());
		Map<String, Object> home = tree.stream().filter(node -> "a".equals(node.get("actId"))).findFirst().get();
		assertEquals("Users", ((List<Map<String, Object>>) home.get("childs")).get(0).get("text"));

		// Without objName and textField the plugin leaves afterPluginEntity out of the response.
		assertFalse(run(new CommonListToTreePluginImpl(), "modelTypes=s_uctAct", "idField=actId", "parentIdField=fatherId")
				.containsKey("afterPluginEntity"));
	}

	@Test
	void statisticsCountTheSystemsConfig() throws Exception {
		// One register row, two modules under demo plus one under another system, and one
		// category. The counts for demo must be 1, 2 and 1, so the other system's module is left
		// out.
		exec("insert into sys_interface_register (register_id,bean_id) values ('r1','demoService')",
				"insert into sys_module (module_id,sys_name) values ('m1','demo'),('m2','demo'),('m3','other')",
				"insert into sys_data_cate (cate_id,cate_ename,sys_ename) values ('c1','color','demo')");
		// The counts come back as strings in the first row of businessResultEntity.
		List<Map<String, String>> rows = (List) run(new PlateformDataStatisticsPluginImpl(), "searchSysEname=demo").get("businessResultEntity");
		assertEquals("1", rows.get(0).get("rpcServerCount"));
		assertEquals("2", rows.get(0).get("sysModuleCount"));
		assertEquals("1", rows.get(0).get("dataCateCount"));
	}

	@Test
	void versionCheckWritesTheChangeScript() throws Exception {
		// sys_data_cate stores create_time as epoch milliseconds while sys_module stores a
		// datetime, so the same instant is seeded in both forms.
		long millis = DateUtils.strToLong("2026-03-01 00:00:00", DateUtils.FmtStr.yyyyMMdd_HHmmss);
		// Only rows created after searchLastTime count. m1 does and m0 does not, so sysModule
		// totals 1.
		exec("insert into sys_module (module_id,sys_name,create_time) values ('m1','demo','2026-03-01 00:00:00'),('m0','demo','2025-01-01 00:00:00')",
				"insert into sys_data_cate (cate_id,cate_ename,sys_ename,create_time) values ('c1','color','demo'," + millis + ")");
		Map<String, Object> response = run(new PlateformVersionUpCheckPluginImpl(), "searchSysEname=demo",
				"searchLastTime=2026-02-01 00:00:00", "currentVersion=2.1");
		List<Map<String, Object>> changes = (List) response.get("businessResultEntity");
		// One entry per table that changed: modules and data categories.
		assertEquals(2, changes.size());
		assertEquals(1L, changes.stream().filter(c -> "sysModule".equals(c.get("code"))).findFirst().get().get("total"));

		// businessSuccese holds the download URL of the generated script. Its file name starts
		// with DS_v, then the version and the system name.
		String url = String.valueOf(response.get("businessSuccese"));
		assertTrue(url.startsWith("http://127.0.0.1:8080/upload/atta/demo/version/DS_v2.1_demo_"), url);
		// The file is read from the upload folder using the URL's last path segment. The script
		// must carry a header comment for each changed table.
		String script = new String(Files.readAllBytes(Paths.get("target/upload/atta/demo/version", url.substring(url.lastIndexOf('/') + 1))),
				StandardCharsets.UTF_8);
		assertTrue(script.contains("-- sys_module") && script.contains("-- sys_data_cate"), script);
	}
}
