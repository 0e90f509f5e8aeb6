/*
 * Record of an uploaded temporary media file, with its platform media id, source, checksum, size
 * and upload retry count. The two checks below tell whether the media id has already expired or
 * will expire within two hours.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 企业微信临时素材
 */
@Data
public class WechatWorkMedia {
    private Long id;
    private String hospitalId;
    private String appcode;
    private String mediaKey;
    private String mediaId;
    private String mediaType;
    private String originalFileName;
    private String filePath;
    private String sourceUrl;
    private String fileMd5;
    private Long fileSize;
    private Integer status;
    private Integer retryCount;
    private LocalDateTime mediaCreateTime;
    private LocalDateTime mediaExpireTime;
    private LocalDateTime lastUploadTime;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    /**
     * 素材已过期
     */
    public boolean isExpired() {
        // A missing expiry counts as expired. An expiry exactly equal to now also counts, because
        // isAfter is strict.
        return mediaExpireTime == null || !mediaExpireTime.isAfter(LocalDateTime.now());
    }

    /**
     * 素材将在2小时内过期
     */
    public boolean isExpiringSoon() {
        // Also true when the media is already expired or the expiry is unknown. For example, at
        // 10:00 an expiry of 11:30 gives true, while 12:30 gives false.
        return mediaExpireTime == null || mediaExpireTime.isBefore(LocalDateTime.now().plusHours(2));
    }
}
