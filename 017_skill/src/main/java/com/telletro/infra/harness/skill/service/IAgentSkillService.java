package com.telletro.infra.harness.skill.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.skill.dto.AgentSkillDto;
import com.telletro.infra.harness.skill.dto.SkillFileDto;
import com.telletro.infra.harness.skill.dto.SkillFileEditDto;
import com.telletro.infra.harness.skill.entity.AgentSkillEntity;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Agent 技能服务接口
 */
public interface IAgentSkillService extends IBaseService<AgentSkillEntity> {

    /**
     * 创建技能
     *
     * @param dto      技能DTO
     * @param currentUserId 当前用户ID
     * @return 创建的实体
     */
    AgentSkillEntity createSkill(AgentSkillDto dto, Long currentUserId);

    /**
     * 更新技能
     *
     * @param dto      技能DTO
     * @param currentUserId 当前用户ID
     * @return 更新后的实体
     */
    AgentSkillEntity updateSkill(AgentSkillDto dto, Long currentUserId);

    /**
     * 删除技能
     *
     * @param skillId  技能ID
     * @param currentUserId 当前用户ID
     */
    void deleteSkill(String skillId, Long currentUserId);

    /**
     * 查询技能详情
     *
     * @param skillId      技能ID
     * @param currentUserId 当前用户ID
     * @return 技能实体
     */
    AgentSkillEntity getSkillDetail(String skillId, Long currentUserId);

    /**
     * 查询在用户可见性范围内的技能详情
     *
     * @param skillId       技能ID
     * @param currentUserId 当前用户ID
     * @return 技能实体
     */
    AgentSkillEntity findVisibleById(String skillId, Long currentUserId);

    /**
     * 上传技能包（zip格式）
     *
     * @param skillId 技能ID
     * @param file    zip文件
     * @param currentUserId 当前用户ID
     * @return 上传结果
     */
    String uploadSkillPackage(String skillId, MultipartFile file, Long currentUserId);

    /**
     * 获取技能文件列表
     *
     * @param skillId 技能ID
     * @param currentUserId 当前用户ID
     * @return 文件列表
     */
    List<SkillFileDto> getSkillFiles(String skillId, Long currentUserId);

    /**
     * 编辑技能文件
     *
     * @param dto 编辑DTO
     * @param currentUserId 当前用户ID
     * @return 编辑结果
     */
    String editSkillFile(SkillFileEditDto dto, Long currentUserId);

    /**
     * 发布技能
     *
     * @param skillId 技能ID
     * @param currentUserId 当前用户ID
     * @return 发布结果
     */
    String publishSkill(String skillId, Long currentUserId);

    /**
     * 归档技能
     *
     * @param skillId 技能ID
     * @param currentUserId 当前用户ID
     * @return 归档结果
     */
    String archiveSkill(String skillId, Long currentUserId);

    /**
     * 导入技能包ZIP
     */
    AgentSkillEntity importSkillPackage(MultipartFile file, Long orgId);

    /**
     * 从URL导入技能
     */
    AgentSkillEntity importSkillFromUrl(String url, Long orgId);

    /**
     * 根据技能编码查询技能
     *
     * @param skillCode 技能编码
     * @param currentUserId 当前用户ID
     * @return 技能实体
     */
    AgentSkillEntity getBySkillCode(String skillCode, Long currentUserId);

    /**
     * 根据技能名称查询技能
     *
     * @param skillName 技能名称
     * @param currentUserId 当前用户ID
     * @return 技能实体
     */
    AgentSkillEntity getBySkillName(String skillName, Long currentUserId);

    /**
     * 查询组织下已发布的技能列表
     */
    List<AgentSkillEntity> listPublishedSkills(Long orgId);

    /**
     * 设置技能的内置状态
     *
     * @param skillId  技能ID
     * @param builtin   内置状态
     * @param currentUserId 当前用户ID
     */
    void setBuiltin(String skillId, String builtin, Long currentUserId);

    /**
     * 根据技能名称列表批量查询
     * @param skillNames 技能名称列表
     * @param orgId 组织ID
     * @return 技能列表
     */
    List<AgentSkillEntity> listBySkillNames(List<String> skillNames, Long orgId);

    /**
     * 查询内置技能列表
     * @return 内置技能列表
     */
    List<AgentSkillEntity> listBuiltinSkills();

}
