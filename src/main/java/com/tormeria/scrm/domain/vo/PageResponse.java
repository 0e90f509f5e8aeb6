/*
 * Generic page wrapper holding a list, the total count, and the page number and size.
 */
package com.tormeria.scrm.domain.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分页响应
 */
@Data
public class PageResponse<T> {

    private List<T> list;

    /**
     * A primitive int, so it reads 0 rather than null when unset, while pageNum and pageSize stay
     * nullable.
     */
    private int total;

    private Integer pageNum;

    private Integer pageSize;

    /**
     * Returns a new mutable empty list with total 0 and null page number and size.
     */
    public static <T> PageResponse<T> empty() {
        return success(new ArrayList<>(), 0, null, null);
    }

    public static <T> PageResponse<T> success(List<T> list, int total, Integer pageNum, Integer pageSize) {
        PageResponse<T> response = new PageResponse<>();
        response.setList(list);
        response.setTotal(total);
        response.setPageNum(pageNum);
        response.setPageSize(pageSize);
        return response;
    }
}
