/*
 * API shape of a tag group with its tags nested. Compared with the TagGroup entity, it uses Long
 * times and leaves out the platform group id, the sync error text and the tag count.
 */
package com.tormeria.scrm.domain.dto;

import java.util.List;

import lombok.Data;

/**
 * 标签组DTO
 */
@Data
public class TagGroupDTO {
    private Long id;
    private String hospitalId;
    private String appcode;
    private String name;
    private String description;
    private String color;
    private String createUser;
    private Integer order;
    private Integer status;
    private Integer syncToWechat;
    private Integer syncStatus;
    private List<UserTagDTO> tags;
    private Long createTime;
    private Long updateTime;
    private Long lastSyncTime;
}
