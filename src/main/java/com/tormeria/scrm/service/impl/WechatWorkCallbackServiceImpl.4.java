package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.QrCodeScanLog;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.service.ExternalContactService;
import com.tormeria.scrm.service.QrCodeScanLogService;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import com.tormeria.scrm.service.WechatWorkMemberService;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WechatWorkCallbackServiceImpl implements WechatWorkCallbackService {
    
    private static final Logger log = LoggerFactory.getLogger(WechatWorkCallbackServiceImpl.class);
    
    @Autowired
    private WechatWorkApiService wechatWorkApiService;
    
    @Autowired
    private ExternalContactService externalContactService;
    
    @Autowired
    private QrCodeService qrCodeService;
    
    @Autowired
    private WechatWorkMemberService wechatWorkMemberService;
    
    @Autowired
    private QrCodeScanLogService qrCodeScanLogService;
    
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * 处理表情消息
     * @param message 消息内容
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return 处理结果
     */
    private String handleEmotionMessage(Map<String, Object> message, String hospitalId, String appcode) {
        // Every outcome returns "success", exceptions included, so the caller cannot tell a
        // handled message from a failed one. Failures show up only in the error log.
        try {
            String fromUser = (String) message.get("FromUserName");
            log.info("处理表情消息: fromUser={}, hospitalId={}, appcode={}", fromUser, hospitalId, appcode);
            return "success";
        } catch (Exception e) {
            log.error("处理表情消息失败", e);
            return "success";
        }
    }
    
    /**
     * 处理外部红包消息
     * @param message 消息内容
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return 处理结果
     */
    private String handleExternalRedPacketMessage(Map<String, Object> message, String hospitalId, String appcode) {
        // Same contract as the emotion handler: always "success", with errors only logged.
        try {
            String fromUser = (String) message.get("FromUserName");
            log.info("处理外部红包消息: fromUser={}, hospitalId={}, appcode={}", fromUser, hospitalId, appcode);
            return "success";
        } catch (Exception e) {
            log.error("处理外部红包消息失败", e);
            return "success";
        }
    }
    
    /**
     * 处理视频号消息
     * @param message 消息内容
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return 处理结果
     */
    private String handleSphFeedMessage(Map<String, Object> message, String hospitalId, String appcode) {
        // Same contract as the emotion handler: always "success", with errors only logged.
        try {
            String fromUser = (String) message.get("FromUserName");
            log.info("处理视频号消息: fromUser={}, hospitalId={}, appcode={}", fromUser, hospitalId, appcode);
            return "success";
        } catch (Exception e) {
            log.error("处理视频号消息失败", e);
            return "success";
        }
    }
    
    /**
     * 通过配置ID识别活码来源
     */
    private Long extractQrCodeIdByConfigId(String externalUserId, String userId,
                                         String hospitalId, String appcode) {
        // Returns null for every miss: no corp config, no token, an API error, no matching follow
        // user, or any exception. Callers must treat null as "source unknown", not as an error.
        try {
            log.info("尝试通过配置ID识别活码来源: externalUserId={}, userId={}", externalUserId, userId);
            
            // 获取企业微信访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                log.warn("未找到企业微信配置，无法通过配置ID识别活码: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，无法通过配置ID识别活码");
                return null;
            }
            
            // 调用企业微信API获取客户详情
            Map<String, Object> contactDetail = wechatWorkApiService.getExternalContact(accessToken, externalUserId);
            // String.valueOf makes a numeric 0 and a string "0" both count as success. A null map
            // counts as failure.
            if (contactDetail == null || !"0".equals(String.valueOf(contactDetail.get("errcode")))) {
                log.warn("获取客户详情失败，无法识别活码来源: externalUserId={}, error={}", 
                        externalUserId, contactDetail != null ? contactDetail.get("errmsg") : "API调用失败");
                return null;
            }
            
            // 解析客户详情响应
            log.info("获取到客户详情: externalUserId={}, data={}", externalUserId, 
                    contactDetail.keySet().stream().collect(Collectors.joining(", ")));
            
            // 获取跟进人信息
            Object followUserObj = contactDetail.get("follow_user");
            List<Map<String, Object>> followUsers = null;
            
            // 处理 follow_user 可能是数组或单个对象的情况
            if (followUserObj instanceof List) {
                followUsers = (List<Map<String, Object>>) followUserObj;
            } else if (followUserObj instanceof Map) {
                followUsers = Arrays.asList((Map<String, Object>) followUserObj);
            }
            
            if (followUsers == null || followUsers.isEmpty()) {
                log.warn("客户详情中无跟进人信息: externalUserId={}", externalUserId);
                return null;
            }
            
            log.info("找到{}个跟进人信息", followUsers.size());
            
            // 遍历找到匹配的跟进人
            for (Map<String, Object> followUser : followUsers) {
                // A null userId throws here, and the outer catch turns that into null. A follow
                // user without "userid" never matches.
                String followUserId = (String) followUser.get("userid");
                
                // 只处理匹配的userId
                if (!userId.equals(followUserId)) {
                    continue;
                }
                
                // The cast expects an Integer. Any other number type throws ClassCastException,
                // which ends in a null result.
                Integer addWay = (Integer) followUser.get("add_way");
                String state = (String) followUser.get("state");
                Object wechatChannelsObj = followUser.get("wechat_channels");
                
                log.info("找到跟进人信息: userId={}, addWay={}, state={}, hasWechatChannels={}", 
                        followUserId, addWay, state, wechatChannelsObj != null);
                
                // 检查是否是通过扫描活码添加
                if (addWay != null && addWay == 1) { // 1表示扫描二维码
                    // 从state参数提取活码ID
                    if (StringUtils.isNotEmpty(state)) {
                        // state takes priority. wechat_channels is consulted only when state is
                        // empty or yields no ID.
                        Long qrCodeId = extractQrCodeIdFromState(state);
                        if (qrCodeId != null) {
                            log.info("通过state参数识别到活码: qrCodeId={}", qrCodeId);
                            return qrCodeId;
                        }
                    }
                    
                    // 如果state没有，尝试通过wechat_channels字段匹配
                    if (wechatChannelsObj != null) {
                        Long qrCodeId = findQrCodeByWechatChannels(wechatChannelsObj, hospitalId, appcode);
                        if (qrCodeId != null) {
                            log.info("通过微信渠道信息识别到活码: qrCodeId={}", qrCodeId);
                            return qrCodeId;
                        }
                    }
                    
                    log.warn("无法通过state或渠道信息识别活码，跳过时间窗口推测: userId={}, state={}", userId, state);
                }
                // Only the first follow user whose userid equals userId is examined. Later
                // duplicates are ignored.
                break; // 找到匹配的用户就处理完毕
            }
            
            log.warn("无法通过配置ID识别活码来源: externalUserId={}, userId={}", externalUserId, userId);
            return null;
            
        } catch (Exception e) {
            log.error("通过配置ID识别活码异常: externalUserId={}, userId={}", externalUserId, userId, e);
        }
        
        // Reached only after an exception. Every normal path returns earlier.
        return null;
    }
    
    /**
     * 根据微信渠道信息匹配活码
     */
    private Long findQrCodeByWechatChannels(Object wechatChannelsObj, String hospitalId, String appcode) {
        // Any runtime failure, including a null argument or a non-String config_id, is caught
        // below and gives null.
        try {
            log.info("解析微信渠道信息: type={}, content={}", wechatChannelsObj.getClass().getSimpleName(), wechatChannelsObj);
            
            String configId = null;
            
            // 处理不同类型的 wechat_channels 数据
            if (wechatChannelsObj instanceof String) {
                String wechatChannels = (String) wechatChannelsObj;
                
                // 尝试解析可能的JSON字符串
                if (wechatChannels.startsWith("{") && wechatChannels.endsWith("}")) {
                    try {
                        Map<String, Object> channelInfo = objectMapper.readValue(wechatChannels, Map.class);
                        // A non-String config_id throws inside the inner try. That leaves configId
                        // null and logs a warning.
                        configId = (String) channelInfo.get("config_id");
                        log.info("从JSON字符串中解析到配置ID: configId={}", configId);
                    } catch (Exception e) {
                        log.warn("解析JSON格式的渠道信息失败: wechatChannels={}", wechatChannels, e);
                    }
                }
                
                // 如果不是JSON格式，尝试直接使用作为配置ID
                if (configId == null && wechatChannels.matches("^[a-zA-Z0-9_-]+$")) {
                    configId = wechatChannels;
                    log.info("直接使用渠道信息作为配置ID: configId={}", configId);
                }
                
            } else if (wechatChannelsObj instanceof Map) {
                // 如果是Map对象，直接获取config_id
                Map<String, Object> channelInfo = (Map<String, Object>) wechatChannelsObj;
                configId = (String) channelInfo.get("config_id");
                log.info("从Map对象中获取配置ID: configId={}", configId);
                
                // 记录其他渠道信息用于调试
                log.info("渠道信息详情: {}", channelInfo.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .collect(Collectors.joining(", ")));
            }
            
            // A configId that is null or empty skips the lookup and ends with null.
            if (StringUtils.isNotEmpty(configId)) {
                // 根据配置ID查找活码
                QrCode qrCode = qrCodeService.getQrCodeByWechatConfigId(configId, hospitalId, appcode);
                if (qrCode != null) {
                    log.info("通过配置ID找到活码: configId={}, qrCodeId={}", configId, qrCode.getId());
                    return qrCode.getId();
                } else {
                    log.warn("未找到对应的活码: configId={}, hospitalId={}, appcode={}", configId, hospitalId, appcode);
                }
            } else {
                log.warn("未能从渠道信息中提取到配置ID: wechatChannelsObj={}", wechatChannelsObj);
            }
            
        } catch (Exception e) {
            log.warn("解析微信渠道信息失败: wechatChannelsObj={}", wechatChannelsObj, e);
        }
        
        return null;
    }
    
    /**
     * 通过时间窗口匹配活码 - 已废弃
     * 已被禁用，只能通过state参数准确识别活码来源
     */
    @Deprecated
    private Long findQrCodeByTimeWindow(String userId, String hospitalId, String appcode) {
        // Always returns null. The source can be identified only through state or the channel
        // config ID.
        log.warn("时间窗口活码匹配已被禁用，只能通过state参数准确识别活码来源: userId={}", userId);
        return null;
    }
    
    /**
     * 为客户自动打标签
     */
    private void autoMarkTagsForCustomer(String externalUserId, String userId, 
                                       List<UserTagDTO> tags, String hospitalId, String appcode, Long qrCodeId) {
        // A null tags list throws at the log call below. It is caught at the end, so no tags are
        // marked.
        try {
            log.info("开始为客户自动打标签: externalUserId={}, userId={}, qrCodeId={}, tagCount={}", 
                    externalUserId, userId, qrCodeId, tags.size());

            // 获取企业微信访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                log.error("未找到企业微信配置，无法自动打标签: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.error("获取企业微信访问令牌失败，无法自动打标签: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }

            // 获取标签的企业微信ID
            List<String> wechatTagIds = tags.stream()
                    .map(UserTagDTO::getWechatTagId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
            
            if (wechatTagIds.isEmpty()) {
                log.warn("活码关联的标签都没有企业微信标签ID，无法自动打标签: qrCodeId={}, tags={}", 
                        qrCodeId, tags.stream().map(UserTagDTO::getName).collect(Collectors.joining(",")));
                return;
            }

            // 调用企业微信API为客户打标签
            // 使用跟进联系人ID，如果为空则无法进行自动打标签
            if (StringUtils.isEmpty(userId)) {
                log.error("自动打标签失败: externalUserId={}, qrCodeId={}, error=缺少有效的跟进员工ID", 
                        externalUserId, qrCodeId);
                return;
            }
            
            Map<String, Object> markResult = wechatWorkApiService.markTag(
                accessToken, userId, externalUserId, wechatTagIds.toArray(new String[0]), null);
            
            // The local tag record is written only after the remote mark succeeds. A failed mark
            // leaves local data untouched.
            if (markResult != null && "0".equals(String.valueOf(markResult.get("errcode")))) {
                log.info("自动打标签成功: externalUserId={}, qrCodeId={}, wechatTagIds={}", 
                        externalUserId, qrCodeId, wechatTagIds);
                
                // 更新本地客户标签关联记录
                updateLocalCustomerTags(externalUserId, tags, hospitalId, appcode, "auto_qrcode_" + qrCodeId);
            } else {
                String errorMsg = markResult != null ? (String) markResult.get("errmsg") : "API调用失败";
                log.error("自动打标签失败: externalUserId={}, qrCodeId={}, error={}", 
                        externalUserId, qrCodeId, errorMsg);
            }
            
        } catch (Exception e) {
            log.error("自动打标签异常: externalUserId={}, qrCodeId={}", externalUserId, qrCodeId, e);
        }
    }
    
    /**
     * 更新本地客户标签关联记录
     */
    private void updateLocalCustomerTags(String externalUserId, List<UserTagDTO> tags,
                                       String hospitalId, String appcode, String source) {
        // Every failure, including no customer found, is logged and swallowed. It never reaches
        // the tagging caller.
        try {
            // 根据企业微信外部用户ID查找客户
            ExternalContactDTO customer = wechatWorkMemberService.getCustomerByWechatUserId(
                    hospitalId, appcode, externalUserId);
            if (customer != null) {
                // 直接调用setCustomerTags方法更新标签关联
                List<Long> tagIds = tags.stream()
                        .map(UserTagDTO::getId)
                        .collect(Collectors.toList());
                
                Map<String, Object> result = wechatWorkMemberService.setCustomerTags(
                        hospitalId, appcode, Arrays.asList(customer.getId()), tagIds);
                
                // A null result from setCustomerTags throws here and lands in the catch below.
                log.info("更新本地客户标签记录: externalUserId={}, customerId={}, tagIds={}, result={}",
                        externalUserId, customer.getId(), tagIds, result.get("success"));
            } else {
                log.warn("未找到客户本地记录，无法更新标签关联: externalUserId={}", externalUserId);
            }
            
        } catch (Exception e) {
            log.error("更新本地客户标签记录异常: externalUserId={}", externalUserId, e);
        }
    }
    
    /**
     * 记录活码扫描日志
     */
    private void recordQrCodeScanLog(Long qrCodeId, String externalUserId, String userId,
                                   String hospitalId, String appcode) {
        // Failures are logged, never rethrown, so scan logging cannot interrupt callback
        // processing.
        try {
            log.info("记录扫码日志: qrCodeId={}, externalUserId={}, userId={}", qrCodeId, externalUserId, userId);

            QrCodeScanLog scanLog = new QrCodeScanLog();
            scanLog.setQrCodeId(qrCodeId);
            scanLog.setExternalUserId(externalUserId);
            scanLog.setUserId(userId);
            scanLog.setHospitalId(hospitalId);
            scanLog.setAppcode(appcode);
            scanLog.setScanSource("wechat_callback");
            scanLog.setScanDevice("mobile");
            scanLog.setFollowStatus("new_follow");
            // scanTime and processTime are read by separate now() calls and may differ slightly.
            scanLog.setScanTime(LocalDateTime.now());
            scanLog.setProcessTime(LocalDateTime.now());
            scanLog.setProcessStatus("pending");
            
            int result = qrCodeScanLogService.recordScanLog(scanLog);
            // Only a positive row count is treated as written. Zero logs a warning without
            // retrying.
            if (result > 0) {
                log.info("扫码日志记录成功: qrCodeId={}, externalUserId={}, logId={}", 
                        qrCodeId, externalUserId, scanLog.getId());
            } else {
                log.warn("扫码日志记录失败: qrCodeId={}, externalUserId={}", qrCodeId, externalUserId);
            }
            
        } catch (Exception e) {
            log.error("记录扫码日志异常: qrCodeId={}, externalUserId={}", qrCodeId, externalUserId, e);
        }
    }
    
    /**
     * 同步客户信息
     */
    private void syncCustomerInfo(String externalUserId, String hospitalId, String appcode) {
        // Exceptions, including ones from the result check below, are logged and swallowed.
        try {
            log.info("触发客户信息同步: externalUserId={}, hospitalId={}, appcode={}", 
                    externalUserId, hospitalId, appcode);
            
            Map<String, Object> syncResult = externalContactService.syncWechatContactByExternalUserId(
                    externalUserId, hospitalId, appcode);
            
            // A missing "success" key counts as false. A non-Boolean value or an explicit null
            // throws, and the catch below handles it.
            if (syncResult != null && (Boolean) syncResult.getOrDefault("success", false)) {
                log.info("客户信息同步成功: externalUserId={}, result={}", 
                        externalUserId, syncResult.get("message"));
            } else {
                log.warn("客户信息同步失败: externalUserId={}, result={}", 
                        externalUserId, syncResult != null ? syncResult.get("message") : "返回结果为空");
            }
            
        } catch (Exception e) {
            log.error("同步客户信息异常: externalUserId={}", externalUserId, e);
        }
    }
    
}
