/*
 * Lists the kinds of business operation that a log record can be tagged with.
 */
package com.telletro.infra.common.web.log.enums;

/**
 * 业务操作类型
 *
 */
public enum BusinessType {

	/**
	 * 其它
	 */
	OTHER,

	/**
	 * SEARCH is declared second, so its ordinal is 1.
	 */
	SEARCH,

	/**
	 * 新增
	 */
	INSERT,

	/**
	 * 修改
	 */
	UPDATE,

	/**
	 * 删除
	 */
	DELETE,

	/**
	 * 授权
	 */
	GRANT,

	/**
	 * 导出
	 */
	EXPORT,

	/**
	 * 导入
	 */
	IMPORT,

	/**
	 * 强退
	 */
	FORCE,

	/**
	 * 生成代码
	 */
	GENCODE,

	/**
	 * 清空数据
	 */
	CLEAN,
}
