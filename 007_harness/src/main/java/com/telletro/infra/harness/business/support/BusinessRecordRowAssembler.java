/*
 * Turns stored business records into row DTOs for the detail and list views. Both paths batch-load
 * function and group names filtered by org access, then build the shared fields in baseRow. The
 * list path reads list-visible fields from slot columns or data_json. The detail path reads every
 * field from data_json, live fields before deleted ones. Nothing is written back.
 */
package com.telletro.infra.harness.business.support;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.business.dto.BusinessRecordRowDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessFunctionKind;
import com.telletro.infra.harness.business.enums.BusinessRecordSource;
import com.telletro.infra.harness.business.enums.BusinessSlot;
import com.telletro.infra.harness.business.mapper.BusinessFunctionMapper;
import com.telletro.infra.harness.business.mapper.BusinessGroupMapper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 业务记录行装配：把落库的 {@link BusinessRecordEntity} 拼成前端需要的 {@link BusinessRecordRowDto}。
 *
 * <p>两个入口共用同一套关联补全（分组 / 功能名）与列值取值：
 * <ul>
 *   <li>{@link #detailRow(BusinessRecordEntity, BusinessFunctionEntity, List, Long)}：详情页——单行、
 *       由调用方传入当前功能；</li>
 *   <li>{@link #toRows(List, List, Long)}：列表——批量按主键查回功能再补名，规避 N+1。</li>
 * </ul>
 *
 * <p>无状态、所有方法只读，不做任何写入。
 */
@Slf4j
@Component
public class BusinessRecordRowAssembler {

	@Autowired
	private OrgIsolationSupport orgIsolation;

	@Autowired
	private BusinessSlotResolver slotResolver;

	@Autowired
	private BusinessFunctionMapper businessFunctionMapper;

	@Autowired
	private BusinessGroupMapper businessGroupMapper;

	/**
	 * 该字段集是否含必须从 {@code data_json} 取值的列——列表据此决定是否回传大字段 {@code data_json}。
	 * <p>列表可见且没有槽位的字段只能从 {@code data_json} 取值。
	 */
	public boolean needDataJson(List<BusinessFieldEntity> fields) {
		// A null field list means toRows fills no values, so data_json is not needed.
		if (fields == null) {
			return false;
		}
		// One list-visible field without a slot is enough to return true, because toRows must read
		// that field from data_json.
		return fields.stream()
				.anyMatch(field -> BusinessMetaValidator.isOn(field.getListVisible())
						&& slotResolver.slotOrNull(field) == null);
	}

	/** 详情单行：携带正文 {@code content} 与调用方已解析好的功能。 */
	public BusinessRecordRowDto detailRow(BusinessRecordEntity entity, BusinessFunctionEntity function,
			List<BusinessFieldEntity> allFields, Long orgId) {
		// The name map is keyed by the function's group ID, but baseRow looks it up by the
		// record's group ID. A name therefore shows only when the two match and the group is
		// accessible. A null function yields no group name.
		Map<Long, String> groupNames = groupNamesOf(function == null ? List.of() : List.of(function), orgId);
		BusinessRecordRowDto row = baseRow(entity, function, groupNames);
		row.setContent(entity.getContent());
		row.setHasContent(StrUtil.isNotBlank(entity.getContent()));
		fillDetailValues(row, allFields, entity.getDataJson());
		return row;
	}

	/**
	 * 批量组装列表：本批用到的功能按主键一次查回，再补分组名；每行仅带列表可见字段的值。
	 * <p>有槽位的字段从实体槽位直读（日期按字段类型格式化），无槽位的字段从 {@code data_json} 按编码取值。
	 *
	 * @param fields 列字段；为 null 时不填值
	 */
	public List<BusinessRecordRowDto> toRows(List<BusinessRecordEntity> records,
			List<BusinessFieldEntity> fields, Long orgId) {
		// records must not be null. An empty list returns before any mapper is called.
		if (records.isEmpty()) {
			return Collections.emptyList();
		}
		Map<Long, BusinessFunctionEntity> functions = functionsOf(records, orgId);
		Map<Long, String> groupNames = groupNamesOf(functions.values(), orgId);
		List<BusinessRecordRowDto> rows = new ArrayList<>(records.size());
		for (BusinessRecordEntity entity : records) {
			// A missing or cross-org function leaves function null, so the row carries no function
			// name, kind or kind label.
			BusinessFunctionEntity function = functions.get(entity.getFunctionId());
			BusinessRecordRowDto row = baseRow(entity, function, groupNames);
			// 列表不报"有无正文"
			row.setHasContent(null);
			if (fields != null) {
				// Parsed once per record and reused for every field of that row.
				JSONObject values = BusinessMetaValidator.requireDataJson(entity.getDataJson());
				for (BusinessFieldEntity field : fields) {
					if (!BusinessMetaValidator.isOn(field.getListVisible())) {
						continue;
					}
					BusinessSlot slot = slotResolver.slotOrNull(field);
					Object value = slot == null
							? values.get(field.getFieldCode())
							: displayValue(field, slot.getGetter().apply(entity));
					// Null values are left out of the map rather than stored as null.
					if (value != null) {
						row.getValues().put(field.getFieldCode(), value);
					}
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/** 构造行基底：标识 / 编号 / 归属 / 分组名 / 功能维度 / 来源。values 与 hasContent 由调用方填。 */
	private BusinessRecordRowDto baseRow(BusinessRecordEntity entity, BusinessFunctionEntity function,
			Map<Long, String> groupNames) {
		BusinessRecordRowDto row = new BusinessRecordRowDto();
		row.setId(BusinessIdCodec.toText(entity.getId()));
		row.setRecordNo(entity.getRecordNo());
		row.setFunctionId(BusinessIdCodec.toText(entity.getFunctionId()));
		row.setGroupId(BusinessIdCodec.toText(entity.getGroupId()));
		// A group ID absent from the map, whether not found or cross-org, gives a null group name.
		row.setGroupName(groupNames.get(entity.getGroupId()));
		if (function != null) {
			row.setFunctionName(function.getFunctionName());
			row.setKind(function.getKind());
			row.setKindLabel(BusinessFunctionKind.labelOf(function.getKind()));
		}
		row.setTitle(entity.getTitle());
		row.setSourceType(entity.getSourceType());
		row.setSourceLabel(BusinessRecordSource.labelOf(entity.getSourceType()));
		row.setOwnerUserId(entity.getOwnerUserId());
		row.setStorageId(BusinessIdCodec.toText(entity.getStorageId()));
		row.setFileName(entity.getFileName());
		row.setFileSize(entity.getFileSize());
		row.setMimeType(entity.getMimeType());
		row.setAddTime(entity.getAddTime());
		row.setUpdateTime(entity.getUpdateTime());
		return row;
	}

	/**
	 * 槽位值 → 列表展示值。时间槽位是 {@link java.util.Date}，按系统默认时区格式化：
	 * date 字段 → {@code yyyy-MM-dd}，其它 → {@code yyyy-MM-dd HH:mm:ss}。非时间槽位原样返回。
	 */
	private Object displayValue(BusinessFieldEntity field, Object fromSlot) {
		if (fromSlot instanceof Date date) {
			// Conversion uses the JVM default time zone, so the same stored instant can render
			// differently on servers set to different zones.
			ZonedDateTime at = date.toInstant().atZone(ZoneId.systemDefault());
			// Only the DATE field type gets the day-only format. Any other result of of() falls
			// through to the seconds format.
			BusinessFieldType type = BusinessFieldType.of(field.getFieldType());
			return type == BusinessFieldType.DATE
					? BusinessRecordValues.DAY_FORMAT.format(at.toLocalDate())
					: BusinessRecordValues.SECOND_FORMAT.format(at.toLocalDateTime());
		}
		return fromSlot;
	}

	/** 填详情页字段值：先按字段列表顺序填未删除字段，再补上已删除字段中编码未出现过的值。 */
	public void fillDetailValues(BusinessRecordRowDto row, List<BusinessFieldEntity> allFields, String dataJson) {
		JSONObject values = BusinessMetaValidator.requireDataJson(dataJson);
		Set<String> filled = new LinkedHashSet<>();
		for (BusinessFieldEntity field : allFields) {
			if (BusinessMetaValidator.isOn(field.getDeleted())) {
				continue;
			}
			Object value = values.get(field.getFieldCode());
			if (value != null) {
				row.getValues().put(field.getFieldCode(), value);
			}
			// A live field's code is recorded even when it has no value, so a deleted field with
			// the same code cannot fill that slot afterwards.
			filled.add(field.getFieldCode());
		}
		for (BusinessFieldEntity field : allFields) {
			// Example: given a live field "price" and deleted fields "price" and "old_note", only
			// old_note's value is added in this pass.
			if (!BusinessMetaValidator.isOn(field.getDeleted()) || filled.contains(field.getFieldCode())) {
				continue;
			}
			Object value = values.get(field.getFieldCode());
			if (value != null) {
				row.getValues().put(field.getFieldCode(), value);
			}
		}
	}

	/** 批量查本批记录用到的功能（跳过缺失 id，过滤跨 org），供行尾补功能名 / 类型。 */
	private Map<Long, BusinessFunctionEntity> functionsOf(List<BusinessRecordEntity> records, Long orgId) {
		// The set removes duplicate function IDs, so each function is fetched once however many
		// records share it.
		Set<Long> ids = new LinkedHashSet<>();
		for (BusinessRecordEntity record : records) {
			if (record.getFunctionId() != null) {
				ids.add(record.getFunctionId());
			}
		}
		Map<Long, BusinessFunctionEntity> functions = new LinkedHashMap<>();
		if (ids.isEmpty()) {
			return functions;
		}
		// One batch select for the whole page avoids a query per record. IDs that are not found,
		// or that fail the org check, are simply absent from the map.
		for (BusinessFunctionEntity function : businessFunctionMapper.selectBatchIds(ids)) {
			if (orgIsolation.canAccess(function.getOrgId(), orgId)) {
				functions.put(function.getId(), function);
			}
		}
		return functions;
	}

	/** 把一批功能涉及的分组主键一次查回名字（过滤跨 org）。 */
	private Map<Long, String> groupNamesOf(Collection<BusinessFunctionEntity> functions, Long orgId) {
		Set<Long> ids = new LinkedHashSet<>();
		for (BusinessFunctionEntity function : functions) {
			if (function.getGroupId() != null) {
				ids.add(function.getGroupId());
			}
		}
		Map<Long, String> names = new LinkedHashMap<>();
		if (ids.isEmpty()) {
			return names;
		}
		// Same batch-and-filter pattern as functionsOf, for the functions' groups.
		for (BusinessGroupEntity group : businessGroupMapper.selectBatchIds(ids)) {
			if (orgIsolation.canAccess(group.getOrgId(), orgId)) {
				names.put(group.getId(), group.getGroupName());
			}
		}
		return names;
	}

}
