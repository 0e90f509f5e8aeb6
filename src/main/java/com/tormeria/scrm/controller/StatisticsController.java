/*
 * Serves hospital-level QR code statistics over REST: overview counts, type distribution, a daily
 * scan trend, a ranking and an Excel export. Most figures are read by key from maps returned by
 * the statistics service. When a date range is given, scan counts are instead recomputed by
 * fetching raw scan log rows through countScansBy and grouping them in memory. Export builds an
 * XLSX workbook in memory with writeRow and returns its bytes as a download.
 */
package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.dto.QrCodeDTO;
import com.tormeria.scrm.domain.entity.QrCodeScanLog;
import com.tormeria.scrm.domain.vo.QrCodeRankingVO;
import com.tormeria.scrm.domain.vo.ResponseResult;
import com.tormeria.scrm.domain.vo.ScanTrendVO;
import com.tormeria.scrm.domain.vo.StatisticsOverviewVO;
import com.tormeria.scrm.domain.vo.TypeDistributionVO;
import com.tormeria.scrm.service.QrCodeScanLogService;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.QrCodeStatisticsService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 统计数据控制器
 * 提供各种统计分析数据的接口
 */
@RestController
@RequestMapping("/api/scrm/statistics")
public class StatisticsController {

    /**
     * Returns the aggregated maps (overview, ranking, report) that are read by key name below.
     */
    @Autowired
    private QrCodeStatisticsService qrCodeStatisticsService;

    /**
     * Source of the raw scan rows that countScansBy groups whenever a date range replaces the
     * aggregated counts.
     */
    @Autowired
    private QrCodeScanLogService qrCodeScanLogService;

    /**
     * Used only for its paged list: the total of active codes here, and the full list for the
     * detail export.
     */
    @Autowired
    private QrCodeService qrCodeService;

    /**
     * 获取统计概览数据
     * 包括总活码数、总扫码次数、今日扫码、激活活码等核心指标
     * 
     * @param hospitalId 医院ID（可选，按医院筛选）
     * @param startDate 开始日期（可选）
     * @param endDate 结束日期（可选）
     */
    @GetMapping("/overview")
    public ResponseResult<StatisticsOverviewVO> getOverview(
            @RequestParam(required = false) String hospitalId,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate) {
        StatisticsOverviewVO overview = new StatisticsOverviewVO();
        // appcode为null时统计该医院所有应用
        Map<String, Object> stats = qrCodeStatisticsService.getHospitalScanOverview(hospitalId, null);
        // toInt turns a missing or non-numeric value into 0, so an absent key gives 0 instead of
        // failing.
        overview.setTotalQrCodes(toInt(stats.get("totalQrCodes")));
        overview.setTotalScans(toInt(stats.get("totalScans")));
        overview.setTodayScans(toInt(stats.get("todayScans")));
        // 给出日期时，扫码数只计期间内的扫码记录
        if (startDate != null || endDate != null) {
            // Either bound alone is enough to trigger this; the raw strings go straight to the
            // scan log query. Example: two days in range with 3 and 5 scans give totalScans 8, and
            // todayScans is 0 when today is not one of the keys.
            Map<LocalDate, Long> dailyScans = countScansBy(hospitalId, startDate, endDate,
                    log -> log.getScanTime().toLocalDate());
            overview.setTotalScans((int) dailyScans.values().stream().mapToLong(Long::longValue).sum());
            overview.setTodayScans(dailyScans.getOrDefault(LocalDate.now(), 0L).intValue());
        }
        // 激活活码：状态为1（启用）的活码数
        overview.setActiveQrCodes(qrCodeService.getQrCodeList(1, 1, null, hospitalId, 1, null).getTotal());

        return ResponseResult.success(overview);
    }

    /**
     * 获取类型分布统计
     * 获取不同类型活码的数量占比分布
     * 
     * @param hospitalId 医院ID（可选）
     */
    @GetMapping("/type-distribution")
    public ResponseResult<TypeDistributionVO> getTypeDistribution(
            @RequestParam(required = false) String hospitalId) {
        TypeDistributionVO distribution = new TypeDistributionVO();
        Map<String, Object> stats = qrCodeStatisticsService.getHospitalScanOverview(hospitalId, null);
        @SuppressWarnings("unchecked")
        Map<String, Integer> typeStats = (Map<String, Integer>) stats.getOrDefault("typeDistribution", new HashMap<>());
        distribution.setSingle(typeStats.getOrDefault("single", 0));
        distribution.setMulti(typeStats.getOrDefault("multi", 0));
        distribution.setGroup(typeStats.getOrDefault("group", 0));

        return ResponseResult.success(distribution);
    }

    /**
     * 获取扫码趋势数据
     * 获取指定日期范围内的扫码量趋势
     * 
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param hospitalId 医院ID（可选）
     */
    @GetMapping("/scan-trend")
    public ResponseResult<List<ScanTrendVO>> getScanTrend(
            @RequestParam String startDate,
            @RequestParam String endDate,
            @RequestParam(required = false) String hospitalId) {
        // 参数验证
        LocalDate start;
        LocalDate end;
        try {
            // Parsing only validates the input and drives the day loop; countScansBy still
            // receives the original strings.
            start = LocalDate.parse(startDate, DateTimeFormatter.ISO_LOCAL_DATE);
            end = LocalDate.parse(endDate, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (Exception e) {
            // Any parse failure returns a parameter error instead of letting the exception escape.
            return ResponseResult.paramError("日期格式不正确，请使用YYYY-MM-DD格式");
        }

        // 按日统计该医院（所有应用）在日期范围内的扫码记录
        Map<LocalDate, Long> dailyScans = countScansBy(hospitalId, startDate, endDate,
                log -> log.getScanTime().toLocalDate());
        List<ScanTrendVO> trends = new ArrayList<>();
        // One entry per day with both ends included, so days without scans still appear with 0; if
        // start is after end the list is empty, and start equal to end gives one entry.
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            trends.add(new ScanTrendVO(date.toString(), dailyScans.getOrDefault(date, 0L).intValue()));
        }

        return ResponseResult.success(trends);
    }

    /**
     * 获取活码排行榜
     * 按扫码量排序的活码排行
     * 
     * @param limit 返回数量限制
     * @param hospitalId 医院ID（可选）
     * @param startDate 统计开始日期（可选）
     * @param endDate 统计结束日期（可选）
     */
    @GetMapping("/ranking")
    public ResponseResult<List<QrCodeRankingVO>> getRanking(
            @RequestParam(defaultValue = "10") Integer limit,
            @RequestParam(required = false) String hospitalId,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate) {
        // 参数验证
        if (limit <= 0 || limit > 100) {
            // Checked before any service call, so the default of 10 and values from 1 to 100 are
            // the only ones that reach the queries.
            return ResponseResult.paramError("limit参数必须在1-100之间");
        }
        
        // 给出日期时只计期间内的扫码记录：扫码次数按期间统计并按其排序，今天不在期间内时今日扫码为0
        boolean ranged = startDate != null || endDate != null;
        // Left null when no range is given; every read below is guarded by ranged.
        Map<Long, Long> rangeScans = ranged ? countScansBy(hospitalId, startDate, endDate, QrCodeScanLog::getQrCodeId) : null;
        String today = LocalDate.now().toString();
        // Compares the date text as strings, which orders the same as dates for yyyy-MM-dd; a
        // missing bound counts as open, and today equal to startDate gives compareTo 0 and so is
        // in range.
        boolean todayInRange = (startDate == null || today.compareTo(startDate) >= 0)
                && (endDate == null || today.compareTo(endDate) <= 0);
        List<QrCodeRankingVO> rankings = new ArrayList<>();
        // 按总扫码量排序，appcode为null时包含该医院所有应用
        for (Map<String, Object> item : qrCodeStatisticsService.getQrCodeRanking(hospitalId, null,
                ranged ? Integer.MAX_VALUE : limit, "scan_count")) {
            Long qrCodeId = (Long) item.get("qrCodeId");
            // One extra service call per ranked code, used for today's and average daily scans.
            Map<String, Object> codeOverview = qrCodeStatisticsService.getScanOverview(qrCodeId);
            QrCodeRankingVO ranking = new QrCodeRankingVO();
            ranking.setId(qrCodeId);
            ranking.setName((String) item.get("name"));
            ranking.setType((String) item.get("type"));
            // A code with no scan rows in the range gets 0.
            ranking.setScanCount(ranged ? rangeScans.getOrDefault(qrCodeId, 0L).intValue() : toInt(item.get("scanCount")));
            // 今日扫码取自扫码记录：当天未扫码的活码，表中today_scans仍是上次扫码那天的数
            ranking.setTodayScans(todayInRange ? toInt(codeOverview.get("todayScans")) : 0);
            // An absent average falls back to 0.0; the value must be a Double for the cast to
            // succeed.
            ranking.setAvgDailyScans((Double) codeOverview.getOrDefault("avgDailyScans", 0.0));
            LocalDateTime lastScanTime = (LocalDateTime) item.get("lastScanTime");
            // 与活码DTO一致，按+8时区转为毫秒时间戳
            ranking.setLastScanTime(lastScanTime != null ? lastScanTime.toInstant(ZoneOffset.of("+8")).toEpochMilli() : null);
            rankings.add(ranking);
        }
        if (ranged) {
            // Reversed comparator gives descending counts; List.sort is stable, so ties keep the
            // service's order.
            rankings.sort(Comparator.comparing(QrCodeRankingVO::getScanCount).reversed());
            // subList is a view of the sorted list; a limit of 10 with 4 codes returns all 4.
            rankings = rankings.subList(0, Math.min(limit, rankings.size()));
        }
        
        return ResponseResult.success(rankings);
    }

    /**
     * 导出统计数据
     * 导出指定日期范围的统计数据为Excel文件
     * 
     * @param request 导出请求参数
     */
    @PostMapping("/export")
    public ResponseEntity<InputStreamResource> exportStatistics(@RequestBody Map<String, Object> request) {

        // Each value must be a JSON string or absent, and an absent one gives null; any other type
        // fails the cast.
        String hospitalId = (String) request.get("hospitalId");
        String startDate = (String) request.get("startDate");
        String endDate = (String) request.get("endDate");
        String exportType = (String) request.get("exportType"); // overview, detail, ranking

        // 参数验证
        if (exportType == null || exportType.isEmpty() || 
            (!exportType.equals("overview") && !exportType.equals("detail") && !exportType.equals("ranking"))) {
            return ResponseEntity.badRequest().build();
        }

        // appcode为null时包含该医院所有应用
        Map<String, Object> report = qrCodeStatisticsService.generateScanReport(hospitalId, null, startDate, endDate);
        byte[] excelData;
        // Try-with-resources closes both the workbook and the stream, so the bytes are copied out
        // inside the block.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(exportType);
            if (exportType.equals("overview")) {
                // Each pair is a header label and a report key; data rows start at 1 below the
                // header, and a missing key writes an empty cell.
                String[][] items = {{"统计开始日期", "startDate"}, {"统计结束日期", "endDate"}, {"总扫码次数", "totalScans"},
                        {"今日扫码", "todayScans"}, {"昨日扫码", "yesterdayScans"}, {"本周扫码", "weekScans"},
                        {"本月扫码", "monthScans"}, {"独立用户数", "uniqueUsers"}, {"日均扫码", "avgDailyScans"},
                        {"报表生成时间", "reportDate"}};
                writeRow(sheet, 0, "指标", "数值");
                for (int i = 0; i < items.length; i++) {
                    writeRow(sheet, i + 1, items[i][0], report.get(items[i][1]));
                }
            } else if (exportType.equals("ranking")) {
                writeRow(sheet, 0, "排名", "活码ID", "活码名称", "类型", "扫码次数", "今日扫码", "独立用户数", "转化率(%)");
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> topQrCodes = (List<Map<String, Object>>) report.getOrDefault("topQrCodes", new ArrayList<>());
                for (int i = 0; i < topQrCodes.size(); i++) {
                    Map<String, Object> item = topQrCodes.get(i);
                    // The rank is the item's position in the report's list; no re-sorting happens
                    // here.
                    writeRow(sheet, i + 1, i + 1, item.get("qrCodeId"), item.get("name"), item.get("type"),
                            item.get("scanCount"), item.get("todayScans"), item.get("uniqueUsers"), item.get("conversionRate"));
                }
            } else {
                // 明细：该医院每个活码在日期范围内的扫码次数
                Map<Long, Long> codeScans = countScansBy(hospitalId, startDate, endDate, QrCodeScanLog::getQrCodeId);
                writeRow(sheet, 0, "活码ID", "活码名称", "类型", "期间扫码次数");
                // Status is passed as null, so all of the hospital's codes are listed and those
                // without scans get a 0 row.
                List<QrCodeDTO> qrCodes = qrCodeService.getQrCodeList(1, Integer.MAX_VALUE, null, hospitalId, null, null).getList();
                for (int i = 0; i < qrCodes.size(); i++) {
                    QrCodeDTO qrCode = qrCodes.get(i);
                    writeRow(sheet, i + 1, qrCode.getId(), qrCode.getName(), qrCode.getType(),
                            codeScans.getOrDefault(qrCode.getId(), 0L));
                }
            }
            workbook.write(out);
            // The workbook must be written before reading the buffer; otherwise the bytes would be
            // empty.
            excelData = out.toByteArray();
        } catch (IOException e) {
            // Wrapped so the method keeps its signature without a checked exception.
            throw new UncheckedIOException(e);
        }
        
        // 设置响应头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // Spring writes this as form-data with name "attachment" and the given file name; the
        // millisecond stamp makes repeated exports get different names.
        headers.setContentDispositionFormData("attachment", "statistics_" + exportType + "_" + System.currentTimeMillis() + ".xlsx");
        
        return ResponseEntity.ok()
                .headers(headers)
                .body(new InputStreamResource(new ByteArrayInputStream(excelData)));
    }

    /**
     * 统计医院（所有应用）在日期范围内的扫码记录数，按给定键分组
     */
    private <K> Map<K, Long> countScansBy(String hospitalId, String startDate, String endDate,
                                          Function<QrCodeScanLog, K> key) {
        // Null bounds are stored as null values, which HashMap accepts; the scan log service
        // decides how it treats them.
        Map<String, Object> params = new HashMap<>();
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        return qrCodeScanLogService.getScanLogList(hospitalId, null, params).stream()
                .filter(log -> log.getScanTime() != null && log.getQrCodeId() != null)
                .collect(Collectors.groupingBy(key, Collectors.counting()));
    }

    private static Integer toInt(Object value) {
        // Null and non-numeric values give 0; a Long beyond the int range is truncated by
        // intValue.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static void writeRow(Sheet sheet, int rowIndex, Object... values) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < values.length; i++) {
            // Numbers become numeric cells stored as double, so a Long ID of 12 is written as
            // 12.0; everything else is written as text, with null as an empty string.
            if (values[i] instanceof Number) {
                row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
            } else {
                row.createCell(i).setCellValue(values[i] != null ? values[i].toString() : "");
            }
        }
    }
}
