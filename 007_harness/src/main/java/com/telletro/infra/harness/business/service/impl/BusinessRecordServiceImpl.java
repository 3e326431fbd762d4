/*
 * Saves, lists, reads, soft-deletes and reindexes business records, each tied to one business
 * function and scoped to an organization. writeRecord either loads an existing row by recordNo or
 * creates one. It checks that the function is writable and still has active fields, validates
 * dataJson and the attachment/content carrier, then copies field values into typed slot columns on
 * the row. pageRecords turns optional filters (function, field filters on slot columns, group
 * subtree, kind, keyword, time range, source, owner, org) into one MyBatis-Plus query and hands
 * the page to the row assembler. rebuildSlots walks a function's rows in id order and rewrites
 * every slot column from dataJson. Every lookup goes through OrgIsolationSupport, and a row or
 * function the caller cannot see is reported exactly like a missing one.
 */
package com.telletro.infra.harness.business.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.enums.HasDeleteEnums;
import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.business.config.BusinessProperties;
import com.telletro.infra.harness.business.dto.BusinessFieldFilterDto;
import com.telletro.infra.harness.business.dto.BusinessRecordDto;
import com.telletro.infra.harness.business.dto.BusinessRecordQueryDto;
import com.telletro.infra.harness.business.dto.BusinessRecordRowDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessFunctionKind;
import com.telletro.infra.harness.business.enums.BusinessRecordSource;
import com.telletro.infra.harness.business.enums.BusinessSlot;
import com.telletro.infra.harness.business.mapper.BusinessFieldMapper;
import com.telletro.infra.harness.business.mapper.BusinessFunctionMapper;
import com.telletro.infra.harness.business.mapper.BusinessRecordMapper;
import com.telletro.infra.harness.business.service.IBusinessFunctionService;
import com.telletro.infra.harness.business.service.IBusinessRecordService;
import com.telletro.infra.harness.business.support.BusinessFieldQueries;
import com.telletro.infra.harness.business.support.BusinessGroupScope;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.business.support.BusinessMetaValidator;
import com.telletro.infra.harness.business.support.BusinessRecordQueries;
import com.telletro.infra.harness.business.support.BusinessRecordRowAssembler;
import com.telletro.infra.harness.business.support.BusinessRecordValues;
import com.telletro.infra.harness.business.support.BusinessSlotResolver;
import com.telletro.infra.harness.copilot.tools.sandbox.SandboxFileSupport;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Holds no mutable state of its own; every method works only through the injected collaborators
 * and the inherited mapper, so calls can run concurrently and each write is bounded by its own
 * transaction.
 */
@Slf4j
@Service
public class BusinessRecordServiceImpl extends IBaseServiceImpl<BusinessRecordEntity, BusinessRecordMapper>
        implements IBusinessRecordService {

    /** 重建槽位列一批捞多少行 */
    private static final int REBUILD_BATCH = 500;

    // ===================== 排序：内建排序键 =====================
    private static final String ORDER_ADD_TIME = "add_time";
    /**
     * Together with add_time, these are the only sort keys matched before field codes are tried;
     * applyOrder lower-cases the request key first, so "UPDATE_TIME" also matches here.
     */
    private static final String ORDER_UPDATE_TIME = "update_time";
    private static final String ORDER_TITLE = "title";

    /**
     * Answers three separate questions used below: whether isolation is enabled at all, whether a
     * query may run for the given orgId, and whether a row's orgId is visible to the caller's
     * orgId.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * Supplies the page-size default and cap used by clampPageSize and the global per-function
     * record limit used by requireWithinRecordLimit.
     */
    @Autowired
    private BusinessProperties businessProperties;

    /** 写入等可变操作经门面取功能并校验可写 */
    @Autowired
    private IBusinessFunctionService businessFunctionService;

    /**
     * Queried directly, either for active fields only (activeFields) or including disabled ones
     * (getDetail).
     */
    @Autowired
    private BusinessFieldMapper businessFieldMapper;

    /** 功能只读直查 */
    @Autowired
    private BusinessFunctionMapper businessFunctionMapper;

    /**
     * Expands a group id into that group plus all its child groups for list filtering; a null
     * result means no group filter.
     */
    @Autowired
    private BusinessGroupScope businessGroupScope;

    /**
     * Maps a field to its slot column, used by field filters, field-code sorting and rebuildSlots.
     */
    @Autowired
    private BusinessSlotResolver slotResolver;

    /**
     * Generates record numbers and titles and computes the slot-column values from validated
     * dataJson.
     */
    @Autowired
    private BusinessRecordValues recordValues;

    /**
     * Turns entities into row DTOs and decides whether the list query must select the dataJson
     * column.
     */
    @Autowired
    private BusinessRecordRowAssembler rowAssembler;

    // ===================== 写入 =====================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BusinessRecordEntity writeRecord(BusinessRecordDto dto, BusinessRecordSource source,
                                            Long orgId, String accountId) {
        // Delegates with a null agentTaskId, so rows created through this overload carry no agent
        // task id.
        return writeRecord(dto, source, orgId, accountId, null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BusinessRecordEntity writeRecord(BusinessRecordDto dto, BusinessRecordSource source,
                                            Long orgId, String accountId, String agentTaskId) {
        // Spring's Assert throws IllegalArgumentException, and the transaction rolls back on any
        // exception, so a failed check anywhere in this method leaves neither the row nor its slot
        // columns half-written.
        Assert.notNull(dto, "记录内容不能为空");
        Assert.notNull(source, "写入通道必须声明来源：来源由「谁写的」决定，不是一个可以被传入的值");
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId),
                "未获取到当前账号的组织身份，不能写入业务记录（没有归属组织的行按隔离口径谁也查不到，包括你自己）");
        Assert.hasText(accountId, "未获取到当前账号身份，不能写入业务记录：owner_user_id 是「只看我录的」"
                + "与事后追溯的唯一依据，留空就没有人能为这一行负责");

        // A blank or whitespace-only recordNo means create. A non-blank one must name a live
        // record visible to orgId; otherwise requireOwned throws "not found" instead of creating a
        // new row under that number.
        String recordNo = StrUtil.trimToNull(dto.getRecordNo());
        BusinessRecordEntity existing = recordNo == null ? null : requireOwned(recordNo, orgId);
        boolean creating = existing == null;

        // On create the function comes from the body and resolveTargetFunction has already checked
        // writability. On update it comes from the stored row, so this second check is the one
        // that blocks edits under a function that is no longer writable.
        BusinessFunctionEntity function = resolveTargetFunction(dto, existing, orgId);
        businessFunctionService.requireWritableFunction(function.getId(), orgId);

        // Only active fields count. An update to an old record is therefore rejected too once
        // every field of its function has been disabled.
        List<BusinessFieldEntity> fields = activeFields(function.getId());
        Assert.notEmpty(fields, "功能「" + function.getFunctionName()
                + "」现在没有任何采集字段，不能录入数据。请先到字段设计里定义字段（该功能此前发布过，说明字段刚被停用）");

        JSONObject values = BusinessMetaValidator.requireDataJson(dto.getDataJson());
        BusinessMetaValidator.requireValues(fields, values, true);
        requireCarrier(dto, function); // 载体卫士：附件/正文只有在功能载体要求时才收

        // An update mutates the loaded row. Record number, function, org, owner, source and
        // agentTaskId are set only on creation, so an edit by another account or through another
        // channel keeps the original owner and source.
        BusinessRecordEntity entity = creating ? new BusinessRecordEntity() : existing;
        if (creating) {
            entity.setRecordNo(recordValues.generateRecordNo(function));
            entity.setFunctionId(function.getId());
            entity.setOrgId(orgId);
            entity.setOwnerUserId(accountId);
            entity.setSourceType(source.getCode());
            entity.setAgentTaskId(StrUtil.trimToNull(agentTaskId));
        }
        // Copied again on every write, so an edited record moves to whatever group its function is
        // in now.
        entity.setGroupId(function.getGroupId());
        entity.setDataJson(values.toString());
        // Runs after the record number is set because resolveTitle receives it; on create that is
        // the number just generated.
        entity.setTitle(recordValues.resolveTitle(function, entity.getRecordNo(), fields, values));
        // Carrier columns are replaced on every write, not merged: an update whose body carries no
        // file or content clears them, and saveShape makes that stick by explicitly setting them
        // to null.
        entity.setStorageId(BusinessIdCodec.parseOrNull(dto.getStorageId()));
        entity.setFileName(StrUtil.trimToNull(dto.getFileName()));
        entity.setFileSize(dto.getFileSize());
        // The MIME type is never taken from the request; it is derived from the stored file name
        // alone and is null when there is no file name.
        entity.setMimeType(entity.getFileName() == null
                ? null
                : SandboxFileSupport.guessMimeType(entity.getFileName()));
        entity.setContent(dto.getContent());

        // Computed once before the branch so create and update store the same field-to-slot
        // mapping.
        Map<BusinessSlot, Object> slotValues = recordValues.slotValues(fields, values);
        if (creating) {
            // The limit is checked only on creation, so editing an existing record never fails on
            // the record count.
            requireWithinRecordLimit(function, orgId); // 写入口径：删掉的不占名额，删了可以立刻补录
            // Only slots present in the map are set; on a fresh entity the remaining slot
            // properties stay unset.
            slotValues.forEach((slot, value) -> slot.write(entity, value)); // 新行：槽位随插入一次写齐
            save(entity);
        } else {
            // Goes through the full-width update so slots whose field stopped producing a value
            // are cleared rather than keeping an old value.
            saveShape(entity, slotValues);              // 原地更新：一条 UPDATE 把全宽写齐，旧值不会残留
        }
        log.info("保存业务记录成功: recordNo={}, functionId={}, source={}, mode={}, orgId={}",
                entity.getRecordNo(), function.getId(), entity.getSourceType(),
                creating ? "create" : "update", orgId);
        // After an update the returned entity's slot properties are null, because saveShape clears
        // them before writing through the wrapper; the database holds the real slot values.
        return entity;
    }

    /**
     * 原地更新的全宽写入：整行槽位一把写齐（旧值没对应 → null）。
     */
    private void saveShape(BusinessRecordEntity entity, Map<BusinessSlot, Object> slotValues) {
        // Clearing the slot properties on the entity first means update(entity, uw) leaves them
        // out, since it skips null properties. Each slot column is then set exactly once, by the
        // wrapper SETs below.
        for (BusinessSlot slot : BusinessSlot.values()) {
            slot.write(entity, null);
        }
        // Matches the single row by primary key; the carrier and other non-null entity properties
        // are still written from the entity itself.
        LambdaUpdateWrapper<BusinessRecordEntity> uw = BusinessRecordQueries.liveUpdate()
                .eq(BusinessRecordEntity::getId, entity.getId());
        // Every slot in the enum gets a SET. slotValues.get returns null for slots not in the map,
        // so, for example, a field that is no longer queryable has its old column value wiped.
        for (BusinessSlot slot : BusinessSlot.values()) {
            uw.set(slot.getGetter(), slotValues.get(slot));
        }
        // update(entity, wrapper) 不写 null 字段：空的载体列必须显式 SET null，否则旧正文/旧附件会残留
        if (entity.getContent() == null) {
            uw.set(BusinessRecordEntity::getContent, null);
        }
        if (entity.getStorageId() == null) {
            uw.set(BusinessRecordEntity::getStorageId, null);
        }
        if (entity.getFileName() == null) {
            uw.set(BusinessRecordEntity::getFileName, null);
        }
        if (entity.getFileSize() == null) {
            uw.set(BusinessRecordEntity::getFileSize, null);
        }
        if (entity.getMimeType() == null) {
            uw.set(BusinessRecordEntity::getMimeType, null);
        }
        // Non-null properties (dataJson, title, groupId, present carrier values) come from the
        // entity; the nulls come from the explicit SETs above.
        update(entity, uw);
    }

    // ===================== 列表 =====================

    @Override
    public IPage<BusinessRecordRowDto> pageRecords(BusinessRecordQueryDto query, Long orgId, String accountId) {
        // A null query behaves like an empty one: first page, default size, no filters.
        BusinessRecordQueryDto q = query == null ? new BusinessRecordQueryDto() : query;
        // A null, zero or negative page number becomes 1; for example, 0 becomes 1 and -5 becomes
        // 1.
        long pageNum = Math.max(q.getPageNum() == null ? 1 : q.getPageNum(), 1);
        int pageSize = clampPageSize(q.getPageSize());
        // Returned by every fail-closed exit below; it keeps the requested page number and size,
        // with a total of 0 and no rows.
        Page<BusinessRecordRowDto> emptyPage = new Page<>(pageNum, pageSize);

        // fail-closed：查询口径要求组织身份而没有时，直接返回空页
        if (!orgIsolation.orgRequiredForQuery(orgId)) {
            return emptyPage;
        }

        // 指定功能要么是本口径可见的，要么整条查询为空；"存在 vs 不可见"在指定功能这件事上不做区分
        Long funcId = BusinessIdCodec.parseOrNull(q.getFunctionId());
        // A missing function and one belonging to another org both produce an empty page, so the
        // caller cannot tell which case it hit.
        if (funcId != null) {
            BusinessFunctionEntity func = businessFunctionMapper.selectById(funcId);
            if (func == null || !orgIsolation.canAccess(func.getOrgId(), orgId)) {
                return emptyPage;
            }
        }
        // Fields are loaded only when a function is given. A null list means a cross-function
        // listing: no field filters, and sorting by field code falls back to the default order.
        List<BusinessFieldEntity> fields = funcId == null ? null : activeFields(funcId);

        // The assembler decides from the field list whether the dataJson column must be selected
        // for this page.
        LambdaQueryWrapper<BusinessRecordEntity> wrapper = BusinessRecordQueries.liveForList(rowAssembler.needDataJson(fields));
        if (funcId != null) {
            wrapper.eq(BusinessRecordEntity::getFunctionId, funcId);
            // Field filters apply only when a function is given, because field codes are resolved
            // per function.
            applyFieldFilters(wrapper, q.getFilters(), funcId);
        }
        // 分群下钻：命中群与全部子群一起筛
        List<Long> groupIds = businessGroupScope.selfAndChildren(q.getGroupId(), orgId);
        if (groupIds != null) {
            wrapper.in(BusinessRecordEntity::getGroupId, groupIds);
        }
        // An empty list means no visible function has this kind, so the method returns an empty
        // page at once instead of building an IN over an empty list.
        List<Long> kindFuncIds = functionIdsByKind(q.getKind(), orgId);
        if (kindFuncIds != null) {
            if (kindFuncIds.isEmpty()) {
                return emptyPage;
            }
            wrapper.in(BusinessRecordEntity::getFunctionId, kindFuncIds);
        }
        // The keyword is a substring match on the title only; field values inside dataJson are not
        // searched.
        String keyword = StrUtil.trimToNull(q.getKeyword());
        if (keyword != null) {
            wrapper.like(BusinessRecordEntity::getTitle, keyword);
        }
        // 时间边界接受 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss
        Date startAt = parseBoundary(q.getStartTime(), "开始时间", false);
        if (startAt != null) {
            wrapper.ge(BusinessRecordEntity::getAddTime, startAt);
        }
        Date endAt = parseBoundary(q.getEndTime(), "结束时间", true);
        if (endAt != null) {
            wrapper.le(BusinessRecordEntity::getAddTime, endAt);
        }
        String sourceType = StrUtil.trimToNull(q.getSourceType());
        if (sourceType != null) {
            // An unknown source value throws instead of yielding an empty page, so a bad filter
            // shows up as an error.
            wrapper.eq(BusinessRecordEntity::getSourceType, requireSource(sourceType));
        }
        if (Boolean.TRUE.equals(q.getOnlyMine())) {
            if (StrUtil.isBlank(accountId)) {
                // 没有身份就没有"我"的记录：fail-closed 返回空，绝不退化成无过滤（那会变成"看全部"）
                return emptyPage;
            }
            wrapper.eq(BusinessRecordEntity::getOwnerUserId, accountId.trim());
        }
        // 共享库边界：开启隔离时按组织过滤
        if (orgIsolation.enabled()) {
            wrapper.eq(InfraBaseEntity::getOrgId, orgId);
        }
        // Ordering is added last, after every filter, and always ends with a primary-key
        // tie-break.
        applyOrder(wrapper, q.getOrderField(), q.getOrderAsc(), funcId, fields);

        // The total comes from the entity page; the rows are mapped with the same field list (null
        // for cross-function listings) that drove dataJson selection.
        IPage<BusinessRecordEntity> src = page(new Page<>(pageNum, pageSize), wrapper);
        Page<BusinessRecordRowDto> result = new Page<>(pageNum, pageSize);
        result.setTotal(src.getTotal());
        result.setRecords(rowAssembler.toRows(src.getRecords(), fields, orgId));
        return result;
    }

    @Override
    public BusinessRecordRowDto getDetail(String recordNo, Long orgId) {
        // The same org and live-row check as the other lookups, so deleted or foreign records fail
        // with "not found".
        BusinessRecordEntity entity = requireOwned(recordNo, orgId);
        // The function is not null-checked here; detailRow receives whatever selectById returns.
        BusinessFunctionEntity function = businessFunctionMapper.selectById(entity.getFunctionId());
        // Includes disabled fields, so values stored under fields that have since been disabled
        // still have a definition when the detail is built.
        List<BusinessFieldEntity> all = businessFieldMapper.selectList(
                BusinessFieldQueries.includingDisabled()
                        .eq(BusinessFieldEntity::getFunctionId, entity.getFunctionId())
                        .orderByAsc(BusinessFieldEntity::getSortOrder).orderByAsc(BaseEntity::getId));
        return rowAssembler.detailRow(entity, function, all, orgId);
    }

    @Override
    public BusinessRecordEntity requireReadableRecord(String recordNo, Long orgId) {
        // Read access is exactly requireOwned: a non-blank recordNo, a live row and an org the
        // caller can access.
        return requireOwned(recordNo, orgId);
    }

    // ===================== 删除 / 重建 =====================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void removeRecord(String recordNo, Long orgId, String accountId) {
        // Runs the ownership check first, so deleting an already-deleted or foreign record fails
        // with "not found" instead of updating nothing silently.
        BusinessRecordEntity entity = requireOwned(recordNo, orgId);
        Date now = new Date();
        String by = StrUtil.trimToNull(accountId);
        // A null entity means only the wrapper's SETs are written. Delete time and update time
        // share one timestamp, and the deleter column is written only when accountId is non-blank.
        mapper.update(null, BusinessRecordQueries.liveUpdate()
                .set(InfraBaseEntity::getHasDelete, HasDeleteEnums.ILLEGAL.value)
                .set(BaseEntity::getDeleteTime, now)
                .set(BaseEntity::getUpdateTime, now)
                .set(by != null, InfraBaseEntity::getDeleteManager, by) // 有身份才写删除人
                .eq(BaseEntity::getId, entity.getId()));
        log.info("软删业务记录成功: recordNo={}, functionId={}, operator={}, orgId={}",
                recordNo, entity.getFunctionId(), accountId, orgId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RebuildResult rebuildSlots(String functionId, Long orgId) {
        Long funcId = BusinessIdCodec.parse(functionId, "功能 ID");
        BusinessFunctionEntity function = businessFunctionMapper.selectById(funcId);
        // A missing function and one hidden by org isolation both produce the same "does not
        // exist" error.
        if (function == null || !orgIsolation.canAccess(function.getOrgId(), orgId)) {
            throw new IllegalArgumentException("业务功能不存在");
        }

        // 当前生效字段里设了可查的 → 按存储类型找槽位抽值
        List<BusinessFieldEntity> fields = activeFields(funcId);
        // Keyed by field code in field order. If two queryable fields map to the same slot, both
        // write into slotValues and the later field wins.
        Map<String, BusinessSlot> queryable = new LinkedHashMap<>();
        for (BusinessFieldEntity field : fields) {
            if (BusinessMetaValidator.isOn(field.getQueryable())) {
                queryable.put(field.getFieldCode(), slotResolver.require(field).slot());
            }
        }

        // records counts rows rewritten; skipped counts individual values that failed to cast, so
        // one row with two bad values adds 2.
        int records = 0;
        int skipped = 0;
        long pageNo = 1;
        while (true) {
            // 按主键分批读取，不做 count 查询
            IPage<BusinessRecordEntity> batch = page(new Page<>(pageNo, REBUILD_BATCH, false),
                    BusinessRecordQueries.live()
                            .select(BaseEntity::getId, BusinessRecordEntity::getDataJson)
                            .eq(BusinessRecordEntity::getFunctionId, funcId)
                            .orderByAsc(BaseEntity::getId));
            // Ends the loop when the total is an exact multiple of the batch; for example, 1000
            // rows give two full pages and an empty third one.
            if (batch.getRecords().isEmpty()) {
                break;
            }
            for (BusinessRecordEntity row : batch.getRecords()) {
                // Any exception here is not caught, unlike the cast failures below, so it ends the
                // whole rebuild and the transaction rolls back every row already rewritten.
                JSONObject values = BusinessMetaValidator.requireDataJson(row.getDataJson());
                // 全宽写：每条按当前可查字段映射结果写齐槽位（旧值没对应 → null）
                Map<BusinessSlot, Object> slotValues = new LinkedHashMap<>();
                for (Map.Entry<String, BusinessSlot> e : queryable.entrySet()) {
                    BusinessSlot slot = e.getValue();
                    try {
                        slotValues.put(slot, slot.getKind().cast(values.get(e.getKey())));
                    } catch (IllegalArgumentException ex) {
                        // Only IllegalArgumentException from the cast is absorbed; the slot is
                        // stored as null and the loop continues with the next field.
                        slotValues.put(slot, null); // 历史脏值不拖垮重建
                        skipped++;
                    }
                }
                LambdaUpdateWrapper<BusinessRecordEntity> uw = BusinessRecordQueries.liveUpdate()
                        .eq(BaseEntity::getId, row.getId());
                // Full width, as in saveShape: slots with no queryable field are set to null,
                // clearing values left by earlier field definitions.
                for (BusinessSlot slot : BusinessSlot.values()) {
                    uw.set(slot.getGetter(), slotValues.get(slot));
                }
                mapper.update(null, uw);
                records++;
            }
            // A short batch is the last one; for example, 1200 rows give 500, 500 and 200, and the
            // loop stops after the 200 without reading a fourth page.
            if (batch.getRecords().size() < REBUILD_BATCH) {
                break;
            }
            pageNo++;
        }
        log.info("重建槽位派生列完成: functionId={}, records={}, skippedValues={}, orgId={}",
                funcId, records, skipped, orgId);
        return new RebuildResult(records, skipped);
    }

    // ===================== 私有工具 =====================

    /** 新建按 body 的 functionId；编辑按库里的 functionId，body 若带且对不上就拒—— 防止靠 body 把记录挪到别的功能下 */
    private BusinessFunctionEntity resolveTargetFunction(BusinessRecordDto dto, BusinessRecordEntity existing, Long orgId) {
        // Update path: the stored functionId wins. A body functionId is only compared against it
        // and is never used to choose the function.
        if (existing != null) {
            String bodyFuncId = StrUtil.trimToNull(dto.getFunctionId());
            if (bodyFuncId != null) {
                Long parsed = BusinessIdCodec.parse(bodyFuncId, "所属功能 ID");
                Assert.isTrue(parsed.equals(existing.getFunctionId()),
                        "记录「" + existing.getRecordNo() + "」不能改挂到别的功能：它的字段值是按原功能的定义存的，"
                                + "换过去之后没有任何一个功能解释得清这些值。要在新功能下记这些事请新建一条记录");
            }
            // Read directly, without the writable check; writeRecord performs that check on the
            // returned function.
            BusinessFunctionEntity function = businessFunctionMapper.selectById(existing.getFunctionId());
            if (function == null) {
                throw new IllegalArgumentException("记录「" + existing.getRecordNo()
                        + "」所属的业务功能已经不在，这条记录无法修改。它是被误删的孤儿数据，请先确认功能定义");
            }
            return function;
        }
        // Create path: the function comes from the body and must pass the service's writable
        // check, whose result is returned as is.
        Assert.hasText(dto.getFunctionId(), "所属功能 ID 不能为空：一条不属于任何功能的记录，"
                + "既没有字段定义可以校验，也没有任何页面能把它列出来");
        Long parsed = BusinessIdCodec.parse(dto.getFunctionId(), "所属功能 ID");
        return businessFunctionService.requireWritableFunction(parsed, orgId);
    }

    /** 载体卫士：功能定死载体形态，收附件/正文只在形态要求时；要求时缺了也拦 */
    private void requireCarrier(BusinessRecordDto dto, BusinessFunctionEntity function) {
        // Uses isNotBlank, so a whitespace-only storageId or content counts as absent.
        boolean hasFile = StrUtil.isNotBlank(dto.getStorageId());
        boolean hasContent = StrUtil.isNotBlank(dto.getContent());
        String mode = function.getContentMode();
        // 结构化功能不收载体：带了就拦
        if (!BusinessFunctionKind.isContent(function.getKind())) {
            Assert.isTrue(!hasFile && !hasContent, "功能「" + function.getFunctionName()
                    + "」是结构化功能，只采集字段值，不接收附件与正文。要归集文件或长正文请新建一个非结构化功能");
            return;
        }
        // For content functions each carrier is allowed only when the mode requires it, and the
        // checks below make it mandatory in that case, so the supplied carriers must match the
        // mode exactly.
        Assert.isTrue(BusinessMetaValidator.requiresFile(mode) || !hasFile, "功能「" + function.getFunctionName()
                + "」的载体是「" + recordValues.carrierLabel(mode) + "」，不接受附件。需要收文件请把载体改成含附件的形态");
        Assert.isTrue(BusinessMetaValidator.requiresContent(mode) || !hasContent, "功能「" + function.getFunctionName()
                + "」的载体是「" + recordValues.carrierLabel(mode) + "」，不接受内联正文");
        // The file name is required only when the mode requires a file, because the download name
        // and the MIME type are derived from it.
        if (BusinessMetaValidator.requiresFile(mode)) {
            Assert.isTrue(hasFile, "功能「" + function.getFunctionName()
                    + "」要求附件：请先到素材库上传，再把返回的存储 ID 带过来（本模块不直接收文件字节）");
            Assert.hasText(dto.getFileName(), "带附件时必须给出原始文件名：下载时的文件名与 MIME 类型"
                    + "都从它派生，缺了它下载下来的是一个没有扩展名的对象");
        }
        if (BusinessMetaValidator.requiresContent(mode)) {
            Assert.isTrue(hasContent, "功能「" + function.getFunctionName() + "」的载体要求正文，不能留空");
        }
    }

    /** 记录数上限：全局与单功能上限取较严者；两者都 ≤0 时不限 */
    private void requireWithinRecordLimit(BusinessFunctionEntity function, Long orgId) {
        // Combines the function's own limit with the global one through stricter; a result of 0 or
        // less means unlimited.
        int limit = stricter(function.getRecordLimit(), businessProperties.getRecord().getMaxPerFunction());
        if (limit <= 0) {
            return;
        }
        // Counts only live rows of this function, so soft-deleted records free their places right
        // away.
        long count = count(BusinessRecordQueries.live()
                .eq(BusinessRecordEntity::getFunctionId, function.getId()));
        // The check is strict: with a limit of 100, a count of 99 still allows the 100th record
        // and a count of 100 rejects the next one.
        Assert.isTrue(count < limit, "功能「" + function.getFunctionName() + "」的记录数已达上限："
                + "当前 " + count + " 条 / 上限 " + limit
                + " 条。请先清理不再需要的记录（软删即可，列表与计数都会跟着降下来），或调整该功能的记录上限");
        log.debug("记录数上限校验通过: functionId={}, current={}, limit={}, orgId={}",
                function.getId(), count, limit, orgId);
    }

    /**
     * 默认上限与单功能上限取严：全局≤0 则单功能生效； 单功能≤0 则沿用全局（≤0 不限）
     */
    private int stricter(Integer functionLimit, int globalLimit) {
        // Null and negative function limits are both treated as 0. Examples (function, global):
        // (null, 500) → 500, (50, 500) → 50, (800, 500) → 500, (50, 0) → 50, (-3, -1) → 0, meaning
        // unlimited.
        int fn = functionLimit == null || functionLimit < 0 ? 0 : functionLimit;
        if (fn <= 0) {
            return Math.max(globalLimit, 0);
        }
        if (globalLimit <= 0) {
            return fn;
        }
        return Math.min(fn, globalLimit);
    }

    /** 字段过滤：按字段编码解析槽位；文本单选等值、其余模糊，数字/日期做闭区间 */
    private void applyFieldFilters(LambdaQueryWrapper<BusinessRecordEntity> wrapper,
                                   List<BusinessFieldFilterDto> filters, Long functionId) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        // Codes are collected first so the resolver is called once for all filters instead of once
        // per filter.
        List<String> codes = new ArrayList<>(filters.size());
        for (BusinessFieldFilterDto filter : filters) {
            if (filter != null && StrUtil.isNotBlank(filter.getFieldCode())) {
                codes.add(filter.getFieldCode());
            }
        }
        Map<String, BusinessSlotResolver.Resolved> resolved = slotResolver.resolve(functionId, codes);
        for (BusinessFieldFilterDto filter : filters) {
            if (filter == null || StrUtil.isBlank(filter.getFieldCode())) {
                continue;
            }
            BusinessSlotResolver.Resolved target = resolved.get(StrUtil.trim(filter.getFieldCode()));
            // Unknown codes, and codes the resolver does not return, are skipped silently instead
            // of failing the list.
            if (target == null) {
                continue;
            }
            BusinessSlot slot = target.slot();
            String value = StrUtil.trimToNull(filter.getValue());
            String valueEnd = StrUtil.trimToNull(filter.getValueEnd());
            // A filter with neither bound is ignored.
            if (value == null && valueEnd == null) {
                continue;
            }
            switch (slot.getKind()) {
                // Text slots use only value; valueEnd is ignored. Select fields need an exact
                // match and all other text fields a substring match.
                case STR -> {
                    if (value != null) {
                        if (BusinessFieldType.of(target.field().getFieldType()) == BusinessFieldType.SELECT) {
                            wrapper.eq(slot.getGetter(), BusinessSlot.Kind.text(value));
                        } else {
                            wrapper.like(slot.getGetter(), value);
                        }
                    }
                }
                // Numeric and date filters are inclusive ranges with either side optional; for
                // example, value "10" with no valueEnd becomes slot ≥ 10.
                case NUM -> {
                    if (value != null) {
                        wrapper.ge(slot.getGetter(), BusinessSlot.Kind.decimal(value));
                    }
                    if (valueEnd != null) {
                        wrapper.le(slot.getGetter(), BusinessSlot.Kind.decimal(valueEnd));
                    }
                }
                case DATE -> {
                    if (value != null) {
                        wrapper.ge(slot.getGetter(), BusinessSlot.Kind.date(value));
                    }
                    if (valueEnd != null) {
                        wrapper.le(slot.getGetter(), BusinessSlot.Kind.date(valueEnd));
                    }
                }
                // Thrown while the query is still being built, so a broken field definition fails
                // the whole list request.
                case NONE -> throw new IllegalArgumentException("字段「" + target.label()
                        + "」的元数据自相矛盾：它占着一个不存在的槽位类别。请重新保存该字段");
                default -> {
                }
            }
        }
    }

    /**
     * 排序：内建键 add_time / update_time / title，其余按字段编码反查槽位列；反查不到时走默认顺序。
     */
    private void applyOrder(LambdaQueryWrapper<BusinessRecordEntity> wrapper, String orderField, Boolean orderAsc,
                            Long functionId, List<BusinessFieldEntity> fields) {
        // A null orderAsc means descending, so the default listing shows the newest records first.
        boolean asc = Boolean.TRUE.equals(orderAsc);
        String key = StrUtil.trimToNull(orderField);
        if (key == null) {
            fallbackOrder(wrapper, asc);
            return;
        }
        switch (key.toLowerCase()) {
            case ORDER_ADD_TIME ->
                wrapper.orderBy(true, asc, BaseEntity::getAddTime);
            case ORDER_UPDATE_TIME ->
                wrapper.orderBy(true, asc, BaseEntity::getUpdateTime);
            case ORDER_TITLE ->
                wrapper.orderBy(true, asc, BusinessRecordEntity::getTitle);
            default -> {
                // orderField 按字段编码反查槽位列，不把请求字符串直接拼进 ORDER BY
                BusinessSlot slot = slotOfOrderColumn(fields, key);
                // fallbackOrder adds its own id tie-break, so the method returns here to avoid
                // adding a second one.
                if (slot == null) {
                    fallbackOrder(wrapper, asc);
                    return;
                }
                wrapper.orderBy(true, asc, slot.getGetter());
            }
        }
        // tie-break：主键跟方向走，同值内顺序也确定（同一条查询翻页不会漏/重）
        wrapper.orderBy(true, asc, BaseEntity::getId);
    }

    /** 默认顺序：添加时间 + 主键兜底，同时刻写入也翻不乱 */
    private void fallbackOrder(LambdaQueryWrapper<BusinessRecordEntity> wrapper, boolean asc) {
        wrapper.orderBy(true, asc, BaseEntity::getAddTime).orderBy(true, asc, BaseEntity::getId);
    }

    /** 按字段编码（忽略大小写）找排序用的槽位列 */
    private BusinessSlot slotOfOrderColumn(List<BusinessFieldEntity> fields, String key) {
        // fields is null when no function was given, so sorting by field code is possible only
        // within a single function.
        if (fields == null) {
            return null;
        }
        for (BusinessFieldEntity f : fields) {
            if (key.equalsIgnoreCase(f.getFieldCode())) {
                // slotOrNull may give no slot for the field, and the caller then falls back to the
                // default order.
                return slotResolver.slotOrNull(f);
            }
        }
        return null;
    }

    /**
     * 按内容形态筛时：命中功能 ID 集合；null = 不筛，空集合 = 无匹配
     */
    private List<Long> functionIdsByKind(String kind, Long orgId) {
        String trimmed = StrUtil.trimToNull(kind);
        if (trimmed == null) {
            return null;
        }
        // The kind is normalized by requireKind before the comparison. Without isolation the list
        // covers functions of that kind from every org.
        String normalized = BusinessMetaValidator.requireKind(trimmed);
        LambdaQueryWrapper<BusinessFunctionEntity> fw = new LambdaQueryWrapper<BusinessFunctionEntity>()
                .select(BaseEntity::getId)
                .eq(BusinessFunctionEntity::getKind, normalized);
        if (orgIsolation.enabled()) {
            fw.eq(InfraBaseEntity::getOrgId, orgId);
        }
        List<Long> ids = new ArrayList<>();
        for (BusinessFunctionEntity f : businessFunctionMapper.selectList(fw)) {
            ids.add(f.getId());
        }
        return ids;
    }

    private String requireSource(String sourceType) {
        // Accepts the spellings that BusinessRecordSource.normalize accepts and stores the
        // normalized code, the same form writeRecord saves.
        String normalized = BusinessRecordSource.normalize(sourceType);
        if (normalized == null) {
            throw new IllegalArgumentException("记录来源只能是 human/agent/imported，当前值: " + sourceType);
        }
        return normalized;
    }

    /**
     * 查询边界时间：只给日期时起点取 00:00:00，终点取当天 23:59:59；也接受精确到秒的时间。
     */
    private Date parseBoundary(String raw, String field, boolean endOfDay) {
        String trimmed = StrUtil.trimToNull(raw);
        if (trimmed == null) {
            return null;
        }
        try {
            // Ten characters or fewer selects the date-only format, which is exactly the length of
            // yyyy-MM-dd. Longer input must match the full seconds format, so a value such as
            // yyyy-MM-dd HH:mm fails.
            if (trimmed.length() <= 10) {
                LocalDate day = LocalDate.parse(trimmed, BusinessRecordValues.DAY_FORMAT);
                LocalDateTime at = endOfDay ? day.atTime(23, 59, 59) : day.atStartOfDay();
                // Interpreted in the server's default time zone, the same as the other conversion
                // below.
                return Date.from(at.atZone(ZoneId.systemDefault()).toInstant());
            }
            LocalDateTime at = LocalDateTime.parse(trimmed, BusinessRecordValues.SECOND_FORMAT);
            return Date.from(at.atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(field + " " + trimmed
                    + " 无法解析，只接受 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss 两种格式（与日期字段的取值口径一致）");
        }
    }

    /** 分页大小钳位：≤0 走默认，> maxPageSize 封顶 */
    private int clampPageSize(Integer pageSize) {
        // Both settings are forced to at least 1. Examples with max 100 and default 20: null→20,
        // 0→20, 50→50, 500→100; with max 10 and default 20, a null size becomes 10.
        int max = Math.max(businessProperties.getRecord().getMaxPageSize(), 1);
        int def = Math.max(businessProperties.getRecord().getDefaultPageSize(), 1);
        int size = pageSize == null || pageSize <= 0 ? def : pageSize;
        return Math.min(size, max);
    }

    /** 按 recordNo 取单条记录并校验归属（跨组织 / 软删 ≡ 不存在） */
    private BusinessRecordEntity requireOwned(String recordNo, Long orgId) {
        Assert.hasText(recordNo, "记录编号不能为空");
        // The record number is trimmed before the lookup, and only live rows are searched.
        BusinessRecordEntity entity = mapper.selectOne(
                BusinessRecordQueries.live().eq(BusinessRecordEntity::getRecordNo, recordNo.trim()));
        // An inaccessible org gets the same message as a missing row, so record numbers from other
        // orgs cannot be probed.
        if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
            throw new IllegalArgumentException("业务记录不存在");
        }
        return entity;
    }

    private List<BusinessFieldEntity> activeFields(Long functionId) {
        // Ordered by sortOrder and then id, so equal sort orders still come out in a fixed
        // sequence. That sequence is the one title resolution, slot mapping and rebuildSlots
        // iterate in.
        return businessFieldMapper.selectList(BusinessFieldQueries.active()
                .eq(BusinessFieldEntity::getFunctionId, functionId)
                .orderByAsc(BusinessFieldEntity::getSortOrder)
                .orderByAsc(BaseEntity::getId));
    }
}
