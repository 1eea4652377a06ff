/*
 * Exercises the cache plugins against a live Redis and the test database. Each test runs a plugin
 * through TestData.run with insert, update, delete or select model types. It then reads Redis or
 * the cache manager to check what the plugin left there. The reset before each test rebuilds the
 * schema and flushes Redis db 0, 3 and 10, so ids and cache entries from one test never reach the
 * next. Later steps in a test address the row by the id that the first insert returned in
 * resultIds, so the steps must stay in their order.
 */
package com.norvevo.common.plugins;

import static com.norvevo.common.plugins.TestData.column;
import static com.norvevo.common.plugins.TestData.exec;
import static com.norvevo.common.plugins.TestData.redis;
import static com.norvevo.common.plugins.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.exception.BusinessException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Plugins that keep the platform's caches in Redis.
 */
public class CachePluginsTest {

	/**
	 * Runs before every test so each case starts from the fresh schema and from empty Redis dbs.
	 */
	@BeforeEach
	void reset() throws Exception {
		TestData.reset();
	}

	@Test
	void zuulBlackListFollowsEnabledAndType() {
		// Db 10 holds the black.white hash and the whiteIpList key that these checks read, and
		// reset flushes it.
		try (Jedis jedis = redis(10)) {
			Map<String, Object> response = run(new ZuulBlackCachePluginImpl(), "modelTypes=i_sysZuulBlack",
					"sysZuulBlack.useIp=10.1.1.1", "sysZuulBlack.enabled=1", "sysZuulBlack.infoType=1");
			// resultIds maps the table name joined to its id field onto the new row's id. The
			// update and delete runs below reach the row through w_infoId with this value.
			String infoId = ((Map<String, String>) response.get("resultIds")).get("sysZuulBlack_infoId");
			assertTrue(jedis.hexists("black.white", "10.1.1.1"));
			// With enabled=1 and infoType=1 the address appears both as a hash field and inside
			// the JSON array kept under whiteIpList.
			assertEquals("[\"10.1.1.1\"]", jedis.get("whiteIpList"));

			// Disabling the row removes it from the hash and from the list. whiteIpList is left as
			// an empty JSON array, not as a deleted key.
			run(new ZuulBlackCachePluginImpl(), "modelTypes=u_sysZuulBlack", "sysZuulBlack.w_infoId=" + infoId, "sysZuulBlack.enabled=0");
			assertFalse(jedis.hexists("black.white", "10.1.1.1"));
			assertEquals("[]", jedis.get("whiteIpList"));

			run(new ZuulBlackCachePluginImpl(), "modelTypes=u_sysZuulBlack", "sysZuulBlack.w_infoId=" + infoId, "sysZuulBlack.enabled=1");
			assertTrue(jedis.hexists("black.white", "10.1.1.1"));
			// Deleting after re-enabling must again clear the hash entry and leave an empty array.
			run(new ZuulBlackCachePluginImpl(), "modelTypes=d_sysZuulBlack", "sysZuulBlack.w_infoId=" + infoId);
			assertFalse(jedis.hexists("black.white", "10.1.1.1"));
			assertEquals("[]", jedis.get("whiteIpList"));

			// A second row starts with infoType=2 and the update then switches it to 1. The hash
			// value is stored as JSON and must carry the new infoType.
			response = run(new ZuulBlackCachePluginImpl(), "modelTypes=i_sysZuulBlack",
					"sysZuulBlack.useIp=10.2.2.2", "sysZuulBlack.enabled=1", "sysZuulBlack.infoType=2");
			infoId = ((Map<String, String>) response.get("resultIds")).get("sysZuulBlack_infoId");
			run(new ZuulBlackCachePluginImpl(), "modelTypes=u_sysZuulBlack", "sysZuulBlack.w_infoId=" + infoId, "sysZuulBlack.infoType=1");
			assertTrue(jedis.hget("black.white", "10.2.2.2").contains("\"infoType\":\"1\""));

			// Overwrites whiteIpList with text that is not a list. The next update is then
			// expected to log an ERROR line on standard error rather than throw.
			jedis.set("whiteIpList", "not a list");
			PrintStream err = System.err;
			ByteArrayOutputStream logged = new ByteArrayOutputStream();
			// System.err goes to a buffer for this one run only and is restored in finally, so a
			// failure cannot leave stderr captured for later tests.
			System.setErr(new PrintStream(logged, true));
			try {
				run(new ZuulBlackCachePluginImpl(), "modelTypes=u_sysZuulBlack", "sysZuulBlack.w_infoId=" + infoId, "sysZuulBlack.enabled=0");
			} finally {
				System.setErr(err);
			}
			assertTrue(logged.toString().contains("ERROR"), logged.toString());
		}
	}

	@Test
	void zuulRoutesAreUniqueAndCached() {
		Map<String, Object> response = run(new ZunlRoutesSynCachePluginImpl(), "modelTypes=i_sysZuulRoute",
				"sysZuulRoute.serviceId=orders", "sysZuulRoute.path=/orders/**", "sysZuulRoute.enabled=1");
		String infoId = ((Map<String, String>) response.get("resultIds")).get("sysZuulRoute_infoId");
		// The zuul.routes cache manager keys each cached route map by its infoId.
		Map<String, String> cached = (Map<String, String>) LoadCacheFactory.getInstance().getCacheManager("zuul.routes").getCacheObjectByKey(infoId);
		assertEquals("/orders/**", cached.get("path"));

		// A second route with the same path but a different serviceId must be refused with
		// BusinessException.
		assertThrows(BusinessException.class, () -> run(new ZunlRoutesSynCachePluginImpl(), "modelTypes=i_sysZuulRoute",
				"sysZuulRoute.serviceId=other", "sysZuulRoute.path=/orders/**", "sysZuulRoute.enabled=1"));

		// Updating the route with enabled=0 drops it from the cache, so the lookup below returns
		// null.
		run(new ZunlRoutesSynCachePluginImpl(), "modelTypes=u_sysZuulRoute", "sysZuulRoute.w_infoId=" + infoId,
				"sysZuulRoute.serviceId=orders", "sysZuulRoute.path=/orders/**", "sysZuulRoute.enabled=0");
		assertNull(LoadCacheFactory.getInstance().getCacheManager("zuul.routes").getCacheObjectByKey(infoId));
	}

	@Test
	void publicCacheFillsAnswersAndForgets() throws Exception {
		Map<String, Object> response = run(new PublicCachePluginImpl(), "modelTypes=i_uctOrg", "uctOrg.orgEname=acme");
		String orgId = ((Map<String, String>) response.get("resultIds")).get("uctOrg_orgId");
		// The cache is filled after the run returns, so the loop polls db 0 up to 100 times at 50
		// ms each, about five seconds, before going on.
		try (Jedis jedis = redis(0)) {
			for (int i = 0; i < 100 && !jedis.hexists("plateform_uctOrg_cache", orgId); i++) {
				Thread.sleep(50);
			}
		}
		// Emptying uct_org proves that the select runs below answer from Redis and not from the
		// table.
		exec("delete from uct_org");

		List<Map<String, String>> all = (List) run(new PublicCachePluginImpl(), "modelTypes=s_uctOrg").get("businessResultEntity");
		assertEquals("acme", all.get(0).get("orgEname"));
		// Passing cacheKey turns the select from a list of all cached rows into a single map for
		// that id.
		Map<String, String> one = (Map) run(new PublicCachePluginImpl(), "modelTypes=s_uctOrg", "cacheKey=" + orgId).get("businessResultEntity");
		assertEquals(orgId, one.get("orgId"));

		run(new PublicCachePluginImpl(), "modelTypes=d_uctOrg", "uctOrg.w_orgId=" + orgId);
		// After the delete nothing is cached, so the select comes back without a businessSuccese
		// key.
		assertFalse(run(new PublicCachePluginImpl(), "modelTypes=s_uctOrg").containsKey("businessSuccese"));

		// The doubled quote stores a name containing an apostrophe, which cacheWhere then matches.
		exec("insert into uct_org (org_id,org_ename) values ('o1','O''Neil'),('o2','beta')");
		// With cacheType=list and cacheWhere, the update refills the cache from the rows matching
		// that clause. Only o1 ends up cached, although o2 is the row that was updated.
		run(new PublicCachePluginImpl(), "modelTypes=u_uctOrg", "uctOrg.w_orgId=o2", "uctOrg.orgEname=beta",
				"cacheType=list", "cacheWhere=org_ename O'Neil");
		try (Jedis jedis = redis(0)) {
			for (int i = 0; i < 100 && !jedis.hexists("plateform_uctOrg_cache", "o1"); i++) {
				Thread.sleep(50);
			}
			assertEquals(List.of("o1"), List.copyOf(jedis.hkeys("plateform_uctOrg_cache")));
		}
	}

	@Test
	void systemConfStoresTextAndSyncFlag() throws Exception {
		// The backslash-n is left to SQL to unescape, so the stored text has a real newline
		// between the two properties.
		exec("insert into sys_system_config (file_name,confing_text) values ('unity_config.properties','synFlag=0\\nname=old')");
		run(new SystemConfPluginImpl(), "modelTypes=u_sysSystemConfig", "sysSystemConfig.w_fileName=unity_config.properties",
				"sysSystemConfig.confingText=synFlag=0\nname=new");
		// cachedConfig returns the Properties that the plugin parsed from the text it stored.
		assertEquals("new", cachedConfig().getProperty("name"));

		// A run carrying only synFlag rewrites that line inside the stored text and in the cached
		// Properties. The other lines are left as they were.
		run(new SystemConfPluginImpl(), "synFlag=1");
		assertEquals(List.of("synFlag=1\nname=new"), column("select confing_text from sys_system_config"));
		assertEquals("1", cachedConfig().getProperty("synFlag"));
		run(new SystemConfPluginImpl(), "synFlag=0");
		assertEquals(List.of("synFlag=0\nname=new"), column("select confing_text from sys_system_config"));
		assertEquals("0", cachedConfig().getProperty("synFlag"));
	}

	/**
	 * Returns the cached Properties filed under the config file's name, as the plugin left them
	 * after its last run.
	 */
	private Properties cachedConfig() {
		return (Properties) LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey("unity_config.properties");
	}
}
