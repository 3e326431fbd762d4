/*
 * Derives values when a record is created: a record number built from the function code, a title
 * taken from the function's designated name field, and slot column values for queryable fields. It
 * also maps the content mode to a display label. The slot resolver ties each queryable field to
 * its slot, and the date formats here are reused by the row assembler for display.
 */
package com.telletro.infra.harness.business.support;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.enums.BusinessSlot;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 业务记录值处理：创建期的派生——编号生成、标题取值、槽位值组装。
 *
 * <p>标题语义：标题 = 功能字段设计里被设为{@code 名称字段}的那个字段的值，长度上限 255。
 * 没有名称字段 → 拒绝建档；名称字段为空 → 兜底用编号。
 */
@Slf4j
@Component
public class BusinessRecordValues {

	/** 编号日期段格式。 */
	private static final DateTimeFormatter NO_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	/** 编号前缀。 */
	private static final String RECORD_NO_PREFIX = "BR";

	/** 编号里编码段的最大长度（超出截断）。 */
	private static final int NO_CODE_MAX = 20;

	// ---- 槽位直读列的对外展示格式 ----
	/** date 槽位 → {@code yyyy-MM-dd}。 */
	public static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/** dateTime 槽位 → {@code yyyy-MM-dd HH:mm:ss}。 */
	public static final DateTimeFormatter SECOND_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** 标题长度上限。 */
	private static final int TITLE_MAX = 255;

	@Autowired
	private BusinessSlotResolver slotResolver;

	/** 载体编码→标签；未知编码原样返回。 */
	public String carrierLabel(String contentMode) {
		// Null is trimmed to empty and falls to the default branch, which returns the original
		// argument, so null input gives null.
		return switch (StrUtil.trimToEmpty(contentMode)) {
			case "ATTACHMENT" -> "附件";
			case "INLINE" -> "正文";
			case "BOTH" -> "附件与正文";
			default -> contentMode;
		};
	}

	/** 生成 {@code BR + yyyyMMdd + _{编码截取}_{雪花}}；编码为空回退 {@code fn} 占位段。 */
	public String generateRecordNo(BusinessFunctionEntity function) {
		// Example: the 30-character code "purchase_request_approval_flow" is cut to
		// "purchase_request_app", giving BR, the local date, "_purchase_request_app_" and a
		// snowflake ID. A blank code becomes "fn".
		String code = StrUtil.blankToDefault(function.getFunctionCode(), "fn");
		String segment = code.length() > NO_CODE_MAX ? code.substring(0, NO_CODE_MAX) : code;
		return RECORD_NO_PREFIX + LocalDate.now().format(NO_DATE) + "_" + segment + "_"
				+ IdUtil.getSnowflakeNextIdStr();
	}

	/**
	 * 解析标题：取设计中勾定{@code 名称字段}的字段值。
	 *
	 * @throws IllegalArgumentException 功能没有名称字段
	 */
	public String resolveTitle(BusinessFunctionEntity function, String recordNo, List<BusinessFieldEntity> fields,
			JSONObject values) {
		// If several fields are flagged as the title, only the first in list order is used.
		BusinessFieldEntity titleField = fields.stream()
				.filter(f -> BusinessMetaValidator.isOn(f.getIsTitle()))
				.findFirst()
				.orElse(null);
		if (titleField == null) {
			throw new IllegalArgumentException("功能「" + function.getFunctionName()
					+ "」没有指定名称字段，无法生成列表里那一列。请到字段设计里把某一个字段设为「名称字段」");
		}
		Object raw = values.get(titleField.getFieldCode());
		// Any value type is turned into text with String.valueOf. A whitespace-only value counts
		// as empty.
		String text = raw == null ? null : StrUtil.trimToNull(String.valueOf(raw));
		if (text == null) {
			// 名称字段未填时用编号作标题
			return recordNo;
		}
		// Length is counted in Java chars, and a value over 255 is rejected with this message
		// rather than truncated.
		Assert.isTrue(text.length() <= TITLE_MAX,
				"字段「" + titleField.getFieldName() + "」的值有 " + text.length() + " 字，超过标题列的 "
						+ TITLE_MAX + " 字上限。请把名称字段换成更短的那个（列表与关键字搜索都用它，长值截断后搜不出来）");
		return text;
	}

	/**
	 * 组装落库槽位值：可查询字段按其槽位的值型转换后，以槽位为键放入结果。
	 */
	public Map<BusinessSlot, Object> slotValues(List<BusinessFieldEntity> fields, JSONObject values) {
		Map<BusinessSlot, Object> result = new LinkedHashMap<>();
		for (BusinessFieldEntity field : fields) {
			if (!BusinessMetaValidator.isOn(field.getQueryable())) {
				continue;
			}
			// The data_json value, possibly null, goes through the slot kind's cast before being
			// keyed by slot. If two fields resolve to the same slot, the later one overwrites the
			// earlier.
			BusinessSlot slot = slotResolver.require(field).slot();
			result.put(slot, slot.getKind().cast(values.get(field.getFieldCode())));
		}
		return result;
	}

}
