// Stand-in for the platform library (infra-common): request to change the status of a row.
package com.telletro.infra.common.web.adapter.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class HasStatusVo implements Serializable {

    private String id;
    private Integer hasStatus;
}
