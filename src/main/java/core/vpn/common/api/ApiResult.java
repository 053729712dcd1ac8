/*
 * Holds one decoded server answer with a status code, two texts and a typed payload; isSuccess
 * tests for code 0, and the text getters turn a missing value into an empty string.
 */
package core.vpn.common.api;

/**
 * The server's answer: {"code", "message", "notice", "data"}. Code 0 is success.
 */
public class ApiResult<T> {
    private int code;
    private String message;
    private String notice;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public String getNotice() {
        return notice == null ? "" : notice;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
