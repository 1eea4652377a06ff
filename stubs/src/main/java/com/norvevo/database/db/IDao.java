/* Stand-in for the platform's com.norvevo.database.db.IDao. */
package com.norvevo.database.db;

import com.norvevo.database.model.MethodParam;

import java.util.List;

public interface IDao {

	/** 在当前线程的数据源上执行查询 */
	List select(MethodParam params);
}
