// Stand-in for the platform library (infra-common): base of request DTOs.
package com.telletro.infra.common.facade.base;

import java.io.Serializable;

import lombok.Data;

@Data
public class BaseDto implements Serializable {

    private Long id;
}
