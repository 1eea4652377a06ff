/*
 * Tests the audit flow plugins on a flow seeded before each test: start S1, judge J1 (T1 when
 * days==long, T2 when days==short), then T1, T2 and end E1. Init opens the first task after the
 * judge, next passes a task and opens the following one, and search lists the open tasks of a
 * flow. In these checks status 10 marks an open task and 91 a passed one.
 */
package com.norvevo.common.plugins.flow;

import static com.norvevo.common.plugins.TestData.column;
import static com.norvevo.common.plugins.TestData.exec;
import static com.norvevo.common.plugins.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.common.plugins.TestData;
import com.norvevo.exception.BusinessException;
import com.norvevo.tools.DataMap;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Audit flow: start -> judge (days==long / days==short) -> T1 (role r1) -> T2 -> end.
 */
public class FlowPluginsTest {

	@BeforeEach
	void reset() throws Exception {
		TestData.reset();
		// node_config holds each node's outgoing edges as JSON. T1 takes its checker from role r1,
		// which the single seeded user holds.
		exec("insert into sys_audit_flow (flow_id,flow_no,audit_type,sys_name) values ('f1','F1','leave','oa')",
				"insert into sys_audit_rule (rule_id,task_no,task_name,node_type,audit_type,if_start,check_type,check_user,node_config) values"
						+ " ('1','S1','Start','start','leave','T',null,null,'{\"nexts\":[{\"code\":\"J1\"}]}'),"
						+ " ('2','J1','Judge','judge','leave','F',null,null,'{\"nexts\":[{\"code\":\"T1\",\"rule\":\"days==long\"},{\"code\":\"T2\",\"rule\":\"days==short\"}]}'),"
						+ " ('3','T1','Manager','task','leave','F','rule','r1','{\"nexts\":[{\"code\":\"T2\"}]}'),"
						+ " ('4','T2','Boss','task','leave','F',null,null,'{\"nexts\":[{\"code\":\"E1\"}]}'),"
						+ " ('5','E1','End','end','leave','F',null,null,'{\"nexts\":[]}')",
				"insert into uct_user (user_id,user_ename) values ('u1','bob')",
				"insert into uct_role_give (give_id,role_id,user_id) values ('g1','r1','u1')");
	}

	@Test
	void flowInitOpensTheFirstTask() throws Exception {
		// days=long leads through the judge to T1. The new task is open with status 10 and copies
		// the caller and project fields.
		Map<String, Object> response = run(new FlowInitPluginImpl(), "auditType=leave", "days=long", "userEname=alice", "proNo=P-1", "proName=Holiday");
		assertEquals("操作成功", response.get("businessSuccese"));
		assertEquals(List.of("T1|10|alice|P-1|Holiday"),
				column("select concat_ws('|',task_no,audits_status,check_user,pro_id,pro_name) from sys_audit"));

		// Without auditType no flow can be chosen, so the run fails.
		assertThrows(BusinessException.class, () -> run(new FlowInitPluginImpl(), "days=long"));
	}

	@Test
	void flowInitFollowsTheJudgeAndTheNodeRole() throws Exception {
		// The short branch opens T2, which has no checker. Calling the plugin's run method
		// directly with days=long opens T1, whose checker is the name of the one user in role r1.
		run(new FlowInitPluginImpl(), "auditType=leave", "days=short");
		ParamsVo vo = new ParamsVo();
		vo.setParams(TestData.params("auditType=leave", "days=long"));
		new FlowInitPluginImpl().run(vo);
		assertEquals(List.of("T1|bob", "T2|"), column("select concat_ws('|',task_no,ifnull(check_user,'')) from sys_audit order by task_no"));
	}

	@Test
	void flowNextPassesTheTaskAndOpensTheNext() throws Exception {
		exec("insert into sys_audit (audits_id,audit_type,task_no,audits_status,pro_id,pro_name) values ('a1','leave','T1','10','P-1','Holiday')");
		// Passing T1 sets its status to 91 with the opinion. It also opens T2 with status 10,
		// createUser as checker and the same project id.
		run(new FlowNextPluginImpl(), "auditsId=a1", "auditFlag=T", "createUser=carol", "auditOpinion=ok");
		assertEquals(List.of("91|ok"), column("select concat_ws('|',audits_status,audit_opinion) from sys_audit where audits_id='a1'"));
		List<String> next = column("select audits_id from sys_audit where task_no='T2' and audits_status='10' and check_user='carol' and pro_id='P-1'");
		assertEquals(1, next.size());

		// Passing T2 leads to the end node, so no new task is opened and both rows read 91.
		run(new FlowNextPluginImpl(), "auditsId=" + next.get(0));
		assertEquals(List.of("91", "91"), column("select audits_status from sys_audit"));

		// A run without auditsId fails.
		assertThrows(BusinessException.class, () -> run(new FlowNextPluginImpl(), "auditFlag=T"));
	}

	@Test
	void flowSearchListsOpenTasksOfTheFlow() throws Exception {
		// Only a1 is both open and of type leave. a2 is already passed and a3 has another type.
		exec("insert into sys_audit (audits_id,audit_type,task_no,audits_status) values ('a1','leave','T1','10'),('a2','leave','T1','91'),('a3','trip','T1','10')");
		Map<String, Object> response = run(new FlowSearchPluginImpl(), "modelTypes=s_sysAudit", "auditType=leave");
		List<DataMap> rows = (List<DataMap>) response.get("resultEntity");
		assertEquals(1, rows.size());
		assertEquals("a1", ((Map) rows.get(0).get("sysAudit")).get("auditsId"));

		assertEquals("auditType参数不能为空！", assertThrows(BusinessException.class,
				() -> run(new FlowSearchPluginImpl(), "modelTypes=s_sysAudit")).getMessage());
		// An audit type with no flow row is refused.
		assertEquals("非法请求！", assertThrows(BusinessException.class,
				() -> run(new FlowSearchPluginImpl(), "modelTypes=s_sysAudit", "auditType=trip")).getMessage());
	}
}
