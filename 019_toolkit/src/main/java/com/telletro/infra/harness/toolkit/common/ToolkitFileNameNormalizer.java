/*
 * Turns an arbitrary file name into one made only of ASCII letters, digits, CJK characters in
 * U+4E00–U+9FA5 and single underscores. The last extension keeps only those characters, and an 8-character
 * random nanoId is the fallback when nothing usable remains.
 */
package com.telletro.infra.harness.toolkit.common;

import cn.hutool.core.util.IdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件名规范化工具类
 * 
 * 用于将文件名转换为规范格式，遵循以下规则：
 * <ul>
 *   <li>空格、中划线、括号等分隔符转换为单个下划线</li>
 *   <li>中文字符与数字/英文之间添加下划线</li>
 *   <li>保留中文、英文、数字和下划线</li>
 *   <li>移除首尾下划线</li>
 *   <li>文件名为空时返回8位nanoId</li>
 * </ul>
 * 
 * 示例：
 * <pre>
 * 输入: "包含 空格 和-中划线 (括号).txt"
 * 输出: "包含_空格_和_中划线_括号.txt"
 * 
 * 输入: "中文文件名.txt"
 * 输出: "中文文件名.txt"
 * 
 * 输入: "ABC单位7-12月份%智能审核统计表_导出.xlsx"
 * 输出: "ABC_单位_7_12_月份_智能审核统计表_导出.xlsx"
 * </pre>
 * 
 */
public class ToolkitFileNameNormalizer {

    /**
     * 将文件名转换为规范格式
     *
     * @param originalFileName 原始文件名（包含扩展名）
     * @return 转换后的文件名，空字符串返回随机nanoId
     */
    public static String normalizeFileName(String originalFileName) {
        // 空文件名返回随机nanoId
        if (StringUtils.isBlank(originalFileName)) {
            return IdUtil.nanoId(8);
        }

        // 分离文件名和扩展名
        String fileNameWithoutExt;
        String extension = "";
        
        int lastDotIndex = originalFileName.lastIndexOf(".");
        // A dot at index 0 (".env") or at the end ("a.") does not count as an extension, so the
        // whole name is cleaned and ".env" becomes "env". Only the last dot splits, and the
        // extension keeps only letters, digits, CJK characters and underscores.
        if (lastDotIndex > 0 && lastDotIndex < originalFileName.length() - 1) {
            fileNameWithoutExt = originalFileName.substring(0, lastDotIndex);
            String extBody = originalFileName.substring(lastDotIndex + 1)
                .replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5_]", "");
            extension = extBody.isEmpty() ? "" : "." + extBody;
        } else {
            fileNameWithoutExt = originalFileName;
        }

        // 构建规范文件名
        String normalizedName = fileNameWithoutExt
            // 1. 空格、中划线、括号等分隔符转为下划线
            .replaceAll("[\\s\\-\\(\\)（）]", "_")
            // 2. 中文字符与数字/英文之间添加下划线
            .replaceAll("([\\u4e00-\\u9fa5])([a-zA-Z0-9])", "$1_$2")
            .replaceAll("([a-zA-Z0-9])([\\u4e00-\\u9fa5])", "$1_$2")
            // 3. 保留中文、英文、数字和下划线，移除其他特殊字符
            .replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5_]", "_")
            // 4. 移除连续下划线（保留单个下划线）
            .replaceAll("_+", "_")
            // 5. 移除首尾下划线
            .replaceAll("^_|_$", "");

        // 如果清洗后的文件名为空，返回随机nanoId
        if (StringUtils.isBlank(normalizedName)) {
            // A name made only of symbols, such as "%%.txt", empties out here and becomes a random
            // id plus ".txt", so repeated calls give different names.
            normalizedName = IdUtil.nanoId(8);
        }

        // Example: "a-b.tar.gz" splits into "a-b.tar" and ".gz". The hyphen and the inner dot both
        // become underscores, giving "a_b_tar.gz".
        return normalizedName + extension;
    }
}
