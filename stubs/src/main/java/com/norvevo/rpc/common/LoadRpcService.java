/* Stand-in for the platform's com.norvevo.rpc.common.LoadRpcService: the two remote calls the plugins make, answered from this database and cache. */
package com.norvevo.rpc.common;

import com.norvevo.api.vo.ResultEntity;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.ius.IusSqlTools;
import com.norvevo.ius.plugin.IusPluginUtil;
import com.norvevo.rpc.entity.InterfaceRegister;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DataMap;
import com.norvevo.uct.common.entity.User;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoadRpcService {

	private static final LoadRpcService instance = new LoadRpcService();

	public static LoadRpcService service() {
		return instance;
	}

	/** uctService.userList：给予角色 roleId 的用户列表 */
	public ResultEntity doServiceClient(String beanId, String method, Map<String, Object> params, InterfaceRegister register) {
		ResultEntity result = new ResultEntity();
		if (!"uctService".equals(beanId) || !"userList".equals(method)) {
			result.setResult("false");
			result.setMessage("未知服务：" + beanId + "." + method);
			return result;
		}
		List<DataMap> rows = (List<DataMap>) IusPluginUtil.getInstance().select("select u.user_id,u.user_ename from uct_user u,uct_role_give g where g.user_id=u.user_id and g.role_id="
				+ IusSqlTools.getInstance().literal(params.get("roleId")), 0, 0);
		List<User> users = new ArrayList<User>();
		for (DataMap row : rows) {
			User user = new User();
			user.setUserId(String.valueOf(row.get("userId")));
			user.setUserEname(String.valueOf(row.get("userEname")));
			users.add(user);
		}
		result.setResult("true");
		result.setEntity(users);
		return result;
	}

	/** rpcService.configAction loadCache：sys_system_config 每行的配置文本作为 Properties 放入缓存空间 "" */
	public ResultEntity doService(String beanId, String method, String type, Map<String, Object> params, InterfaceRegister register) {
		ResultEntity result = new ResultEntity();
		result.setResult("false");
		if (!"configAction".equals(method) || !"loadCache".equals(params.get("method"))) {
			result.setMessage("未知服务：" + beanId + "." + method);
		} else if (!String.valueOf(ConfigUtil.getInstance().interfacePass()).equals(String.valueOf(params.get("sysPass")))) {
			result.setMessage("接口密码有误");
		} else {
			List<DataMap> rows = (List<DataMap>) IusPluginUtil.getInstance().select("select file_name,confing_text from sys_system_config", 0, 0);
			for (DataMap row : rows) {
				Properties properties = new Properties();
				try {
					properties.load(new StringReader(String.valueOf(row.get("confingText"))));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				LoadCacheFactory.getInstance().getCacheManager("").createCacheObject(String.valueOf(row.get("fileName")), properties);
			}
			result.setResult("true");
		}
		return result;
	}
}
