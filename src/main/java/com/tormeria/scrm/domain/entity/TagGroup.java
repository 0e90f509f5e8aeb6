/*
 * Stored tag group. Besides its local fields, it has the platform group id, a switch for syncing
 * to the platform, the sync status, the last sync error and a tag count field.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 标签组
 */
@Data
public class TagGroup {
    private Long id;
    private String hospitalId;
    private String appcode;
    private String name;
    private String wechatGroupId;
    private String description;
    private String color;
    private String createUser;
    private String syncErrorMsg;
    private Integer order;
    private Integer status;
    private Integer syncToWechat;
    private Integer syncStatus;
    private Integer tagCount;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private LocalDateTime lastSyncTime;
}
