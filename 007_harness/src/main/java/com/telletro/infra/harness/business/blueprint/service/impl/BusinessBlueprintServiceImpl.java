/*
 * Copies business definitions between organizations as a self-contained blueprint. Export reads
 * the caller's spec category tree with its published items, plus the requested business functions,
 * their fields and the groups they need, into a Blueprint. Precheck checks a blueprint against the
 * target organization without writing anything. Import reruns precheck and rejects the whole batch
 * on any problem. It then installs groups, then functions with their fields, then spec domains
 * with their items. Codes that already exist in the target are skipped, never rewritten, and every
 * created, skipped or failed row lands in one receipt.
 */
package com.telletro.infra.harness.business.blueprint.service.impl;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.business.blueprint.dto.Blueprint;
import com.telletro.infra.harness.business.blueprint.dto.BlueprintPrecheck;
import com.telletro.infra.harness.business.blueprint.dto.BlueprintReceipt;
import com.telletro.infra.harness.business.blueprint.service.IBusinessBlueprintService;
import com.telletro.infra.harness.business.config.BusinessProperties;
import com.telletro.infra.harness.business.dto.BusinessFieldDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionDto;
import com.telletro.infra.harness.business.dto.BusinessGroupDto;
import com.telletro.infra.harness.business.dto.BusinessGroupTreeDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.enums.BusinessSourceType;
import com.telletro.infra.harness.business.service.IBusinessFieldService;
import com.telletro.infra.harness.business.service.IBusinessFunctionService;
import com.telletro.infra.harness.business.service.IBusinessGroupService;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.spec.config.SpecProperties;
import com.telletro.infra.harness.spec.dto.SpecCategoryDto;
import com.telletro.infra.harness.spec.dto.SpecCategoryTreeDto;
import com.telletro.infra.harness.spec.dto.SpecItemDto;
import com.telletro.infra.harness.spec.entity.SpecItemEntity;
import com.telletro.infra.harness.spec.enums.SpecSourceType;
import com.telletro.infra.harness.spec.service.ISpecCategoryService;
import com.telletro.infra.harness.spec.service.ISpecItemService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

/**
 * 业务蓝图装配服务实现。
 *
 * <ul>
 *     <li>单元粒度 = 一个业务域（域 + 其下规范）/ 一个分组 / 一个功能（功能 + 全部字段）。</li>
 *     <li>功能与业务域各在独立事务里装配：功能 + 全部字段、域 + 其下规范要么全进要么全出。</li>
 *     <li>预检与写入都按「目标组织已有的编码一律跳过、不改写」处理，跳过项写进预检与回执。</li>
 *     <li>规范以 IMPORTED 来源写入，分组与功能以 BLUEPRINT 来源写入。</li>
 * </ul>
 */
@Slf4j
@Service
public class BusinessBlueprintServiceImpl implements IBusinessBlueprintService {

    /**
     * Keys read from the export filter map; the code-list keys accept either an Iterable or one
     * comma-separated string, both parsed by stringList.
     */
    private static final String FILTER_SPEC_DOMAIN_CODES = "specDomainCodes";
    private static final String FILTER_FUNCTION_CODES = "functionCodes";
    private static final String FILTER_GROUP_CODES = "groupCodes";
    private static final String FILTER_BLUEPRINT_CODE = "blueprintCode";
    private static final String FILTER_BLUEPRINT_NAME = "blueprintName";
    private static final String FILTER_VERSION = "version";

    /**
     * Fallbacks used by export when the filter leaves the blueprint code, name or version blank.
     */
    private static final String DEFAULT_BLUEPRINT_CODE = "business-blueprint";
    private static final String DEFAULT_BLUEPRINT_NAME = "业务蓝图";
    private static final String DEFAULT_VERSION = "1.0.0";
    /**
     * A lowercase letter followed by 1 to 63 lowercase letters, digits, underscores or hyphens, so
     * the total length is 2 to 64: "hr-core" passes, while "a" and "HR" fail. Only precheck
     * enforces it; export fills the code without checking it.
     */
    private static final String BLUEPRINT_CODE_PATTERN = "^[a-z][a-z0-9_-]{1,63}$";

    /** 顶级父引用的取值（标签与分组树都以 {@code "0"} 代表无父）。 */
    private static final String ROOT_PARENT_CODE = "0";

    /** 沿父链上溯的最大步数；超过这个数一律视为环或脏数据，在这里截断。 */
    private static final int MAX_ANCESTOR_WALK = 64;

    /**
     * Reads category trees for export and existence checks, and creates categories during import.
     */
    @Autowired
    private ISpecCategoryService specCategoryService;

    /**
     * Lists published items per domain on export and writes items through writeItem on import.
     */
    @Autowired
    private ISpecItemService specItemService;

    /**
     * Supplies the group tree used for code/id lookups and creates groups on import.
     */
    @Autowired
    private IBusinessGroupService businessGroupService;

    /**
     * Looks functions up by code on all three paths and creates new functions.
     */
    @Autowired
    private IBusinessFunctionService businessFunctionService;

    /**
     * Reads a function's fields on export and creates fields inside a function's unit transaction.
     */
    @Autowired
    private IBusinessFieldService businessFieldService;

    /**
     * Gives the per-category item limit used on export and the category ceiling used by the domain
     * quota.
     */
    @Autowired
    private SpecProperties specProperties;

    /**
     * Gives the per-function field ceiling that precheck enforces.
     */
    @Autowired
    private BusinessProperties businessProperties;

    /**
     * Backs the fresh TransactionTemplate that runUnit builds for every function or domain unit.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    // ─────────────────────────────────────────────────────────────────────────────
    // 导出
    // ─────────────────────────────────────────────────────────────────────────────

    @Override
    public Blueprint exportBlueprint(Map<String, Object> filter, Long orgId) {
        // Export scope is always the caller's own organization; without one the call fails before
        // any read.
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId),
                "未获取到当前账号的组织身份，无法确定蓝图的导出范围");

        // A null filter behaves like an empty map, so every code list parses as empty and the spec
        // section comes back with no domains.
        Map<String, Object> safeFilter = filter == null ? Collections.emptyMap() : filter;

        Blueprint blueprint = new Blueprint();
        // Blank or missing values fall back to the defaults; the code is trimmed but not checked
        // against the pattern here.
        blueprint.setBlueprintCode(packageCodeOr(safeFilter.get(FILTER_BLUEPRINT_CODE)));
        blueprint.setBlueprintName(StrUtil.blankToDefault(
                StrUtil.trimToNull(stringValue(safeFilter.get(FILTER_BLUEPRINT_NAME))), DEFAULT_BLUEPRINT_NAME));
        blueprint.setVersion(StrUtil.blankToDefault(
                StrUtil.trimToNull(stringValue(safeFilter.get(FILTER_VERSION))), DEFAULT_VERSION));
        // The spec and business sections are built independently from separate trees, so a domain
        // and a group can share a code without conflict.
        blueprint.setSpec(exportSpecSection(safeFilter, orgId));
        blueprint.setBusiness(exportBusinessSection(safeFilter, orgId));

        log.info("导出业务蓝图: code={}, orgId={}, domains={}, groups={}, functions={}",
                blueprint.getBlueprintCode(), orgId,
                blueprint.getSpec().getDomains().size(),
                blueprint.getBusiness().getGroups().size(),
                blueprint.getBusiness().getFunctions().size());
        return blueprint;
    }

    /**
     * Builds the spec section from the requested domain codes, their ancestor domains and each
     * domain's published items.
     */
    private Blueprint.SpecSection exportSpecSection(Map<String, Object> filter, Long orgId) {
        Blueprint.SpecSection section = new Blueprint.SpecSection();

        List<String> wanted = stringList(filter.get(FILTER_SPEC_DOMAIN_CODES));
        // With no domain codes requested the section stays empty and the category tree is not even
        // read.
        if (wanted.isEmpty()) {
            return section;
        }

        List<SpecCategoryTreeDto> tree = specCategoryService.listTree(orgId);
        Map<String, SpecCategoryTreeDto> byCode = indexCategories(tree);
        Map<String, SpecCategoryTreeDto> byId = indexCategoriesById(tree);
        // Caps how many published items listPublishedByDomain returns for each exported domain.
        int itemLimit = specProperties.getItem().getMaxPerCategory();

        // 所选域连同其祖先一起导出，装配时子域才能挂到父域下面
        List<Blueprint.DomainNode> nodes = new ArrayList<>();
        // The closure holds each requested code followed by its ancestors: asking for c, whose
        // parent is b under root a, yields c, b, a. orderByParentFirst then reorders these rows to
        // a, b, c.
        for (String code : closureByCode(wanted, byCode, SpecCategoryTreeDto::getCategoryCode,
                SpecCategoryTreeDto::getId, SpecCategoryTreeDto::getParentId)) {
            SpecCategoryTreeDto node = byCode.get(code);
            if (node == null) {
                // 不在本组织分类树里的域跳过
                log.debug("蓝图导出跳过的域不在本组织分类树里: domain={}, orgId={}", code, orgId);
                continue;
            }
            Blueprint.DomainNode domain = new Blueprint.DomainNode();
            domain.setCategoryCode(node.getCategoryCode());
            domain.setCategoryName(node.getCategoryName());
            domain.setMapDesc(node.getMapDesc());
            // The parent is stored as a code, not an id, because ids mean nothing in the target
            // organization; a root parent id has no row in byId, so the result is null.
            domain.setParentCode(parentCodeOf(byId.get(node.getParentId()), SpecCategoryTreeDto::getCategoryCode));
            domain.setSortOrder(node.getSortOrder());

            // 只导出已发布的规范
            for (SpecItemEntity item : specItemService.listPublishedByDomain(orgId, node.getCategoryCode(), itemLimit)) {
                domain.getItems().add(toSpecItemNode(item));
            }
            nodes.add(domain);
        }
        // Parent-first order lets import create each parent domain before any child needs its id.
        section.getDomains().addAll(orderByParentFirst(nodes,
                Blueprint.DomainNode::getCategoryCode, Blueprint.DomainNode::getParentCode));
        return section;
    }

    /**
     * Builds the business section from the requested functions and groups, adding every ancestor
     * group those rows depend on.
     */
    private Blueprint.BusinessSection exportBusinessSection(Map<String, Object> filter, Long orgId) {
        Blueprint.BusinessSection section = new Blueprint.BusinessSection();

        // Both maps index the same flattened tree: one by code for requested groups, one by id for
        // walking parent links.
        List<BusinessGroupTreeDto> tree = businessGroupService.listTree(orgId);
        Map<String, BusinessGroupTreeDto> groupsByCode = indexGroups(tree);
        Map<String, BusinessGroupTreeDto> groupsById = indexGroupsById(tree);

        // 要导出的分组编码（含祖先）
        Set<String> includedGroupCodes = new LinkedHashSet<>();

        // 功能带上自己所属分组的完整祖先链，否则目标组织里这个分组不存在也没祖先，功能就没处落脚。
        List<BusinessFunctionEntity> functions = businessFunctionService.listByCodes(
                stringList(filter.get(FILTER_FUNCTION_CODES)), orgId);
        for (BusinessFunctionEntity function : functions) {
            // Function group ids are converted to text so they match the string ids that key
            // groupsById.
            collectAncestors(BusinessIdCodec.toText(function.getGroupId()), groupsById,
                    BusinessGroupTreeDto::getGroupCode, BusinessGroupTreeDto::getParentId, includedGroupCodes);
        }
        // 显式要求的分组也带上祖先闭包：蓝图是自包含的装配单，不能寄望目标组织「碰巧已有父级」。
        for (String code : stringList(filter.get(FILTER_GROUP_CODES))) {
            BusinessGroupTreeDto node = groupsByCode.get(code);
            if (node != null) {
                collectAncestors(node.getId(), groupsById, BusinessGroupTreeDto::getGroupCode,
                        BusinessGroupTreeDto::getParentId, includedGroupCodes);
            }
        }
        List<Blueprint.GroupNode> groupNodes = new ArrayList<>();
        // The set keeps insertion order, with function ancestor chains first and then requested
        // group chains; the sort below puts parents first regardless.
        for (String code : includedGroupCodes) {
            BusinessGroupTreeDto node = groupsByCode.get(code);
            if (node != null) {
                groupNodes.add(toGroupNode(node, groupsById));
            }
        }
        section.getGroups().addAll(orderByParentFirst(groupNodes,
                Blueprint.GroupNode::getGroupCode, Blueprint.GroupNode::getParentCode));

        // Functions keep the order returned by listByCodes, and each one costs a further query for
        // its fields.
        for (BusinessFunctionEntity function : functions) {
            section.getFunctions().add(toFunctionNode(function, groupsById, orgId));
        }
        return section;
    }

    private Blueprint.FunctionNode toFunctionNode(BusinessFunctionEntity function,
                                                  Map<String, BusinessGroupTreeDto> groupsById, Long orgId) {
        Blueprint.FunctionNode node = new Blueprint.FunctionNode();
        node.setFunctionCode(function.getFunctionCode());
        node.setFunctionName(function.getFunctionName());
        BusinessGroupTreeDto group = groupsById.get(BusinessIdCodec.toText(function.getGroupId()));
        // A function whose group id is missing from the tree is exported with a null group code,
        // which precheck later reports as a missing group.
        node.setGroupCode(group == null ? null : group.getGroupCode());
        node.setKind(function.getKind());
        node.setContentMode(function.getContentMode());
        node.setDescription(function.getDescription());
        node.setAgentDesc(function.getAgentDesc());
        node.setIcon(function.getIcon());
        node.setRecordLimit(function.getRecordLimit());
        node.setSortOrder(function.getSortOrder());

        for (BusinessFieldEntity field : businessFieldService.listFields(
                BusinessIdCodec.toText(function.getId()), false, orgId)) {
            node.getFields().add(toFieldNode(field));
        }
        return node;
    }

    /**
     * Copies a group for export, replacing its parent id with the parent's code so the reference
     * survives the move to another organization.
     */
    private static Blueprint.GroupNode toGroupNode(BusinessGroupTreeDto node,
                                                   Map<String, BusinessGroupTreeDto> groupsById) {
        Blueprint.GroupNode group = new Blueprint.GroupNode();
        group.setGroupCode(node.getGroupCode());
        group.setGroupName(node.getGroupName());
        group.setDescription(node.getDescription());
        group.setParentCode(parentCodeOf(groupsById.get(node.getParentId()), BusinessGroupTreeDto::getGroupCode));
        group.setIcon(node.getIcon());
        group.setColor(node.getColor());
        group.setSortOrder(node.getSortOrder());
        return group;
    }

    /**
     * Copies every field attribute but no ids; on import the field is tied to the newly created
     * function through functionId.
     */
    private Blueprint.FieldNode toFieldNode(BusinessFieldEntity field) {
        Blueprint.FieldNode node = new Blueprint.FieldNode();
        node.setFieldCode(field.getFieldCode());
        node.setFieldName(field.getFieldName());
        node.setFieldType(field.getFieldType());
        node.setRequired(field.getRequired());
        node.setListVisible(field.getListVisible());
        node.setQueryable(field.getQueryable());
        node.setOptionsJson(field.getOptionsJson());
        node.setPattern(field.getPattern());
        node.setMaxLength(field.getMaxLength());
        node.setDefaultValue(field.getDefaultValue());
        node.setIsTitle(field.getIsTitle());
        node.setSortOrder(field.getSortOrder());
        return node;
    }

    /**
     * Carries no spec code; on import the code shown in the receipt comes from the write result
     * or, failing that, the title.
     */
    private Blueprint.SpecItemNode toSpecItemNode(SpecItemEntity item) {
        Blueprint.SpecItemNode node = new Blueprint.SpecItemNode();
        node.setItemType(item.getItemType());
        node.setTitle(item.getTitle());
        node.setStatement(item.getStatement());
        node.setPayloadJson(item.getPayloadJson());
        node.setScope(item.getScope());
        node.setAppliesTo(item.getAppliesTo());
        node.setStrength(item.getStrength());
        node.setPriority(item.getPriority());
        node.setEvidenceJson(item.getEvidenceJson());
        return node;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 预检
    // ─────────────────────────────────────────────────────────────────────────────

    @Override
    public BlueprintPrecheck precheck(Blueprint blueprint, Long orgId) {
        // Precheck always validates against the caller's organization; a caller cannot name
        // another target.
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId),
                "未获取到当前账号的组织身份，无法确定蓝图的预检目标组织");

        BlueprintPrecheck result = new BlueprintPrecheck();
        // The quota object is attached even for a null blueprint, so the report always has a
        // ceiling to show.
        result.setDomainQuota(newDomainQuota());
        // A null blueprint produces one problem and an early return; the counts keep their
        // defaults and no lookups are made.
        if (blueprint == null) {
            result.getProblems().add("蓝图内容为空：没有可装配的定义");
            result.setImportable(false);
            result.setMessage("蓝图内容为空");
            return result;
        }
        result.setBlueprintCode(blueprint.getBlueprintCode());
        // Compatibility notes pass through unchanged for display and never block the import.
        if (blueprint.getCompatNotes() != null) {
            result.getCompatNotes().addAll(blueprint.getCompatNotes());
        }

        List<String> problems = result.getProblems();
        // 包码缺失或格式不对都是阻断问题：它是回执与日志里认出这一批蓝图的标识
        String packageCode = StrUtil.trimToNull(blueprint.getBlueprintCode());
        if (packageCode == null) {
            problems.add("blueprintCode 不能为空：它是回执与日志里唯一能认出「这一批是哪份蓝图」的标识");
        } else if (!packageCode.matches(BLUEPRINT_CODE_PATTERN)) {
            problems.add("blueprintCode 格式不对（当前值: " + packageCode
                    + "），要求小写字母开头、只含小写字母数字与下划线连字符、总长 2 到 64");
        }
        List<Blueprint.DomainNode> domains = domainsOf(blueprint);
        List<Blueprint.GroupNode> groups = groupsOf(blueprint);
        List<Blueprint.FunctionNode> functions = functionsOf(blueprint);

        // Counts are raw list sizes, so rows that later produce problems, such as duplicates or
        // blank codes, are still counted.
        countUnits(result, blueprint);

        // Existing rows are read once here; existing functions are looked up only for the codes
        // the blueprint mentions.
        Map<String, SpecCategoryTreeDto> existingDomains = indexCategories(specCategoryService.listTree(orgId));
        Map<String, BusinessGroupTreeDto> existingGroups = indexGroups(businessGroupService.listTree(orgId));
        Map<String, BusinessFunctionEntity> existingFunctions = indexBy(
                businessFunctionService.listByCodes(codes(functions, Blueprint.FunctionNode::getFunctionCode), orgId),
                BusinessFunctionEntity::getFunctionCode);

        // All three checks append to the same problems list, and importable is true only if none
        // of them added anything.
        checkDomains(result, domains, existingDomains);
        checkGroups(result, groups, existingGroups);
        checkFunctions(result, functions, existingFunctions, existingGroups, groups);

        result.setImportable(problems.isEmpty());
        result.setMessage(precheckMessage(result));
        return result;
    }

    /**
     * Only the ceiling is set here; checkDomains fills in the existing and required counts that
     * shortage() is computed from.
     */
    private BlueprintPrecheck.DomainQuota newDomainQuota() {
        BlueprintPrecheck.DomainQuota quota = new BlueprintPrecheck.DomainQuota();
        quota.setMaxCategories(specProperties.getMap().getMaxCategories());
        return quota;
    }

    private static void countUnits(BlueprintPrecheck result, Blueprint blueprint) {
        result.setSpecDomainCount(domainsOf(blueprint).size());
        // Item and field totals add up the nested list sizes across all domains and functions.
        result.setSpecItemCount(domainsOf(blueprint).stream().mapToInt(d -> d.getItems().size()).sum());
        result.setGroupCount(groupsOf(blueprint).size());
        List<Blueprint.FunctionNode> functions = functionsOf(blueprint);
        result.setFunctionCount(functions.size());
        result.setFieldCount(functions.stream().mapToInt(f -> f.getFields().size()).sum());
    }

    /** 规范域的预检：缺编码、蓝图内重码、断链父引用、名额不足、父链成环都要当场拦下。 */
    private void checkDomains(BlueprintPrecheck result, List<Blueprint.DomainNode> domains,
                              Map<String, SpecCategoryTreeDto> existing) {
        List<String> problems = result.getProblems();
        Set<String> seen = new LinkedHashSet<>();
        // Counts only domains the target does not have yet, since existing ones are topped up
        // rather than created.
        int required = 0;

        for (Blueprint.DomainNode node : domains) {
            String code = StrUtil.trimToNull(node.getCategoryCode());
            if (code == null) {
                problems.add("有业务域没写编码（名称: " + StrUtil.nullToEmpty(node.getCategoryName()) + "）");
                continue;
            }
            // The first occurrence of a code is checked normally; every later occurrence is
            // reported once and ignored.
            if (!seen.add(code)) {
                problems.add("蓝图里同一个业务域出现两次: " + code + "。导入无法判定该把条目挂到哪一行");
                continue;
            }
            // The parent may be any domain listed in the blueprint, even one that has its own
            // problems, or any domain the target already has. Blank and "0" mean root and are
            // never checked.
            String parentCode = parentCodeOfImport(node.getParentCode(), domains, Blueprint.DomainNode::getCategoryCode, existing);
            if (needsParent(node.getParentCode()) && parentCode == null) {
                problems.add("业务域 " + code + " 的父域 " + node.getParentCode()
                        + " 既不在蓝图里、本组织也没有：装上就是一条挂到不存在的父域下的子域");
            }

            // An existing domain is listed as a notice and added to existingCategoryCodes instead
            // of counting toward the quota.
            if (existing.containsKey(code)) {
                // 目标组织已有的域：域定义不动，只补它下面缺的规范，不占名额
                result.getExistingCategoryCodes().add(code);
                result.getNotices().add("业务域 " + code + " 本组织已有：域定义不动，只补缺它下面的规范");
            } else {
                required++;
            }
        }

        // 名额只算「目标组织净新增」的域：补缺语义下已有的域不占名额。不足时整批拦截。
        BlueprintPrecheck.DomainQuota quota = result.getDomainQuota();
        // The existing count is the size of the whole flattened category tree of the target,
        // covering every level.
        quota.setExistingCount(existing.size());
        quota.setRequiredCount(required);
        // Any positive shortage blocks the whole batch, because import has no per-domain quota
        // check to fall back on.
        int shortage = quota.shortage();
        if (shortage > 0) {
            problems.add("业务域名额不足：上限 " + quota.getMaxCategories() + " 个，本组织已有 "
                    + quota.getExistingCount() + " 个，这份蓝图还要新增 " + quota.getRequiredCount()
                    + " 个，差 " + shortage
                    + " 个。请先在业务规范页合并掉重叠的分类，而不是调大这个上限");
        }

        // Runs after the row loop so that a cycle is reported even when every row passed its own
        // checks.
        checkParentCycle(problems, domains, Blueprint.DomainNode::getCategoryCode, Blueprint.DomainNode::getParentCode);
    }

    /** 分组预检：缺编码、蓝图内重码、断链父引用，以及父链成环。 */
    private void checkGroups(BlueprintPrecheck result, List<Blueprint.GroupNode> groups,
                             Map<String, BusinessGroupTreeDto> existing) {
        List<String> problems = result.getProblems();
        Set<String> seen = new LinkedHashSet<>();
        for (Blueprint.GroupNode node : groups) {
            String code = StrUtil.trimToNull(node.getGroupCode());
            if (code == null) {
                problems.add("有分组没写编码（名称: " + StrUtil.nullToEmpty(node.getGroupName()) + "）");
                continue;
            }
            if (!seen.add(code)) {
                problems.add("蓝图里同一个分组出现两次: " + code);
                continue;
            }
            // A parent counts as resolvable if it is listed in the blueprint or already exists in
            // the target.
            String resolvable = parentCodeOfImport(node.getParentCode(), groups, Blueprint.GroupNode::getGroupCode, existing);
            if (needsParent(node.getParentCode()) && resolvable == null) {
                problems.add("分组 " + code + " 的父分组 " + node.getParentCode()
                        + " 既不在蓝图里、本组织也没有");
            }
        }
        checkParentCycle(problems, groups, Blueprint.GroupNode::getGroupCode, Blueprint.GroupNode::getParentCode);
    }

    /**
     * Reuses the real install ordering as the cycle test, so precheck and import agree on what
     * counts as a cycle. The reported codes are every row still unsorted, which includes
     * descendants of the cycle as well as its members.
     */
    private static <T> void checkParentCycle(List<String> problems, List<T> nodes,
                                             Function<T, String> codeFn, Function<T, String> parentFn) {
        try {
            orderByParentFirst(nodes, codeFn, parentFn);
        } catch (IllegalArgumentException e) {
            problems.add(e.getMessage() + "：导入按父先子后装配，成环时这几格永远排不到前面");
        }
    }

    /**
     * Checks each function's code, its group, the field ceiling, field code uniqueness and any
     * clash with an existing function of the same code.
     */
    private void checkFunctions(BlueprintPrecheck result, List<Blueprint.FunctionNode> functions,
                                Map<String, BusinessFunctionEntity> existing,
                                Map<String, BusinessGroupTreeDto> existingGroups,
                                List<Blueprint.GroupNode> blueprintGroups) {
        List<String> problems = result.getProblems();
        // The per-function field ceiling from BusinessProperties, compared against the blueprint's
        // field count.
        int maxFields = businessProperties.getField().getMaxPerFunction();
        Set<String> seen = new LinkedHashSet<>();

        for (Blueprint.FunctionNode node : functions) {
            String code = StrUtil.trimToNull(node.getFunctionCode());
            if (code == null) {
                problems.add("有功能没写编码（名称: " + StrUtil.nullToEmpty(node.getFunctionName()) + "）");
                continue;
            }
            if (!seen.add(code)) {
                problems.add("蓝图里同一个功能出现两次: " + code);
                continue;
            }
            // 功能必须挂在蓝图里或本组织已有的一个具体分组下
            String groupCode = StrUtil.trimToNull(node.getGroupCode());
            if (groupCode == null) {
                problems.add("功能 " + code + " 没写所属分组：功能必须挂在一个具体分组下，装上必失败");
            } else if (!containsCode(blueprintGroups, Blueprint.GroupNode::getGroupCode, groupCode)
                    && !existingGroups.containsKey(groupCode)) {
                problems.add("功能 " + code + " 的分组 " + groupCode + " 既不在蓝图里、本组织也没有");
            }
            // 单功能字段超线：装到一半会整个功能回滚，所以在预检就整批拦截
            if (node.getFields().size() > maxFields) {
                result.getOversizedFunctions().add(code + ": " + node.getFields().size() + " 个字段 > 上限 " + maxFields);
                problems.add("功能 " + code + " 带了 " + node.getFields().size()
                        + " 个字段，超过一个功能的上限 " + maxFields
                        + " 个。请把可拆分的部分单独做成一个功能，而不是让导入在建到第 "
                        + maxFields + " 个字段时把整个功能回滚掉");
            }
            // 字段编码撞重 = 后写覆盖先写：它是 data_json 的键，两个同名字段不会报错，
            // 只会让后一个字段的内容把前一个吞掉
            String duplicate = firstDuplicateFieldCode(node);
            if (duplicate != null) {
                problems.add("功能 " + code + " 里有重复的字段编码 " + duplicate
                        + "：它是 data_json 的键，两个字段同名会让后写的那个覆盖前一个，且不报错");
            }

            BusinessFunctionEntity hit = existing.get(code);
            // The same code with a different kind blocks the batch, while the same code with the
            // same kind only produces a notice that the function will be skipped.
            if (hit != null) {
                if (kindMismatch(hit, node)) {
                    // 类型建后不可改：同码功能类型不同时必须人工决定，作为阻断问题
                    result.getKindMismatchFunctionCodes().add(code);
                    problems.add("功能 " + code + " 本组织已有但类型不同（现有 " + hit.getKind()
                            + "，蓝图 " + StrUtil.trimToEmpty(node.getKind())
                            + "）：类型建后不可改，导入只会跳过，请人工决定保留哪一个");
                } else {
                    result.getExistingFunctionCodes().add(code);
                    result.getNotices().add("功能 " + code + " 本组织已有，整套定义（含其字段）一律不动");
                }
            }
        }
    }

    /**
     * A blank kind in the blueprint never counts as a mismatch; otherwise both sides are trimmed
     * and compared ignoring case, so "Form" matches " form ".
     */
    private static boolean kindMismatch(BusinessFunctionEntity existing, Blueprint.FunctionNode node) {
        String wanted = StrUtil.trimToNull(node.getKind());
        return wanted != null && !wanted.equalsIgnoreCase(StrUtil.trimToEmpty(existing.getKind()));
    }

    /**
     * Walks the fields in order and returns the first blank or repeated code, or null if there is
     * none: for codes [a, b, a] it returns "a".
     */
    private static String firstDuplicateFieldCode(Blueprint.FunctionNode node) {
        Set<String> codes = new LinkedHashSet<>();
        for (Blueprint.FieldNode field : node.getFields()) {
            String code = StrUtil.trimToNull(field.getFieldCode());
            if (code == null) {
                return "(空字段编码: " + StrUtil.nullToEmpty(field.getFieldName()) + ")";
            }
            if (!codes.add(code)) {
                return code;
            }
        }
        return null;
    }

    /**
     * Builds the summary line: the blocking count when there are problems, otherwise a pass
     * message that also counts the notices that will be skipped.
     */
    private static String precheckMessage(BlueprintPrecheck result) {
        if (!result.getProblems().isEmpty()) {
            return result.getProblems().size() + " 个阻断性问题，导入会整批拒绝（一个单元都不写）";
        }
        return "预检通过：现在看不到不该动手的理由"
                + (result.getNotices().isEmpty() ? "" : "；但有 " + result.getNotices().size()
                + " 项会因目标组织已有而跳过（补缺语义，那些定义不会被改写）");
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 装配
    // ─────────────────────────────────────────────────────────────────────────────

    @Override
    public BlueprintReceipt importBlueprint(Blueprint blueprint, Long orgId, String operatorAccountId) {
        // The target is always the caller's organization; there is no parameter for choosing
        // another one.
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId),
                "未获取到当前账号的组织身份，蓝图必须装进一个确定的组织（不接受调用方指定目标组织）");

        // Precheck runs inside this call, so a blueprint with any problem is rejected before a
        // single row is written.
        BlueprintPrecheck precheck = precheck(blueprint, orgId);
        if (!precheck.isImportable()) {
            // 有阻断问题时整批拒绝，不做部分成功
            throw new IllegalArgumentException("蓝图「" + StrUtil.blankToDefault(
                    StrUtil.trimToNull(blueprint == null ? null : blueprint.getBlueprintCode()), "未署名")
                    + "」整批未导入：" + String.join("；", precheck.getProblems()));
        }

        // The blueprint cannot be null here, because a null blueprint always fails precheck and
        // throws above.
        ReceiptBuilder receipt = new ReceiptBuilder(blueprint, orgId);

        // 装配顺序 = 依赖顺序：分组（功能的挂载点）→ 功能（字段的容器）→ 规范（独立轨道）

        // 1. 业务分组：蓝图编码 → 目标组织里的分组 ID（已有的与本包新建的）
        Map<String, String> groupIds = installGroups(blueprint, orgId, receipt);

        // 2. 业务功能（含字段）：每个功能一个事务
        installFunctions(blueprint, orgId, groupIds, receipt);

        // 3. 规范域：每个业务域一个事务（建域 + 它的规范）
        installSpecDomains(blueprint, orgId, operatorAccountId, receipt);

        BlueprintReceipt result = receipt.finish();
        log.info("蓝图装配完成: code={}, orgId={}, total={}, created={}, skipped={}, failed={}",
                result.getBlueprintCode(), orgId, result.getTotalUnits(),
                result.getCreatedCount(), result.getSkippedCount(), result.getFailedCount());
        return result;
    }

    /**
     * 装配分组，返回「蓝图分组编码 → 目标组织里的分组 ID」映射。
     *
     * <p>父引用先查本包新建、再查目标组织已有；需要父却解不出的分组记为失败，
     * 单个分组失败不中断整批。</p>
     */
    private Map<String, String> installGroups(Blueprint blueprint, Long orgId, ReceiptBuilder receipt) {
        // The map starts empty and fills in parent-first order, so a child always finds its
        // parent's id if the parent succeeded.
        Map<String, String> idByCode = new LinkedHashMap<>();
        List<Blueprint.GroupNode> groups = groupsOf(blueprint);
        if (groups.isEmpty()) {
            return idByCode;
        }

        // The existing tree is read once; groups created in this loop go into idByCode rather than
        // this map.
        Map<String, BusinessGroupTreeDto> existing = indexGroups(businessGroupService.listTree(orgId));
        // The sort would throw on a cycle, but precheck has already blocked cycles before import
        // reaches this point.
        for (Blueprint.GroupNode node : orderByParentFirst(groups, Blueprint.GroupNode::getGroupCode, Blueprint.GroupNode::getParentCode)) {
            String code = StrUtil.trimToNull(node.getGroupCode());
            String name = node.getGroupName();
            if (code == null) {
                receipt.failed("business.group", "(空编码)", name, "分组编码为空：蓝图内的引用全靠编码，没有编码这一行既装不进去也指不到");
                continue;
            }

            BusinessGroupTreeDto hit = existing.get(code);
            // The existing id is recorded so that children and functions in the blueprint can hang
            // under the group that is already there.
            if (hit != null) {
                idByCode.put(code, hit.getId());
                receipt.skipped("business.group", code, name,
                        "目标组织已有同码分组（" + StrUtil.nullToEmpty(hit.getGroupName()) + "），按补缺语义不改写它");
                continue;
            }

            String parentId = resolveGroupId(node.getParentCode(), idByCode, existing);
            // A failed parent is never added to idByCode, so failure cascades down the tree: each
            // descendant that is not already in the target fails here too.
            if (needsParent(node.getParentCode()) && parentId == null) {
                receipt.failed("business.group", code, name, "父级分组「" + node.getParentCode()
                        + "」没建成，本分组与其下的功能都不会落库");
                continue;
            }
            // Group creation is a single service call, not wrapped in runUnit; an exception marks
            // only this group as failed and the loop continues.
            try {
                BusinessGroupDto dto = new BusinessGroupDto();
                dto.setGroupCode(code);
                dto.setGroupName(name);
                dto.setDescription(node.getDescription());
                dto.setParentId(parentId);
                dto.setIcon(node.getIcon());
                dto.setColor(node.getColor());
                dto.setSortOrder(node.getSortOrder());
                BusinessGroupEntity created = businessGroupService.createGroup(dto, orgId, BusinessSourceType.BLUEPRINT);
                // The new id is stored as text so it matches the string ids that come from the
                // group tree.
                String createdId = BusinessIdCodec.toText(created.getId());
                idByCode.put(code, createdId);
                receipt.created("business.group", code, name);
            } catch (Exception e) {
                receipt.failed("business.group", code, name, reason(e));
            }
        }
        return idByCode;
    }

    private void installFunctions(Blueprint blueprint, Long orgId, Map<String, String> newGroupIds,
                                  ReceiptBuilder receipt) {
        List<Blueprint.FunctionNode> functions = functionsOf(blueprint);
        if (functions.isEmpty()) {
            return;
        }
        // Existing functions are read again at install time rather than reused from precheck.
        Map<String, BusinessFunctionEntity> existing = indexBy(
                businessFunctionService.listByCodes(codes(functions, Blueprint.FunctionNode::getFunctionCode), orgId),
                BusinessFunctionEntity::getFunctionCode);
        // Read after installGroups, so this tree already holds any groups just created;
        // newGroupIds is still consulted first.
        Map<String, BusinessGroupTreeDto> existingGroups = indexGroups(businessGroupService.listTree(orgId));

        for (Blueprint.FunctionNode node : functions) {
            String code = StrUtil.trimToNull(node.getFunctionCode());
            String name = node.getFunctionName();
            if (code == null) {
                receipt.failed("business.function", "(空编码)", name, "功能编码为空：回执与引用全靠它，没有编码这一行既装不进去也认不出来");
                continue;
            }

            BusinessFunctionEntity hit = existing.get(code);
            // Precheck blocks kind mismatches, so the mismatch wording here only appears if the
            // target changed after precheck read it.
            if (hit != null) {
                // 补缺语义下，已有的功能整套定义（含其字段）一律不动
                receipt.skipped("business.function", code, name, kindMismatch(hit, node)
                        ? "目标组织已有同码功能但类型不同（现有 " + hit.getKind()
                        + "，蓝图 " + StrUtil.trimToEmpty(node.getKind()) + "）：类型建后不可改，不尝试改它，其 "
                        + node.getFields().size() + " 个字段一并跳过"
                        : "目标组织已有同码功能，整套定义（含 " + node.getFields().size()
                        + " 个字段）按「不自作主张改写」处理，一个字节没动");
                continue;
            }

            // A blank or "0" group code resolves to null, so a function can never be placed at the
            // top level.
            String groupId = resolveGroupId(node.getGroupCode(), newGroupIds, existingGroups);
            if (groupId == null) {
                // 预检已挡住无法解析的分组引用；这里兜住预检之后的变化，失败单元只记回执，不改挂到顶级
                receipt.failed("business.function", code, name, StrUtil.isBlank(node.getGroupCode())
                        ? "蓝图的这个功能没写所属分组：功能必须挂在一个具体分组下"
                        : "所属分组「" + node.getGroupCode() + "」在蓝图里没建成、目标组织也没有同码分组");
                continue;
            }
            // 功能与其字段在同一事务里装配，任一失败整单元回滚
            runUnit("business.function", code, name, receipt, () -> {
                List<BlueprintReceipt.Unit> units = new ArrayList<>();
                BusinessFunctionDto dto = new BusinessFunctionDto();
                dto.setFunctionCode(code);
                dto.setFunctionName(name);
                dto.setGroupId(groupId);
                dto.setKind(node.getKind());
                dto.setContentMode(node.getContentMode());
                dto.setDescription(node.getDescription());
                dto.setAgentDesc(node.getAgentDesc());
                dto.setIcon(node.getIcon());
                dto.setRecordLimit(node.getRecordLimit());
                dto.setSortOrder(node.getSortOrder());
                BusinessFunctionEntity createdFunction =
                        businessFunctionService.createFunction(dto, orgId, BusinessSourceType.BLUEPRINT);
                // The function's "created" row stays local until commit, so a later field failure
                // leaves no trace of it in the receipt.
                units.add(unit("business.function", code, name, "created", null));

                // Fields are attached to the id of the function created in the same transaction.
                String functionId = BusinessIdCodec.toText(createdFunction.getId());
                for (Blueprint.FieldNode field : node.getFields()) {
                    BusinessFieldDto fieldDto = new BusinessFieldDto();
                    fieldDto.setFunctionId(functionId);
                    fieldDto.setFieldCode(field.getFieldCode());
                    fieldDto.setFieldName(field.getFieldName());
                    fieldDto.setFieldType(field.getFieldType());
                    fieldDto.setRequired(field.getRequired());
                    fieldDto.setListVisible(field.getListVisible());
                    fieldDto.setQueryable(field.getQueryable());
                    fieldDto.setOptionsJson(field.getOptionsJson());
                    fieldDto.setPattern(field.getPattern());
                    fieldDto.setMaxLength(field.getMaxLength());
                    fieldDto.setDefaultValue(field.getDefaultValue());
                    fieldDto.setIsTitle(field.getIsTitle());
                    fieldDto.setSortOrder(field.getSortOrder());
                    BusinessFieldEntity createdField =
                            businessFieldService.createField(fieldDto, orgId, BusinessSourceType.BLUEPRINT);
                    // The receipt row uses the code and name returned by the service for the
                    // created field.
                    units.add(unit("business.field", createdField.getFieldCode(), createdField.getFieldName(), "created", null));
                }
                return units;
            });
        }
    }

    private void installSpecDomains(Blueprint blueprint, Long orgId, String operatorAccountId,
                                    ReceiptBuilder receipt) {
        List<Blueprint.DomainNode> domains = domainsOf(blueprint);
        if (domains.isEmpty()) {
            return;
        }
        // The category tree is read once; domains created in this loop are tracked only through
        // idByCode.
        Map<String, SpecCategoryTreeDto> existing = indexCategories(specCategoryService.listTree(orgId));

        // 蓝图编码 → 分类 ID（目标组织已有的与本包新建的）；父引用先查这里、再查目标组织已有
        Map<String, String> idByCode = new LinkedHashMap<>();
        for (Blueprint.DomainNode node : orderByParentFirst(domains, Blueprint.DomainNode::getCategoryCode, Blueprint.DomainNode::getParentCode)) {
            String code = StrUtil.trimToNull(node.getCategoryCode());
            String name = node.getCategoryName();
            if (code == null) {
                // 没有编码的域无法在回执里认领，拦在事务之外
                receipt.failed("spec.domain", "(空编码)", name, "业务域编码为空：条目靠它挂域，回执也靠它认行");
                continue;
            }

            // An existing domain's id is recorded before parent resolution so that its children in
            // the blueprint can attach to it.
            SpecCategoryTreeDto hit = existing.get(code);
            if (hit != null) {
                idByCode.put(code, hit.getId());
            }
            // Root resolves to "0" rather than null, so a null here always means a real parent
            // that could not be found.
            String parentId = resolveCategoryId(node.getParentCode(), idByCode, existing);
            if (needsParent(node.getParentCode()) && parentId == null) {
                receipt.failed("spec.domain", code, name, "父域「" + node.getParentCode()
                        + "」没建成，本域与其 " + node.getItems().size() + " 条规范都不会落库");
                continue;
            }

            // The unit also runs for existing domains, because their missing items still have to
            // be written in a transaction.
            runUnit("spec.domain", code, name, receipt, () -> {
                List<BlueprintReceipt.Unit> units = new ArrayList<>();
                String categoryId = null;
                if (hit == null) {
                    SpecCategoryDto dto = new SpecCategoryDto();
                    dto.setCategoryCode(code);
                    dto.setCategoryName(name);
                    dto.setMapDesc(node.getMapDesc());
                    dto.setParentId(parentId);
                    dto.setSortOrder(node.getSortOrder());
                    // 本域与其规范同在一个事务里，任一规范写入抛错整域回滚
                    categoryId = String.valueOf(specCategoryService.createCategory(dto, orgId).getId());
                    units.add(unit("spec.domain", code, name, "created", null));
                } else {
                    // 域已存在：按补缺语义不改域定义，只往它下面补缺它还没有的规范
                    units.add(unit("spec.domain", code, name, "skipped", "目标组织已有同码业务域，域定义本身一个字没改"));
                }

                // Each item goes through writeItem; the returned result, not this loop, decides
                // whether a row counts as created or skipped.
                for (Blueprint.SpecItemNode item : node.getItems()) {
                    SpecItemDto dto = new SpecItemDto();
                    dto.setDomainCode(code);
                    dto.setItemType(item.getItemType());
                    dto.setTitle(item.getTitle());
                    dto.setStatement(item.getStatement());
                    dto.setPayloadJson(item.getPayloadJson());
                    dto.setScope(item.getScope());
                    dto.setAppliesTo(item.getAppliesTo());
                    dto.setStrength(item.getStrength());
                    dto.setPriority(item.getPriority());
                    dto.setEvidenceJson(item.getEvidenceJson());
                    // 规范以 IMPORTED 来源写入
                    ISpecItemService.WriteResult written =
                            specItemService.writeItem(dto, SpecSourceType.IMPORTED, orgId, operatorAccountId);
                    // A skipped item carries the service's message as its reason; a created item
                    // has no reason.
                    units.add(unit("spec.item", specItemCode(written, item), item.getTitle(),
                            written.created() ? "created" : "skipped", written.created() ? null : written.message()));
                }
                if (categoryId != null) {
                    idByCode.put(code, categoryId);
                }
                return units;
            });
        }
    }

    /**
     * Prefers the spec code returned by the write and falls back to the blueprint title, so a
     * write that returns no code is listed under its title.
     */
    private static String specItemCode(ISpecItemService.WriteResult written, Blueprint.SpecItemNode item) {
        if (written.item() != null && StrUtil.isNotBlank(written.item().getSpecCode())) {
            return written.item().getSpecCode();
        }
        // 写入未返回规范编码时，用标题标识回执行
        return item.getTitle();
    }

    /**
     * 在独立事务内装配一个单元。
     *
     * <p>失败时整单元回滚，失败原因写进回执单元，不中断整批装配。</p>
     */
    private void runUnit(String section, String code, String name, ReceiptBuilder receipt,
                         Supplier<List<BlueprintReceipt.Unit>> body) {
        // A fresh TransactionTemplate with default settings wraps each unit; an exception thrown
        // by the body rolls that transaction back before it reaches the catch.
        try {
            List<BlueprintReceipt.Unit> units = new TransactionTemplate(transactionManager)
                    .execute(status -> body.get());
            // A null result from the body adds nothing to the receipt.
            if (units != null) {
                units.forEach(receipt::add);
            }
        } catch (Exception e) {
            // 单元事务已回滚，只记回执
            log.warn("蓝图单元装配失败并整单元回滚: section={}, code={}, orgId={}, cause={}",
                    section, code, receipt.orgId(), reason(e));
            // Any rows the body collected were discarded together with the transaction, so the
            // unit appears as one failed row.
            receipt.failed(section, code, name, "本单元已整单元回滚，未落库任何行：" + reason(e));
        }
    }

    /**
     * Builds one receipt row; the outcome is one of the literals "created", "skipped" or "failed",
     * and add uses it to pick a counter.
     */
    private static BlueprintReceipt.Unit unit(String section, String code, String name, String outcome, String reason) {
        BlueprintReceipt.Unit item = new BlueprintReceipt.Unit();
        item.setSection(section);
        item.setCode(code);
        item.setName(name);
        item.setOutcome(outcome);
        item.setReason(reason);
        return item;
    }

    /** 回执装配器：把单元结论逐条落入回执，并同步刷新总账。 */
    private static final class ReceiptBuilder {

        /**
         * The receipt being filled; its code, name and version are copied from the blueprint when
         * it is constructed.
         */
        private final BlueprintReceipt receipt;
        /**
         * Kept only so that failure logs can name the target organization.
         */
        private final Long orgId;

        private ReceiptBuilder(Blueprint blueprint, Long orgId) {
            this.orgId = orgId;
            this.receipt = new BlueprintReceipt();
            receipt.setBlueprintCode(blueprint.getBlueprintCode());
            receipt.setBlueprintName(blueprint.getBlueprintName());
            receipt.setVersion(blueprint.getVersion());
        }

        private Long orgId() {
            return orgId;
        }

        /**
         * Appends a row and bumps the matching counter; any outcome other than "created" or
         * "skipped" counts as failed.
         */
        private void add(BlueprintReceipt.Unit item) {
            receipt.getUnits().add(item);
            switch (item.getOutcome()) {
                case "created" -> receipt.setCreatedCount(receipt.getCreatedCount() + 1);
                case "skipped" -> receipt.setSkippedCount(receipt.getSkippedCount() + 1);
                default -> receipt.setFailedCount(receipt.getFailedCount() + 1);
            }
        }

        private void created(String section, String code, String name) {
            add(unit(section, code, name, "created", null));
        }

        private void skipped(String section, String code, String name, String reason) {
            add(unit(section, code, name, "skipped", reason));
        }

        private void failed(String section, String code, String name, String reason) {
            add(unit(section, code, name, "failed", reason));
        }

        /**
         * The total counts every row, including field and item rows: one new function with 3
         * fields adds 4 created units.
         */
        private BlueprintReceipt finish() {
            receipt.setTotalUnits(receipt.getUnits().size());
            receipt.setMessage("新建 " + receipt.getCreatedCount() + " 项，跳过 " + receipt.getSkippedCount()
                    + " 项（目标组织已有，定义未被改写），失败 " + receipt.getFailedCount() + " 项"
                    + (receipt.getFailedCount() > 0 ? "：失败项都整单元回滚了，改掉定义可以再导一次" : ""));
            return receipt;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 树 / 引用解析工具
    // ─────────────────────────────────────────────────────────────────────────────

    private static Map<String, SpecCategoryTreeDto> indexCategories(List<SpecCategoryTreeDto> tree) {
        return indexBy(flatten(tree, SpecCategoryTreeDto::getChildren), SpecCategoryTreeDto::getCategoryCode);
    }

    private static Map<String, SpecCategoryTreeDto> indexCategoriesById(List<SpecCategoryTreeDto> tree) {
        return indexBy(flatten(tree, SpecCategoryTreeDto::getChildren), SpecCategoryTreeDto::getId);
    }

    private static Map<String, BusinessGroupTreeDto> indexGroups(List<BusinessGroupTreeDto> tree) {
        return indexBy(flatten(tree, BusinessGroupTreeDto::getChildren), BusinessGroupTreeDto::getGroupCode);
    }

    private static Map<String, BusinessGroupTreeDto> indexGroupsById(List<BusinessGroupTreeDto> tree) {
        return indexBy(flatten(tree, BusinessGroupTreeDto::getChildren), BusinessGroupTreeDto::getId);
    }

    /**
     * Produces a depth-first pre-order list, which places each parent before its children.
     */
    private static <T> List<T> flatten(List<T> roots, Function<T, List<T>> childrenFn) {
        List<T> flat = new ArrayList<>();
        collectFlat(roots, childrenFn, flat);
        return flat;
    }

    private static <T> void collectFlat(List<T> nodes, Function<T, List<T>> childrenFn, List<T> sink) {
        // A null child list ends that branch, and null entries inside a list are skipped.
        if (nodes == null) {
            return;
        }
        for (T node : nodes) {
            if (node == null) {
                continue;
            }
            sink.add(node);
            collectFlat(childrenFn.apply(node), childrenFn, sink);
        }
    }

    /**
     * Blank keys are dropped and the first row wins on a repeated key: rows keyed "a", " a ", "b"
     * map "a" to the first row.
     */
    private static <T> Map<String, T> indexBy(List<T> rows, Function<T, String> keyFn) {
        Map<String, T> map = new LinkedHashMap<>();
        for (T row : rows) {
            String key = StrUtil.trimToNull(keyFn.apply(row));
            if (key != null) {
                map.putIfAbsent(key, row);
            }
        }
        return map;
    }

    /**
     * Returns null when the parent row is missing, which export then treats as a root.
     */
    private static <T> String parentCodeOf(T parent, Function<T, String> codeFn) {
        if (parent == null) {
            return null;
        }
        return StrUtil.trimToNull(codeFn.apply(parent));
    }

    /**
     * 带可达性核验的父引用解算。
     *
     * <p>父码在本包或本组织已有时返回该父码；本包不认、本组织也没有的父码，以及无父引用，
     * 都返回 {@code null}。</p>
     */
    private static <T, E> String parentCodeOfImport(String parentCode, List<T> siblings,
                                                    Function<T, String> codeFn, Map<String, E> existing) {
        if (!needsParent(parentCode)) {
            return null;
        }
        String code = parentCode.trim();
        return (containsCode(siblings, codeFn, code) || existing.containsKey(code)) ? code : null;
    }

    /**
     * Null, blank and "0" all mean no parent; " 0 " also counts as root because the value is
     * trimmed first.
     */
    private static boolean needsParent(String parentCode) {
        String trimmed = StrUtil.trimToNull(parentCode);
        return trimmed != null && !ROOT_PARENT_CODE.equals(trimmed);
    }

    /** 分组引用：优先本包新建映射，其次目标组织已有，都没有或无引用时返回 null。 */
    private static String resolveGroupId(String groupCode, Map<String, String> newIds,
                                         Map<String, BusinessGroupTreeDto> existing) {
        if (!needsParent(groupCode)) {
            return null;
        }
        String code = groupCode.trim();
        String created = newIds.get(code);
        if (created != null) {
            return created;
        }
        BusinessGroupTreeDto hit = existing.get(code);
        return hit == null ? null : hit.getId();
    }

    /**
     * 分类父引用：无父引用时落顶级 {@code "0"}；否则优先本包映射，其次目标组织已有，都没有返回 null。
     */
    private static String resolveCategoryId(String parentCode, Map<String, String> newIds,
                                            Map<String, SpecCategoryTreeDto> existing) {
        if (!needsParent(parentCode)) {
            return ROOT_PARENT_CODE;
        }
        String code = parentCode.trim();
        String created = newIds.get(code);
        if (created != null) {
            return created;
        }
        SpecCategoryTreeDto hit = existing.get(code);
        return hit == null ? null : hit.getId();
    }

    /**
     * 把所选编码补齐到完整的祖先闭包（含自身），按编码返回。
     *
     * <p>上溯沿 ID 走父链，只在产出时翻回编码；遇到已收集的编码即停止，有环数据不会死循环。</p>
     */
    private static <T> Set<String> closureByCode(List<String> wanted, Map<String, T> byCode,
                                                 Function<T, String> codeFn, Function<T, String> idFn,
                                                 Function<T, String> parentIdFn) {
        // Rebuilds an id index from the code-keyed rows, since parents are linked by id while
        // requests arrive as codes.
        Map<String, T> byId = new LinkedHashMap<>();
        for (T node : byCode.values()) {
            String id = StrUtil.trimToNull(idFn.apply(node));
            if (id != null) {
                byId.put(id, node);
            }
        }
        Set<String> included = new LinkedHashSet<>();
        for (String code : wanted) {
            T node = byCode.get(code);
            if (node != null) {
                // Requested codes unknown to this organization are simply left out of the closure.
                collectAncestors(idFn.apply(node), byId, codeFn, parentIdFn, included);
            }
        }
        return included;
    }

    /** 从 startId 沿父链上溯，把祖先的 code 与自身 code 收进 sink。 */
    private static <T> void collectAncestors(String startId, Map<String, T> byId,
                                             Function<T, String> codeFn, Function<T, String> parentIdFn,
                                             Set<String> sink) {
        // Stops at a blank cursor, an unknown id, a blank code, a code already collected, or after
        // 64 steps. A second chain that meets an ancestor already collected stops there, because
        // the rest of that chain was collected the first time.
        String cursor = startId;
        int guard = 0;
        while (StrUtil.isNotBlank(cursor) && guard++ < MAX_ANCESTOR_WALK) {
            T node = byId.get(cursor.trim());
            if (node == null) {
                return;
            }
            String code = StrUtil.trimToNull(codeFn.apply(node));
            if (code == null || !sink.add(code)) {
                return;
            }
            cursor = parentIdFn.apply(node);
        }
    }

    /**
     * 按父先子后排序，保持输入的相对顺序。
     *
     * <p>逐轮放行「父引用指向本集合外部或已输出」的节点；一轮无进展即成环，
     * 抛 {@link IllegalArgumentException}。</p>
     */
    private static <T> List<T> orderByParentFirst(List<T> nodes, Function<T, String> codeFn,
                                                  Function<T, String> parentFn) {
        // Example: for input c (parent b), a (parent 0), b (parent a), the first pass emits a and
        // then b, since a was emitted earlier in the same pass; the second pass emits c, giving a,
        // b, c.
        List<T> remaining = new ArrayList<>(nodes);
        List<T> ordered = new ArrayList<>(nodes.size());
        Set<String> emitted = new LinkedHashSet<>();
        while (!remaining.isEmpty()) {
            boolean progressed = false;
            Iterator<T> iterator = remaining.iterator();
            while (iterator.hasNext()) {
                T node = iterator.next();
                String parent = StrUtil.trimToNull(parentFn.apply(node));
                // A parent missing from this list counts as ready, so a parent that exists only in
                // the target does not hold up its child.
                boolean parentReady = parent == null
                        || ROOT_PARENT_CODE.equals(parent)
                        || !containsCode(nodes, codeFn, parent)
                        || emitted.contains(parent);
                if (parentReady) {
                    String code = StrUtil.trimToNull(codeFn.apply(node));
                    if (code != null) {
                        emitted.add(code);
                    }
                    ordered.add(node);
                    iterator.remove();
                    progressed = true;
                }
            }
            // A full pass with no progress means every remaining row waits on another remaining
            // row, which is a cycle or hangs below one.
            if (!progressed) {
                throw new IllegalArgumentException("蓝图里的父子引用成环，无法确定装配顺序: "
                        + codes(remaining, codeFn));
            }
        }
        return ordered;
    }

    /**
     * Collects trimmed, distinct, non-blank codes in first-seen order, for lookups and messages.
     */
    private static <T> List<String> codes(List<T> rows, Function<T, String> codeFn) {
        List<String> list = new ArrayList<>();
        for (T row : rows) {
            String code = StrUtil.trimToNull(codeFn.apply(row));
            if (code != null && !list.contains(code)) {
                list.add(code);
            }
        }
        return list;
    }

    /**
     * Compares against each row's trimmed code; the code argument must be non-null and already
     * trimmed.
     */
    private static <T> boolean containsCode(List<T> rows, Function<T, String> codeFn, String code) {
        for (T row : rows) {
            if (code.equals(StrUtil.trimToNull(codeFn.apply(row)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing sections or lists come back as an empty immutable list, so callers can read but must
     * not add.
     */
    private static List<Blueprint.DomainNode> domainsOf(Blueprint blueprint) {
        return blueprint.getSpec() == null || blueprint.getSpec().getDomains() == null
                ? List.of() : blueprint.getSpec().getDomains();
    }

    private static List<Blueprint.GroupNode> groupsOf(Blueprint blueprint) {
        return blueprint.getBusiness() == null || blueprint.getBusiness().getGroups() == null
                ? List.of() : blueprint.getBusiness().getGroups();
    }

    private static List<Blueprint.FunctionNode> functionsOf(Blueprint blueprint) {
        return blueprint.getBusiness() == null || blueprint.getBusiness().getFunctions() == null
                ? List.of() : blueprint.getBusiness().getFunctions();
    }

    /**
     * Converts the raw filter value to text and trims it, using the default code when the result
     * is blank.
     */
    private static String packageCodeOr(Object raw) {
        String value = StrUtil.trimToNull(stringValue(raw));
        return value == null ? DEFAULT_BLUEPRINT_CODE : value;
    }

    private static String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * For example, "a, b,,a" becomes [a, b], and an Iterable of 1 and 2 becomes ["1", "2"].
     */
    private static List<String> stringList(Object raw) {
        List<String> list = new ArrayList<>();
        if (raw instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                addIfPresent(list, stringValue(item));
            }
        } else if (raw != null) {
            for (String part : String.valueOf(raw).split(",")) {
                addIfPresent(list, part);
            }
        }
        return list;
    }

    /**
     * Trims the value and drops blanks and repeats; the repeat check is a linear scan of the list.
     */
    private static void addIfPresent(List<String> sink, String value) {
        String trimmed = StrUtil.trimToNull(value);
        if (trimmed != null && !sink.contains(trimmed)) {
            sink.add(trimmed);
        }
    }

    /**
     * Uses the exception's message, then its cause's message, then the class's simple name: a
     * NullPointerException with no message and no cause yields "NullPointerException".
     */
    private static String reason(Exception e) {
        String message = StrUtil.trimToNull(e.getMessage());
        if (message == null && e.getCause() != null) {
            message = StrUtil.trimToNull(e.getCause().getMessage());
        }
        return message == null ? e.getClass().getSimpleName() : message;
    }
}
