/*
 * Suite secret, the latest pushed suite ticket, the authorization redirect URI and a status.
 */
package com.tormeria.scrm.domain.entity;


import lombok.Data;

/**
 * 服务商套件配置
 */
@Data
public class SuiteConfig {
    private String suiteSecret;
    private String suiteTicket;
    private String authRedirectUri;
    private Integer status;
}
