/*
 * Fills in the Redis and memcached settings the way a container would, then writes and reads one
 * value in each store. It shows a compare-and-set that succeeds once and fails when the same item
 * is reused, and runs the SMS code flow on both stores. The settings must be in place before
 * RedisUtil or MemCachedUtil is first used.
 */
package com.lorletra.cache;

import java.lang.reflect.Constructor;

/**
 * 使用示例: 先像容器一样填写配置, 再调用 RedisUtil 与 MemCachedUtil (需要本机的 Redis 与 memcached)
 * 
 */
public class CacheExample {

	public static void main(String[] args) throws Exception {
		// 容器的做法: 用无参构造器创建配置对象, 再调用 setter
		Constructor<RedisProperties> redisConstructor = RedisProperties.class.getDeclaredConstructor();
		redisConstructor.setAccessible(true);
		// The new instance is not kept; only what the setter does matters here.
		redisConstructor.newInstance().setIp("localhost");
		Constructor<MemCachedProperties> memCachedConstructor = MemCachedProperties.class.getDeclaredConstructor();
		memCachedConstructor.setAccessible(true);
		memCachedConstructor.newInstance().setServers(new String[] { "localhost:11211" });

		RedisUtil.set("example", "hello redis");
		System.out.println("Redis get: " + RedisUtil.get("example"));
		sendAndCheck("Redis", true);

		MemCachedUtil.set("example", "hello memcached");
		System.out.println("memcached get: " + MemCachedUtil.get("example"));
		CasItem casItem = MemCachedUtil.gets("example");
		// Concatenation is evaluated left to right, so both cas calls finish before the final get.
		// The second cas fails because the first one changed the stored unique, so the printed
		// value is "changed".
		System.out.println("memcached cas: " + casItem.cas("changed") + ", again with the same item: " + casItem.cas("again")
				+ ", value: " + MemCachedUtil.get("example"));
		sendAndCheck("memcached", false);
	}

	/**
	 * 发送短信验证码, 先猜错一次, 再用正确的验证码校验
	 */
	private static void sendAndCheck(String side, boolean redis) throws Exception {
		String tel = "13800000000";
		// The code is sent as "A1B2" but later checked as "a1b2", which works because matching
		// ignores case.
		System.out.println(side + " send code: " + (redis ? RedisUtil.ifCanSendCode(tel, "A1B2") : MemCachedUtil.ifCanSendCode(tel, "A1B2")));
		try {
			if (redis) {
				RedisUtil.checkCode(tel, "0000");
			} else {
				MemCachedUtil.checkCode(tel, "0000");
			}
		} catch (Exception e) {
			System.out.println(side + " wrong code: " + e.getMessage());
		}
		System.out.println(side + " right code: " + (redis ? RedisUtil.checkCode(tel, "a1b2") : MemCachedUtil.checkCode(tel, "a1b2")));
	}
}
