/*
 * Holds Redis connection settings in static fields and builds one JedisPool per configured
 * database id, reached through a lazily created singleton. The first getInstance call initialises
 * LazyHolder, whose constructor runs init. The databaseIds string, a JSON array such as "[0,1]",
 * is parsed by getDatabaseIdList, repeated ids are dropped, and initJedisPool stores a pool for
 * each id in jedisPoolMap. Because every field is static, the setters change values shared by all
 * callers, but pools already built keep the settings that were in force when init ran.
 */
package com.lorletra.cache;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis 配置
 */
public class RedisProperties {

    /**
     * 静态内部类单例 好处就是利用JVM唯一实例化类对象的特性 节省了很多麻烦的线程安全考虑
     */
    private static class LazyHolder {
        /**
         * Only the boolean constructor runs init, and the JVM initialises this holder class once,
         * on first access, so the pools are built a single time and without extra locking.
         */
        private static final RedisProperties INSTANCE = new RedisProperties(true);
    }

    public static RedisProperties getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static Logger logger = LoggerFactory.getLogger(RedisProperties.class);

    /**
     * Builds no pools; only the boolean constructor triggers init.
     */
    private RedisProperties() {

    }

    private RedisProperties(boolean flag) {
        init();
    }

    private void init() {
        // 加载 jedis db list
        Set<Integer> databaseIdList = new HashSet<>(getDatabaseIdList());
        databaseIdList.forEach(databaseId -> initJedisPool(databaseId));
    }

    /**
     * 初始化 redis连接池
     * @param databaseId 数据库id
     */
    private void initJedisPool(int databaseId) {
        // A failure while setting up one id is logged and swallowed, which leaves that id out of
        // jedisPoolMap while the remaining ids are still initialised.
        try {
            JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
            // 设置最大连接数
            jedisPoolConfig.setMaxTotal(RedisProperties.maxTotal);
            // 设置最大空闲数
            jedisPoolConfig.setMaxIdle(RedisProperties.maxIdle);
            // 设置最大等待时间
            jedisPoolConfig.setMaxWaitMillis(RedisProperties.maxWait);

            // All four connection checks default to false, so connections are not validated when
            // created, borrowed, returned or idle unless these static flags are set before init
            // runs.
            jedisPoolConfig.setTestOnBorrow(RedisProperties.testOnBorrow);
            jedisPoolConfig.setTestOnCreate(RedisProperties.testOnCreate);
            jedisPoolConfig.setTestOnReturn(RedisProperties.testOnReturn);
            jedisPoolConfig.setTestWhileIdle(RedisProperties.testWhileIdle);

            // 初始化连接
            JedisPool jedisPool = new JedisPool(jedisPoolConfig, ip, port, timeout, password, databaseId);
            // Keyed by database id, so a lookup in getJedisPoolMap() returns null for an id that
            // was not listed or whose pool could not be created.
            jedisPoolMap.put(databaseId, jedisPool);
        } catch (Exception e) {
            logger.error("初始化 Redis 链接异常, databaseId: {}, 错误信息: {}", databaseId, e.getMessage());
        }
    }

    /**
     * 存放jedisPool
     */
    private static Map<Integer, JedisPool> jedisPoolMap = new HashMap<>();

    /**
     * ip 默认本机
     */
    private static String ip = "127.0.0.1";

    /**
     * 端口 默认6379
     */
    private static int port = 6379;

    /**
     * 最大连接数 默认10000
     */
    private static int maxTotal = 10000;

    /**
     * 最大空闲连接 默认 20000
     */
    private static int maxIdle = 20000;

    /**
     * 最大等待时间 默认 10000
     */
    private static int maxWait = 10000;

    /**
     * 指定数据库id
     */
    private static int database = 0;

    /**
     * 超时时间 默认 2000
     */
    private static int timeout = 2000;

    /**
     * 检查创建链接是否可用
     */
    private static boolean testOnCreate = false;

    /**
     * 检查获取链接是否可用
     */
    private static boolean testOnBorrow = false;

    /**
     * 检查释放链接回到连接池时, 链接是否可用
     */
    private static boolean testOnReturn = false;

    /**
     * 检查存在连接池中的链接是否可用
     */
    private static boolean testWhileIdle = false;

    /**
     * 使用的数据库id string
     */
    private static String databaseIds = "[0]";

    /**
     * 密码
     */
    private static String password = null;

    /**
     * 配置前缀key
     */
    private static String prefixKey = "";

    public String getIp() {
        return ip;
    }

    /**
     * Writes the shared static field through this, so every caller sees the change; pools that
     * init already built are not rebuilt.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }

    public boolean isTestOnCreate() {
        return testOnCreate;
    }

    public void setTestOnCreate(boolean testOnCreate) {
        this.testOnCreate = testOnCreate;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public String getPrefixKey() {
        return prefixKey;
    }

    public void setPrefixKey(String prefixKey) {
        this.prefixKey = prefixKey;
    }

    public int getDatabase() {
        return database;
    }

    public void setDatabase(int database) {
        this.database = database;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<Integer, JedisPool> getJedisPoolMap() {
        return this.jedisPoolMap;
    }

    public String getDatabaseIds() {
        return this.databaseIds;
    }

    public void setDatabaseIds(String databaseIds) {
        this.databaseIds = databaseIds;
    }

    public List<Integer> getDatabaseIdList() {
        List<Integer> list;
        try {
            // fastjson parses databaseIds as an integer array; the default "[0]" gives the list
            // [0].
            list = JSON.parseArray(getDatabaseIds(), Integer.class);
        } catch (Exception e) {
            // Any parse error falls back to the single-entry list [0], so init still builds a pool
            // for database 0.
            LoggerUtil.error("databaseIds 配置错误: " + RedisProperties.databaseIds);
            list = new ArrayList<>();
            list.add(0);
        }
        return list;
    }

    public int getDefaultDatabaseId() {
        List<Integer> databaseIdList = getDatabaseIdList();
        // Prefers the configured database when it appears among the listed ids; for example,
        // databaseIds "[1,2]" with database 0 falls through and returns 1, the first listed id.
        if (databaseIdList.contains(RedisProperties.database)) {
            return RedisProperties.database;
        }
        // If the parsed list is empty, get(0) throws IndexOutOfBoundsException.
        return databaseIdList.get(0);
    }
}
