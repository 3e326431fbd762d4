package com.telletro.infra.common.web.log.enums;

/**
 * 操作人类别
 *
 */
public enum OperatorType {

	/**
	 * 其它
	 */
	OTHER,

	/**
	 * 后台用户
	 */
	MANAGE,

	/**
	 * 手机端用户
	 */
	MOBILE;
}
