/*
 * Integration tests that drive the member and department endpoints through MockMvc and then check
 * both the JSON replies and the rows stored in the database. Most read-only tests share one
 * hospital, which syncedHospital authorises and member-syncs once and keeps in a static field.
 * Tests that write, or that need an empty start, authorise their own fresh hospital so the shared
 * data stays as the other tests expect. Helpers build the requests: memberSync and departmentSync
 * post a sync, getWith adds hospital and appcode plus paired extra parameters, and rowId turns a
 * business key into the local primary key that the id-based endpoints take.
 */
package com.tormeria.scrm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.service.WechatWorkMemberService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Members and departments synced from the example corp (departments 1-4, members zhangsan, lisi, wangwu, zhaoliu).
 */
class MemberDepartmentJobsTest extends IntegrationTestBase {

    /**
     * The appcode sent with every request and used to authorise each hospital; all expected counts
     * depend on the directory data behind it.
     */
    private static final String APP = "YCRMYY";

    /**
     * Only customerListKeepsTheFollowUserFilter uses this, to call getCustomerList directly
     * instead of over HTTP.
     */
    @Autowired
    private WechatWorkMemberService wechatWorkMemberService;

    /** A hospital authorised and member-synced once, shared by the read-only tests */
    private static String synced;

    /**
     * Lazily creates the shared hospital. The field is static because JUnit by default builds a
     * new test instance for each method, so an instance field would re-sync every time. Callers
     * must not change its members or departments.
     */
    private String syncedHospital() throws Exception {
        if (synced == null) {
            String hospitalId = newHospitalId();
            authorizeHospital(hospitalId, APP);
            // synced is assigned only after the sync's expectation passes, so a failed first sync
            // leaves it null and the next caller tries again.
            memberSync("/api/wework/user/sync", hospitalId).andExpect(jsonPath("$.success").value(5));
            synced = hospitalId;
        }
        return synced;
    }

    private ResultActions memberSync(String path, String hospitalId) throws Exception {
        // Both sync paths get departmentId 2. The tests show that /sync still stores all four
        // members, while /sync/department stores only the two under department 2.
        return mvc.perform(post(path).param("hospitalId", hospitalId).param("appcode", APP).param("departmentId", "2"));
    }

    private ResultActions departmentSync(String hospitalId) throws Exception {
        // The JSON body is built by string concatenation with snake_case keys, unlike the
        // camelCase request parameters the member endpoints take; it stays valid only while the
        // hospital id has no quote characters.
        return mvc.perform(post("/api/scrm/departments/sync").contentType(MediaType.APPLICATION_JSON)
                .content("{\"hospital_id\":\"" + hospitalId + "\",\"appcode\":\"" + APP + "\"}"));
    }

    private ResultActions getWith(String path, String hospitalId, String... params) throws Exception {
        var request = get(path).param("hospitalId", hospitalId).param("appcode", APP);
        // Extra parameters are read as name/value pairs, so ("pageNum","2","pageSize","3") adds
        // two parameters. An odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    /**
     * Table and column are concatenated into the SQL, so only literal names from these tests
     * belong here. queryForObject throws when no row matches or when more than one row matches.
     */
    private long rowId(String table, String column, Object value, String hospitalId) {
        return jdbc.queryForObject("SELECT id FROM " + table + " WHERE " + column + " = ? AND hospital_id = ?",
                Long.class, value, hospitalId);
    }

    @Test
    void secondDepartmentSyncUpdatesRatherThanDuplicates() throws Exception {
        String hospitalId = newHospitalId();
        authorizeHospital(hospitalId, APP);
        departmentSync(hospitalId).andExpect(jsonPath("$.data.success").value(4));
        // The department is renamed locally so the second sync can show it writes the corp's name
        // back.
        jdbc.update("UPDATE wechat_work_department SET name = '旧名称' WHERE department_id = 2 AND hospital_id = ?", hospitalId);

        // The second run reports four successes again, and the row count checked below stays 4
        // rather than 8, so existing departments are updated in place.
        departmentSync(hospitalId).andExpect(jsonPath("$.data.success").value(4)).andExpect(jsonPath("$.data.failed").value(0));

        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM wechat_work_department WHERE hospital_id = ?",
                Integer.class, hospitalId)).isEqualTo(4);
        assertThat(jdbc.queryForObject("SELECT name FROM wechat_work_department WHERE department_id = 2 AND hospital_id = ?",
                String.class, hospitalId)).isEqualTo("门诊部");
    }

    @Test
    void browseDepartments() throws Exception {
        String h = syncedHospital();
        // Only departments 2 and 3 appear as top-level nodes here, and department 4 is nested
        // under 2.
        getWith("/api/scrm/departments/tree", h)
                .andExpect(jsonPath("$.data[*].name").value(containsInAnyOrder("门诊部", "住院部")))
                .andExpect(jsonPath("$.data[?(@.name == '门诊部')].children[*].name").value(contains("客服中心")));
        // The {id} path takes the local row id, which is why rowId is used. parentId in the reply
        // is the corp's department id, not a row id.
        mvc.perform(get("/api/scrm/departments/{id}", rowId("wechat_work_department", "department_id", 4, h)))
                .andExpect(jsonPath("$.data.name").value("客服中心"))
                .andExpect(jsonPath("$.data.parentId").value(2));
        // byDepartmentId looks a department up by the corp's department id within the hospital,
        // with no row id needed.
        getWith("/api/scrm/departments/byDepartmentId/3", h).andExpect(jsonPath("$.data.name").value("住院部"));
        getWith("/api/scrm/departments/children", h, "parentId", "1")
                .andExpect(jsonPath("$.data[*].departmentId").value(containsInAnyOrder(2, 3)));
        getWith("/api/scrm/departments/statistics", h)
                .andExpect(jsonPath("$.data.totalCount").value(4))
                .andExpect(jsonPath("$.data.topLevelCount").value(2))
                .andExpect(jsonPath("$.data.maxDepth").value(2))
                .andExpect(jsonPath("$.data.avgChildrenCount").value(0.5));
    }

    @Test
    void memberSyncStoresMembersWithTheirDepartmentNames() throws Exception {
        String h = syncedHospital();
        // wangwu is listed under departments 4 and 2, so the second sync counts five upserts of four members
        memberSync("/api/wework/user/sync", h)
                .andExpect(jsonPath("$.success").value(5)).andExpect(jsonPath("$.failed").value(0));

        // Four rows despite five successful upserts, because the repeated member does not get a
        // second row.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM wechat_work_user WHERE hospital_id = ?", Integer.class, h))
                .isEqualTo(4);
        Map<String, Object> wangwu = jdbc.queryForMap(
                "SELECT name, mobile, status, department_ids, department_names, main_department_id FROM wechat_work_user"
                        + " WHERE user_id = 'wangwu' AND hospital_id = ?", h);
        // department_names follows the order of department_ids, "4,2", and main_department_id is
        // 4.
        assertThat(wangwu).containsEntry("name", "王五").containsEntry("mobile", "13800000003")
                .containsEntry("department_ids", "4,2").containsEntry("department_names", "客服中心,门诊部")
                .containsEntry("main_department_id", 4L);
    }

    @Test
    void departmentSyncStoresOnlyThatDepartmentsMembers() throws Exception {
        // A fresh hospital, so the only members present are those this department sync stored.
        String h = newHospitalId();
        authorizeHospital(h, APP);
        memberSync("/api/wework/user/sync/department", h)
                .andExpect(jsonPath("$.success").value(2)).andExpect(jsonPath("$.failed").value(0));
        assertThat(jdbc.queryForList("SELECT user_id FROM wechat_work_user WHERE hospital_id = ?", String.class, h))
                .containsExactlyInAnyOrder("zhangsan", "wangwu");
    }

    @Test
    void browseMembers() throws Exception {
        String h = syncedHospital();
        // With four members, page 2 of size 3 holds the single remaining row, while total still
        // counts every match.
        getWith("/api/wework/user/list", h, "pageNum", "2", "pageSize", "3")
                .andExpect(jsonPath("$.total").value(4)).andExpect(jsonPath("$.list", hasSize(1)));
        getWith("/api/wework/user/list", h, "keyword", "王").andExpect(jsonPath("$.list[*].userId").value(contains("wangwu")));
        getWith("/api/wework/user/list", h, "departmentId", "2")
                .andExpect(jsonPath("$.list[*].userId").value(containsInAnyOrder("zhangsan", "wangwu")));
        // Only zhaoliu has status 4, and the statistics below count him as the one inactive
        // member.
        getWith("/api/wework/user/list", h, "status", "4").andExpect(jsonPath("$.list[*].userId").value(contains("zhaoliu")));
        mvc.perform(get("/api/wework/user/detail").param("id", String.valueOf(rowId("wechat_work_user", "user_id", "wangwu", h))))
                .andExpect(jsonPath("$.data.userId").value("wangwu"))
                .andExpect(jsonPath("$.data.departments[*].name").value(contains("客服中心", "门诊部")));
        getWith("/api/wework/user/userid", h, "userId", "lisi").andExpect(jsonPath("$.data.name").value("李四"));
        // The keyword is a mobile prefix shared by all four members, so search matches on mobile
        // numbers as well as names.
        getWith("/api/wework/user/search", h, "keyword", "1380000000")
                .andExpect(jsonPath("$.data", hasSize(4))).andExpect(jsonPath("$.count").value(4));
        getWith("/api/wework/user/statistics", h)
                .andExpect(jsonPath("$.totalCount").value(4)).andExpect(jsonPath("$.activeCount").value(3))
                .andExpect(jsonPath("$.inactiveCount").value(1)).andExpect(jsonPath("$.disabledCount").value(0));
        getWith("/api/wework/user/department", h, "departmentId", "2")
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data[*].userId").value(containsInAnyOrder("zhangsan", "wangwu")));
    }

    @Test
    void listTotalsFollowTheFilters() throws Exception {
        String h = syncedHospital();
        // total follows the status filter (3), not the hospital's full member count (4).
        getWith("/api/wework/user/list", h, "status", "1")
                .andExpect(jsonPath("$.list", hasSize(3))).andExpect(jsonPath("$.total").value(3));
        getWith("/api/wework/user/search", h, "keyword", "李").andExpect(jsonPath("$.count").value(1));
    }

    @Test
    void departmentMembersWithFetchChildListTheWholeSubtreeOnce() throws Exception {
        // wangwu is in departments 4 and 2, both under 1
        getWith("/api/wework/user/department", syncedHospital(), "departmentId", "1", "fetchChild", "true")
                .andExpect(jsonPath("$.data[*].userId").value(containsInAnyOrder("zhaoliu", "zhangsan", "wangwu", "lisi")));
    }

    @Test
    void editMemberDepartmentsAndStatus() throws Exception {
        // A hospital of its own, because this test rewrites zhangsan's departments and status.
        String h = newHospitalId();
        authorizeHospital(h, APP);
        memberSync("/api/wework/user/sync", h).andExpect(jsonPath("$.success").value(5));
        String id = String.valueOf(rowId("wechat_work_user", "user_id", "zhangsan", h));

        // userId here is the local row id from rowId, not the WeChat user id.
        mvc.perform(post("/api/wework/user/update-departments").param("userId", id).param("departmentIds", "2,3"))
                .andExpect(jsonPath("$.success").value(true));
        mvc.perform(post("/api/wework/user/update-status").param("userId", id).param("status", "2"))
                .andExpect(jsonPath("$.success").value(true));

        // department_names is rebuilt from the new ids in the same order.
        assertThat(jdbc.queryForMap("SELECT department_ids, department_names, status FROM wechat_work_user WHERE id = ?", id))
                .containsEntry("department_ids", "2,3").containsEntry("department_names", "门诊部,住院部")
                .containsEntry("status", 2);
        // After the edit, zhangsan is listed under department 3 alongside lisi.
        getWith("/api/wework/user/department", h, "departmentId", "3")
                .andExpect(jsonPath("$.data[*].userId").value(containsInAnyOrder("lisi", "zhangsan")));
    }

    @Test
    void unknownIdsAreNotFound() throws Exception {
        String h = syncedHospital();
        // Department lookups signal a missing id with code 404, while the user endpoints answer
        // success false.
        mvc.perform(get("/api/scrm/departments/{id}", -1)).andExpect(jsonPath("$.code").value(404));
        getWith("/api/scrm/departments/byDepartmentId/999", h).andExpect(jsonPath("$.code").value(404));
        mvc.perform(get("/api/wework/user/detail").param("id", "-1")).andExpect(jsonPath("$.success").value(false));
        getWith("/api/wework/user/userid", h, "userId", "nobody").andExpect(jsonPath("$.success").value(false));
        mvc.perform(post("/api/wework/user/update-status").param("userId", "-1").param("status", "1"))
                .andExpect(jsonPath("$.success").value(false));
        mvc.perform(post("/api/wework/user/update-departments").param("userId", "-1").param("departmentIds", "2"))
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void syncWithoutAuthorisedCorpStoresNothing() throws Exception {
        // The hospital is never authorised, so both syncs report zero successes with the
        // configuration-missing message, and the lists below stay empty.
        String h = newHospitalId();
        departmentSync(h).andExpect(jsonPath("$.data.success").value(0))
                .andExpect(jsonPath("$.data.message").value("未找到企业微信授权配置"));
        memberSync("/api/wework/user/sync", h).andExpect(jsonPath("$.success").value(0))
                .andExpect(jsonPath("$.message").value("未找到企业微信授权配置"));
        getWith("/api/scrm/departments", h).andExpect(jsonPath("$.data", hasSize(0)));
        getWith("/api/wework/user/list", h).andExpect(jsonPath("$.total").value(0)).andExpect(jsonPath("$.list", hasSize(0)));
    }

    @Test
    void customerListKeepsTheFollowUserFilter() throws Exception {
        String h = newHospitalId();
        authorizeHospital(h, APP);
        // The contact sync must run first, because getCustomerList reads the contacts it stores.
        mvc.perform(post("/api/scrm/external-contacts/sync").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"hospitalId\":\"" + h + "\",\"appcode\":\"" + APP + "\"}"))
                .andExpect(jsonPath("$.data.success").value(true));

        // Page 1 of size 10, with the last argument filtering by follow user lisi; the null
        // arguments leave the other filters unset.
        PageResponse<ExternalContactDTO> page = wechatWorkMemberService.getCustomerList(h, APP, 1, 10, null, null, "lisi");
        assertThat(page.getTotal()).isEqualTo(1);
        assertThat(page.getList()).extracting(ExternalContactDTO::getName).containsExactly("林女士");
    }

    @Test
    void badDepartmentIds() throws Exception {
        String h = syncedHospital();
        String id = String.valueOf(rowId("wechat_work_user", "user_id", "lisi", h));
        // One non-numeric id fails the whole update. The check below shows lisi keeps "3", so
        // nothing is partly written.
        mvc.perform(post("/api/wework/user/update-departments").param("userId", id).param("departmentIds", "3,abc"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value(startsWith("更新失败")));
        assertThat(jdbc.queryForObject("SELECT department_ids FROM wechat_work_user WHERE id = ?", String.class, id))
                .isEqualTo("3");
        // A non-numeric departmentId is rejected during parameter binding with HTTP 400, while an
        // unknown numeric id just gives an empty list.
        getWith("/api/wework/user/department", h, "departmentId", "abc").andExpect(status().isBadRequest());
        getWith("/api/wework/user/department", h, "departmentId", "999").andExpect(jsonPath("$.data", hasSize(0)));
    }
}
