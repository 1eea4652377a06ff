/*
 * Tests the user-centre plugins, starting each test from one seeded user u1, a manager of org P.
 * Plugin runs go through TestData.run. Results are read back from tables with column, from Redis
 * db 0 or 3, or from the response map. Failure cases check the BusinessException message and,
 * where it matters, that nothing was written.
 */
package com.norvevo.common.plugins;

import static com.norvevo.common.plugins.TestData.column;
import static com.norvevo.common.plugins.TestData.exec;
import static com.norvevo.common.plugins.TestData.redis;
import static com.norvevo.common.plugins.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.exception.BusinessException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * User-centre plugins: users, organisations, SMS codes, menu actions, codes.
 */
public class UctPluginsTest {

	@BeforeEach
	void reset() throws Exception {
		TestData.reset();
		// Every test begins with this single user, so the counts and rights below include it.
		exec("insert into uct_user (user_id,user_ename,user_pass,user_type,org_id) values ('u1','bob','old','manager','P')");
	}

	@Test
	void updateUserPassGuardsTheUpdate() throws Exception {
		// The user is found by w_userEname, and only its password changes.
		run(new UpdateUserPassPluginImpl(), "modelTypes=u_uctUser", "uctUser.w_userEname=bob", "uctUser.userPass=new");
		assertEquals(List.of("new"), column("select user_pass from uct_user where user_id='u1'"));

		// With no where key the plugin refuses, and the check after it confirms that the password
		// was not changed.
		BusinessException e = assertThrows(BusinessException.class,
				() -> run(new UpdateUserPassPluginImpl(), "modelTypes=u_uctUser", "uctUser.userPass=x"));
		assertEquals("缺少参数，请核实数据", e.getMessage());
		assertEquals(List.of("new"), column("select user_pass from uct_user"));
	}

	@Test
	void checkSmsCodeAnswersAndRemovesTheCode() {
		try (Jedis jedis = redis(0)) {
			// The code waits under mobile_obj_ followed by the number. A wrong code fails, while
			// the right one answers T and deletes the key so it cannot be used twice.
			jedis.set("mobile_obj_13800000000", "4321");
			assertEquals("验证码有误", assertThrows(BusinessException.class,
					() -> run(new CheckSmsCodePluginImpl(), "mobile=13800000000", "code=1111")).getMessage());
			Map<String, Object> response = run(new CheckSmsCodePluginImpl(), "mobile=13800000000", "code=4321");
			assertEquals("T", response.get("businessSuccese"));
			assertEquals("T", ((ResultMsg) response.get("businessResultEntity")).getFlag());
			assertFalse(jedis.exists("mobile_obj_13800000000"));
		}
		// A missing mobile number fails with its own message.
		assertEquals("手机号不能为空", assertThrows(BusinessException.class,
				() -> run(new CheckSmsCodePluginImpl(), "code=4321")).getMessage());
	}

	@Test
	void uniqueUserNameIsChecked() throws Exception {
		// A new name passes and its row is written. The seeded name fails, and a missing name
		// fails with a separate message.
		run(new UniqueUctUserOnlyPluginImpl(), "modelTypes=i_uctUser", "uctUser.userEname=carol");
		assertEquals(List.of("carol"), column("select user_ename from uct_user where user_ename='carol'"));

		assertEquals("用户已存在！", assertThrows(BusinessException.class,
				() -> run(new UniqueUctUserOnlyPluginImpl(), "modelTypes=i_uctUser", "uctUser.userEname=bob")).getMessage());
		assertEquals("缺少参数", assertThrows(BusinessException.class,
				() -> run(new UniqueUctUserOnlyPluginImpl(), "modelTypes=i_uctUser")).getMessage());
	}

	@Test
	void newOrgGetsItsUserAndDepts() throws Exception {
		// One run inserts the org, its admin user and departments. The user is bound to the new
		// org id. A manager department reuses the org id, with an ename built from orgEname plus
		// _manager. Each id in ids gets a department row.
		Map<String, Object> response = run(new UniqueUctOrgOnlyPluginImpl(), "modelTypes=i_uctOrg,i_uctUser,i_uctDept",
				"uctOrg.orgEname=acme", "uctUser.userEname=acmeAdmin", "ids=member1");
		String orgId = ((Map<String, String>) response.get("resultIds")).get("uctOrg_orgId");
		assertEquals(List.of("acme"), column("select org_ename from uct_org where org_id='" + orgId + "'"));
		assertEquals(List.of(orgId), column("select org_id from uct_user where user_ename='acmeAdmin'"));
		assertEquals(List.of("acme_manager"), column("select dept_ename from uct_dept where dept_id='" + orgId + "'"));
		assertEquals(List.of("会员部"), column("select dept_cname from uct_dept where dept_id='member1'"));

		// A second org with the same ename fails, with the ename shown in brackets.
		assertEquals("机构标识[acme]已存在！", assertThrows(BusinessException.class,
				() -> run(new UniqueUctOrgOnlyPluginImpl(), "modelTypes=i_uctOrg", "uctOrg.orgEname=acme")).getMessage());
	}

	@Test
	void newOrgIsGivenToTheParentManagers() throws Exception {
		// Org P now has two managers and one staff user, and only the managers receive a data
		// right on the new child org.
		exec("insert into uct_user (user_id,user_ename,user_type,org_id) values ('u2','amy','manager','P'),('u3','tim','staff','P')");
		Map<String, Object> response = run(new SynActToOrgManagerPluginImpl(), "modelTypes=i_uctOrg", "uctOrg.orgEname=child", "userOrgId=P");
		String orgId = ((Map<String, String>) response.get("resultIds")).get("uctOrg_orgId");
		assertEquals(List.of("u1", "u2"), column("select user_id from uct_data_right where data_name='org' and data_key='" + orgId + "' order by user_id"));

		// An unknown parent org adds no rights, so the table still holds only the two rows from
		// the first run.
		run(new SynActToOrgManagerPluginImpl(), "modelTypes=i_uctOrg", "uctOrg.orgEname=lone", "userOrgId=NOBODY");
		assertEquals(List.of("2"), column("select count(*) from uct_data_right"));
	}

	@Test
	void userChangeIsQueued() {
		try (Jedis jedis = redis(3)) {
			// Db 3 receives sync messages. An update pushes JSON holding dataType and the full row
			// read from the table, so the user name is present although only the password was
			// sent.
			run(new UserOrOrgCachePluginImpl(), "modelTypes=u_uctUser", "uctUser.w_userId=u1", "uctUser.userPass=x");
			JSONObject queued = JSON.parseObject(jedis.lpop("syncData"));
			assertEquals("u_uctUser", queued.getString("dataType"));
			assertEquals("u1", queued.getJSONObject("data").getString("userId"));
			assertEquals("bob", queued.getJSONObject("data").getString("userEname"));

			// Calling beforeInvoke alone, without modelTypes, queues nothing.
			new UserOrOrgCachePluginImpl().beforeInvoke(TestData.params("uctUser.w_userId=u1"));
			assertEquals(0, jedis.llen("syncData"));
		}
	}

	@Test
	void actionsGivenDirectlyOrByRole() throws Exception {
		// a1 is given to the user directly, a2 through role r1 which the user holds, and a3
		// through role r2 which the user lacks. So only two actions come back.
		exec("insert into uct_act (act_id,act_cname,father_id,act_status,sys_ename) values ('a1','Home','0',1,'s'),('a2','Users','0',1,'s'),('a3','Hidden','0',1,'s')",
				"insert into uct_act_give (give_id,act_id,role_id,give_type) values ('g1','a1','u1','user'),('g2','a2','r1','role'),('g3','a3','r2','role')",
				"insert into uct_role_give (give_id,role_id,user_id) values ('rg1','r1','u1')");
		Map<String, Object> response = run(new SelectActAndGiveListPluginImpl(), "userId=u1", "uctAct.w_actStatus=1", "uctAct.w_sysEname=s");
		List<Map<String, Map<String, String>>> acts = (List) response.get("businessResultEntity");
		assertEquals(2, acts.size());
		assertTrue(acts.stream().anyMatch(row -> "Users".equals(row.get("uctAct").get("actCname"))));
		assertTrue(acts.stream().allMatch(row -> !"a3".equals(row.get("uctAct").get("actId"))));

		// Without userId the plugin does not throw. It returns a message string as the result
		// entity instead.
		response = run(new SelectActAndGiveListPluginImpl(), "uctAct.w_actStatus=1");
		assertEquals("必要参数不能为空", response.get("businessResultEntity"));
	}

	@Test
	void autoCodeCountsOn() {
		// Each run takes the next value of the sequence: ROLE, then a four-digit zero-padded
		// count. The value is stored under the key named by autoColum, and autoColum is removed
		// from the params.
		Map<String, Object> first = run(new AutoCodePluginImpl(), "autoColum=uctRole.roleNo");
		Map<String, Object> second = run(new AutoCodePluginImpl(), "autoColum=uctRole.roleNo");
		assertEquals("ROLE0001", first.get("uctRole.roleNo"));
		assertEquals("ROLE0002", second.get("uctRole.roleNo"));
		assertFalse(second.containsKey("autoColum"));

		// A request without autoColum fails.
		assertThrows(BusinessException.class, () -> run(new AutoCodePluginImpl(), "seqEname=X"));
	}
}
