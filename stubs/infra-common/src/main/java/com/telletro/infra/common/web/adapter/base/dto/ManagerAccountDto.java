// Stand-in for the platform library (infra-common): the signed-in account kept in the Sa-Token session.
package com.telletro.infra.common.web.adapter.base.dto;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class ManagerAccountDto implements Serializable {

    private Long id;
    private Long operatorId;
    private String userId;
    private Long orgId;
    private Long applicationId;
    private Long departmentId;
    private String loginName;
    private String name;
    private String rolePower;
    private Set<String> role;
    private Set<String> permission;
    private String device;
    private String token;
    private long remainingTime;
}
