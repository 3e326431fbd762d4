/*
 * Stores uploaded material files on an external storage platform and keeps one ledger row per file
 * that links the numeric storage id to its owner and display data. Every public method is scoped
 * to an (orgId, accountId) pair. upload, page and delete throw when that pair is missing, while
 * isOwned returns false. Upload writes to storage first and then inserts the row, deleting the
 * stored object if the insert fails. Delete works the other way round: it removes the stored
 * object, then the row. DTOs carry ids as strings and never carry the owner columns.
 */
package com.telletro.infra.harness.copilot.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.copilot.dto.MaterialFileDto;
import com.telletro.infra.harness.copilot.dto.MaterialFileQueryDto;
import com.telletro.infra.harness.copilot.entity.MaterialFileEntity;
import com.telletro.infra.harness.copilot.mapper.MaterialFileMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 素材码表服务。
 *
 * 文件本体存入"文件存储平台"（{@link CloudStorageConsumer}），
 * 码表只登记"存储 id"等业务索引。
 *
 * 安全约定（核心）：
 *   1) 调用方必须显式传入组织与用户维度；
 *   2) 查询/操作条件强制包含 (account_id, org_id)，杜绝越权；
 *   3) 上传 path 为 {@code material/{userId}/{yyyyMMdd}}。
 *
 */
@Slf4j
@Service
public class MaterialFileService {

    /** 用户维度的存储路径前缀：material/{userId}/{yyyyMMdd} */
    private static final String STORAGE_PATH_PREFIX = "material";

    /**
     * Ledger access; every query built below filters on account_id and org_id together.
     */
    @Autowired
    private MaterialFileMapper materialFileMapper;

    /**
     * Storage platform client; upload returns the storage id in R.data, and delete takes that same
     * id as a string.
     */
    @Autowired
    private CloudStorageConsumer cloudStorageConsumer;

    private static final String STORAGE_UNAVAILABLE_MSG = "文件存储平台未就绪：请配置 QINIU_* 凭据，或将 FILE_STORAGE_PLATFORM 切换为 local";

    /**
     * 将临时文件上传到"文件存储平台"，并在码表登记一条记录。
     *
     * @param orgId            组织 id（必填）
     * @param accountId        用户 id（必填）
     * @param tempFile         已落地的临时文件
     * @param originalFilename 原始文件名（用于展示与扩展名判定）
     * @param bizTag           业务标签（用于区分素材用途，可为空）
     * @return 上传（含登记）后的素材信息
     */
    public MaterialFileDto upload(Long orgId, String accountId, File tempFile,
                                  String originalFilename, String bizTag) {

        // The owner check runs before the path is built, so accountId is never blank when it
        // becomes a path segment.
        requireOwner(orgId, accountId);

        // 与平台无关的存放路径：material/{userId}/{yyyyMMdd}
        String path = STORAGE_PATH_PREFIX + "/" + accountId + "/" + DateUtil.format(new Date(), "yyyyMMdd");

        // 1) 交给存储平台落盘；任何失败统一包装为"存储平台未就绪"异常抛出
        String storageId;
        try {
            R<String> result = cloudStorageConsumer.upload(tempFile, path);
            // A null result, a failed status, or null or blank data all count as failure, because
            // without a storage id the row could not be linked to the stored file.
            if (result == null || !R.isSuccess(result) || result.getData() == null || result.getData().isBlank()) {
                // The catch below also catches this exception and rewraps it, so callers always
                // see the single storage-unavailable message with this text appended.
                throw new IllegalStateException(result != null && result.getMsg() != null ? result.getMsg() : "存储平台未返回文件标识");
            }
            storageId = result.getData();
        } catch (Exception e) {
            log.error("[Material] 上传到存储平台失败: fileName={}, path={}", originalFilename, path, e);
            throw new IllegalStateException("文件存储平台未就绪：请配置 QINIU_* 凭据，或将 FILE_STORAGE_PLATFORM 切换为 local（"
                    + e.getMessage() + "）", e);
        }

        // 2) 登记码表记录（文件名、扩展名、大小等业务/展示信息）
        MaterialFileEntity entity = new MaterialFileEntity();
        // The storage id must be plain decimal text that fits in a long, for example "123" becomes
        // 123L; delete and toDto turn it back into a string.
        entity.setStorageId(Long.parseLong(storageId));
        entity.setFileName(originalFilename);
        entity.setFileExt(extOf(originalFilename));
        // The size is read from the temp file at registration time, so the temp file must still
        // exist here.
        entity.setFileSize(tempFile.length());
        entity.setAccountId(accountId);
        entity.setOrgId(orgId);
        entity.setBizTag(bizTag);

        // operator_id：accountId 为数字时回填，否则留空
        Long operatorId = parseOperatorId(accountId);
        // When accountId is not numeric, operatorId stays unset rather than being filled with a
        // placeholder.
        if (operatorId != null) {
            entity.setOperatorId(operatorId);
        }

        try {
            materialFileMapper.insert(entity);
        } catch (Exception e) {
            // 登记失败时回滚存储对象，避免产生无主文件
            log.error("[Material] 素材登记失败，回滚存储对象: storageId={}", storageId, e);
            // The stored object is deleted first, and a failure here is only logged, so the
            // original insert error is the one that gets rethrown.
            try {
                cloudStorageConsumer.delete(storageId);
            } catch (Exception cleanup) {
                log.warn("[Material] 回滚存储对象失败: storageId={}", storageId, cleanup);
            }
            throw new IllegalStateException("素材登记失败: " + e.getMessage(), e);
        }

        // The logged id is whatever the entity holds after the insert.
        log.info("[Material] 素材已上传: id={}, storageId={}, fileName={}, size={}, accountId={}",
                entity.getId(), storageId, originalFilename, entity.getFileSize(), accountId);

        return toDto(entity);
    }

    /**
     * 分页查询素材码表记录（仅返回当前用户 + 所属组织的数据，按登记时间倒序）。
     */
    public IPage<MaterialFileDto> page(Long orgId, String accountId, MaterialFileQueryDto query) {

        requireOwner(orgId, accountId);

        MaterialFileQueryDto condition = query == null ? new MaterialFileQueryDto() : query;

        // Missing or invalid paging values fall back to defaults. For example, pageNum 0 becomes
        // 1, a null pageSize becomes 20, and pageSize 500 is capped to 200.
        int pageNum = (condition.getPageNum() == null || condition.getPageNum() < 1) ? 1 : condition.getPageNum();
        int pageSize = (condition.getPageSize() == null || condition.getPageSize() < 1) ? 20 : condition.getPageSize();
        pageSize = Math.min(pageSize, 200);

        LambdaQueryWrapper<MaterialFileEntity> wrapper = new LambdaQueryWrapper<MaterialFileEntity>()
                .eq(MaterialFileEntity::getAccountId, accountId)
                .eq(MaterialFileEntity::getOrgId, orgId);

        // The keyword is trimmed and used as a LIKE match on the file name, and a blank keyword
        // adds no filter.
        if (condition.getKeyword() != null && !condition.getKeyword().isBlank()) {
            wrapper.like(MaterialFileEntity::getFileName, condition.getKeyword().trim());
        }
        wrapper.orderByDesc(MaterialFileEntity::getAddTime);

        IPage<MaterialFileEntity> entityPage = materialFileMapper.selectPage(new Page<>(pageNum, pageSize), wrapper);
        // convert maps each record through toDto and keeps the page's totals and paging fields.
        return entityPage.convert(MaterialFileService::toDto);
    }

    /**
     * 按码表 id 删除素材：先删底层存储对象，再删码表记录。
     *
     * 强隔离：按 (id, account_id, org_id) 联合查找，他人/他组织的 id 一律不命中→返回 false。
     * 即便底层存储对象删除失败，仍清理码表记录，避免孤悬条目。
     *
     * @param orgId     组织 id
     * @param accountId 用户 id
     * @param id        码表记录 id
     * @return 是否实际删除了码表记录
     */
    public boolean delete(Long orgId, String accountId, Long id) {

        requireOwner(orgId, accountId);
        // A null id returns false only after the owner check, so a missing owner still throws.
        if (id == null) {
            return false;
        }

        // The lookup includes both owner columns, so another user's id looks the same as an id
        // that does not exist.
        MaterialFileEntity entity = materialFileMapper.selectOne(new LambdaQueryWrapper<MaterialFileEntity>()
                .eq(MaterialFileEntity::getId, id)
                .eq(MaterialFileEntity::getAccountId, accountId)
                .eq(MaterialFileEntity::getOrgId, orgId)
                .last("LIMIT 1"));

        if (entity == null) {
            log.warn("[Material] 删除未命中（不存在或不属于当前用户）: id={}, accountId={}", id, accountId);
            return false;
        }

        // 1) 删底层存储对象（失败不阻塞码表清理）
        try {
            // Storage is deleted before the row, and its failure is swallowed so that the row is
            // always removed once it is found.
            cloudStorageConsumer.delete(String.valueOf(entity.getStorageId()));
        } catch (Exception e) {
            log.warn("[Material] 存储对象删除失败，仅清理素材记录: storageId={}", entity.getStorageId(), e);
        }
        // 2) 清码表记录
        materialFileMapper.deleteById(entity.getId());

        log.info("[Material] 素材已删除: id={}, storageId={}, fileName={}", entity.getId(), entity.getStorageId(), entity.getFileName());
        return true;
    }

    /**
     * 判断一个存储 id 是否属于当前用户 + 所属组织的码表资源：
     * 仅本人/本组织素材判定为有权，查询异常按无权处理。
     *
     * @param orgId     组织 id
     * @param accountId 用户 id
     * @param storageId 待鉴权的存储 id
     * @return true = 属于当前用户 + 所属组织；false = 不属于
     */
    public boolean isOwned(Long orgId, String accountId, String storageId) {
        // Unlike requireOwner, bad input here returns false instead of throwing. The regex allows
        // up to 32 digits, but a value such as 20 nines overflows parseLong below, and the catch
        // turns that into false.
        if (orgId == null || orgId == 0L || accountId == null || accountId.isBlank()
                || storageId == null || !storageId.matches("\\d{1,32}")) {
            return false;
        }
        try {
            // Only the id column is selected, since the result is used just for its emptiness.
            List<MaterialFileEntity> rows = materialFileMapper.selectList(new LambdaQueryWrapper<MaterialFileEntity>()
                    .select(MaterialFileEntity::getId)
                    .eq(MaterialFileEntity::getStorageId, Long.parseLong(storageId))
                    .eq(MaterialFileEntity::getAccountId, accountId)
                    .eq(MaterialFileEntity::getOrgId, orgId)
                    .last("LIMIT 1"));
            return !rows.isEmpty();
        } catch (Exception e) {
            log.warn("[Material] 素材归属判定失败，按无权处理: storageId={}, error={}", storageId, e.getMessage());
            return false;
        }
    }

    /**
     * accountId, orgId and operatorId are not copied, so the owner columns never leave the
     * service.
     */
    private static MaterialFileDto toDto(MaterialFileEntity entity) {
        MaterialFileDto dto = new MaterialFileDto();
        // id 为 long，转字符串输出，避免 JS 精度丢失
        dto.setId(entity.getId() == null ? null : String.valueOf(entity.getId()));
        dto.setStorageId(entity.getStorageId() == null ? null : String.valueOf(entity.getStorageId()));
        dto.setFileName(entity.getFileName());
        dto.setFileExt(entity.getFileExt());
        dto.setFileSize(entity.getFileSize());
        dto.setBizTag(entity.getBizTag());
        // uploadTime is taken from the entity's addTime, the same column that page sorts on.
        dto.setUploadTime(entity.getAddTime());
        return dto;
    }

    /**
     * The extension is lowercased and cut to 16 characters. For example, "Report.PDF" gives "pdf".
     * A null or blank extension, as in a name with no dot, is stored as null.
     */
    private static String extOf(String fileName) {
        String ext = FileUtil.extName(fileName);
        if (ext == null || ext.isBlank()) {
            return null;
        }
        String lower = ext.toLowerCase();
        return lower.length() > 16 ? lower.substring(0, 16) : lower;
    }

    private static Long parseOperatorId(String accountId) {
        try {
            // accountId is non-null here because requireOwner ran first. For example, " 1001 "
            // gives 1001, while "u-abc" fails to parse and returns null.
            return Long.parseLong(accountId.trim());
        } catch (Exception e) {
            log.warn("[Material] account_id 非数字，不回填 operator_id: accountId={}", accountId);
            return null;
        }
    }

    /** 强制鉴权：必须存在组织与用户维度，否则无法使用码表。 */
    private static void requireOwner(Long orgId, String accountId) {
        // An orgId of 0 is treated the same as a missing org.
        if (orgId == null || orgId == 0L || accountId == null || accountId.isBlank()) {
            throw new IllegalArgumentException("缺少组织或用户上下文，无法使用素材库");
        }
    }
}
