/*
 * Stored customer tag. It belongs to a local group through groupId and to a platform group through
 * wechatGroupId, and it carries the platform tag id, sync state and last sync error.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 客户标签
 */
@Data
public class UserTag {
    private Long id;
    private Long groupId;
    private String hospitalId;
    private String appcode;
    private String name;
    private String category;
    private String wechatTagId;
    private String wechatGroupId;
    private String color;
    private String syncErrorMsg;
    private Integer order;
    private Integer status;
    private Integer syncToWechat;
    private Integer syncStatus;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private LocalDateTime lastSyncTime;
}
