/*
 * Plain data holder for one QR code's automatic reply settings, with Lombok @Data generating
 * getters, setters, equals, hashCode and toString for every field.
 */
package com.tormeria.scrm.domain.dto;

import lombok.Data;

/**
 * 二维码自动回复配置DTO
 */
@Data
public class QrCodeAutoReplyDTO {
    
    private Long id;
    private Long qrCodeId;
    private String qrCodeName;
    private String hospitalId;
    private String hospitalName;
    private String appcode;
    private Integer enableAutoReply;
    private String replyType;
    private String replyContent;
    private Long materialId;
    /**
     * Nested material object carried alongside materialId; nothing here keeps the two consistent.
     */
    private ReplyMaterialDTO material;
    private Integer sendDelaySeconds;
    private String replyCondition;
    private String worktimeStart;
    private String worktimeEnd;
    private String workdays;
    private Long createTime;
    private Long updateTime;
}
