/* Stand-in for the platform's com.norvevo.client.UctProtoclClient: sequences counted in Redis, registers read from config.properties. */
package com.norvevo.client;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.redis.RedisCoreFactory;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DateUtils;

import java.util.Date;

import redis.clients.jedis.Jedis;

public class UctProtoclClient {

	private static final UctProtoclClient instance = new UctProtoclClient();

	public static UctProtoclClient getInstance() {
		return instance;
	}

	/**
	 * 序列的下一个编号：名称 + 补零到 len 位的序号，mode 为1时名称后加 yyyyMMdd
	 */
	public ResultEntity getSeqNextValue(String seqName, int len, int mode) {
		long next;
		try (Jedis jedis = RedisCoreFactory.getInstance().getJedis()) {
			next = jedis.incr("seq." + seqName);
		}
		String day = mode == 1 ? DateUtils.format(new Date(), "yyyyMMdd") : "";
		ResultEntity result = new ResultEntity();
		result.setResult("true");
		result.setEntity(seqName + day + String.format("%0" + len + "d", next));
		return result;
	}

	/** 系统接口地址：config.properties 中的地址与端口 */
	public InterfaceRegister getInterfaceRegister(String sysName, String ipKey, String portKey) {
		ConfigUtil conf = ConfigUtil.getInstance();
		return new InterfaceRegister(conf.getLocalByKey("config.properties", ipKey),
				Integer.parseInt(conf.getLocalByKey("config.properties", portKey)));
	}
}
