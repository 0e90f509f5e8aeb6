/*
 * Holds QR-code and scan totals for an overview; Lombok @Data generates the accessors.
 */
package com.tormeria.scrm.domain.vo;

import lombok.Data;

/**
 * 统计概览信息
 */
@Data
public class StatisticsOverviewVO {

    private Integer totalQrCodes;

    private Integer totalScans;

    private Integer todayScans;

    private Integer activeQrCodes;
}
