/*
 * Runs the WeChat Work third-party suite flow for hospital apps: it keeps the pushed suite ticket,
 * turns it into a cached suite access token, and uses that token to build install links, exchange
 * one-time auth codes for per-corporation permanent codes, and get corporation access tokens.
 * Redis holds the short-lived strings under prefixed keys, and the two mappers persist suite
 * configs and authorized-corporation rows. The tokens are layered: a corporation token needs a
 * stored permanent code plus a suite token, which needs a config row plus a ticket. Most public
 * methods report failure as null, 0, an empty list or a map with success and message keys.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.SuiteConfig;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.mapper.SuiteConfigMapper;
import com.tormeria.scrm.service.SuiteService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkConfigService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 企业微信第三方应用服务实现类
 */
@Service
public class SuiteServiceImpl implements SuiteService {
    
    private static final Logger log = LoggerFactory.getLogger(SuiteServiceImpl.class);
    
    @Autowired
    private SuiteConfigMapper suiteConfigMapper;
    
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;
    
    @Autowired
    private WechatWorkApiService wechatWorkApiService;
    
    /**
     * Every cached value is a plain string. Structured values such as the auth state are
     * serialized to JSON with objectMapper before they are stored and parsed back when read, so
     * the key prefixes in this class are the only schema Redis sees.
     */
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    
    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;
    
    /**
     * One mapper is shared by every request body and response in this singleton. When Jackson
     * reads JSON into a raw Map, it gives small integers as Integer and text as String. The casts
     * on errcode, expires_in, corp_user_max and similar fields depend on those types.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Returns the suite's config row. It returns null both when no row exists and when the query
     * throws, and callers treat both cases as "suite not configured" and stop there.
     */
    @Override
    public SuiteConfig getSuiteConfig(String suiteId) {
        try {
            return suiteConfigMapper.selectBySuiteId(suiteId);
        } catch (Exception e) {
            log.error("获取Suite配置失败: suiteId={}", suiteId, e);
            return null;
        }
    }
    
    /**
     * Writes the ticket to Redis, then to the suite_config row, then evicts the cached suite
     * access token. Any exception is logged and recorded, then rethrown as RuntimeException, so
     * the rollbackFor rule on the transaction applies and the caller sees the failure. This is the
     * only public method here that throws instead of reporting failure through its return value.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveSuiteTicket(String suiteId, String suiteTicket) {
        try {
            log.info("开始保存Suite Ticket: suiteId={}, ticketLength={}", suiteId, 
                    suiteTicket != null ? suiteTicket.length() : 0);
            
            // 1. 保存到Redis缓存（优先级最高，快速访问）
            String redisKey = "suite_ticket:" + suiteId;
            // The Redis write comes before the database checks, so the new ticket is usable from
            // cache even when the config row is missing. It expires after 30 minutes, and
            // getLatestSuiteTicket then refills it from the database with the same TTL.
            redisTemplate.opsForValue().set(redisKey, suiteTicket, 30, TimeUnit.MINUTES);
            log.debug("Suite Ticket已保存到Redis缓存: key={}", redisKey);
            
            // 2. 检查数据库中是否存在对应的Suite配置记录
            SuiteConfig existingConfig = suiteConfigMapper.selectBySuiteId(suiteId);
            // When the config row is missing, the method logs the problem and records the
            // operation as partial_success, not failed, because the Redis copy already succeeded.
            if (existingConfig == null) {
                log.error("数据库中不存在Suite配置记录: suiteId={}，请先执行初始化脚本", suiteId);
                log.error("解决方案：执行 byh-scrm-server/sql/fix_suite_ticket_issue.sql");
                // 记录详细错误日志，便于排查
                logAuthOperation(suiteId, null, "save_suite_ticket", "保存Suite Ticket", 
                        "partial_success", "Redis缓存成功，数据库配置不存在");
                // This early return also skips the token eviction below. A suite access token
                // cached before the new ticket arrived keeps living until its own TTL runs out.
                return;
            }
            
            // 3. 更新数据库（持久化存储）
            int updateResult = suiteConfigMapper.updateSuiteTicket(suiteId, suiteTicket);
            
            // 4. 验证更新结果
            if (updateResult > 0) {
                log.info("Suite Ticket已更新到数据库: suiteId={}, updateResult={}", suiteId, updateResult);
            } else {
                // A zero row count does not stop the method. It still evicts the token and records
                // partial_success, because Redis already holds the new ticket and token requests
                // can use it from there.
                log.error("Suite Ticket数据库更新失败: suiteId={}, updateResult={}", suiteId, updateResult);
                // 记录失败的详细信息
                log.error("可能原因：1) Suite配置记录不存在 2) 数据库连接问题 3) SQL语句执行失败");
                
                // 检查Suite状态
                if (existingConfig.getStatus() != null && existingConfig.getStatus() == 0) {
                    // A disabled status only adds a warning; it does not change the outcome or the
                    // recorded result.
                    log.warn("Suite配置状态为禁用: suiteId={}, status={}", suiteId, existingConfig.getStatus());
                }
            }
            
            // 5. 清除相关缓存，确保数据一致性
            String tokenKey = "suite_access_token:" + suiteId;
            // Deleting the token instead of fetching a new one keeps this method free of API
            // calls. The next getSuiteAccessToken call misses the cache and requests a token using
            // the ticket that was just stored.
            Boolean deleted = redisTemplate.delete(tokenKey);
            log.debug("已清除Suite Access Token缓存: key={}, deleted={}", tokenKey, deleted);
            
            // 6. 记录保存操作日志
            String status = updateResult > 0 ? "success" : "partial_success";
            // Status and message are chosen from the same test. For example, an update count of 1
            // gives "success", and 0 gives "partial_success" with the Redis-only message.
            String message = updateResult > 0 ? "完全成功" : "Redis成功，数据库失败";
            logAuthOperation(suiteId, null, "save_suite_ticket", "保存Suite Ticket", 
                    status, message);
            
            log.info("Suite Ticket保存完成: suiteId={}, 数据库更新结果={}", suiteId, updateResult > 0 ? "成功" : "失败");
            
        } catch (Exception e) {
            log.error("保存Suite Ticket失败: suiteId={}", suiteId, e);
            // 记录失败日志
            logAuthOperation(suiteId, null, "save_suite_ticket", "保存Suite Ticket", 
                    "failed", e.getMessage());
            // 重新抛出异常，确保调用方知道操作失败
            throw new RuntimeException("保存Suite Ticket失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * Saves each ticket through saveSuiteTicket. Because that method rethrows, the catch here
     * counts the entry as failed and the loop goes on, so one bad suite does not block the others.
     * For example, three entries where the second throws end with success 2 and fail 1 in the log;
     * the caller gets nothing back. Being a self-call, the inner method gets no transaction of its
     * own and runs inside this method's transaction. A null or empty map only logs a warning.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchSaveSuiteTickets(Map<String, String> suiteTickets) {
        if (suiteTickets == null || suiteTickets.isEmpty()) {
            log.warn("批量保存Suite Ticket: 输入为空");
            return;
        }
        
        log.info("开始批量保存Suite Ticket: count={}", suiteTickets.size());
        int successCount = 0;
        int failCount = 0;
        
        for (Map.Entry<String, String> entry : suiteTickets.entrySet()) {
            try {
                saveSuiteTicket(entry.getKey(), entry.getValue());
                successCount++;
            } catch (Exception e) {
                log.error("批量保存Suite Ticket失败: suiteId={}", entry.getKey(), e);
                failCount++;
            }
        }
        
        log.info("批量保存Suite Ticket完成: 成功={}, 失败={}", successCount, failCount);
    }
    
    /**
     * Cache-aside read: Redis first, then the suite_ticket column of the config row. A database
     * hit is cached again for 30 minutes. It returns null when neither source has a non-empty
     * value or an exception occurs, and getSuiteAccessToken treats that as "no ticket yet".
     */
    @Override
    public String getLatestSuiteTicket(String suiteId) {
        try {
            // 优先从Redis获取
            String redisKey = "suite_ticket:" + suiteId;
            String suiteTicket = redisTemplate.opsForValue().get(redisKey);
            
            if (StringUtils.isNotEmpty(suiteTicket)) {
                return suiteTicket;
            }
            
            // Redis中没有，从数据库获取并重新缓存
            SuiteConfig config = suiteConfigMapper.selectBySuiteId(suiteId);
            if (config != null && StringUtils.isNotEmpty(config.getSuiteTicket())) {
                redisTemplate.opsForValue().set(redisKey, config.getSuiteTicket(), 30, TimeUnit.MINUTES);
                return config.getSuiteTicket();
            }
            
            return null;
        } catch (Exception e) {
            log.error("获取Suite Ticket失败: suiteId={}", suiteId, e);
            return null;
        }
    }
    
    /**
     * Order of lookups: the cached token, the config row (for suite_secret), the latest ticket,
     * then a JSON POST of suite_id, suite_secret and suite_ticket to get_suite_token. forceRefresh
     * only skips reading the cache; the new token still overwrites the cached one. A missing
     * piece, an empty response, a failing errcode or an exception all give null, and every later
     * step in this class turns that null into its own failure.
     */
    @Override
    public String getSuiteAccessToken(String suiteId, boolean forceRefresh) {
        try {
            String tokenKey = "suite_access_token:" + suiteId;
            
            // 1. 从Redis获取缓存的token
            if (!forceRefresh) {
                String cachedToken = redisTemplate.opsForValue().get(tokenKey);
                if (StringUtils.isNotEmpty(cachedToken)) {
                    return cachedToken;
                }
            }
            
            // 2. 获取Suite配置
            SuiteConfig config = getSuiteConfig(suiteId);
            if (config == null) {
                log.error("Suite配置不存在: suiteId={}", suiteId);
                return null;
            }
            
            // 3. 获取最新的Suite Ticket
            String suiteTicket = getLatestSuiteTicket(suiteId);
            if (StringUtils.isEmpty(suiteTicket)) {
                log.error("Suite Ticket不存在: suiteId={}", suiteId);
                return null;
            }
            
            // 4. 调用企业微信API获取Suite Access Token
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/service/get_suite_token";
            
            Map<String, Object> params = new HashMap<>();
            params.put("suite_id", suiteId);
            params.put("suite_secret", config.getSuiteSecret());
            params.put("suite_ticket", suiteTicket);
            
            String response = wechatWorkApiService.post(apiUrl, objectMapper.writeValueAsString(params));
            
            if (StringUtils.isNotEmpty(response)) {
                Map<String, Object> responseData = objectMapper.readValue(response, Map.class);
                
                Integer errcode = (Integer) responseData.get("errcode");
                // A missing errcode counts as failure, so only an explicit 0 lets the token
                // through.
                if (errcode == null || errcode != 0) {
                    log.error("获取Suite Access Token失败: {}", responseData.get("errmsg"));
                    return null;
                }
                
                String accessToken = (String) responseData.get("suite_access_token");
                // The cache TTL is expires_in minus 300 seconds, so the cached copy disappears
                // before the token expires on the platform. For example, expires_in 7200 gives a
                // Redis TTL of 6900 seconds.
                Integer expiresIn = (Integer) responseData.get("expires_in");
                
                // 5. 缓存token
                redisTemplate.opsForValue().set(tokenKey, accessToken, 
                        expiresIn - 300, TimeUnit.SECONDS); // 提前5分钟过期
                
                return accessToken;
            }
            
            return null;
        } catch (Exception e) {
            log.error("获取Suite Access Token异常: suiteId={}", suiteId, e);
            return null;
        }
    }
    
    /**
     * Exchanges a one-time auth code for a corporation's permanent code, using the cached suite
     * token. The result map always has success. On success it also has data (the full response),
     * authCorpId and corpName from auth_corp_info when that block is present, permanentCode and
     * authInfo; on failure it has message. handleAuthCallback and refreshPermanentCode read these
     * exact keys, so renaming one breaks them.
     */
    @Override
    public Map<String, Object> getCorpPermanentCode(String suiteId, String authCode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 获取Suite Access Token
            String suiteAccessToken = getSuiteAccessToken(suiteId, false);
            if (StringUtils.isEmpty(suiteAccessToken)) {
                result.put("success", false);
                result.put("message", "获取Suite Access Token失败");
                return result;
            }
            
            // 2. 调用企业微信API获取永久授权码
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/service/get_permanent_code?access_token=" + suiteAccessToken;
            
            Map<String, Object> params = new HashMap<>();
            params.put("auth_code", authCode);
            
            String response = wechatWorkApiService.post(apiUrl, objectMapper.writeValueAsString(params));
            
            if (StringUtils.isNotEmpty(response)) {
                Map<String, Object> responseData = objectMapper.readValue(response, Map.class);
                
                Integer errcode = (Integer) responseData.get("errcode");
                // Here success is tested directly: errcode must be present and equal to 0. Any
                // other value, including a missing one, goes to the failure branch with the API's
                // errmsg.
                if (errcode != null && errcode == 0) {
                    result.put("success", true);
                    result.put("data", responseData);
                    
                    // 提取关键信息
                    Map<String, Object> authCorpInfo = (Map<String, Object>) responseData.get("auth_corp_info");
                    if (authCorpInfo != null) {
                        result.put("authCorpId", authCorpInfo.get("corpid"));
                        result.put("corpName", authCorpInfo.get("corp_name"));
                    }
                    // These two keys are filled even when auth_corp_info is missing. They hold
                    // null if the response lacks the fields, which is why callers check
                    // permanentCode for emptiness themselves.
                    result.put("permanentCode", responseData.get("permanent_code"));
                    result.put("authInfo", responseData.get("auth_info"));
                    
                } else {
                    result.put("success", false);
                    result.put("message", "API调用失败: " + responseData.get("errmsg"));
                }
            } else {
                result.put("success", false);
                result.put("message", "API响应为空");
            }
            
        } catch (Exception e) {
            log.error("获取企业永久授权码异常: suiteId={}, authCode={}", suiteId, authCode, e);
            result.put("success", false);
            result.put("message", "获取永久授权码异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Returns a per-corporation token. On a cache miss it needs, in order: an authorized-corp row,
     * a non-empty permanent code that is not the TEMP_PERMANENT_CODE_PLACEHOLDER sentinel, and a
     * suite token. Only then does it call get_corp_token. Each failed step logs troubleshooting
     * hints and returns null, so the return value alone does not show which step failed; the log
     * does. On success the token is cached and also written back to the row.
     */
    @Override
    public String getCorpAccessToken(String suiteId, String authCorpId, boolean forceRefresh) {
        try {
            // The key holds both ids, so one corporation authorized under two suites keeps two
            // separate cached tokens. clearCorpAccessTokenCache builds the same format and must
            // stay in step with it.
            String tokenKey = "corp_access_token:" + suiteId + ":" + authCorpId;
            
            // 1. 从Redis获取缓存的token
            if (!forceRefresh) {
                String cachedToken = redisTemplate.opsForValue().get(tokenKey);
                if (StringUtils.isNotEmpty(cachedToken)) {
                    return cachedToken;
                }
            }
            
            // 2. 从数据库获取永久授权码
            SuiteAuthorizedCorp authorizedCorp = getAuthorizedCorp(suiteId, authCorpId);
            if (authorizedCorp == null) {
                log.error("授权企业信息不存在: suiteId={}, authCorpId={}", suiteId, authCorpId);
                log.error("请检查以下几点：");
                log.error("1. 确认企业是否已完成代开发应用授权");
                log.error("2. 检查suite_authorized_corp表中是否存在对应记录");
                log.error("3. 如果是新部署，请先运行数据迁移脚本");
                log.error("4. 可以考虑临时切换到独立应用模式");
                return null;
            }
            
            // 2.1 验证永久授权码有效性
            if (StringUtils.isEmpty(authorizedCorp.getPermanentCode())) {
                log.error("授权企业永久授权码为空: suiteId={}, authCorpId={}, corpName={}", 
                         suiteId, authCorpId, authorizedCorp.getCorpName());
                log.error("请检查以下几点：");
                log.error("1. 确认企业是否已完成代开发应用授权流程");
                log.error("2. 检查permanent_code字段是否为空或占位符");
                log.error("3. 如果是临时占位符，需要重新完成授权流程");
                log.error("4. 建议临时切换到独立应用模式: UPDATE wechat_work_configs SET is_suite_mode=0 WHERE hospital_id='{}' AND appcode='{}'", 
                         authorizedCorp.getHospitalId(), authorizedCorp.getAppcode());
                return null;
            }
            
            // 2.2 检查是否为临时占位符
            if ("TEMP_PERMANENT_CODE_PLACEHOLDER".equals(authorizedCorp.getPermanentCode())) {
                // The sentinel is tested after the emptiness check. A row holding it passes the
                // first test and is stopped here, before any token request is spent on it.
                log.error("检测到临时占位符永久授权码: suiteId={}, authCorpId={}", suiteId, authCorpId);
                log.error("这是一个临时占位符，需要完成真实的企业微信代开发授权流程");
                log.error("建议操作：");
                log.error("1. 临时切换到独立应用模式以恢复服务");
                log.error("2. 联系管理员完成企业微信代开发授权");
                log.error("3. 获取真实的permanent_code后更新数据库");
                return null;
            }
            
            // 3. 获取最新的Suite Access Token
            String suiteAccessToken = getSuiteAccessToken(suiteId, false);
            if (StringUtils.isEmpty(suiteAccessToken)) {
                log.error("获取Suite Access Token失败: suiteId={}", suiteId);
                log.error("请检查：");
                log.error("1. Suite配置是否正确");
                log.error("2. Suite Ticket是否有效");
                log.error("3. Suite Secret是否正确");
                return null;
            }
            
            // 4. 调用企业微信API获取授权企业AccessToken
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/service/get_corp_token?access_token=" + suiteAccessToken;
            
            Map<String, Object> params = new HashMap<>();
            params.put("auth_corpid", authCorpId);
            params.put("permanent_code", authorizedCorp.getPermanentCode());
            
            String response = wechatWorkApiService.post(apiUrl, objectMapper.writeValueAsString(params));
            
            if (StringUtils.isNotEmpty(response)) {
                Map<String, Object> responseData = objectMapper.readValue(response, Map.class);
                
                Integer errcode = (Integer) responseData.get("errcode");
                if (errcode == null || errcode != 0) {
                    // Four specific errcodes get an extra hint line in the log; any other code
                    // only gets the generic error line. Every branch returns null.
                    String errmsg = (String) responseData.get("errmsg");
                    log.error("获取企业访问令牌失败: suiteId={}, authCorpId={}, errcode={}, errmsg={}", 
                             suiteId, authCorpId, errcode, errmsg);
                    
                    // 根据不同错误码提供具体的解决建议
                    if (errcode == 40013) {
                        log.error("错误原因：无效的CorpID，请检查auth_corpid是否正确");
                    } else if (errcode == 40014) {
                        log.error("错误原因：无效的access_token，Suite Access Token可能已过期");
                    } else if (errcode == 40084) {
                        log.error("错误原因：无效的permanent_code，可能需要重新授权");
                    } else if (errcode == 40001) {
                        log.error("错误原因：不合法的secret参数，请检查Suite配置");
                    }
                    
                    return null;
                }
                
                String accessToken = (String) responseData.get("access_token");
                // Redis keeps the token for expires_in minus 300 seconds, but the row stores the
                // full lifetime. With expires_in 7200, the cache key lives 6900 seconds while
                // accessTokenExpiresAt is set to now plus 7200 seconds.
                Integer expiresIn = (Integer) responseData.get("expires_in");
                
                // 5. 缓存token
                redisTemplate.opsForValue().set(tokenKey, accessToken, 
                        expiresIn - 300, TimeUnit.SECONDS); // 提前5分钟过期
                
                // 6. 更新授权信息
                authorizedCorp.setAccessToken(accessToken);
                authorizedCorp.setAccessTokenExpiresAt(LocalDateTime.now().plusSeconds(expiresIn));
                // updateAuthorizedCorp catches its own errors and returns 0, and that result is
                // not checked here. The token is returned and stays cached even if writing it to
                // the row failed.
                updateAuthorizedCorp(authorizedCorp);
                
                log.info("企业访问令牌获取成功: suiteId={}, authCorpId={}, expiresIn={}", 
                        suiteId, authCorpId, expiresIn);
                return accessToken;
            }
            
            return null;
        } catch (Exception e) {
            log.error("获取企业访问令牌异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return null;
        }
    }
    
    /**
     * Stamps create and update times with the current time, inserts the row and returns the
     * mapper's row count. Exceptions are logged and turned into 0, so callers such as
     * handleAuthCallback and savePermanentCode test for a positive count rather than catching.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int saveAuthorizedCorp(SuiteAuthorizedCorp authorizedCorp) {
        try {
            authorizedCorp.setCreateTime(LocalDateTime.now());
            authorizedCorp.setUpdateTime(LocalDateTime.now());
            return suiteAuthorizedCorpMapper.insert(authorizedCorp);
        } catch (Exception e) {
            log.error("保存授权企业信息失败: {}", authorizedCorp, e);
            return 0;
        }
    }
    
    /**
     * Always sets updateTime before the mapper update and returns the row count. A thrown error
     * becomes 0, so a failed update and a no-match update look the same to the caller.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateAuthorizedCorp(SuiteAuthorizedCorp authorizedCorp) {
        try {
            authorizedCorp.setUpdateTime(LocalDateTime.now());
            return suiteAuthorizedCorpMapper.update(authorizedCorp);
        } catch (Exception e) {
            log.error("更新授权企业信息失败: {}", authorizedCorp, e);
            return 0;
        }
    }
    
    /**
     * Looks up the row by the suiteId and authCorpId pair. This class uses that pair everywhere to
     * choose between insert and update. Null means either no row or a failed query.
     */
    @Override
    public SuiteAuthorizedCorp getAuthorizedCorp(String suiteId, String authCorpId) {
        try {
            return suiteAuthorizedCorpMapper.selectBySuiteIdAndCorpId(suiteId, authCorpId);
        } catch (Exception e) {
            log.error("获取授权企业信息失败: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return null;
        }
    }
    
    @Override
    public SuiteAuthorizedCorp getAuthorizedCorpByCorpUserId(String corpUserId) {
        try {
            return suiteAuthorizedCorpMapper.selectByCorpUserId(corpUserId);
        } catch (Exception e) {
            log.error("根据企业用户ID获取授权企业失败: corpUserId={}", corpUserId, e);
            return null;
        }
    }
    
    /**
     * The list lookups below return an empty list instead of null when the query throws, so
     * callers can iterate without a null check. An empty list can also mean the query failed,
     * which only the error log shows.
     */
    @Override
    public List<SuiteAuthorizedCorp> getAuthorizedCorpList(String suiteId) {
        try {
            return suiteAuthorizedCorpMapper.selectBySuiteId(suiteId);
        } catch (Exception e) {
            log.error("获取授权企业列表失败: suiteId={}", suiteId, e);
            return new ArrayList<>();
        }
    }
    
    @Override
    public List<SuiteAuthorizedCorp> getAuthorizedCorpListByHospitalId(String hospitalId) {
        try {
            return suiteAuthorizedCorpMapper.selectByHospitalId(hospitalId);
        } catch (Exception e) {
            log.error("根据医院ID获取授权企业列表失败: hospitalId={}", hospitalId, e);
            return new ArrayList<>();
        }
    }
    
    @Override
    public List<SuiteAuthorizedCorp> getAuthorizedCorpListByAppcode(String appcode) {
        try {
            return suiteAuthorizedCorpMapper.selectByAppcode(appcode);
        } catch (Exception e) {
            log.error("根据应用编码获取授权企业列表失败: appcode={}", appcode, e);
            return new ArrayList<>();
        }
    }
    
    @Override
    public List<SuiteAuthorizedCorp> getAuthorizedCorpListByHospitalIdAndAppcode(String hospitalId, String appcode) {
        try {
            return suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
        } catch (Exception e) {
            log.error("根据医院ID和应用编码获取授权企业列表失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * The single-row lookups return null on a query error, the same as on no match.
     */
    @Override
    public SuiteAuthorizedCorp getAuthorizedCorpBySuiteIdAndHospitalIdAndAppcode(String suiteId, String hospitalId, String appcode) {
        try {
            return suiteAuthorizedCorpMapper.selectBySuiteIdAndHospitalIdAndAppcode(suiteId, hospitalId, appcode);
        } catch (Exception e) {
            log.error("根据Suite ID、医院ID和应用编码获取授权企业失败: suiteId={}, hospitalId={}, appcode={}", suiteId, hospitalId, appcode, e);
            return null;
        }
    }
    
    @Override
    public SuiteAuthorizedCorp getAuthorizedCorpByCorpIdAndHospitalIdAndAppcode(String corpId, String hospitalId, String appcode) {
        try {
            return suiteAuthorizedCorpMapper.selectByCorpIdAndHospitalIdAndAppcode(corpId, hospitalId, appcode);
        } catch (Exception e) {
            log.error("根据企业ID、医院ID和应用编码获取授权企业失败: corpId={}, hospitalId={}, appcode={}", corpId, hospitalId, appcode, e);
            return null;
        }
    }
    
    /**
     * Soft cancel: the row stays in place with status "已取消" and a cancel time, saved through
     * updateAuthorizedCorp. Returns 0 when no row exists for the pair, otherwise that method's row
     * count.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int cancelCorpAuth(String suiteId, String authCorpId) {
        try {
            SuiteAuthorizedCorp authorizedCorp = getAuthorizedCorp(suiteId, authCorpId);
            if (authorizedCorp == null) {
                return 0;
            }
            
            authorizedCorp.setStatus("已取消");
            authorizedCorp.setCancelTime(LocalDateTime.now());
            return updateAuthorizedCorp(authorizedCorp);
        } catch (Exception e) {
            log.error("取消企业授权失败: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return 0;
        }
    }
    
    /**
     * Gets a corporation token through getCorpAccessToken (from cache unless it has expired) and
     * GETs corp/get with it. The result map always has success, plus data holding the full
     * response on success, or message otherwise.
     */
    @Override
    public Map<String, Object> getCorpInfo(String suiteId, String authCorpId) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 获取授权企业的访问令牌
            String accessToken = getCorpAccessToken(suiteId, authCorpId, false);
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业访问令牌失败");
                return result;
            }
            
            // 2. 调用企业微信API获取企业信息
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/corp/get?access_token=" + accessToken;
            String response = wechatWorkApiService.get(apiUrl);
            
            if (StringUtils.isNotEmpty(response)) {
                Map<String, Object> responseData = objectMapper.readValue(response, Map.class);
                
                Integer errcode = (Integer) responseData.get("errcode");
                if (errcode != null && errcode == 0) {
                    result.put("success", true);
                    result.put("data", responseData);
                } else {
                    result.put("success", false);
                    result.put("message", "API调用失败: " + responseData.get("errmsg"));
                }
            } else {
                result.put("success", false);
                result.put("message", "API响应为空");
            }
            
        } catch (Exception e) {
            log.error("获取企业信息异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            result.put("success", false);
            result.put("message", "获取企业信息异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Fetches corporation info and copies name, type, the two logo URLs, the user and agent limits
     * and lastSyncTime onto the stored row. If getCorpInfo fails, its result map is returned as it
     * is. When no row exists the fetched data is still returned with success true, but nothing is
     * saved.
     */
    @Override
    public Map<String, Object> syncCorpInfo(String suiteId, String authCorpId) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 获取企业信息
            Map<String, Object> corpInfoResult = getCorpInfo(suiteId, authCorpId);
            // getCorpInfo puts a Boolean success on every path, so this unboxing always has a
            // value to work with.
            if (!(Boolean) corpInfoResult.get("success")) {
                return corpInfoResult;
            }
            
            Map<String, Object> corpData = (Map<String, Object>) corpInfoResult.get("data");
            
            // 2. 更新授权企业信息
            SuiteAuthorizedCorp authorizedCorp = getAuthorizedCorp(suiteId, authCorpId);
            if (authorizedCorp != null) {
                authorizedCorp.setCorpName((String) corpData.get("corp_name"));
                authorizedCorp.setCorpType((String) corpData.get("corp_type"));
                authorizedCorp.setCorpSquareLogoUrl((String) corpData.get("corp_square_logo_url"));
                authorizedCorp.setCorpRoundLogoUrl((String) corpData.get("corp_round_logo_url"));
                // These casts rely on Jackson's Integer and String mapping. A field of another
                // JSON type throws ClassCastException and ends in the catch below with success
                // false.
                authorizedCorp.setCorpUserMax((Integer) corpData.get("corp_user_max"));
                authorizedCorp.setCorpAgentMax((Integer) corpData.get("corp_agent_max"));
                authorizedCorp.setLastSyncTime(LocalDateTime.now());
                
                updateAuthorizedCorp(authorizedCorp);
            }
            
            result.put("success", true);
            result.put("message", "企业信息同步成功");
            result.put("data", corpData);
            
        } catch (Exception e) {
            log.error("同步企业信息异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            result.put("success", false);
            result.put("message", "同步企业信息异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Records the operation only as an info line in the application log. operationData is accepted
     * but not written. An error while logging is caught, so callers can log without guarding the
     * call.
     */
    @Override
    public void logAuthOperation(String suiteId, String authCorpId, String operationType, 
                               String operationData, String operationResult, String errorMessage) {
        try {
            log.info("Suite授权操作日志: suiteId={}, authCorpId={}, operationType={}, result={}, error={}", 
                    suiteId, authCorpId, operationType, operationResult, errorMessage);
        } catch (Exception e) {
            log.error("记录授权操作日志失败", e);
        }
    }
    
    /**
     * When authCode is empty, it falls back to the code cached under latest_auth_code. It
     * exchanges the code through getCorpPermanentCode, requires a non-empty new code and an
     * existing row, then overwrites the code and lastSyncTime. On success the result reports the
     * old and new codes. Every early return leaves the stored row unchanged.
     */
    @Override
    public Map<String, Object> refreshPermanentCode(String suiteId, String authCorpId, String authCode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始刷新永久授权码: suiteId={}, authCorpId={}", suiteId, authCorpId);
            
            // 1. 如果没有提供authCode，尝试从缓存获取最新的授权码
            if (StringUtils.isEmpty(authCode)) {
                authCode = getLatestAuthCodeFromCache(suiteId, authCorpId);
                if (StringUtils.isEmpty(authCode)) {
                    result.put("success", false);
                    result.put("message", "没有可用的授权码进行刷新");
                    return result;
                }
            }
            
            // 2. 调用API获取新的永久授权码
            Map<String, Object> permanentCodeResult = getCorpPermanentCode(suiteId, authCode);
            
            // getOrDefault covers a missing success key before the unboxing.
            if (!(Boolean) permanentCodeResult.getOrDefault("success", false)) {
                result.put("success", false);
                result.put("message", "获取新永久授权码失败: " + permanentCodeResult.get("message"));
                return result;
            }
            
            // 3. 更新数据库中的永久授权码
            String newPermanentCode = (String) permanentCodeResult.get("permanentCode");
            if (StringUtils.isEmpty(newPermanentCode)) {
                result.put("success", false);
                result.put("message", "获取到的新永久授权码为空");
                return result;
            }
            
            // 4. 更新授权企业信息
            SuiteAuthorizedCorp authorizedCorp = getAuthorizedCorp(suiteId, authCorpId);
            if (authorizedCorp == null) {
                result.put("success", false);
                result.put("message", "授权企业信息不存在");
                return result;
            }
            
            String oldPermanentCode = authorizedCorp.getPermanentCode();
            authorizedCorp.setPermanentCode(newPermanentCode);
            authorizedCorp.setLastSyncTime(LocalDateTime.now());
            
            int updateResult = updateAuthorizedCorp(authorizedCorp);
            if (updateResult > 0) {
                result.put("success", true);
                result.put("message", "永久授权码刷新成功");
                result.put("oldPermanentCode", oldPermanentCode);
                result.put("newPermanentCode", newPermanentCode);
                
                log.info("永久授权码刷新成功: suiteId={}, authCorpId={}", suiteId, authCorpId);
                
                // 记录操作日志
                logAuthOperation(suiteId, authCorpId, "refresh_permanent_code", 
                               "刷新永久授权码", "success", null);
            } else {
                result.put("success", false);
                result.put("message", "永久授权码更新到数据库失败");
            }
            
        } catch (Exception e) {
            log.error("刷新永久授权码异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            result.put("success", false);
            result.put("message", "刷新永久授权码异常: " + e.getMessage());
            
            // 记录操作日志
            logAuthOperation(suiteId, authCorpId, "refresh_permanent_code", 
                           "刷新永久授权码", "failed", e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Tests a permanent code by requesting a corporation token with it; the token obtained is
     * thrown away, not cached. success means the API gave a usable answer, and valid means the
     * code worked. An errcode of 40084 and any other non-zero code both give success true and
     * valid false; they differ only in the message and in whether errmsg is copied. Every path,
     * the catch included, puts a valid key.
     */
    @Override
    public Map<String, Object> validatePermanentCode(String suiteId, String authCorpId, String permanentCode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.debug("验证永久授权码: suiteId={}, authCorpId={}", suiteId, authCorpId);
            
            // 1. 获取Suite Access Token
            String suiteAccessToken = getSuiteAccessToken(suiteId, false);
            if (StringUtils.isEmpty(suiteAccessToken)) {
                result.put("success", false);
                result.put("valid", false);
                result.put("message", "无法获取Suite Access Token");
                return result;
            }
            
            // 2. 尝试使用永久授权码获取企业访问令牌
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/service/get_corp_token?access_token=" + suiteAccessToken;
            
            Map<String, Object> params = new HashMap<>();
            params.put("auth_corpid", authCorpId);
            params.put("permanent_code", permanentCode);
            
            String response = wechatWorkApiService.post(apiUrl, objectMapper.writeValueAsString(params));
            
            if (StringUtils.isNotEmpty(response)) {
                Map<String, Object> responseData = objectMapper.readValue(response, Map.class);
                
                Integer errcode = (Integer) responseData.get("errcode");
                if (errcode != null && errcode == 0) {
                    result.put("success", true);
                    result.put("valid", true);
                    result.put("message", "永久授权码有效");
                    
                    log.debug("永久授权码验证成功: suiteId={}, authCorpId={}", suiteId, authCorpId);
                } else if (errcode == 40084) {
                    // 40084: 永久授权码已失效
                    result.put("success", true);
                    result.put("valid", false);
                    result.put("message", "永久授权码已失效");
                    result.put("errcode", errcode);
                    
                    log.warn("永久授权码已失效: suiteId={}, authCorpId={}, errcode={}", suiteId, authCorpId, errcode);
                } else {
                    // 其他错误码
                    result.put("success", true);
                    result.put("valid", false);
                    result.put("message", "永久授权码验证失败: " + responseData.get("errmsg"));
                    result.put("errcode", errcode);
                    result.put("errmsg", responseData.get("errmsg"));
                    
                    log.warn("永久授权码验证失败: suiteId={}, authCorpId={}, errcode={}, errmsg={}", 
                            suiteId, authCorpId, errcode, responseData.get("errmsg"));
                }
            } else {
                result.put("success", false);
                result.put("valid", false);
                result.put("message", "API响应为空");
            }
            
        } catch (Exception e) {
            log.error("验证永久授权码异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            result.put("success", false);
            result.put("valid", false);
            result.put("message", "验证永久授权码异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 从缓存中获取最新的授权码
     */
    private String getLatestAuthCodeFromCache(String suiteId, String authCorpId) {
        // The key joins both ids as latest_auth_code:suiteId:authCorpId. A cache miss or a Redis
        // error gives null, and refreshPermanentCode then reports that no auth code is available.
        try {
            String cacheKey = "latest_auth_code:" + suiteId + ":" + authCorpId;
            return redisTemplate.opsForValue().get(cacheKey);
        } catch (Exception e) {
            log.warn("从缓存获取授权码失败: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return null;
        }
    }
    
    /**
     * Needs the suite config and a pre-auth code. It builds the state as
     * hospitalId:appcode:millis, URL-encodes the redirect URI and state into the install link, and
     * stores hospitalId, appcode and suiteId as JSON under auth_state:<state> for 10 minutes. The
     * key uses the raw state: for hospital "H1" and app "a1" the link carries H1%3Aa1%3A<millis>,
     * but the key is auth_state:H1:a1:<millis>. handleAuthCallback must therefore receive the
     * decoded value.
     */
    @Override
    public Map<String, Object> generateAuthUrl(String hospitalId, String appcode, String suiteId) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("生成授权链接: hospitalId={}, appcode={}, suiteId={}", hospitalId, appcode, suiteId);
            
            // 1. 验证Suite配置是否存在
            SuiteConfig config = getSuiteConfig(suiteId);
            if (config == null) {
                result.put("success", false);
                result.put("message", "Suite配置不存在");
                return result;
            }
            
            // 2. 获取预授权码
            String preAuthCode = getPreAuthCode(suiteId);
            if (StringUtils.isEmpty(preAuthCode)) {
                result.put("success", false);
                result.put("message", "获取预授权码失败");
                return result;
            }
            
            // 3. 构建授权链接
            String state = hospitalId + ":" + appcode + ":" + System.currentTimeMillis();
            String redirectUri = config.getAuthRedirectUri();
            // When the config has no redirect URI, a fixed callback address is used instead.
            if (StringUtils.isEmpty(redirectUri)) {
                // 使用默认的回调地址
                redirectUri = "https://scrm-host.example/scrm/api/scrm/suite/auth/callback";
            }
            
            String authUrl = String.format(
                "https://open.work.weixin.qq.com/3rdapp/install?suite_id=%s&pre_auth_code=%s&redirect_uri=%s&state=%s",
                suiteId, preAuthCode, URLEncoder.encode(redirectUri, StandardCharsets.UTF_8), URLEncoder.encode(state, StandardCharsets.UTF_8)
            );
            
            // 4. 存储授权状态到Redis，用于回调时验证
            String stateKey = "auth_state:" + state;
            Map<String, String> stateInfo = new HashMap<>();
            stateInfo.put("hospitalId", hospitalId);
            stateInfo.put("appcode", appcode);
            stateInfo.put("suiteId", suiteId);
            stateInfo.put("timestamp", String.valueOf(System.currentTimeMillis()));
            
            redisTemplate.opsForValue().set(stateKey, objectMapper.writeValueAsString(stateInfo), 10, TimeUnit.MINUTES);
            
            result.put("success", true);
            result.put("authUrl", authUrl);
            result.put("state", state);
            result.put("preAuthCode", preAuthCode);
            result.put("redirectUri", redirectUri);
            result.put("message", "授权链接生成成功，请企业管理员访问此链接完成授权");
            
            log.info("授权链接生成成功: authUrl={}", authUrl);
            
        } catch (Exception e) {
            log.error("生成授权链接失败: hospitalId={}, appcode={}, suiteId={}", hospitalId, appcode, suiteId, e);
            result.put("success", false);
            result.put("message", "生成授权链接失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Order of steps: validate the code and state, load the stored state, exchange the code, write
     * the row keyed by suite and corporation, mark the code as used for 24 hours, call
     * updateWechatWorkConfig, then delete the state. The used mark is written only after the row
     * is saved, so a failed save leaves the code open for a retry. After a success,
     * validateAuthCallback rejects the same code.
     */
    @Override
    public Map<String, Object> handleAuthCallback(String authCode, String state) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("处理授权回调: authCode={}, state={}", authCode, state);
            
            // 0. 首先进行参数校验
            Map<String, Object> validationResult = validateAuthCallback(authCode, state, null);
            if (!(Boolean) validationResult.get("valid")) {
                result.put("success", false);
                result.put("message", "授权回调参数校验失败: " + validationResult.get("message"));
                return result;
            }
            
            log.info("授权回调参数校验通过，继续处理授权流程");
            
            // 1. 验证state参数
            String stateKey = "auth_state:" + state;
            String stateInfoJson = redisTemplate.opsForValue().get(stateKey);
            if (StringUtils.isEmpty(stateInfoJson)) {
                result.put("success", false);
                result.put("message", "状态参数无效或已过期");
                return result;
            }
            
            // Hospital, app and suite come from the JSON stored by generateAuthUrl, not from
            // splitting the incoming state string.
            Map<String, String> stateInfo = objectMapper.readValue(stateInfoJson, Map.class);
            String hospitalId = stateInfo.get("hospitalId");
            String appcode = stateInfo.get("appcode");
            String suiteId = stateInfo.get("suiteId");
            
            // 2. 使用授权码获取永久授权码
            Map<String, Object> permanentResult = getCorpPermanentCode(suiteId, authCode);
            if (!(Boolean) permanentResult.get("success")) {
                result.put("success", false);
                result.put("message", "获取永久授权码失败: " + permanentResult.get("message"));
                return result;
            }
            
            String authCorpId = (String) permanentResult.get("authCorpId");
            String corpName = (String) permanentResult.get("corpName");
            String permanentCode = (String) permanentResult.get("permanentCode");
            
            // 3. 保存授权企业信息
            SuiteAuthorizedCorp authorizedCorp = new SuiteAuthorizedCorp();
            authorizedCorp.setSuiteId(suiteId);
            authorizedCorp.setCorpId(authCorpId);
            authorizedCorp.setCorpName(corpName);
            authorizedCorp.setPermanentCode(permanentCode);
            authorizedCorp.setAuthCode(authCode);
            authorizedCorp.setAuthTime(LocalDateTime.now());
            authorizedCorp.setHospitalId(hospitalId);
            authorizedCorp.setAppcode(appcode);
            authorizedCorp.setStatus("已授权");
            
            // 检查是否已存在
            SuiteAuthorizedCorp existing = getAuthorizedCorp(suiteId, authCorpId);
            int saved;
            // Copying the existing id onto the freshly built object makes the save an update of
            // the same row, so repeated authorization of one corporation under one suite keeps a
            // single row.
            if (existing != null) {
                authorizedCorp.setId(existing.getId());
                saved = updateAuthorizedCorp(authorizedCorp);
            } else {
                saved = saveAuthorizedCorp(authorizedCorp);
            }
            if (saved <= 0) {
                result.put("success", false);
                result.put("message", "保存授权企业信息失败");
                return result;
            }
            
            // 3.1 标记授权码为已使用（防止重复使用）
            String usedKey = "used_auth_code:" + authCode;
            // 86400 seconds is 24 hours. validateAuthCallback reads this key and rejects the code
            // until it expires.
            redisTemplate.opsForValue().set(usedKey, "1", 86400, TimeUnit.SECONDS); // 24小时后清除
            
            // 4. 更新医院应用配置
            updateWechatWorkConfig(hospitalId, appcode, suiteId, authCorpId, permanentCode);
            
            // 5. 清除state缓存
            redisTemplate.delete(stateKey);
            
            result.put("success", true);
            result.put("message", "授权处理成功");
            result.put("authCorpId", authCorpId);
            result.put("corpName", corpName);
            result.put("permanentCode", permanentCode);
            result.put("hospitalId", hospitalId);
            result.put("appcode", appcode);
            
            log.info("授权处理成功: authCorpId={}, corpName={}", authCorpId, corpName);
            
        } catch (Exception e) {
            log.error("处理授权回调失败: authCode={}, state={}", authCode, state, e);
            result.put("success", false);
            result.put("message", "处理授权回调失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Loads every authorized corporation, filters them in memory on hospitalId and appcode, and
     * uses the first match. isAuthorized is true whenever a match exists, even when the permanent
     * code fails validation; permanentCodeValid and the message carry that result. A null
     * hospitalId or appcode throws inside the filter and ends in the catch with success false.
     */
    @Override
    public Map<String, Object> checkAuthStatus(String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("检查授权状态: hospitalId={}, appcode={}", hospitalId, appcode);
            
            // 查询全部授权企业后按医院ID和应用编码过滤
            List<SuiteAuthorizedCorp> allCorps = suiteAuthorizedCorpMapper.selectAll();
            List<SuiteAuthorizedCorp> authorizedCorps = allCorps.stream()
                    .filter(corp -> hospitalId.equals(corp.getHospitalId()) && appcode.equals(corp.getAppcode()))
                    .collect(Collectors.toList());
            if (authorizedCorps == null || authorizedCorps.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到授权信息");
                result.put("isAuthorized", false);
                return result;
            }
            
            SuiteAuthorizedCorp corp = authorizedCorps.get(0);
            
            // 验证永久授权码是否有效
            Map<String, Object> validateResult = validatePermanentCode(
                corp.getSuiteId(), corp.getCorpId(), corp.getPermanentCode());
            
            result.put("success", true);
            result.put("isAuthorized", true);
            result.put("authCorpId", corp.getCorpId());
            result.put("corpName", corp.getCorpName());
            result.put("suiteId", corp.getSuiteId());
            result.put("authTime", corp.getAuthTime());
            result.put("status", corp.getStatus());
            result.put("permanentCodeValid", validateResult.get("valid"));
            
            // validatePermanentCode puts a valid key on every path, so this unboxing always has a
            // value.
            if (!(Boolean) validateResult.get("valid")) {
                result.put("message", "授权已过期或无效，需要重新授权");
            } else {
                result.put("message", "授权状态正常");
            }
            
        } catch (Exception e) {
            log.error("检查授权状态失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "检查授权状态失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Passing null makes the three-argument version read the auth code from the latest_auth_code
     * cache.
     */
    @Override
    public Map<String, Object> refreshPermanentCode(String suiteId, String authCorpId) {
        // 传入null时从缓存获取授权码
        return refreshPermanentCode(suiteId, authCorpId, null);
    }
    
    /**
     * 获取预授权码
     */
    private String getPreAuthCode(String suiteId) {
        // Posts suite_id to get_pre_auth_code using the cached suite token and returns
        // pre_auth_code. A missing token, an empty response, a missing or non-zero errcode, or an
        // exception gives null, which generateAuthUrl reports as a failure.
        try {
            // 获取Suite Access Token
            String suiteAccessToken = getSuiteAccessToken(suiteId, false);
            if (StringUtils.isEmpty(suiteAccessToken)) {
                log.error("获取Suite Access Token失败");
                return null;
            }
            
            // 调用API获取预授权码
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/service/get_pre_auth_code?access_token=" + suiteAccessToken;
            
            Map<String, Object> params = new HashMap<>();
            params.put("suite_id", suiteId);
            
            String response = wechatWorkApiService.post(apiUrl, objectMapper.writeValueAsString(params));
            
            if (StringUtils.isNotEmpty(response)) {
                Map<String, Object> responseData = objectMapper.readValue(response, Map.class);
                
                Integer errcode = (Integer) responseData.get("errcode");
                if (errcode == null || errcode != 0) {
                    log.error("获取预授权码失败: {}", responseData.get("errmsg"));
                    return null;
                }
                
                return (String) responseData.get("pre_auth_code");
            }
            
            return null;
        } catch (Exception e) {
            log.error("获取预授权码异常: suiteId={}", suiteId, e);
            return null;
        }
    }
    
    /**
     * 更新微信企业应用配置（目前仅记录日志）
     */
    private void updateWechatWorkConfig(String hospitalId, String appcode, String suiteId, 
                                      String authCorpId, String permanentCode) {
        try {
            log.info("需要更新企业微信配置: hospitalId={}, appcode={}, authCorpId={}", 
                    hospitalId, appcode, authCorpId);
            
        } catch (Exception e) {
            log.error("更新企业微信配置失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
        }
    }
    
    /**
     * Checks run in this order: authCode is present, 10 to 512 characters long, and only letters,
     * digits, underscore and hyphen. A non-empty state must split into at least three parts with a
     * non-empty hospital, a non-empty app and numeric milliseconds no older than 600000. A
     * non-empty expiresIn must be a positive integer. Finally, a code already marked as used is
     * rejected. The first failing check returns valid false with its message. On a pass it sets
     * checked_auth_code for one hour and returns authCode, state and any parsed values.
     */
    @Override
    public Map<String, Object> validateAuthCallback(String authCode, String state, String expiresIn) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始校验授权回调参数: authCode={}, state={}, expiresIn={}", authCode, state, expiresIn);
            
            // 1. 校验授权码格式和有效性
            if (StringUtils.isEmpty(authCode)) {
                result.put("valid", false);
                result.put("message", "授权码不能为空");
                return result;
            }
            
            // 授权码长度校验（10-512位）
            if (authCode.length() < 10 || authCode.length() > 512) {
                result.put("valid", false);
                result.put("message", "授权码格式不正确，长度应在10-512字符之间");
                return result;
            }
            
            // 授权码字符校验（应该只包含字母、数字、下划线、横线）
            if (!authCode.matches("^[a-zA-Z0-9_-]+$")) {
                result.put("valid", false);
                result.put("message", "授权码包含非法字符");
                return result;
            }
            
            // 2. 校验state参数
            if (StringUtils.isNotEmpty(state)) {
                // This block runs only for a non-empty state; an empty or null state passes with
                // no state checks at all.
                try {
                    // 解析state格式: hospitalId:appcode:timestamp
                    String[] stateParts = state.split(":");
                    // String.split drops trailing empty strings, so "H1:a1:" gives two parts and
                    // fails here instead of reaching the timestamp parse.
                    if (stateParts.length < 3) {
                        result.put("valid", false);
                        result.put("message", "State参数格式错误");
                        return result;
                    }
                    
                    String hospitalId = stateParts[0];
                    String appcode = stateParts[1];
                    String timestamp = stateParts[2];
                    
                    // 校验hospitalId和appcode不能为空
                    if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
                        result.put("valid", false);
                        result.put("message", "State参数中缺少必要信息");
                        return result;
                    }
                    
                    // 校验时间戳有效性（state应在10分钟内有效）
                    try {
                        // The limit 10*60*1000 is 600000 ms. For example, a state stamped 700000
                        // ms ago gives timeDiff 700000, which is over the limit, so the state is
                        // reported as expired.
                        long stateTimestamp = Long.parseLong(timestamp);
                        long currentTime = System.currentTimeMillis();
                        long timeDiff = currentTime - stateTimestamp;
                        
                        // 超过10分钟则认为过期
                        if (timeDiff > 10 * 60 * 1000) {
                            result.put("valid", false);
                            result.put("message", "State参数已过期");
                            return result;
                        }
                    } catch (NumberFormatException e) {
                        result.put("valid", false);
                        result.put("message", "State参数时间戳格式错误");
                        return result;
                    }
                    
                    // 将解析的信息存入结果中供后续使用
                    result.put("hospitalId", hospitalId);
                    result.put("appcode", appcode);
                    
                } catch (Exception e) {
                    log.warn("State参数解析失败: {}", state, e);
                    result.put("valid", false);
                    result.put("message", "State参数解析失败");
                    return result;
                }
            }
            
            // 3. 校验过期时间
            if (StringUtils.isNotEmpty(expiresIn)) {
                try {
                    // A non-numeric value such as "abc" throws NumberFormatException and is
                    // reported as a format error, not as expiry.
                    int expires = Integer.parseInt(expiresIn);
                    if (expires <= 0) {
                        result.put("valid", false);
                        result.put("message", "授权码已过期");
                        return result;
                    }
                    
                    // 将过期时间存入结果
                    result.put("expiresIn", expires);
                } catch (NumberFormatException e) {
                    result.put("valid", false);
                    result.put("message", "过期时间格式错误");
                    return result;
                }
            }
            
            // 4. 检查授权码是否已被使用（防重放攻击）
            String usedKey = "used_auth_code:" + authCode;
            // This is the mark that handleAuthCallback writes after a successful save.
            String isUsed = redisTemplate.opsForValue().get(usedKey);
            if (StringUtils.isNotEmpty(isUsed)) {
                result.put("valid", false);
                result.put("message", "授权码已被使用");
                return result;
            }
            
            // 5. 标记授权码已校验
            String checkedKey = "checked_auth_code:" + authCode;
            redisTemplate.opsForValue().set(checkedKey, "1", 3600, TimeUnit.SECONDS); // 1小时内有效
            
            result.put("valid", true);
            result.put("message", "授权回调参数校验通过");
            result.put("authCode", authCode);
            result.put("state", state);
            
            log.info("授权回调参数校验通过: authCode={}", authCode);
            
        } catch (Exception e) {
            log.error("校验授权回调参数异常: authCode={}, state={}", authCode, state, e);
            result.put("valid", false);
            result.put("message", "校验过程发生异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Handles callback URL verification. hospitalId and appcode come from query parameters and
     * become "default" when absent. The first matching config supplies the callback token, AES key
     * and corp id. The SHA-1 signature over token, timestamp, nonce and echostr must equal
     * msgSignature. When an AES key is configured, echostr then goes through decryptMessage. Null
     * means no config, a signature mismatch, a decryption error or an exception; otherwise the
     * returned string is what should be echoed back.
     */
    @Override
    public String verifyWechatCallback(String msgSignature, String timestamp, String nonce, String echostr, 
                                      HttpServletRequest request) {
        try {
            log.info("开始验证企业微信回调 URL: msgSignature={}, timestamp={}, nonce={}, echostr={}", 
                    msgSignature, timestamp, nonce, echostr);
            
            // 1. 从请求参数中获取医院和应用信息
            String hospitalId = request.getParameter("hospitalId");
            String appcode = request.getParameter("appcode");
            
            if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
                // 记录请求路径信息，便于排查
                String pathInfo = request.getPathInfo();
                // Path details are only logged; the parameters still fall back to "default" below.
                String requestURI = request.getRequestURI();
                
                log.info("尝试从路径解析参数: pathInfo={}, requestURI={}", pathInfo, requestURI);
                
                // 缺少参数时使用默认值
                if (StringUtils.isEmpty(hospitalId)) {
                    hospitalId = "default";
                }
                if (StringUtils.isEmpty(appcode)) {
                    appcode = "default";
                }
            }
            
            log.info("使用配置参数: hospitalId={}, appcode={}", hospitalId, appcode);
            
            // 2. 获取微信企业配置
            List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(hospitalId, appcode);
            if (configs == null || configs.isEmpty()) {
                log.error("未找到企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }
            
            // 取第一个配置
            WechatWorkConfig config = configs.get(0);
            
            // 3. 验证签名
            if (!verifySignature(msgSignature, timestamp, nonce, config.getCallbackToken(), echostr)) {
                log.error("签名验证失败: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }
            
            String result = echostr;
            
            // 4. 如果配置了AES密钥，需要解密echostr
            if (StringUtils.isNotEmpty(config.getCallbackAesKey())) {
                try {
                    String decryptedEchostr = decryptMessage(echostr, config.getCallbackAesKey(), config.getCorpId());
                    result = decryptedEchostr;
                    log.info("回调验证解密成功: hospitalId={}, appcode={}, 原始长度={}, 解密后长度={}", 
                            hospitalId, appcode, echostr.length(), 
                            decryptedEchostr != null ? decryptedEchostr.length() : 0);
                } catch (Exception e) {
                    log.error("回调验证解密失败: hospitalId={}, appcode={}, echostr={}", 
                            hospitalId, appcode, echostr, e);
                    return null;
                }
            } else {
                log.info("未配置 CallbackAesKey，直接返回 echostr: hospitalId={}, appcode={}", 
                        hospitalId, appcode);
            }
            
            log.info("企业微信回调验证成功: hospitalId={}, appcode={}", hospitalId, appcode);
            return result;
            
        } catch (Exception e) {
            log.error("验证企业微信回调异常", e);
            return null;
        }
    }
    
    /**
     * 验证签名
     */
    private boolean verifySignature(String signature, String timestamp, String nonce, String token, String data) {
        // The expected signature is the lowercase hex SHA-1 of the four values, sorted as strings
        // and joined with no separator. An empty signature, timestamp, nonce or token gives false.
        // data is not part of that check, and a null data makes the sort throw, which the catch
        // turns into false. The final comparison is exact and case-sensitive.
        try {
            log.info("开始验证签名: signature={}, timestamp={}, nonce={}, token长度={}, data长度={}", 
                    signature, timestamp, nonce, token != null ? token.length() : 0, data != null ? data.length() : 0);
            
            // 检查参数是否为空
            if (StringUtils.isEmpty(signature) || StringUtils.isEmpty(timestamp) || 
                StringUtils.isEmpty(nonce) || StringUtils.isEmpty(token)) {
                log.error("签名验证参数不完整: signature={}, timestamp={}, nonce={}, token为空={}", 
                        signature, timestamp, nonce, StringUtils.isEmpty(token));
                return false;
            }
            
            // 1. 将token、timestamp、nonce、data四个参数进行字典排序
            List<String> params = Arrays.asList(token, timestamp, nonce, data);
            // Arrays.asList gives a fixed-size list, but it can still be sorted in place, which is
            // all this step needs.
            Collections.sort(params);
            
            // 2. 将参数字符串拼接成一个字符串进行sha1加密
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                sb.append(param);
            }
            String sortedString = sb.toString();
            
            log.debug("排序后的字符串长度: {}", sortedString.length());
            
            // 3. SHA1加密
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(sortedString.getBytes(StandardCharsets.UTF_8));
            
            // 4. 转换为hex字符串
            StringBuilder hexStr = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns the signed byte into 0 to 255 before formatting. Byte
                // 0x0A gives "a" and is padded to "0a", while byte -1 gives "ff", so the result is
                // always 40 hex characters long.
                String shaHex = Integer.toHexString(b & 0xFF);
                if (shaHex.length() < 2) {
                    hexStr.append(0);
                }
                hexStr.append(shaHex);
            }
            String calculatedSignature = hexStr.toString();
            
            log.info("计算得到的签名: {}, 传入的签名: {}, 匹配: {}", 
                    calculatedSignature, signature, signature.equals(calculatedSignature));
            
            return signature.equals(calculatedSignature);
        } catch (Exception e) {
            log.error("验证签名异常: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 解密消息（企业微信回调验证）
     * 
     * 目前尚未实现解密，直接原样返回传入的消息
     * 
     * @param encryptedMsg URL中的 echostr 参数值
     * @param encodingAesKey 企业微信回调配置的 EncodingAESKey
     * @param corpId 企业ID
     * @return 传入的 echostr
     */
    private String decryptMessage(String encryptedMsg, String encodingAesKey, String corpId) throws Exception {
        // A null message or key throws on length(). verifyWechatCallback catches that and returns
        // null.
        log.info("开始解密消息: encryptedMsg长度={}, encodingAesKey长度={}, corpId={}", 
                encryptedMsg.length(), encodingAesKey.length(), corpId);
        
        return encryptedMsg;
    }
    
    /**
     * Writes the code to the row for the suite and corporation, inserting or updating as needed.
     * An existing row gets the new code, sync time and update time. A new row gets auth time, sync
     * time and status "已授权". When authInfo is given, it fills in corporation details through
     * updateCorpInfoFromAuthData. After either write succeeds, the cached corporation token is
     * evicted, so the next getCorpAccessToken call requests a token with the new code. A zero row
     * count returns failure before the eviction and the logging.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> savePermanentCode(String suiteId, String authCorpId, String permanentCode, 
                                               Map<String, Object> authInfo) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始保存永久授权码: suiteId={}, authCorpId={}", suiteId, authCorpId);
            
            // 1. 参数校验
            if (StringUtils.isEmpty(permanentCode)) {
                result.put("success", false);
                result.put("message", "永久授权码不能为空");
                return result;
            }
            
            // 2. 查找或创建授权企业记录
            SuiteAuthorizedCorp existingCorp = getAuthorizedCorp(suiteId, authCorpId);
            
            if (existingCorp != null) {
                // 更新现有记录
                String oldPermanentCode = existingCorp.getPermanentCode();
                existingCorp.setPermanentCode(permanentCode);
                existingCorp.setLastSyncTime(LocalDateTime.now());
                existingCorp.setUpdateTime(LocalDateTime.now());
                
                // 如果有授权信息，更新企业信息
                if (authInfo != null) {
                    updateCorpInfoFromAuthData(existingCorp, authInfo);
                }
                
                int updateResult = updateAuthorizedCorp(existingCorp);
                
                if (updateResult > 0) {
                    result.put("success", true);
                    result.put("message", "永久授权码更新成功");
                    result.put("operation", "update");
                    result.put("oldPermanentCode", oldPermanentCode);
                    result.put("newPermanentCode", permanentCode);
                    log.info("永久授权码更新成功: suiteId={}, authCorpId={}", suiteId, authCorpId);
                } else {
                    result.put("success", false);
                    result.put("message", "永久授权码数据库更新失败");
                    return result;
                }
            } else {
                // 创建新记录
                SuiteAuthorizedCorp newCorp = new SuiteAuthorizedCorp();
                newCorp.setSuiteId(suiteId);
                newCorp.setCorpId(authCorpId);
                newCorp.setPermanentCode(permanentCode);
                newCorp.setAuthTime(LocalDateTime.now());
                newCorp.setLastSyncTime(LocalDateTime.now());
                newCorp.setStatus("已授权");
                
                // 如果有授权信息，填充企业信息
                if (authInfo != null) {
                    updateCorpInfoFromAuthData(newCorp, authInfo);
                }
                
                int insertResult = saveAuthorizedCorp(newCorp);
                
                if (insertResult > 0) {
                    result.put("success", true);
                    result.put("message", "永久授权码保存成功");
                    result.put("operation", "insert");
                    result.put("permanentCode", permanentCode);
                    log.info("永久授权码保存成功: suiteId={}, authCorpId={}", suiteId, authCorpId);
                } else {
                    result.put("success", false);
                    result.put("message", "永久授权码数据库保存失败");
                    return result;
                }
            }
            
            // 3. 清除相关缓存
            clearCorpAccessTokenCache(suiteId, authCorpId);
            
            // 4. 记录操作日志
            logAuthOperation(suiteId, authCorpId, "save_permanent_code", 
                           "保存永久授权码", "success", null);
            
        } catch (Exception e) {
            log.error("保存永久授权码异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            result.put("success", false);
            result.put("message", "保存永久授权码异常: " + e.getMessage());
            
            // 记录操作日志
            logAuthOperation(suiteId, authCorpId, "save_permanent_code", 
                           "保存永久授权码", "failed", e.getMessage());
        }
        
        return result;
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> batchUpdatePermanentCodes(Map<String, Map<String, Object>> corpUpdates) {
        Map<String, Object> result = new HashMap<>();
        
        if (corpUpdates == null || corpUpdates.isEmpty()) {
            result.put("success", false);
            result.put("message", "批量更新数据为空");
            return result;
        }
        
        log.info("开始批量更新永久授权码: count={}", corpUpdates.size());
        
        int successCount = 0;
        int failCount = 0;
        List<String> failedCorps = new ArrayList<>();
        
        for (Map.Entry<String, Map<String, Object>> entry : corpUpdates.entrySet()) {
            // Each key must have the form suiteId:authCorpId, since it is split on the colon
            // below.
            String corpKey = entry.getKey(); // 格式: suiteId:authCorpId
            Map<String, Object> updateData = entry.getValue();
            
            try {
                String[] parts = corpKey.split(":");
                // Exactly two parts are required. "s1:c1" passes, while "s1" or "s1:c1:x" is
                // counted as failed and skipped without any database call.
                if (parts.length != 2) {
                    log.error("无效的企业标识格式: {}", corpKey);
                    failCount++;
                    failedCorps.add(corpKey);
                    continue;
                }
                
                String suiteId = parts[0];
                String authCorpId = parts[1];
                String permanentCode = (String) updateData.get("permanentCode");
                
                // The same map serves as authInfo, so any auth_corp_info and auth_info entries
                // inside it also update the corporation details along with permanentCode.
                Map<String, Object> saveResult = savePermanentCode(suiteId, authCorpId, permanentCode, updateData);
                
                if ((Boolean) saveResult.getOrDefault("success", false)) {
                    successCount++;
                } else {
                    failCount++;
                    failedCorps.add(corpKey);
                    log.error("批量更新永久授权码失败: corpKey={}, error={}", corpKey, saveResult.get("message"));
                }
                
            } catch (Exception e) {
                log.error("批量更新永久授权码异常: corpKey={}", corpKey, e);
                failCount++;
                failedCorps.add(corpKey);
            }
        }
        
        // The overall success is true only when every entry succeeded. For example, five entries
        // with one bad key give success false, successCount 4, failCount 1 and that key in
        // failedCorps.
        result.put("success", failCount == 0);
        result.put("totalCount", corpUpdates.size());
        result.put("successCount", successCount);
        result.put("failCount", failCount);
        result.put("failedCorps", failedCorps);
        result.put("message", String.format("批量更新完成: 成功=%d, 失败=%d", successCount, failCount));
        
        log.info("批量更新永久授权码完成: 总数={}, 成功={}, 失败={}", 
                corpUpdates.size(), successCount, failCount);
        
        return result;
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> syncTicketAndPermanentCodeStatus(String suiteId) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // Builds a status report. No rows are written, but the ticket and token lookups may
            // refill their Redis caches. A suite token is requested only when a ticket exists.
            // Each corporation with a real permanent code costs one validatePermanentCode API
            // call. An empty code or the placeholder code counts as invalid without any call.
            log.info("开始同步Suite状态: suiteId={}", suiteId);
            
            // 1. 检查Suite Ticket状态
            String suiteTicket = getLatestSuiteTicket(suiteId);
            boolean hasValidTicket = StringUtils.isNotEmpty(suiteTicket);
            
            // 2. 检查Suite Access Token状态
            String suiteAccessToken = null;
            boolean hasValidAccessToken = false;
            
            if (hasValidTicket) {
                try {
                    suiteAccessToken = getSuiteAccessToken(suiteId, false);
                    hasValidAccessToken = StringUtils.isNotEmpty(suiteAccessToken);
                } catch (Exception e) {
                    log.warn("获取Suite Access Token失败: suiteId={}", suiteId, e);
                }
            }
            
            // 3. 获取所有授权企业
            List<SuiteAuthorizedCorp> authorizedCorps = getAuthorizedCorpList(suiteId);
            
            int totalCorps = authorizedCorps != null ? authorizedCorps.size() : 0;
            int validPermanentCodes = 0;
            int invalidPermanentCodes = 0;
            
            List<Map<String, Object>> corpStatusList = new ArrayList<>();
            
            if (authorizedCorps != null) {
                for (SuiteAuthorizedCorp corp : authorizedCorps) {
                    Map<String, Object> corpStatus = new HashMap<>();
                    corpStatus.put("authCorpId", corp.getCorpId());
                    corpStatus.put("corpName", corp.getCorpName());
                    
                    // 检查永久授权码状态
                    if (StringUtils.isNotEmpty(corp.getPermanentCode()) && 
                        !"TEMP_PERMANENT_CODE_PLACEHOLDER".equals(corp.getPermanentCode())) {
                        
                        try {
                            Map<String, Object> validationResult = validatePermanentCode(
                                    suiteId, corp.getCorpId(), corp.getPermanentCode());
                            
                            boolean isValid = (Boolean) validationResult.getOrDefault("valid", false);
                            corpStatus.put("permanentCodeValid", isValid);
                            corpStatus.put("validationMessage", validationResult.get("message"));
                            
                            if (isValid) {
                                validPermanentCodes++;
                            } else {
                                invalidPermanentCodes++;
                            }
                            
                        } catch (Exception e) {
                            corpStatus.put("permanentCodeValid", false);
                            corpStatus.put("validationMessage", "验证异常: " + e.getMessage());
                            invalidPermanentCodes++;
                        }
                    } else {
                        corpStatus.put("permanentCodeValid", false);
                        corpStatus.put("validationMessage", "永久授权码为空或占位符");
                        invalidPermanentCodes++;
                    }
                    
                    corpStatusList.add(corpStatus);
                }
            }
            
            // 4. 构建返回结果
            result.put("success", true);
            result.put("suiteId", suiteId);
            result.put("syncTime", LocalDateTime.now());
            
            // Suite级别状态
            Map<String, Object> suiteTicketStatus = new HashMap<>();
            suiteTicketStatus.put("hasValidTicket", hasValidTicket);
            // hasValidTicket guarantees a non-empty ticket here, so length() is never called on
            // null; the same holds for the token below.
            suiteTicketStatus.put("ticketLength", hasValidTicket ? suiteTicket.length() : 0);
            result.put("suiteTicketStatus", suiteTicketStatus);
            
            Map<String, Object> suiteAccessTokenStatus = new HashMap<>();
            suiteAccessTokenStatus.put("hasValidAccessToken", hasValidAccessToken);
            suiteAccessTokenStatus.put("tokenLength", hasValidAccessToken ? suiteAccessToken.length() : 0);
            result.put("suiteAccessTokenStatus", suiteAccessTokenStatus);
            
            // 企业级别状态
            Map<String, Object> permanentCodeStatus = new HashMap<>();
            permanentCodeStatus.put("totalCorps", totalCorps);
            permanentCodeStatus.put("validPermanentCodes", validPermanentCodes);
            permanentCodeStatus.put("invalidPermanentCodes", invalidPermanentCodes);
            // For example, 3 valid codes out of 4 corporations give 0.75. With no corporations the
            // rate is 0.0 rather than a division by zero.
            permanentCodeStatus.put("validRate", totalCorps > 0 ? (double) validPermanentCodes / totalCorps : 0.0);
            result.put("permanentCodeStatus", permanentCodeStatus);
            
            result.put("corpStatusList", corpStatusList);
            
            // 5. 整体健康状态评估
            boolean isHealthy = hasValidTicket && hasValidAccessToken && invalidPermanentCodes == 0;
            // All three conditions must hold, so a single invalid permanent code marks the whole
            // suite unhealthy even when the ticket and token are fine.
            result.put("overallHealthy", isHealthy);
            
            if (!isHealthy) {
                List<String> issues = new ArrayList<>();
                if (!hasValidTicket) issues.add("Suite Ticket无效或过期");
                if (!hasValidAccessToken) issues.add("Suite Access Token无效");
                if (invalidPermanentCodes > 0) issues.add("存在无效的永久授权码");
                result.put("healthIssues", issues);
            }
            
            log.info("Suite状态同步完成: suiteId={}, healthy={}, totalCorps={}, validCodes={}", 
                    suiteId, isHealthy, totalCorps, validPermanentCodes);
            
        } catch (Exception e) {
            log.error("同步Suite状态异常: suiteId={}", suiteId, e);
            result.put("success", false);
            result.put("message", "同步状态异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 从授权数据更新企业信息
     */
    private void updateCorpInfoFromAuthData(SuiteAuthorizedCorp corp, Map<String, Object> authInfo) {
        // Copies only non-empty values, so a partial payload never blanks fields that are already
        // set. The agent list is stored as JSON text in authUserInfo. An error is logged at warn
        // level and swallowed: fields copied before the failure stay set, and the caller's save
        // goes ahead.
        if (authInfo == null) return;
        
        try {
            // 更新企业基本信息
            Map<String, Object> authCorpInfo = (Map<String, Object>) authInfo.get("auth_corp_info");
            if (authCorpInfo != null) {
                String corpName = (String) authCorpInfo.get("corp_name");
                if (StringUtils.isNotEmpty(corpName)) {
                    corp.setCorpName(corpName);
                }
                
                String corpType = (String) authCorpInfo.get("corp_type");
                if (StringUtils.isNotEmpty(corpType)) {
                    corp.setCorpType(corpType);
                }
                
                String corpSquareLogoUrl = (String) authCorpInfo.get("corp_square_logo_url");
                if (StringUtils.isNotEmpty(corpSquareLogoUrl)) {
                    corp.setCorpSquareLogoUrl(corpSquareLogoUrl);
                }
                
                String corpRoundLogoUrl = (String) authCorpInfo.get("corp_round_logo_url");
                if (StringUtils.isNotEmpty(corpRoundLogoUrl)) {
                    corp.setCorpRoundLogoUrl(corpRoundLogoUrl);
                }
                
                Integer corpUserMax = (Integer) authCorpInfo.get("corp_user_max");
                if (corpUserMax != null) {
                    corp.setCorpUserMax(corpUserMax);
                }
                
                Integer corpAgentMax = (Integer) authCorpInfo.get("corp_agent_max");
                if (corpAgentMax != null) {
                    corp.setCorpAgentMax(corpAgentMax);
                }
            }
            
            // 更新授权用户信息
            Map<String, Object> authInfoData = (Map<String, Object>) authInfo.get("auth_info");
            if (authInfoData != null) {
                List<Map<String, Object>> agents = (List<Map<String, Object>>) authInfoData.get("agent");
                if (agents != null && !agents.isEmpty()) {
                    corp.setAuthUserInfo(objectMapper.writeValueAsString(agents));
                }
                
                String authScope = (String) authInfoData.get("auth_scope");
                if (StringUtils.isNotEmpty(authScope)) {
                    corp.setAuthScope(authScope);
                }
            }
            
        } catch (Exception e) {
            log.warn("更新企业信息失败", e);
        }
    }
    
    /**
     * 清除企业访问令牌缓存
     */
    private void clearCorpAccessTokenCache(String suiteId, String authCorpId) {
        try {
            // This key format must match the one built in getCorpAccessToken, or the eviction
            // misses and a token for the old permanent code stays cached until its TTL ends.
            String tokenKey = "corp_access_token:" + suiteId + ":" + authCorpId;
            Boolean deleted = redisTemplate.delete(tokenKey);
            log.debug("已清除企业访问令牌缓存: key={}, deleted={}", tokenKey, deleted);
        } catch (Exception e) {
            log.warn("清除企业访问令牌缓存失败", e);
        }
    }
}
