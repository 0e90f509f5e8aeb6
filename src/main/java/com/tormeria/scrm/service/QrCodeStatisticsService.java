package com.tormeria.scrm.service;

import java.util.List;
import java.util.Map;

/**
 * 渠道活码数据统计服务接口
 * 
 */
public interface QrCodeStatisticsService {
    /**
     * 更新渠道活码扫码统计
     * 
     * @param qrCodeId 渠道活码ID
     * @param externalUserId 外部联系人ID
     * @param userId 成员ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 是否成功
     */
    boolean updateScanStatistics(Long qrCodeId, String externalUserId, String userId, String hospitalId, String appcode);
    
    /**
     * 获取渠道活码扫码总览
     * 
     * @param qrCodeId 渠道活码ID
     * @return 统计数据
     */
    Map<String, Object> getScanOverview(Long qrCodeId);
    
    /**
     * 获取渠道活码扫码趋势（最近N天）
     * 
     * @param qrCodeId 渠道活码ID
     * @param days 天数
     * @return 趋势数据
     */
    Map<String, Object> getScanTrend(Long qrCodeId, int days);
    
    /**
     * 获取医院下渠道活码扫码排行
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param limit 限制数量
     * @param sortBy 排序字段
     * @return 排行数据
     */
    List<Map<String, Object>> getQrCodeRanking(String hospitalId, String appcode, int limit, String sortBy);
    
    /**
     * 汇总医院所有渠道活码的扫码数据
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 汇总数据
     */
    Map<String, Object> getHospitalScanOverview(String hospitalId, String appcode);
    
    /**
     * 重置今日扫码统计
     * 
     * @return 重置记录数
     */
    int resetTodayScans();
    
    /**
     * 生成扫码统计报表
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 报表数据
     */
    Map<String, Object> generateScanReport(String hospitalId, String appcode, String startDate, String endDate);
    
    /**
     * 自增今日扫码计数
     * 
     * @param qrCodeId 渠道活码ID
     * @return 扫码状态信息
     */
    Map<String, Integer> incrementScanCount(Long qrCodeId);
    
    /**
     * 获取渠道活码转化统计
     * 
     * @param qrCodeId 渠道活码ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 转化统计数据
     */
    Map<String, Object> getConversionStatistics(Long qrCodeId, String startDate, String endDate);
    
    /**
     * 修复统计数据一致性
     * 
     * @return 修复的记录数
     */
    int repairStatisticsConsistency();
}
