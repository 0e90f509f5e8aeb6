/*
 * Stored department: id is the local key, departmentId is the platform's id and parentId points to
 * the parent. Its times are java.util.Date, not LocalDateTime.
 */
package com.tormeria.scrm.domain.entity;

import java.util.Date;

import lombok.Data;

/**
 * 企业微信部门
 */
@Data
public class WechatWorkDepartment {
    private Long id;
    private Long departmentId;
    private Long parentId;
    private Long order;
    private Long configId;
    private String hospitalId;
    private String appcode;
    private String name;
    private Date createTime;
    private Date updateTime;
}
