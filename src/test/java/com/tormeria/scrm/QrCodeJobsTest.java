/*
 * Integration tests for the QR-code endpoints under BASE, along with media upload, scan
 * statistics, media renewal and WeChat config deletion. Before each test a new hospital is
 * authorised, and its corp id is kept so the test can read what the wecom helper recorded for that
 * corp: contact ways, join ways and media. A code is matched to its remote record through its
 * wechat_config_id column, which contactWay and joinWay compare with config_id. Every request goes
 * through call, which requires HTTP 200. body parses the JSON reply, ok also requires the reply's
 * code field to be 200, and replyCode reads that field so error paths can assert application codes
 * such as 400, 404 or 500.
 */
package com.tormeria.scrm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tormeria.scrm.service.WechatWorkMediaService;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The QR-code endpoints against the WeChat Work and OSS stand-ins, each test on a freshly authorised hospital. */
class QrCodeJobsTest extends IntegrationTestBase {

    /**
     * The appcode used for every hospital, code and upload in this class.
     */
    private static final String APP = "qr-app";
    private static final String BASE = "/api/scrm/qrcodes";
    /**
     * One mapper serves both for writing request bodies and for parsing replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Serves as the content of every uploaded file and as the expected leading bytes of downloaded
     * images and stored OSS objects.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    @Autowired
    private WechatWorkMediaService wechatWorkMediaService;

    private String hospitalId;
    private String corpId;

    @BeforeEach
    void hospital() throws Exception {
        // Reassigned before each test, so every test works on a hospital with no codes, media or
        // configs of its own.
        hospitalId = newHospitalId();
        // authorizeHospital returns the corp id that the wecom helper files this hospital's remote
        // records under.
        corpId = authorizeHospital(hospitalId, APP);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void createsSingleMultiAndGroupCodesWithTagsAndWelcomeMessages() throws Exception {
        List<Long> tags = syncedTags();
        Map<String, Object> body = code("single", "门诊码", "zhangsan");
        // Links the first two synced tags; the relation table check at the end expects exactly
        // those ids in ascending order.
        body.put("tagIds", tags.subList(0, 2));
        body.put("welcomeMessages", List.of(text("欢迎光临"), text("请留言")));
        JsonNode created = ok(postJson(BASE, body)).get("data");
        long single = created.get("id").asLong();
        long multi = create(code("multi", "多人码", "zhangsan,lisi"));
        long group = create(groupCode("群码"));

        assertThat(created.get("tags")).hasSize(2);
        Map<String, Object> way = contactWay(single);
        // The remote state is "qrcode_" plus the local id. A single code passes user as one
        // string, while a multi code passes a list. The two text messages arrive joined by a
        // newline as one conclusion.
        assertThat(way).containsEntry("state", "qrcode_" + single).containsEntry("user", "zhangsan")
                .containsEntry("conclusions", Map.of("msgtype", "text", "text", Map.of("content", "欢迎光临\n请留言")));
        // The qrUrl returned to the caller is the qr_code the remote contact way reports.
        assertThat(way.get("qr_code")).isEqualTo(created.get("qrUrl").asText());
        assertThat(contactWay(multi)).containsEntry("state", "qrcode_" + multi).containsEntry("user", List.of("zhangsan", "lisi"));
        // A group code becomes a join way bound to the chat id that groupCode derived from the
        // hospital.
        assertThat(joinWay(group)).containsEntry("state", "qrcode_" + group).containsEntry("chat_id", "wrchat-" + hospitalId);
        assertThat(jdbc.queryForObject("SELECT welcome_messages_json FROM qr_code WHERE id = ?", String.class, single))
                .contains("欢迎光临", "请留言");
        assertThat(jdbc.queryForList("SELECT tag_id FROM qr_code_tag_relation WHERE qr_code_id = ? ORDER BY tag_id", Long.class, single))
                .isEqualTo(tags.subList(0, 2));
    }

    @Test
    void countsTimesInChinaTimeWhateverTheMachineZone() throws Exception {
        Map<String, Object> body = code("single", "两小时码", "zhangsan");
        // Expiry two hours ahead, as epoch milliseconds.
        body.put("expireTime", System.currentTimeMillis() + 7_200_000L);
        long id = create(body);

        // expires_in is in seconds, and 7,200,000 ms is 7200 s. The lower bound of 7100 leaves 100
        // s for the time spent in the request.
        assertThat(((Number) contactWay(id).get("expires_in")).longValue()).isBetween(7_100L, 7_200L);
        long createTime = ok(call(get(BASE + "/{id}", id))).get("data").get("createTime").asLong();
        // createTime comes back as epoch milliseconds. A wrong zone offset would move it by whole
        // hours and fall outside the one-minute window.
        assertThat(createTime).isCloseTo(System.currentTimeMillis(), within(60_000L));
    }

    @Test
    void generatesCodesInBatch() throws Exception {
        // count 2 with prefix "批量" yields names made of the prefix plus a three-digit sequence:
        // 001, then 002.
        JsonNode data = ok(postJson(BASE + "/batch", Map.of("count", 2, "hospitalId", hospitalId, "appcode", APP,
                "type", "single", "namePrefix", "批量", "userIdList", "lisi"))).get("data");

        assertThat(data.get("successCount").asInt()).isEqualTo(2);
        assertThat(data.get("failCount").asInt()).isZero();
        assertThat(jdbc.queryForList("SELECT name FROM qr_code WHERE hospital_id = ? ORDER BY id", String.class, hospitalId))
                .containsExactly("批量001", "批量002");
        // Each generated code gets its own remote contact way for lisi.
        assertThat(wecom.contactWays(corpId)).hasSize(2).allSatisfy(w -> assertThat(w).containsEntry("user", "lisi"));
    }

    @Test
    void findsCodesByFiltersAndId() throws Exception {
        Map<String, Object> body = code("single", "门诊码", "zhangsan");
        body.put("welcomeMessages", List.of(text("欢迎")));
        long single = create(body);
        long multi = create(code("multi", "住院码", "lisi,wangwu"));
        // Disables the multi code so that the status filter below returns only the single code.
        ok(postJson(BASE + "/status", Map.of("id", multi, "status", 0)));

        assertThat(ids(page("keyword", "门诊"))).containsExactly(single);
        assertThat(ids(page("type", "multi"))).containsExactly(multi);
        assertThat(ids(page("status", "1"))).containsExactly(single);
        JsonNode all = page();
        assertThat(all.get("total").asInt()).isEqualTo(2);
        // The unfiltered list puts the later-created multi code first.
        assertThat(ids(all)).containsExactly(multi, single);

        JsonNode detail = ok(call(get(BASE + "/{id}", multi))).get("data");
        assertThat(detail.get("name").asText()).isEqualTo("住院码");
        // The detail exposes the remote config id that is stored in the row.
        assertThat(detail.get("wechatConfigId").asText()).isEqualTo(configId(multi));
        assertThat(detail.get("userList").findValuesAsText("userId")).containsExactly("lisi", "wangwu");
        assertThat(ok(call(get(BASE + "/{id}", single))).get("data").get("welcomeMessages").get(0).get("text").get("content").asText())
                .isEqualTo("欢迎");
    }

    @Test
    void answersTheExpiryOfACode() throws Exception {
        // A fixed expiry must come back unchanged from both the detail and the list endpoints.
        long expireTime = 1893427200000L; // 2030-01-01 00:00 +08:00
        Map<String, Object> body = code("single", "限时码", "zhangsan");
        body.put("expireTime", expireTime);
        long id = create(body);

        assertThat(ok(call(get(BASE + "/{id}", id))).get("data").get("expireTime").asLong()).isEqualTo(expireTime);
        assertThat(page().get("list").get(0).get("expireTime").asLong()).isEqualTo(expireTime);
    }

    @Test
    void changesMembersWelcomeMessagesChatAndStatus() throws Exception {
        long multi = create(code("multi", "多人码", "zhangsan,lisi"));
        long group = create(groupCode("群码"));

        ok(postJson(BASE + "/update", Map.of("id", multi, "userIdList", "wangwu,zhaoliu", "welcomeMessages", List.of(text("新欢迎语")))));
        ok(postJson(BASE + "/update", Map.of("id", group, "groupChatId", "wrchat-new")));
        ok(postJson(BASE + "/status", Map.of("id", multi, "status", "0")));

        // The update reaches the remote contact way as well as the local row checked below.
        assertThat(contactWay(multi)).containsEntry("user", List.of("wangwu", "zhaoliu"))
                .containsEntry("conclusions", Map.of("msgtype", "text", "text", Map.of("content", "新欢迎语")));
        assertThat(joinWay(group)).containsEntry("chat_id", "wrchat-new");
        Map<String, Object> row = jdbc.queryForMap("SELECT user_id_list, welcome_messages_json, status FROM qr_code WHERE id = ?", multi);
        assertThat(row.get("user_id_list")).isEqualTo("wangwu,zhaoliu");
        assertThat((String) row.get("welcome_messages_json")).contains("新欢迎语");
        assertThat(row.get("status")).isEqualTo(0);
        assertThat(jdbc.queryForObject("SELECT group_chat_id FROM qr_code WHERE id = ?", String.class, group)).isEqualTo("wrchat-new");
    }

    @Test
    void removesCodesOneByOneAndInBatch() throws Exception {
        List<Long> tags = syncedTags();
        long single = create(code("single", "单人码", "zhangsan"));
        Map<String, Object> multiBody = code("multi", "多人码", "zhangsan,lisi");
        // The multi code carries tags so the final check can show that deletion also drops its tag
        // relations.
        multiBody.put("tagIds", tags);
        long multi = create(multiBody);
        long group = create(groupCode("群码"));
        long group2 = create(groupCode("群码2"));

        // Two single deletes and a batch of two remove all four codes, so both remote lists must
        // end up empty.
        ok(postJson(BASE + "/delete", Map.of("id", single)));
        ok(postJson(BASE + "/delete", Map.of("id", group2)));
        JsonNode batch = ok(postJson(BASE + "/batch-delete", Map.of("ids", List.of(multi, group)))).get("data");

        assertThat(batch.get("successCount").asInt()).isEqualTo(2);
        assertThat(wecom.contactWays(corpId)).isEmpty();
        assertThat(wecom.joinWays(corpId)).isEmpty();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM qr_code WHERE hospital_id = ?", Integer.class, hospitalId)).isZero();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM qr_code_tag_relation WHERE qr_code_id = ?", Integer.class, multi)).isZero();
    }

    @Test
    void downloadsCodeImagesAndUploadsACustomImage() throws Exception {
        // The name contains a slash. The zip entry below is named with it replaced by an
        // underscore, followed by "_" + id + ".jpg".
        long first = create(code("single", "门诊/码", "zhangsan"));
        long second = create(groupCode("群码"));

        MockHttpServletResponse image = call(get(BASE + "/{id}/download", first));
        assertThat(image.getContentType()).isEqualTo("image/jpeg");
        assertThat(image.getContentAsByteArray()).startsWith(PNG);

        MockHttpServletResponse zip = call(post(BASE + "/batch-download").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(Map.of("ids", List.of(first, second)))));
        assertThat(zip.getContentType()).isEqualTo("application/zip");
        Map<String, byte[]> entries = unzip(zip.getContentAsByteArray());
        assertThat(entries).containsOnlyKeys("门诊_码_" + first + ".jpg", "群码_" + second + ".jpg");
        assertThat(entries.values()).allSatisfy(bytes -> assertThat(bytes).startsWith(PNG));

        // /upload takes no hospital or appcode, so it is wrapped to make this hospital's config
        // the only active one and force the upload onto this corp.
        JsonNode uploaded = onlyThisConfigActive(() -> ok(call(multipart(BASE + "/upload").file(png("cover.png")))).get("data"));
        String mediaId = uploaded.get("mediaId").asText();
        assertThat(wecom.media(mediaId)).containsEntry("type", "image").containsEntry("corp_id", corpId)
                .containsEntry("filename", "cover.png");
    }

    @Test
    void downloadOfAChineseNamedCodeKeepsItsHeaders() throws Exception {
        long id = create(code("single", "门诊单人码", "zhangsan"));

        // A real HTTP client against the server port checks the headers as they go over the wire,
        // not as MockMvc records them in-process.
        HttpResponse<byte[]> image = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + BASE + "/" + id + "/download")).build(), HttpResponse.BodyHandlers.ofByteArray());

        assertThat(image.headers().firstValue("Content-Type")).hasValue("image/jpeg");
        // The filename* form carries the code's name as percent-encoded UTF-8 bytes, so the
        // non-ASCII name survives in the header.
        assertThat(image.headers().firstValue("Content-Disposition"))
                .hasValue("attachment; filename*=UTF-8''%E9%97%A8%E8%AF%8A%E5%8D%95%E4%BA%BA%E7%A0%81.jpg");
        assertThat(image.body()).startsWith(PNG);
    }

    @Test
    void addsRemovesAndSetsTagsOfACode() throws Exception {
        List<Long> tags = syncedTags();
        long id = create(code("single", "单人码", "zhangsan"));

        // Add links two tags, remove drops the first, and set then replaces whatever is left with
        // only the third tag.
        ok(postJson(BASE + "/tags/add", Map.of("id", id, "tagIds", tags.subList(0, 2))));
        assertThat(tagIds(id)).containsExactlyInAnyOrderElementsOf(tags.subList(0, 2));
        ok(postJson(BASE + "/tags/remove", Map.of("id", id, "tagId", tags.get(0))));
        assertThat(tagIds(id)).containsExactly(tags.get(1));
        ok(postJson(BASE + "/tags/set", Map.of("id", id, "tagIds", List.of(tags.get(2)))));

        JsonNode set = ok(call(get(BASE + "/{id}/tags", id))).get("data");
        // Both the endpoint and the relation table must now hold the third tag alone.
        assertThat(set.findValuesAsText("name")).containsExactly(
                jdbc.queryForObject("SELECT name FROM user_tag WHERE id = ?", String.class, tags.get(2)));
        assertThat(jdbc.queryForList("SELECT tag_id FROM qr_code_tag_relation WHERE qr_code_id = ?", Long.class, id))
                .containsExactly(tags.get(2));
    }

    @Test
    void setsWelcomeMessagesWithUploadedMedia() throws Exception {
        long single = create(code("single", "单人码", "zhangsan"));
        long group = create(groupCode("群码"));

        // With hospital and appcode given, one upload sends the file to WeChat Work, stores it in
        // OSS, writes a wechat_work_media row and sets a Redis key, as the checks below show.
        JsonNode media = ok(call(multipart(BASE + "/upload-media").file(png("welcome.png"))
                .param("type", "image").param("hospitalId", hospitalId).param("appcode", APP))).get("data");
        String mediaId = media.get("mediaId").asText();
        assertThat(wecom.media(mediaId)).containsEntry("corp_id", corpId).containsEntry("filename", "welcome.png");
        assertThat(oss.object(media.get("ossPath").asText())).startsWith(PNG);
        // fileUrl is the OSS domain, then "/", then ossPath.
        assertThat(media.get("fileUrl").asText()).isEqualTo(oss.domain() + "/" + media.get("ossPath").asText());
        assertThat(jdbc.queryForMap("SELECT hospital_id, media_type, file_path FROM wechat_work_media WHERE media_id = ?", mediaId))
                .containsEntry("hospital_id", hospitalId).containsEntry("media_type", "image")
                .containsEntry("file_path", media.get("ossPath").asText());
        // The key media_id:<id> first maps an id to itself; after renewal it maps the old id to
        // the new one.
        assertThat(redis.opsForValue().get("media_id:" + mediaId)).isEqualTo(mediaId);

        // Without hospital and appcode, the upload falls back to an active config, hence the
        // wrapper. Its object is stored under scrm/media/image/.
        JsonNode plain = onlyThisConfigActive(() -> ok(call(multipart(BASE + "/upload-media").file(png("plain.png"))
                .param("type", "image"))).get("data"));
        assertThat(wecom.media(plain.get("mediaId").asText())).containsEntry("corp_id", corpId);
        assertThat(plain.get("ossPath").asText()).startsWith("scrm/media/image/");
        assertThat(oss.object(plain.get("ossPath").asText())).startsWith(PNG);

        List<Map<String, Object>> messages = List.of(text("您好"), image(mediaId));
        ok(postJson(BASE + "/welcome-messages/set", Map.of("id", single, "welcomeMessages", messages)));
        ok(postJson(BASE + "/welcome-messages/set", Map.of("id", group, "welcomeMessages", List.of(text("入群欢迎")))));

        assertThat(contactWay(single).get("conclusions")).isEqualTo(Map.of("msgtype", "image", "image", Map.of("media_id", mediaId)));
        assertThat(joinWay(group).get("conclusions")).isEqualTo(Map.of("msgtype", "text", "text", Map.of("content", "入群欢迎")));
        JsonNode stored = ok(call(get(BASE + "/{id}/welcome-messages", single))).get("data");
        // Locally both messages are kept in order, with the image's mediaId in the second.
        assertThat(stored.get(1).get("image").get("mediaId").asText()).isEqualTo(mediaId);

        JsonNode preview = ok(postJson(BASE + "/preview-welcome-messages", messages)).get("data");
        // The preview numbers messages from 1 and puts one per line.
        assertThat(preview.get("preview").asText()).isEqualTo("消息1: [文本] 您好\n消息2: [图片] 媒体ID: " + mediaId);
        // The reported 10 MiB image limit is the same bound the size case in
        // mediaUploadsKeepTypeAndSizeLimits exceeds by one byte.
        assertThat(ok(call(get(BASE + "/media-config"))).get("data").get("image").get("maxSize").asInt()).isEqualTo(10 * 1024 * 1024);
        JsonNode health = ok(call(get(BASE + "/oss-health"))).get("data");
        assertThat(health.get("status").asText()).isEqualTo("healthy");
        assertThat(health.get("bucketExists").asBoolean()).isTrue();
    }

    @Test
    void severalWelcomeMessagesReachTheCodeAsOneConclusion() throws Exception {
        long id = create(code("single", "单人码", "zhangsan"));

        ok(postJson(BASE + "/welcome-messages/set", Map.of("id", id, "welcomeMessages", List.of(text("您好"), text("请留言")))));

        assertThat(contactWay(id).get("conclusions")).isEqualTo(Map.of("msgtype", "text", "text", Map.of("content", "您好\n请留言")));
    }

    @Test
    void emptyWelcomeListClearsTheMessages() throws Exception {
        Map<String, Object> body = code("single", "单人码", "zhangsan");
        body.put("welcomeMessages", List.of(text("欢迎")));
        long id = create(body);

        // An empty list clears the messages. The repair reply below is read with body, not ok,
        // because only its message is checked.
        ok(postJson(BASE + "/welcome-messages/set", Map.of("id", id, "welcomeMessages", List.of())));

        assertThat(ok(call(get(BASE + "/{id}/welcome-messages", id))).get("data")).isEmpty();
        assertThat(body(postJson(BASE + "/" + id + "/repair-welcome", Map.of())).get("message").asText())
                .isEqualTo("活码未配置欢迎语，无需修复");
    }

    @Test
    void repairsWelcomeMessagesOfOneCodeAndOfAHospital() throws Exception {
        long single = create(code("single", "单人码", "zhangsan"));
        long multi = create(code("multi", "多人码", "zhangsan,lisi"));
        long group = create(groupCode("群码"));
        // A fourth code with no welcome message, which the batch repair below leaves out of its
        // count of three.
        create(code("single", "无欢迎语", "lisi"));
        for (long id : List.of(single, multi, group)) {
            // The text is written straight into the table, bypassing the endpoints, so the remote
            // records only get it once a repair pushes it.
            jdbc.update("UPDATE qr_code SET welcome_message = ? WHERE id = ?", "欢迎" + id, id);
        }

        JsonNode one = ok(postJson(BASE + "/" + single + "/repair-welcome", Map.of())).get("data");
        assertThat(one.get("qrCodeId").asLong()).isEqualTo(single);
        assertThat(contactWay(single).get("conclusions")).isEqualTo(Map.of("msgtype", "text", "text", Map.of("content", "欢迎" + single)));

        JsonNode all = ok(postJson(BASE + "/batch-repair-welcome", Map.of("hospitalId", hospitalId, "appcode", APP))).get("data");
        assertThat(all.get("totalCount").asInt()).isEqualTo(3);
        assertThat(all.get("successCount").asInt()).isEqualTo(3);
        assertThat(contactWay(multi).get("conclusions")).isEqualTo(Map.of("msgtype", "text", "text", Map.of("content", "欢迎" + multi)));
        assertThat(joinWay(group).get("conclusions")).isEqualTo(Map.of("msgtype", "text", "text", Map.of("content", "欢迎" + group)));
    }

    @Test
    void countsScansOfEachCodeInTheRange() throws Exception {
        long first = create(code("single", "单人码", "zhangsan"));
        long second = create(code("multi", "多人码", "zhangsan,lisi"));
        String today = LocalDate.now().toString();
        // Each pair is {code id, days back}, with the scan placed at noon today minus that many
        // days. The first code gets two scans today and one yesterday, and the second gets one
        // today, so today's range yields 2 and 1.
        for (Object[] scan : new Object[][] {{first, 0}, {first, 0}, {first, 1}, {second, 0}}) {
            jdbc.update("INSERT INTO qr_code_scan_log (qr_code_id, hospital_id, appcode, external_user_id, scan_time) "
                    + "VALUES (?, ?, ?, 'wm', DATE_SUB(CONCAT(CURDATE(), ' 12:00:00'), INTERVAL ? DAY))", scan[0], hospitalId, APP, scan[1]);
        }

        JsonNode rows = ok(call(get(BASE + "/scan-statistics").param("hospitalId", hospitalId).param("appcode", APP)
                .param("startTime", today + " 00:00:00").param("endTime", today + " 23:59:59"))).get("data");

        Map<Long, Integer> num = new HashMap<>();
        rows.forEach(r -> num.put(r.get("id").asLong(), r.get("num").asInt()));
        assertThat(num).isEqualTo(Map.of(first, 2, second, 1));
        // create_time is serialised as a number.
        assertThat(rows.get(0).get("create_time").isNumber()).isTrue();
    }

    @Test
    void renewsMediaAboutToExpire() throws Exception {
        JsonNode media = ok(call(multipart(BASE + "/upload-media").file(png("renew.png"))
                .param("type", "image").param("hospitalId", hospitalId).param("appcode", APP))).get("data");
        String oldId = media.get("mediaId").asText();
        long id = create(code("single", "单人码", "zhangsan"));
        ok(postJson(BASE + "/welcome-messages/set", Map.of("id", id, "welcomeMessages", List.of(image(oldId)))));
        // Moves the expiry to one hour ahead so the renewal run treats this media as about to
        // expire.
        jdbc.update("UPDATE wechat_work_media SET media_expire_time = NOW() + INTERVAL 1 HOUR WHERE media_id = ?", oldId);

        // The renewal is called directly so the test does not depend on any schedule.
        wechatWorkMediaService.renewExpiringMediaIds();

        // The row is looked up by file_path, because renewal changes media_id but keeps the OSS
        // path.
        String newId = jdbc.queryForObject("SELECT media_id FROM wechat_work_media WHERE file_path = ?", String.class,
                media.get("ossPath").asText());
        assertThat(newId).isNotEqualTo(oldId);
        assertThat(wecom.media(newId)).containsEntry("corp_id", corpId).containsEntry("filename", "renew.png");
        // The old id's Redis key now resolves to the new id, so existing references to the old id
        // still work.
        assertThat(redis.opsForValue().get("media_id:" + oldId)).isEqualTo(newId);

        // Welcome messages that stored the old id now return the new one.
        assertThat(ok(call(get(BASE + "/{id}/welcome-messages", id))).get("data").get(0).get("image").get("mediaId").asText())
                .isEqualTo(newId);
    }

    @Test
    void mediaIdIsCachedNoLongerThanItStaysValid() throws Exception {
        String mediaId = ok(call(multipart(BASE + "/upload-media").file(png("day.png"))
                .param("type", "image").param("hospitalId", hospitalId).param("appcode", APP))).get("data").get("mediaId").asText();
        // Leaves one day of validity and removes the cache key, so getValidMediaId has to cache
        // the id again.
        jdbc.update("UPDATE wechat_work_media SET media_expire_time = NOW() + INTERVAL 1 DAY WHERE media_id = ?", mediaId);
        redis.delete("media_id:" + mediaId);

        assertThat(wechatWorkMediaService.getValidMediaId(mediaId, hospitalId, APP)).isEqualTo(mediaId);

        // getExpire returns seconds. A TTL of at most 22 h keeps the cached id from outliving the
        // one day left on the media.
        assertThat(redis.getExpire("media_id:" + mediaId)).isBetween(1L, 22 * 3600L);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    void createAnswersParameterErrors() throws Exception {
        // Six messages exceed the allowed number, a text that is only a space is blank, an image
        // message has no mediaId, and voice is not a welcome type.
        Map<String, Object> tooMany = code("single", "码", "zhangsan");
        tooMany.put("welcomeMessages", List.of(text("1"), text("2"), text("3"), text("4"), text("5"), text("6")));
        Map<String, Object> emptyText = code("single", "码", "zhangsan");
        emptyText.put("welcomeMessages", List.of(text(" ")));
        Map<String, Object> imageWithoutMedia = code("single", "码", "zhangsan");
        imageWithoutMedia.put("welcomeMessages", List.of(Map.of("msgType", "image", "image", Map.of())));
        Map<String, Object> unknownType = code("single", "码", "zhangsan");
        unknownType.put("welcomeMessages", List.of(Map.of("msgType", "voice")));

        // without() blanks one required field. news is not a code type, a single code with a blank
        // user list is rejected, and so is a multi code with no users.
        for (Map<String, Object> bad : List.of(without("name"), without("hospitalId"), without("appcode"), without("type"),
                code("news", "码", "zhangsan"), code("single", "码", " "), code("multi", "码", null),
                tooMany, emptyText, imageWithoutMedia, unknownType)) {
            // as() labels a failure with the offending body.
            assertThat(replyCode(postJson(BASE, bad))).as("%s", bad).isEqualTo(400);
        }
        // A group code without a chat id gets 500, not the 400 the validation cases get.
        assertThat(replyCode(postJson(BASE, code("group", "群码", null)))).isEqualTo(500);
        // None of the rejected bodies created a remote contact way or a local row.
        assertThat(wecom.contactWays(corpId)).isEmpty();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM qr_code WHERE hospital_id = ?", Integer.class, hospitalId)).isZero();
    }

    @Test
    void unknownTagIdsAreNotLinked() throws Exception {
        List<Long> tags = syncedTags();
        Map<String, Object> body = code("single", "码", "zhangsan");
        // At create time an unknown tag id is dropped and only the real tag is linked (tagCount
        // 1). tags/add with only unknown ids answers 500, and a non-numeric id answers 400.
        body.put("tagIds", List.of(tags.get(0), 999_999_999L));
        JsonNode created = ok(postJson(BASE, body)).get("data");

        assertThat(created.get("tagCount").asInt()).isEqualTo(1);
        long id = created.get("id").asLong();
        assertThat(replyCode(postJson(BASE + "/tags/add", Map.of("id", id, "tagIds", List.of(999_999_999L))))).isEqualTo(500);
        assertThat(replyCode(postJson(BASE + "/tags/add", Map.of("id", id, "tagIds", List.of("x"))))).isEqualTo(400);
        assertThat(tagIds(id)).containsExactly(tags.get(0));
    }

    @Test
    void unknownCodeIsReportedByEachJob() throws Exception {
        // An id no test creates, so every job below meets a missing code.
        long unknown = 999_999_999L;
        assertThat(replyCode(call(get(BASE + "/{id}", unknown)))).isEqualTo(404);
        assertThat(replyCode(postJson(BASE + "/update", Map.of("id", unknown, "name", "x")))).isEqualTo(500);
        assertThat(replyCode(postJson(BASE + "/status", Map.of("id", unknown, "status", 0)))).isEqualTo(500);
        assertThat(replyCode(postJson(BASE + "/delete", Map.of("id", unknown)))).isEqualTo(500);
        assertThat(replyCode(postJson(BASE + "/tags/add", Map.of("id", unknown, "tagIds", List.of(1))))).isEqualTo(500);
        assertThat(replyCode(postJson(BASE + "/welcome-messages/set", Map.of("id", unknown, "welcomeMessages", List.of(text("x")))))).isEqualTo(500);
        assertThat(replyCode(postJson(BASE + "/" + unknown + "/repair-welcome", Map.of()))).isEqualTo(500);
        // Downloading an unknown code still returns HTTP 200, with no content type but a non-empty
        // body.
        MockHttpServletResponse download = call(get(BASE + "/{id}/download", unknown));
        assertThat(download.getContentType()).isNull();
        assertThat(download.getContentAsByteArray()).isNotEmpty();
        // The tags of an unknown code come back as an empty list with code 200.
        assertThat(ok(call(get(BASE + "/{id}/tags", unknown))).get("data")).isEmpty();
        assertThat(replyCode(postJson(BASE + "/batch-delete", Map.of("ids", List.of(unknown))))).isEqualTo(500);
    }

    @Test
    void mediaUploadsKeepTypeAndSizeLimits() throws Exception {
        // Each case lists the upload type, the file, and the exact message expected.
        Object[][] cases = {
                {"image", new MockMultipartFile("file", "a.txt", "text/plain", "text".getBytes()), "图片格式不支持，仅支持jpg、jpeg、png、gif"},
                {"image", new MockMultipartFile("file", "big.png", "image/png", new byte[10 * 1024 * 1024 + 1]), "图片文件大小不能超过10MB"},
                {"file", new MockMultipartFile("file", "a.exe", "application/octet-stream", "x".getBytes()), "文件格式不支持"},
                {"video", new MockMultipartFile("file", "a.png", "image/png", PNG), "视频格式不支持，仅支持mp4、avi、mov"},
                {"voice", new MockMultipartFile("file", "a.amr", "audio/amr", PNG), "不支持的媒体类型: voice"},
                {"image", new MockMultipartFile("file", "a.png", "image/png", new byte[0]), "文件不能为空"}};
        for (Object[] c : cases) {
            // No hospital or appcode is sent, and every case must answer code 400 with its
            // message.
            JsonNode reply = body(call(multipart(BASE + "/upload-media").file((MockMultipartFile) c[1]).param("type", (String) c[0])));
            assertThat(reply.get("code").asInt()).isEqualTo(400);
            assertThat(reply.get("message").asText()).isEqualTo(c[2]);
        }
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM wechat_work_media WHERE hospital_id = ?", Integer.class, hospitalId)).isZero();
    }

    @Test
    void configWithCodesOfItsCorpIsNotDeleted() throws Exception {
        // The config is created first, and the code created next points at this corp.
        long configId = config();
        create(code("single", "码", "zhangsan"));

        JsonNode reply = body(call(delete("/api/scrm/wechat-configs/{id}", configId)));

        assertThat(reply.get("code").asInt()).isEqualTo(400);
        // The refusal message starts with the number of codes linked to the config, here 1, and
        // the config row stays in place.
        assertThat(reply.get("message").asText()).startsWith("该配置关联了 1 个活码");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM wechat_work_configs WHERE id = ?", Integer.class, configId)).isEqualTo(1);
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, Object> code(String type, String name, String users) {
        // A mutable HashMap, because Map.of rejects both later puts and a null userIdList.
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("hospitalId", hospitalId);
        body.put("appcode", APP);
        body.put("type", type);
        body.put("userIdList", users);
        return body;
    }

    private Map<String, Object> groupCode(String name) {
        // A group code has no members, and its chat id is derived from the hospital so joinWay
        // checks can predict it.
        Map<String, Object> body = code("group", name, null);
        body.put("groupChatId", "wrchat-" + hospitalId);
        return body;
    }

    private Map<String, Object> without(String key) {
        Map<String, Object> body = code("single", "码", "zhangsan");
        // type gets null, while the others get a single space, so blank strings are expected to
        // count as missing.
        body.put(key, key.equals("type") ? null : " ");
        return body;
    }

    private static Map<String, Object> text(String content) {
        return Map.of("msgType", "text", "text", Map.of("content", content));
    }

    /**
     * The request uses camelCase mediaId, whereas the remote conclusion carries media_id.
     */
    private static Map<String, Object> image(String mediaId) {
        return Map.of("msgType", "image", "image", Map.of("mediaId", mediaId));
    }

    private static MockMultipartFile png(String name) {
        return new MockMultipartFile("file", name, "image/png", PNG);
    }

    private long create(Map<String, Object> body) throws Exception {
        // Goes through ok, so a create that fails turns into a test failure right here.
        return ok(postJson(BASE, body)).get("data").get("id").asLong();
    }

    /** Local tags of the stand-in's contacts, pulled by the contact sync; ids in ascending order */
    private List<Long> syncedTags() throws Exception {
        // The contact sync pulls the tags. At least three are required because callers use
        // tags.get(2).
        ok(postJson("/api/scrm/external-contacts/sync", Map.of("hospitalId", hospitalId, "appcode", APP)));
        List<Long> tags = jdbc.queryForList("SELECT id FROM user_tag WHERE hospital_id = ? AND appcode = ? AND status = 1 ORDER BY id",
                Long.class, hospitalId, APP);
        assertThat(tags).hasSizeGreaterThanOrEqualTo(3);
        return tags;
    }

    /** This hospital's WeChat Work config with the corp's own secret as contact secret; returns its id */
    private long config() throws Exception {
        // The corp's own secret from the wecom helper serves as the contact secret.
        return ok(postJson("/api/scrm/wechat-configs", Map.of("hospitalId", hospitalId, "appcode", APP, "configName", "企微-" + hospitalId,
                "corpId", corpId, "contactSecret", wecom.secret(corpId)))).get("data").get("id").asLong();
    }

    /** Runs a job that uses the first active config of all hospitals with this hospital's config as the only active one */
    private <T> T onlyThisConfigActive(Job<T> job) throws Exception {
        // The new config stays active afterwards. Only the configs disabled here are turned back
        // on, in the finally block, even when the job throws.
        long own = config();
        List<Long> others = jdbc.queryForList("SELECT id FROM wechat_work_configs WHERE config_status = '生效' AND id <> ?", Long.class, own);
        others.forEach(id -> jdbc.update("UPDATE wechat_work_configs SET config_status = '停用' WHERE id = ?", id));
        try {
            return job.run();
        } finally {
            others.forEach(id -> jdbc.update("UPDATE wechat_work_configs SET config_status = '生效' WHERE id = ?", id));
        }
    }

    /**
     * Lets the job throw checked exceptions, which Supplier does not allow.
     */
    private interface Job<T> {
        T run() throws Exception;
    }

    private String configId(long id) {
        return jdbc.queryForObject("SELECT wechat_config_id FROM qr_code WHERE id = ?", String.class, id);
    }

    private Map<String, Object> contactWay(long id) {
        String configId = configId(id);
        // orElseThrow fails the test if no remote record carries the code's config id.
        return wecom.contactWays(corpId).stream().filter(w -> configId.equals(w.get("config_id"))).findFirst().orElseThrow();
    }

    private Map<String, Object> joinWay(long id) {
        String configId = configId(id);
        return wecom.joinWays(corpId).stream().filter(w -> configId.equals(w.get("config_id"))).findFirst().orElseThrow();
    }

    private JsonNode page(String... filter) throws Exception {
        // The list is queried with hospitalId only, and the paired filters are added the same way
        // as in getWith.
        MockHttpServletRequestBuilder req = get(BASE).param("hospitalId", hospitalId);
        for (int i = 0; i < filter.length; i += 2) {
            req.param(filter[i], filter[i + 1]);
        }
        return ok(call(req)).get("data");
    }

    private static List<Long> ids(JsonNode page) {
        List<Long> ids = new ArrayList<>();
        page.get("list").forEach(c -> ids.add(c.get("id").asLong()));
        return ids;
    }

    private List<Long> tagIds(long id) throws Exception {
        List<Long> ids = new ArrayList<>();
        ok(call(get(BASE + "/{id}/tags", id))).get("data").forEach(t -> ids.add(t.get("id").asLong()));
        return ids;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes stops at the end of the current entry, so each entry is read in full
            // before moving on.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    private MockHttpServletResponse postJson(String path, Object body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    private MockHttpServletResponse call(MockHttpServletRequestBuilder req) throws Exception {
        return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse();
    }

    private static JsonNode body(MockHttpServletResponse response) throws Exception {
        // MockHttpServletResponse decodes as ISO-8859-1 unless told otherwise, which would garble
        // the Chinese messages.
        response.setCharacterEncoding("UTF-8");
        return JSON.readTree(response.getContentAsString());
    }

    private static int replyCode(MockHttpServletResponse response) throws Exception {
        return body(response).get("code").asInt();
    }

    /** The reply body, which must be a success */
    private static JsonNode ok(MockHttpServletResponse response) throws Exception {
        JsonNode body = body(response);
        // On failure, the whole reply is shown alongside the mismatched code.
        assertThat(body.get("code").asInt()).as(body.toString()).isEqualTo(200);
        return body;
    }
}
