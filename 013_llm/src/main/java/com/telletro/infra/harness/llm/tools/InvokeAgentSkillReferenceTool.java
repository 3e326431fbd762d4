/*
 * Answers a reference lookup by refId with the reference's text, either stored inline or extracted
 * from a file. execute validates the parameter, loads the entity through a service bean taken from
 * the Spring context, bumps its usage count and calls getReferenceContent, which branches on the
 * content type. For files, handleFileReference looks up attachment metadata, downloads the bytes,
 * writes them to a temporary file for the attachment reader and deletes it afterwards. Every
 * failure reaches the caller as a string starting with "error:" or "warning:", never as an
 * exception.
 */
package com.telletro.infra.harness.llm.tools;

import com.telletro.infra.common.web.log.utils.SpringUtils;
import com.telletro.infra.harness.adapter.dto.FileAttachmentDto;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.llm.entity.SkillReferenceEntity;
import com.telletro.infra.harness.llm.enums.ContentTypeEnum;
import com.telletro.infra.harness.llm.service.IAttachmentReaderService;
import com.telletro.infra.harness.llm.service.ISkillReferenceService;
import com.dtflys.forest.callback.OnProgress;
import com.dtflys.forest.utils.ForestProgress;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 该工具是用于调用 Skill 时 , 引用 Reference 的工具
 */
@Slf4j
@Component("@skill/reference")
public class InvokeAgentSkillReferenceTool extends Tool  {

    @Override
    public String execute() {

        String refId = getParam("refId") ;
        if (refId == null || refId.trim().isEmpty()) {
            log.warn("调用Agent Reference时 , 参数为空");
            return "error: 内容引用ID(refId)不能为空";
        }

        try {
            // Beans are fetched at call time rather than injected, so this works for instances
            // created with new, as HandleSkillToolServiceImpl does.
            ISkillReferenceService skillReferenceService = SpringUtils.getBean(ISkillReferenceService.class);
            SkillReferenceEntity referenceEntity = skillReferenceService.getById(refId);
            if (referenceEntity == null) {
                log.warn("根据refId:{}未查询到对应的参考引用信息",refId);
                return "error: 未找到ID为[" + refId + "]的参考引用信息";
            }

            // 直接更新使用次数
            skillReferenceService.updateUsageCount(referenceEntity);

            String refContent = getReferenceContent(referenceEntity) ;
            if (refContent == null || refContent.trim().isEmpty()) {
                log.info("参考引用ID:{}的内容为空", refId);
                return "warning: 参考引用ID[" + refId + "]的内容为空";
            }

            // With refId "7" and text "abc" the result is "【参考引用ID:7】", a platform line separator,
            // then "abc".
            return String.format("【参考引用ID:%s】%n%s", refId, refContent);
        } catch (Exception e) {
            log.error("调用Agent Reference时发生异常，refId:{}", refId, e);
            return "error: 调用参考引用ID[" + refId + "]时发生异常，详情请查看日志";
        }
    }

    /**
     * 获取参考引用的内容，根据contentType判断是文本类型还是文件类型，分别处理后返回引用内容。
     * @param referenceEntity 参考引用实体，包含引用的相关信息
     * @return 参考引用的内容，如果contentType不支持则抛出异常
     */
    private String getReferenceContent(SkillReferenceEntity referenceEntity) throws Exception {

        String contentType = referenceEntity.getContentType() ;
        String refContent = null;
        // The stored type is a string, so the enum code is converted before comparing; a null type
        // matches neither branch and is rejected.
        if (String.valueOf(ContentTypeEnum.TEXT.getCode()).equals(contentType)) {

            // 如果是文本类型，直接返回引用内容referenceContent
            refContent = referenceEntity.getReferenceContent();
            log.info("参考引用ID:{}为文本类型，直接返回内容", referenceEntity.getId());

        } else if (String.valueOf(ContentTypeEnum.FILE.getCode()).equals(contentType)) {

            // 如果是文件类型，先根据fileId查询文件信息，再下载文件内容并解析
            refContent = handleFileReference(referenceEntity);
            log.info("参考引用ID:{}为文件类型，解析文件内容完成", referenceEntity.getId());

        } else {
            log.warn("参考引用ID:{}的内容类型{}不支持", referenceEntity.getId(), contentType);
            throw new IllegalArgumentException("不支持的内容类型：" + contentType);
        }

        return refContent;
    }

    /**
     * 处理文件类型的参考引用，下载文件内容并解析。
     * @param referenceEntity 参考引用实体，包含fileId和referenceContent（存放storageId）
     * @return 文件内容的解析结果
     * @throws Exception 如果文件下载或解析过程中发生异常
     */
    private String handleFileReference(SkillReferenceEntity referenceEntity) throws Exception {
        Long fileId = referenceEntity.getFileId();
        // For files this column holds the storage key used for the download, while fileId only
        // drives the metadata lookup.
        String storageId = referenceEntity.getReferenceContent(); // 文件类型的referenceContent存放的是storageId

        if (fileId == null || storageId == null || storageId.trim().isEmpty()) {
            log.warn("参考引用ID:{}为文件类型，但文件ID或storageId为空", referenceEntity.getId());
            throw new IllegalArgumentException("文件类型的参考引用必须包含有效的文件ID和storageId");
        }

        CloudStorageConsumer cloudStorageConsumer = SpringUtils.getBean(CloudStorageConsumer.class);
        IAttachmentReaderService attachmentReaderService = SpringUtils.getBean(IAttachmentReaderService.class);

        // 查询文件信息
        List<FileAttachmentDto> fileAttachmentList = cloudStorageConsumer.list(Collections.singletonList(fileId));
        if (CollectionUtils.isEmpty(fileAttachmentList)) {
            throw new RuntimeException("未找到文件ID为" + fileId + "的文件信息");
        }
        // Only the first returned attachment is used, and it is the object handed to the reader.
        FileAttachmentDto fileAttachmentDto = fileAttachmentList.getFirst();

        // 下载文件内容
        byte[] fileBytes = cloudStorageConsumer.download(storageId, new OnProgress() {
            @Override
            public void onProgress(ForestProgress forestProgress) {
                log.info("文件ID:{}下载进度：{}%", storageId, forestProgress.getRate());
            }
        });

        // 保存文件到临时目录
        String tempDir = FileUtils.getTempDirectoryPath() + File.separator + "file_" + fileId + "_" + UUID.randomUUID();
        String fileContent;
        try {
            FileUtils.writeByteArrayToFile(new File(tempDir), fileBytes);
            log.info("文件ID:{}已保存到本地临时目录：{}", storageId, tempDir);
            // The reader gets the content through this File, which is why the bytes are written to
            // disk first.
            fileAttachmentDto.setFile(new File(tempDir));

            // 解析文件内容
            fileContent = attachmentReaderService.readAttachment(fileAttachmentDto);
        } finally {
            // 删除临时文件
            FileUtils.deleteQuietly(new File(tempDir));
        }

        // 构建返回内容
        return String.format("文件名称：%s%n文件类型：%s%n文件大小：%d字节%n文件内容：%n%s",
                referenceEntity.getReferenceName(),
                referenceEntity.getFileExt(),
                referenceEntity.getFileSize(),
                fileContent);
    }
}
