/* Stand-in for the platform's com.norvevo.api.manager.ProxyManager (interface only). */
package com.norvevo.api.manager;

import com.norvevo.api.vo.ParamsVo;

public interface ProxyManager {

	Object doInvoke(ParamsVo paramsVo);
}
