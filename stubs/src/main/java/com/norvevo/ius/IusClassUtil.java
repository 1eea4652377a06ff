/* Stand-in for the platform's com.norvevo.ius.IusClassUtil. */
package com.norvevo.ius;

import com.norvevo.tools.StrUtil;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Map;

public class IusClassUtil {

	private static final IusClassUtil instance = new IusClassUtil();

	public static IusClassUtil getInstance() {
		return instance;
	}

	/** 以 prefix+属性名 的参数值设置bean的文本属性 */
	public Object convert2Bean(Map<String, Object> map, Object bean, String prefix) {
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				String value = String.valueOf(map.get(prefix + pd.getName()));
				if (pd.getWriteMethod() != null && pd.getPropertyType() == String.class && StrUtil.isNotNull(value)) {
					pd.getWriteMethod().invoke(bean, value);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return bean;
	}
}
