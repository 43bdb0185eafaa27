package com.lorletra.cache;

import com.schooner.MemCached.MemcachedItem;
import com.whalin.MemCached.MemCachedClient;

import java.util.Date;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MemCached 工具类
 * 
 */
public class MemCachedUtil {

	/**
	 * 日志
	 */
	private static Logger logger = LoggerFactory.getLogger(MemCachedUtil.class);
	
	/**
	 * MemCachedClient Map
	 */
	private static final ConcurrentMap<String, MemCachedClient> CLIENT_MAP = MemCachedProperties.getInstance().getMemCachedClientMap();
	
	/**
	 * 第一个缓存连接池名称
	 */
	private static final String FIRST_POOL_NAME = MemCachedProperties.getInstance().getNames()[0];
	
	/**
	 * 前缀 Key
	 */
	private static final String PREFIX_KEY = MemCachedProperties.getInstance().getPrefixKey();
	
	/**
	 * 默认的过期时间 (单位: 秒)
	 */
	private static final long DEFAULT_EXPIRE_SECOND = MemCachedProperties.getInstance().getDefaultExpireSecond();
	
	/**
	 * 默认的屏蔽时间 (单位: 毫秒)
	 */
	private static final long DEFAULT_INVALID_MILLISECOND = 500L;
	
	
	/**
	 * 手机验证码在 MemCache 中的 KEY
	 */
	private static final String TEL_CODE_KEY = "CODE_FOR_TEL_NUM_";

	/**
	 * 用 key 和 value 写入数据值, 使用默认有效期<br/>
	 *  set: 把数据覆盖写入, 如果存在重复的 Key, 会覆盖上次的数据<br/>
	 *  add: 把数据添加写入, 如果存在重复的 Key 会报错<br/>
	 *  replace: 替换 Key 对应的数据 (如果没有找到对应的 Key, 找不到会报错)
	 * @param key Key
	 * @param value 值
	 * @return
	 */
	public static boolean set(String key, Object value) {
		return set(key, value, getDate(DEFAULT_EXPIRE_SECOND));
	}

	/**
	 * 用 key 和 value 写入数据值, 使用默认缓存连接池名称<br/>
	 *  set: 把数据覆盖写入, 如果存在重复的 Key, 会覆盖上次的数据<br/>
	 *  add: 把数据添加写入, 如果存在重复的 Key 会报错<br/>
	 *  replace: 替换 Key 对应的数据 (如果没有找到对应的 Key, 找不到会报错)
	 * @param key Key
	 * @param value 值
	 * @param expireSecond 过期时间 (单位: 秒)
	 * @return write succeeded/failed
	 */
	public static boolean set(String key, Object value, long expireSecond) {
		return set(key, value, getDate(expireSecond));
	}

	/**
	 * 用 key 和 value 写入数据值, 使用默认有效期<br/>
	 *  set: 把数据覆盖写入, 如果存在重复的 Key, 会覆盖上次的数据<br/>
	 *  add: 把数据添加写入, 如果存在重复的 Key 会报错<br/>
	 *  replace: 替换 Key 对应的数据 (如果没有找到对应的 Key, 找不到会报错)
	 * @param key Key
	 * @param value 值
	 * @param poolName 缓存连接池名称
	 * @return
	 */
	public static boolean set(String key, Object value, String poolName) {
		return set(key, value, getDate(DEFAULT_EXPIRE_SECOND), poolName);
	}

	/**
	 * 用 key 和 value 写入数据值, 使用默认缓存连接池名称<br/>
	 *  set: 把数据覆盖写入, 如果存在重复的 Key, 会覆盖上次的数据<br/>
	 *  add: 把数据添加写入, 如果存在重复的 Key 会报错<br/>
	 *  replace: 替换 Key 对应的数据 (如果没有找到对应的 Key, 找不到会报错)
	 * @param key Key
	 * @param value 值 
	 * @param expireDate 过期时间
	 * @return write succeeded/failed
	 */
	public static boolean set(String key, Object value, Date expireDate) {
		return set(key, value, expireDate, FIRST_POOL_NAME);
	}

	/**
	 * 用 key 和 value 写入数据值, 使用自定义有效期<br/>
	 *  set: 把数据覆盖写入, 如果存在重复的 Key, 会覆盖上次的数据<br/>
	 *  add: 把数据添加写入, 如果存在重复的 Key 会报错<br/>
	 *  replace: 替换 Key 对应的数据 (如果没有找到对应的 Key, 找不到会报错)
	 * @param key Key
	 * @param value 值 
	 * @param expireSecond 过期时间 (单位: 秒)
	 * @param poolName 缓存连接池名称
	 * @return write succeeded/failed
	 */
	public static boolean set(String key, Object value, long expireSecond, String poolName) {
		return set(key, value, getDate(expireSecond), poolName);
	}

	/**
	 * 用 key 和 value 写入数据值, 使用自定义有效期<br/>
	 *  set: 把数据覆盖写入, 如果存在重复的 Key, 会覆盖上次的数据<br/>
	 *  add: 把数据添加写入, 如果存在重复的 Key 会报错<br/>
	 *  replace: 替换 Key 对应的数据 (如果没有找到对应的 Key, 找不到会报错)
	 * @param key Key
	 * @param value 值
	 * @param expireDate 过期时间
	 * @param poolName 缓存连接池名称
	 * @return write succeeded/failed
	 */
	public static boolean set(String key, Object value, Date expireDate, String poolName) {
		try {
			return getMemCachedClient(poolName).set(PREFIX_KEY + key, value, expireDate);
		} catch (Exception e) {
			logger.error(e.getMessage(), poolName);
		}
		return false;
	}

	/**
	 * 获取 key 对应的 value 值, 使用默认缓存连接池名称
	 * @param key 键
	 * @param <T> 泛型
	 * @return Key 对应的值
	 */
	public static <T> T get(String key) {
		return get(key, FIRST_POOL_NAME);
	}

	/**
	 * 获取 key 对应的 value 值
	 * @param key 键
	 * @param poolName 缓存连接池名称
	 * @param <T> 泛型
	 * @return Key 对应的值
	 */
	public static <T> T get(String key, String poolName) {
		try {
			return (T) getMemCachedClient(poolName).get(PREFIX_KEY + key);
		} catch (Exception e) {
			logger.error(e.getMessage(), poolName);
		}
		return null;
	}

	/**
	 * 获取 key 对应的数据值和 CAS 唯一标识, 使用默认缓存连接池名称<br/>
	 * 注 : 这里提供的方法是会获取数据的复制，所有修改了Value的值，并不会反映到MemCached内部
	 * @param key 键
	 * @return 唯一 Key 的数据对象
	 */
	public static CasItem gets(String key) {
		return gets(key, FIRST_POOL_NAME);
	}

	/**
	 * 获取 key 对应的数据值和 CAS 唯一标识<br/>
	 * 注 : 这里提供的方法是会获取数据的复制，所有修改了Value的值，并不会反映到MemCached内部
	 * @param key 键
	 * @param poolName 连接池名称
	 * @return 唯一 Key 的数据对象
	 */
	public static CasItem gets(String key, String poolName) {
		CasItem casItem = null;
		try {
			MemcachedItem memcachedItem = getMemCachedClient(poolName).gets(PREFIX_KEY + key);
			if(memcachedItem != null) {
				casItem = new CasItem();
				casItem.setKey(key);
				casItem.setCasUnique(memcachedItem.casUnique);
				casItem.setValue(memcachedItem.value);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), poolName);
		}
		return casItem;
	}

	/**
     * CAS 操作，使用默认缓存连接池名称, 使用默认有效期, 原始值是从调用 gets 方法获取的内存缓存值
     * @param key Key
     * @param newValue 覆写值
     * @param casUnique 要对比的唯一标识
     * @return write succeeded/failed
     */
	public static boolean cas(String key, Object newValue, long casUnique) {
		return cas(key, newValue, getDate(DEFAULT_EXPIRE_SECOND), casUnique, FIRST_POOL_NAME);
	}

	/**
     * CAS 操作，使用默认缓存连接池名称, 使用自定义有效期, 原始值是从调用 gets 方法获取的内存缓存值
     * @param key Key
     * @param newValue 覆写值
     * @param expireSecond 过期时间 (单位: 秒)
     * @param casUnique 要对比的唯一标识
     * @return write succeeded/failed
     */
	public static boolean cas(String key, Object newValue, long expireSecond, long casUnique) {
		return cas(key, newValue, getDate(expireSecond), casUnique, FIRST_POOL_NAME);
	}
	
	/**
     * CAS 操作，使用默认缓存连接池名称, 原始值是从调用 gets 方法获取的内存缓存值
     * @param key Key
     * @param newValue 覆写值
     * @param expireDate 过期时间
     * @param casUnique 要对比的唯一标识
     * @return write succeeded/failed
     */
	public static boolean cas(String key, Object newValue, Date expireDate, long casUnique) {
		return cas(key, newValue, expireDate, casUnique, FIRST_POOL_NAME);
	}

	/**
     * CAS 操作, 使用自定义缓存连接池名称, 使用默认的有效期, 原始值是从调用 gets 方法获取的内存缓存值
     * @param key Key
     * @param newValue 覆写值
     * @param casUnique 要对比的唯一标识
     * @param poolName 连接池名称
     * @return write succeeded/failed
     */
	public static boolean cas(String key, Object newValue, long casUnique, String poolName) {
		return cas(key, newValue, getDate(DEFAULT_EXPIRE_SECOND), casUnique, poolName);
	}
	
	/**
     * CAS 操作, 使用自定义缓存连接池名称, 原始值是从调用 gets 方法获取的内存缓存值
     * @param key Key
     * @param newValue 覆写值
     * @param expireSecond 过期时间 (单位: 秒)
     * @param casUnique 要对比的唯一标识
     * @param poolName 连接池名称
     * @return write succeeded/failed
     */
	public static boolean cas(String key, Object newValue, long expireSecond, long casUnique, String poolName) {
		return cas(key, newValue, getDate(expireSecond), casUnique, poolName);
	}
	
	/**
     * CAS 操作, 使用自定义缓存连接池名称, 原始值是从调用 gets 方法获取的内存缓存值
     * @param key Key
     * @param newValue 覆写值
     * @param expireDate 过期时间
     * @param casUnique 要对比的唯一标识
     * @param poolName 连接池名称
     * @return write succeeded/failed
     */
	public static boolean cas(String key, Object newValue, Date expireDate, long casUnique, String poolName) {
		try {
			return getMemCachedClient(poolName).cas(PREFIX_KEY + key, newValue, expireDate, casUnique);
		} catch (Exception e) {
			logger.error(e.getMessage(), poolName);
		}
		return false;
	}

	/**
     * 删除, 使用默认缓存连接池名称
     * @param key Key
     * @return success/fail
     */
    public static boolean remove(String key) {
        return remove(key, FIRST_POOL_NAME);
    }

    /**
     * 删除, 使用自定义缓存连接池名称
     * @param key Key
     * @param poolName 缓存连接池名称
     * @return success/fail
     */
    public static boolean remove(String key, String poolName) {
        try {
            return getMemCachedClient(poolName).delete(PREFIX_KEY + key);
        } catch (Exception e) {
            logger.error(e.getMessage(), poolName);
        }
        return false;
    }

    /**
     * 数据是否存在, 使用默认缓存连接池名称
     * @param key Key
     * @return yes/no
     */
    public static boolean keyExists(String key) {
    	return keyExists(key, FIRST_POOL_NAME);
    }
    
    /**
     * 数据是否存在, 使用自定义缓存连接池名称
     * @param key Key
     * @param poolName 缓存连接池名称
     * @return yes/no
     */
    public static boolean keyExists(String key, String poolName) {
    	try {
    		return getMemCachedClient(poolName).keyExists(PREFIX_KEY + key);
    	} catch (Exception e) {
    		logger.error(e.getMessage(), poolName);
    	}
    	return false;
    }
    
    /**
     * 定时任务是否允许执行 (默认有效期)<br/>
     * ps : 将该方法放在 <i>@Scheduled</i> 每次执行 run 方法非首选代码逻辑, 最佳实践是将该方法放在定时任务中核心逻辑之后
     * @return yes/no
     */
    public static boolean isEnableRunTask() {
    	// Index 2 is the caller of this method: index 0 is getStackTrace and index 1 is this
    	// method.
    	StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
		// The format has two placeholders, so the line number is not part of the key; every call
		// from the same method shares one key.
		String key = String.format("%s.%s", caller.getClassName(), caller.getMethodName(), caller.getLineNumber());
    	// Here the default pool and default expiry are always used.
    	return isEnableRunTask(key, DEFAULT_EXPIRE_SECOND, FIRST_POOL_NAME);
    }
    
    /**
     * 定时任务是否允许执行 (默认有效期)<br/>
     * ps : 将该方法放在 <i>@Scheduled</i> 每次执行 run 方法非首选代码逻辑, 最佳实践是将该方法放在定时任务中核心逻辑之后
     * @param key 键
     * @return yes/no
     */
    public static boolean isEnableRunTask(String key) {
    	return isEnableRunTask(key, DEFAULT_EXPIRE_SECOND, FIRST_POOL_NAME);
    }
    
    /**
     * 定时任务是否允许执行<br/>
     * ps : 将该方法放在 <i>@Scheduled</i> 每次执行 run 方法非首选代码逻辑, 最佳实践是将该方法放在定时任务中核心逻辑之后
     * @param key 键
     * @param expireSecond 过期时间 (单位: 秒)
     * @param poolName 缓存连接池名称
     * @return yes/no
     */
    public static boolean isEnableRunTask(String key, long expireSecond, String poolName) {
		try {
			// The read is taken before gets, so the stored time and the new value are this run's
			// start time.
			long localTimeMillis = System.currentTimeMillis();
			CasItem casItem = gets(key, poolName);
			if(casItem == null) {
				// add only succeeds if the key is still missing, so of two nodes racing on the
				// first run only one gets true.
				return getMemCachedClient(poolName).add(PREFIX_KEY + key, localTimeMillis, getDate(expireSecond));
			} else {
				long mcTimeMillis = casItem.getValue();
				// Another node wrote within 500 ms, e.g. stored 10000 and local 10400 gives 400,
				// so this run is skipped. Clocks on the nodes must agree to within this window.
				if(Math.abs(mcTimeMillis - localTimeMillis) <= DEFAULT_INVALID_MILLISECOND) {
					return false;
				} else {
					// CAS on the unique from gets: if another node wrote in between, this fails
					// and returns false, so only one node runs.
					return casItem.cas(localTimeMillis, getDate(expireSecond), poolName);
				}
			}
		} catch (Exception e) {
			LoggerUtil.error(e);
		}
		return false;
    }
    
    /**
     * 秒杀, 使用默认有效期和默认缓存连接池名称: 已售数量未达到总数时计数加一
     * @param key 键
     * @param totalItemNum 商品总数
     * @return 是否抢到
     */
    public static boolean secondKill(String key, int totalItemNum) {
    	return secondKill(key, totalItemNum, DEFAULT_EXPIRE_SECOND, FIRST_POOL_NAME);
    }
    
    /**
     * 秒杀: 已售数量未达到总数时通过 CAS 计数加一
     * @param key 键
     * @param totalItemNum 商品总数
     * @param expireSecond 过期时间 (单位: 秒)
     * @param poolName 缓存连接池名称
     * @return 是否抢到
     */
    public static boolean secondKill(String key, int totalItemNum, long expireSecond, String poolName) {
		try {
			CasItem casItem = gets(key, poolName);
			if(casItem == null) {
				// The first buyer creates the counter at 1 through add; a race on creation lets
				// only one add succeed.
				return getMemCachedClient(poolName).add(PREFIX_KEY + key, 1, getDate(expireSecond));
			} else {
				int mcItemNum = casItem.getValue();
				// The count never goes above totalItemNum: 9 sold out of 10 may give 10, and 10
				// sold gives false.
				if(mcItemNum >= totalItemNum) {
					return false;
				} else {
					// A CAS conflict returns false and does not retry, so a losing buyer must call
					// again.
					return casItem.cas(mcItemNum + 1, getDate(expireSecond), poolName);
				}
			}
		} catch (Exception e) {
			LoggerUtil.error(e);
		}
		return false;
    }
    
    /**
     * 短信验证码是否允许发送<br/>
     * 判断规则 : 1 小时内最多发送 3 次, 每次发送后锁定 1 分钟, 验证码 10 分钟内有效<br/>
     * @param telNum 电话号码
     * @param code 验证码
     * @return yes/no
     * @throws Exception 
     */
	public static boolean ifCanSendCode(String telNum, String code) throws Exception {
		// The defaults are a 1 minute lock, 10 minute validity, 3 sends per window and 3 checks.
		return ifCanSendCode(telNum, code, 1, 10, 3);
	}
	
    /**
     * 短信验证码是否允许发送<br/>
     * 判断规则 : 1 小时内最多发送 anHourSendTimes 次, 每次发送后锁定 lockMinute 分钟, 允许验证 3 次<br/>
     * 例如 : 发送短信后，如果 1 分钟内收不到验证码，请点击发送<br/>
     * @param telNum 电话号码
     * @param code 验证码
     * @param lockMinute 锁时间 (单位: 分钟)
     * @param effectiveMinute 有效时间 (单位: 分钟)
     * @param anHourSendTimes 一小时内允许的发送次数
     * @return yes/no
     * @throws Exception  
     */
	public static boolean ifCanSendCode(String telNum, String code, int lockMinute, int effectiveMinute, int anHourSendTimes) throws Exception {
		return ifCanSendCode(telNum, code, lockMinute, effectiveMinute, anHourSendTimes, 3);
    }
    
    /**
     * 短信验证码是否允许发送<br/>
     * 例如 : 发送短信后，如果 1 分钟内收不到验证码，请点击发送<br/>
     * @param telNum 电话号码
     * @param code 验证码
     * @param lockMinute 锁时间 (单位: 分钟)
     * @param effectiveMinute 有效时间 (单位: 分钟)
     * @param anHourSendTimes 一小时内允许的发送次数
     * @param effectiveTimes 允许验证次数
     * @return yes/no
     * @throws Exception e
     */
	public static boolean ifCanSendCode(String telNum, String code, int lockMinute, int effectiveMinute, int anHourSendTimes, int effectiveTimes) throws Exception {
		String key = TEL_CODE_KEY + telNum;
		Date nowDate = new Date();
		// 获取验证码对象
		PhoneValidateCodeData phoneValidateCodeData = get(key);
		// 第一次发送短信, 没有缓存数据
		if(phoneValidateCodeData == null) {
			phoneValidateCodeData = new PhoneValidateCodeData();
			phoneValidateCodeData.setCode(code);
			phoneValidateCodeData.setLimitCheckedTimes(effectiveTimes);
			phoneValidateCodeData.setEffectiveTime(getDate(nowDate, effectiveMinute));
			// The cache entry lasts 60 minutes from the first send and later sends keep that time,
			// so sendTimes is counted over the hour from the first send.
			phoneValidateCodeData.setCacheExpireTime(getDate(nowDate, 60));
			phoneValidateCodeData.setLockTime(getDate(nowDate, lockMinute));
			set(key, phoneValidateCodeData, phoneValidateCodeData.getCacheExpireTime());
			return true;
		}
		// 1 小时内允许的发送次数
		if(phoneValidateCodeData.getSendTimes() >= anHourSendTimes) {
			throw new Exception("请求发送短信验证码过于频繁, 请 1 小时后重试!");
		}
		// 锁定时间内
		if(phoneValidateCodeData.getLockTime().after(nowDate)) {
			throw new Exception(String.format("请求发送短信验证码过于频繁, 请 %s 分钟后重试!", lockMinute));
		}
		// A new code resets the allowed checks and moves the validity forward from now.
		phoneValidateCodeData.setLimitCheckedTimes(effectiveTimes);
		phoneValidateCodeData.setSendTimes(phoneValidateCodeData.getSendTimes() + 1);
		phoneValidateCodeData.setEffectiveTime(getDate(nowDate, effectiveMinute));
		phoneValidateCodeData.setLockTime(getDate(nowDate, lockMinute));
		phoneValidateCodeData.setCode(code);
		set(key, phoneValidateCodeData, phoneValidateCodeData.getCacheExpireTime());
		return true;
    }
	
    /**
     * 短信验证码是否正确
     * @param telNum 电话号码
     * @param code 验证码
     * @return yes/no
     * @throws Exception 
     */
    public static boolean checkCode(String telNum, String code) throws Exception {
    	String key = TEL_CODE_KEY + telNum;
    	Date nowDate = new Date();
		// 获取验证码对象及其 CAS 唯一标识
		CasItem casItem = gets(key);
		PhoneValidateCodeData phoneValidateCodeData = casItem == null ? null : casItem.getValue();
		if(phoneValidateCodeData == null) {
			throw new Exception("验证码无效!");
		}
		if(phoneValidateCodeData.getEffectiveTime().before(nowDate)) {
			throw new Exception("验证码已过期!");
		}
		if(phoneValidateCodeData.getLimitCheckedTimes() == 0) {
			throw new Exception("验证码已失效!");
		}
		// The match ignores case. A null stored code throws here.
		boolean ret = phoneValidateCodeData.getCode().equalsIgnoreCase(code);
		// A check always uses up one attempt, even when it fails; the count is saved before the
		// mismatch exception. A match saves none left, so no concurrent check accepts the code again
		// before the remove below. The save is a CAS, so a concurrent check that saved first makes
		// this one fail instead of both spending the same attempt.
		phoneValidateCodeData.setLimitCheckedTimes(ret ? 0 : phoneValidateCodeData.getLimitCheckedTimes() - 1);
		if(!casItem.cas(phoneValidateCodeData, phoneValidateCodeData.getCacheExpireTime())) {
			throw new Exception("验证码校验过于频繁, 请重试!");
		}
		if(!ret) {
			throw new Exception("验证码不正确!");
		}
		// A correct code deletes the entry, so it cannot be used again and the send count starts
		// over.
		remove(key);
		return ret;
    }

	/**
	 * 获取 MemCachedClient, 使用默认缓存连接池名称
	 * @return MemCachedClient
	 */
	public static MemCachedClient getMemCachedClient() {
		try {
			return getMemCachedClient(FIRST_POOL_NAME);
		} catch (Exception e) {
			logger.error(e.getMessage(), FIRST_POOL_NAME);
		}
		return null;
	}

	/**
	 * 获取 MemCachedClient<br/>
	 * ps : 提供更为丰富的操作, 如提供多个连接池, 不同的连接池装载的数据不同, 存储时间用自定义
	 * @param poolName 缓存连接池名称
	 * @return MemCachedClient
	 */
	public static MemCachedClient getMemCachedClient(String poolName) throws Exception {
	    // Both messages keep the literal "{}", because the pool name is not put into the text.
	    if(CLIENT_MAP.size() == 0) {
	        throw new Exception("PoolName:{} 未初始化, 请检查 MemCachedProperties 的 servers 参数配置!");
	    } else if(!CLIENT_MAP.containsKey(poolName)) {
	        throw new Exception("PoolName:{} 未初始化, 请检查 MemCachedProperties 的 names 参数配置!");
	    }
	    return CLIENT_MAP.get(poolName);
	}
	
	/**
	 * 获取过期时间
	 * @param expireSecond 过期时间 (单位: 秒)
	 * @return 过期时间
	 */
	private static Date getDate(Long expireSecond) {
		// A Long argument is unboxed here; the long overloads box it. For example 604800 seconds
		// gives seven days from now.
		return new Date(System.currentTimeMillis() + expireSecond * 1000L);
	}
	
	/**
	 * 获取过期时间
	 * @param date 指定日期
	 * @param minute 追加的时间 (单位: 分钟)
	 * @return 过期时间
	 */
	private static Date getDate(Date date, int minute) {
		// This is int arithmetic; minutes above about 35791 overflow before widening to long.
		return new Date(date.getTime() + minute * 60 * 1000);
	}

}
