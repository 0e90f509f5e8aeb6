/*
 * Records QR code scan events and serves queries and summaries over them. createScanLog builds a
 * log from request headers. recordScanLog inserts it with default times and a "pending" status,
 * and processPendingScanLogs later moves pending rows to "completed" or "failed" through
 * updateScanLogStatus. The write methods log and rethrow failures so their transaction rolls back.
 * The read and statistics methods log failures and return an empty list, an empty map, zero or
 * null. getScanTrend groups one QR code's logs by scan date in memory and counts distinct external
 * user ids.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.entity.QrCodeScanLog;
import com.tormeria.scrm.mapper.QrCodeScanLogMapper;
import com.tormeria.scrm.service.QrCodeScanLogService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QrCodeScanLogServiceImpl implements QrCodeScanLogService {
    
    private static final Logger log = LoggerFactory.getLogger(QrCodeScanLogServiceImpl.class);
    
    @Autowired
    private QrCodeScanLogMapper qrCodeScanLogMapper;
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int recordScanLog(QrCodeScanLog qrCodeScanLog) {
        // Defaults fill only null or empty fields, so a caller-supplied scanTime or status is
        // kept. The argument object is modified in place.
        try {
            // 设置默认值
            if (qrCodeScanLog.getScanTime() == null) {
                qrCodeScanLog.setScanTime(LocalDateTime.now());
            }
            if (qrCodeScanLog.getProcessTime() == null) {
                qrCodeScanLog.setProcessTime(LocalDateTime.now());
            }
            if (StringUtils.isEmpty(qrCodeScanLog.getProcessStatus())) {
                qrCodeScanLog.setProcessStatus("pending");
            }
            
            log.info("记录扫码日志: qrCodeId={}, externalUserId={}, userId={}, scanSource={}", 
                    qrCodeScanLog.getQrCodeId(), qrCodeScanLog.getExternalUserId(),
                    qrCodeScanLog.getUserId(), qrCodeScanLog.getScanSource());
            
            int rows = qrCodeScanLogMapper.insert(qrCodeScanLog);
            
            if (rows > 0) {
                log.info("扫码日志记录成功: logId={}, qrCodeId={}", 
                        qrCodeScanLog.getId(), qrCodeScanLog.getQrCodeId());
            } else {
                log.warn("扫码日志记录失败: qrCodeId={}", qrCodeScanLog.getQrCodeId());
            }
            
            return rows;
        } catch (Exception e) {
            log.error("记录扫码日志异常: qrCodeId={}, externalUserId={}", 
                    qrCodeScanLog.getQrCodeId(), qrCodeScanLog.getExternalUserId(), e);
            // Rethrowing lets rollbackFor = Exception.class roll back the transaction and lets the
            // caller see the failure.
            throw e;
        }
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateScanLogStatus(QrCodeScanLog qrCodeScanLog) {
        try {
            // processTime is overwritten on every status update, so it holds the time of the
            // latest status change, not the scan time.
            qrCodeScanLog.setProcessTime(LocalDateTime.now()); // 设置处理时间
            
            int rows = qrCodeScanLogMapper.update(qrCodeScanLog);
            
            if (rows > 0) {
                log.debug("更新扫码日志状态成功: logId={}, status={}", 
                        qrCodeScanLog.getId(), qrCodeScanLog.getProcessStatus());
            }
            
            return rows;
        } catch (Exception e) {
            log.error("更新扫码日志状态异常: logId={}", qrCodeScanLog.getId(), e);
            throw e;
        }
    }
    
    @Override
    public QrCodeScanLog getScanLogById(Long id) {
        try {
            return qrCodeScanLogMapper.selectById(id);
        } catch (Exception e) {
            log.error("查询扫码记录异常: id={}", id, e);
            // Null means either not found or a failed query; callers cannot tell the two apart.
            return null;
        }
    }
    
    @Override
    public List<QrCodeScanLog> getScanLogListByQrCodeId(Long qrCodeId, Map<String, Object> params) {
        try {
            // A null params is replaced with an empty map, so the mapper always receives a
            // non-null map.
            if (params == null) {
                params = new HashMap<>();
            }
            return qrCodeScanLogMapper.selectByQrCodeId(qrCodeId, params);
        } catch (Exception e) {
            log.error("查询活码扫码记录异常: qrCodeId={}", qrCodeId, e);
            // On failure the caller gets a new empty list, which looks the same as having no
            // records.
            return new ArrayList<>();
        }
    }
    
    @Override
    public List<QrCodeScanLog> getScanLogList(String hospitalId, String appcode, Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }
            return qrCodeScanLogMapper.selectByHospitalIdAndAppcode(hospitalId, appcode, params);
        } catch (Exception e) {
            log.error("查询扫码记录列表异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return new ArrayList<>();
        }
    }
    
    @Override
    public List<QrCodeScanLog> getScanLogListByUserId(String userId, Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }
            return qrCodeScanLogMapper.selectByUserId(userId, params);
        } catch (Exception e) {
            log.error("查询用户扫码记录异常: userId={}", userId, e);
            return new ArrayList<>();
        }
    }
    
    @Override
    public List<QrCodeScanLog> getScanLogListByExternalUserId(String externalUserId, Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }
            return qrCodeScanLogMapper.selectByExternalUserId(externalUserId, params);
        } catch (Exception e) {
            log.error("查询外部用户扫码记录异常: externalUserId={}", externalUserId, e);
            return new ArrayList<>();
        }
    }
    
    @Override
    public Map<String, Object> analyzeScanStatistics(Map<String, Object> params) {
        try {
            Map<String, Object> result = qrCodeScanLogMapper.countScanStatistics(params);
            
            // When the mapper returns no row, every statistic key is filled with zero so callers
            // can read them all. An exception instead returns an empty map with no keys.
            if (result == null) {
                result = new HashMap<>();
                result.put("totalScans", 0);
                result.put("todayScans", 0);
                result.put("yesterdayScans", 0);
                result.put("weekScans", 0);
                result.put("monthScans", 0);
                result.put("uniqueUsers", 0);
                result.put("avgDailyScans", 0.0);
            }
            
            log.info("扫码统计分析完成: params={}, result={}", params, result);
            
            return result;
        } catch (Exception e) {
            log.error("分析扫码统计异常: params={}", params, e);
            return new HashMap<>();
        }
    }
    
    @Override
    public int countTodayScans(Long qrCodeId) {
        try {
            // A failed count returns 0, the same as a day with no scans.
            return qrCodeScanLogMapper.countTodayScans(qrCodeId);
        } catch (Exception e) {
            log.error("统计今日扫码次数异常: qrCodeId={}", qrCodeId, e);
            return 0;
        }
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int processPendingScanLogs() {
        try {
            log.info("开始处理未处理的扫码记录");
            
            // 获取待处理的扫码记录 (processStatus = 'pending')
            Map<String, Object> params = new HashMap<>();
            // hospitalId and appcode are passed as null below, so the pending filter and the limit
            // of 100 reach the mapper only through params.
            params.put("processStatus", "pending");
            params.put("limit", 100); // 每次处理100条
            
            List<QrCodeScanLog> pendingLogs = qrCodeScanLogMapper.selectByHospitalIdAndAppcode(
                null, // 不限制医院
                null, // 不限制应用
                params
            );
            
            // A null list from the mapper would throw here, and the outer catch would then return
            // 0.
            if (pendingLogs.isEmpty()) {
                log.debug("没有待处理的扫码记录");
                return 0;
            }
            
            int processedCount = 0;
            
            // Each log gets its own try so one failure does not stop the others. Both
            // processSingleScanLog and updateScanLogStatus are called on this, so they run in this
            // method's transaction. If marking a log as failed also throws, the outer catch ends
            // the batch and returns 0.
            for (QrCodeScanLog scanLog : pendingLogs) {
                try {
                    processSingleScanLog(scanLog);
                    // Only successes are counted; for example, 100 fetched logs with 3 failures
                    // return 97.
                    processedCount++;
                } catch (Exception e) {
                    log.error("处理单条扫码记录失败: logId={}", scanLog.getId(), e);
                    
                    // 标记为处理失败
                    scanLog.setProcessStatus("failed");
                    // The exception message can be null, which leaves errorMessage null.
                    scanLog.setErrorMessage(e.getMessage());
                    updateScanLogStatus(scanLog);
                }
            }
            
            log.info("处理未处理扫码记录完成: totalCount={}, processedCount={}", 
                    pendingLogs.size(), processedCount);
            
            return processedCount;
            
        } catch (Exception e) {
            log.error("批量处理扫码记录异常", e);
            return 0;
        }
    }
    
    /**
     * 处理单条扫码记录：标记为已完成并更新状态
     */
    private void processSingleScanLog(QrCodeScanLog scanLog) {
        try {
            log.debug("处理扫码记录: logId={}, qrCodeId={}, externalUserId={}", 
                    scanLog.getId(), scanLog.getQrCodeId(), scanLog.getExternalUserId());
            
            // Processing only sets the status and a fixed response text before saving it.
            scanLog.setProcessStatus("completed");
            scanLog.setResponseContent("处理完成");
            
            // 更新处理状态
            updateScanLogStatus(scanLog);
            
        } catch (Exception e) {
            log.error("处理单条扫码记录异常: logId={}", scanLog.getId(), e);
            throw e;
        }
    }
    
    /**
     * 创建扫码记录 - 工具方法
     */
    public QrCodeScanLog createScanLog(Long qrCodeId, String externalUserId, String userId, 
                                       String hospitalId, String appcode, String scanSource,
                                       HttpServletRequest request) {
        
        // The log is only built here, not persisted; callers pass it to recordScanLog. Because
        // times and status are already set, recordScanLog's defaults do not apply to it.
        QrCodeScanLog scanLog = new QrCodeScanLog();
        scanLog.setQrCodeId(qrCodeId);
        scanLog.setExternalUserId(externalUserId);
        scanLog.setUserId(userId);
        scanLog.setHospitalId(hospitalId);
        scanLog.setAppcode(appcode);
        // Only null becomes "qrcode"; an empty string is kept as given.
        scanLog.setScanSource(scanSource != null ? scanSource : "qrcode");
        
        // 从请求中获取IP和设备信息
        if (request != null) {
            scanLog.setScanIp(getClientIpAddress(request));
            scanLog.setUserAgent(request.getHeader("User-Agent"));
            scanLog.setReferrer(request.getHeader("Referer"));
            
            // 简单的设备类型判断
            String userAgent = scanLog.getUserAgent();
            // scanDevice stays null when there is no request or no User-Agent. The match is a
            // case-insensitive substring test, so an agent containing "Android" counts as mobile
            // and any agent without the three words counts as desktop.
            if (StringUtils.isNotEmpty(userAgent)) {
                if (userAgent.toLowerCase().contains("mobile") || 
                    userAgent.toLowerCase().contains("android") || 
                    userAgent.toLowerCase().contains("iphone")) {
                    scanLog.setScanDevice("mobile");
                } else {
                    scanLog.setScanDevice("desktop");
                }
            }
        }
        
        scanLog.setScanTime(LocalDateTime.now());
        scanLog.setProcessTime(LocalDateTime.now());
        scanLog.setProcessStatus("pending");
        
        return scanLog;
    }
    
    /**
     * 获取客户端真实IP地址
     */
    private String getClientIpAddress(HttpServletRequest request) {
        // Precedence is the first X-Forwarded-For entry, then X-Real-IP, then the socket's remote
        // address.
        String xForwardedFor = request.getHeader("X-Forwarded-For");
        String xRealIp = request.getHeader("X-Real-IP");
        String remoteAddr = request.getRemoteAddr();
        
        // A value of "unknown" in any letter case is skipped, and X-Real-IP is tried next.
        if (StringUtils.isNotEmpty(xForwardedFor) && !"unknown".equalsIgnoreCase(xForwardedFor)) {
            // X-Forwarded-For可能包含多个IP，取第一个
            int index = xForwardedFor.indexOf(",");
            if (index != -1) {
                // Example: a header of "A, B" returns "A", with the surrounding spaces trimmed.
                return xForwardedFor.substring(0, index).trim();
            } else {
                return xForwardedFor.trim();
            }
        }
        
        if (StringUtils.isNotEmpty(xRealIp) && !"unknown".equalsIgnoreCase(xRealIp)) {
            return xRealIp;
        }
        
        return remoteAddr;
    }
    
    /**
     * 获取扫码趋势数据
     */
    public Map<String, Object> getScanTrend(Long qrCodeId, String startDate, String endDate) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 获取指定时间范围内的扫码记录
            Map<String, Object> params = new HashMap<>();
            params.put("qrCodeId", qrCodeId);
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            
            // qrCodeId is passed both as an argument and inside params; the date strings go to the
            // mapper unparsed.
            List<QrCodeScanLog> logs = qrCodeScanLogMapper.selectByQrCodeId(qrCodeId, params);
            
            // 2. 按日期分组统计
            Map<LocalDate, Long> dailyScans = logs.stream()
                    .filter(log -> log.getScanTime() != null)
                    .collect(Collectors.groupingBy(
                            log -> log.getScanTime().toLocalDate(),
                            Collectors.counting()
                    ));
            
            result.put("dailyScans", dailyScans);
            result.put("totalScans", logs.size());
            
            // 3. 计算独立用户数
            Set<String> uniqueUsers = logs.stream()
                    .map(QrCodeScanLog::getExternalUserId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            
            result.put("uniqueUsers", uniqueUsers.size());
            
            log.info("获取扫码趋势数据: qrCodeId={}, totalScans={}, uniqueUsers={}", 
                    qrCodeId, logs.size(), uniqueUsers.size());
            
        } catch (Exception e) {
            // After an error the result may hold only the keys added before the failure, or none;
            // it is never null.
            log.error("获取扫码趋势数据异常: qrCodeId={}", qrCodeId, e);
        }
        
        return result;
    }
}
