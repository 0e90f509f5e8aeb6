/*
 * Holds object storage settings that Spring binds from properties under the aliyun.oss prefix.
 * Because enabled is a primitive boolean, it reads false when the property is absent.
 */
package com.tormeria.scrm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

import lombok.Data;

/**
 * 阿里云OSS配置，读取 aliyun.oss.*
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "aliyun.oss")
public class OssConfig {
    private boolean enabled;
    private String accessKeyId;
    private String accessKeySecret;
    private String endpoint;
    private String bucketName;
    private String domain;
    private String rootPath;
}
