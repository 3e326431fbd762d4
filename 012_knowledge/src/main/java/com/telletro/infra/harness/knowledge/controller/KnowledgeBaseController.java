/*
 * Serves REST endpoints for knowledge bases and takes the caller's identity from the JWT via
 * CurrentAccountJwt. Creating a base makes the caller its owner, fills in defaults and adds the
 * caller as an OWNER member. Changing visibility or deleting first needs manage permission from
 * the base service, and both refuse bases whose baseRole is PERSONAL_UPLOAD. Deletion checks every
 * id before removing anything, then clears each base's documents, segments and members before the
 * inherited delete removes the bases themselves.
 */
package com.telletro.infra.harness.knowledge.controller;

import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeMemberEntity;
import com.telletro.infra.harness.knowledge.service.DocumentSegmentService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeBaseService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeDocumentService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeMemberService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import io.swagger.annotations.Api;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Api(tags = "KnowledgeBase")
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/knowledgeBase")
public class KnowledgeBaseController extends BaseController<KnowledgeBaseEntity, IKnowledgeBaseService> {

    @Autowired
    private IKnowledgeBaseService service;

    @Autowired
    private IKnowledgeMemberService memberService;

    @Autowired
    private IKnowledgeDocumentService documentService;

    @Autowired
    private DocumentSegmentService segmentService;

    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        // Paging is handed to the inherited toPage, using this controller's service.
        return this.toPage(model, this.getFeign(), page);
    }

    @GetMapping("/accessible")
    public AjaxResult accessible() {
        long userId = CurrentAccountJwt.getUserId();
        Long orgId = getCurrentOrgId();
        return AjaxResult.success(service.listAccessible(userId, orgId));
    }

    @Override
    @ResponseBody
    @PostMapping("save")
    public AjaxResult save(Model model , @RequestBody KnowledgeBaseEntity entity) throws Exception {
        long userId = CurrentAccountJwt.getUserId();
        // Any ownerId sent in the request body is overwritten with the caller's id.
        entity.setOwnerId(userId);
        if (entity.getDocCount() == null) {
            entity.setDocCount(0);
        }
        if (entity.getVisibility() == null) {
            entity.setVisibility("PRIVATE");
        }
        service.save(entity);
        // Runs after save so the entity already carries its generated id; the creator is both the
        // new OWNER member and the one who invites.
        memberService.invite(entity.getId(), userId, "OWNER", userId);
        return ok();
    }

    private boolean checkNotPersonalKb(Long id) {
        KnowledgeBaseEntity kb = service.getById(id);
        // Also yields true for a missing base, so an unknown id passes this check; only a loaded
        // base with baseRole PERSONAL_UPLOAD yields false.
        return kb == null || !"PERSONAL_UPLOAD".equals(kb.getBaseRole());
    }

    @ResponseBody
    @PutMapping("/visibility")
    public AjaxResult updateVisibility(@RequestBody KnowledgeBaseEntity entity) {
        long userId = CurrentAccountJwt.getUserId();
        if (!service.checkManage(entity.getId(), userId)) {
            return AjaxResult.error("无管理权限");
        }
        if (!checkNotPersonalKb(entity.getId())) {
            return AjaxResult.error("个人上传库不可公开");
        }
        UpdateWrapper<KnowledgeBaseEntity> uw = new UpdateWrapper<>();
        // Only the visibility column of the row with this id is written; the other fields in the
        // body are ignored.
        uw.eq("id", entity.getId()).set("visibility", entity.getVisibility());
        return toAjax(service.update(uw));
    }

    @Override
    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        long userId = CurrentAccountJwt.getUserId();
        // For ids "3,7" this gives ["3","7"]; a token that is not a number makes Long.parseLong
        // throw NumberFormatException.
        String[] idArr = ids.split(",");
        // All ids are checked before any removal, so if 7 fails the check, base 3 is left
        // untouched too.
        for (String id : idArr) {
            Long kbId = Long.parseLong(id);
            if (!service.checkManage(kbId, userId)) {
                return AjaxResult.error("无权删除知识库:" + id);
            }
            if (!checkNotPersonalKb(kbId)) {
                return AjaxResult.error("个人上传库不可删除:" + id);
            }
        }
        for (String id : idArr) {
            Long kbId = Long.parseLong(id);
            // 级联清理关联数据：文档、切片、成员
            documentService.remove(new LambdaQueryWrapper<KnowledgeDocumentEntity>()
                    .eq(KnowledgeDocumentEntity::getKnowledgeId, kbId));
            segmentService.deleteByKnowledge(kbId);
            memberService.remove(new LambdaQueryWrapper<KnowledgeMemberEntity>()
                    .eq(KnowledgeMemberEntity::getKnowledgeId, kbId));
        }
        // The bases themselves are deleted only after the related data for every id has been
        // cleared.
        return super.delete(ids);
    }

    @Override
    public IKnowledgeBaseService getFeign() {
        // Supplies the service that inherited methods such as toPage and delete work on.
        return this.service;
    }

    private Long getCurrentOrgId() {
        ManagerAccountDto account = CurrentAccountJwt.get();
        // Returns 0 when no account is bound to the current request.
        return account != null ? account.getOrgId().longValue() : 0L;
    }
}
