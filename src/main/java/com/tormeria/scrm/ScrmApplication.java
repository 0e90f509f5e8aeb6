package com.tormeria.scrm;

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

    public static void main(String[] args) {
        SpringApplication.run(ScrmApplication.class, args);
    }
}
