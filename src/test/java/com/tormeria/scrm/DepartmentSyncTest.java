/*
 * Checks that a department sync for a freshly authorised hospital stores the copied example corp's
 * departments: the sync reply reports 4 successes and 0 failures, and listing by hospital and app
 * then returns exactly those four names with department ids 1 to 4.
 */
package com.tormeria.scrm;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class DepartmentSyncTest extends IntegrationTestBase {

    @Test
    void syncStoresTheCorpsDepartments() throws Exception {
        String hospitalId = newHospitalId();
        authorizeHospital(hospitalId, "YCRMYY");

        // The JSON body names the hospital as snake_case hospital_id, while the list request below
        // passes it as the query parameter hospitalId.
        mvc.perform(post("/api/scrm/departments/sync").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"hospital_id\":\"" + hospitalId + "\",\"appcode\":\"YCRMYY\"}"))
                .andExpect(jsonPath("$.data.success").value(4))
                .andExpect(jsonPath("$.data.failed").value(0));

        mvc.perform(get("/api/scrm/departments").param("hospitalId", hospitalId).param("appcode", "YCRMYY"))
                .andExpect(jsonPath("$.data[*].name").value(containsInAnyOrder("示例医院", "门诊部", "住院部", "客服中心")))
                .andExpect(jsonPath("$.data[*].departmentId").value(containsInAnyOrder(1, 2, 3, 4)));
    }
}
