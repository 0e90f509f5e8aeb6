/*
 * Connection settings for the platform, one set per hospital and appcode. They cover both the
 * credentials of a self-built app and the data of a service provider authorization, plus the
 * callback token, AES key and URLs.
 */
package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 企业微信配置
 */
@Data
public class WechatWorkConfig {
    private Long id;
    private String hospitalId;
    private String appcode;
    private String suiteId;
    private String authCorpId;
    private String permanentCode;
    private String authScope;
    private String configName;
    private String corpId;
    private String corpSecret;
    private String agentId;
    private String contactSecret;
    private String externalContactSecret;
    private String callbackToken;
    private String callbackAesKey;
    private String callbackUrl;
    private String apiBaseUrl;
    private String oauthRedirectUri;
    private String welcomeMessage;
    private String configStatus;
    private String version;
    private String updateUser;
    private Integer qrCodeExpireDays;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    /**
     * 服务商模式取授权企业ID，自建应用取企业ID
     */
    public String getEffectiveCorpId() {
        // A null or empty authCorpId falls back to corpId, which may itself be null. Any non-empty
        // authCorpId wins even when corpId is also set.
        return authCorpId != null && !authCorpId.isEmpty() ? authCorpId : corpId;
    }
}
