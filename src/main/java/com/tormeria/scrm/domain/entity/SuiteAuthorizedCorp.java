/*
 * Record of one corp that authorized the service provider suite. It holds the corp's permanent
 * code, a stored access token with its expiry, the corp profile and authorization details, the
 * authorization and cancellation times, and a status text.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 服务商授权企业
 */
@Data
public class SuiteAuthorizedCorp {
    private Long id;
    private String suiteId;
    private String corpId;
    private String corpName;
    private String permanentCode;
    private String authCode;
    private String hospitalId;
    private String appcode;
    private String status;
    private String accessToken;
    private String corpType;
    private String corpSquareLogoUrl;
    private String corpRoundLogoUrl;
    private String authUserInfo;
    private String authScope;
    private String updateBy;
    private Integer corpUserMax;
    private Integer corpAgentMax;
    private LocalDateTime authTime;
    private LocalDateTime cancelTime;
    /**
     * Expiry of accessToken; the two fields together form the corp's stored token.
     */
    private LocalDateTime accessTokenExpiresAt;
    private LocalDateTime lastSyncTime;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}
