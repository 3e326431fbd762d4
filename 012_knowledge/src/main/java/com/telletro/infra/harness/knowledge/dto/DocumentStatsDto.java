package com.telletro.infra.harness.knowledge.dto;

import lombok.Data;

/**
 * 文档统计信息 DTO
 */
@Data
public class DocumentStatsDto {
    /** 文件夹数量 */
    private int folderCount;
    
    /** 文档数量 */
    private int docCount;
    
    /** 解析中数量 */
    private int parsingCount;
    
    /** 解析失败数量 */
    private int failedCount;
    
    /** 分段数量 */
    private int segmentedCount;
}
