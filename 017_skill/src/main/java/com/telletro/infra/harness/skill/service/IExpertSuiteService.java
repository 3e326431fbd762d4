package com.telletro.infra.harness.skill.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.skill.dto.ExpertSuiteDto;
import com.telletro.infra.harness.skill.entity.ExpertSuiteEntity;

import java.util.List;

/**
 * 专家套件服务接口
 */
public interface IExpertSuiteService extends IBaseService<ExpertSuiteEntity> {

    /**
     * 创建专家套件
     *
     * @param dto      套件DTO
     * @param currentUserId 当前用户ID
     * @return 创建的实体
     */
    ExpertSuiteEntity createSuite(ExpertSuiteDto dto, Long currentUserId);

    /**
     * 更新专家套件
     *
     * @param dto      套件DTO
     * @param currentUserId 当前用户ID
     * @return 更新后的实体
     */
    ExpertSuiteEntity updateSuite(ExpertSuiteDto dto, Long currentUserId);

    /**
     * 删除专家套件
     *
     * @param suiteId  套件ID
     * @param currentUserId 当前用户ID
     */
    void deleteSuite(String suiteId, Long currentUserId);

    /**
     * 查询专家套件详情
     *
     * @param suiteId      套件ID
     * @param currentUserId 当前用户ID
     * @return 套件实体
     */
    ExpertSuiteEntity getSuiteDetail(String suiteId, Long currentUserId);

    /**
     * 根据套件编码查询
     *
     * @param suiteCode 套件编码
     * @param currentUserId 当前用户ID
     * @return 套件实体
     */
    ExpertSuiteEntity getBySuiteCode(String suiteCode, Long currentUserId);

    /**
     * 发布套件
     *
     * @param suiteId 套件ID
     * @param currentUserId 当前用户ID
     * @return 发布结果
     */
    String publishSuite(String suiteId, Long currentUserId);

    /**
     * 归档套件
     *
     * @param suiteId 套件ID
     * @param currentUserId 当前用户ID
     * @return 归档结果
     */
    String archiveSuite(String suiteId, Long currentUserId);

    /**
     * 查询已发布套件
     */
    List<ExpertSuiteEntity> listPublishedSuites(Long orgId);

}
