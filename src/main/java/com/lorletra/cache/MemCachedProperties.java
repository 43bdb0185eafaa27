package com.lorletra.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.schooner.MemCached.SchoonerSockIOPool;
import com.whalin.MemCached.MemCachedClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MemCached 配置属性
 * <p/>
 * SchoonerSockIOPool 对象与 MemCachedClient 对象是一对一关系
 * 
 */
public class MemCachedProperties {
	
	/**
	 * 日志
	 */
	private static Logger logger = LoggerFactory.getLogger(MemCachedProperties.class);
	
	/**
	 * 单例
	 */
	private static class LazyHolder {
		/**
		 * This constructor builds pools from the static settings at first access; setters called
		 * after the first getInstance have no effect on existing pools.
		 */
		private static final MemCachedProperties INSTANCE = new MemCachedProperties(Boolean.TRUE);
	}
	
	/**
	 * 获取唯一实例
	 * @return
	 */
	public static MemCachedProperties getInstance() {
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * The Boolean argument only tells this constructor apart from the empty one; its value is
	 * never read.
	 */
	private MemCachedProperties(Boolean flag) {
		try {
			// With no servers set, no pools are built and the client map stays empty, so every
			// later cache call throws in getMemCachedClient and is logged.
			if(getServers() != null) {
				initServiceInfoObj();
				initMemCachedClientMap();
			}
		} catch (Exception e) {
			// Failure is only logged, so the singleton still exists with an empty or partly filled
			// client map and callers see errors only on use.
			logger.error("Memcached 初始化失败: {}!", e.getMessage());
		}
	}
	
	/**
	 * This instance builds nothing, and it shares all static settings with the singleton.
	 */
	private MemCachedProperties() {
	}

	/**
	 * MemCachedClient Map
	 */
	private final ConcurrentMap<String, MemCachedClient> memCachedClientMap = new ConcurrentHashMap<String, MemCachedClient>();
	
	/**
	 * 服务信息对象
	 */
	private final JSONObject servicesInfoObj = new JSONObject();

	/**
	 * 集群中的服务地址
	 */
	private static String[] servers;

	/**
	 * 服务权重
	 */
	private static String[] weights;

	/**
	 * 缓存名称
	 */
	private static String[] names;

	/**
	 * 设置开始时的 socket 连接数
	 */
	private static int initConn = 5;

	/**
	 * 设置最小连接数
	 */
	private static int minConn = 5;

	/**
	 * 设置最大连接数
	 */
	private static int maxConn = 10000;

	/**
	 * 设置最大处理时间
	 */
	private static int maxIdle = 20000;

	/**
	 * 设置连接池的最大繁忙时间, 规定时间内未从连接池中获得连接, 该连接将会被回收关闭, 单位是毫秒
	 */
	private static long maxBusyTime = 30000;

	/**
	 * 设置与缓存服务器通信的 Socket 超时, 0 表示永不超时, 单位是毫秒
	 */
	private static int socketTO = 3000;

	/**
	 * 设置连接缓存服务器超时, 0 表示永不超时, 单位是毫秒
	 */
	private static int socketConnectTO = 3000;

	/**
	 * 是否开启故障灾备
	 */
	private static boolean failover = true;

	/**
	 * 是否开启自动恢复
	 */
	private static boolean failback = true;

	/**
	 * 是否启用 Socket 的 Nagle 算法
	 */
	private static boolean nagle = false;

	/**
	 * 默认编码
	 */
	private static String defaultEncoding = "UTF-8";

	/**
	 * 是否直接存入基本类型
	 */
	private static boolean primitiveAsString = false;

	/**
	 * 是否净化 Key, 自动替换掉空格和控制字符
	 */
	private static boolean sanitizeKeys = false;

	/**
	 * 检测连接可用性设置
	 */
	private static boolean aliveCheck = false;

	/**
	 * 测试连接是否要对内存池中的链接进行有效性验证
	 */
	private static boolean testOnBorrow = true;
	
	/**
	 * 当链接归还到内存池时，测试该链接是否可用
	 */
	private static boolean testOnReturn = true;

	/**
	 * 清理断线连接，启动监控进行连接池状态定时侦听每次侦听的时间间隔
	 */
	private static boolean testWhileIdle = true;

	/**
	 * 连接池中链接活跃的时间间隔
	 */
	private static long minEvictableIdleTimeMillis = 1800000;

	/**
	 * 默认有效期
	 */
	private static long defaultExpireSecond = 60 * 60 * 24 * 7;

	/**
	 * 前缀 Key
	 */
	private static String prefixKey = "";

	/**
	 * 初始化服务信息对象
	 * @throws Exception
	 */
	private void initServiceInfoObj() throws Exception {
		String[] nameArr = getNames();
		String[] serverArr = getServers();
		Integer[] weightArr = getWeights();
		// Each server needs a name and a weight at the same index. getNames expands one name to
		// all servers, so this only fails when several names are given, e.g. 2 names for 3
		// servers.
		if(serverArr.length != nameArr.length) {
			throw new Exception("请检查 servers 与 names 个数是否匹配");
		} else if(weightArr.length != serverArr.length) {
			throw new Exception("请检查 servers 与 weights 个数是否匹配");
		}
		for(int i = 0; i < nameArr.length; i++) {
			// Servers with the same name go into one pool. For example names {a,a,b} and servers
			// {s1,s2,s3} give pool a with {s1,s2} and pool b with {s3}.
			if(!servicesInfoObj.containsKey(nameArr[i])) {
				JSONObject item = new JSONObject();
				item.put("servers", new JSONArray());
				item.put("weights", new JSONArray());
				servicesInfoObj.put(nameArr[i], item);
			}
			// Servers and weights are added at the same step, so within a pool their indexes stay
			// matched.
			servicesInfoObj.getJSONObject(nameArr[i]).getJSONArray("servers").add(serverArr[i]);
			servicesInfoObj.getJSONObject(nameArr[i]).getJSONArray("weights").add(weightArr[i]);
		}
	}
	
	/**
	 * 初始化 MemCachedClient Map
	 * @throws Exception 
	 */
	private void initMemCachedClientMap() throws Exception {
		// One SchoonerSockIOPool and one MemCachedClient per name, joined by the same key string;
		// the client finds its pool by that name.
		for(String key : servicesInfoObj.keySet()) {
			JSONObject serverObj = servicesInfoObj.getJSONObject(key);
			// 创建连接池实例
			SchoonerSockIOPool pool = SchoonerSockIOPool.getInstance(key);
			// 设置连接池实例
			pool.setServers(toStringArr(serverObj.getJSONArray("servers")));
			pool.setWeights(toIntegerArr(serverObj.getJSONArray("weights")));
			pool.setInitConn(getInitConn());
			pool.setMinConn(getMinConn());
			pool.setMaxConn(getMaxConn());
			pool.setMaxIdle(getMaxIdle());
			pool.setMaxBusyTime(getMaxBusyTime());
			pool.setSocketTO(getSocketTO());
			pool.setSocketConnectTO(getSocketConnectTO());
			pool.setFailover(isFailover());
			pool.setFailback(isFailback());
			pool.setNagle(isNagle());
			pool.setTestOnBorrow(isTestOnBorrow());
			pool.setTestOnReturn(isTestOnReturn());
			pool.setTestWhileIdle(isTestWhileIdle());
			pool.setMinEvictableIdleTimeMillis(getMinEvictableIdleTimeMillis());
			pool.setAliveCheck(isAliveCheck());
			// 初始化连接池
			pool.initialize();
			// 创建客户端
			MemCachedClient memCachedClient = new MemCachedClient(key);
			// 设置客户端属性
			memCachedClient.setDefaultEncoding(getDefaultEncoding());
			memCachedClient.setPrimitiveAsString(isPrimitiveAsString());
			memCachedClient.setSanitizeKeys(isSanitizeKeys());
			// The client goes into the map only after its pool is initialized, so a name in the
			// map always has a live pool behind it.
			memCachedClientMap.put(key, memCachedClient);
		}
	}
	
	/**
	 * 获取 MemCachedClient Map
	 */
	public ConcurrentMap<String, MemCachedClient> getMemCachedClientMap() {
		return this.memCachedClientMap;
	}

	/**
	 * 获取服务地址
	 * 
	 * @return 服务地址
	 */
	public String[] getServers() {
		return servers;
	}

	/**
	 * 设置服务地址
	 * 
	 * @param servers
	 *            服务地址
	 */
	public void setServers(String[] servers) {
		MemCachedProperties.servers = servers;
	}

	/**
	 * 获取服务权重
	 * 
	 * @return 权重
	 */
	public Integer[] getWeights() {
		// The string weights are converted to Integer through a JSON round trip; a weight that is
		// not a number makes the parse fail, which the constructor logs.
		Integer[] arr = JSON.parseObject(JSON.toJSONString(weights), new TypeReference<Integer[]>() {}.getType());
		// No weights set means every server gets weight 1, one per server. This needs servers to
		// be set, or servers.length throws.
		if(arr == null || arr.length == 0) {
			arr = new Integer[servers.length];
			for(int i = 0; i < arr.length; i++) {
				arr[i] = 1;
			}
		}
		return arr;
	}

	/**
	 * 设置服务权重
	 * 
	 * @param weights
	 *            权重
	 */
	public void setWeights(String[] weights) {
		MemCachedProperties.weights = weights;
	}

	/**
	 * 获取服务名称
	 * 
	 * @return 服务名称
	 */
	public String[] getNames() {
		String[] arr = names;
		// Without names, all servers go to a single pool named "default".
		if(arr == null || arr.length == 0) {
			arr = new String[1];
			arr[0] = "default";
		}
		// A single name is copied to every server, e.g. {"x"} with 3 servers becomes
		// {"x","x","x"}.
		if(arr.length == 1
				&& servers != null) {
			String name = arr[0];
			arr = new String[servers.length];
			for(int i = 0; i < arr.length; i++) {
				arr[i] = name;
			}
		}
		// The expanded array is stored back, so later calls return the expanded form;
		// FIRST_POOL_NAME reads index 0 from it.
		names = arr;
		return names;
	}

	/**
	 * 设置服务名称
	 * 
	 * @param names
	 *            服务名称
	 */
	public void setNames(String[] names) {
		MemCachedProperties.names = names;
	}

	/**
	 * 获取开始时的 socket 连接数
	 * 
	 * @return 开始时的 socket 连接数
	 */
	public int getInitConn() {
		return initConn;
	}

	/**
	 * 设置开始时的 socket 连接数
	 * 
	 * @param initConn
	 *            开始时的 socket 连接数
	 */
	public void setInitConn(int initConn) {
		MemCachedProperties.initConn = initConn;
	}

	/**
	 * 获取最小连接数
	 * 
	 * @return 最小连接数
	 */
	public int getMinConn() {
		return minConn;
	}

	/**
	 * 设置连接池的丢弃线程的最小连接数
	 * 
	 * @param minConn
	 *            最小连接数
	 */
	public void setMinConn(int minConn) {
		MemCachedProperties.minConn = minConn;
	}

	/**
	 * 获取连接池的最大连接数
	 * 
	 * @return 连接池的最大连接数
	 */
	public int getMaxConn() {
		return maxConn;
	}

	/**
	 * 设置连接池的最大连接数
	 * 
	 * @param maxConn
	 *            连接池的最大连接数
	 */
	public void setMaxConn(int maxConn) {
		MemCachedProperties.maxConn = maxConn;
	}

	/**
	 * 获取连接池的丢弃线程连接的最大时间限制
	 * 
	 * @return 连接池的丢弃线程连接的最大时间限制
	 */
	public int getMaxIdle() {
		return maxIdle;
	}

	/**
	 * 设置连接池的丢弃线程连接的最大时间限制
	 * 
	 * @param maxIdle
	 *            连接池的丢弃线程连接的最大时间限制
	 */
	public void setMaxIdle(int maxIdle) {
		MemCachedProperties.maxIdle = maxIdle;
	}

	/**
	 * 获取连接池的最大繁忙时间, 规定时间内未从连接池中获得连接, 该连接将会被回收关闭, 单位是毫秒
	 * 
	 * @return 连接池的最大繁忙时间
	 */
	public long getMaxBusyTime() {
		return maxBusyTime;
	}

	/**
	 * 设置连接池的最大繁忙时间, 规定时间内未从连接池中获得连接, 该连接将会被回收关闭, 单位是毫秒
	 * 
	 * @param maxBusyTime
	 *            连接池的最大繁忙时间
	 */
	public void setMaxBusyTime(long maxBusyTime) {
		MemCachedProperties.maxBusyTime = maxBusyTime;
	}

	/**
	 * 与缓存服务器通信的 Socket超时获取, 0 表示永不超时, 单位是毫秒
	 * 
	 * @return 缓存服务器通信的 Socket 超时获取
	 */
	public int getSocketTO() {
		return socketTO;
	}

	/**
	 * 设置与缓存服务器通信的 Socket 超时, 0 表示永不超时, 单位是毫秒
	 * 
	 * @param socketTO
	 *            与缓存服务器通信的 Socket 超时
	 */
	public void setSocketTO(int socketTO) {
		MemCachedProperties.socketTO = socketTO;
	}

	/**
	 * 获取连接缓存服务器超时, 0 表示永不超时, 单位是毫秒
	 * 
	 * @return 连接缓存服务器超时
	 */
	public int getSocketConnectTO() {
		return socketConnectTO;
	}

	/**
	 * 设置连接缓存服务器超时, 0 表示永不超时, 单位是毫秒
	 * 
	 * @param socketConnectTO
	 *            连接缓存服务器超时
	 */
	public void setSocketConnectTO(int socketConnectTO) {
		MemCachedProperties.socketConnectTO = socketConnectTO;
	}

	/**
	 * 是否开启故障灾备
	 * @return Yes/No
	 */
	public boolean isFailover() {
		return failover;
	}

	/**
	 * 设置是否故障灾备
	 * @param failover Yes/No
	 */
	public void setFailover(boolean failover) {
		MemCachedProperties.failover = failover;
	}

	/**
	 * 是否开启自动恢复
	 * @return Yes/No
	 */
	public boolean isFailback() {
		return failback;
	}

	/**
	 * 设置是否自动恢复
	 * @param failback Yes/No
	 */
	public void setFailback(boolean failback) {
		MemCachedProperties.failback = failback;
	}

	/**
	 * 是否启用 Socket 的 Nagle 算法
	 * 
	 * @return Yes/No
	 */
	public boolean isNagle() {
		return nagle;
	}

	/**
	 * 设置是否启用 Socket 的 Nagle 算法
	 * 
	 * @param nagle
	 *            Yes/No
	 */
	public void setNagle(boolean nagle) {
		MemCachedProperties.nagle = nagle;
	}

	/**
	 * 获取默认编码
	 * 
	 * @return 编码
	 */
	public String getDefaultEncoding() {
		return defaultEncoding;
	}

	/**
	 * 设置默认编码
	 * 
	 * @param defaultEncoding
	 *            编码
	 */
	public void setDefaultEncoding(String defaultEncoding) {
		MemCachedProperties.defaultEncoding = defaultEncoding;
	}

	/**
	 * 是否直接存入基本类型 
	 * @return Yes/No
	 */
	public boolean isPrimitiveAsString() {
		return primitiveAsString;
	}

	/**
	 * 设置是否直接存入基本类型
	 * @param primitiveAsString
	 */
	public void setPrimitiveAsString(boolean primitiveAsString) {
		MemCachedProperties.primitiveAsString = primitiveAsString;
	}
	
	/**
	 * 是否净化 Key, 自动替换掉空格和控制字符
	 * @return
	 */
	public boolean isSanitizeKeys() {
		return sanitizeKeys;
	}

	/**
	 * 设置是否净化 Key, 自动替换掉空格和控制字符
	 * @param sanitizeKeys
	 */
	public void setSanitizeKeys(boolean sanitizeKeys) {
		MemCachedProperties.sanitizeKeys = sanitizeKeys;
	}

	/**
	 * 转换为字符串数组
	 * 
	 * @param jsonArr
	 *            JSON 数组
	 * @return 字符串数组
	 */
	private String[] toStringArr(JSONArray jsonArr) {
		// All elements must be strings; another type fails the array store.
		return jsonArr.toArray(new String[jsonArr.size()]);
	}

	/**
	 * 转换为整型数组
	 * @param jsonArr
	 * @return
	 */
	private Integer[] toIntegerArr(JSONArray jsonArr) {
		// Weights were added as Integer in initServiceInfoObj, so this store into Integer[] holds.
		return jsonArr.toArray(new Integer[jsonArr.size()]);
	}

	/**
	 * 获取前缀 Key
	 * @return 前缀 Key
	 */
	public String getPrefixKey() {
		return prefixKey;
	}

	/**
	 * 设置前缀 Key
	 * @param prefixKey 前缀 Key
	 */
	public void setPrefixKey(String prefixKey) {
		// MemCachedUtil reads the prefix once when the class loads, so later changes are not
		// applied there.
		MemCachedProperties.prefixKey = prefixKey;
	}

	/**
	 * 测试连接是否要对内存池中的链接进行有效性验证
	 * @return yes/no
	 */
	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	/**
	 * 设置测试连接是否要对内存池中的链接进行有效性验证
	 * @param testOnBorrow yes/no
	 */
	public void setTestOnBorrow(boolean testOnBorrow) {
		MemCachedProperties.testOnBorrow = testOnBorrow;
	}

	/**
	 * 当链接归还到内存池时，测试该链接是否可用
	 * @return yes/no
	 */
	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	/**
	 * 设置当链接归还到内存池时，测试该链接是否可用
	 * @param testOnReturn yes/no
	 */
	public void setTestOnReturn(boolean testOnReturn) {
		MemCachedProperties.testOnReturn = testOnReturn;
	}

	/**
	 * 清理断线连接，启动监控进行连接池状态定时侦听每次侦听的时间间隔
	 * @return yes/no
	 */
	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	/**
	 * 设置清理断线连接，启动监控进行连接池状态定时侦听每次侦听的时间间隔
	 * @param testWhileIdle
	 */
	public void setTestWhileIdle(boolean testWhileIdle) {
		MemCachedProperties.testWhileIdle = testWhileIdle;
	}

	/**
	 * 连接池中链接活跃的时间间隔
	 * @return
	 */
	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	/**
	 * 设置连接池中链接活跃的时间间隔
	 * @param minEvictableIdleTimeMillis 链接活跃的时间间隔
	 */
	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		MemCachedProperties.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	/**
	 * 检测连接可用性设置
	 * @return yes/no
	 */
	public boolean isAliveCheck() {
		return aliveCheck;
	}

	/**
	 * 设置检测连接可用性
	 * @param aliveCheck yes/no
	 */
	public void setAliveCheck(boolean aliveCheck) {
		MemCachedProperties.aliveCheck = aliveCheck;
	}

	/**
	 * 获取默认的过期时间 (单位: 秒)
	 * @return 默认的过期时间 (单位: 秒)
	 */
	public long getDefaultExpireSecond() {
		return defaultExpireSecond;
	}

	/**
	 * 设置默认的过期时间 (单位: 秒)
	 * @param defaultExpireSecond 默认的过期时间 (单位: 秒)
	 */
	public void setDefaultExpireSecond(long defaultExpireSecond) {
		// MemCachedUtil reads this value once when the class loads, so later changes are not
		// applied there.
		MemCachedProperties.defaultExpireSecond = defaultExpireSecond;
	}

}
