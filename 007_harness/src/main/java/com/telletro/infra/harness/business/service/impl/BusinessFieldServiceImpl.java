/*
 * Maintains the field definitions of a business function and keeps each active field's slot column
 * consistent with the whole set of active fields in that function. Create, update and enable all
 * follow the same path: load the function's other active fields, merge in the target, validate the
 * set, recompute slots for the whole set, reject two fields sharing one column, then persist only
 * the target's slot. When a field gives up a column, by being disabled or moved, that column is
 * nulled in the function's records. Marking a field as title demotes other active title fields,
 * and each public write runs in one transaction that rolls back on any exception.
 */
package com.telletro.infra.harness.business.service.impl;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.business.config.BusinessProperties;
import com.telletro.infra.harness.business.dto.BusinessFieldDto;
import com.telletro.infra.harness.business.dto.BusinessSlotUsageDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessSlot;
import com.telletro.infra.harness.business.enums.BusinessSourceType;
import com.telletro.infra.harness.business.mapper.BusinessFieldMapper;
import com.telletro.infra.harness.business.mapper.BusinessFunctionMapper;
import com.telletro.infra.harness.business.mapper.BusinessRecordMapper;
import com.telletro.infra.harness.business.service.IBusinessFieldService;
import com.telletro.infra.harness.business.support.BusinessFieldQueries;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.business.support.BusinessMetaValidator;
import com.telletro.infra.harness.business.support.BusinessRecordQueries;
import com.telletro.infra.harness.business.support.BusinessSlotAllocator;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * 业务字段元数据服务实现。
 * <p>
 * 维护功能下的字段定义，并按整套在用字段为其分配记录上的槽位列；
 * 字段让出槽位（停用或换槽）时，清理记录里该槽位列上的存量值。
 */
@Service
@Slf4j
public class BusinessFieldServiceImpl extends IBaseServiceImpl<BusinessFieldEntity, BusinessFieldMapper> implements IBusinessFieldService {

	/**
	 * Values stored in the deleted column: 0 marks an active field, 1 a disabled one; disabled
	 * fields are written with a null slot.
	 */
	private static final int ACTIVE = 0;
	private static final int DISABLED = 1;

	/**
	 * Decides whether the caller's org may see a row's org; a failed check is always reported as
	 * "does not exist" rather than as a permission error.
	 */
	@Autowired
	private OrgIsolationSupport orgIsolation;

	/**
	 * Supplies the per-function field limit that allocateSlots passes to requireFieldSet.
	 */
	@Autowired
	private BusinessProperties businessProperties;

	@Autowired
	private BusinessFunctionMapper businessFunctionMapper;

	@Autowired
	private BusinessRecordMapper businessRecordMapper;

	/**
	 * Delegates with USER_WRITTEN as the source, so callers that omit a source record the field as
	 * user written.
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public BusinessFieldEntity createField(BusinessFieldDto dto, Long orgId) {
		return createField(dto, orgId, BusinessSourceType.USER_WRITTEN);
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public BusinessFieldEntity createField(BusinessFieldDto dto, Long orgId, BusinessSourceType source) {
		Assert.notNull(source, "字段来源不能为空");
		Assert.notNull(dto, "字段信息不能为空");
		Assert.isTrue(OrgIsolationSupport.hasOrg(orgId), "未获取到当前账号的组织身份，无法确定业务字段的归属组织");
		// Throws IllegalArgumentException when the function is missing or belongs to an org the
		// caller cannot access.
		Long functionId = requireOwnedFunction(dto.getFunctionId(), orgId);

		// 同功能的在用字段：用于排序号与整套槽位分配
		List<BusinessFieldEntity> others = activeFieldsExcept(functionId, null);

		// The other active fields are loaded before this entity exists, so the new field is not
		// counted twice when it is merged in for allocation.
		BusinessFieldEntity entity = new BusinessFieldEntity();
		entity.setFunctionId(functionId);
		entity.setFieldCode(BusinessMetaValidator.requireCode(dto.getFieldCode(), "字段编码"));
		entity.setFieldName(BusinessMetaValidator.requireName(dto.getFieldName(), "字段名称"));
		entity.setFieldType(BusinessMetaValidator.requireFieldType(dto.getFieldType()).getCode());
		entity.setRequired(BusinessMetaValidator.toFlag(dto.getRequired()));
		entity.setListVisible(BusinessMetaValidator.toFlag(dto.getListVisible()));
		entity.setQueryable(BusinessMetaValidator.toFlag(dto.getQueryable()));
		entity.setOptionsJson(StrUtil.trimToNull(dto.getOptionsJson()));
		entity.setPattern(StrUtil.trimToNull(dto.getPattern()));
		entity.setMaxLength(dto.getMaxLength());
		entity.setDefaultValue(StrUtil.trimToNull(dto.getDefaultValue()));
		entity.setIsTitle(BusinessMetaValidator.toFlag(dto.getIsTitle()));
		entity.setDeleted(ACTIVE);
		entity.setSourceType(source.getCode());
		entity.setOrgId(orgId);
		// Without an explicit sort order the field is appended: others with sort orders 1, 3 and 7
		// give 8; a function with no active fields gives 1.
		entity.setSortOrder(dto.getSortOrder() == null ? nextSortOrder(others) : dto.getSortOrder());
		// 先校验字段形态，再分配槽位
		BusinessMetaValidator.requireFieldShape(entity);
		// The slot is whatever the whole-set allocation gives this field code, possibly null; no
		// other field's stored slot is rewritten here.
		entity.setSlot(allocateSlots(functionId, others, entity));

		// Saving first assigns the id that demoteOtherTitleFields needs to exclude this field from
		// the demotion.
		save(entity);
		// 本条为名称字段时，把同功能其它名称字段退回普通字段
		if (BusinessMetaValidator.isOn(entity.getIsTitle())) {
			demoteOtherTitleFields(functionId, entity.getId());
		}
		log.info("创建业务字段成功: id={}, functionId={}, fieldCode={}, slot={}, source={}, orgId={}",
				entity.getId(), functionId, entity.getFieldCode(), entity.getSlot(), source.getCode(), orgId);
		return entity;
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public BusinessFieldEntity updateField(BusinessFieldDto dto, Long orgId) {
		Assert.notNull(dto, "字段信息不能为空");
		Assert.hasText(dto.getId(), "字段 ID 不能为空");

		// A null, missing or inaccessible id all fail with the same "does not exist" error.
		BusinessFieldEntity entity = requireOwned(BusinessIdCodec.parse(dto.getId(), "字段 ID"), orgId);
		Long functionId = entity.getFunctionId();
		// 字段不能改挂到别的功能
		requireSameFunction(dto.getFunctionId(), entity);

		// The slot and code are captured before the DTO overwrites the entity, so the old column
		// can be cleared and both values logged afterwards.
		String heldSlot = entity.getSlot();
		String previousCode = entity.getFieldCode();
		entity.setFieldCode(BusinessMetaValidator.requireCode(dto.getFieldCode(), "字段编码"));
		entity.setFieldName(BusinessMetaValidator.requireName(dto.getFieldName(), "字段名称"));
		entity.setFieldType(BusinessMetaValidator.requireFieldType(dto.getFieldType()).getCode());
		entity.setRequired(BusinessMetaValidator.toFlag(dto.getRequired()));
		entity.setListVisible(BusinessMetaValidator.toFlag(dto.getListVisible()));
		entity.setQueryable(BusinessMetaValidator.toFlag(dto.getQueryable()));
		entity.setOptionsJson(StrUtil.trimToNull(dto.getOptionsJson()));
		entity.setPattern(StrUtil.trimToNull(dto.getPattern()));
		entity.setMaxLength(dto.getMaxLength());
		entity.setDefaultValue(StrUtil.trimToNull(dto.getDefaultValue()));
		entity.setIsTitle(BusinessMetaValidator.toFlag(dto.getIsTitle()));
		// A null sort order keeps the field's current position instead of appending it.
		if (dto.getSortOrder() != null) {
			entity.setSortOrder(dto.getSortOrder());
		}

		// 形态校验先于写库
		BusinessMetaValidator.requireFieldShape(entity);
		// 整套重新分配：改类型/改可搜索可能让字段换槽或失槽
		List<BusinessFieldEntity> others = activeFieldsExcept(functionId, entity.getId());
		boolean active = !BusinessMetaValidator.isOn(entity.getDeleted());
		entity.setSlot(active ? allocateSlots(functionId, others, entity) : null);

		// update(entity, wrapper) 默认只写非空字段，变为空的列需显式置 null
		updateShape(entity);
		if (active && BusinessMetaValidator.isOn(entity.getIsTitle())) {
			demoteOtherTitleFields(functionId, entity.getId());
		}

		// 字段换了槽位：清掉旧槽位列上的存量值
		if (heldSlot != null && !heldSlot.equals(entity.getSlot())) {
			clearSlotValues(functionId, heldSlot);
		}
		log.info("更新业务字段成功: id={}, functionId={}, fieldCode={}->{}, slot={}->{}, orgId={}",
				entity.getId(), functionId, previousCode, entity.getFieldCode(), heldSlot, entity.getSlot(), orgId);
		return entity;
	}

	@Override
	public List<BusinessFieldEntity> listFields(String functionId, boolean includeDisabled, Long orgId) {
		Long parsed = BusinessIdCodec.parseOrNull(functionId);
		// Unparseable ids and inaccessible functions both yield an empty list instead of an error.
		if (parsed == null) {
			return Collections.emptyList();
		}
		// 无权访问的功能按「无此功能」处理
		BusinessFunctionEntity function = businessFunctionMapper.selectById(parsed);
		if (function == null || !orgIsolation.canAccess(function.getOrgId(), orgId)) {
			return Collections.emptyList();
		}
		// 包含停用字段时，在用字段排在前面
		LambdaQueryWrapper<BusinessFieldEntity> w = includeDisabled
				? BusinessFieldQueries.includingDisabled().orderByAsc(BusinessFieldEntity::getDeleted)
				: BusinessFieldQueries.active();
		w.eq(BusinessFieldEntity::getFunctionId, parsed);
		w.orderByAsc(BusinessFieldEntity::getSortOrder);
		w.orderByAsc(BusinessFieldEntity::getId);
		return list(w);
	}

	@Override
	public List<BusinessSlotUsageDto> slotUsage(String functionId, Long orgId) {
		Long parsed = BusinessIdCodec.parseOrNull(functionId);
		if (parsed == null) {
			// Invalid or inaccessible functions still produce a row for every slot kind, each with
			// used 0.
			return usageOf(Map.of());
		}
		BusinessFunctionEntity function = businessFunctionMapper.selectById(parsed);
		if (function == null || !orgIsolation.canAccess(function.getOrgId(), orgId)) {
			return usageOf(Map.of());
		}
		// 按在用字段重新分配后统计槽位占用
		BusinessSlotAllocator.Result result = BusinessSlotAllocator.assign(specsOf(activeFieldsExcept(parsed, null)));
		return usageOf(result.usage());
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void disableField(String fieldId, Long orgId) {
		BusinessFieldEntity entity = requireOwned(BusinessIdCodec.parse(fieldId, "字段 ID"), orgId);
		// Disabling an already disabled field returns without writing, so repeat calls are
		// harmless.
		if (BusinessMetaValidator.isOn(entity.getDeleted())) {
			return;
		}
		// 名称字段不能直接停用
		Assert.isTrue(!BusinessMetaValidator.isOn(entity.getIsTitle()),
				"字段「" + entity.getFieldName() + "」是功能「" + functionName(entity.getFunctionId())
						+ "」的名称字段，不能直接停用。请先把名称字段改到另一个字段上（那会自动取消这一条的标记），再停用它");
		// 标记停用并显式置空槽位
		mapper.update(null, Wrappers.<BusinessFieldEntity>lambdaUpdate()
				.set(BusinessFieldEntity::getDeleted, DISABLED)
				.set(BusinessFieldEntity::getSlot, null)
				.set(BusinessFieldEntity::getUpdateTime, new Date())
				.eq(BaseEntity::getId, entity.getId()));
		// 清理记录里该槽位列的存量值
		clearSlotValues(entity.getFunctionId(), entity.getSlot());
		log.info("停用业务字段成功: id={}, functionId={}, fieldCode={}, releasedSlot={}, orgId={}",
				entity.getId(), entity.getFunctionId(), entity.getFieldCode(), entity.getSlot(), orgId);
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public BusinessFieldEntity enableField(String fieldId, Long orgId) {
		BusinessFieldEntity entity = requireOwned(BusinessIdCodec.parse(fieldId, "字段 ID"), orgId);
		// An active field is returned unchanged without reallocating.
		if (!BusinessMetaValidator.isOn(entity.getDeleted())) {
			return entity;
		}
		Long functionId = entity.getFunctionId();
		List<BusinessFieldEntity> others = activeFieldsExcept(functionId, entity.getId());
		// 恢复时重新校验形态并分配槽位
		BusinessMetaValidator.requireFieldShape(entity);
		boolean promoted = BusinessMetaValidator.isOn(entity.getIsTitle());
		entity.setDeleted(ACTIVE);
		// deleted is set to ACTIVE before allocation, so the field is merged as an active member
		// of the set.
		entity.setSlot(allocateSlots(functionId, others, entity));
		updateShape(entity);
		if (promoted) {
			demoteOtherTitleFields(functionId, entity.getId());
		}
		log.info("恢复业务字段成功: id={}, functionId={}, fieldCode={}, slot={}, orgId={}",
				entity.getId(), functionId, entity.getFieldCode(), entity.getSlot(), orgId);
		return entity;
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void reorderFields(String functionId, List<String> fieldIds, Long orgId) {
		Long parsedFunction = requireOwnedFunction(functionId, orgId);
		// Spring's Assert throws IllegalArgumentException for a null or empty list.
		Assert.notEmpty(fieldIds, "字段顺序不能为空：空列表只会把所有字段排成同一个序号");

		List<BusinessFieldEntity> actives = activeFieldsExcept(parsedFunction, null);
		// Active ids are compared in their text form from BusinessIdCodec.toText, so the submitted
		// ids must use that same form.
		Set<String> expected = new HashSet<>();
		for (BusinessFieldEntity f : actives) {
			expected.add(BusinessIdCodec.toText(f.getId()));
		}
		Set<String> given = new HashSet<>(fieldIds);
		// 重排必须恰好覆盖全部在用字段
		Assert.isTrue(expected.size() == given.size() && expected.containsAll(given),
				"字段顺序必须覆盖该功能当前全部 " + expected.size() + " 个在用字段（收到 " + given.size()
						+ " 个）。有字段刚被新增或停用，请刷新字段设计后再拖动");

		// Orders are assigned 1, 2, 3 by position: ids [c, a, b] give c=1, a=2, b=3. The
		// functionId condition makes an id from another function update no row.
		int order = 1;
		for (String rawId : fieldIds) {
			mapper.update(null, Wrappers.<BusinessFieldEntity>lambdaUpdate()
					.set(BusinessFieldEntity::getSortOrder, order++)
					.set(BaseEntity::getUpdateTime, new Date())
					.eq(BaseEntity::getId, BusinessIdCodec.parse(rawId, "字段 ID"))
					// 只更新本功能下的字段
					.eq(BusinessFieldEntity::getFunctionId, parsedFunction));
		}
		log.info("重排业务字段成功: functionId={}, count={}, orgId={}", parsedFunction, fieldIds.size(), orgId);
	}

	@Override
	public List<BusinessFieldType.Option> typeOptions() {
		// Delegates to BusinessFieldType.items(); no org or function filtering applies.
		return BusinessFieldType.items();
	}

	private BusinessFieldEntity requireOwned(Long fieldId, Long orgId) {
		// A null id skips the lookup and falls through to the same "does not exist" exception, so
		// callers cannot tell a missing field from one in another org.
		BusinessFieldEntity entity = fieldId == null ? null : getById(fieldId);
		if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
			throw new IllegalArgumentException("业务字段不存在");
		}
		return entity;
	}

	private Long requireOwnedFunction(String functionId, Long orgId) {
		// Blank text fails this check before parsing; unparseable text is left to
		// BusinessIdCodec.parse.
		Assert.hasText(functionId, "所属功能 ID 不能为空：字段必须挂在具体功能下，否则字段列表与槽位分配都不知道该按哪一批字段算");
		Long parsed = BusinessIdCodec.parse(functionId, "所属功能 ID");
		BusinessFunctionEntity function = businessFunctionMapper.selectById(parsed);
		if (function == null || !orgIsolation.canAccess(function.getOrgId(), orgId)) {
			throw new IllegalArgumentException("所属业务功能不存在");
		}
		return parsed;
	}

	/**
	 * 字段只认建模时挂接的原功能。
	 *
	 * @param requestedFunctionId
	 *            变更请求声明的目标功能
	 * @param entity
	 *            库里的字段
	 */
	private void requireSameFunction(String requestedFunctionId, BusinessFieldEntity entity) {
		String trimmed = StrUtil.trimToNull(requestedFunctionId);
		if (trimmed == null) {
			return; // 未指定功能时不校验
		}
		Long requested = BusinessIdCodec.parse(trimmed, "所属功能 ID");
		// The parsed request id is compared with equals on Long values, so only a different
		// function id is rejected.
		if (!requested.equals(entity.getFunctionId())) {
			throw new IllegalArgumentException("字段「" + entity.getFieldName()
					+ "」不能改挂到别的功能：存量记录里这一栏的值是按旧功能的类型说明存的，换过去之后没有任何一个功能解释得清它。"
					+ "要在新功能上要这个字段请重新定义一个");
		}
	}

	private String functionName(Long functionId) {
		// Used only in the disable error message; a missing function row shows its numeric id
		// instead of a name.
		BusinessFunctionEntity function = businessFunctionMapper.selectById(functionId);
		return function == null ? String.valueOf(functionId) : function.getFunctionName();
	}

	/**
	 * 把目标字段并入同功能的整套字段重新分配槽位，并校验完整性与上限。
	 *
	 * @param functionId
	 *            所属功能（只用于报错定位）
	 * @param others
	 *            同功能其它在用字段
	 * @param target
	 *            目标字段
	 */
	private String allocateSlots(Long functionId, List<BusinessFieldEntity> others, BusinessFieldEntity target) {
		// The caller's list is copied so adding the target does not alter it.
		List<BusinessFieldEntity> merged = new ArrayList<>(others);
		merged.add(target);
		// The merged set is checked against the configured per-function limit before any
		// allocation is attempted.
		BusinessMetaValidator.requireFieldSet(merged, businessProperties.getField().getMaxPerFunction());

		BusinessSlotAllocator.Result result = BusinessSlotAllocator.assign(specsOf(merged));
		// 同一槽位列不能被两个字段占用
		requireNoCollision(functionId, merged, result.slots());
		// The target's slot is looked up by its field code in the allocation result.
		return result.slotOf(target.getFieldCode());
	}

	/**
	 * 槽位零碰撞：同一物理槽只能对应一个字段编码。
	 *
	 * @param functionId
	 *            所属功能（仅用于报错定位）
	 * @param merged
	 *            整套字段
	 * @param slots
	 *            整套重新分配的结果
	 */
	private void requireNoCollision(Long functionId, List<BusinessFieldEntity> merged, Map<String, String> slots) {
		// LinkedHashMap plus putIfAbsent keeps the first field seen for each column, in merged
		// order.
		Map<String, String> byColumn = new LinkedHashMap<>();
		for (BusinessFieldEntity field : merged) {
			String column = slots.get(field.getFieldCode());
			// Fields that received no column cannot collide and are skipped.
			if (column == null) {
				continue;
			}
			// Example: a and b both map to column S; a is stored first, then putIfAbsent returns a
			// for b and the error names a and b.
			String holder = byColumn.putIfAbsent(column, field.getFieldCode());
			if (holder != null) {
				throw new IllegalArgumentException("功能(ID " + functionId + ")的元数据里字段「" + holder
						+ "」与「" + field.getFieldCode() + "」都占着同一个搜索列 " + column
						+ "。请分别重新保存这两个字段（保存会重新分配槽位），或先取消其中一个的「可搜索」");
			}
		}
	}

	private List<BusinessSlotAllocator.Spec> specsOf(List<BusinessFieldEntity> fields) {
		// One spec per field, in the input list's order, carrying code, name, parsed type, the
		// queryable flag and the current slot.
		List<BusinessSlotAllocator.Spec> specs = new ArrayList<>(fields.size());
		for (BusinessFieldEntity field : fields) {
			specs.add(new BusinessSlotAllocator.Spec(field.getFieldCode(), field.getFieldName(),
					BusinessFieldType.of(field.getFieldType()), BusinessMetaValidator.isOn(field.getQueryable()),
					// 当前已占的槽位
					field.getSlot()));
		}
		return specs;
	}

	private List<BusinessSlotUsageDto> usageOf(Map<BusinessSlot.Kind, Integer> usage) {
		List<BusinessSlotUsageDto> list = new ArrayList<>();
		// One DTO per slot kind in enum order, skipping NONE; kinds absent from the usage map are
		// reported with used 0.
		for (BusinessSlot.Kind kind : BusinessSlot.Kind.values()) {
			if (kind == BusinessSlot.Kind.NONE) {
				continue;
			}
			BusinessSlotUsageDto dto = new BusinessSlotUsageDto();
			dto.setKind(kind.name());
			dto.setKindLabel(kind.getLabel());
			dto.setCapacity(BusinessSlot.capacity(kind));
			dto.setUsed(usage.getOrDefault(kind, 0));
			list.add(dto);
		}
		return list;
	}

	/**
	 * 字段让出槽位后，把本功能记录在该槽位列上的值置空。
	 *
	 * @param functionId
	 *            所属功能
	 * @param slotColumn
	 *            让出的槽位物理列名（无效槽位直接忽略）
	 */
	private void clearSlotValues(Long functionId, String slotColumn) {
		// When BusinessSlot.of yields null (including a null column from a field that held no
		// slot) the method returns without touching any record.
		BusinessSlot slot = BusinessSlot.of(slotColumn);
		if (slot == null) {
			return;
		}
		// The slot's getter names the column in the set clause; the filter is the live-update
		// wrapper narrowed to this function.
		int cleared = businessRecordMapper.update(null, BusinessRecordQueries.liveUpdate()
				.eq(BusinessRecordEntity::getFunctionId, functionId)
				.set(slot.getGetter(), null));
		// The affected row count is logged only when at least one record actually changed.
		if (cleared > 0) {
			log.info("清理让出的槽位派生值: functionId={}, slot={}, rows={}", functionId, slotColumn, cleared);
		}
	}

	/**
	 * 持久化字段定义。update(entity, wrapper) 不写 null 值，
	 * 槽位、校验规则、最大长度、默认值与选项变为空时需显式置空。
	 *
	 * @param entity
	 *            即将持久化的字段实体
	 */
	private void updateShape(BusinessFieldEntity entity) {
		// update(entity, w) writes the entity's non-null properties; the wrapper adds explicit
		// null sets only for the properties that are null. Example: a pattern changed from a value
		// to null gets pattern = null here, which the entity alone would never write.
		LambdaUpdateWrapper<BusinessFieldEntity> w = Wrappers.<BusinessFieldEntity>lambdaUpdate()
				.eq(BaseEntity::getId, entity.getId());
		if (entity.getSlot() == null) {
			w.set(BusinessFieldEntity::getSlot, null);
		}
		if (entity.getPattern() == null) {
			w.set(BusinessFieldEntity::getPattern, null);
		}
		if (entity.getMaxLength() == null) {
			w.set(BusinessFieldEntity::getMaxLength, null);
		}
		if (entity.getDefaultValue() == null) {
			w.set(BusinessFieldEntity::getDefaultValue, null);
		}
		if (entity.getOptionsJson() == null) {
			w.set(BusinessFieldEntity::getOptionsJson, null);
		}
		update(entity, w);
	}

	/**
	 * 把同功能其它在用的名称字段改回普通字段。
	 *
	 * @param functionId
	 *            所属功能
	 * @param keepId
	 *            仍为名称字段的本条
	 */
	private void demoteOtherTitleFields(Long functionId, Long keepId) {
		// Only active rows of the same function flagged 1 are changed; disabled title fields and
		// the kept id are left as they are.
		mapper.update(null, Wrappers.<BusinessFieldEntity>lambdaUpdate()
				.set(BusinessFieldEntity::getIsTitle, 0)
				.set(BaseEntity::getUpdateTime, new Date())
				.eq(BusinessFieldEntity::getFunctionId, functionId)
				.eq(BusinessFieldEntity::getIsTitle, 1)
				.eq(BusinessFieldEntity::getDeleted, ACTIVE)
				.ne(BaseEntity::getId, keepId));
	}

	/**
	 * A null excludeId returns the whole active set; the ordering matches listFields so sort-order
	 * defaults and allocation see fields in a stable order.
	 */
	private List<BusinessFieldEntity> activeFieldsExcept(Long functionId, Long excludeId) {
		// 同功能的在用字段，按排序号与 ID 排序，可排除一条
		LambdaQueryWrapper<BusinessFieldEntity> w = BusinessFieldQueries.active()
				.eq(BusinessFieldEntity::getFunctionId, functionId);
		if (excludeId != null) {
			w.ne(BaseEntity::getId, excludeId);
		}
		w.orderByAsc(BusinessFieldEntity::getSortOrder);
		w.orderByAsc(BaseEntity::getId);
		return list(w);
	}

	/**
	 * Null sort orders are ignored: values 2, null and 5 give 6, and an empty list gives 1.
	 */
	private int nextSortOrder(List<BusinessFieldEntity> actives) {
		int max = 0;
		for (BusinessFieldEntity f : actives) {
			if (f.getSortOrder() != null && f.getSortOrder() > max) {
				max = f.getSortOrder();
			}
		}
		return max + 1;
	}
}
