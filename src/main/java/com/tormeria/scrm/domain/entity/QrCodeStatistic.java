package com.tormeria.scrm.domain.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import lombok.Data;

/**
 * 渠道活码统计数据表，记录每个活码的扫码、关注等数据
 */
@Data
public class QrCodeStatistic {
    
    /** 主键ID */
    private Long id;
    
    /** 活码ID */
    private Long qrCodeId;
    
    /** 医院ID */
    private String hospitalId;
    
    /** 应用编码 */
    private String appcode;
    
    /** 统计日期 */
    private LocalDate statDate;
    
    /** 扫码次数 */
    private Integer scanCount;
    
    /** 新增关注 */
    private Integer newFollowCount;
    
    /** 取消关注 */
    private Integer unfollowCount;
    
    /** 累计关注 */
    private Integer totalFollowCount;
    
    /** 唯一用户数 */
    private Integer uniqueUserCount;
    
    /** 入群人数 */
    private Integer groupJoinCount;
    
    /** 转化率 */
    private BigDecimal conversionRate;
    
    /** 平均扫码时间 */
    private LocalTime avgScanTime;
    
    /** 峰值时段（0-23） */
    private Integer peakScanHour;
    
    /** 移动端扫码次数 */
    private Integer mobileScanCount;
    
    /** 桌面端扫码次数 */
    private Integer desktopScanCount;
    
    /** 创建时间 */
    private LocalDateTime createTime;
    
    /** 更新时间 */
    private LocalDateTime updateTime;
}
