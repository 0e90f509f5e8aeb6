/*
 * API shape of a QR code. It mirrors the QrCode entity with Long times and adds display data the
 * entity lacks: hospital name, cover image, tag count, selected tag ids, full tag and member
 * lists, and a structured welcome message list.
 */
package com.tormeria.scrm.domain.dto;

import java.util.List;

import lombok.Data;

/**
 * 活码DTO
 */
@Data
public class QrCodeDTO {
    private Long id;
    private String name;
    private String hospitalId;
    private String hospitalName;
    private String appcode;
    private String type;
    private String description;
    private String qrUrl;
    private String configUrl;
    private String wechatConfigId;
    private String qrCodeKey;
    private String userIdList;
    private String coverImageUrl;
    private String createUser;
    private String groupChatId;
    private String welcomeMessage;
    private Integer scanCount;
    private Integer todayScans;
    private Integer status;
    private Integer tagCount;
    private Integer usageLimit;
    private Long createTime;
    private Long updateTime;
    private Long lastScanTime;
    private Long expireTime;
    /**
     * Structured form of the welcome content that the entity keeps as one JSON array string in
     * welcomeMessagesJson.
     */
    private List<WelcomeMessageDTO> welcomeMessages;
    private List<Long> tagIds;
    private List<UserTagDTO> tagList;
    private List<WechatWorkUserDTO> userList;
}
