// Stand-in for the platform library (infra-common): request to change one field of a row.
package com.telletro.infra.common.web.adapter.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class FieldDto implements Serializable {

    private String id;
    private String field;
    private String value;
}
