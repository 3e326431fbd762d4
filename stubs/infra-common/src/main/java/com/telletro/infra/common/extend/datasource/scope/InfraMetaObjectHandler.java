// Stand-in for the platform library (infra-common): fills times, operator, soft-delete flag and the signed-in organisation.
package com.telletro.infra.common.extend.datasource.scope;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.telletro.infra.common.facade.enums.HasDeleteEnums;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;

import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;

public class InfraMetaObjectHandler implements MetaObjectHandler {

    @Override
    public void insertFill(MetaObject metaObject) {
        Date now = new Date();
        strictInsertFill(metaObject, "addTime", Date.class, now);
        strictInsertFill(metaObject, "updateTime", Date.class, now);
        strictInsertFill(metaObject, "hasDelete", Integer.class, HasDeleteEnums.LEGAL.value);
        ManagerAccountDto account = CurrentAccountJwt.get();
        if (account != null) {
            strictInsertFill(metaObject, "operatorId", Long.class, account.getOperatorId());
            strictInsertFill(metaObject, "orgId", Long.class, account.getOrgId());
        }
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        if (metaObject.hasSetter("updateTime")) {
            setFieldValByName("updateTime", new Date(), metaObject);
        }
    }
}
