/*
 * Starts the Spring Boot application with scheduled tasks and retry support switched on. The
 * static block runs when the class loads, before main, so every LocalDateTime made afterwards uses
 * the Asia/Shanghai default zone.
 */
package com.tormeria.scrm;

import java.util.TimeZone;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 医院企业微信客户管理服务
 */
@SpringBootApplication
@EnableScheduling
@EnableRetry
public class ScrmApplication {

    static {
        // 服务按北京时间运行：LocalDateTime 按 +8 换算，与数据库会话时区（application.yml）一致
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    public static void main(String[] args) {
        SpringApplication.run(ScrmApplication.class, args);
    }
}
