package com.tormeria.scrm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ScrmApplicationTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void contextStartsAndAnswersMediaConfig() throws Exception {
        mvc.perform(get("/api/scrm/qrcodes/media-config"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.image.maxSize").exists());
    }
}
