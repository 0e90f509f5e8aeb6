// Starts the WeChat Work and Aliyun OSS stand-ins, then this service pointed at them, for local runs.
// args[0]: organisation data file (default stubs/example-org.json); further --name=value args go to Spring.
// Ports: -Dstubs.wecom.port (default 18081), -Dstubs.oss.port (default 18082), --server.port (default 8080).
package com.tormeria.scrm.stubs;

import com.tormeria.scrm.ScrmApplication;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class StubsLauncher {

    public static void main(String[] args) throws Exception {
        WeComStub wecom = new WeComStub().start(Integer.getInteger("stubs.wecom.port", 18081),
                Path.of(args.length > 0 ? args[0] : "stubs/example-org.json"));
        OssStub oss = new OssStub("scrm-local").start(Integer.getInteger("stubs.oss.port", 18082));
        Map<String, String> settings = settings(wecom, oss);
        List<String> springArgs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (args[i].startsWith("--") && eq > 0) {
                settings.put(args[i].substring(2, eq), args[i].substring(eq + 1));
            } else {
                springArgs.add(args[i]);
            }
        }
        settings.forEach((k, v) -> springArgs.add("--" + k + "=" + v));
        ConfigurableApplicationContext ctx = SpringApplication.run(ScrmApplication.class, springArgs.toArray(new String[0]));
        addSuiteConfig(ctx.getBean(JdbcTemplate.class), wecom);
        String service = "http://127.0.0.1:" + ctx.getEnvironment().getProperty("local.server.port");
        wecom.setCallbackBase(service);
        // WeChat Work pushes a suite ticket to the suite callback on its own; the suite calls need one
        wecom.push("suite_ticket", null, Map.of());
        System.out.println("WeChat Work stand-in: " + wecom.baseUrl() + " (pushes: POST " + wecom.baseUrl() + "/stub/push)");
        System.out.println("OSS stand-in: " + oss.endpoint() + ", bucket " + oss.bucket());
        System.out.println("Service: " + service);
    }

    /** The settings that point the service at the stand-ins */
    public static Map<String, String> settings(WeComStub wecom, OssStub oss) {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("wechat.work.api-base-url", wecom.baseUrl());
        s.put("wechat.work.suite-id", wecom.suiteId());
        s.put("wechat.work.callback-token", wecom.suiteToken());
        s.put("wechat.work.encoding-aes-key", wecom.suiteAesKey());
        s.put("wechat.work.template-token", wecom.suiteToken());
        s.put("wechat.work.template-encoding-aes-key", wecom.suiteAesKey());
        s.put("aliyun.oss.enabled", "true");
        s.put("aliyun.oss.endpoint", oss.endpoint());
        s.put("aliyun.oss.bucket-name", oss.bucket());
        s.put("aliyun.oss.access-key-id", "local-access-key");
        s.put("aliyun.oss.access-key-secret", "local-access-secret");
        s.put("aliyun.oss.domain", oss.domain());
        return s;
    }

    /** The suite_config row the suite calls read (suite id and secret), as an operator adds it */
    public static void addSuiteConfig(JdbcTemplate jdbc, WeComStub wecom) {
        jdbc.update("INSERT IGNORE INTO suite_config (suite_id, suite_secret, status, update_time) VALUES (?, ?, 1, NOW())",
                wecom.suiteId(), wecom.suiteSecret());
    }
}
