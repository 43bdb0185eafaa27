/*
 * Holds the validation-code state kept for one phone number as a serializable value: the code, a
 * send count, the lock, effective and cache-expiry times, and a check limit, each with a plain
 * getter and setter.
 */
package com.lorletra.cache;

import java.io.Serializable;
import java.util.Date;

public class PhoneValidateCodeData implements Serializable {

	private String code;

	/**
	 * Starts at 1 for a freshly created instance; nothing in this class increments it, so the
	 * count changes only through setSendTimes.
	 */
	private Integer sendTimes = 1;

	private Date lockTime;
	private Date effectiveTime;
	private Date cacheExpireTime;

	/**
	 * Defaults to 3 and is only stored and returned here; no method in this class compares any
	 * count against it.
	 */
	private Integer limitCheckedTimes = 3;

	public Date getLockTime() {
		return lockTime;
	}

	public void setLockTime(Date lockTime) {
		this.lockTime = lockTime;
	}

	public Integer getLimitCheckedTimes() {
		return limitCheckedTimes;
	}

	public void setLimitCheckedTimes(Integer limitCheckedTimes) {
		this.limitCheckedTimes = limitCheckedTimes;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getSendTimes() {
		return sendTimes;
	}

	public void setSendTimes(Integer sendTimes) {
		this.sendTimes = sendTimes;
	}

	public Date getEffectiveTime() {
		return effectiveTime;
	}

	public void setEffectiveTime(Date effectiveTime) {
		this.effectiveTime = effectiveTime;
	}

	public Date getCacheExpireTime() {
		return cacheExpireTime;
	}

	public void setCacheExpireTime(Date cacheExpireTime) {
		this.cacheExpireTime = cacheExpireTime;
	}

}
