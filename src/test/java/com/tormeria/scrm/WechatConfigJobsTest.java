package com.tormeria.scrm;

import static com.tormeria.scrm.SuiteJobsTest.json;
import static com.tormeria.scrm.SuiteJobsTest.read;
import static com.tormeria.scrm.SuiteJobsTest.saveTicket;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.service.WechatWorkConfigService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** WeChat Work configs through /api/scrm/wechat-configs */
class WechatConfigJobsTest extends IntegrationTestBase {

    private static final String C = "/api/scrm/wechat-configs";

    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;

    /**
     * Field initializers run once per test instance, and JUnit 5 by default makes one instance per
     * test method, so each test calls newHospitalId again and appcode follows it.
     */
    private final String hospitalId = newHospitalId();
    private final String appcode = "APP-" + hospitalId;

    /** A config of the hospital in suite mode for the corp, with the corp's permanent code and agent */
    private Integer createConfig(String name, String corpId, Map<String, Object> extra) throws Exception {
        // The defaults are copied into a HashMap because Map.of is immutable and rejects null
        // values, and a caller may pass a null override such as corpId.
        Map<String, Object> body = new HashMap<>(Map.of("hospitalId", hospitalId, "appcode", appcode, "configName", name,
                "suiteId", SUITE_ID, "authCorpId", corpId, "corpId", corpId, "permanentCode", wecom.permanentCode(corpId), "agentId", "1000002"));
        // Entries in extra replace defaults with the same key, e.g. agentId "1000009" replaces
        // "1000002".
        body.putAll(extra);
        // The code is asserted as 200 before the id is read, so a refused create fails the calling
        // test here rather than returning null.
        return read(mvc.perform(post(C).contentType(MediaType.APPLICATION_JSON).content(json(body)))
                .andExpect(jsonPath("$.code").value(200)), "$.data.id");
    }

    @Test
    void configsAreListedReadCreatedUpdatedAndDeleted() throws Exception {
        String corpId = authorizeHospital(hospitalId, appcode);
        Integer id = createConfig("主配置", corpId, Map.of());
        // The body carries no status or creation time, so config_status and create_time must be
        // filled in on the server side.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM wechat_work_configs WHERE id = ?", id);
        assertThat(row).containsEntry("config_status", "生效").containsEntry("auth_corp_id", corpId).containsEntry("hospital_id", hospitalId);
        assertThat(row.get("create_time")).isNotNull();

        // Filtered by hospital and appcode, the list holds only this test's single config; the
        // unfiltered list below may hold other rows, so it only checks that this id is among them.
        mvc.perform(get(C).param("hospitalId", hospitalId).param("appcode", appcode))
                .andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].configName").value("主配置"));
        mvc.perform(get(C)).andExpect(jsonPath("$.data[*].id").value(hasItem(id)));
        // createTime must serialize as a JSON number, not a formatted string.
        mvc.perform(get(C + "/{id}", id))
                .andExpect(jsonPath("$.data.authCorpId").value(corpId))
                .andExpect(jsonPath("$.data.createTime").isNumber());

        // A second config on the same corp is accepted; only renaming it to the first config's
        // name is refused with 409.
        Integer spare = createConfig("备用配置", corpId, Map.of());
        mvc.perform(put(C + "/{id}", spare).contentType(MediaType.APPLICATION_JSON).content(json(Map.of("configName", "主配置"))))
                .andExpect(jsonPath("$.code").value(409));
        // Partial update: only the fields sent change, and the db check confirms that auth_corp_id
        // keeps its value.
        mvc.perform(put(C + "/{id}", spare).contentType(MediaType.APPLICATION_JSON)
                        .content(json(Map.of("configName", "备用配置2", "welcomeMessage", "您好", "qrCodeExpireDays", 7))))
                .andExpect(jsonPath("$.data.configName").value("备用配置2"));
        assertThat(jdbc.queryForMap("SELECT * FROM wechat_work_configs WHERE id = ?", spare))
                .containsEntry("config_name", "备用配置2").containsEntry("welcome_message", "您好").containsEntry("qr_code_expire_days", 7)
                .containsEntry("auth_corp_id", corpId);

        // The inserted qr_code row has no config id, only hospital_id and appcode, so the count of
        // 1 in the refusal message comes from matching those two columns.
        jdbc.update("INSERT INTO qr_code (hospital_id, appcode, name, type, create_time) VALUES (?, ?, '门诊活码', 'single', NOW())", hospitalId, appcode);
        mvc.perform(delete(C + "/{id}", spare))
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.message").value("该配置关联了 1 个活码，无法删除。请先删除或转移相关活码。"));
        // With the linked code removed, the same delete now succeeds and the row is gone.
        jdbc.update("DELETE FROM qr_code WHERE hospital_id = ?", hospitalId);
        mvc.perform(delete(C + "/{id}", spare)).andExpect(jsonPath("$.code").value(200));
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM wechat_work_configs WHERE id = ?", Integer.class, spare)).isZero();
    }

    @Test
    void secretsAreMaskedAndAConfigSavedBackAsReadKeepsThem() throws Exception {
        String corpId = authorizeHospital(hospitalId, appcode);
        Integer id = createConfig("主配置", corpId, Map.of("corpSecret", "corp-secret-1", "contactSecret", wecom.secret(corpId),
                "callbackToken", CALLBACK_TOKEN, "callbackAesKey", CALLBACK_AES_KEY));
        // Each stored secret reads back as six asterisks; externalContactSecret was never set and
        // reads back empty.
        String read = mvc.perform(get(C + "/{id}", id))
                .andExpect(jsonPath("$.data.permanentCode").value("******"))
                .andExpect(jsonPath("$.data.corpSecret").value("******"))
                .andExpect(jsonPath("$.data.contactSecret").value("******"))
                .andExpect(jsonPath("$.data.callbackToken").value("******"))
                .andExpect(jsonPath("$.data.callbackAesKey").value("******"))
                .andExpect(jsonPath("$.data.externalContactSecret").isEmpty())
                .andReturn().getResponse().getContentAsString();
        // The masked response is sent back unchanged, and the check below shows that "******"
        // keeps the stored value instead of overwriting it.
        mvc.perform(put(C + "/{id}", id).contentType(MediaType.APPLICATION_JSON).content(json(JsonPath.read(read, "$.data"))))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(jdbc.queryForMap("SELECT * FROM wechat_work_configs WHERE id = ?", id))
                .containsEntry("permanent_code", wecom.permanentCode(corpId)).containsEntry("corp_secret", "corp-secret-1")
                .containsEntry("contact_secret", wecom.secret(corpId)).containsEntry("callback_token", CALLBACK_TOKEN)
                .containsEntry("callback_aes_key", CALLBACK_AES_KEY);
    }

    @Test
    void aConfigGetsTokensAndSyncsItsAgentAndCallback() throws Exception {
        String corpId = authorizeHospital(hospitalId, appcode);
        Integer id = createConfig("主配置", corpId, Map.of("callbackUrl", "https://scrm.example/cb/" + hospitalId,
                "callbackToken", CALLBACK_TOKEN, "callbackAesKey", CALLBACK_AES_KEY));
        // Tokens for the authorized corp are fetched only after a suite ticket has been saved.
        saveTicket(mvc);

        // The token returned by /test is the one cached in Redis under corp_access_token:<suite
        // id>:<corp id>.
        String token = read(mvc.perform(post(C + "/{id}/test", id)).andExpect(jsonPath("$.data.success").value(true)), "$.data.accessToken");
        assertThat(redis.opsForValue().get("corp_access_token:" + SUITE_ID + ":" + corpId)).isEqualTo(token);
        // refresh-token must fetch a new token rather than return the cached one.
        mvc.perform(post(C + "/{id}/refresh-token", id))
                .andExpect(jsonPath("$.data.success").value(true))
                .andExpect(jsonPath("$.data.accessToken").value(not(token)));

        mvc.perform(post(C + "/{id}/sync", id))
                .andExpect(jsonPath("$.data.success").value(true))
                .andExpect(jsonPath("$.data.details.trustedDomains").doesNotExist())
                .andExpect(jsonPath("$.data.details.callbackUrl.success").value(true))
                .andExpect(jsonPath("$.data.details.agentStatus.agentInfo.name").value("客户联系"));
        assertThat(wecom.trustedDomains(corpId)).isEmpty();
        // Once oauthRedirectUri is set, the next sync registers only its host, "h5.scrm.example",
        // as a trusted domain.
        mvc.perform(put(C + "/{id}", id).contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("oauthRedirectUri", "https://h5.scrm.example/oauth/callback"))));
        mvc.perform(post(C + "/{id}/sync", id)).andExpect(jsonPath("$.data.details.trustedDomains.success").value(true));
        assertThat(wecom.trustedDomains(corpId)).isEqualTo(List.of("h5.scrm.example"));
        assertThat(wecom.callback(corpId)).containsEntry("url", "https://scrm.example/cb/" + hospitalId)
                .containsEntry("token", CALLBACK_TOKEN).containsEntry("encodingaeskey", CALLBACK_AES_KEY);
        // A successful sync stamps last_sync_time; the failed-sync test checks that it stays null.
        assertThat(jdbc.queryForMap("SELECT last_sync_time FROM wechat_work_configs WHERE id = ?", id).get("last_sync_time")).isNotNull();

        // With one suite config for the hospital, mode-info reports mode "suite" and that config's
        // corp.
        mvc.perform(get(C + "/mode-info").param("hospitalId", hospitalId).param("appcode", appcode))
                .andExpect(jsonPath("$.data.mode").value("suite"))
                .andExpect(jsonPath("$.data.totalConfigs").value(1))
                .andExpect(jsonPath("$.data.authCorpId").value(corpId));
        // compatible-access-token picks this config and reports that a token is available.
        mvc.perform(get(C + "/compatible-access-token").param("hospitalId", hospitalId).param("appcode", appcode))
                .andExpect(jsonPath("$.data.hasToken").value(true))
                .andExpect(jsonPath("$.data.configId").value(id))
                .andExpect(jsonPath("$.data.authCorpId").value(corpId));
    }

    @Test
    void aSyncTheRemoteSideRejectsIsReportedAsFailed() throws Exception {
        String corpId = authorizeHospital(hospitalId, appcode);
        Integer id = createConfig("主配置", corpId, Map.of("agentId", "1000009", "oauthRedirectUri", "https://h5.scrm.example/oauth/callback",
                "callbackUrl", "scrm.example/cb/" + hospitalId));
        saveTicket(mvc);
        // Any failed step makes the whole sync report success false, and last_sync_time is left
        // unset.
        mvc.perform(post(C + "/{id}/sync", id))
                .andExpect(jsonPath("$.data.success").value(false))
                .andExpect(jsonPath("$.data.details.trustedDomains.success").value(false))
                .andExpect(jsonPath("$.data.details.callbackUrl.success").value(false));
        assertThat(jdbc.queryForMap("SELECT last_sync_time FROM wechat_work_configs WHERE id = ?", id).get("last_sync_time")).isNull();
    }

    @Test
    void corpUniquenessPassesOverConfigsWithoutACorpId() throws Exception {
        String corpId = authorizeHospital(hospitalId, appcode);
        // Built by hand because Map.of cannot hold the null that clears corpId.
        Map<String, Object> noCorpId = new HashMap<>();
        noCorpId.put("corpId", null);
        // This config has authCorpId but no corpId, so the uniqueness check by corpId ignores it
        // and returns true; after a second config with that corpId is created, it returns false.
        createConfig("代开发", corpId, noCorpId);
        WechatWorkConfig other = new WechatWorkConfig();
        other.setHospitalId(hospitalId);
        other.setAppcode(appcode);
        other.setCorpId(corpId);
        assertThat(wechatWorkConfigService.checkWechatWorkConfigUnique(other)).isTrue();
        createConfig("自建", corpId, Map.of());
        assertThat(wechatWorkConfigService.checkWechatWorkConfigUnique(other)).isFalse();
    }

    @Test
    void unknownConfigsMissingFieldsAndIncompleteSuiteSettingsAreRefused() throws Exception {
        // No row has id Long.MAX_VALUE, so every id-based route must answer code 404.
        for (String path : List.of("/{id}/test", "/{id}/refresh-token", "/{id}/sync")) {
            mvc.perform(post(C + path, Long.MAX_VALUE)).andExpect(jsonPath("$.code").value(404));
        }
        mvc.perform(get(C + "/{id}", Long.MAX_VALUE)).andExpect(jsonPath("$.code").value(404));
        mvc.perform(put(C + "/{id}", Long.MAX_VALUE).contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(jsonPath("$.code").value(404));
        mvc.perform(delete(C + "/{id}", Long.MAX_VALUE)).andExpect(jsonPath("$.code").value(404));
        // A create with no configName is refused with code 400 before any other field is checked.
        mvc.perform(post(C).contentType(MediaType.APPLICATION_JSON).content(json(Map.of("hospitalId", hospitalId, "appcode", appcode))))
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.message").value("配置名称不能为空"));
        // Without appcode the request fails at HTTP level with 400, not as a code in the response
        // body.
        mvc.perform(get(C + "/mode-info").param("hospitalId", hospitalId)).andExpect(status().isBadRequest());
        // A hospital with no configs reports mode "none", and the token lookup finds nothing
        // (404).
        mvc.perform(get(C + "/mode-info").param("hospitalId", hospitalId).param("appcode", appcode))
                .andExpect(jsonPath("$.data.mode").value("none"));
        mvc.perform(get(C + "/compatible-access-token").param("hospitalId", hospitalId).param("appcode", appcode))
                .andExpect(jsonPath("$.code").value(404));

        // A config with only corpId, lacking suiteId and authCorpId, is created without error but
        // cannot fetch tokens.
        Integer id = read(mvc.perform(post(C).contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("hospitalId", hospitalId, "appcode", appcode, "configName", "自建应用", "corpId", EXAMPLE_CORP_ID)))), "$.data.id");
        for (String path : List.of("/{id}/test", "/{id}/refresh-token")) {
            // The refusal comes back in data.message of the response, not as an error code.
            mvc.perform(post(C + path, id)).andExpect(jsonPath("$.data.message").value("代开发模式配置不完整，缺少suiteId或authCorpId"));
        }
        // Sync fails at its first step, fetching the access token, and reports that as its
        // message.
        mvc.perform(post(C + "/{id}/sync", id)).andExpect(jsonPath("$.data.message").value("获取访问令牌失败"));
    }
}
