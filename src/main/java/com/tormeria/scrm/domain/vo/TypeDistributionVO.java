/*
 * Counts of QR codes for each type: single, multi and group.
 */
package com.tormeria.scrm.domain.vo;

import lombok.Data;

/**
 * 活码类型分布
 */
@Data
public class TypeDistributionVO {
    private Integer single;
    private Integer multi;
    private Integer group;
}
