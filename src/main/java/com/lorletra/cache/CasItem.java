package com.lorletra.cache;

import java.util.Date;

/**
 * CAS 操作项
 * 
 */
public final class CasItem {

	/**
	 * 唯一标识
	 */
	private long casUnique;

	/**
	 * 数据
	 */
	private Object value;

	/**
	 * 键
	 */
	private String key;

	/**
	 * 仅允许包内实例化
	 */
	protected CasItem() {
	}

	/**
	 * 设置唯一标识
	 * 
	 * @param casUnique
	 *            唯一标识
	 */
	protected void setCasUnique(long casUnique) {
		// Only gets() in this package sets these fields, so an item always pairs a key with the
		// unique read alongside its value.
		this.casUnique = casUnique;
	}

	/**
	 * 设置数据
	 * 
	 * @param value
	 *            数据
	 */
	protected void setValue(Object value) {
		this.value = value;
	}

	/**
	 * 设置键
	 * @param key
	 */
	protected void setKey(String key) {
		this.key = key;
	}

	protected String getKey() {
		return key;
	}

	/**
	 * 获取唯一标识
	 * 
	 * @return 唯一标识
	 */
	public long getCasUnique() {
		return casUnique;
	}

	/**
	 * 获取数据
	 * 
	 * @param <T>
	 *            泛型
	 * @return 数据
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue() {
		// The cast is unchecked, so a wrong target type fails at the caller's assignment with
		// ClassCastException, not here.
		return (T) value;
	}

	/**
	 * 用当前的唯一标识和前缀 Key 写入新的数据值, 注给定的缓存项和执行 CAS 的缓存项不属于同一个缓存连接池名称!
	 * 
	 * @param value
	 *            新的数据值
	 * @return write succeeded/failed
	 */
	public boolean cas(Object value) {
		// The stored key has no prefix; MemCachedUtil.cas adds PREFIX_KEY again, so the write
		// targets the same entry that gets read. Uses the first pool and the default expiry, not
		// the pool the item came from.
		return MemCachedUtil.cas(key, value, casUnique);
	}

	/**
	 * 用当前的唯一标识和前缀 Key 写入新的数据值, 注给定的缓存项和执行 CAS 的缓存项不属于同一个缓存连接池名称!
	 * 
	 * @param value
	 *            新的数据值
	 * @param expireSecond
	 *            数据过期时间 (单位: 秒)
	 * @return write succeeded/failed
	 */
	public boolean cas(Object value, long expireSecond) {
		// The expiry is counted from the moment of this call, not from the original gets.
		return MemCachedUtil.cas(key, value, expireSecond, casUnique);
	}

	/**
	 * 用当前的唯一标识和前缀 Key 写入新的数据值, 注给定的缓存项和执行 CAS 的缓存项不属于同一个缓存连接池名称!
	 * 
	 * @param value
	 *            新的数据值
	 * @param expireDate
	 *            数据有效期
	 * @return write succeeded/failed
	 */
	public boolean cas(Object value, Date expireDate) {
		return MemCachedUtil.cas(key, value, expireDate, casUnique);
	}

	/**
	 * 用当前的唯一标识和前缀 Key 写入新的数据值, 注给定的缓存项和执行 CAS 的缓存项不属于同一个缓存连接池名称!
	 * 
	 * @param value
	 *            新的数据值
	 * @param poolName
	 *            缓存池名称
	 * @return write succeeded/failed
	 */
	public boolean cas(Object value, String poolName) {
		// Pass the pool the item was read from; a CAS unique from one pool has no meaning in
		// another pool, so the write would fail or hit a different entry.
		return MemCachedUtil.cas(key, value, casUnique, poolName);
	}

	/**
	 * 用当前的唯一标识和前缀 Key 写入新的数据值, 注给定的缓存项和执行 CAS 的缓存项不属于同一个缓存连接池名称!
	 * 
	 * @param value
	 *            新的数据值
	 * @param expireSecond
	 *            数据过期时间 (单位: 秒)
	 * @param poolName
	 *            缓存池名称
	 * @return write succeeded/failed
	 */
	public boolean cas(Object value, long expireSecond, String poolName) {
		return MemCachedUtil.cas(key, value, expireSecond, casUnique, poolName);
	}

	/**
	 * 用当前的唯一标识和前缀 Key 写入新的数据值, 注给定的缓存项和执行 CAS 的缓存项不属于同一个缓存连接池名称!
	 * 
	 * @param value
	 *            新的数据值
	 * @param expireDate
	 *            数据有效期
	 * @param poolName
	 *            缓存池名称
	 * @return write succeeded/failed
	 */
	public boolean cas(Object value, Date expireDate, String poolName) {
		return MemCachedUtil.cas(key, value, expireDate, casUnique, poolName);
	}
}
