/*
 * Drives the suite endpoints under /api/scrm/suite with MockMvc against the wecom helper, then
 * checks both the JSON replies and what they left in the suite_authorized_corp and suite_config
 * tables and in Redis. Most tests start with saveTicket, which signs a ticket from wecom and posts
 * it to the callback endpoint. Corps come from wecom.copyCorp, auth codes from
 * wecom.issueAuthCode, and install states from GET /auth/url through installState. Each test
 * instance has its own hospital id and appcode, but all share SUITE_ID, so lists and counts by
 * suite can hold other tests' corps while lists by hospital or appcode hold only this test's.
 */
package com.tormeria.scrm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.tormeria.scrm.stubs.WeComStub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** Suite install, tickets and tokens, authorised corps and permanent codes through /api/scrm/suite */
class SuiteJobsTest extends IntegrationTestBase {

    private static final String S = "/api/scrm/suite";
    /**
     * One ObjectMapper serializes every request body built from maps.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Initialised per test instance, so every test has a fresh hospital id and an appcode derived
     * from it.
     */
    private final String hospitalId = newHospitalId();
    private final String appcode = "APP-" + hospitalId;

    /** A ticket the stand-in issues (its push is not delivered), saved through the JSON form of POST /callback, signed with the suite token */
    static String saveTicket(MockMvc mvc) throws Exception {
        String ticket = (String) wecom.push(Map.of("event", "suite_ticket", "url", wecom.baseUrl() + "/stub/none")).get("SuiteTicket");
        // The body is serialized once and that same string is both signed and sent, since the
        // signature covers the exact body text together with timestamp and nonce.
        String body = json(Map.of("InfoType", "suite_ticket", "SuiteId", SUITE_ID, "SuiteTicket", ticket));
        // Seconds since the epoch; the same value goes into the signature and into the timestamp
        // parameter.
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        // Signed with SUITE_TOKEN; the infoType echo shows the callback parsed the JSON form, and
        // aJsonTicketWithoutTheSuiteSignatureIsNotSaved shows an unsigned body is refused.
        mvc.perform(post(S + "/callback").param("msg_signature", WeComStub.signature(SUITE_TOKEN, timestamp, "nonce1", body))
                        .param("timestamp", timestamp).param("nonce", "nonce1").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.data.infoType").value("suite_ticket"));
        return ticket;
    }

    static String json(Object o) throws Exception {
        return JSON.writeValueAsString(o);
    }

    /**
     * Parses the finished response body and reads one JSONPath value; the cast to T is unchecked,
     * so callers must ask for the JSON type actually returned, a String for every path used here.
     */
    static <T> T read(ResultActions r, String path) throws Exception {
        return JsonPath.read(r.andReturn().getResponse().getContentAsString(), path);
    }

    /**
     * queryForMap needs exactly one row for the suite and corp pair, so a missing or duplicate
     * corp row fails the test with an exception.
     */
    private Map<String, Object> corpRow(String corpId) {
        return jdbc.queryForMap("SELECT * FROM suite_authorized_corp WHERE suite_id = ? AND corp_id = ?", SUITE_ID, corpId);
    }

    /**
     * Returns only the state of a new install URL; the callbacks later present it, and it stays
     * usable after the refused callbacks in installCallbackRefusesBadCodesAndStates.
     */
    private String installState(String appcode) throws Exception {
        return read(mvc.perform(get(S + "/auth/url").param("hospitalId", hospitalId).param("appcode", appcode)
                .param("suiteId", SUITE_ID)), "$.data.state");
    }

    @Test
    void installUrlCarriesAPreAuthCodeAndKeepsTheState() throws Exception {
        saveTicket(mvc);
        ResultActions r = mvc.perform(get(S + "/auth/url").param("hospitalId", hospitalId).param("appcode", appcode)
                        .param("suiteId", SUITE_ID))
                .andExpect(jsonPath("$.data.success").value(true))
                .andExpect(jsonPath("$.data.authUrl").value(startsWith(
                        "https://open.work.weixin.qq.com/3rdapp/install?suite_id=" + SUITE_ID + "&pre_auth_code=")));
        String state = read(r, "$.data.state");
        // The state contains colons, so it appears URL-encoded in authUrl after &state=, next to
        // the pre-auth code that the reply also returns on its own.
        assertThat((String) read(r, "$.data.authUrl")).contains((String) read(r, "$.data.preAuthCode"), "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
        assertThat(state).startsWith(hospitalId + ":" + appcode + ":");
        // The state is kept in Redis under auth_state:<state> as JSON naming the hospital and
        // suite; a hand-built state without this entry is refused in
        // installCallbackRefusesBadCodesAndStates.
        assertThat(redis.opsForValue().get("auth_state:" + state)).contains("\"hospitalId\":\"" + hospitalId + "\"", "\"suiteId\":\"" + SUITE_ID + "\"");
    }

    @Test
    void installFinishesByQueryOrJsonAndTheHospitalIsAuthorised() throws Exception {
        saveTicket(mvc);
        // A separate corp copy for each install path keeps the query and JSON installs from
        // landing on one corp row.
        String byQuery = wecom.copyCorp(EXAMPLE_CORP_ID);
        String code = wecom.issueAuthCode(byQuery);
        mvc.perform(get(S + "/auth/callback").param("auth_code", code).param("state", installState(appcode)))
                .andExpect(jsonPath("$.data.success").value(true))
                .andExpect(jsonPath("$.data.authCorpId").value(byQuery))
                .andExpect(jsonPath("$.data.corpName").value("示例医院"));
        // The install stores the corp against this hospital and appcode with status 已授权
        // (authorised) and keeps the auth code it used.
        assertThat(corpRow(byQuery)).containsEntry("hospital_id", hospitalId).containsEntry("appcode", appcode)
                .containsEntry("status", "已授权").containsEntry("auth_code", code);
        // Refreshing without an authCode parameter is refused with the no-auth-code message, even
        // though the row holds the install's auth_code.
        mvc.perform(post(S + "/corps/{s}/{c}/refresh", SUITE_ID, byQuery))
                .andExpect(jsonPath("$.message").value("没有可用的授权码进行刷新"));

        String byJson = wecom.copyCorp(EXAMPLE_CORP_ID);
        // The JSON install passes expires_in 1200 and a state made for a different appcode, which
        // then lands in the new row; the reply returns the permanent code that the row must hold.
        String permanentCode = read(mvc.perform(post(S + "/auth/callback").contentType(MediaType.APPLICATION_JSON)
                        .content(json(Map.of("auth_code", wecom.issueAuthCode(byJson), "state", installState("JSON-" + appcode), "expires_in", 1200))))
                .andExpect(jsonPath("$.data.authCorpId").value(byJson)), "$.data.permanentCode");
        assertThat(corpRow(byJson)).containsEntry("permanent_code", permanentCode).containsEntry("appcode", "JSON-" + appcode);

        // Status for the original appcode still names the query-installed corp, and reports its
        // permanent code as valid.
        mvc.perform(get(S + "/auth/status").param("hospitalId", hospitalId).param("appcode", appcode))
                .andExpect(jsonPath("$.data.isAuthorized").value(true))
                .andExpect(jsonPath("$.data.authCorpId").value(byQuery))
                .andExpect(jsonPath("$.data.permanentCodeValid").value(true));
    }

    @Test
    void ticketsAreSavedAndGiveASuiteTokenAndHealth() throws Exception {
        String ticket = saveTicket(mvc);
        // A signed ticket is stored twice: in Redis under suite_ticket:<suiteId> and in the
        // suite_config row.
        assertThat(redis.opsForValue().get("suite_ticket:" + SUITE_ID)).isEqualTo(ticket);
        assertThat(jdbc.queryForObject("SELECT suite_ticket FROM suite_config WHERE suite_id = ?", String.class, SUITE_ID)).isEqualTo(ticket);

        String batched = (String) wecom.push(Map.of("event", "suite_ticket", "url", wecom.baseUrl() + "/stub/none")).get("SuiteTicket");
        // The batch body maps suite id to ticket; afterwards both stores hold the batched ticket
        // in place of the first one.
        mvc.perform(post(S + "/tickets/batch").contentType(MediaType.APPLICATION_JSON).content(json(Map.of(SUITE_ID, batched))))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(redis.opsForValue().get("suite_ticket:" + SUITE_ID)).isEqualTo(batched);
        assertThat(jdbc.queryForObject("SELECT suite_ticket FROM suite_config WHERE suite_id = ?", String.class, SUITE_ID)).isEqualTo(batched);

        // The suite token returned here must equal the one cached in Redis under
        // suite_access_token:<suiteId>.
        String token = read(mvc.perform(get(S + "/token/{suiteId}", SUITE_ID))
                .andExpect(jsonPath("$.data.hasToken").value(true)), "$.data.suiteAccessToken");
        assertThat(redis.opsForValue().get("suite_access_token:" + SUITE_ID)).isEqualTo(token);
        // Config echoes the suite secret known to wecom and the latest ticket, the batched one.
        mvc.perform(get(S + "/config/{suiteId}", SUITE_ID))
                .andExpect(jsonPath("$.data.suiteSecret").value(wecom.suiteSecret()))
                .andExpect(jsonPath("$.data.suiteTicket").value(batched));

        authorizeHospital(hospitalId, appcode);
        // totalCorps is compared with a live count because every test authorises its corps under
        // the same SUITE_ID.
        int corps = jdbc.queryForObject("SELECT COUNT(*) FROM suite_authorized_corp WHERE suite_id = ?", Integer.class, SUITE_ID);
        mvc.perform(get(S + "/health/{suiteId}", SUITE_ID))
                .andExpect(jsonPath("$.data.suiteTicketStatus.hasValidTicket").value(true))
                .andExpect(jsonPath("$.data.suiteAccessTokenStatus.hasValidAccessToken").value(true))
                .andExpect(jsonPath("$.data.permanentCodeStatus.totalCorps").value(corps));
        // Sync reports a status per corp; the filter needs at least one corp whose permanent code
        // checks out, such as the one just authorised.
        mvc.perform(post(S + "/status/{suiteId}/sync", SUITE_ID))
                .andExpect(jsonPath("$.data.success").value(true))
                .andExpect(jsonPath("$.data.corpStatusList[?(@.permanentCodeValid == true)]").isNotEmpty());
    }

    @Test
    void aJsonTicketWithoutTheSuiteSignatureIsNotSaved() throws Exception {
        String ticket = saveTicket(mvc);
        // With no msg_signature, timestamp or nonce, the reply carries code 400 and both stored
        // copies keep the signed ticket.
        mvc.perform(post(S + "/callback").contentType(MediaType.APPLICATION_JSON)
                        .content(json(Map.of("InfoType", "suite_ticket", "SuiteId", SUITE_ID, "SuiteTicket", "unsigned-ticket"))))
                .andExpect(jsonPath("$.code").value(400));
        assertThat(redis.opsForValue().get("suite_ticket:" + SUITE_ID)).isEqualTo(ticket);
        assertThat(jdbc.queryForObject("SELECT suite_ticket FROM suite_config WHERE suite_id = ?", String.class, SUITE_ID)).isEqualTo(ticket);
    }

    @Test
    void aCorpMovesToAnotherAppWithoutASuiteId() throws Exception {
        String corpId = authorizeHospital(hospitalId, appcode);
        // No suiteId parameter here: the corp is found by corp id alone and its appcode rewritten.
        mvc.perform(put(S + "/corps/{corpId}/hospital-appcode", corpId).param("hospitalId", hospitalId).param("appcode", "NEW-" + appcode))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(corpRow(corpId)).containsEntry("appcode", "NEW-" + appcode);
    }

    @Test
    void authorisedCorpsAreListedBoundReadSyncedAndCancelled() throws Exception {
        String corpId = authorizeHospital(hospitalId, appcode);
        saveTicket(mvc);
        // The suite-wide list holds other tests' corps too, so only membership is checked; the
        // hospital and appcode lists below belong to this test alone, so their first item must be
        // this corp.
        mvc.perform(get(S + "/corps/{suiteId}", SUITE_ID)).andExpect(jsonPath("$.data[*].corpId").value(hasItem(corpId)));
        mvc.perform(get(S + "/corps/hospital/{h}", hospitalId)).andExpect(jsonPath("$.data[0].corpId").value(corpId));
        mvc.perform(get(S + "/corps/appcode/{a}", appcode)).andExpect(jsonPath("$.data[0].corpId").value(corpId));
        mvc.perform(get(S + "/corps/hospital/{h}/appcode/{a}", hospitalId, appcode)).andExpect(jsonPath("$.data[0].corpId").value(corpId));
        // Given suite, hospital and appcode, the lookup returns a single object rather than a
        // list.
        mvc.perform(get(S + "/corps/{s}/hospital/{h}/appcode/{a}", SUITE_ID, hospitalId, appcode))
                .andExpect(jsonPath("$.data.corpId").value(corpId));

        // With suiteId the move also records the updater as system.
        mvc.perform(put(S + "/corps/{corpId}/hospital-appcode", corpId).param("hospitalId", hospitalId).param("appcode", "MOVED-" + appcode)
                        .param("suiteId", SUITE_ID))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(corpRow(corpId)).containsEntry("appcode", "MOVED-" + appcode).containsEntry("update_by", "system");

        // The reply nests the corp details one level down, under data.data.
        mvc.perform(get(S + "/corps/{s}/{c}", SUITE_ID, corpId))
                .andExpect(jsonPath("$.data.success").value(true))
                .andExpect(jsonPath("$.data.data.corp_full_name").value("示例医院有限公司"));
        // Sync copies name, type and the user and agent limits into the row and stamps
        // last_sync_time.
        mvc.perform(post(S + "/corps/{s}/{c}/sync", SUITE_ID, corpId)).andExpect(jsonPath("$.data.success").value(true));
        assertThat(corpRow(corpId)).containsEntry("corp_name", "示例医院").containsEntry("corp_type", "verified")
                .containsEntry("corp_user_max", 200).containsEntry("corp_agent_max", 10);
        assertThat(corpRow(corpId).get("last_sync_time")).isNotNull();

        // forceRefresh=true obtains a new corp token, which must then match both the row's
        // access_token and the Redis key corp_access_token:<suiteId>:<corpId>.
        String token = read(mvc.perform(get(S + "/corps/{s}/{c}/token", SUITE_ID, corpId).param("forceRefresh", "true"))
                .andExpect(jsonPath("$.data.hasToken").value(true)), "$.data.accessToken");
        assertThat(corpRow(corpId)).containsEntry("access_token", token);
        assertThat(redis.opsForValue().get("corp_access_token:" + SUITE_ID + ":" + corpId)).isEqualTo(token);

        // Cancelling keeps the row, as corpRow still finds it, but sets status 已取消 (cancelled) and
        // cancel_time.
        mvc.perform(post(S + "/corps/{s}/{c}/cancel", SUITE_ID, corpId)).andExpect(jsonPath("$.code").value(200));
        assertThat(corpRow(corpId)).containsEntry("status", "已取消");
        assertThat(corpRow(corpId).get("cancel_time")).isNotNull();
    }

    @Test
    void permanentCodesAreSavedBatchedValidatedAndRefreshed() throws Exception {
        saveTicket(mvc);
        String corpId = wecom.copyCorp(EXAMPLE_CORP_ID);
        // No row exists yet, so the save is an insert: the code is stored as given, corp name,
        // user limit and auth scope come from the JSON body, and status is set to 已授权.
        mvc.perform(post(S + "/permanent-code/{s}/{c}", SUITE_ID, corpId).param("permanentCode", "not-yet-valid")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content(json(Map.of("auth_corp_info", Map.of("corp_name", "新医院", "corp_user_max", 50),
                                "auth_info", Map.of("auth_scope", "department:1", "agent", List.of(Map.of("agentid", 1000002)))))))
                .andExpect(jsonPath("$.data.operation").value("insert"));
        assertThat(corpRow(corpId)).containsEntry("permanent_code", "not-yet-valid").containsEntry("corp_name", "新医院")
                .containsEntry("corp_user_max", 50).containsEntry("auth_scope", "department:1").containsEntry("status", "已授权");
        // The stored code not-yet-valid is reported invalid, along with the errcode returned for
        // it.
        mvc.perform(get(S + "/permanent-code/{s}/{c}/validate", SUITE_ID, corpId))
                .andExpect(jsonPath("$.data.valid").value(false))
                .andExpect(jsonPath("$.data.errcode").value(40084));

        // A second save for the same corp is an update and returns the replaced code; the
        // permanent code issued by wecom then validates.
        mvc.perform(post(S + "/permanent-code/{s}/{c}", SUITE_ID, corpId).param("permanentCode", wecom.permanentCode(corpId)))
                .andExpect(jsonPath("$.data.operation").value("update"))
                .andExpect(jsonPath("$.data.oldPermanentCode").value("not-yet-valid"));
        mvc.perform(get(S + "/permanent-code/{s}/{c}/validate", SUITE_ID, corpId)).andExpect(jsonPath("$.data.valid").value(true));

        String other = wecom.copyCorp(EXAMPLE_CORP_ID);
        // Batch keys are suiteId:corpId; the key malformed with an empty value is listed in
        // failedCorps while the well-formed entry is still saved, so successCount is 1.
        mvc.perform(post(S + "/permanent-codes/batch").contentType(MediaType.APPLICATION_JSON)
                        .content(json(Map.of(SUITE_ID + ":" + other, Map.of("permanentCode", wecom.permanentCode(other)), "malformed", Map.of()))))
                .andExpect(jsonPath("$.data.successCount").value(1))
                .andExpect(jsonPath("$.data.failedCorps[0]").value("malformed"));
        assertThat(corpRow(other)).containsEntry("permanent_code", wecom.permanentCode(other));

        // A refresh with a new auth code swaps the permanent code: the reply gives old and new,
        // the new one differs, and it is stored in the row and validates.
        String refreshed = read(mvc.perform(post(S + "/corps/{s}/{c}/refresh", SUITE_ID, other).param("authCode", wecom.issueAuthCode(other)))
                .andExpect(jsonPath("$.data.oldPermanentCode").value(wecom.permanentCode(other)))
                .andExpect(jsonPath("$.data.newPermanentCode").value(not(wecom.permanentCode(other)))), "$.data.newPermanentCode");
        assertThat(corpRow(other)).containsEntry("permanent_code", refreshed);
        mvc.perform(get(S + "/permanent-code/{s}/{c}/validate", SUITE_ID, other)).andExpect(jsonPath("$.data.valid").value(true));
    }

    @Test
    void unknownSuiteOrCorpIsReported() throws Exception {
        // An unknown suite gets a different reply per endpoint: auth/url says success false inside
        // data, config replies code 404, and token says hasToken false.
        mvc.perform(get(S + "/auth/url").param("hospitalId", hospitalId).param("appcode", appcode).param("suiteId", "nosuchsuite"))
                .andExpect(jsonPath("$.data.success").value(false))
                .andExpect(jsonPath("$.data.message").value("Suite配置不存在"));
        mvc.perform(get(S + "/config/{s}", "nosuchsuite")).andExpect(jsonPath("$.code").value(404));
        mvc.perform(get(S + "/token/{s}", "nosuchsuite")).andExpect(jsonPath("$.data.hasToken").value(false));
        // No corp has been authorised for this test's hospital, so the status is false.
        mvc.perform(get(S + "/auth/status").param("hospitalId", hospitalId).param("appcode", appcode))
                .andExpect(jsonPath("$.data.isAuthorized").value(false));

        saveTicket(mvc);
        // With a ticket saved, each corp endpoint refuses the unknown corp id, some with success
        // or hasToken false in data, others with code 400 or 404.
        mvc.perform(get(S + "/corps/{s}/{c}", SUITE_ID, "wwnosuchcorp")).andExpect(jsonPath("$.data.success").value(false));
        mvc.perform(get(S + "/corps/{s}/{c}/token", SUITE_ID, "wwnosuchcorp")).andExpect(jsonPath("$.data.hasToken").value(false));
        mvc.perform(post(S + "/corps/{s}/{c}/cancel", SUITE_ID, "wwnosuchcorp")).andExpect(jsonPath("$.code").value(400));
        mvc.perform(get(S + "/permanent-code/{s}/{c}/validate", SUITE_ID, "wwnosuchcorp")).andExpect(jsonPath("$.code").value(404));
        mvc.perform(put(S + "/corps/{c}/hospital-appcode", "wwnosuchcorp").param("hospitalId", hospitalId).param("appcode", appcode)
                .param("suiteId", SUITE_ID)).andExpect(jsonPath("$.code").value(404));
        // This hospital and appcode have no corp under SUITE_ID in this test, so the lookup
        // replies code 404.
        mvc.perform(get(S + "/corps/{s}/hospital/{h}/appcode/{a}", SUITE_ID, hospitalId, appcode)).andExpect(jsonPath("$.code").value(404));
        // The auth code belongs to a real copied corp, so the refusal names the missing row for
        // wwnosuchcorp: 授权企业信息不存在 (authorised corp not found).
        mvc.perform(post(S + "/corps/{s}/{c}/refresh", SUITE_ID, "wwnosuchcorp").param("authCode", wecom.issueAuthCode(wecom.copyCorp(EXAMPLE_CORP_ID))))
                .andExpect(jsonPath("$.message").value("授权企业信息不存在"));
    }

    @Test
    void missingParametersAreRefused() throws Exception {
        // Missing required request parameters give HTTP status 400 itself, unlike the checks below
        // that reply with code 400 in the body.
        mvc.perform(get(S + "/auth/url").param("appcode", appcode)).andExpect(status().isBadRequest());
        mvc.perform(get(S + "/auth/status").param("hospitalId", hospitalId)).andExpect(status().isBadRequest());
        mvc.perform(post(S + "/permanent-code/{s}/{c}", SUITE_ID, "wwanycorp")).andExpect(status().isBadRequest());
        // A missing auth_code is caught by the callback and named in the message 缺少必需的参数 (missing
        // required parameter).
        mvc.perform(get(S + "/auth/callback").param("state", hospitalId + ":" + appcode + ":" + System.currentTimeMillis()))
                .andExpect(jsonPath("$.code").value(400))
                .andExpect(jsonPath("$.message").value("缺少必需的参数: auth_code"));
        // An empty permanentCode is refused with code 400 just like a missing one.
        mvc.perform(post(S + "/permanent-code/{s}/{c}", SUITE_ID, "wwanycorp").param("permanentCode", ""))
                .andExpect(jsonPath("$.code").value(400));
        // wwanycorp has no row, yet the no-auth-code message comes back, so the authCode check
        // runs before the corp lookup.
        mvc.perform(post(S + "/corps/{s}/{c}/refresh", SUITE_ID, "wwanycorp"))
                .andExpect(jsonPath("$.message").value("没有可用的授权码进行刷新"));
    }

    @Test
    void installCallbackRefusesBadCodesAndStates() throws Exception {
        saveTicket(mvc);
        String corpId = wecom.copyCorp(EXAMPLE_CORP_ID);
        String state = installState(appcode);
        // The too-short code is refused with code 400.
        mvc.perform(get(S + "/auth/callback").param("auth_code", "short").param("state", state))
                .andExpect(jsonPath("$.code").value(400));
        // expires_in 0 makes the code count as expired, with the message 授权码已过期 (auth code
        // expired).
        mvc.perform(post(S + "/auth/callback").contentType(MediaType.APPLICATION_JSON)
                        .content(json(Map.of("auth_code", wecom.issueAuthCode(corpId), "state", state, "expires_in", 0))))
                .andExpect(jsonPath("$.message").value("授权回调校验失败: 授权码已过期"));
        // A well-formed state never issued by /auth/url has no Redis entry and is refused as
        // invalid or expired.
        mvc.perform(get(S + "/auth/callback").param("auth_code", wecom.issueAuthCode(corpId))
                        .param("state", hospitalId + ":" + appcode + ":" + System.currentTimeMillis()))
                .andExpect(jsonPath("$.data.success").value(false))
                .andExpect(jsonPath("$.data.message").value("状态参数无效或已过期"));

        // The state from installState survives the refused attempts above; the valid code then
        // succeeds, and reusing that code, even with a new state, is refused as already used
        // (授权码已被使用).
        String code = wecom.issueAuthCode(corpId);
        mvc.perform(get(S + "/auth/callback").param("auth_code", code).param("state", state)).andExpect(jsonPath("$.data.success").value(true));
        mvc.perform(get(S + "/auth/callback").param("auth_code", code).param("state", installState(appcode)))
                .andExpect(jsonPath("$.message").value("授权回调校验失败: 授权码已被使用"));
    }
}
