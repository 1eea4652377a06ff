/* Stand-in for the platform's com.norvevo.ius.able.ScheduledExecutor. */
package com.norvevo.ius.able;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务线程池：线程空闲后结束，命令行运行在任务完成后即可退出
 */
public class ScheduledExecutor {

	private static final ScheduledExecutor instance = new ScheduledExecutor();

	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private ScheduledExecutor() {
		pool.allowCoreThreadTimeOut(true);
	}

	public static ScheduledExecutor instance() {
		return instance;
	}

	public void runable(Runnable task) {
		pool.execute(task);
	}
}
