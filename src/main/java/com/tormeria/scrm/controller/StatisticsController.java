package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.vo.QrCodeRankingVO;
import com.tormeria.scrm.domain.vo.ResponseResult;
import com.tormeria.scrm.domain.vo.ScanTrendVO;
import com.tormeria.scrm.domain.vo.StatisticsOverviewVO;
import com.tormeria.scrm.domain.vo.TypeDistributionVO;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
        // 模拟数据
        overview.setTotalQrCodes(128);
        overview.setTotalScans(15672);
        overview.setTodayScans(245);
        overview.setActiveQrCodes(89);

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
        distribution.setSingle(45);
        distribution.setMulti(32);
        distribution.setGroup(23);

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
        try {
            // ISO_LOCAL_DATE accepts only the yyyy-MM-dd form. For example, "2024-1-5" fails and
            // gets the parameter error below.
            LocalDate.parse(startDate, DateTimeFormatter.ISO_LOCAL_DATE);
            LocalDate.parse(endDate, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (Exception e) {
            return ResponseResult.paramError("日期格式不正确，请使用YYYY-MM-DD格式");
        }

        // 模拟扫码趋势数据
        List<ScanTrendVO> trends = new ArrayList<>();
        // Entries are added in ascending date order, one per day.
        trends.add(new ScanTrendVO("2024-01-01", 120));
        trends.add(new ScanTrendVO("2024-01-02", 156));
        trends.add(new ScanTrendVO("2024-01-03", 142));
        trends.add(new ScanTrendVO("2024-01-04", 189));
        trends.add(new ScanTrendVO("2024-01-05", 210));
        trends.add(new ScanTrendVO("2024-01-06", 176));
        trends.add(new ScanTrendVO("2024-01-07", 134));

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
            // This check runs before the loop, so at most 100 entries are ever built.
            return ResponseResult.paramError("limit参数必须在1-100之间");
        }
        
        // 模拟排行榜数据
        List<QrCodeRankingVO> rankings = new ArrayList<>();
        for (int i = 1; i <= limit; i++) {
            QrCodeRankingVO ranking = new QrCodeRankingVO();
            ranking.setId((long) i);
            // The number is zero-padded to three digits, so rank 7 becomes "推广活码007" and rank 100
            // stays "推广活码100".
            ranking.setName("推广活码" + String.format("%03d", i));
            // Multiples of 3 are checked first, so rank 6 becomes "group" rather than "multi".
            // Ranks 1 to 6 come out as single, multi, group, multi, single, group.
            ranking.setType(i % 3 == 0 ? "group" : (i % 2 == 0 ? "multi" : "single"));
            // The count drops by 50 per rank, so the list stays in descending scan order. Rank 1
            // gives 1470 and rank 10 gives 1020.
            ranking.setScanCount(1520 - i * 50); // 递减的扫码量
            ranking.setTodayScans(45 - i);
            ranking.setAvgDailyScans(63.3 - i);
            // Each rank is one hour earlier than the one before it. The product is int arithmetic,
            // and with limit capped at 100 it peaks at 360,000,000, which fits in an int.
            ranking.setLastScanTime(System.currentTimeMillis() - i * 3600000); // 递减的时间
            rankings.add(ranking);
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

        String hospitalId = (String) request.get("hospitalId");
        String startDate = (String) request.get("startDate");
        String endDate = (String) request.get("endDate");
        String exportType = (String) request.get("exportType"); // overview, detail, ranking

        // 参数验证
        if (exportType == null || exportType.isEmpty() || 
            (!exportType.equals("overview") && !exportType.equals("detail") && !exportType.equals("ranking"))) {
            // A null, empty or unknown exportType gets a 400 response with an empty body.
            return ResponseEntity.badRequest().build();
        }

        // 模拟Excel数据生成
        byte[] excelData = new byte[1024]; // 模拟文件数据
        
        // 设置响应头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The name embeds the export type and the current millis, for example
        // "statistics_ranking_1712345678901.xlsx".
        headers.setContentDispositionFormData("attachment", "statistics_" + exportType + "_" + System.currentTimeMillis() + ".xlsx");
        
        return ResponseEntity.ok()
                .headers(headers)
                .body(new InputStreamResource(new ByteArrayInputStream(excelData)));
    }
}
