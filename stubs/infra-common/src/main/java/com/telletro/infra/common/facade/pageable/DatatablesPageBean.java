// Stand-in for the platform library (infra-common): paging request of the table views (page number from 1, page size).
package com.telletro.infra.common.facade.pageable;

import java.io.Serializable;

import lombok.Data;

@Data
public class DatatablesPageBean implements Serializable {

    private int pageNum = 1;
    private int pageSize = 10;
}
