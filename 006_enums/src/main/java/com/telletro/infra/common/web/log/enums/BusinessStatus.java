package com.telletro.infra.common.web.log.enums;

/**
 * 操作状态
 *
 */
public enum BusinessStatus {

	/**
	 * 成功
	 */
	SUCCESS,

	/**
	 * 失败
	 */
	FAIL,
}
