/*
 * API shape of a customer tag. Unlike the UserTag entity, it uses Long times and leaves out the
 * group id, platform group id, color and sync error text.
 */
package com.tormeria.scrm.domain.dto;

import lombok.Data;

/**
 * 客户标签DTO
 */
@Data
public class UserTagDTO {
    private Long id;
    private String name;
    private String hospitalId;
    private String appcode;
    private String category;
    private String wechatTagId;
    private Integer order;
    private Integer status;
    private Integer syncToWechat;
    private Integer syncStatus;
    private Long createTime;
    private Long updateTime;
    private Long lastSyncTime;
}
