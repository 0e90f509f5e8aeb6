/*
 * Transfer shape of one external contact. It has the same fields as the ExternalContact entity,
 * but every time is a Long instead of a LocalDateTime, and it adds the contact's tags as a list.
 */
package com.tormeria.scrm.domain.dto;

import java.util.List;

import lombok.Data;

/**
 * 外部联系人DTO
 */
@Data
public class ExternalContactDTO {
    private Long id;
    private String hospitalId;
    private String appcode;
    private String externalUserId;
    private String name;
    private String avatar;
    private String company;
    private String position;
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
    private Long addTime;
    private Long lastInteractionTime;
    private Long createTime;
    private Long updateTime;
    /**
     * Only this class carries tags; the entity has no tag field, and each contact-to-tag link is a
     * ContactTagRelation row.
     */
    private List<UserTagDTO> tags;
}
