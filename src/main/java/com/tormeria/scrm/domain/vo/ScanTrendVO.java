/*
 * Scan count for one day, with the date given as a string.
 */
package com.tormeria.scrm.domain.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 扫码趋势
 */
@Data
@AllArgsConstructor
public class ScanTrendVO {
    private String date;
    private Integer count;
}
