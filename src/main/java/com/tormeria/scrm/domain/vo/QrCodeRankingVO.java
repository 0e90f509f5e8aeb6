/*
 * One row of a QR code ranking: total scans, today's scans, average daily scans and the last scan
 * as a Long.
 */
package com.tormeria.scrm.domain.vo;

import lombok.Data;

/**
 * 活码排行
 */
@Data
public class QrCodeRankingVO {
    private Long id;
    private String name;
    private String type;
    private Integer scanCount;
    private Integer todayScans;
    private Double avgDailyScans;
    private Long lastScanTime;
}
