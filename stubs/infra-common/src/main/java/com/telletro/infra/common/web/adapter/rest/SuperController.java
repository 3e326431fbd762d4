// Stand-in for the platform library (infra-common): reply helpers of the controllers.
package com.telletro.infra.common.web.adapter.rest;

import com.telletro.infra.common.facade.response.AjaxResult;

public abstract class SuperController {

    protected AjaxResult ok() {
        return AjaxResult.success();
    }

    protected AjaxResult toAjax(int rows) {
        return rows > 0 ? AjaxResult.success() : AjaxResult.error();
    }

    protected AjaxResult toAjax(boolean result) {
        return result ? AjaxResult.success() : AjaxResult.error();
    }
}
