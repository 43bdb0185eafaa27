/*
 * JUnit tests against the two local memcached servers. They check how MemCachedUtil stores values
 * under the "test:" prefix, keeps named pools apart, expires values and does compare-and-set. They
 * also check the repeat guard for tasks, the flash-sale limit, and sending and checking SMS codes.
 * Keys made by LocalServers.unique keep tests from seeing each other's data.
 */
package com.lorletra.cache;

import static com.lorletra.cache.LocalServers.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class MemCachedUtilTest {

	@BeforeClass
	public static void configure() throws Exception {
		// Has to run before MemCachedUtil is first used in this class.
		LocalServers.configure();
	}

	// 8. values

	@Test
	public void valuesAreStoredUnderThePrefixAndRemoved() {
		String key = unique("value");
		assertTrue(MemCachedUtil.set(key, "cache"));
		assertEquals("cache", MemCachedUtil.get(key));
		// The raw client reads the key with the prefix that configure set, which shows the prefix
		// is added on write.
		assertEquals("cache", MemCachedUtil.getMemCachedClient().get("test:" + key));
		assertTrue(MemCachedUtil.keyExists(key));
		assertTrue(MemCachedUtil.remove(key));
		assertFalse(MemCachedUtil.keyExists(key));
		assertNull(MemCachedUtil.get(key));
	}

	@Test
	public void namedPoolsAreSeparate() {
		String key = unique("pool");
		assertTrue(MemCachedUtil.set(key, 7, "second"));
		assertEquals(Integer.valueOf(7), MemCachedUtil.get(key, "second"));
		// The value written to "second" is visible neither through the default pool nor through
		// "first".
		assertNull(MemCachedUtil.get(key));
		assertFalse(MemCachedUtil.keyExists(key, "first"));
	}

	@Test
	public void aGivenExpiryEndsTheValue() throws Exception {
		String key = unique("expiry");
		assertTrue(MemCachedUtil.set(key, "short", 1L));
		assertTrue(MemCachedUtil.set(key + "-long", "long", 60L, "second"));
		// After 2.5 s the value set with expiry 1 is gone, while the one set with 60 in "second"
		// is still there.
		Thread.sleep(2500);
		assertNull(MemCachedUtil.get(key));
		assertEquals("long", MemCachedUtil.get(key + "-long", "second"));
	}

	// 9. compare-and-set

	@Test
	public void casWritesOnlyWhileTheUniqueIsCurrent() {
		String key = unique("cas");
		MemCachedUtil.set(key, "first");
		CasItem item = MemCachedUtil.gets(key);
		assertEquals("first", item.getValue());
		assertTrue(item.cas("second"));
		// The first cas changed the stored unique, so a second cas with the same item is refused
		// and the value stays "second".
		assertFalse(item.cas("third"));
		assertEquals("second", MemCachedUtil.get(key));
		assertNull(MemCachedUtil.gets(unique("missing")));

		MemCachedUtil.set(key, "first", "second");
		CasItem pooled = MemCachedUtil.gets(key, "second");
		assertTrue(pooled.cas("changed", 60L, "second"));
		assertFalse(pooled.cas("again", 60L, "second"));
		assertEquals("changed", MemCachedUtil.get(key, "second"));
	}

	// 10. run-once guard

	@Test
	public void runOnceGuardRefusesRepeatsWithin500Ms() throws Exception {
		String key = unique("task");
		assertTrue(MemCachedUtil.isEnableRunTask(key));
		assertFalse(MemCachedUtil.isEnableRunTask(key));
		// 700 ms is past the 500 ms window, so the guard lets the key run again.
		Thread.sleep(700);
		assertTrue(MemCachedUtil.isEnableRunTask(key));
		assertFalse(MemCachedUtil.isEnableRunTask(key));

		String other = unique("task");
		assertTrue(MemCachedUtil.isEnableRunTask(other, 60, "second"));
		assertFalse(MemCachedUtil.isEnableRunTask(other, 60, "second"));
		// The guard entry in "second" does not block the same key in the default pool.
		assertTrue(MemCachedUtil.isEnableRunTask(other));
	}

	@Test
	public void runOnceGuardWithoutKeyUsesTheCallersClassAndMethod() {
		String key = MemCachedUtilTest.class.getName() + ".runOnceGuardWithoutKeyUsesTheCallersClassAndMethod";
		// The no-argument guard builds its key from the calling class and method. Any leftover
		// entry from an earlier run is therefore removed first, and removed again at the end.
		MemCachedUtil.remove(key);
		assertTrue(MemCachedUtil.isEnableRunTask());
		assertFalse(MemCachedUtil.isEnableRunTask(key));
		MemCachedUtil.remove(key);
	}

	// 11. flash sale

	@Test
	public void secondKillSellsExactlyTheTotal() {
		String key = unique("sale");
		for (int i = 0; i < 3; i++) {
			assertTrue(MemCachedUtil.secondKill(key, 3));
		}
		// After three sales against a total of 3, the fourth is refused and the stored count stays
		// at 3.
		assertFalse(MemCachedUtil.secondKill(key, 3));
		assertEquals(Integer.valueOf(3), MemCachedUtil.get(key));

		String other = unique("sale");
		assertTrue(MemCachedUtil.secondKill(other, 1, 60, "second"));
		assertFalse(MemCachedUtil.secondKill(other, 1, 60, "second"));
	}

	// 12. SMS codes

	@Test
	public void smsCodeIsSentAndCheckedOnce() throws Exception {
		String tel = unique("tel");
		assertTrue(MemCachedUtil.ifCanSendCode(tel, "AbC9"));
		assertTrue(MemCachedUtil.checkCode(tel, "abc9"));
		// Matching ignores case, and a code that was accepted cannot be used again.
		assertEquals("验证码无效!", assertThrows(Exception.class, () -> MemCachedUtil.checkCode(tel, "abc9")).getMessage());
	}

	@Test
	public void smsSendIsRefusedWhileLockedAndPastTheHourlyLimit() throws Exception {
		String locked = unique("tel");
		// The arguments after the code are: 2, the lock in minutes between sends (as the message
		// shows); 10, the validity; and 3, the sends allowed per hour.
		assertTrue(MemCachedUtil.ifCanSendCode(locked, "1", 2, 10, 3));
		assertEquals("请求发送短信验证码过于频繁, 请 2 分钟后重试!",
				assertThrows(Exception.class, () -> MemCachedUtil.ifCanSendCode(locked, "2", 2, 10, 3)).getMessage());

		String busy = unique("tel");
		assertTrue(MemCachedUtil.ifCanSendCode(busy, "1", 0, 10, 2));
		assertTrue(MemCachedUtil.ifCanSendCode(busy, "2", 0, 10, 2));
		assertEquals("请求发送短信验证码过于频繁, 请 1 小时后重试!",
				assertThrows(Exception.class, () -> MemCachedUtil.ifCanSendCode(busy, "3", 0, 10, 2)).getMessage());
		// The refused third send did not replace the code, so "2" still checks.
		assertTrue(MemCachedUtil.checkCode(busy, "2"));
	}

	@Test
	public void smsCheckIsRefusedWhenExpiredWrongOrUsedUp() throws Exception {
		String expired = unique("tel");
		// A validity of 0 makes the code expired after the 5 ms sleep.
		MemCachedUtil.ifCanSendCode(expired, "1", 0, 0, 3);
		Thread.sleep(5);
		assertEquals("验证码已过期!", assertThrows(Exception.class, () -> MemCachedUtil.checkCode(expired, "1")).getMessage());

		String once = unique("tel");
		// The last argument allows one check. The wrong guess spends it, so even the right code is
		// then refused as used up.
		MemCachedUtil.ifCanSendCode(once, "7", 0, 10, 3, 1);
		assertEquals("验证码不正确!", assertThrows(Exception.class, () -> MemCachedUtil.checkCode(once, "")).getMessage());
		assertEquals("验证码已失效!", assertThrows(Exception.class, () -> MemCachedUtil.checkCode(once, "7")).getMessage());

		// Concurrent checks spend each allowed attempt once and accept a code once; a few rounds,
		// since a race is not certain.
		for (int round = 0; round < 5; round++) {
			String raced = unique("tel");
			MemCachedUtil.ifCanSendCode(raced, "7", 0, 10, 3, 1);
			// Exactly one of 50 simultaneous wrong guesses spends the single check, and exactly
			// one of 50 simultaneous right codes is accepted.
			assertEquals(1, Collections.frequency(LocalServers.atOnce(50, () -> MemCachedUtil.checkCode(raced, "0")), "验证码不正确!"));
			String accepted = unique("tel");
			MemCachedUtil.ifCanSendCode(accepted, "7");
			assertEquals(1, Collections.frequency(LocalServers.atOnce(50, () -> MemCachedUtil.checkCode(accepted, "7")), true));
		}
	}

	// 13. pools

	@Test
	public void oneClientPerPoolAndAnUnknownPoolFails() throws Exception {
		assertNotNull(MemCachedUtil.getMemCachedClient("second"));
		assertNotSame(MemCachedUtil.getMemCachedClient(), MemCachedUtil.getMemCachedClient("second"));
		// Only getMemCachedClient throws for an unknown pool; the other calls below report false
		// or null instead.
		assertThrows(Exception.class, () -> MemCachedUtil.getMemCachedClient("none"));
		String key = unique("none");
		assertFalse(MemCachedUtil.set(key, "value", "none"));
		assertNull(MemCachedUtil.get(key, "none"));
		assertNull(MemCachedUtil.gets(key, "none"));
		assertFalse(MemCachedUtil.keyExists(key, "none"));
		assertFalse(MemCachedUtil.remove(key, "none"));
		assertFalse(MemCachedUtil.isEnableRunTask(key, 60, "none"));
		assertFalse(MemCachedUtil.secondKill(key, 1, 60, "none"));
	}
}
