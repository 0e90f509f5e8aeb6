/*
 * Starts the full application context and checks that GET /api/scrm/qrcodes/media-config answers
 * 200 with an image maxSize of 10 * 1024 * 1024 = 10485760 bytes (10 MiB).
 */
package com.tormeria.scrm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class ScrmApplicationTest extends IntegrationTestBase {

    @Test
    void contextStartsAndAnswersMediaConfig() throws Exception {
        mvc.perform(get("/api/scrm/qrcodes/media-config"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.image.maxSize").value(10 * 1024 * 1024));
    }
}
