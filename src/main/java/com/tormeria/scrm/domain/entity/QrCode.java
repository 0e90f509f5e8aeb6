/*
 * Stored QR code record with its scan counters, usage limit and expiry. Welcome content exists
 * both as a single welcomeMessage text and as welcomeMessagesJson, a JSON array in the
 * WelcomeMessageDTO shape.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 活码
 */
@Data
public class QrCode {
    private Long id;
    private String name;
    private String hospitalId;
    private String appcode;
    private String type;
    private String description;
    private String qrUrl;
    private String configUrl;
    private String wechatConfigId;
    private String qrCodeKey;
    private String userIdList;
    private String groupChatId;
    private String welcomeMessage;
    private String welcomeMessagesJson;
    private Integer scanCount;
    /**
     * Kept apart from the running scanCount; after the first scan on a new code, both read 1.
     */
    private Integer todayScans;
    private Integer status;
    private Integer usageLimit;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private LocalDateTime lastScanTime;
    private LocalDateTime expireTime;
}
