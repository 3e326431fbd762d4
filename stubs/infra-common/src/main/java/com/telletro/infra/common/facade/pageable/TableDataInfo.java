// Stand-in for the platform library (infra-common): one page of a table {total, rows, code, msg}.
package com.telletro.infra.common.facade.pageable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TableDataInfo implements Serializable {

    private long total;
    private List<?> rows = new ArrayList<>();
    private int code = 200;
    private String msg = "查询成功";

    public TableDataInfo(List<?> rows, long total) {
        this.rows = rows;
        this.total = total;
    }
}
