/*
 * The organisation's settings as the org-config endpoints read and write them. The organisation is
 * always the signed-in one; defaultDto is what an organisation without a stored row gets.
 */
package com.telletro.infra.harness.api;

import com.telletro.infra.harness.entity.OrgConfigEntity;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.Serializable;

import lombok.Data;

/**
 * 组织配置
 */
@Data
public class OrgConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    @JsonSerialize(using = ToStringSerializer.class)
    private Long orgId;

    /** 组织的全局配置(JSON 对象) */
    private String configJson;

    /** 组织尚未保存配置时的默认值 */
    public static OrgConfigDTO defaultDto() {
        OrgConfigDTO dto = new OrgConfigDTO();
        dto.setConfigJson("{}");
        return dto;
    }

    public OrgConfigEntity toEntity() {
        OrgConfigEntity entity = new OrgConfigEntity();
        entity.setId(id);
        entity.setOrgId(orgId);
        entity.setConfigJson(configJson == null || configJson.isBlank() ? "{}" : configJson);
        return entity;
    }
}
