/*
 * Records QR code scans and turns them into statistics: per-code overviews, daily trends,
 * rankings, hospital-wide summaries, reports and conversion rates. Each scan goes to the database
 * counter through QrCodeService and to Redis, where there is a running total, a counter for the
 * current day that expires at midnight, and a set of distinct external user ids. Read methods
 * combine database rows, scan log queries and those Redis values. The repair methods copy scan log
 * counts back into the qr code row. A daily scheduled job clears the day's counters in both
 * stores. Nearly every public method catches its own exceptions, logs them and returns an empty or
 * zero result instead of throwing.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.QrCodeScanLog;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.mapper.QrCodeScanLogMapper;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.QrCodeStatisticsService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QrCodeStatisticsServiceImpl implements QrCodeStatisticsService {
    
    private static final Logger log = LoggerFactory.getLogger(QrCodeStatisticsServiceImpl.class);
    
    @Autowired
    private QrCodeMapper qrCodeMapper;
    
    @Autowired
    private QrCodeScanLogMapper qrCodeScanLogMapper;
    
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    
    @Autowired
    private QrCodeService qrCodeService;
    
    /**
     * Each key is the prefix followed by the qr code id. The count key holds a running total as a
     * string. The today key is reset at midnight by expiry and by resetTodayScans. The users key
     * is a Redis set of external user ids that expires 7 days after its latest addition.
     */
    private static final String SCAN_COUNT_KEY_PREFIX = "qrcode:scan:count:";
    private static final String TODAY_SCAN_KEY_PREFIX = "qrcode:scan:today:";
    private static final String UNIQUE_USER_KEY_PREFIX = "qrcode:scan:users:";
    
    /**
     * The database is updated first, and only its result is returned. The two Redis helpers catch
     * their own exceptions, so a Redis outage is logged but does not change the return value. Any
     * exception from the database step is turned into false, so callers get a boolean and never an
     * exception. hospitalId, appcode and userId do not affect what is stored.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateScanStatistics(Long qrCodeId, String externalUserId, 
                                      String userId, String hospitalId, String appcode) {
        try {
            log.info("更新活码扫码统计: qrCodeId={}, externalUserId={}, userId={}", 
                    qrCodeId, externalUserId, userId);
            
            // 1. 更新数据库统计
            boolean dbResult = qrCodeService.updateScanCount(qrCodeId);
            
            // 2. 更新Redis缓存统计
            updateRedisStatistics(qrCodeId, externalUserId);
            
            // 3. 记录独立用户（用于统计转化率）
            recordUniqueUser(qrCodeId, externalUserId);
            
            log.info("活码扫码统计更新完成: qrCodeId={}, dbResult={}", qrCodeId, dbResult);
            return dbResult;
            
        } catch (Exception e) {
            log.error("更新活码扫码统计失败: qrCodeId={}, externalUserId={}", 
                    qrCodeId, externalUserId, e);
            return false;
        }
    }
    
    /**
     * Returns an empty map when the code does not exist. If an exception occurs partway through,
     * it returns whatever keys were already filled in. todayScans comes from the scan log table
     * and not from the stored column. The Redis counter is reported separately as todayScansRedis,
     * so callers can compare the two sources.
     */
    @Override
    public Map<String, Object> getScanOverview(Long qrCodeId) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 从数据库获取基础统计信息
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode == null) {
                log.warn("活码不存在: qrCodeId={}", qrCodeId);
                return result;
            }
            
            result.put("qrCodeId", qrCodeId);
            result.put("scanCount", qrCode.getScanCount() != null ? qrCode.getScanCount() : 0);
            result.put("lastScanTime", qrCode.getLastScanTime());
            
            // 2. 从扫码记录表统计今日扫码数
            int todayScansFromLog = qrCodeScanLogMapper.countTodayScans(qrCodeId);
            result.put("todayScans", todayScansFromLog);
            result.put("todayScansFromLog", todayScansFromLog); // 明确标识来源
            
            // 3. 检查数据库字段与实际数据是否一致
            Integer dbTodayScans = qrCode.getTodayScans();
            // Objects.equals boxes the int, so a null column counts as a mismatch even when the
            // log count is 0. The read then writes the log count back to the row.
            if (!Objects.equals(dbTodayScans, todayScansFromLog)) {
                log.debug("发现今日扫码数据不一致: qrCodeId={}, db={}, actual={}", 
                        qrCodeId, dbTodayScans, todayScansFromLog);
                
                // 自动修复数据库字段
                try {
                    QrCode updateQrCode = new QrCode();
                    updateQrCode.setId(qrCodeId);
                    updateQrCode.setTodayScans(todayScansFromLog);
                    qrCodeMapper.updateQrCode(updateQrCode);
                    log.debug("自动修复今日扫码数据: qrCodeId={}, corrected={}", qrCodeId, todayScansFromLog);
                } catch (Exception e) {
                    log.warn("自动修复今日扫码数据失败: qrCodeId={}", qrCodeId, e);
                }
            }
            
            // 4. 从Redis获取实时统计
            String todayCount = redisTemplate.opsForValue().get(TODAY_SCAN_KEY_PREFIX + qrCodeId);
            // A missing key gives 0. A value that is not numeric makes parseInt throw, and the
            // outer catch then returns the map as filled so far.
            if (StringUtils.isNotEmpty(todayCount)) {
                result.put("todayScansRedis", Integer.parseInt(todayCount));
            } else {
                result.put("todayScansRedis", 0);
            }
            
            // 5. 统计独立用户数
            Long uniqueUsers = redisTemplate.opsForSet().size(UNIQUE_USER_KEY_PREFIX + qrCodeId);
            result.put("uniqueUsers", uniqueUsers != null ? uniqueUsers.intValue() : 0);
            
            // 6. 计算平均每日扫码数
            if (qrCode.getCreateTime() != null) {
                // toDays truncates, and the +1 counts the creation day itself, so a code created
                // today divides by 1. For example, created 2.5 days ago gives 2 + 1 = 3 days, and
                // 10 scans / 3 = 3.333.
                long daysSinceCreation = java.time.Duration.between(
                        qrCode.getCreateTime(), LocalDateTime.now()).toDays() + 1;
                double avgDailyScans = (double) (qrCode.getScanCount() != null ? qrCode.getScanCount() : 0)
                        / daysSinceCreation;
                // Rounds to two decimals: 3.333 × 100 = 333.3, which rounds to 333 and becomes
                // 3.33.
                result.put("avgDailyScans", Math.round(avgDailyScans * 100.0) / 100.0);
            } else {
                result.put("avgDailyScans", 0.0);
            }
            
            log.debug("获取活码扫码概览: qrCodeId={}, todayScans={}, dbTodayScans={}", 
                     qrCodeId, todayScansFromLog, dbTodayScans);
            
        } catch (Exception e) {
            log.error("获取活码扫码概览失败: qrCodeId={}", qrCodeId, e);
        }
        
        return result;
    }
    
    /**
     * The window includes both ends. days = 7 gives today minus 6 through today, which is seven
     * entries. days = 0 puts startDate after endDate, so trendData is empty. Dates go to the
     * mapper as yyyy-MM-dd strings.
     */
    @Override
    public Map<String, Object> getScanTrend(Long qrCodeId, int days) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 计算日期范围
            LocalDate endDate = LocalDate.now();
            LocalDate startDate = endDate.minusDays(days - 1);
            
            // 2. 查询指定时间范围内的扫码记录
            Map<String, Object> params = new HashMap<>();
            params.put("qrCodeId", qrCodeId);
            params.put("startDate", startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            params.put("endDate", endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            
            List<QrCodeScanLog> scanLogs = qrCodeScanLogMapper.selectByQrCodeId(qrCodeId, params);
            
            // 3. 按日期分组统计
            Map<LocalDate, Long> dailyScans = scanLogs.stream()
                    .filter(log -> log.getScanTime() != null)
                    .collect(Collectors.groupingBy(
                            log -> log.getScanTime().toLocalDate(),
                            Collectors.counting()
                    ));
            
            // 4. 构建趋势数据
            List<Map<String, Object>> trendData = new ArrayList<>();
            LocalDate currentDate = startDate;
            
            // isAfter keeps endDate in the loop. Every day in the window gets an entry, and days
            // with no scans get 0.
            while (!currentDate.isAfter(endDate)) {
                Map<String, Object> dayData = new HashMap<>();
                dayData.put("date", currentDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                dayData.put("scanCount", dailyScans.getOrDefault(currentDate, 0L));
                
                // 统计当天独立用户数
                final LocalDate dateForFilter = currentDate;
                // The whole log list is scanned again for each day, so the cost grows with days ×
                // logs. Null external ids are excluded, and each id counts once per day.
                long uniqueUsers = scanLogs.stream()
                        .filter(log -> log.getScanTime() != null && 
                                log.getScanTime().toLocalDate().equals(dateForFilter))
                        .map(QrCodeScanLog::getExternalUserId)
                        .filter(Objects::nonNull)
                        .distinct()
                        .count();
                dayData.put("uniqueUsers", uniqueUsers);
                
                trendData.add(dayData);
                currentDate = currentDate.plusDays(1);
            }
            
            result.put("trendData", trendData);
            result.put("totalScans", scanLogs.size());
            // The same id on different days counts once here. So this can be smaller than the sum
            // of the daily uniqueUsers values.
            result.put("totalUniqueUsers", scanLogs.stream()
                    .map(QrCodeScanLog::getExternalUserId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .count());
            result.put("startDate", startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            result.put("endDate", endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            
            log.info("获取活码扫码趋势: qrCodeId={}, days={}, totalScans={}", 
                    qrCodeId, days, scanLogs.size());
            
        } catch (Exception e) {
            log.error("获取活码扫码趋势失败: qrCodeId={}, days={}", qrCodeId, days, e);
        }
        
        return result;
    }
    
    /**
     * Unknown or null orderBy values fall back to scan_count. The database already returns rows in
     * scan_count order. For the other two orders every matching code is loaded so the sort below
     * can pick the true top entries before the list is cut to limit.
     */
    @Override
    public List<Map<String, Object>> getQrCodeRanking(String hospitalId, String appcode, 
                                                     int limit, String orderBy) {
        List<Map<String, Object>> result = new ArrayList<>();
        
        try {
            // 1. 验证排序字段
            if (!Arrays.asList("scan_count", "today_scans", "unique_users").contains(orderBy)) {
                orderBy = "scan_count";
            }
            
            // 2. 查询活码排行数据（SQL按总扫码数排序，按其他指标排序时取全部活码，下面排序后再截取）
            List<QrCode> qrCodes = qrCodeMapper.selectPopularQrCodes(hospitalId, appcode,
                    "scan_count".equals(orderBy) ? limit : Integer.MAX_VALUE, null, null);
            
            // 3. 构建排行数据
            for (QrCode qrCode : qrCodes) {
                Map<String, Object> item = new HashMap<>();
                item.put("qrCodeId", qrCode.getId());
                item.put("name", qrCode.getName());
                item.put("type", qrCode.getType());
                item.put("scanCount", qrCode.getScanCount() != null ? qrCode.getScanCount() : 0);
                item.put("todayScans", qrCode.getTodayScans() != null ? qrCode.getTodayScans() : 0);
                item.put("lastScanTime", qrCode.getLastScanTime());
                
                // 获取独立用户数
                Long uniqueUsers = redisTemplate.opsForSet().size(UNIQUE_USER_KEY_PREFIX + qrCode.getId());
                item.put("uniqueUsers", uniqueUsers != null ? uniqueUsers.intValue() : 0);
                
                // 计算转化率（独立用户数/总扫码数）
                int scanCount = qrCode.getScanCount() != null ? qrCode.getScanCount() : 0;
                int uniqueUserCount = uniqueUsers != null ? uniqueUsers.intValue() : 0;
                // Rate = distinct users / total scans × 100, rounded to two decimals. For example,
                // 40 users over 200 scans gives 20.0. A code with no scans gets 0 instead of
                // dividing by zero.
                double conversionRate = scanCount > 0 ? (double) uniqueUserCount / scanCount * 100 : 0;
                item.put("conversionRate", Math.round(conversionRate * 100.0) / 100.0);
                
                result.add(item);
            }
            
            // 4. 根据orderBy进行排序
            switch (orderBy) {
                case "today_scans":
                    // All three comparators sort in descending order. The casts work because every
                    // value was stored above as a boxed int, with nulls already replaced by 0.
                    result.sort((a, b) -> Integer.compare((Integer)b.get("todayScans"), (Integer)a.get("todayScans")));
                    break;
                case "unique_users":
                    result.sort((a, b) -> Integer.compare((Integer)b.get("uniqueUsers"), (Integer)a.get("uniqueUsers")));
                    break;
                case "scan_count":
                default:
                    result.sort((a, b) -> Integer.compare((Integer)b.get("scanCount"), (Integer)a.get("scanCount")));
                    break;
            }
            
            // 5. 限制返回数量
            if (result.size() > limit) {
                // subList returns a view backed by the sorted list, not a separate copy.
                result = result.subList(0, limit);
            }
            
            log.info("获取活码排行榜: hospitalId={}, orderBy={}, limit={}, resultCount={}", 
                    hospitalId, orderBy, limit, result.size());
            
        } catch (Exception e) {
            log.error("获取活码排行榜失败: hospitalId={}, orderBy={}", hospitalId, orderBy, e);
        }
        
        return result;
    }
    
    /**
     * The code count is filtered by hospitalId only, while the scan statistics also pass appcode.
     * Whatever keys the statistics mapper returns are copied unchanged. The five zero defaults are
     * used only when it returns null.
     */
    @Override
    public Map<String, Object> getHospitalScanOverview(String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 统计医院活码总数
            int totalQrCodes = qrCodeMapper.countQrCodesByHospitalId(hospitalId);
            result.put("totalQrCodes", totalQrCodes);
            
            // 2. 统计扫码数据
            Map<String, Object> scanParams = new HashMap<>();
            scanParams.put("hospitalId", hospitalId);
            scanParams.put("appcode", appcode);
            
            Map<String, Object> scanStats = qrCodeScanLogMapper.countScanStatistics(scanParams);
            if (scanStats != null) {
                result.putAll(scanStats);
            } else {
                result.put("totalScans", 0);
                result.put("todayScans", 0);
                result.put("yesterdayScans", 0);
                result.put("weekScans", 0);
                result.put("monthScans", 0);
            }
            
            // 3. 按类型统计
            List<QrCode> typeDistribution = qrCodeMapper.countQrCodesByType(hospitalId);
            Map<String, Integer> typeStats = new HashMap<>();
            // Each returned row carries a type and uses its scanCount field as that type's number.
            // If a type appears twice, the later row overwrites the earlier one, and a null type
            // becomes a null key.
            for (QrCode qrCode : typeDistribution) {
                String type = qrCode.getType();
                int count = qrCode.getScanCount() != null ? qrCode.getScanCount() : 0;
                typeStats.put(type, count);
            }
            result.put("typeDistribution", typeStats);
            
            log.info("获取医院活码统计概览: hospitalId={}, totalQrCodes={}", hospitalId, totalQrCodes);
            
        } catch (Exception e) {
            log.error("获取医院活码统计概览失败: hospitalId={}", hospitalId, e);
        }
        
        return result;
    }
    
    /**
     * The cron fields are second, minute, hour, day, month and weekday, so this runs at 00:00:00
     * every day. The database column is reset first and then the Redis day counters. On any
     * exception the method returns 0.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @Scheduled(cron = "0 0 0 * * ?") // 每天0点执行
    public int resetTodayScans() {
        try {
            log.info("开始重置今日扫码次数");
            
            // 1. 重置数据库中的today_scans字段
            int resetCount = qrCodeMapper.resetTodayScans();
            
            // 2. 清理Redis中的今日统计缓存
            Set<String> todayKeys = redisTemplate.keys(TODAY_SCAN_KEY_PREFIX + "*");
            if (todayKeys != null && !todayKeys.isEmpty()) {
                redisTemplate.delete(todayKeys);
                log.info("清理今日扫码缓存: keyCount={}", todayKeys.size());
            }
            
            log.info("重置今日扫码次数完成: resetCount={}", resetCount);
            return resetCount;
            
        } catch (Exception e) {
            log.error("重置今日扫码次数失败", e);
            return 0;
        }
    }
    
    /**
     * The period statistics are copied in first. The metadata keys added after them replace any
     * statistics entries with the same names, such as startDate or endDate. The top 10 list comes
     * from getQrCodeRanking ordered by scan_count, which catches its own errors and can come back
     * empty.
     */
    @Override
    public Map<String, Object> generateScanReport(String hospitalId, String appcode, 
                                                String startDate, String endDate) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 基础统计数据
            Map<String, Object> params = new HashMap<>();
            params.put("hospitalId", hospitalId);
            params.put("appcode", appcode);
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            
            Map<String, Object> periodStats = qrCodeScanLogMapper.countScanStatistics(params);
            if (periodStats != null) {
                result.putAll(periodStats);
            }
            
            // 2. Top活码排行
            List<Map<String, Object>> topQrCodes = getQrCodeRanking(hospitalId, appcode, 10, "scan_count");
            result.put("topQrCodes", topQrCodes);
            
            // 3. 添加报表元信息
            result.put("reportDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            result.put("hospitalId", hospitalId);
            result.put("appcode", appcode);
            
            log.info("生成活码统计报表: hospitalId={}, startDate={}, endDate={}", 
                    hospitalId, startDate, endDate);
            
        } catch (Exception e) {
            log.error("生成活码统计报表失败: hospitalId={}, startDate={}, endDate={}", 
                    hospitalId, startDate, endDate, e);
        }
        
        return result;
    }
    
    @Override
    public Map<String, Integer> incrementScanCount(Long qrCodeId) {
        Map<String, Integer> result = new HashMap<>();
        
        try {
            // 1. 更新Redis中的总扫码数
            String totalKey = SCAN_COUNT_KEY_PREFIX + qrCodeId;
            // INCR creates a missing key at 0 before adding, so the first scan of a code returns 1
            // for both counters.
            Long totalCount = redisTemplate.opsForValue().increment(totalKey, 1);
            
            // 2. 更新Redis中的今日扫码数
            String todayKey = TODAY_SCAN_KEY_PREFIX + qrCodeId;
            Long todayCount = redisTemplate.opsForValue().increment(todayKey, 1);
            
            // 设置今日扫码数key的过期时间（到明天0点）
            LocalDateTime nextMidnight = LocalDateTime.now().plusDays(1).withHour(0).withMinute(0).withSecond(0);
            redisTemplate.expireAt(todayKey, java.util.Date.from(
                    nextMidnight.atZone(java.time.ZoneId.systemDefault()).toInstant()));
            
            // intValue keeps only the low 32 bits, so counts beyond the int range would wrap.
            // Nothing is written to the database or to the user set here.
            result.put("totalCount", totalCount.intValue());
            result.put("todayCount", todayCount.intValue());
            
            log.debug("实时更新扫码次数: qrCodeId={}, totalCount={}, todayCount={}", 
                     qrCodeId, totalCount, todayCount);
            
        } catch (Exception e) {
            log.error("实时更新扫码次数失败: qrCodeId={}", qrCodeId, e);
            result.put("totalCount", 0);
            result.put("todayCount", 0);
        }
        
        return result;
    }
    
    /**
     * All matching log rows count as scans. Only rows with followStatus exactly new_follow count
     * as new follows, and null user ids are left out of the distinct count. For example, 50 scans
     * with 20 users and 5 new follows gives scanToUserRate 40.0 and followRate 10.0.
     */
    @Override
    public Map<String, Object> getConversionStatistics(Long qrCodeId, String startDate, String endDate) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 获取扫码记录
            Map<String, Object> params = new HashMap<>();
            params.put("qrCodeId", qrCodeId);
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            
            List<QrCodeScanLog> scanLogs = qrCodeScanLogMapper.selectByQrCodeId(qrCodeId, params);
            
            // 2. 计算转化率指标
            int totalScans = scanLogs.size();
            int newFollows = (int) scanLogs.stream()
                    .filter(log -> "new_follow".equals(log.getFollowStatus()))
                    .count();
            
            // 统计独立用户
            Set<String> uniqueUsers = scanLogs.stream()
                    .map(QrCodeScanLog::getExternalUserId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            
            // 计算转化率
            double scanToUserRate = totalScans > 0 ? (double) uniqueUsers.size() / totalScans * 100 : 0;
            double followRate = totalScans > 0 ? (double) newFollows / totalScans * 100 : 0;
            
            result.put("totalScans", totalScans);
            result.put("uniqueUsers", uniqueUsers.size());
            result.put("newFollows", newFollows);
            result.put("scanToUserRate", Math.round(scanToUserRate * 100.0) / 100.0);
            result.put("followRate", Math.round(followRate * 100.0) / 100.0);
            
            // The log prints followRate before rounding, so it can show more decimals than the
            // returned value.
            log.info("获取活码转化率统计: qrCodeId={}, totalScans={}, uniqueUsers={}, followRate={}%", 
                    qrCodeId, totalScans, uniqueUsers.size(), followRate);
            
        } catch (Exception e) {
            log.error("获取活码转化率统计失败: qrCodeId={}", qrCodeId, e);
        }
        
        return result;
    }
    
    /**
     * Treats the scan log as the source of truth. For each code it recomputes the total and the
     * current day's count, and writes both back when either stored value differs. The result is
     * the number of codes actually updated.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int repairStatisticsConsistency() {
        try {
            log.info("开始修复统计数据一致性");
            
            int repairedCount = 0;
            
            // 1. 获取所有活码
            List<QrCode> allQrCodes = qrCodeMapper.selectQrCodeList(new QrCode(), null, 0, Integer.MAX_VALUE);
            
            for (QrCode qrCode : allQrCodes) {
                try {
                    // 2. 重新计算该活码的统计数据
                    Map<String, Object> params = new HashMap<>();
                    params.put("qrCodeId", qrCode.getId());
                    
                    // Only qrCodeId is passed, with no date range, so the log count becomes the
                    // all-time total.
                    List<QrCodeScanLog> allLogs = qrCodeScanLogMapper.selectByQrCodeId(qrCode.getId(), params);
                    
                    // 计算实际的扫码次数
                    int actualTotalScans = allLogs.size();
                    
                    // 计算今日扫码次数
                    int actualTodayScans = qrCodeScanLogMapper.countTodayScans(qrCode.getId());
                    
                    // 3. 检查是否需要修复
                    boolean needRepair = false;
                    
                    // A null stored count never equals the computed int, so rows with nulls are
                    // rewritten even when the actual count is 0.
                    if (!Objects.equals(qrCode.getScanCount(), actualTotalScans)) {
                        log.warn("发现扫码次数不一致: qrCodeId={}, db={}, actual={}", 
                                qrCode.getId(), qrCode.getScanCount(), actualTotalScans);
                        needRepair = true;
                    }
                    
                    if (!Objects.equals(qrCode.getTodayScans(), actualTodayScans)) {
                        log.warn("发现今日扫码次数不一致: qrCodeId={}, db={}, actual={}", 
                                qrCode.getId(), qrCode.getTodayScans(), actualTodayScans);
                        needRepair = true;
                    }
                    
                    // 4. 如果需要修复，更新数据
                    if (needRepair) {
                        QrCode updateQrCode = new QrCode();
                        updateQrCode.setId(qrCode.getId());
                        updateQrCode.setScanCount(actualTotalScans);
                        updateQrCode.setTodayScans(actualTodayScans);
                        
                        // 更新最后扫码时间（如果有扫码记录）
                        if (!allLogs.isEmpty()) {
                            QrCodeScanLog latestLog = allLogs.stream()
                                    .filter(log -> log.getScanTime() != null)
                                    .max(Comparator.comparing(QrCodeScanLog::getScanTime))
                                    .orElse(null);
                            if (latestLog != null) {
                                updateQrCode.setLastScanTime(latestLog.getScanTime());
                            }
                        }
                        
                        qrCodeMapper.updateQrCode(updateQrCode);
                        repairedCount++;
                        
                        log.info("修复活码统计数据: qrCodeId={}, totalScans={}, todayScans={}", 
                                qrCode.getId(), actualTotalScans, actualTodayScans);
                    }
                    
                } catch (Exception e) {
                    log.error("修复单个活码统计数据失败: qrCodeId={}", qrCode.getId(), e);
                }
            }
            
            log.info("修复统计数据一致性完成: totalQrCodes={}, repairedCount={}", 
                    allQrCodes.size(), repairedCount);
            
            return repairedCount;
            
        } catch (Exception e) {
            log.error("修复统计数据一致性失败", e);
            return 0;
        }
    }
    
    /**
     * 更新Redis统计数据
     */
    private void updateRedisStatistics(Long qrCodeId, String externalUserId) {
        try {
            // 更新总扫码数
            String totalKey = SCAN_COUNT_KEY_PREFIX + qrCodeId;
            redisTemplate.opsForValue().increment(totalKey, 1);
            
            // 更新今日扫码数
            String todayKey = TODAY_SCAN_KEY_PREFIX + qrCodeId;
            redisTemplate.opsForValue().increment(todayKey, 1);
            
            // 设置今日数据过期时间（到明天0点）
            LocalDateTime nextMidnight = LocalDateTime.now().plusDays(1).withHour(0).withMinute(0).withSecond(0);
            redisTemplate.expireAt(todayKey, java.util.Date.from(
                    nextMidnight.atZone(java.time.ZoneId.systemDefault()).toInstant()));
            
        } catch (Exception e) {
            log.error("更新Redis统计数据失败: qrCodeId={}", qrCodeId, e);
        }
    }
    
    /**
     * 记录独立用户
     */
    private void recordUniqueUser(Long qrCodeId, String externalUserId) {
        try {
            if (StringUtils.isNotEmpty(externalUserId)) {
                String userKey = UNIQUE_USER_KEY_PREFIX + qrCodeId;
                redisTemplate.opsForSet().add(userKey, externalUserId);
                
                // 设置过期时间（7天）
                redisTemplate.expire(userKey, 7, java.util.concurrent.TimeUnit.DAYS);
            }
        } catch (Exception e) {
            log.error("记录独立用户失败: qrCodeId={}, externalUserId={}", qrCodeId, externalUserId, e);
        }
    }
}
