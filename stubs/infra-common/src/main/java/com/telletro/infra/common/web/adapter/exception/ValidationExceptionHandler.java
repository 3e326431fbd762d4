// Stand-in for the platform library (infra-common): answers a failed @Valid/@Validated check with 400 and an error result carrying the check's message.
package com.telletro.infra.common.web.adapter.exception;

import com.telletro.infra.common.facade.response.AjaxResult;

import org.springframework.http.HttpStatus;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ValidationExceptionHandler {

    /** Also catches MethodArgumentNotValidException (a failed @RequestBody check), which extends BindException. */
    @ExceptionHandler(BindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public AjaxResult handleBindException(BindException e) {
        return AjaxResult.error(HttpStatus.BAD_REQUEST.value(), e.getAllErrors().get(0).getDefaultMessage());
    }
}
