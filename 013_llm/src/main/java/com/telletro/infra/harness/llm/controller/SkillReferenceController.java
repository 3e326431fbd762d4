/*
 * Manages reference material attached to a skill. Text and file references are saved through
 * ISkillReferenceService, listed per skill as DTOs and deleted by id. Uploads take a separate
 * path: the file is checked, written to a local directory under a new snowflake-based name and
 * pushed to cloud storage. The response then carries the resulting file id and a relative URL.
 */
package com.telletro.infra.harness.llm.controller;

import cn.hutool.core.util.IdUtil;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionSave;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.llm.dto.SkillReferenceDto;
import com.telletro.infra.harness.llm.dto.SkillSaveReferenceDto;
import com.telletro.infra.harness.llm.dto.SkillSaveReferenceFileDto;
import com.telletro.infra.harness.llm.entity.SkillReferenceEntity;
import com.telletro.infra.harness.llm.service.ISkillReferenceService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p> skill - reference 控制层。 </p>
 */
@Slf4j
@Scope("prototype")
@RestController
@RequestMapping("/api/infra/smart/mcp/skill/reference")
public class SkillReferenceController extends BaseController<SkillReferenceEntity, ISkillReferenceService> {

    @Autowired
    private ISkillReferenceService skillReferenceService ;

    @Autowired
    private CloudStorageConsumer cloudStorageConsumer;

    /**
     * Directory for local copies of uploads, read from telletro.file.local.path and falling back
     * to the JVM temp directory (java.io.tmpdir) when the property is absent.
     */
    @Value("${telletro.file.local.path:${java.io.tmpdir}}")
    private String localPath;

    /**
     * 保存输入参考资料说明
     */
    @DataPermissionSave
    @PostMapping("/saveReference")
    public AjaxResult saveReference(@Validated @RequestBody SkillSaveReferenceDto dto) {

        // A present id means the reference already exists and is updated, while a null id creates
        // a new one. The file-reference endpoint below applies the same rule.
        if(dto.getId() != null){
            return AjaxResult.success("更新成功", skillReferenceService.updateReferenceText(dto)) ;
        }else {
            return AjaxResult.success("保存成功", skillReferenceService.addReferenceText(dto)) ;
        }
    }

    /**
     * 保存参考资料文件
     */
    @DataPermissionSave
    @PostMapping("/saveReferenceFile")
    public AjaxResult saveReferenceFile(@Validated @RequestBody SkillSaveReferenceFileDto dto) {

        if(dto.getId() != null){
            return AjaxResult.success("更新成功", skillReferenceService.updateReferenceFile(dto)) ;
        }else {
            return AjaxResult.success("保存成功", skillReferenceService.addReferenceFile(dto)) ;
        }
    }

    /**
     * 获取参考资料列表
     * @param skillId skill标识
     * @return 参考资料列表
     */
    @GetMapping("/referenceList")
    public AjaxResult referenceList(@RequestParam Long skillId) {

        List<SkillReferenceEntity> list = skillReferenceService.getBySkillId(skillId);
        // Spring BeanUtils copies the properties whose names and types line up between entity and
        // DTO; DTO fields without a match keep their defaults. toList() returns an unmodifiable
        // list.
        List<SkillReferenceDto> dtoList = list.stream().map(entity -> {
            SkillReferenceDto dto = new SkillReferenceDto();
            BeanUtils.copyProperties(entity, dto);
            return dto;
        }).toList();

        return AjaxResult.success("获取成功", dtoList);
    }

    /**
     * 文件上传接口
     * @param file 上传的文件
     * @return 文件信息
     */
    @SneakyThrows
    @PostMapping("/uploadReferenceFile")
    public AjaxResult uploadReferenceFile(@RequestParam("skillId") Long skillId,
                                          @RequestParam("file") MultipartFile file) {

        // 1. 校验文件
        if (file.isEmpty()) {
            // An empty file is one with zero bytes, such as a file part sent with no content.
            return AjaxResult.error("上传文件不能为空");
        }

        // 2. 校验文件大小 (10MB = 10 * 1024 * 1024)
        long fileSize = file.getSize();
        // 10 * 1024 * 1024 = 10,485,760 bytes, which fits in int arithmetic. A file of exactly
        // that size passes, because the test is strictly greater than.
        long maxSize = 10 * 1024 * 1024;
        if (fileSize > maxSize) {
            return AjaxResult.error("文件大小不能超过10MB");
        }

        // 3. 校验文件类型
        String originalFilename = file.getOriginalFilename();
        // The assert runs only when the JVM has assertions enabled; otherwise a null name goes on
        // to lastIndexOf.
        assert originalFilename != null;
        int dotIndex = originalFilename.lastIndexOf(".");
        // The suffix keeps the dot and is lowercased with Locale.ROOT. So "Plan.DOCX" gives
        // ".docx", and a name with no dot gives "", which the whitelist below rejects.
        String suffix = dotIndex >= 0 ? originalFilename.substring(dotIndex).toLowerCase(Locale.ROOT) : "";
        if (!".doc".equals(suffix) && !".docx".equals(suffix) && !".xls".equals(suffix) &&
                !".xlsx".equals(suffix) && !".md".equals(suffix) && !".txt".equals(suffix)) {
            return AjaxResult.error("仅支持doc、docx、xls、xlsx、md、txt格式文件");
        }

        // 4. 保存文件
        String fileSuffix = Objects.requireNonNull(file.getOriginalFilename())
                .substring(file.getOriginalFilename().lastIndexOf(".") + 1);

        // 生成新的文件名
        String newFileName = IdUtil.getSnowflakeNextId() + "." + fileSuffix;

        // The snowflake id makes the stored name unique and independent of the client's file name,
        // so the original name never becomes part of the local path.
        File targetFile = new File(localPath, newFileName);
        // commons-io creates any missing parent directories before writing. I/O failures here or
        // in getBytes escape unchecked through @SneakyThrows rather than becoming an error result.
        FileUtils.writeByteArrayToFile(targetFile, file.getBytes());

        // 5. 上传文件到云存储
        R<String> updateR = cloudStorageConsumer.upload(targetFile);

        // 6. 返回成功结果
        Map<String, Object> fileInfo = new HashMap<>();
        // fileName holds the client's original name, fileUrl points at the generated local name,
        // and fileId is the data field of the cloud upload response.
        fileInfo.put("fileName", originalFilename);
        fileInfo.put("fileSize", file.getSize());
        fileInfo.put("fileUrl", "/upload/skill/reference/" + newFileName);
        // getData is read without checking the upload response, so whatever the storage call
        // returned is passed through, including null.
        fileInfo.put("fileId" , updateR.getData()) ;

        return AjaxResult.success("上传成功", fileInfo);
    }

    /**
     * 删除
     *
     * @return AjaxResult
     */
    @DeleteMapping("/referenceDelete/{id}")
    public AjaxResult referenceDelete(@PathVariable Long id) {
        // The single id is wrapped in a one-element array so the batch delete can be reused.
        skillReferenceService.deleteByIds(new Long[]{id}) ;
        return AjaxResult.success("删除成功") ;
    }

    /**
     * Lets BaseController operate on the same reference service that the handlers use.
     */
    @Override
    public ISkillReferenceService getFeign() {
        return this.skillReferenceService;
    }
}
