/*
 * JUnit tests against local Redis databases 0 and 1. They check how RedisUtil stores values as
 * JSON under the "test:" prefix, honours NX and XX, keeps databases apart, and sets expiries and
 * counters. They also cover hashes, the repeat guard for tasks, the flash-sale limit, SMS codes,
 * and one pool per configured database id. Keys come from LocalServers.unique so tests do not
 * collide.
 */
package com.lorletra.cache;

import static com.lorletra.cache.LocalServers.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisUtilTest {

  @BeforeClass
  public static void configure() throws Exception {
    LocalServers.configure();
  }

  // 1. values

  @Test
  public void valuesAreStoredAsJsonUnderThePrefix() throws Exception {
    String key = unique("value");
    assertEquals("OK", RedisUtil.set(key, Collections.singletonMap("name", "cache")));
    // A raw connection shows the stored form: the map as JSON text under the prefixed key.
    // try-with-resources closes the connection.
    try (Jedis jedis = RedisUtil.getJedis()) {
      assertEquals("{\"name\":\"cache\"}", jedis.get("test:" + key));
    }
    assertEquals("cache", RedisUtil.<JSONObject>get(key).getString("name"));
    // The Type overload turns the same JSON into a typed map, while the generic get above yields a
    // JSONObject.
    Map<String, String> typed = RedisUtil.get(key, new TypeReference<Map<String, String>>() {}.getType());
    assertEquals(Collections.singletonMap("name", "cache"), typed);
    assertTrue(RedisUtil.hasKey(0, key));
    assertEquals(Long.valueOf(1), RedisUtil.del(key));
    assertFalse(RedisUtil.hasKey(0, key));
    assertNull(RedisUtil.get(key));
  }

  @Test
  public void conditionalSetHonoursNxAndXx() throws Exception {
    String key = unique("conditional");
    // XX writes only when the key exists, so on a new key nothing is set and null comes back. NX
    // is the opposite, so the second NX write is refused.
    assertNull(RedisUtil.set(key, "first", "XX", "EX", 60));
    assertEquals("OK", RedisUtil.set(key, "first", "NX", "EX", 60));
    assertNull(RedisUtil.set(key, "second", "NX", "EX", 60));
    assertEquals("first", RedisUtil.get(key, String.class));
    // PX is in milliseconds, so 30000 leaves a TTL of at most 30 seconds.
    assertEquals("OK", RedisUtil.set(key, "third", "XX", "PX", 30000));
    assertEquals("third", RedisUtil.get(key, String.class));
    long ttl = RedisUtil.ttl(key);
    assertTrue("ttl " + ttl, ttl > 0 && ttl <= 30);
  }

  @Test
  public void databasesAreSeparate() throws Exception {
    String key = unique("database");
    // Database 1 was listed in configure, and a value stored there is absent from database 0.
    RedisUtil.set(1, key, 7);
    assertEquals(Integer.valueOf(7), RedisUtil.get(1, key, Integer.class));
    assertNull(RedisUtil.get(0, key));
    assertFalse(RedisUtil.hasKey(0, key));
  }

  // 2. lifetime and counters

  @Test
  public void expiryAndCounters() throws Exception {
    String key = unique("lifetime");
    RedisUtil.set(key, "value", 100);
    long ttl = RedisUtil.ttl(key);
    assertTrue("ttl " + ttl, ttl > 90 && ttl <= 100);
    assertEquals(Long.valueOf(1), RedisUtil.expire(key, 500));
    assertTrue(RedisUtil.ttl(key) > 400);
    // setExpireTime can also shorten the TTL, here from about 500 down to at most 20.
    RedisUtil.setExpireTime(key, 20);
    ttl = RedisUtil.ttl(key);
    assertTrue("ttl " + ttl, ttl > 0 && ttl <= 20);

    String counter = unique("counter");
    // A missing counter starts from 0, so the first incr gives 1.
    assertEquals(Long.valueOf(1), RedisUtil.incr(counter));
    assertEquals(Long.valueOf(2), RedisUtil.incr(counter));
  }

  // 3. hashes

  @Test
  public void hashesKeepJsonFieldsAndPlainMaps() throws Exception {
    String key = unique("hash");
    // Maps, strings and numbers go into hash fields as JSON, and hget decodes them again.
    RedisUtil.hset(key, "user", Collections.singletonMap("id", 3));
    RedisUtil.hset(key, "name", "cache");
    RedisUtil.hset(key, "size", 2);
    assertEquals(3, RedisUtil.<JSONObject>hget(key, "user").getIntValue("id"));
    assertEquals("cache", RedisUtil.hget(key, "name"));
    assertNull(RedisUtil.hget(key, "missing"));
    RedisUtil.hdel(key, "user", "size");
    // hgetAll returns the raw stored text, so the string field keeps its JSON quotes.
    assertEquals(Collections.singletonMap("name", "\"cache\""), RedisUtil.hgetAll(key));

    String plain = unique("plain");
    Map<String, String> map = new HashMap<>();
    map.put("a", "1");
    map.put("b", "2");
    RedisUtil.hmset(plain, map);
    // hmget answers in the order the fields are requested, with null for the missing "c". hmset
    // values are kept as plain strings, so hgetAll returns the same map.
    assertEquals(Arrays.asList("2", null, "1"), RedisUtil.hmget(plain, "b", "c", "a"));
    assertEquals(map, RedisUtil.hgetAll(plain));
  }

  // 4. run-once guard

  @Test
  public void runOnceGuardRefusesRepeatsWithin500MsAndKeepsTheExpiry() throws Exception {
    String key = unique("task");
    assertTrue(RedisUtil.isEnableRunTask(key, 60));
    assertFalse(RedisUtil.isEnableRunTask(key, 60));
    Thread.sleep(700);
    // After 700 ms, past the 500 ms window, the guard allows the key again. The TTL read next
    // shows the 60 second expiry is still kept.
    assertTrue(RedisUtil.isEnableRunTask(key, 60));
    long ttl = RedisUtil.ttl(key);
    assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
    // The overload without an expiry sees the same key and still refuses.
    assertFalse(RedisUtil.isEnableRunTask(key));

    String other = unique("task");
    assertTrue(RedisUtil.isEnableRunTask(1, other, 60));
    assertFalse(RedisUtil.isEnableRunTask(1, other, 60));
    // The guard entry in database 1 does not block the same key in database 0.
    assertTrue(RedisUtil.isEnableRunTask(0, other, 60));
  }

  @Test
  public void runOnceGuardWithoutKeyUsesTheCallersClassAndMethod() throws Exception {
    String key = RedisUtilTest.class.getName() + ".runOnceGuardWithoutKeyUsesTheCallersClassAndMethod";
    // The no-argument guard names its key after the calling class and method. A leftover from an
    // earlier run is therefore deleted first, and deleted again at the end.
    RedisUtil.del(key);
    assertTrue(RedisUtil.isEnableRunTask());
    assertFalse(RedisUtil.isEnableRunTask(key));
    RedisUtil.del(key);
  }

  // 5. flash sale

  @Test
  public void secondKillSellsExactlyTheTotal() throws Exception {
    String key = unique("sale");
    for (int i = 0; i < 3; i++) {
      assertTrue(RedisUtil.secondKill(key, 3));
    }
    // Three sales use up the total of 3, so the fourth is refused and the stored count stays at 3.
    assertFalse(RedisUtil.secondKill(key, 3));
    assertEquals(Integer.valueOf(3), RedisUtil.get(key, Integer.class));

    String other = unique("sale");
    assertTrue(RedisUtil.secondKill(1, other, 1, 60));
    assertFalse(RedisUtil.secondKill(1, other, 1, 60));
    // The sale key in database 1 carries the given 60 second expiry.
    long ttl = RedisUtil.ttl(1, other);
    assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
  }

  // 6. SMS codes

  @Test
  public void smsCodeIsSentAndCheckedOnce() throws Exception {
    String tel = unique("tel");
    assertTrue(RedisUtil.ifCanSendCode(tel, "AbC9"));
    assertTrue(RedisUtil.checkCode(tel, "abc9"));
    // Matching ignores case, and an accepted code cannot be used twice.
    assertEquals("验证码无效!", assertThrows(Exception.class, () -> RedisUtil.checkCode(tel, "abc9")).getMessage());
  }

  @Test
  public void smsSendIsRefusedWhileLockedAndPastTheHourlyLimit() throws Exception {
    String locked = unique("tel");
    // The arguments after the code are: 2, the lock in minutes between sends, as the message
    // shows; 10, the validity; and 3, the sends allowed per hour.
    assertTrue(RedisUtil.ifCanSendCode(locked, "1", 2, 10, 3));
    assertEquals("请求发送短信验证码过于频繁, 请 2 分钟后重试!",
        assertThrows(Exception.class, () -> RedisUtil.ifCanSendCode(locked, "2", 2, 10, 3)).getMessage());

    String busy = unique("tel");
    assertTrue(RedisUtil.ifCanSendCode(busy, "1", 0, 10, 2));
    assertTrue(RedisUtil.ifCanSendCode(busy, "2", 0, 10, 2));
    assertEquals("请求发送短信验证码过于频繁, 请 1 小时后重试!",
        assertThrows(Exception.class, () -> RedisUtil.ifCanSendCode(busy, "3", 0, 10, 2)).getMessage());
    // The refused send left the code "2" in place.
    assertTrue(RedisUtil.checkCode(busy, "2"));
  }

  @Test
  public void smsCheckIsRefusedWhenExpiredWrongOrUsedUp() throws Exception {
    String expired = unique("tel");
    RedisUtil.ifCanSendCode(expired, "1", 0, 0, 3);
    Thread.sleep(5);
    assertEquals("验证码已过期!", assertThrows(Exception.class, () -> RedisUtil.checkCode(expired, "1")).getMessage());

    String once = unique("tel");
    // The last argument allows one check. A wrong guess spends it, so the right code is then
    // refused as used up.
    RedisUtil.ifCanSendCode(once, "7", 0, 10, 3, 1);
    assertEquals("验证码不正确!", assertThrows(Exception.class, () -> RedisUtil.checkCode(once, "")).getMessage());
    assertEquals("验证码已失效!", assertThrows(Exception.class, () -> RedisUtil.checkCode(once, "7")).getMessage());

    String resent = unique("tel");
    RedisUtil.ifCanSendCode(resent, "7", 0, 10, 3, 1);
    // The second send replaces "7" with "8". That makes "7" wrong, and it spends the only check,
    // so "8" is refused.
    RedisUtil.ifCanSendCode(resent, "8", 0, 10, 3, 1);
    assertEquals("验证码不正确!", assertThrows(Exception.class, () -> RedisUtil.checkCode(resent, "7")).getMessage());
    assertEquals("验证码已失效!", assertThrows(Exception.class, () -> RedisUtil.checkCode(resent, "8")).getMessage());

    // Concurrent checks spend each allowed attempt once and accept a code once; a few rounds,
    // since a race is not certain.
    for (int round = 0; round < 5; round++) {
      String raced = unique("tel");
      RedisUtil.ifCanSendCode(raced, "7", 0, 10, 3, 1);
      // Exactly one of 50 simultaneous wrong guesses spends the single check, and exactly one of
      // 50 simultaneous right codes is accepted.
      assertEquals(1, Collections.frequency(LocalServers.atOnce(50, () -> RedisUtil.checkCode(raced, "0")), "验证码不正确!"));
      String accepted = unique("tel");
      RedisUtil.ifCanSendCode(accepted, "7");
      assertEquals(1, Collections.frequency(LocalServers.atOnce(50, () -> RedisUtil.checkCode(accepted, "7")), true));
    }
  }

  // 7. pools

  @Test
  public void onePoolPerDatabaseIdAndAnUnknownIdThrows() throws Exception {
    assertNotNull(RedisUtil.getJedisPool(1));
    // The no-argument pool is the one for database 0, which is the first id listed in configure.
    assertEquals(RedisUtil.getJedisPool(0), RedisUtil.getJedisPool());
    try (Jedis jedis = RedisUtil.getJedis(1)) {
      assertEquals(1, jedis.getDB().intValue());
    }
    // Id 5 was never configured, so asking for a connection throws with the id in the message.
    assertEquals("此 Redis 数据库 id 未初始化: 5", assertThrows(Exception.class, () -> RedisUtil.getJedis(5)).getMessage());
  }

  @Test
  public void databaseIdsFallBackToZeroAndTheDefaultIsTheFirstListed() throws Exception {
    RedisProperties properties = LocalServers.newInstance(RedisProperties.class);
    try {
      // A value that does not parse as an id list falls back to the single id 0.
      properties.setDatabaseIds("zero");
      assertEquals(Collections.singletonList(0), properties.getDatabaseIdList());
      properties.setDatabaseIds("[2,3]");
      assertEquals(2, properties.getDefaultDatabaseId());
      properties.setDatabase(3);
      // An explicit database overrides the first-listed default.
      assertEquals(3, properties.getDefaultDatabaseId());
    } finally {
      // Puts back ids [0,1] as configure set them, and database 0, even if an assertion above
      // fails.
      properties.setDatabaseIds("[0,1]");
      properties.setDatabase(0);
    }
  }
}
