/*
 * Integration tests that send signed, encrypted pushes through the wecom helper to the callback
 * and suite routes. They then check database rows, Redis keys and the calls the helper recorded on
 * the platform side. Each test starts with a new hospital id authorized under APP and a saved
 * configuration holding the callback token and AES key, so hospital routes resolve that hospital's
 * corp. Effects that appear only after the push returns are polled with await, while effects
 * asserted straight after a push must already be done when the reply comes back.
 */
package com.tormeria.scrm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tormeria.scrm.stubs.WeComStub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** WeChat Work pushes (played by the stand-in) to the callback and suite routes, and the callback admin calls */
@ExtendWith(OutputCaptureExtension.class)
class CallbackJobsTest extends IntegrationTestBase {

    /**
     * Appcode used for every hospital route and configuration in this class.
     */
    private static final String APP = "YCRMYY";
    /**
     * Base path; routes append hospitalId/appcode, or external-contact/, template-callback or an
     * admin action name.
     */
    private static final String CALLBACK = "/api/scrm/wechat-work/callback/";

    /**
     * Set anew before each test by newHospitalId; every query through one filters on it.
     */
    private String hospitalId;
    /**
     * Corp the hospital was authorized for; pushes and verifications are signed for this corp.
     */
    private String corpId;

    @BeforeEach
    void hospitalWithConfig() throws Exception {
        // The configuration is saved through the API so the hospital routes can find the token and
        // AES key that the pushes below are encrypted with.
        hospitalId = newHospitalId();
        corpId = authorizeHospital(hospitalId, APP);
        Map<String, Object> config = Map.of("hospitalId", hospitalId, "appcode", APP, "configName", "回调", "corpId", corpId,
                "agentId", "1000002", "callbackToken", CALLBACK_TOKEN, "callbackAesKey", CALLBACK_AES_KEY);
        mvc.perform(post("/api/scrm/wechat-configs").contentType(MediaType.APPLICATION_JSON)
                        .content(new ObjectMapper().writeValueAsString(config)))
                .andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void urlVerificationAnswersTheDecryptedEchostr() throws Exception {
        // Each route decrypts the signed echostr and returns it as plain text. Hospital routes use
        // the hospital's token and key, while the template and suite routes use the suite's.
        verify(get(CALLBACK + hospitalId + "/" + APP), CALLBACK_TOKEN, CALLBACK_AES_KEY, corpId, null)
                .andExpect(content().string("echo-1"));
        verify(get(CALLBACK + "external-contact/" + hospitalId + "/" + APP), CALLBACK_TOKEN, CALLBACK_AES_KEY, corpId, null)
                .andExpect(content().string("echo-1"));
        verify(get(CALLBACK + "template-callback"), SUITE_TOKEN, SUITE_AES_KEY, SUITE_ID, null)
                .andExpect(content().string("echo-1"));
        verify(get("/api/scrm/suite/callback"), SUITE_TOKEN, SUITE_AES_KEY, SUITE_ID, null)
                .andExpect(content().string("echo-1"));
        verify(get("/api/scrm/suite/auth/callback"), SUITE_TOKEN, SUITE_AES_KEY, SUITE_ID, null)
                .andExpect(content().string("echo-1"));

        // A signature of forty zeros replaces the valid one, and both kinds of route must answer
        // 400.
        verify(get(CALLBACK + hospitalId + "/" + APP), CALLBACK_TOKEN, CALLBACK_AES_KEY, corpId, "0".repeat(40))
                .andExpect(status().isBadRequest());
        verify(get(CALLBACK + "template-callback"), SUITE_TOKEN, SUITE_AES_KEY, SUITE_ID, "0".repeat(40))
                .andExpect(status().isBadRequest());
    }

    @Test
    void memberAndDepartmentChangesAreStored() throws Exception {
        String route = CALLBACK + hospitalId + "/" + APP;
        // create_user that lists department 3 stores the member with 3 as its main department.
        push(route, "create_user", "userid", "doctor7", "name", "新医生", "department", List.of(3));
        await(() -> "新医生".equals(one("SELECT name FROM wechat_work_user WHERE hospital_id = ? AND user_id = 'doctor7'")));
        assertThat(one("SELECT main_department_id FROM wechat_work_user WHERE hospital_id = ? AND user_id = 'doctor7'")).isEqualTo("3");

        push(route, "update_user", "userid", "doctor7", "name", "主治医生");
        await(() -> "主治医生".equals(one("SELECT name FROM wechat_work_user WHERE hospital_id = ? AND user_id = 'doctor7'")));

        // delete_user removes the row outright, so the id lookup must come back null.
        push(route, "delete_user", "userid", "doctor7");
        await(() -> one("SELECT id FROM wechat_work_user WHERE hospital_id = ? AND user_id = 'doctor7'") == null);

        // create_party sends no id. The await waits until the hospital has five departments in
        // total and id 2 is renamed, and the created department ends up at department_id 5.
        push(route, "create_party", "name", "体检中心");
        push(route, "update_party", "id", 2, "name", "门诊一部");
        await(() -> "5".equals(one("SELECT count(*) FROM wechat_work_department WHERE hospital_id = ?"))
                && "门诊一部".equals(one("SELECT name FROM wechat_work_department WHERE hospital_id = ? AND department_id = 2")));
        assertThat(one("SELECT name FROM wechat_work_department WHERE hospital_id = ? AND department_id = 5")).isEqualTo("体检中心");
    }

    @Test
    void departmentDeleteRemovesTheLocalDepartment() throws Exception {
        // A full sync first stores four departments, which the response reports as a success count
        // of 4.
        mvc.perform(post("/api/scrm/departments/sync").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"hospital_id\":\"" + hospitalId + "\",\"appcode\":\"" + APP + "\"}"))
                .andExpect(jsonPath("$.data.success").value(4));
        // delete_party for id 3 must leave three rows and none with department_id 3.
        push(CALLBACK + hospitalId + "/" + APP, "delete_party", "id", 3);
        await(() -> "3".equals(one("SELECT count(*) FROM wechat_work_department WHERE hospital_id = ?")));
        assertThat(one("SELECT id FROM wechat_work_department WHERE hospital_id = ? AND department_id = 3")).isNull();
    }

    @Test
    void qrCodeAddSendsItsWelcomeMarksItsTagsAndCountsTheScan() throws Exception {
        // Local tag mapped to a platform tag id and linked to the code below, so adding a customer
        // through that code should mark the customer with this tag on the platform.
        Long tagId = insertTag("门诊", "etexampletag001");
        // Single-member code whose welcome comes from welcome_messages_json, written in the
        // WelcomeMessageDTO array shape.
        jdbc.update("INSERT INTO qr_code (hospital_id, appcode, name, type, user_id_list, welcome_messages_json, scan_count, "
                + "today_scans, status, create_time, update_time) VALUES (?, ?, '复诊码', 'single', 'zhangsan', ?, 0, 0, 1, NOW(), NOW())",
                hospitalId, APP, "[{\"msgType\":\"text\",\"text\":{\"content\":\"欢迎复诊\"}}]");
        // Because the hospital id is new, max(id) for it is the row just inserted.
        String qrId = one("SELECT max(id) FROM qr_code WHERE hospital_id = ?");
        jdbc.update("INSERT INTO qr_code_tag_relation (qr_code_id, tag_id, hospital_id, appcode, create_time) VALUES (?, ?, ?, ?, NOW())",
                qrId, tagId, hospitalId, APP);

        // The state qrcode_<id> ties the add event to this code, and ExternalUserID in the push
        // result names the new customer.
        String ext = (String) push(CALLBACK + "external-contact/" + hospitalId + "/" + APP, "add_external_contact",
                "userid", "zhangsan", "state", "qrcode_" + qrId, "name", "新客户").get("ExternalUserID");

        // Sending the welcome, marking the tag, counting the scan and linking the tag locally all
        // finish after the push returns, hence each await.
        await(() -> wecom.welcomeMessages(corpId).stream().anyMatch(m -> ext.equals(m.get("external_userid"))
                && "欢迎复诊".equals(((Map<?, ?>) m.get("text")).get("content"))));
        await(() -> wecom.followTags(corpId, ext, "zhangsan").contains("etexampletag001"));
        // One scan raises scan_count to 1 and writes one scan log row for this code.
        await(() -> "1".equals(one("SELECT scan_count FROM qr_code WHERE hospital_id = ?"))
                && "1".equals(one("SELECT count(*) FROM qr_code_scan_log WHERE hospital_id = ? AND qr_code_id = " + qrId)));
        await(() -> String.valueOf(tagId).equals(one("SELECT r.tag_id FROM contact_tag_relation r JOIN external_contact c "
                + "ON c.id = r.contact_id WHERE c.hospital_id = ? AND c.external_user_id = '" + ext + "'")));
        assertThat(one("SELECT today_scans FROM qr_code WHERE hospital_id = ?")).isEqualTo("1");
        // The stored contact records the following member and, as source_id, the code's id.
        assertThat(jdbc.queryForMap("SELECT follow_user_id, source_id FROM external_contact WHERE hospital_id = ? AND external_user_id = ?",
                hospitalId, ext)).containsEntry("follow_user_id", "zhangsan").containsEntry("source_id", qrId);
    }

    @Test
    void addWithoutQrStateSendsTheFixedWelcomeAndDefaultTags() throws Exception {
        insertTag("默认分组", "etexampletag004");
        // No state field is sent, so no code is involved.
        String ext = (String) push(CALLBACK + "external-contact/" + hospitalId + "/" + APP, "add_external_contact",
                "userid", "lisi", "name", "路过客户").get("ExternalUserID");

        // Without a code, the fixed default welcome text is sent.
        await(() -> wecom.welcomeMessages(corpId).stream().anyMatch(m -> ext.equals(m.get("external_userid"))
                && "欢迎您！很高兴为您服务，有任何问题请随时联系我们。".equals(((Map<?, ?>) m.get("text")).get("content"))));
        // The tag inserted above is marked on the platform even though no code linked it.
        await(() -> wecom.followTags(corpId, ext, "lisi").contains("etexampletag004"));
        await(() -> "lisi".equals(one("SELECT follow_user_id FROM external_contact WHERE hospital_id = ? AND external_user_id = '" + ext + "'")));
        // No scan log row is written when no code matched.
        assertThat(one("SELECT count(*) FROM qr_code_scan_log WHERE hospital_id = ?")).isEqualTo("0");
    }

    @Test
    void customerAndTagChangesAreSynced() throws Exception {
        String route = CALLBACK + "external-contact/" + hospitalId + "/" + APP;
        // The edit is handled before the reply, so the remark is checked right away.
        push(route, "edit_external_contact", "userid", "zhangsan", "external_userid", "wmexamplecust0001", "remark", "陈先生-住院");
        assertThat(one("SELECT remark FROM external_contact WHERE hospital_id = ? AND external_user_id = 'wmexamplecust0001'"))
                .isEqualTo("陈先生-住院");

        // This customer had rows for two members; after del_follow_user, group_concat shows
        // exactly one follower left.
        push(route, "del_follow_user", "userid", "zhangsan", "external_userid", "wmexamplecust0001");
        assertThat(one("SELECT group_concat(follow_user_id) FROM external_contact WHERE hospital_id = ? AND external_user_id = 'wmexamplecust0001'"))
                .isEqualTo("wangwu");

        // After an edit and then del_external_contact, the customer has no rows left for this
        // hospital.
        push(route, "edit_external_contact", "userid", "wangwu", "external_userid", "wmexamplecust0003", "remark", "周经理");
        push(route, "del_external_contact", "userid", "wangwu", "external_userid", "wmexamplecust0003");
        assertThat(one("SELECT count(*) FROM external_contact WHERE hospital_id = ? AND external_user_id = 'wmexamplecust0003'"))
                .isEqualTo("0");

        // A tag create pushed to the hospital route returns the platform tag id as Id. The same
        // tag is then followed through update and delete on the external-contact route.
        String tag = (String) push(CALLBACK + hospitalId + "/" + APP, "change_external_tag", "change_type", "create",
                "tag_type", "tag", "name", "VIP", "group_name", "客户等级", "strategy_id", 3).get("Id");
        String nameSql = "SELECT name FROM user_tag WHERE hospital_id = ? AND wechat_tag_id = '" + tag + "'";
        assertThat(one(nameSql)).isEqualTo("VIP");
        push(route, "change_external_tag", "change_type", "update", "tag_type", "tag", "id", tag, "name", "VIP客户");
        assertThat(one(nameSql)).isEqualTo("VIP客户");
        push(route, "change_external_tag", "change_type", "delete", "tag_type", "tag", "id", tag);
        // Delete removes the row, so the name lookup returns null.
        assertThat(one(nameSql)).isNull();
    }

    @Test
    void deletingATagGroupDeletesItsTags() throws Exception {
        // a thousand older local tags: the tag lookups read them all, not just a first page
        jdbc.update("INSERT INTO user_tag (hospital_id, appcode, name, status) SELECT ?, ?, CONCAT('本地', seq), 1 FROM seq_1_to_1000",
                hospitalId, APP);
        String route = CALLBACK + hospitalId + "/" + APP;
        // Creating a group with two tag names stores both tags locally, even with a thousand other
        // tags present.
        String group = (String) push(route, "change_external_tag", "change_type", "create", "tag_type", "tag_group",
                "name", "客户等级", "tags", List.of("VIP", "普通")).get("Id");
        String levels = "SELECT count(*) FROM user_tag WHERE hospital_id = ? AND name IN ('VIP', '普通')";
        assertThat(one(levels)).isEqualTo("2");
        // Deleting the group by its Id removes both of its tags.
        push(route, "change_external_tag", "change_type", "delete", "tag_type", "tag_group", "id", group);
        assertThat(one(levels)).isEqualTo("0");

        // Two shuffle pushes are sent, one with no id and one with a group id. Afterwards both
        // platform tags of that group exist locally, and deleting the group removes both.
        push(route, "change_external_tag", "change_type", "shuffle", "tag_type", "tag_group");
        push(route, "change_external_tag", "change_type", "shuffle", "tag_type", "tag_group", "id", "etexamplegrp001");
        String sources = "SELECT count(*) FROM user_tag WHERE hospital_id = ? AND wechat_tag_id IN ('etexampletag001', 'etexampletag002')";
        assertThat(one(sources)).isEqualTo("2");
        push(route, "change_external_tag", "change_type", "delete", "tag_type", "tag_group", "id", "etexamplegrp001");
        assertThat(one(sources)).isEqualTo("0");
    }

    @Test
    void suitePushesSaveTheTicketAndTheAuthorisedCorp() throws Exception {
        // A suite_ticket push gets a JSON reply with code 200 and stores the ticket in Redis under
        // suite_ticket:<suiteId> and in suite_config.
        Map<String, Object> ticket = wecom.push("suite_ticket", corpId, Map.of());
        assertThat((String) ticket.get("reply")).contains("\"code\":200");
        assertThat(redis.opsForValue().get("suite_ticket:" + SUITE_ID)).isEqualTo(ticket.get("SuiteTicket"));
        assertThat(jdbc.queryForObject("SELECT suite_ticket FROM suite_config WHERE suite_id = ?", String.class, SUITE_ID))
                .isEqualTo(ticket.get("SuiteTicket"));
        // The same push to the template and suite auth routes may get either a plain success or a
        // code 200 body, and the cache must hold the newest ticket.
        for (String url : List.of(CALLBACK + "template-callback", "/api/scrm/suite/auth/callback")) {
            ticket = wecom.push(Map.of("event", "suite_ticket", "corp_id", corpId, "url", "http://127.0.0.1:" + port + url));
            assertThat((String) ticket.get("reply")).matches("success|.*\"code\":200.*");
            assertThat(redis.opsForValue().get("suite_ticket:" + SUITE_ID)).isEqualTo(ticket.get("SuiteTicket"));
        }

        // create_auth for a copied corp finishes after the push and ends with a row carrying both
        // the permanent code and the corp name.
        String newCorp = wecom.copyCorp(EXAMPLE_CORP_ID);
        wecom.push("create_auth", newCorp, Map.of());
        await(() -> jdbc.queryForList("SELECT corp_name FROM suite_authorized_corp WHERE corp_id = ? AND permanent_code IS NOT NULL",
                String.class, newCorp).contains("示例医院"));

        // Token and corp info keys are set first, so the test can see cancel_auth clear them.
        List<String> caches = List.of("corp_access_token:" + SUITE_ID + ":" + corpId, "corp_info:" + SUITE_ID + ":" + corpId);
        caches.forEach(k -> redis.opsForValue().set(k, "cached"));
        wecom.push("cancel_auth", corpId, Map.of());
        await(() -> caches.stream().noneMatch(k -> Boolean.TRUE.equals(redis.hasKey(k))));
        // The cancelled corp's row gets status 已取消 and a cancel_time, and the status endpoint
        // reports the same value.
        await(() -> "已取消".equals(jdbc.queryForObject("SELECT status FROM suite_authorized_corp WHERE corp_id = ? AND cancel_time IS NOT NULL",
                String.class, corpId)));
        mvc.perform(get("/api/scrm/suite/auth/status").param("hospitalId", hospitalId).param("appcode", APP))
                .andExpect(jsonPath("$.data.status").value("已取消"));
    }

    @Test
    void suiteTicketPushDoesNotLogTheTicket(CapturedOutput output) throws Exception {
        Map<String, Object> ticket = wecom.push("suite_ticket", corpId, Map.of());
        assertThat((String) ticket.get("reply")).contains("\"code\":200");
        // The ticket value must appear nowhere in the captured log output.
        assertThat(output).doesNotContain((String) ticket.get("SuiteTicket"));
    }

    @Test
    void adminCallsUseTheHospitalsCorp() throws Exception {
        String admin = CALLBACK;
        // The connection test fetches corp info for the hospital's corp.
        mvc.perform(post(admin + "test-connection/{h}/{a}", hospitalId, APP))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.corpInfo.corp_name").value("示例医院"));
        // The JS-SDK signature uses the corp id as appId and must be 40 lowercase hex digits; an
        // empty url gives code 400.
        mvc.perform(post(admin + "js-sdk-signature/{h}/{a}", hospitalId, APP).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"url\":\"https://example.com/page\"}"))
                .andExpect(jsonPath("$.data.appId").value(corpId))
                .andExpect(jsonPath("$.data.signature").value(org.hamcrest.Matchers.matchesPattern("[0-9a-f]{40}")));
        mvc.perform(post(admin + "js-sdk-signature/{h}/{a}", hospitalId, APP).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"url\":\"\"}"))
                .andExpect(jsonPath("$.code").value(400));

        // A full sync fills four departments and three contacts, and the status call then reports
        // four members and four departments.
        mvc.perform(post(admin + "sync-data/{h}/{a}", hospitalId, APP).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"syncType\":\"all\"}"))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(one("SELECT count(*) FROM wechat_work_department WHERE hospital_id = ?")).isEqualTo("4");
        assertThat(one("SELECT count(*) FROM external_contact WHERE hospital_id = ?")).isEqualTo("3");
        mvc.perform(get(admin + "status/{h}/{a}", hospitalId, APP))
                .andExpect(jsonPath("$.data.connected").value(true))
                .andExpect(jsonPath("$.data.userCount").value(4))
                .andExpect(jsonPath("$.data.departmentCount").value(4));
    }

    @Test
    void pushesWithABadSignatureOrAnotherCorpAreRejectedAndRepeatsAreProcessedOnce(CapturedOutput output) throws Exception {
        String route = CALLBACK + "external-contact/" + hospitalId + "/" + APP;
        Map<String, Object> edit = Map.of("userid", "zhangsan", "external_userid", "wmexamplecust0001", "remark", "甲");
        // A wrong token breaks the signature, so the route replies error, yet the log still names
        // the message as encrypted.
        assertThat(push(route, "edit_external_contact", with(edit, "token", "WrongToken")).get("reply")).isEqualTo("error");
        assertThat(output).contains("消息类型: 加密消息");
        // A push or a verification addressed to another corp id is refused as well, and none of
        // these calls writes a contact row.
        assertThat(push(route, "edit_external_contact", with(edit, "receive_id", "wwanothercorp")).get("reply")).isEqualTo("error");
        verify(get(route), CALLBACK_TOKEN, CALLBACK_AES_KEY, "wwanothercorp", null).andExpect(status().isBadRequest());
        assertThat(one("SELECT count(*) FROM external_contact WHERE hospital_id = ?")).isEqualTo("0");

        // Two pushes share the same event fields and a CreateTime two hours back. The second, with
        // a different remark, is dropped as a repeat, so the first remark stays.
        Map<String, Object> sameTime = Map.of("CreateTime", System.currentTimeMillis() / 1000 - 7200);
        push(route, "edit_external_contact", with(edit, "xml", sameTime));
        push(route, "edit_external_contact", with(with(edit, "remark", "乙"), "xml", sameTime));
        assertThat(one("SELECT remark FROM external_contact WHERE hospital_id = ? AND external_user_id = 'wmexamplecust0001'"))
                .isEqualTo("甲");
    }

    // ------------------------------------------------------------------ helpers

    /** GET URL verification with the stand-in's signed echostr "echo-1"; a non-null signature replaces the right one */
    private ResultActions verify(MockHttpServletRequestBuilder request, String token, String aesKey, String receiveId,
                                 String signature) throws Exception {
        // Copied into a HashMap so a given signature can overwrite msg_signature.
        Map<String, String> params = new HashMap<>(WeComStub.verifyParams(token, aesKey, receiveId, "echo-1"));
        if (signature != null) {
            params.put("msg_signature", signature);
        }
        // Each entry is added as a request parameter on the given builder.
        params.forEach(request::param);
        return mvc.perform(request);
    }

    /** A push of a corp event to a hospital route with the hospital's callback token and key */
    private Map<String, Object> push(String route, String event, Object... fields) throws Exception {
        Map<String, Object> spec = new LinkedHashMap<>();
        // Fields come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // the last name, and a non-String name throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            spec.put((String) fields[i], fields[i + 1]);
        }
        return push(route, event, spec);
    }

    private Map<String, Object> push(String route, String event, Map<String, Object> fields) throws Exception {
        // Route URL, token and AES key go in first, so any field with the same key, such as token,
        // overrides them through putAll.
        Map<String, Object> spec = new LinkedHashMap<>(Map.of("url", "http://127.0.0.1:" + port + route,
                "token", CALLBACK_TOKEN, "aes_key", CALLBACK_AES_KEY));
        spec.putAll(fields);
        // Sent for this test's corp; the returned map holds the reply and generated values such as
        // ExternalUserID, Id or SuiteTicket.
        return wecom.push(event, corpId, spec);
    }

    private static Map<String, Object> with(Map<String, Object> fields, String key, Object value) {
        // Returns a copy with one key added or replaced, leaving the input map untouched.
        Map<String, Object> m = new LinkedHashMap<>(fields);
        m.put(key, value);
        return m;
    }

    private Long insertTag(String name, String wechatTagId) {
        jdbc.update("INSERT INTO user_tag (hospital_id, appcode, name, wechat_tag_id, status, create_time, update_time) "
                + "VALUES (?, ?, ?, ?, 1, NOW(), NOW())", hospitalId, APP, name, wechatTagId);
        // Returns the largest id for the hospital, which is the row just inserted.
        return Long.valueOf(one("SELECT max(id) FROM user_tag WHERE hospital_id = ?"));
    }

    /** First column of the first row as text (or null), with this test's hospital id as the only parameter */
    private String one(String sql) {
        // Null column values are dropped, so the result is the first non-null value, or null when
        // there are no rows or all values are null. Counts and ids come back as decimal text; a
        // count of 5, for example, gives "5".
        return jdbc.queryForList(sql, Object.class, hospitalId).stream().filter(Objects::nonNull).map(String::valueOf)
                .findFirst().orElse(null);
    }
}
