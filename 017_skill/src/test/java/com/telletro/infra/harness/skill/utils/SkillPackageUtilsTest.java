/*
 * Checks SkillPackageUtils end to end: each test builds a zip in memory with createZipPackage and
 * reads it back through readZipPackage, then asserts the name-to-content map or the error message.
 * A separate test feeds front matter strings to parseFrontMatter.
 */
package com.telletro.infra.harness.skill.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.telletro.infra.harness.skill.dto.SkillFileDto;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SkillPackageUtilsTest {

    @Test
    void packageMadeForTheSandboxReadsBackWithSkillMdFirst() throws Exception {
        // The lowercase skill.md is listed second here, but the read-back map is expected to name
        // it SKILL.md and put it ahead of ref/a.md.
        byte[] zip = SkillPackageUtils.createZipPackage(List.of(
                SkillFileDto.builder().fileName("ref/a.md").content("甲").build(),
                SkillFileDto.builder().fileName("skill.md").content("# 技能").build()));
        Map<String, String> files = SkillPackageUtils.readZipPackage(zip);
        assertThat(files.keySet()).containsExactly("SKILL.md", "ref/a.md");
        assertThat(files.get("ref/a.md")).isEqualTo("甲");
    }

    @Test
    void importChecksRejectBadPackages() throws Exception {
        // Three arbitrary bytes are not a zip archive, so reading fails before any entry is looked
        // at.
        assertThatThrownBy(() -> SkillPackageUtils.readZipPackage(new byte[]{1, 2, 3}))
                .hasMessageContaining("不是有效的 zip");
        // An entry that climbs out with ../ must be refused, even with a valid SKILL.md beside it.
        byte[] escaping = SkillPackageUtils.createZipPackage(List.of(
                SkillFileDto.builder().fileName("SKILL.md").content("x").build(),
                SkillFileDto.builder().fileName("../../etc/cron").content("x").build()));
        assertThatThrownBy(() -> SkillPackageUtils.readZipPackage(escaping)).hasMessageContaining("非法路径");
        // A SKILL.md two folders down is not found, so the package counts as having none.
        byte[] tooDeep = SkillPackageUtils.createZipPackage(List.of(
                SkillFileDto.builder().fileName("a/b/SKILL.md").content("x").build()));
        assertThatThrownBy(() -> SkillPackageUtils.readZipPackage(tooDeep)).hasMessageContaining("缺少 SKILL.md");
    }

    @Test
    void aPackageInOneFolderKeepsItsOwnSkillMd() throws Exception {
        // With SKILL.md inside one folder, only that folder's files are kept and the root-level
        // a.md is dropped.
        byte[] withRootFile = SkillPackageUtils.createZipPackage(List.of(
                SkillFileDto.builder().fileName("skill/SKILL.md").content("A").build(),
                SkillFileDto.builder().fileName("a.md").content("x").build()));
        assertThat(SkillPackageUtils.readZipPackage(withRootFile)).containsExactly(Map.entry("SKILL.md", "A"));
        // When two folders each hold a SKILL.md, only the skill folder's content, A, is returned.
        byte[] twoFolders = SkillPackageUtils.createZipPackage(List.of(
                SkillFileDto.builder().fileName("skill/SKILL.md").content("A").build(),
                SkillFileDto.builder().fileName("other/SKILL.md").content("B").build()));
        assertThat(SkillPackageUtils.readZipPackage(twoFolders)).containsExactly(Map.entry("SKILL.md", "A"));
    }

    @Test
    void frontMatterNeedsBothFences() {
        // Quotes around a value are stripped, and a block with no closing --- or no opening fence
        // yields an empty map.
        assertThat(SkillPackageUtils.parseFrontMatter("---\nname: \"pdf-tools\"\ndescription: 读 PDF\n---\n正文"))
                .containsEntry("name", "pdf-tools").containsEntry("description", "读 PDF");
        assertThat(SkillPackageUtils.parseFrontMatter("---\nname: x\n正文没有收尾")).isEmpty();
        assertThat(SkillPackageUtils.parseFrontMatter("# 没有头信息")).isEmpty();
    }
}
