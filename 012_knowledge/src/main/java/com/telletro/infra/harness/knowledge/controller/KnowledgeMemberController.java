/*
 * Serves the endpoints that list, invite, remove and re-role the members of a knowledge base,
 * handing each operation to IKnowledgeMemberService. Every handler first calls checkManage, which
 * asks IKnowledgeBaseService whether the current user from CurrentAccountJwt can manage that
 * knowledge base, and returns a "no manage permission" error when it cannot. Mutations return
 * their result through toAjax.
 */
package com.telletro.infra.harness.knowledge.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.knowledge.entity.KnowledgeMemberEntity;
import com.telletro.infra.harness.knowledge.service.IKnowledgeBaseService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeMemberService;

import io.swagger.annotations.Api;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 知识库成员控制器
 */
@Slf4j
@Api(tags = "KnowledgeMember")
@RestController
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@RequestMapping("/api/infra/harness/knowledgeMember")
public class KnowledgeMemberController extends BaseController<KnowledgeMemberEntity , IKnowledgeMemberService> {

    @Autowired
    private IKnowledgeMemberService service;

    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;

    /** 查询成员列表 */
    @GetMapping("/list/{knowledgeId}")
    public AjaxResult list(@PathVariable Long knowledgeId) {
        // Viewing the member list requires manage rights, not just read rights.
        if (!checkManage(knowledgeId)) return AjaxResult.error("无管理权限");
        return AjaxResult.success(service.listByKnowledgeId(knowledgeId));
    }

    /** 邀请成员 */
    @ResponseBody
    @PostMapping("/invite")
    public AjaxResult invite(@RequestBody KnowledgeMemberEntity member) {
        // The knowledge base comes from the request body. The caller's own id is passed as the
        // last argument, separately from member.getUserId(), which names the member being invited.
        if (!checkManage(member.getKnowledgeId())) return AjaxResult.error("无管理权限");
        long userId = CurrentAccountJwt.getUserId();
        return toAjax(service.invite(member.getKnowledgeId(), member.getUserId(), member.getRole(), userId));
    }

    /** 移除成员 */
    @ResponseBody
    @DeleteMapping("/remove/{knowledgeId}/{userId}")
    public AjaxResult remove(@PathVariable Long knowledgeId, @PathVariable Long userId) {
        // The path userId is the member being removed; the permission check is always made for the
        // caller.
        if (!checkManage(knowledgeId)) return AjaxResult.error("无管理权限");
        return toAjax(service.removeMember(knowledgeId, userId));
    }

    /** 更新成员角色 */
    @ResponseBody
    @PutMapping("/role")
    public AjaxResult updateRole(@RequestBody KnowledgeMemberEntity member) {
        if (!checkManage(member.getKnowledgeId())) return AjaxResult.error("无管理权限");
        // Only knowledgeId, userId and role are taken from the body.
        return toAjax(service.updateRole(member.getKnowledgeId(), member.getUserId(), member.getRole()));
    }

    @Override
    public IKnowledgeMemberService getFeign() {
        return this.service;
    }

    /**
     * Only the caller's user id is passed; no org id is involved here.
     */
    private boolean checkManage(Long knowledgeId) {
        long userId = CurrentAccountJwt.getUserId();
        return knowledgeBaseService.checkManage(knowledgeId, userId);
    }
}
