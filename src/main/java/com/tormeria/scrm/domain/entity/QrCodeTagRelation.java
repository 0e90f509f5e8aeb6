/*
 * Join row that links a QR code to a tag by local ids, scoped by hospital and appcode, with who
 * added it and when.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 活码标签关联
 */
@Data
public class QrCodeTagRelation {
    private Long id;
    private Long qrCodeId;
    private Long tagId;
    private String hospitalId;
    private String appcode;
    private String addUser;
    private LocalDateTime addTime;
    private LocalDateTime createTime;
}
