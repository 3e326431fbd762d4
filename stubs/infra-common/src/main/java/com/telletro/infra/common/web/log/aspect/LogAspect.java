// Stand-in for the platform library (infra-common): writes one operation-log line for each @Log call.
package com.telletro.infra.common.web.log.aspect;

import com.telletro.infra.common.web.log.annotation.Log;
import com.telletro.infra.common.web.log.enums.BusinessStatus;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class LogAspect {

    private static final Logger log = LoggerFactory.getLogger(LogAspect.class);

    @Around("@annotation(controllerLog)")
    public Object around(ProceedingJoinPoint pjp, Log controllerLog) throws Throwable {
        long start = System.currentTimeMillis();
        BusinessStatus status = BusinessStatus.SUCCESS;
        String error = null;
        try {
            return pjp.proceed();
        } catch (Throwable e) {
            status = BusinessStatus.FAIL;
            error = e.getMessage();
            throw e;
        } finally {
            log.info("[oper-log] title={}, type={}, operator={}, method={}, args={}, status={}, error={}, cost={}ms",
                    controllerLog.title(), controllerLog.businessType(), controllerLog.operatorType(),
                    pjp.getSignature().toShortString(),
                    controllerLog.isSaveRequestData() ? Arrays.toString(pjp.getArgs()) : "-",
                    status, error, System.currentTimeMillis() - start);
        }
    }
}
