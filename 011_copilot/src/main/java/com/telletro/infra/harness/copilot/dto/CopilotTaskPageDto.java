/*
 * Builds a task list page from the query's normalized paging, a total and the rows.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CopilotTaskPageDto {

    private long total;

    private int page;

    private int size;

    private boolean hasMore;

    private List<CopilotTaskStatusDto> rows = new ArrayList<>();

    public static CopilotTaskPageDto of(CopilotTaskQueryDto query, long total, List<CopilotTaskStatusDto> rows) {
        CopilotTaskPageDto dto = new CopilotTaskPageDto();
        dto.setPage(query.normalizedPageNum());
        dto.setSize(query.normalizedPageSize());
        // A negative total is clamped to zero.
        dto.setTotal(Math.max(total, 0L));
        if (rows != null) {
            dto.getRows().addAll(rows);
        }
        // The long cast avoids int overflow. For example, with page 2, size 20 and total 45, 40 <
        // 45, so hasMore is true.
        dto.setHasMore((long) dto.getPage() * dto.getSize() < dto.getTotal());
        return dto;
    }
}
