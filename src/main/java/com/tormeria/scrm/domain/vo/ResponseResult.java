/*
 * Response envelope made of a numeric code, a message and data. Every factory goes through error,
 * which only sets code and message.
 */
package com.tormeria.scrm.domain.vo;

import lombok.Data;

/**
 * 统一响应结果
 */
@Data
public class ResponseResult<T> {

    private int code;

    private String message;

    private T data;

    public static <T> ResponseResult<T> success() {
        return success("操作成功", null);
    }

    public static <T> ResponseResult<T> success(T data) {
        return success("操作成功", data);
    }

    public static <T> ResponseResult<T> success(String message, T data) {
        // Builds through error with code 200; here the name does not mean failure, and data is
        // attached afterwards.
        ResponseResult<T> result = error(200, message);
        result.setData(data);
        return result;
    }

    public static <T> ResponseResult<T> error(int code, String message) {
        ResponseResult<T> result = new ResponseResult<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    /**
     * 400, 404 and 500 match HTTP statuses but live only in the body; this class sets no HTTP
     * status.
     */
    public static <T> ResponseResult<T> paramError(String message) {
        return error(400, message);
    }

    public static <T> ResponseResult<T> notFound(String message) {
        return error(404, message);
    }

    public static <T> ResponseResult<T> serverError(String message) {
        return error(500, message);
    }
}
