/*
 * Exposes the constants of SkillTechCategoryEnums over HTTP GET. Each endpoint walks the enum's
 * values() in declaration order and maps every constant to a DTO, a plain string list or an
 * anonymous object, wrapped in AjaxResult.success. The single-lookup endpoints call fromCode or
 * fromName, then compare the result with the input to tell a real hit from the fallback category.
 * No state is kept between calls, and every handler catches any Exception, logs it and returns
 * AjaxResult.error instead of throwing.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.llm.dto.SkillCategoryDto;
import com.telletro.infra.harness.llm.dto.SkillEnumInfoDto;
import com.telletro.infra.harness.llm.enums.SkillTechCategoryEnums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 插件分类控制器
 * 用于对外提供插件分类数据
 */
@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/smart/mcp/skill/categories")
public class SkillCategoryController {

    /**
     * 获取所有插件分类
     * @return 分类列表
     */
    @GetMapping
    public AjaxResult getAllCategories() {
        try {
            // Builds one DTO per constant in declaration order, and ordinal() is that position, so
            // the first constant gets 0. This is the only mapping in this controller that also
            // passes getId(), through the seven-argument constructor; the other endpoints use the
            // six-argument form.
            List<SkillCategoryDto> categories = Arrays.stream(SkillTechCategoryEnums.values())
                    .map(category -> new SkillCategoryDto(
                            category.getCode(),
                            category.getName(),
                            category.getIcon(),
                            category.getColor(),
                            category.name(),
                            category.ordinal(),
                            category.getId()
                    ))
                    .collect(Collectors.toList());
            
            log.info("成功获取插件分类列表，共{}个分类", categories.size());
            return AjaxResult.success("获取分类列表成功", categories);
        } catch (Exception e) {
            log.error("获取插件分类列表失败", e);
            return AjaxResult.error("获取分类列表失败");
        }
    }

    /**
     * 根据code获取插件分类
     * @param code 分类标识
     * @return 分类信息
     */
    @GetMapping("/code/{code}")
    public AjaxResult getCategoryByCode(@PathVariable String code) {
        try {
            // The lookup result is used without a null check. If fromCode returned null, the
            // NullPointerException from category.getCode() would land in the catch below and be
            // reported as an error.
            SkillTechCategoryEnums category = SkillTechCategoryEnums.fromCode(code);
            SkillCategoryDto categoryDto = new SkillCategoryDto(
                    category.getCode(),
                    category.getName(),
                    category.getIcon(),
                    category.getColor(),
                    category.name(),
                    category.ordinal()
            );
            
            // 检查是否返回的是默认的other分类
            if ("other".equals(categoryDto.getCode()) &&
                    !"other".equalsIgnoreCase(code)) {
                // A result whose code is "other" for an input that is not "other" (ignoring case)
                // counts as a miss. It is still a success response carrying the fallback DTO, but
                // with a different message and a warning log. Asking for "OTHER" explicitly
                // therefore reads as a normal hit.
                log.warn("未找到code为{}的插件分类", code);
                return AjaxResult.success("未找到对应的分类，返回默认值", categoryDto);
            }
            
            log.info("成功获取code为{}的插件分类", code);
            return AjaxResult.success("获取分类成功", categoryDto);
        } catch (Exception e) {
            log.error("根据code获取插件分类失败: {}", code, e);
            return AjaxResult.error("获取分类失败");
        }
    }

    /**
     * 根据名称获取插件分类
     * @param name 分类名称
     * @return 分类信息
     */
    @GetMapping("/name/{name}")
    public AjaxResult getCategoryByName(@PathVariable String name) {
        try {
            // Follows the same pattern as the code lookup, but the fallback is recognised by the
            // display name "其他", and the input is compared case-sensitively with equals.
            SkillTechCategoryEnums category = SkillTechCategoryEnums.fromName(name);
            SkillCategoryDto categoryDto = new SkillCategoryDto(
                    category.getCode(),
                    category.getName(),
                    category.getIcon(),
                    category.getColor(),
                    category.name(),
                    category.ordinal()
            );
            
            // 检查是否返回的是默认的“其他”分类
            if ("其他".equals(categoryDto.getName()) &&
                    !"其他".equals(name)) {
                // For example, a name that matches no constant but yields the "其他" category is
                // logged as not found and returned with the default-value message, while the
                // response itself is still a success.
                log.warn("未找到name为{}的插件分类", name);
                return AjaxResult.success("未找到对应的分类，返回默认值", categoryDto);
            }
            
            log.info("成功获取name为{}的插件分类", name);
            return AjaxResult.success("获取分类成功", categoryDto);
        } catch (Exception e) {
            log.error("根据name获取插件分类失败: {}", name, e);
            return AjaxResult.error("获取分类失败");
        }
    }

    /**
     * 获取所有分类图标
     * @return 图标列表
     */
    @GetMapping("/icons")
    public AjaxResult getAllIcons() {
        try {
            // The icon, color, code and name lists in this controller all follow declaration
            // order, so index i in each list refers to the same constant and the lists can be
            // matched by position.
            List<String> icons = Arrays.stream(SkillTechCategoryEnums.values())
                    .map(SkillTechCategoryEnums::getIcon)
                    .collect(Collectors.toList());
            
            log.info("成功获取所有分类图标，共{}个", icons.size());
            return AjaxResult.success("获取分类图标成功", icons);
        } catch (Exception e) {
            log.error("获取所有分类图标失败", e);
            return AjaxResult.error("获取分类图标失败");
        }
    }

    /**
     * 获取所有分类颜色
     * @return 颜色列表
     */
    @GetMapping("/colors")
    public AjaxResult getAllColors() {
        try {
            List<String> colors = Arrays.stream(SkillTechCategoryEnums.values())
                    .map(SkillTechCategoryEnums::getColor)
                    .collect(Collectors.toList());
            
            log.info("成功获取所有分类颜色，共{}个", colors.size());
            return AjaxResult.success("获取分类颜色成功", colors);
        } catch (Exception e) {
            log.error("获取所有分类颜色失败", e);
            return AjaxResult.error("获取分类颜色失败");
        }
    }

    /**
     * 获取所有分类标识
     * @return 分类标识列表
     */
    @GetMapping("/codes")
    public AjaxResult getAllCodes() {
        try {
            List<String> codes = Arrays.stream(SkillTechCategoryEnums.values())
                    .map(SkillTechCategoryEnums::getCode)
                    .collect(Collectors.toList());
            
            log.info("成功获取所有分类codes，共{}个", codes.size());
            return AjaxResult.success("获取分类标识成功", codes);
        } catch (Exception e) {
            log.error("获取所有分类codes失败", e);
            return AjaxResult.error("获取分类标识失败");
        }
    }

    /**
     * 获取所有分类名称
     * @return 分类名称列表
     */
    @GetMapping("/names")
    public AjaxResult getAllNames() {
        try {
            List<String> names = Arrays.stream(SkillTechCategoryEnums.values())
                    .map(SkillTechCategoryEnums::getName)
                    .collect(Collectors.toList());
            
            log.info("成功获取所有分类names，共{}个", names.size());
            return AjaxResult.success("获取分类名称成功", names);
        } catch (Exception e) {
            log.error("获取所有分类names失败", e);
            return AjaxResult.error("获取分类名称失败");
        }
    }

    /**
     * 获取所有枚举值信息
     * @return 枚举信息列表
     */
    @GetMapping("/enums")
    public AjaxResult getAllEnums() {
        try {
            // Carries the same data as the category DTO except getId, with the constant name
            // passed first in the argument order the SkillEnumInfoDto constructor takes.
            List<SkillEnumInfoDto> enumInfos = Arrays.stream(SkillTechCategoryEnums.values())
                    .map(category -> new SkillEnumInfoDto(
                            category.name(),
                            category.getCode(),
                            category.getName(),
                            category.getIcon(),
                            category.getColor(),
                            category.ordinal()
                    ))
                    .collect(Collectors.toList());
            
            log.info("成功获取所有枚举信息，共{}个", enumInfos.size());
            return AjaxResult.success("获取枚举信息成功", enumInfos);
        } catch (Exception e) {
            log.error("获取枚举信息失败", e);
            return AjaxResult.error("获取枚举信息失败");
        }
    }

    /**
     * 根据关键词搜索分类
     * @param keyword 搜索关键词
     * @return 匹配的分类列表
     */
    @GetMapping("/search")
    public AjaxResult searchCategories(@RequestParam(required = false) String keyword) {
        try {
            List<SkillCategoryDto> results;
            // Null, empty or whitespace-only keywords (for example "  ") take the no-filter branch
            // and return every category.
            if (keyword == null || keyword.trim().isEmpty()) {
                // 空关键词返回所有分类
                results = Arrays.stream(SkillTechCategoryEnums.values())
                        .map(category -> new SkillCategoryDto(
                                category.getCode(),
                                category.getName(),
                                category.getIcon(),
                                category.getColor(),
                                category.name(),
                                category.ordinal()
                        ))
                        .collect(Collectors.toList());
            } else {
                // 根据关键词进行模糊匹配
                String searchKey = keyword.toLowerCase().trim();
                // A constant matches when its code or its constant name, both lowercased, contains
                // the trimmed lowercased key, or when its display name contains that key as-is.
                // For example, the keyword " Data " becomes "data" and matches any code or
                // constant name containing "data" in any letter case.
                results = Arrays.stream(SkillTechCategoryEnums.values())
                        .filter(category -> 
                                category.getCode().toLowerCase().contains(searchKey) ||
                                category.getName().contains(searchKey) ||
                                category.name().toLowerCase().contains(searchKey)
                        )
                        .map(category -> new SkillCategoryDto(
                                category.getCode(),
                                category.getName(),
                                category.getIcon(),
                                category.getColor(),
                                category.name(),
                                category.ordinal()
                        ))
                        .collect(Collectors.toList());
            }
            
            log.info("搜索分类成功，关键词：{}，结果数：{}", keyword, results.size());
            return AjaxResult.success("搜索成功", results);
        } catch (Exception e) {
            log.error("搜索分类失败，关键词：{}", keyword, e);
            return AjaxResult.error("搜索分类失败");
        }
    }

    /**
     * 获取分类统计信息
     * @return 分类统计信息
     */
    @GetMapping("/statistics")
    public AjaxResult getCategoryStatistics() {
        try {
            // Kept in a local variable so the anonymous object below can read it, since anonymous
            // classes may only capture effectively final locals.
            int totalCategories = SkillTechCategoryEnums.values().length;
            
            log.info("获取分类统计信息成功，总分类数：{}", totalCategories);
            
            // The public final fields of the anonymous object are all filled here at creation,
            // before the response is returned. allCodes is built locally from getCode, while the
            // icon and color arrays come from the enum's own static helpers getAllIcons and
            // getAllColors.
            return AjaxResult.success("获取统计信息成功", new Object() {
                public final String[] allCodes = Arrays.stream(SkillTechCategoryEnums.values())
                        .map(SkillTechCategoryEnums::getCode)
                        .toArray(String[]::new);
                public final String[] allIcons = SkillTechCategoryEnums.getAllIcons();
                public final String[] allColors = SkillTechCategoryEnums.getAllColors();
                public final int totalCount = totalCategories;
            });
        } catch (Exception e) {
            log.error("获取分类统计信息失败", e);
            return AjaxResult.error("获取统计信息失败");
        }
    }
}
