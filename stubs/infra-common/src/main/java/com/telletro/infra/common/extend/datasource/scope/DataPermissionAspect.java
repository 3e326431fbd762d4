// Stand-in for the platform library (infra-common): marks the thread while a data-permission annotated call runs.
package com.telletro.infra.common.extend.datasource.scope;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class DataPermissionAspect {

    @Around("@annotation(com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope)"
            + " || @within(com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope)")
    public Object scope(ProceedingJoinPoint pjp) throws Throwable {
        return run(pjp, 0);
    }

    @Around("@annotation(com.telletro.infra.common.extend.datasource.annotation.DataPermissionSave)"
            + " || @within(com.telletro.infra.common.extend.datasource.annotation.DataPermissionSave)")
    public Object save(ProceedingJoinPoint pjp) throws Throwable {
        return run(pjp, 1);
    }

    private Object run(ProceedingJoinPoint pjp, int kind) throws Throwable {
        DataScopeContext.enter(kind);
        try {
            return pjp.proceed();
        } finally {
            DataScopeContext.leave(kind);
        }
    }
}
