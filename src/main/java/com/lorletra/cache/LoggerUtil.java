package com.lorletra.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误日志工具类
 * 
 */
public class LoggerUtil {

	/**
	 * 日志
	 */
	private static Logger logger = LoggerFactory.getLogger(LoggerUtil.class);

	/**
	 * 记录异常, 带堆栈信息
	 * @param e 异常
	 */
	public static void error(Exception e) {
		// Passing the exception as the last argument makes SLF4J log its stack trace; getMessage
		// may be null.
		logger.error(e.getMessage(), e);
	}

	/**
	 * 记录错误信息
	 * @param message 错误信息
	 */
	public static void error(String message) {
		logger.error(message);
	}

}
