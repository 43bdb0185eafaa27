/*
 * Wraps a map of Jedis connection pools keyed by Redis database id. Each operation borrows a
 * connection for the chosen database (the configured default when none is given), prepends
 * PREFIX_KEY to the key, stores values as fastjson bytes and returns the connection in a finally
 * block. Most operations log a failed Redis call and return null or false instead of throwing,
 * while getJedis throws for an unknown database id. On top of these calls sit a timestamp gate for
 * running a task, a capped counter, and SMS code throttling and checking, each kept as one record
 * per key.
 */
package com.lorletra.cache;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

public class RedisUtil {

  /**
   * These three constants are read once, when the class loads, from the RedisProperties singleton,
   * so later changes to that configuration are not seen here.
   */
  protected static final String PREFIX_KEY = RedisProperties.getInstance().getPrefixKey();
  protected static final int DEFAULT_DATABASE_ID = RedisProperties.getInstance().getDefaultDatabaseId();
  protected static final Map<Integer, JedisPool> JEDIS_POOL_MAP = RedisProperties.getInstance().getJedisPoolMap();

  /**
   * 60 * 60 * 24 * 7 = 604800 seconds, which is seven days.
   */
  private static final long DEFAULT_EXPIRE_SECOND = 60 * 60 * 24 * 7;
  /**
   * A stored timestamp within this many milliseconds of the current time blocks isEnableRunTask
   * from running again.
   */
  private static final long DEFAULT_INVALID_MILLISECOND = 500L;

  /**
   * The phone number is appended to this text, and set and get then add PREFIX_KEY, so the stored
   * key is PREFIX_KEY + this + number.
   */
  private static final String TEL_CODE_KEY = "CODE_FOR_TEL_NUM_";

  public static String set(final String key, final Object value) throws Exception {
    return set(DEFAULT_DATABASE_ID, key, value);
  }

  public static String set(final int databaseId, final String key, final Object value) throws Exception {
    Jedis jedis = getJedis(databaseId);
    String res = null;
    try {
      res = jedis.set((PREFIX_KEY + key).getBytes(), JSON.toJSONBytes(value));
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static String set(final String key, final Object value, String nxxx, String expx, long expireSecond) throws Exception {
    return set(DEFAULT_DATABASE_ID, key, value, nxxx, expx, expireSecond);
  }

  /**
   * Redis applies the NX/XX and EX/PX flags, so with "PX" the last argument counts milliseconds.
   * The result is "OK", or null when the NX or XX condition stops the write or when the call fails
   * and is logged.
   */
  public static String set(final int databaseId, final String key, final Object value, String nxxx, String expx, long expireSecond) throws Exception {
    Jedis jedis = getJedis(databaseId);
    String res = null;
    try {
      res = jedis.set((PREFIX_KEY + key).getBytes(), JSON.toJSONBytes(value), nxxx.getBytes(), expx.getBytes(), expireSecond);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static void set(final String key, final Object value, final int expireSecond) throws Exception {
    set(DEFAULT_DATABASE_ID, key, value, expireSecond);
  }

  /**
   * This makes two separate round trips, so the key exists briefly without an expiry. The expiry
   * is still applied even if the write failed and was only logged.
   */
  public static void set(final int databaseId, final String key, final Object value, final int expireSecond) throws Exception {
    set(databaseId, key, value);
    setExpireTime(databaseId, key, expireSecond);
  }

  public static <T> T get(final String key) throws Exception {
    return get(DEFAULT_DATABASE_ID, key);
  }

  public static <T> T get(final String key, final Type clazz) throws Exception {
    return get(DEFAULT_DATABASE_ID, key, clazz);
  }

  /**
   * JSON.parse yields fastjson's generic form, such as a JSONObject, a JSONArray or a boxed value.
   * The unchecked cast to T can therefore fail at the caller, outside this catch. A missing key
   * gives null.
   */
  public static <T> T get(final int databaseId, final String key) throws Exception {
    Jedis jedis = getJedis(databaseId);
    T res = null;
    try {
      byte[] bytes = jedis.get((PREFIX_KEY + key).getBytes());
      if (bytes != null) {
        res = (T) JSON.parse(bytes);
      }

    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  /**
   * Use this overload to get a concrete type back. It parses straight into clazz and returns null
   * for a missing key or a logged failure.
   */
  public static <T> T get(final int databaseId, final String key, final Type clazz) throws Exception {
    Jedis jedis = getJedis(databaseId);
    T res = null;
    try {
      byte[] bytes = jedis.get((PREFIX_KEY + key).getBytes());
      if (bytes != null) {
        res = JSON.parseObject(bytes, clazz);
      }

    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static Long del(final String key) throws Exception {
    return del(DEFAULT_DATABASE_ID, key);
  }

  public static Long del(final int databaseId, final String key) throws Exception {
    Jedis jedis = getJedis(databaseId);
    Long res = null;
    try {
      res = jedis.del(PREFIX_KEY + key);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static Long expire(final String key, final int seconds) throws Exception {
    return expire(DEFAULT_DATABASE_ID, key, seconds);
  }

  public static Long expire(final int databaseId, final String key, final int seconds) throws Exception {
    Jedis jedis = getJedis(databaseId);
    Long res = null;
    try {
      res = jedis.expire(PREFIX_KEY + key, seconds);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      close(jedis);
    }
    return res;
  }

  public static Long incr(final String key) throws Exception {
    return incr(DEFAULT_DATABASE_ID, key);
  }

  public static Long incr(final int databaseId, final String key) throws Exception {
    Jedis jedis = getJedis(databaseId);
    Long res = null;
    try {
      res = jedis.incr(PREFIX_KEY + key);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static Boolean isEnableRunTask() {

    // Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller. The key
    // becomes "Class.method" of that caller, so every call from the same method shares one gate.
    StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
    String key = String.format("%s.%s", caller.getClassName(), caller.getMethodName(), caller.getLineNumber());

    return isEnableRunTask(DEFAULT_DATABASE_ID, key, DEFAULT_EXPIRE_SECOND);
  }

  public static Boolean isEnableRunTask(final String key) {
    return isEnableRunTask(DEFAULT_DATABASE_ID, key, DEFAULT_EXPIRE_SECOND);
  }

  public static Boolean isEnableRunTask(final String key, final long expireTime) {
    return isEnableRunTask(DEFAULT_DATABASE_ID, key, expireTime);
  }

  /**
   * Stores the time of the last accepted run under the key. With no value, SET NX EX lets only one
   * concurrent caller create it. Otherwise the gate opens only if the stored time is more than 500
   * ms away, for example stored 1000 and now 1600. With stored 1000 and now 1400 it returns false.
   * WATCH makes the MULTI/EXEC refresh fail if another client changed the key after the read. Any
   * exception, such as a non-numeric stored value, gives false.
   */
  public static Boolean isEnableRunTask(final int databaseId, final String key, final long expireTime) {
    Long value = System.currentTimeMillis();
    boolean result = false;
    Jedis jedis = null;
    Transaction transaction = null;
    try {
      String realKey = PREFIX_KEY + key;
      jedis = getJedis(databaseId);
      Long time = null;
      jedis.watch(realKey);
      String timeStr = jedis.get(realKey);
      if (timeStr != null) {
        time = Long.valueOf(timeStr);
      }
      if (time == null) {
        // The set returns null when another client created the key between the GET and this SET,
        // so only one creator succeeds.
        String ret = jedis.set(realKey, value.toString(), "NX", "EX", expireTime);
        result = ret != null;
      } else {
        if (Math.abs(value - time) > DEFAULT_INVALID_MILLISECOND) {
          transaction = jedis.multi();
          // The refresh keeps the expiry, as the first SET does.
          transaction.setex(realKey, (int) expireTime, value.toString());
          List<Object> list = transaction.exec();
          result = list != null && list.size() > 0;
        }
      }
      jedis.unwatch();
    } catch (Exception e) {
      LoggerUtil.error(e);
      result = false;
    } finally {
      close(jedis);
      closeTransaction(transaction);
    }
    return result;
  }

  public static boolean secondKill(String key, int totalItemNum) {
    return secondKill(DEFAULT_DATABASE_ID, key, totalItemNum, DEFAULT_EXPIRE_SECOND);
  }

  /**
   * Counts claims up to totalItemNum. The first caller creates the counter at "1" with an expiry,
   * and later callers INCR it under WATCH while it is below the total. With a total of 3, the
   * first three calls succeed as the counter goes 1, 2, 3, and later calls fail because 3 < 3 is
   * false. INCR keeps the key's existing expiry.
   */
  public static boolean secondKill(int databaseId, String key, int totalItemNum, long expireTime) {
    boolean result = false;
    Jedis jedis = null;
    Transaction transaction = null;
    try {
      String realKey = PREFIX_KEY + key;
      jedis = getJedis(databaseId);
      jedis.watch(realKey);
      Integer rdItemNum = null;
      String itemNumStr = jedis.get(realKey);
      if (itemNumStr != null) {
        rdItemNum = Integer.valueOf(itemNumStr);
      }
      if (rdItemNum == null) {
        String ret = jedis.set(realKey, "1", "NX", "EX", expireTime);
        result = ret != null;
      } else {
        if (rdItemNum < totalItemNum) {
          transaction = jedis.multi();
          transaction.incr(realKey);
          List<Object> list = transaction.exec();
          // EXEC returns null or an empty list when the watched counter changed after the read.
          // The claim then fails rather than going over the total.
          result = list != null && list.size() > 0;
        }
      }
      jedis.unwatch();
    } catch (Exception e) {
      LoggerUtil.error(e);
      result = false;
    } finally {
      close(jedis);
      closeTransaction(transaction);
    }
    return result;
  }

  /**
   * The defaults are a 1-minute resend lock, a 10-minute code lifetime, 3 sends per hour and 3
   * checks per code.
   */
  public static boolean ifCanSendCode(String telNum, String code) throws Exception {
    return ifCanSendCode(telNum, code, 1, 10, 3);
  }

  public static boolean ifCanSendCode(String telNum, String code, int lockMinute, int effectiveMinute, int anHourSendTimes) throws Exception {
    return ifCanSendCode(telNum, code, lockMinute, effectiveMinute, anHourSendTimes, 3);
  }

  /**
   * Returns true after storing the code; a refusal is reported by throwing. The first send creates
   * a record with a one-hour window, stored for 3600 seconds. A later send inside that window is
   * refused when the send count has reached anHourSendTimes or the resend lock has not passed.
   * Otherwise it replaces the code and restarts both the lifetime and the lock.
   */
  public static boolean ifCanSendCode(String telNum, String code, int lockMinute, int effectiveMinute, int anHourSendTimes, int effectiveTimes) throws Exception {

    String key = TEL_CODE_KEY + telNum;
    Date nowDate = new Date();

    PhoneValidateCodeData phoneValidateCodeData = RedisUtil.get(key, PhoneValidateCodeData.class);

    if (phoneValidateCodeData == null) {
      phoneValidateCodeData = new PhoneValidateCodeData();
      phoneValidateCodeData.setCode(code);
      phoneValidateCodeData.setLimitCheckedTimes(effectiveTimes);
      phoneValidateCodeData.setEffectiveTime(getDate(nowDate, effectiveMinute));
      phoneValidateCodeData.setLockTime(getDate(nowDate, lockMinute));
      // The one-hour end is fixed at the first send and is never moved by resends, so the send
      // limit counts within that hour.
      phoneValidateCodeData.setCacheExpireTime(getDate(nowDate, 60));
      RedisUtil.set(key, phoneValidateCodeData, 60 * 60);

      return true;

    } else {

      if (phoneValidateCodeData.getSendTimes() >= anHourSendTimes) {
        throw new Exception("请求发送短信验证码过于频繁, 请 1 小时后重试!");
      }

      if (phoneValidateCodeData.getLockTime().after(nowDate)) {
        throw new Exception(String.format("请求发送短信验证码过于频繁, 请 %s 分钟后重试!", lockMinute));
      }

      // A new code resets the allowed checks to effectiveTimes.
      phoneValidateCodeData.setLimitCheckedTimes(effectiveTimes);
      phoneValidateCodeData.setSendTimes(phoneValidateCodeData.getSendTimes() + 1);
      phoneValidateCodeData.setEffectiveTime(getDate(nowDate, effectiveMinute));
      phoneValidateCodeData.setLockTime(getDate(nowDate, lockMinute));
      phoneValidateCodeData.setCode(code);

      // The TTL is the time left until the fixed window end, so resends do not extend the record.
      // For example, a first send at 10:00 and a resend at 10:20 give 2400 seconds.
      RedisUtil.set(key, phoneValidateCodeData, getLeftSeconds(phoneValidateCodeData.getCacheExpireTime(), nowDate));
      return true;
    }
  }

  public static boolean checkCode(String telNum, String code) throws Exception {
    String key = TEL_CODE_KEY + telNum;
    Date nowDate = new Date();

    // WATCH before the read makes the save below fail if a concurrent check saved the record
    // first, so two checks cannot spend the same attempt.
    String realKey = PREFIX_KEY + key;
    Jedis jedis = getJedis(DEFAULT_DATABASE_ID);
    try {
      jedis.watch(realKey);
      // The read goes through a separate pooled connection. WATCH on jedis still sees a write to
      // the key from any client. A failed read also comes back as null and is reported as an
      // invalid code.
      PhoneValidateCodeData phoneValidateCodeData = RedisUtil.get(key, PhoneValidateCodeData.class);

      if (phoneValidateCodeData == null) {
        throw new Exception("验证码无效!");
      } else if (phoneValidateCodeData.getEffectiveTime().before(nowDate)) {
        throw new Exception("验证码已过期!");
      } else if (phoneValidateCodeData.getLimitCheckedTimes() == 0) {
        throw new Exception("验证码已失效!");
      }

      // The guess is compared without case. The remaining attempts are decremented and saved before
      // a mismatch is reported, so wrong guesses use up the allowance. A match saves none left, so
      // no concurrent check accepts the code again before the delete below.
      boolean ret = phoneValidateCodeData.getCode().equalsIgnoreCase(code);
      phoneValidateCodeData.setLimitCheckedTimes(ret ? 0 : phoneValidateCodeData.getLimitCheckedTimes() - 1);

      Transaction transaction = jedis.multi();
      transaction.set(realKey.getBytes(), JSON.toJSONBytes(phoneValidateCodeData));
      // The TTL is kept at the time left in the window, so the saved record expires at the same
      // time as before.
      transaction.expire(realKey.getBytes(), getLeftSeconds(phoneValidateCodeData.getCacheExpireTime(), nowDate));
      // An empty or null list means the watched record changed, so this check lost the race.
      List<Object> list = transaction.exec();
      if (list == null || list.isEmpty()) {
        throw new Exception("验证码校验过于频繁, 请重试!");
      }

      if (!ret) {
        throw new Exception("验证码不正确!");
      }

      // Deleting the record after a match lets the next send start a fresh window and send count.
      RedisUtil.del(key);

      return true;
    } finally {
      close(jedis);
    }
  }

  /**
   * Returns false, not null, when the call fails and is logged.
   */
  public static Boolean hasKey(final int databaseId, final String key) throws Exception {
    Jedis jedis = getJedis(databaseId);
    Boolean res = false;
    try {
      res = jedis.exists(PREFIX_KEY + key);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static void hset(final String key, final String field, final Object value) throws Exception {
    hset(DEFAULT_DATABASE_ID, key, field, value);
  }

  public static void hset(final int databaseId, final String key, final String field, final Object value) throws Exception {
    Jedis jedis = getJedis(databaseId);
    try {
      jedis.hset((PREFIX_KEY + key).getBytes(), field.getBytes(), JSON.toJSONBytes(value));
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
  }

  public static void hdel(final String key, final String... fields) throws Exception {
    hdel(DEFAULT_DATABASE_ID, key, fields);
  }

  public static void hdel(final int databaseId, final String key, final String... fields) throws Exception {
    Jedis jedis = getJedis(databaseId);
    try {
      // field names are stored as raw bytes by hset
      byte[][] fieldBytes = new byte[fields.length][];
      for (int i = 0; i < fields.length; i++) {
        fieldBytes[i] = fields[i].getBytes();
      }
      jedis.hdel((PREFIX_KEY + key).getBytes(), fieldBytes);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
  }

  public static <T> T hget(final String key, final String field) throws Exception {
    return RedisUtil.hget(DEFAULT_DATABASE_ID, key, field);
  }

  /**
   * The value is parsed into Object.class, so a stored map comes back as a JSONObject, not as the
   * type it was written from. The unchecked cast to T happens at the caller.
   */
  public static <T> T hget(final int databaseId, final String key, final String field) throws Exception {
    Jedis jedis = getJedis(databaseId);
    T res = null;
    try {
      res = JSON.parseObject(jedis.hget((PREFIX_KEY + key).getBytes(), field.getBytes()), Object.class);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static void hmset(final String key, final Map<String, String> map) throws Exception {
    hmset(DEFAULT_DATABASE_ID, key, map);
  }

  /**
   * Writes plain strings, not JSON, so hget's JSON parse of these fields may not match what was
   * stored. Fields written by hset hold JSON text, for example a string with its quotes.
   */
  public static void hmset(final int databaseId, final String key, final Map<String, String> map) throws Exception {
    Jedis jedis = getJedis(databaseId);
    try {
      jedis.hmset((PREFIX_KEY + key), map);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
  }

  public static List<String> hmget(final String key, final String... fields) throws Exception {
    return hmget(DEFAULT_DATABASE_ID, key, fields);
  }

  /**
   * Returns the raw field strings in the order of fields, with null for each field that does not
   * exist.
   */
  public static List<String> hmget(final int databaseId, final String key, final String... fields) throws Exception {
    Jedis jedis = getJedis(databaseId);
    List<String> res = null;
    try {
      res = jedis.hmget((PREFIX_KEY + key), fields);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static Map<String, String> hgetAll(final String key) throws Exception {
    return hgetAll(DEFAULT_DATABASE_ID, key);
  }

  public static Map<String, String> hgetAll(final int databaseId, final String key) throws Exception {
    Jedis jedis = getJedis(databaseId);
    Map<String, String> res = null;
    try {
      res = jedis.hgetAll((PREFIX_KEY + key));
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return res;
  }

  public static void setExpireTime(final String key, final int second) throws Exception {
    setExpireTime(DEFAULT_DATABASE_ID, key, second);
  }

  public static void setExpireTime(final int databaseId, final String key, final int second) throws Exception {
    Jedis jedis = getJedis(databaseId);
    try {
      jedis.expire(PREFIX_KEY + key, second);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
  }

  public static Long ttl(final String key) throws Exception {
    return ttl(DEFAULT_DATABASE_ID, key);
  }

  public static Long ttl(final int databaseId, final String key) throws Exception {
    Jedis jedis = getJedis(databaseId);
    Long exTime = null;
    try {
      exTime = jedis.ttl(PREFIX_KEY + key);
    } catch (Exception e) {
      LoggerUtil.error(e);
    } finally {
      close(jedis);
    }
    return exTime;
  }

  public static JedisPool getJedisPool() {
    return getJedisPool(DEFAULT_DATABASE_ID);
  }

  public static JedisPool getJedisPool(final int databaseId) {
    return JEDIS_POOL_MAP.get(databaseId);
  }

  public static Jedis getJedis() throws Exception {
    return getJedis(DEFAULT_DATABASE_ID);
  }

  /**
   * Borrows a pooled connection, which the caller must pass to close so it goes back to the pool.
   * A database id with no configured pool throws here, before any try block, so callers get that
   * exception and not a logged null.
   */
  public static Jedis getJedis(final int databaseId) throws Exception {
    if (!JEDIS_POOL_MAP.containsKey(databaseId)) {
      throw new Exception("此 Redis 数据库 id 未初始化: " + databaseId);
    }
    return JEDIS_POOL_MAP.get(databaseId).getResource();
  }

  /**
   * Errors while closing are logged and swallowed, so a cleanup failure never replaces the
   * operation's result.
   */
  public static void close(Jedis jedis) {
    try {
      if (jedis != null) {
        jedis.close();
      }
    } catch (Exception e) {
      LoggerUtil.error(e);
    }
  }

  public static void closeTransaction(Transaction transaction) {
    try {
      if (transaction != null) {
        transaction.close();
      }
    } catch (Exception e) {
      LoggerUtil.error(e);
    }
  }

  private static Date getDate(Long expireSecond) {
    return new Date(System.currentTimeMillis() + expireSecond * 1000);
  }

  /**
   * Adds whole minutes to the given instant. For example, 10 minutes adds 600000 ms.
   */
  private static Date getDate(Date date, int minute) {
    return new Date(date.getTime() + minute * 60 * 1000);
  }

  /**
   * Whole seconds between the two dates, truncated toward zero. Math.abs makes the result
   * non-negative whichever date is later. For example, 2400500 ms gives 2400.
   */
  private static int getLeftSeconds(Date expireDate, Date nowDate) {
    Long leftTime = (expireDate.getTime() - nowDate.getTime()) / 1000;
    return Math.abs(leftTime.intValue());
  }
}
