/*
 * Stored record of one external contact as followed by one member, scoped by hospital and appcode.
 * Its times are LocalDateTime values in the default zone set at startup.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 外部联系人
 */
@Data
public class ExternalContact {
    private Long id;
    private String hospitalId;
    private String appcode;
    private String externalUserId;
    private String name;
    private String avatar;
    private String company;
    private String position;
    /**
     * The same externalUserId can have one row per following member; removing one follower leaves
     * the rows for the others.
     */
    private String followUserId;
    private String followUserName;
    private String remark;
    private String source;
    private String sourceId;
    private String followStatus;
    private String createUser;
    private String updateUser;
    private Integer gender;
    private Integer status;
    private Integer interactionCount;
    private Long wechatConfigId;
    private LocalDateTime addTime;
    private LocalDateTime lastInteractionTime;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}
