/*
 * Drives the external contact endpoints through MockMvc and checks each outcome three ways: the
 * JSON reply, direct SQL on external_contact, user_tag and contact_tag_relation, and the state of
 * the wecom stub for the hospital's corp. Before each test a new hospital is bound to a new copy
 * of the example corp, so every count filtered by hospital_id sees only that test's rows. Most
 * tests first call sync(), which pulls the corp's customers and tags into the database. The
 * wechatOnly helper changes the stub without notifying the service, so the service sees that
 * change only on its next pull.
 */
package com.tormeria.scrm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tormeria.scrm.domain.dto.TagGroupDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.service.TagGroupService;
import com.tormeria.scrm.service.TagService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Customers and their tags through /api/scrm/external-contacts against the WeChat Work stand-in; the tag and tag
 * group services, which no route serves, directly
 */
class ExternalContactJobsTest extends IntegrationTestBase {

    private static final String APP = "YCRMYY";
    private static final String BASE = "/api/scrm/external-contacts";
    /**
     * One mapper serves both directions: send serialises request bodies with it, and create reads
     * the contactId out of the reply with it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private TagService tagService;
    @Autowired
    private TagGroupService tagGroupService;

    /**
     * Both fields are reassigned before every test; corpId is the copied corp that the stub is
     * queried with, never the example corp itself.
     */
    private String hospitalId;
    private String corpId;

    /**
     * Runs before each test, so no test sees customers, tags or counts left behind by another
     * test.
     */
    @BeforeEach
    void hospital() throws Exception {
        hospitalId = newHospitalId();
        corpId = authorizeHospital(hospitalId, APP);
    }

    /**
     * Uses the example data after a full pull: three customer rows, with 陈先生 tagged
     * etexampletag001 and etexampletag003, and 林女士 tagged etexampletag002.
     */
    @Test
    void findCustomers() throws Exception {
        sync();
        long chen = contactId("wmexamplecust0001");

        // A page size of 2 against 3 matching rows shows that total counts every match while the
        // list holds only one page.
        mvc.perform(get(BASE).param("hospitalId", hospitalId).param("appcode", APP).param("pageSize", "2"))
                .andExpect(jsonPath("$.data.total").value(3))
                .andExpect(jsonPath("$.data.list.length()").value(2));
        list("keyword", "陈").andExpect(jsonPath("$.data.list[*].name").value(containsInAnyOrder("陈先生")));
        // The tag filter takes the local user_tag id, not the WeChat tag id, so the id is looked
        // up first; only 林女士 carries etexampletag002.
        list("tagId", String.valueOf(tagId("etexampletag002")))
                .andExpect(jsonPath("$.data.list[*].name").value(containsInAnyOrder("林女士")));
        list("source", "其他方式(0)").andExpect(jsonPath("$.data.list[*].name").value(containsInAnyOrder("林女士")));
        // Of the pulled customers, only 林女士 has a creation date inside 2024-06-02 to 2024-06-03;
        // the statistics test relies on the same date.
        mvc.perform(get(BASE).param("hospitalId", hospitalId).param("appcode", APP)
                        .param("startDate", "2024-06-02").param("endDate", "2024-06-03"))
                .andExpect(jsonPath("$.data.list[*].name").value(containsInAnyOrder("林女士")));

        // The tags are returned only because includeTags is true; 陈先生's two relations show up as
        // their WeChat tag ids.
        mvc.perform(get(BASE + "/detail").param("id", String.valueOf(chen)).param("includeTags", "true"))
                .andExpect(jsonPath("$.data.remark").value("陈先生-复诊"))
                .andExpect(jsonPath("$.data.tags[*].wechatTagId").value(containsInAnyOrder("etexampletag001", "etexampletag003")));
        mvc.perform(get(BASE + "/by-external-user-id").param("externalUserId", "wmexamplecust0001")
                        .param("hospitalId", hospitalId).param("appcode", APP))
                .andExpect(jsonPath("$.data.id").value(chen))
                .andExpect(jsonPath("$.data.followUserId").value("zhangsan"));
        // wangwu follows only 周先生 after a plain pull, even though he also follows
        // wmexamplecust0001 in the corp data, which the follow-user test further down depends on.
        mvc.perform(get(BASE + "/by-follow-user").param("followUserId", "wangwu")
                        .param("hospitalId", hospitalId).param("appcode", APP))
                .andExpect(jsonPath("$.data[*].name").value(containsInAnyOrder("周先生")));
        // Without sourceId both customers added by an employee match; adding sourceId 1 narrows
        // this to 陈先生, whose source_id is 1.
        mvc.perform(get(BASE + "/by-source").param("source", "员工主动添加").param("hospitalId", hospitalId).param("appcode", APP))
                .andExpect(jsonPath("$.data[*].name").value(containsInAnyOrder("陈先生", "周先生")));
        mvc.perform(get(BASE + "/by-source").param("source", "员工主动添加").param("sourceId", "1")
                        .param("hospitalId", hospitalId).param("appcode", APP))
                .andExpect(jsonPath("$.data[*].name").value(containsInAnyOrder("陈先生")));
        // An unknown id is reported as 404 in the body's code field rather than through the HTTP
        // status.
        mvc.perform(get(BASE + "/detail").param("id", "-1")).andExpect(jsonPath("$.code").value(404));
    }

    /**
     * Covers a contact that never came from WeChat Work: it is created, edited, switched off, then
     * deleted alone and in a batch.
     */
    @Test
    void keepCustomerRecordsByHand() throws Exception {
        long id = create(Map.of("name", "手工客户", "externalUserId", "wmhand0001", "followUserId", "zhangsan"));
        // A new contact starts with status 1 and an interaction_count of 0.
        assertThat(row(id)).containsEntry("status", 1).containsEntry("interaction_count", 0);

        send(post(BASE + "/update"), Map.of("id", id, "name", "改名客户", "remark", "备注"))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(row(id)).containsEntry("name", "改名客户").containsEntry("remark", "备注");
        send(patch(BASE + "/{id}/status", id), Map.of("status", 0)).andExpect(jsonPath("$.code").value(200));
        assertThat(row(id)).containsEntry("status", 0);

        long a = create(Map.of("name", "甲"));
        long b = create(Map.of("name", "乙"));
        // The batch delete takes a bare JSON array of ids; a deleteCount of 2 means both rows were
        // removed.
        send(delete(BASE + "/batch"), List.of(a, b)).andExpect(jsonPath("$.data.deleteCount").value(2));
        mvc.perform(delete(BASE + "/{id}", id)).andExpect(jsonPath("$.code").value(200));
        // Zero rows remain because all three contacts made in this test have now been deleted.
        assertThat(count("external_contact", "hospital_id = ?", hospitalId)).isZero();
    }

    @Test
    void createAndEditChecks() throws Exception {
        send(post(BASE), Map.of("hospitalId", hospitalId, "appcode", APP))
                .andExpect(jsonPath("$.code").value(400)).andExpect(jsonPath("$.message").value("联系人姓名不能为空"));
        send(post(BASE), Map.of("name", "无应用", "hospitalId", hospitalId))
                .andExpect(jsonPath("$.code").value(400)).andExpect(jsonPath("$.message").value("医院ID和应用编码不能为空"));

        // These steps show that a duplicate is judged on the external user id together with the
        // follow user: with no follow user the id alone clashes, with the same follow user the
        // pair clashes, and a different follow user is accepted as a second row.
        create(Map.of("name", "客户", "externalUserId", "wmdup0001", "followUserId", "zhangsan"));
        send(post(BASE), body(Map.of("name", "重复", "externalUserId", "wmdup0001")))
                .andExpect(jsonPath("$.message").value("企业微信联系人ID已存在"));
        send(post(BASE), body(Map.of("name", "重复", "externalUserId", "wmdup0001", "followUserId", "zhangsan")))
                .andExpect(jsonPath("$.message").value("该外部联系人已被此员工添加"));
        create(Map.of("name", "另一跟进人", "externalUserId", "wmdup0001", "followUserId", "lisi"));
        assertThat(count("external_contact", "hospital_id = ?", hospitalId)).isEqualTo(2);

        mvc.perform(delete(BASE + "/{id}", -1)).andExpect(jsonPath("$.message").value("联系人不存在"));
        send(post(BASE + "/update"), Map.of("id", -1, "name", "无"))
                .andExpect(jsonPath("$.code").value(400)).andExpect(jsonPath("$.message").value("联系人不存在"));
        // The body has no status field, and that request is answered with 400.
        send(patch(BASE + "/{id}/status", 1), Map.of()).andExpect(jsonPath("$.code").value(400));
    }

    /**
     * 周先生 has no tags after the pull, so each step can be checked exactly: set-tags adds one
     * relation and pushes the tag under wangwu's follow, and remove-tags with the same request
     * undoes both.
     */
    @Test
    void tagCustomers() throws Exception {
        sync();
        long zhou = contactId("wmexamplecust0003");
        long tag = tagId("etexampletag002");
        Map<String, Object> request = Map.of("hospitalId", hospitalId, "appcode", APP, "contactIds", List.of(zhou),
                "tagIds", List.of(tag));

        send(post(BASE + "/set-tags"), request)
                .andExpect(jsonPath("$.data.successCount").value(1))
                .andExpect(jsonPath("$.data.wechatSyncResult.success").value(true));
        assertThat(count("contact_tag_relation", "contact_id = ? AND tag_id = ?", zhou, tag)).isEqualTo(1);
        assertThat(wecom.followTags(corpId, "wmexamplecust0003", "wangwu")).containsExactly("etexampletag002");

        send(post(BASE + "/remove-tags"), request)
                .andExpect(jsonPath("$.data.successCount").value(1))
                .andExpect(jsonPath("$.data.wechatSyncResult.success").value(true));
        assertThat(count("contact_tag_relation", "contact_id = ?", zhou)).isZero();
        assertThat(wecom.followTags(corpId, "wmexamplecust0003", "wangwu")).isEmpty();
    }

    /**
     * The request names a different, unbound hospital, so 陈先生 is refused: he is listed in
     * failContactIds, and his two relations and his two WeChat tags stay as they were.
     */
    @Test
    void setTagsTouchesOnlyTheHospitalsOwnCustomers() throws Exception {
        sync();
        long chen = contactId("wmexamplecust0001");
        send(post(BASE + "/set-tags"), Map.of("hospitalId", newHospitalId(), "appcode", APP,
                        "contactIds", List.of(chen), "tagIds", List.of(tagId("etexampletag002"))))
                .andExpect(jsonPath("$.data.successCount").value(0))
                .andExpect(jsonPath("$.data.failContactIds[0]").value(chen));
        assertThat(count("contact_tag_relation", "contact_id = ?", chen)).isEqualTo(2);
        assertThat(wecom.followTags(corpId, "wmexamplecust0001", "zhangsan"))
                .containsExactlyInAnyOrder("etexampletag001", "etexampletag003");

        // An empty tagIds list is rejected with 400 instead of counting as zero successes.
        send(post(BASE + "/set-tags"), Map.of("hospitalId", hospitalId, "appcode", APP, "contactIds", List.of(chen),
                        "tagIds", List.of()))
                .andExpect(jsonPath("$.code").value(400));
    }

    /**
     * The tag and the group are created and renamed through the services directly; the update DTOs
     * carry only an id and a new name, and the new names are then expected in the stub's corp tag
     * list.
     */
    @Test
    @SuppressWarnings("unchecked")
    void renamingATagOrGroupWithoutTheSyncFlagIsSavedReportedAndPushed() {
        UserTagDTO tag = new UserTagDTO();
        tag.setHospitalId(hospitalId);
        tag.setAppcode(APP);
        tag.setName("VIP");
        tag.setCategory("客户等级");
        Long tagId = (Long) tagService.createTag(tag).get("tagId");
        TagGroupDTO group = new TagGroupDTO();
        group.setHospitalId(hospitalId);
        group.setAppcode(APP);
        group.setName("会员等级");
        Long groupId = (Long) tagGroupService.createTagGroup(group).get("groupId");

        UserTagDTO tagName = new UserTagDTO();
        tagName.setId(tagId);
        tagName.setName("VIP客户");
        assertThat(tagService.updateTag(tagName)).isTrue();
        TagGroupDTO groupName = new TagGroupDTO();
        groupName.setId(groupId);
        groupName.setName("会员级别");
        assertThat(tagGroupService.updateTagGroup(groupName)).isTrue();

        // corpTags returns groups as maps whose tag entry is a list of maps, which is why the
        // unchecked cast is needed.
        List<Map<String, Object>> groups = wecom.corpTags(corpId);
        assertThat(groups).extracting(g -> g.get("group_name")).contains("会员级别");
        assertThat(groups).flatExtracting(g -> (List<Map<String, Object>>) g.get("tag")).extracting(t -> t.get("name"))
                .contains("VIP客户");
    }

    @Test
    void pullCustomersFromWechatWork() throws Exception {
        // The stub's tag count is taken first, so the last assertion can show that the pushes and
        // pulls in between added no tags to WeChat Work.
        int wechatTags = wechatTagCount();
        // The reply reports 4 synced, yet the hospital holds 3 contact rows afterwards, as the
        // count check further down shows.
        send(post(BASE + "/sync"), Map.of("hospitalId", hospitalId, "appcode", APP))
                .andExpect(jsonPath("$.data.totalSynced").value(4))
                .andExpect(jsonPath("$.data.successCount").value(4));
        long chen = contactId("wmexamplecust0001");
        long lin = contactId("wmexamplecust0002");
        assertThat(row(chen)).containsEntry("name", "陈先生").containsEntry("follow_user_id", "zhangsan")
                .containsEntry("source", "员工主动添加").containsEntry("source_id", "1");
        assertThat(wechatTagIdsOf(chen)).containsExactlyInAnyOrder("etexampletag001", "etexampletag003");

        // The name is changed only in the database, so the single pull that follows has to
        // overwrite it with the name from WeChat Work.
        jdbc.update("UPDATE external_contact SET name = '旧名' WHERE id = ?", lin);
        Map<String, Object> one = Map.of("hospitalId", hospitalId, "appcode", APP, "externalUserId", "wmexamplecust0002");
        send(post(BASE + "/sync-from-wechat"), one).andExpect(jsonPath("$.code").value(200));
        assertThat(row(lin)).containsEntry("name", "林女士");
        send(post(BASE + "/test-sync-fix"), one).andExpect(jsonPath("$.code").value(200));
        mvc.perform(post(BASE + "/{id}/sync-to-wechat", contactId("wmexamplecust0003")))
                .andExpect(jsonPath("$.code").value(200));
        send(post(BASE + "/batch-sync-tags"), Map.of("hospitalId", hospitalId, "appcode", APP, "contactIds", List.of(chen, lin)))
                .andExpect(jsonPath("$.data.successCount").value(2));

        // A second full pull must change nothing: still 3 rows, each of the corp's three tags
        // stored once, 陈先生's relations unchanged and the stub's tag count back where it started.
        sync();
        assertThat(count("external_contact", "hospital_id = ?", hospitalId)).isEqualTo(3);
        assertThat(jdbc.queryForList("SELECT wechat_tag_id FROM user_tag WHERE hospital_id = ?", String.class, hospitalId))
                .containsExactlyInAnyOrder("etexampletag001", "etexampletag002", "etexampletag003");
        assertThat(wechatTagIdsOf(chen)).containsExactlyInAnyOrder("etexampletag001", "etexampletag003");
        assertThat(wechatTagCount()).isEqualTo(wechatTags);
    }

    @Test
    void aFollowUserWithoutARowGetsItsOwnRowOnPull() throws Exception {
        sync();
        // The id is read while wmexamplecust0001 still has one row; after the pull there are two
        // rows for it, and contactId would fail.
        long zhangsan = contactId("wmexamplecust0001");
        // zhangsan removes and adds the customer again, so wangwu comes first in externalcontact/get
        wechatOnly("del_follow_user", Map.of("userid", "zhangsan", "external_userid", "wmexamplecust0001"));
        wechatOnly("add_external_contact", Map.of("userid", "zhangsan", "external_userid", "wmexamplecust0001", "welcome", false));
        send(post(BASE + "/sync-from-wechat"), Map.of("hospitalId", hospitalId, "appcode", APP, "externalUserId", "wmexamplecust0001"))
                .andExpect(jsonPath("$.code").value(200));

        // The existing row keeps zhangsan, and wangwu, who had no row, gets a new one.
        assertThat(row(zhangsan)).containsEntry("follow_user_id", "zhangsan");
        assertThat(jdbc.queryForList("SELECT follow_user_id FROM external_contact WHERE hospital_id = ? AND external_user_id = ?",
                String.class, hospitalId, "wmexamplecust0001")).containsExactlyInAnyOrder("zhangsan", "wangwu");
    }

    @Test
    void tagsAllRemovedInWechatWorkAreRemovedOnPull() throws Exception {
        sync();
        long lin = contactId("wmexamplecust0002");
        assertThat(wechatTagIdsOf(lin)).containsExactly("etexampletag002");
        // The tags are emptied only in the stub; after the pull, an empty tag list in WeChat Work
        // has to remove 林女士's local relations.
        wechatOnly("edit_external_contact", Map.of("userid", "lisi", "external_userid", "wmexamplecust0002", "tags", List.of()));
        send(post(BASE + "/sync-from-wechat"), Map.of("hospitalId", hospitalId, "appcode", APP, "externalUserId", "wmexamplecust0002"))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(wechatTagIdsOf(lin)).isEmpty();
    }

    @Test
    void sourceAndSourceIdComeFromAddWayAndState() throws Exception {
        // add_way 1 with a state holding qrcode_42 has to give the 员工主动添加 source with source_id
        // 42, while add_way 3 gives 名片分享 and no source_id.
        addWechatContact("wmqr0001", 1, "usageLimit=5&qrcode_42");
        addWechatContact("wmcard0001", 3, "temp_1717200000000");
        for (String ext : List.of("wmqr0001", "wmcard0001")) {
            send(post(BASE + "/sync-from-wechat"), Map.of("hospitalId", hospitalId, "appcode", APP, "externalUserId", ext))
                    .andExpect(jsonPath("$.code").value(200));
        }
        assertThat(row(contactId("wmqr0001"))).containsEntry("source", "员工主动添加").containsEntry("source_id", "42");
        assertThat(row(contactId("wmcard0001"))).containsEntry("source", "名片分享").containsEntry("source_id", null);
    }

    @Test
    void pullErrors() throws Exception {
        // A hospital that was never authorised has no WeChat Work config, so the full pull stops
        // with 400 before contacting the stub.
        send(post(BASE + "/sync"), Map.of("hospitalId", newHospitalId(), "appcode", APP))
                .andExpect(jsonPath("$.code").value(400)).andExpect(jsonPath("$.message").value("未找到企业微信配置"));
        // The stub's error for an unknown external user surfaces in the message, so only a
        // fragment of it is matched.
        send(post(BASE + "/sync-from-wechat"), Map.of("hospitalId", hospitalId, "appcode", APP, "externalUserId", "wmnobody"))
                .andExpect(jsonPath("$.code").value(400)).andExpect(jsonPath("$.message").value(containsString("not external contact")));
        long hand = create(Map.of("name", "手工客户"));
        mvc.perform(post(BASE + "/{id}/sync-to-wechat", hand))
                .andExpect(jsonPath("$.message").value("联系人未关联企业微信ID，无法同步"));
        // In a batch the unlinked contact is counted in failCount, while an empty id list is
        // rejected outright with 400.
        send(post(BASE + "/batch-sync-tags"), Map.of("hospitalId", hospitalId, "appcode", APP, "contactIds", List.of(hand)))
                .andExpect(jsonPath("$.data.failCount").value(1));
        send(post(BASE + "/batch-sync-tags"), Map.of("hospitalId", hospitalId, "appcode", APP, "contactIds", List.of()))
                .andExpect(jsonPath("$.code").value(400));
    }

    /**
     * Four contacts in all: three pulled, which stay 未跟进, plus one made by hand with two
     * interactions, marked 已跟进 and followed by zhangsan.
     */
    @Test
    void statistics() throws Exception {
        sync();
        // With interactionCount 2 this is the one contact counted as active.
        create(Map.of("name", "活跃客户", "interactionCount", 2, "followStatus", "已跟进", "followUserId", "zhangsan"));

        mvc.perform(get(BASE + "/statistics").param("hospitalId", hospitalId))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.totalContacts").value(4))
                .andExpect(jsonPath("$.data.activeContacts").value(1))
                .andExpect(jsonPath("$.data.sourceStatistics['员工主动添加']").value(2));
        // The counts come from the pulled sources (陈先生 and 周先生, then 林女士), and the hand-made
        // contact has no source, so it falls under 未知.
        mvc.perform(get(BASE + "/source-statistics").param("hospitalId", hospitalId).param("appcode", APP))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data['员工主动添加']").value(2))
                .andExpect(jsonPath("$.data['其他方式(0)']").value(1))
                .andExpect(jsonPath("$.data['未知']").value(1));
        mvc.perform(get(BASE + "/follow-statistics").param("hospitalId", hospitalId).param("appcode", APP))
                .andExpect(jsonPath("$.data['未跟进']").value(3))
                .andExpect(jsonPath("$.data['已跟进']").value(1));
        // Filtering by zhangsan leaves 陈先生 (未跟进) and the hand-made contact (已跟进).
        mvc.perform(get(BASE + "/follow-statistics").param("hospitalId", hospitalId).param("appcode", APP)
                        .param("followUserId", "zhangsan"))
                .andExpect(jsonPath("$.data['未跟进']").value(1))
                .andExpect(jsonPath("$.data['已跟进']").value(1));
    }

    /**
     * The hand-made contact is created at test time, outside the 2024 range, so in range only 林女士
     * is left.
     */
    @Test
    void statisticsHonourTheDateRange() throws Exception {
        sync();
        create(Map.of("name", "手工客户"));

        // totalContacts stays at 4 whatever the range, while newContacts and both breakdowns count
        // only contacts created inside it.
        mvc.perform(get(BASE + "/statistics").param("hospitalId", hospitalId)
                        .param("startDate", "2024-06-02").param("endDate", "2024-06-03"))
                .andExpect(jsonPath("$.data.totalContacts").value(4))
                .andExpect(jsonPath("$.data.newContacts").value(1))
                .andExpect(jsonPath("$.data.sourceStatistics['其他方式(0)']").value(1))
                .andExpect(jsonPath("$.data.sourceStatistics['员工主动添加']").doesNotExist())
                .andExpect(jsonPath("$.data.followStatistics['未跟进']").value(1));
        // A range with no contacts yields an empty map, not keys with zero counts.
        mvc.perform(get(BASE + "/source-statistics").param("hospitalId", hospitalId).param("appcode", APP)
                        .param("startDate", "2030-01-01").param("endDate", "2030-12-31"))
                .andExpect(jsonPath("$.data").isEmpty());
        mvc.perform(get(BASE + "/follow-statistics").param("hospitalId", hospitalId).param("appcode", APP)
                        .param("startDate", "2030-01-01").param("endDate", "2030-12-31"))
                .andExpect(jsonPath("$.data").isEmpty());
    }

    /**
     * Each logged interaction raises interaction_count by one and sets last_interaction_time; a
     * request without interactionType is rejected.
     */
    @Test
    void logAnInteraction() throws Exception {
        long id = create(Map.of("name", "互动客户"));
        for (int i = 0; i < 2; i++) {
            send(post(BASE + "/{id}/interaction", id), Map.of("interactionType", "电话", "content", "复诊提醒"))
                    .andExpect(jsonPath("$.code").value(200));
        }
        assertThat(row(id)).containsEntry("interaction_count", 2);
        assertThat(row(id).get("last_interaction_time")).isNotNull();
        send(post(BASE + "/{id}/interaction", id), Map.of("content", "无类型"))
                .andExpect(jsonPath("$.code").value(400));
    }

    /**
     * Asserting code 200 here means a failed pull shows up at once, not later as a missing row in
     * a lookup.
     */
    private void sync() throws Exception {
        send(post(BASE + "/sync"), Map.of("hospitalId", hospitalId, "appcode", APP)).andExpect(jsonPath("$.code").value(200));
    }

    /** Adds the contact to the stand-in only */
    private void addWechatContact(String externalUserId, int addWay, String state) throws Exception {
        wechatOnly("add_external_contact", Map.of("userid", "lisi", "external_userid", externalUserId,
                "name", "客户" + externalUserId, "add_way", addWay, "state", state, "welcome", false));
    }

    /** Plays the event on the stand-in only: the push goes to a path the service does not serve */
    private void wechatOnly(String event, Map<String, Object> fields) throws Exception {
        // The map is copied because callers pass Map.of results, which are immutable and would
        // throw on put.
        Map<String, Object> spec = new HashMap<>(fields);
        spec.put("url", "http://127.0.0.1:" + port + "/none");
        wecom.push(event, corpId, spec);
    }

    private ResultActions list(String param, String value) throws Exception {
        return mvc.perform(get(BASE).param("hospitalId", hospitalId).param("appcode", APP).param(param, value));
    }

    /**
     * putIfAbsent fills in this test's hospital and app unless the caller set them; the copy is
     * needed because Map.of maps cannot be changed.
     */
    private Map<String, Object> body(Map<String, Object> fields) {
        Map<String, Object> b = new HashMap<>(fields);
        b.putIfAbsent("hospitalId", hospitalId);
        b.putIfAbsent("appcode", APP);
        return b;
    }

    /**
     * Asserts success, then reads data.contactId; Jackson's path().asLong() gives 0 when that
     * field is absent.
     */
    private long create(Map<String, Object> fields) throws Exception {
        String reply = send(post(BASE), body(fields)).andExpect(jsonPath("$.code").value(200))
                .andReturn().getResponse().getContentAsString();
        return JSON.readTree(reply).path("data").path("contactId").asLong();
    }

    /**
     * Any object is serialised as the body, including a bare List for the batch delete.
     */
    private ResultActions send(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
    }

    /**
     * queryForObject throws unless exactly one row matches, so call this only while the external
     * user has a single row in the hospital.
     */
    private long contactId(String externalUserId) {
        return jdbc.queryForObject("SELECT id FROM external_contact WHERE hospital_id = ? AND external_user_id = ?",
                Long.class, hospitalId, externalUserId);
    }

    /**
     * Maps a WeChat tag id to this hospital's user_tag id; every copied corp reuses the same
     * WeChat tag ids.
     */
    private long tagId(String wechatTagId) {
        return jdbc.queryForObject("SELECT id FROM user_tag WHERE hospital_id = ? AND wechat_tag_id = ?",
                Long.class, hospitalId, wechatTagId);
    }

    /**
     * The map is keyed by column name, which is why assertions use snake_case names such as
     * interaction_count.
     */
    private Map<String, Object> row(long id) {
        return jdbc.queryForMap("SELECT * FROM external_contact WHERE id = ?", id);
    }

    /**
     * The table and where text are placed into the SQL as given, and only args are bound as
     * parameters.
     */
    private int count(String table, String where, Object... args) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + where, Integer.class, args);
    }

    /**
     * Joins each relation to its tag, so assertions compare WeChat tag ids rather than local ids,
     * which differ per hospital.
     */
    private List<String> wechatTagIdsOf(long contactId) {
        return jdbc.queryForList("SELECT t.wechat_tag_id FROM contact_tag_relation r JOIN user_tag t ON t.id = r.tag_id"
                + " WHERE r.contact_id = ?", String.class, contactId);
    }

    /**
     * Adds up the sizes of the tag lists of all groups in the stub's corp tag list.
     */
    private int wechatTagCount() {
        return wecom.corpTags(corpId).stream().mapToInt(g -> ((List<?>) g.get("tag")).size()).sum();
    }
}
