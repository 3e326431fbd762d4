package com.telletro.infra.harness.business.blueprint.service;

import com.telletro.infra.harness.business.blueprint.dto.Blueprint;
import com.telletro.infra.harness.business.blueprint.dto.BlueprintPrecheck;
import com.telletro.infra.harness.business.blueprint.dto.BlueprintReceipt;

import java.util.Map;

/**
 * 业务蓝图服务接口。
 */
public interface IBusinessBlueprintService {

    /** 按选定项导出蓝图 */
    Blueprint exportBlueprint(Map<String, Object> params, Long orgId);

    /** 导入前预检蓝图 */
    BlueprintPrecheck precheck(Blueprint blueprint, Long orgId);

    /** 按 mode 导入蓝图 */
    BlueprintReceipt importBlueprint(Blueprint blueprint, Long orgId, String mode);
}
