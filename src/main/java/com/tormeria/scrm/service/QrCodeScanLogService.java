package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.entity.QrCodeScanLog;

import java.util.List;
import java.util.Map;

/**
 * 渠道活码扫码日志Service接口
 * 
 */
public interface QrCodeScanLogService {
    /**
     * 记录渠道活码扫码日志
     * 
     * @param scanLog 扫码日志对象
     * @return 记录结果
     */
    int recordScanLog(QrCodeScanLog scanLog);
    
    /**
     * 更新渠道活码扫码日志状态
     * 
     * @param scanLog 扫码日志对象
     * @return 影响记录数
     */
    int updateScanLogStatus(QrCodeScanLog scanLog);
    
    /**
     * 根据ID获取扫码日志
     * 
     * @param id 扫码日志ID
     * @return 扫码日志对象
     */
    QrCodeScanLog getScanLogById(Long id);
    
    /**
     * 根据渠道活码ID获取扫码日志列表
     * 
     * @param qrCodeId 渠道活码ID
     * @param params 查询参数
     * @return 扫码日志列表
     */
    List<QrCodeScanLog> getScanLogListByQrCodeId(Long qrCodeId, Map<String, Object> params);
    
    /**
     * 根据医院ID和应用编码获取扫码日志列表
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param params 查询参数
     * @return 扫码日志列表
     */
    List<QrCodeScanLog> getScanLogList(String hospitalId, String appcode, Map<String, Object> params);
    
    /**
     * 根据用户ID获取扫码日志列表
     * 
     * @param userId 用户ID
     * @param params 查询参数
     * @return 扫码日志列表
     */
    List<QrCodeScanLog> getScanLogListByUserId(String userId, Map<String, Object> params);
    
    /**
     * 根据外部用户ID获取扫码日志列表
     * 
     * @param externalUserId 外部用户ID
     * @param params 查询参数
     * @return 扫码日志列表
     */
    List<QrCodeScanLog> getScanLogListByExternalUserId(String externalUserId, Map<String, Object> params);
    
    /**
     * 统计扫码数据
     * 
     * @param params 查询参数
     * @return 统计结果
     */
    Map<String, Object> analyzeScanStatistics(Map<String, Object> params);
    
    /**
     * 获取今日扫码次数
     * 
     * @param qrCodeId 渠道活码ID
     * @return 今日扫码次数
     */
    int countTodayScans(Long qrCodeId);
    
    /**
     * 批量处理待同步的扫码日志
     * 
     * @return 同步结果
     */
    int processPendingScanLogs();
}
