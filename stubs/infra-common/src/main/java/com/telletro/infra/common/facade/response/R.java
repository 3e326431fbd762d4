// Stand-in for the platform library (infra-common): generic service reply {code, msg, data}; code 200 is success.
package com.telletro.infra.common.facade.response;

import java.io.Serializable;

import lombok.Data;

@Data
public class R<T> implements Serializable {

    public static final int SUCCESS = 200;
    public static final int FAIL = 500;

    private int code;
    private String msg;
    private T data;

    public static <T> R<T> ok() {
        return of(null, SUCCESS, "操作成功");
    }

    public static <T> R<T> ok(T data) {
        return of(data, SUCCESS, "操作成功");
    }

    public static <T> R<T> ok(T data, String msg) {
        return of(data, SUCCESS, msg);
    }

    public static <T> R<T> fail() {
        return of(null, FAIL, "操作失败");
    }

    public static <T> R<T> fail(String msg) {
        return of(null, FAIL, msg);
    }

    public static <T> R<T> fail(int code, String msg) {
        return of(null, code, msg);
    }

    public static <T> Boolean isSuccess(R<T> ret) {
        return ret != null && ret.code == SUCCESS;
    }

    public static <T> Boolean isError(R<T> ret) {
        return !isSuccess(ret);
    }

    private static <T> R<T> of(T data, int code, String msg) {
        R<T> r = new R<>();
        r.setCode(code);
        r.setData(data);
        r.setMsg(msg);
        return r;
    }
}
