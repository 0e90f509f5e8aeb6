package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.SuiteConfig;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.service.SuiteService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class WechatWorkCallbackServiceImpl implements WechatWorkCallbackService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkCallbackServiceImpl.class);
    
    @Autowired
    private WechatWorkApiService wechatWorkApiService;
    
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;
    
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    
    @Autowired
    private SuiteService suiteService;

    /**
     * 处理授权变更事件
     */
    private String handleChangeAuthEvent(Map<String, Object> eventData) {
        try {
            // A value of another type under these keys makes the cast throw, and the method then
            // returns "error".
            String suiteId = (String) eventData.get("SuiteId");
            String authCorpId = (String) eventData.get("AuthCorpId");
            Long timestamp = (Long) eventData.get("TimeStamp");

            log.info("收到授权变更事件: suiteId={}, authCorpId={}, timestamp={}", 
                    suiteId, authCorpId, timestamp);

            // 异步处理授权变更
            CompletableFuture.runAsync(() -> {
                try {
                    // 1. 获取最新的企业信息
                    Map<String, Object> corpInfo = getCorpInfoBySuite(suiteId, authCorpId);
                    // getCorpInfoBySuite always puts a success flag, so this Boolean unboxing does
                    // not meet null.
                    if (corpInfo != null && (Boolean) corpInfo.get("success")) {
                        
                        // 2. 更新企业授权范围
                        updateCorpAuthScope(suiteId, authCorpId, corpInfo);
                        
                        // 3. 调整企业服务权限
                        adjustCorpServicePermissions(suiteId, authCorpId, corpInfo);

                    } else {
                        log.error("获取企业信息失败: {}", corpInfo);
                    }

                } catch (Exception e) {
                    log.error("异步处理授权变更事件异常", e);
                }
            });

            log.info("授权变更事件处理完成");
            return "success";
        } catch (Exception e) {
            log.error("处理授权变更事件异常", e);
            return "error";
        }
    }

    /**
     * 通过临时授权码获取企业永久授权码
     */
    private Map<String, Object> getCorpPermanentCodeByAuthCode(String suiteId, String authCode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 获取Suite Access Token
            String suiteAccessToken = getSuiteAccessToken(suiteId);
            // Every path returns a map with a success flag, and failures also carry a message. A
            // null or empty token ends the call here.
            if (StringUtils.isEmpty(suiteAccessToken)) {
                result.put("success", false);
                result.put("message", "获取Suite Access Token失败");
                return result;
            }
            
            // 2. 构建API请求URL
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/service/get_permanent_code?access_token=" + suiteAccessToken;
            
            // 3. 构建请求参数
            Map<String, Object> params = new HashMap<>();
            params.put("auth_code", authCode);
            
            // 4. 调用企业微信API
            String response = wechatWorkApiService.post(apiUrl, new ObjectMapper().writeValueAsString(params));
            
            if (StringUtils.isNotEmpty(response)) {
                // 5. 解析响应
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> responseData = mapper.readValue(response, Map.class);
                
                // A missing errcode counts as failure, like any non-zero code.
                Integer errcode = (Integer) responseData.get("errcode");
                if (errcode != null && errcode == 0) {
                    // 成功获取永久授权码
                    result.put("success", true);
                    result.put("data", responseData);
                    // The authCorpId entry holds the whole auth_corp_info object from the
                    // response, not a corp id string.
                    result.put("authCorpId", responseData.get("auth_corp_info"));
                    result.put("permanentCode", responseData.get("permanent_code"));
                    result.put("authInfo", responseData.get("auth_info"));
                } else {
                    // API调用失败
                    result.put("success", false);
                    result.put("message", "API调用失败: " + responseData.get("errmsg"));
                }
            } else {
                result.put("success", false);
                result.put("message", "API响应为空");
            }
            
        } catch (Exception e) {
            log.error("获取企业永久授权码异常", e);
            result.put("success", false);
            result.put("message", "获取永久授权码异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 获取Suite Access Token
     * 
     * 注意：这个方法假设suite_ticket已经存在，如果不存在需要先处理suite_ticket推送
     */
    private String getSuiteAccessToken(String suiteId) {
        try {
            // 1. 从Redis获取已存储的suite_ticket
            String redisKey = "suite_ticket:" + suiteId;
            String suiteTicket = redisTemplate.opsForValue().get(redisKey);
            
            // The ticket is checked before the cached token, so without a stored suite_ticket this
            // returns null even while a token is still cached.
            if (StringUtils.isEmpty(suiteTicket)) {
                log.error("Suite Ticket不存在或已过期: suiteId={}", suiteId);
                return null;
            }
            
            // 2. 检查Redis中是否已有有效的Access Token
            String tokenKey = "suite_access_token:" + suiteId;
            String cachedToken = redisTemplate.opsForValue().get(tokenKey);
            if (StringUtils.isNotEmpty(cachedToken)) {
                return cachedToken;
            }
            
            // 3. 从数据库或缓存获取Suite配置信息
            SuiteConfig suiteConfig = getSuiteConfigFromCache(suiteId);
            // A null here covers a missing config, an empty secret and the placeholder secret
            // alike.
            if (suiteConfig == null) {
                log.error("Suite配置不存在: suiteId={}", suiteId);
                return null;
            }
            
            // 4. 调用企业微信API获取Suite Access Token
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/service/get_suite_token";
            
            Map<String, Object> params = new HashMap<>();
            params.put("suite_id", suiteId);
            params.put("suite_secret", suiteConfig.getSuiteSecret());
            params.put("suite_ticket", suiteTicket);
            
            String response = wechatWorkApiService.post(apiUrl, new ObjectMapper().writeValueAsString(params));
            
            if (StringUtils.isNotEmpty(response)) {
                // 5. 解析响应
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> responseData = mapper.readValue(response, Map.class);

                Integer errcode = (Integer) responseData.get("errcode");
                if (errcode != null && errcode == 0) {
                    // 成功获取Suite Access Token
                    String accessToken = (String) responseData.get("suite_access_token");
                    // The token is cached for expires_in minus 300 seconds, so it leaves Redis
                    // before the platform expires it. For example, an expires_in of 7200 gives a
                    // 6900-second entry.
                    Integer expiresIn = (Integer) responseData.get("expires_in");
                    
                    // 6. 缓存Access Token到Redis
                    redisTemplate.opsForValue().set(tokenKey, accessToken, expiresIn - 300, TimeUnit.SECONDS);
                    
                    return accessToken;
                } else {
                    log.error("获取Suite Access Token失败: {}", responseData.get("errmsg"));
                    return null;
                }
            }
            
            // An empty response also gives null, since this method reports every failure as null
            // and never throws.
            return null;
            
        } catch (Exception e) {
            log.error("获取Suite Access Token异常", e);
            return null;
        }
    }
    
    /**
     * 从缓存获取Suite配置
     */
    private SuiteConfig getSuiteConfigFromCache(String suiteId) {
        try {
            // 从SuiteService获取完整的配置信息
            SuiteConfig config = suiteService.getSuiteConfig(suiteId);
            
            if (config == null) {
                log.error("Suite配置不存在: suiteId={}", suiteId);
                return null;
            }
            
            // 验证必要字段
            if (StringUtils.isEmpty(config.getSuiteSecret())) {
                log.error("Suite Secret未配置: suiteId={}", suiteId);
                return null;
            }
            
            // 检查是否为默认占位符
            if ("YOUR_SUITE_SECRET_HERE".equals(config.getSuiteSecret())) {
                log.error("Suite Secret为默认占位符，需要配置真实值: suiteId={}", suiteId);
                return null;
            }
            
            return config;
            
        } catch (Exception e) {
            log.error("获取Suite配置异常: suiteId={}", suiteId, e);
            return null;
        }
    }
    
    /**
     * 保存授权企业信息
     */
    private void saveAuthorizedCorpInfo(String suiteId, Map<String, Object> authResult) {
        try {
            // 从返回结果中提取企业信息
            Map<String, Object> corpInfo = (Map<String, Object>) authResult.get("auth_corp_info");
            String permanentCode = (String) authResult.get("permanent_code");
            Map<String, Object> authInfo = (Map<String, Object>) authResult.get("auth_info");
            
            // 创建授权企业实体对象
            SuiteAuthorizedCorp authorizedCorp = new SuiteAuthorizedCorp();
            authorizedCorp.setSuiteId(suiteId);
            authorizedCorp.setCorpId((String) corpInfo.get("corpid"));
            authorizedCorp.setCorpName((String) corpInfo.get("corp_name"));
            authorizedCorp.setPermanentCode(permanentCode);
            authorizedCorp.setAuthTime(LocalDateTime.now());
            authorizedCorp.setStatus("已授权");
            
            // 设置企业类型
            if (corpInfo.get("corp_type") != null) {
                // corp_type may arrive as a number or a string, and String.valueOf stores either
                // as text.
                authorizedCorp.setCorpType(String.valueOf(corpInfo.get("corp_type")));
            }
            
            // 设置企业方形头像URL
            if (corpInfo.get("corp_square_logo_url") != null) {
                authorizedCorp.setCorpSquareLogoUrl((String) corpInfo.get("corp_square_logo_url"));
            }
            
            // 设置企业圆形头像URL
            if (corpInfo.get("corp_round_logo_url") != null) {
                authorizedCorp.setCorpRoundLogoUrl((String) corpInfo.get("corp_round_logo_url"));
            }
            
            // 设置企业用户规模
            if (corpInfo.get("corp_user_max") != null) {
                authorizedCorp.setCorpUserMax((Integer) corpInfo.get("corp_user_max"));
            }
            
            // 设置企业应用规模
            if (corpInfo.get("corp_agent_max") != null) {
                authorizedCorp.setCorpAgentMax((Integer) corpInfo.get("corp_agent_max"));
            }

            // 设置授权信息
            if (authInfo != null) {
                // The scope is stored in Map.toString form, not as JSON.
                authorizedCorp.setAuthScope(authInfo.toString());
            }

            
            // 注意：hospitalId 和 appcode 在这里未设置
            log.warn("注意：授权企业信息保存时未设置hospital_id和appcode，需要后续手动更新");
            log.info("建议在授权流程中传递hospital_id和appcode参数");
            
            // 保存到数据库
            int result = suiteService.saveAuthorizedCorp(authorizedCorp);
            
            // result is the affected row count, and 0 is only logged as a failure, with no
            // exception raised.
            if (result > 0) {
                log.info("授权企业信息保存成功: corpId={}, corpName={}", 
                        authorizedCorp.getCorpId(), authorizedCorp.getCorpName());
            } else {
                log.error("授权企业信息保存失败: corpId={}", authorizedCorp.getCorpId());
            }
            
        } catch (Exception e) {
            log.error("保存授权企业信息异常", e);
        }
    }
    
    /**
     * 初始化企业配置
     */
    private void initCorpConfig(String suiteId, String authCorpId) {
        try {
            log.info("初始化企业配置: suiteId={}, authCorpId={}", suiteId, authCorpId);
        } catch (Exception e) {
            log.error("初始化企业配置异常", e);
        }
    }
    
    /**
     * 更新企业授权状态
     */
    private void updateCorpAuthStatus(String suiteId, String authCorpId, String status) {
        try {
            log.info("更新企业授权状态: suiteId={}, authCorpId={}, status={}", 
                    suiteId, authCorpId, status);
        } catch (Exception e) {
            log.error("更新企业授权状态异常", e);
        }
    }
    
    /**
     * 清理企业缓存
     */
    private void clearCorpCache(String suiteId, String authCorpId) {
        try {
            // 清理企业相关的Redis缓存
            String[] cacheKeys = {
                "corp_access_token:" + suiteId + ":" + authCorpId,
                "corp_info:" + suiteId + ":" + authCorpId
            };
            
            // Each key is deleted on its own, and an exception on one skips the rest and is only
            // logged.
            for (String key : cacheKeys) {
                redisTemplate.delete(key);
            }
            
            log.info("企业缓存清理完成: suiteId={}, authCorpId={}", suiteId, authCorpId);
        } catch (Exception e) {
            log.error("清理企业缓存异常", e);
        }
    }
    
    /**
     * 停止企业服务
     */
    private void stopCorpService(String suiteId, String authCorpId) {
        try {
            log.info("停止企业服务: suiteId={}, authCorpId={}", suiteId, authCorpId);
        } catch (Exception e) {
            log.error("停止企业服务异常", e);
        }
    }
    
    /**
     * 根据Suite和企业ID获取企业信息
     */
    private Map<String, Object> getCorpInfoBySuite(String suiteId, String authCorpId) {
        Map<String, Object> result = new HashMap<>();
        try {
            log.info("获取企业信息: suiteId={}, authCorpId={}", suiteId, authCorpId);
            
            result.put("success", true);
            result.put("data", new HashMap<>());
        } catch (Exception e) {
            log.error("获取企业信息异常", e);
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
    
    /**
     * 更新企业授权范围
     */
    private void updateCorpAuthScope(String suiteId, String authCorpId, Map<String, Object> corpInfo) {
        try {
            log.info("更新企业授权范围: suiteId={}, authCorpId={}", suiteId, authCorpId);
        } catch (Exception e) {
            log.error("更新企业授权范围异常", e);
        }
    }
    
    /**
     * 调整企业服务权限
     */
    private void adjustCorpServicePermissions(String suiteId, String authCorpId, Map<String, Object> corpInfo) {
        try {
            log.info("调整企业服务权限: suiteId={}, authCorpId={}", suiteId, authCorpId);
        } catch (Exception e) {
            log.error("调整企业服务权限异常", e);
        }
    }
    
    /**
     * 获取Suite授权企业配置
     */
    private SuiteAuthorizedCorp getSuiteAuthorizedCorp(String hospitalId, String appcode) {
        try {
            List<SuiteAuthorizedCorp> corpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
            if (corpList == null || corpList.isEmpty()) {
                return null;
            }
            // Several rows may match, and only the first one the mapper returns is used.
            return corpList.get(0);
        } catch (Exception e) {
            log.error("获取Suite授权企业配置失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return null;
        }
    }
    
    private String handleTransferFail(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String externalUserId = (String) message.get("ExternalUserID");
            String failedReason = (String) message.get("FailReason");
            String fromUserId = (String) message.get("FromUserId");
            String toUserId = (String) message.get("ToUserId");
            // CreateTime must arrive as a Long, or the cast throws and the outer catch still
            // returns "success".
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理外部联系人接替失败事件: hospitalId={}, appcode={}, externalUserId={}, fromUserId={}, toUserId={}, failReason={}",
                    hospitalId, appcode, externalUserId, fromUserId, toUserId, failedReason);
            
            // 参数验证
            if (StringUtils.isEmpty(externalUserId)) {
                log.warn("接替失败事件缺少ExternalUserID: {}", message);
                // Events without ExternalUserID are acknowledged and never get a dedup key.
                return "success";
            }
            
            // 使用事件去重机制防止重复处理
            String eventKey = generateEventKey("transfer_fail_" + externalUserId, fromUserId + "_" + toUserId, createTime);
            if (isEventProcessed(eventKey)) {
                log.info("接替失败事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            // The key is marked processing before the work, completed after it, and failed on an
            // exception.
            markEventProcessing(eventKey);
            
            // This inner try lets a processing error still mark the key failed, while the method
            // goes on to return "success".
            try {
                // TODO: 记录接替失败日志到数据库
                log.error("外部联系人接替失败: externalUserId={}, fromUserId={}, toUserId={}, failReason={}, hospitalId={}, appcode={}", 
                        externalUserId, fromUserId, toUserId, failedReason, hospitalId, appcode);
                
                // 重新同步客户信息
                syncCustomerInfo(externalUserId, hospitalId, appcode);
                
                markEventCompleted(eventKey);
                
            } catch (Exception e) {
                markEventFailed(eventKey);
                log.error("处理接替失败事件异常: externalUserId={}", externalUserId, e);
            }
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理外部联系人接替失败事件失败", e);
            // Every path returns "success", so the sender is acknowledged even when handling
            // fails.
            return "success";
        }
    }
    
    private String handleExternalChatChange(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String chatId = (String) message.get("ChatId");
            String changeType = (String) message.get("ChangeType"); // create,update,dismiss,add_member,del_member
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理客户群变更事件: hospitalId={}, appcode={}, chatId={}, changeType={}", 
                    hospitalId, appcode, chatId, changeType);
            
            // 参数验证
            if (StringUtils.isEmpty(chatId)) {
                log.warn("客户群变更事件缺少ChatId: {}", message);
                return "success";
            }
            
            // 使用事件去重机制防止重复处理
            String eventKey = generateEventKey("chat_change_" + chatId, changeType, createTime);
            if (isEventProcessed(eventKey)) {
                log.info("客户群变更事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            markEventProcessing(eventKey);
            
            try {
                // 根据变更类型进行不同处理
                switch (changeType != null ? changeType : "") {
                    case "create":
                        log.info("客户群创建: chatId={}", chatId);
                        // TODO: 创建群聊记录并等待成员加入
                        break;
                    case "update":
                        log.info("客户群信息更新: chatId={}", chatId);
                        // TODO: 更新群聊信息
                        break;
                    case "dismiss":
                        log.info("客户群解散: chatId={}", chatId);
                        // TODO: 更新群聊状态为已解散，清理相关数据
                        break;
                    case "add_member":
                        log.info("客户群新增成员: chatId={}", chatId);
                        // TODO: 记录成员变更
                        break;
                    case "del_member":
                        log.info("客户群删除成员: chatId={}", chatId);
                        // TODO: 记录成员变更
                        break;
                    default:
                        log.warn("未知的客户群变更类型: changeType={}, chatId={}", changeType, chatId);
                        break;
                }
                
                // Unknown change types are still marked completed, so repeats of the same event
                // are skipped.
                markEventCompleted(eventKey);
                
            } catch (Exception e) {
                markEventFailed(eventKey);
                log.error("处理客户群变更事件异常: chatId={}, changeType={}", chatId, changeType, e);
            }
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理客户群变更事件失败", e);
            return "success";
        }
    }
    
    private String handleChatOnlyExternalContact(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String externalUserId = (String) message.get("ExternalUserID");
            String userId = (String) message.get("UserID");
            String chatId = (String) message.get("ChatId");
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理仅聊天联系人事件: hospitalId={}, appcode={}, externalUserId={}, userId={}, chatId={}",
                    hospitalId, appcode, externalUserId, userId, chatId);
            
            // 参数验证
            if (StringUtils.isEmpty(externalUserId)) {
                log.warn("仅聊天联系人事件缺少ExternalUserID: {}", message);
                return "success";
            }
            
            // 使用事件去重机制防止重复处理
            String eventKey = generateEventKey("chat_only_" + externalUserId, userId, createTime);
            if (isEventProcessed(eventKey)) {
                log.info("仅聊天联系人事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            markEventProcessing(eventKey);
            
            try {
                log.info("记录仅聊天联系人关系: externalUserId={}, userId={}, chatId={}",
                        externalUserId, userId, chatId);
                
                // TODO: 实现具体的业务逻辑
                // 1. 记录外部联系人的聊天关系
                // 2. 更新最后聊天时间
                // 3. 触发相关业务流程
                
                markEventCompleted(eventKey);
                
            } catch (Exception e) {
                markEventFailed(eventKey);
                log.error("处理仅聊天联系人事件异常: externalUserId={}", externalUserId, e);
            }
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理仅聊天联系人事件失败", e);
            return "success";
        }
    }
}
