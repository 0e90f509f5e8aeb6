/*
 * Carries one application configuration record, with fields grouped as ownership, service-provider
 * authorization, app credentials, callback, API endpoints, business settings and status; Lombok
 * @Data generates the getters, setters, equals, hashCode and toString.
 */
package com.tormeria.scrm.domain.dto;

import lombok.Data;

/**
 * 微信配置DTO
 */
@Data
public class WechatWorkConfigDTO {
    private Long id;
    
    // 归属信息
    private String hospitalId;
    private String hospitalName;
    private String appcode;
    
    // 服务商配置
    private String suiteId;
    private String authCorpId;
    private String permanentCode;
    private String authScope;
    
    // 应用基础信息
    private String configName;
    private String corpId;
    private String corpSecret;
    private String agentId;
    private String contactSecret;
    private String externalContactSecret;
    
    // 回调配置
    private String callbackToken;
    private String callbackAesKey;
    private String callbackUrl;
    
    // 接口配置
    private String apiBaseUrl;
    private String oauthRedirectUri;
    
    // 业务配置
    private Integer qrCodeExpireDays;
    private String welcomeMessage;
    
    // 状态管理
    private String configStatus;
    private String version;
    /**
     * Both timestamps are boxed Long values and may be null.
     */
    private Long createTime;
    private Long updateTime;
}
