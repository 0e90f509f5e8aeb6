/*
 * Checks the hospital statistics endpoints, the statistics service, the midnight reset job and the
 * Excel export against fixed data built before each test. Every test gets a new hospital id and
 * two codes created a day earlier. The first, single, is enabled (status 1) and scanned once
 * yesterday and twice today. The second, multi, is disabled (status 0) and scanned once yesterday.
 * Each scan goes through the scan-log service and then the statistics update, so both the log rows
 * and the per-code counters change, and every asserted number follows from these four scans plus
 * whatever a test adds itself.
 */
package com.tormeria.scrm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.QrCodeScanLog;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.service.QrCodeScanLogService;
import com.tormeria.scrm.service.QrCodeStatisticsService;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

/** Statistics endpoints over two codes (single enabled, multi disabled) scanned yesterday and today. */
class StatisticsJobsTest extends IntegrationTestBase {

    /**
     * Every code and scan of the setup uses this appcode; the today_scans ranking test relies on
     * it to tell these codes apart from a row of another app.
     */
    private static final String APPCODE = "stats-app";

    @Autowired
    private QrCodeMapper qrCodeMapper;
    @Autowired
    private QrCodeScanLogService qrCodeScanLogService;
    @Autowired
    private QrCodeStatisticsService qrCodeStatisticsService;
    /**
     * Holds the tasks registered for scheduled methods, so the reset test can find the
     * resetTodayScans job, check its cron and run it at once instead of waiting for midnight.
     */
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    /**
     * Read when the test instance is built, so the dates sent as parameters and the dates expected
     * back all come from the same day.
     */
    private final LocalDate today = LocalDate.now();
    private String hospitalId;
    private Long single;
    private Long multi;

    @BeforeEach
    void scans() {
        // A new hospital id per test keeps the hospital-filtered counts below to this test's two
        // codes and four scans.
        hospitalId = newHospitalId();
        single = code("single", 1);
        multi = code("multi", 0);
        // Totals after setup: single has 3 scans (2 today), multi has 1 scan (0 today), 4 overall;
        // the date-based assertions all follow from these.
        scan(single, 1);
        scan(single, 0);
        scan(single, 0);
        scan(multi, 1);
    }

    /** A code created a day ago, as the QR-code service stores it. */
    private Long code(String type, int status) {
        QrCode qrCode = new QrCode();
        qrCode.setName("活码-" + type);
        qrCode.setHospitalId(hospitalId);
        qrCode.setAppcode(APPCODE);
        qrCode.setType(type);
        qrCode.setStatus(status);
        qrCode.setScanCount(0);
        qrCode.setTodayScans(0);
        // Created a day back, so each code has existed over two calendar days, matching the
        // divisor of 2 seen in the ranking's avgDailyScans.
        qrCode.setCreateTime(LocalDateTime.now().minusDays(1));
        qrCodeMapper.insertQrCode(qrCode);
        return qrCode.getId();
    }

    /** What the add_external_contact callback does per scan: a scan log, then the statistics update. */
    private void scan(Long qrCodeId, int daysAgo) {
        QrCodeScanLog scanLog = new QrCodeScanLog();
        scanLog.setQrCodeId(qrCodeId);
        // The external user id is built from code id and day, so single's two scans today share
        // one id, yet both still count, as the totals of 3 and 2 show.
        scanLog.setExternalUserId("wm-" + qrCodeId + "-" + daysAgo);
        scanLog.setUserId("doctor");
        scanLog.setHospitalId(hospitalId);
        scanLog.setAppcode(APPCODE);
        scanLog.setScanTime(LocalDateTime.now().minusDays(daysAgo));
        qrCodeScanLogService.recordScanLog(scanLog);
        // The statistics update gets no scan time, so the code's today_scans column counts each
        // call as a scan today whatever daysAgo was; the reset test shows multi's yesterday scan
        // there as 1.
        qrCodeStatisticsService.updateScanStatistics(qrCodeId, scanLog.getExternalUserId(), "doctor", hospitalId, APPCODE);
    }

    @Test
    void overviewCountsTheHospitalsCodesAndScans() throws Exception {
        // With no dates: 2 codes, 3 + 1 = 4 scans, 2 today (both single's), and 1 active code, the
        // enabled single.
        mvc.perform(get("/api/scrm/statistics/overview").param("hospitalId", hospitalId))
                .andExpect(jsonPath("$.data.totalQrCodes").value(2))
                .andExpect(jsonPath("$.data.totalScans").value(4))
                .andExpect(jsonPath("$.data.todayScans").value(2))
                .andExpect(jsonPath("$.data.activeQrCodes").value(1));
    }

    @Test
    void typeDistributionCountsCodesPerType() throws Exception {
        // Counts codes per type, one single and one multi, and reports group as 0 rather than
        // leaving it out.
        mvc.perform(get("/api/scrm/statistics/type-distribution").param("hospitalId", hospitalId))
                .andExpect(jsonPath("$.data.single").value(1))
                .andExpect(jsonPath("$.data.multi").value(1))
                .andExpect(jsonPath("$.data.group").value(0));
    }

    @Test
    void scanTrendHasOneEntryPerDay() throws Exception {
        // The range today-2..today is inclusive and gives 3 entries in date order; the first day
        // has no scans and still appears with 0, yesterday has one scan per code (2) and today
        // single's 2.
        mvc.perform(get("/api/scrm/statistics/scan-trend").param("hospitalId", hospitalId)
                        .param("startDate", today.minusDays(2).toString()).param("endDate", today.toString()))
                .andExpect(jsonPath("$.data.length()").value(3))
                .andExpect(jsonPath("$.data[0].date").value(today.minusDays(2).toString()))
                .andExpect(jsonPath("$.data[0].count").value(0))
                .andExpect(jsonPath("$.data[1].count").value(2))
                .andExpect(jsonPath("$.data[2].date").value(today.toString()))
                .andExpect(jsonPath("$.data[2].count").value(2));
    }

    @Test
    void rankingOrdersCodesByScans() throws Exception {
        // Ordered by scan count, single 3 then multi 1; todayScans here comes from scan times, so
        // multi shows 0, avgDailyScans works out as 3 / 2 = 1.5 and 1 / 2 = 0.5, and lastScanTime
        // is serialised as a number.
        mvc.perform(get("/api/scrm/statistics/ranking").param("hospitalId", hospitalId))
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[0].id").value(single))
                .andExpect(jsonPath("$.data[0].type").value("single"))
                .andExpect(jsonPath("$.data[0].scanCount").value(3))
                .andExpect(jsonPath("$.data[0].todayScans").value(2))
                .andExpect(jsonPath("$.data[0].avgDailyScans").value(1.5))
                .andExpect(jsonPath("$.data[0].lastScanTime").isNumber())
                .andExpect(jsonPath("$.data[1].id").value(multi))
                .andExpect(jsonPath("$.data[1].todayScans").value(0))
                .andExpect(jsonPath("$.data[1].avgDailyScans").value(0.5));
    }

    @Test
    void rankingByTodaysScansLooksAtAllCodesOfTheApp() {
        // By scan times multi has no scans today, so it can only rank first through the
        // today_scans column set to 5 here; the 9 on a row of another app under the same hospital
        // would win unless the ranking keeps to APPCODE.
        jdbc.update("UPDATE qr_code SET today_scans = 5 WHERE id = ?", multi);
        jdbc.update("INSERT INTO qr_code (name, hospital_id, appcode, type, scan_count, today_scans) VALUES ('其他应用', ?, 'other-app', 'single', 9, 9)",
                hospitalId);

        // Limit 1 keeps only the top item, and each item carries its code id under qrCodeId.
        assertThat(qrCodeStatisticsService.getQrCodeRanking(hospitalId, APPCODE, 1, "today_scans"))
                .extracting(item -> item.get("qrCodeId")).containsExactly(multi);
    }

    @Test
    void overviewAndRankingCountTheScansInTheDateRange() throws Exception {
        // One more yesterday scan on multi makes yesterday single 1 and multi 2; limited to
        // yesterday, the overview counts 3 with 0 today, and the ranking puts multi first with 2
        // while single has 1 and 0 today, since its today scans lie outside the range.
        scan(multi, 1);
        String yesterday = today.minusDays(1).toString();
        mvc.perform(get("/api/scrm/statistics/overview").param("hospitalId", hospitalId)
                        .param("startDate", yesterday).param("endDate", yesterday))
                .andExpect(jsonPath("$.data.totalScans").value(3))
                .andExpect(jsonPath("$.data.todayScans").value(0));
        mvc.perform(get("/api/scrm/statistics/ranking").param("hospitalId", hospitalId)
                        .param("startDate", yesterday).param("endDate", yesterday))
                .andExpect(jsonPath("$.data[0].id").value(multi))
                .andExpect(jsonPath("$.data[0].scanCount").value(2))
                .andExpect(jsonPath("$.data[1].id").value(single))
                .andExpect(jsonPath("$.data[1].scanCount").value(1))
                .andExpect(jsonPath("$.data[1].todayScans").value(0));
    }

    @Test
    void todayScansAreResetAtMidnight() throws Exception {
        // Searches the registered tasks for a cron task whose method is named resetTodayScans;
        // orElseThrow fails the test if the job is not registered.
        CronTask reset = scheduledTasks.getScheduledTasks().stream().map(ScheduledTask::getTask)
                .filter(task -> task instanceof CronTask && task.getRunnable() instanceof ScheduledMethodRunnable
                        && ((ScheduledMethodRunnable) task.getRunnable()).getMethod().getName().equals("resetTodayScans"))
                .map(CronTask.class::cast).findFirst().orElseThrow();
        // Six Spring cron fields: second 0, minute 0, hour 0, any day of month, any month, any
        // weekday, so the job fires at midnight every day.
        assertThat(reset.getExpression()).isEqualTo("0 0 0 * * ?");
        // The column holds 1 from the one update call for multi's scan, even though that scan was
        // logged as yesterday.
        mvc.perform(get("/api/scrm/qrcodes/{id}", multi)).andExpect(jsonPath("$.data.todayScans").value(1));

        // Runs the job on the test thread, so the next read already sees the column set back to 0.
        reset.getRunnable().run();

        mvc.perform(get("/api/scrm/qrcodes/{id}", multi)).andExpect(jsonPath("$.data.todayScans").value(0));
    }

    @Test
    void exportWritesTheReportToAWorkbook() throws Exception {
        // POI indexes rows and cells from 0: row 3 of the overview sheet for yesterday..today
        // pairs the total-scans label with 4, and cell 2 of ranking row 1 names the top code,
        // single.
        Sheet overview = export("overview", today.minusDays(1));
        assertThat(overview.getRow(3).getCell(0).getStringCellValue()).isEqualTo("总扫码次数");
        assertThat(overview.getRow(3).getCell(1).getNumericCellValue()).isEqualTo(4);
        assertThat(export("ranking", today).getRow(1).getCell(2).getStringCellValue()).isEqualTo("活码-single");
        Sheet detail = export("detail", today);
        // The two detail rows may come in either order, so each is matched by the id in cell 0;
        // cell 3 must read 2 for single, its scans today, and 0 for multi.
        for (int row = 1; row <= 2; row++) {
            long id = (long) detail.getRow(row).getCell(0).getNumericCellValue();
            assertThat(detail.getRow(row).getCell(3).getNumericCellValue()).isEqualTo(id == single ? 2 : 0);
        }
    }

    /**
     * Builds the JSON body by string concatenation with endDate always today and returns the first
     * sheet of the returned workbook bytes; a non-200 export fails before parsing.
     */
    private Sheet export(String exportType, LocalDate startDate) throws Exception {
        byte[] body = mvc.perform(post("/api/scrm/statistics/export").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"hospitalId\":\"" + hospitalId + "\",\"exportType\":\"" + exportType
                                + "\",\"startDate\":\"" + startDate + "\",\"endDate\":\"" + today + "\"}"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(body))) {
            return workbook.getSheetAt(0);
        }
    }

    @Test
    void badParametersGetTheParameterError() throws Exception {
        // 2024-1-5 lacks zero padding; together with limit 101 it yields code 400 in the response
        // body, while the export with an unknown type and no hospitalId gets HTTP status 400
        // itself.
        mvc.perform(get("/api/scrm/statistics/scan-trend").param("startDate", "2024-1-5").param("endDate", "2024-01-07"))
                .andExpect(jsonPath("$.code").value(400));
        mvc.perform(get("/api/scrm/statistics/ranking").param("limit", "101"))
                .andExpect(jsonPath("$.code").value(400));
        mvc.perform(post("/api/scrm/statistics/export").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"exportType\":\"csv\"}"))
                .andExpect(status().isBadRequest());
    }
}
