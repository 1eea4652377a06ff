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

	@BeforeEach
	void reset() throws Exception {
		TestData.reset();
	}

	@Test
	void zuulBlackListFollowsEnabledAndType() {
		try (Jedis jedis = redis(10)) {
			Map<String, Object> response = run(new ZuulBlackCachePluginImpl(), "modelTypes=i_sysZuulBlack",
					"sysZuulBlack.useIp=10.1.1.1", "sysZuulBlack.enabled=1", "sysZuulBlack.infoType=1");
			String infoId = ((Map<String, String>) response.get("resultIds")).get("sysZuulBlack_infoId");
			assertTrue(jedis.hexists("black.white", "10.1.1.1"));
			assertEquals("[\"10.1.1.1\"]", jedis.get("whiteIpList"));

			run(new ZuulBlackCachePluginImpl(), "modelTypes=u_sysZuulBlack", "sysZuulBlack.w_infoId=" + infoId, "sysZuulBlack.enabled=0");
			assertFalse(jedis.hexists("black.white", "10.1.1.1"));
			assertEquals("[]", jedis.get("whiteIpList"));

			run(new ZuulBlackCachePluginImpl(), "modelTypes=u_sysZuulBlack", "sysZuulBlack.w_infoId=" + infoId, "sysZuulBlack.enabled=1");
			assertTrue(jedis.hexists("black.white", "10.1.1.1"));
			run(new ZuulBlackCachePluginImpl(), "modelTypes=d_sysZuulBlack", "sysZuulBlack.w_infoId=" + infoId);
			assertFalse(jedis.hexists("black.white", "10.1.1.1"));
			assertEquals("[]", jedis.get("whiteIpList"));
		}
	}

	@Test
	void zuulRoutesAreUniqueAndCached() {
		Map<String, Object> response = run(new ZunlRoutesSynCachePluginImpl(), "modelTypes=i_sysZuulRoute",
				"sysZuulRoute.serviceId=orders", "sysZuulRoute.path=/orders/**", "sysZuulRoute.enabled=1");
		String infoId = ((Map<String, String>) response.get("resultIds")).get("sysZuulRoute_infoId");
		Map<String, String> cached = (Map<String, String>) LoadCacheFactory.getInstance().getCacheManager("zuul.routes").getCacheObjectByKey(infoId);
		assertEquals("/orders/**", cached.get("path"));

		assertThrows(BusinessException.class, () -> run(new ZunlRoutesSynCachePluginImpl(), "modelTypes=i_sysZuulRoute",
				"sysZuulRoute.serviceId=other", "sysZuulRoute.path=/orders/**", "sysZuulRoute.enabled=1"));

		run(new ZunlRoutesSynCachePluginImpl(), "modelTypes=u_sysZuulRoute", "sysZuulRoute.w_infoId=" + infoId,
				"sysZuulRoute.serviceId=orders", "sysZuulRoute.path=/orders/**", "sysZuulRoute.enabled=0");
		assertNull(LoadCacheFactory.getInstance().getCacheManager("zuul.routes").getCacheObjectByKey(infoId));
	}

	@Test
	void publicCacheFillsAnswersAndForgets() throws Exception {
		Map<String, Object> response = run(new PublicCachePluginImpl(), "modelTypes=i_uctOrg", "uctOrg.orgEname=acme");
		String orgId = ((Map<String, String>) response.get("resultIds")).get("uctOrg_orgId");
		try (Jedis jedis = redis(0)) {
			for (int i = 0; i < 100 && !jedis.hexists("plateform_uctOrg_cache", orgId); i++) {
				Thread.sleep(50);
			}
		}
		exec("delete from uct_org");

		List<Map<String, String>> all = (List) run(new PublicCachePluginImpl(), "modelTypes=s_uctOrg").get("businessResultEntity");
		assertEquals("acme", all.get(0).get("orgEname"));
		Map<String, String> one = (Map) run(new PublicCachePluginImpl(), "modelTypes=s_uctOrg", "cacheKey=" + orgId).get("businessResultEntity");
		assertEquals(orgId, one.get("orgId"));

		run(new PublicCachePluginImpl(), "modelTypes=d_uctOrg", "uctOrg.w_orgId=" + orgId);
		assertFalse(run(new PublicCachePluginImpl(), "modelTypes=s_uctOrg").containsKey("businessSuccese"));
	}

	@Test
	void systemConfStoresTextAndSyncFlag() throws Exception {
		exec("insert into sys_system_config (file_name,confing_text) values ('unity_config.properties','synFlag=0\\nname=old')");
		run(new SystemConfPluginImpl(), "modelTypes=u_sysSystemConfig", "sysSystemConfig.w_fileName=unity_config.properties",
				"sysSystemConfig.confingText=synFlag=0\nname=new");
		assertEquals("new", cachedConfig().getProperty("name"));

		run(new SystemConfPluginImpl(), "synFlag=1");
		assertEquals(List.of("synFlag=1\nname=new"), column("select confing_text from sys_system_config"));
		assertEquals("1", cachedConfig().getProperty("synFlag"));
		run(new SystemConfPluginImpl(), "synFlag=0");
		assertEquals(List.of("synFlag=0\nname=new"), column("select confing_text from sys_system_config"));
		assertEquals("0", cachedConfig().getProperty("synFlag"));
	}

	private Properties cachedConfig() {
		return (Properties) LoadCacheFactory.getInstance().getCacheManager("").getCacheObjectByKey("unity_config.properties");
	}
}
