/*
 * Test setup shared by both test classes. It fills in both property objects through their no-arg
 * constructors, pointing at two local memcached servers and at Redis databases 0 and 1, both with
 * the key prefix "test:". It also makes per-test keys and runs one call on many threads at the
 * same moment.
 */
package com.lorletra.cache;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 测试配置: 像容器一样填写 RedisProperties 与 MemCachedProperties, 指向 .ci/run 启动的本机服务
 * 
 */
final class LocalServers {

	/**
	 * 各测试类首先调用, 须在 RedisUtil / MemCachedUtil 加载之前
	 */
	static void configure() throws Exception {
		RedisProperties redis = newInstance(RedisProperties.class);
		redis.setIp("localhost");
		redis.setDatabaseIds("[0,1]");
		redis.setPrefixKey("test:");
		MemCachedProperties memCached = newInstance(MemCachedProperties.class);
		memCached.setServers(new String[] { "localhost:11211", "localhost:11212" });
		memCached.setNames(new String[] { "first", "second" });
		memCached.setWeights(new String[] { "1", "1" });
		memCached.setPrefixKey("test:");
	}

	/**
	 * 容器的做法: 通过私有的无参构造器创建实例
	 */
	static <T> T newInstance(Class<T> type) throws Exception {
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * 每个测试独有的 Key
	 */
	static String unique(String name) {
		// The random UUID keeps keys from clashing between tests and with earlier runs.
		return name + "-" + UUID.randomUUID();
	}

	/**
	 * 多个线程同时调用, 返回每次的结果, 抛出异常时为其信息
	 */
	static List<Object> atOnce(int threads, Callable<?> call) throws Exception {
		ExecutorService executor = Executors.newFixedThreadPool(threads);
		// The barrier has as many parties as the pool has threads, so each task waits until all of
		// them have started; with a smaller pool the tasks would wait forever.
		CyclicBarrier start = new CyclicBarrier(threads);
		List<Future<Object>> futures = new ArrayList<>();
		for (int i = 0; i < threads; i++) {
			futures.add(executor.submit(() -> {
				start.await();
				try {
					return call.call();
				} catch (Exception e) {
					// An exception becomes its message so callers can count outcomes. A failure in
					// await sits outside the try and comes out of future.get instead.
					return e.getMessage();
				}
			}));
		}
		List<Object> outcomes = new ArrayList<>();
		for (Future<Object> future : futures) {
			// future.get blocks, so the outcomes come back in submission order; with 50 threads
			// the list holds 50 entries.
			outcomes.add(future.get());
		}
		executor.shutdown();
		return outcomes;
	}
}
