/* Stand-in for the platform's com.norvevo.tools.ConfigUtil: reads properties files from the classpath. */
package com.norvevo.tools;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ConfigUtil {

	private static final ConfigUtil instance = new ConfigUtil();

	public static ConfigUtil getInstance() {
		return instance;
	}

	/** 类路径下配置文件中的值，文件或键不存在时为null */
	public String getLocalByKey(String fileName, String key) {
		try (InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream(fileName)) {
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			return properties.getProperty(key);
		} catch (Exception e) {
			return null;
		}
	}

	/** 平台接口密码 */
	public String interfacePass() {
		return getLocalByKey("config.properties", "interface_pass");
	}
}
