/*
 * Join row that links one external contact to one tag by their local ids, scoped by hospital and
 * appcode, with who added the link and when.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 客户标签关联
 */
@Data
public class ContactTagRelation {
    private Long id;
    private Long contactId;
    private Long tagId;
    private String hospitalId;
    private String appcode;
    private String addUser;
    private LocalDateTime addTime;
    private LocalDateTime createTime;
}
