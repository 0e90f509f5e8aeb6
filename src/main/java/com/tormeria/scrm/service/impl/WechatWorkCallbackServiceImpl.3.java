package com.tormeria.scrm.service.impl;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.QrCodeStatisticsService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
    private QrCodeService qrCodeService;
    
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    
    @Autowired
    private QrCodeStatisticsService qrCodeStatisticsService;

    /**
     * 处理取消关注事件
     */
    private String handleUnsubscribeEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // Unlike the message handlers below, a failure here returns "error". Nothing beyond
            // logging happens for this event.
            String userId = (String) message.get("FromUserName");
            
            log.info("处理取消关注事件: hospitalId={}, appcode={}, userId={}", hospitalId, appcode, userId);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理取消关注事件失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return "error";
        }
    }

    /**
     * 处理外部联系人添加事件
     */
    private String handleExternalContactAdd(Map<String, Object> message, String hospitalId, String appcode) {
        // The whole message is logged before any check, so malformed events are still recorded.
        log.info("开始处理外部联系人添加事件，完整消息: hospitalId={}, appcode={}, message={}", hospitalId, appcode, message);
        
        try {
            // 解析消息参数
            String externalUserId = (String) message.get("ExternalUserID");
            String userId = (String) message.get("UserID");
            String state = (String) message.get("State");
            String welcomeCode = (String) message.get("WelcomeCode"); // 欢迎语code，用于发送欢迎语
            // CreateTime must be a Long or absent. An Integer or String value throws
            // ClassCastException, which the outer catch turns into "success" with no processing
            // and no markers. The String casts above follow the same rule for their fields.
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("外部联系人添加事件详细参数解析: hospitalId={}, appcode={}", hospitalId, appcode);
            log.info("  ExternalUserID: {}", externalUserId);
            log.info("  UserID: {}", userId);
            log.info("  State: {}", state);
            log.info("  WelcomeCode: {}", welcomeCode);
            log.info("  CreateTime: {}", createTime);
            
            // 记录消息中的所有字段
            log.info("添加事件消息所有字段: hospitalId={}, appcode={}", hospitalId, appcode);
            for (Map.Entry<String, Object> entry : message.entrySet()) {
                log.info("  消息字段: {} = {}", entry.getKey(), entry.getValue());
            }
            
            log.info("外部联系人添加详情: externalUserId={}, userId={}, state={}, welcomeCode={}, createTime={}", 
                    externalUserId, userId, state, welcomeCode, createTime);
            
            // Both IDs are required. Without them the event is acknowledged with no dedup marker
            // written, so a repeat of it takes the same path.
            if (StringUtils.isEmpty(externalUserId) || StringUtils.isEmpty(userId)) {
                log.warn("外部联系人添加事件缺少必要参数: externalUserId={}, userId={}", externalUserId, userId);
                return "success";
            }
            
            // 生成事件唯一标识
            String eventKey = generateEventKey(externalUserId, userId, createTime);
            
            // 检查是否已处理过该事件（防重复）
            if (isEventProcessed(eventKey)) {
                log.info("事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            // 标记事件为处理中
            markEventProcessing(eventKey);
            
            // 优先从state中识别活码来源
            Long qrCodeId = extractQrCodeIdFromState(state);
            
            // 如果state没有活码信息，使用config_id备用方案
            if (qrCodeId == null) {
                log.info("state方案无法识别活码，尝试config_id备用方案: externalUserId={}, userId={}", externalUserId, userId);
                qrCodeId = extractQrCodeIdByConfigId(externalUserId, userId, hospitalId, appcode);
            }
            
            // 使用final变量以便在lambda中使用
            final Long finalQrCodeId = qrCodeId;
            
            // Both branches run on the common ForkJoinPool, because runAsync is called without an
            // executor. This method returns before the welcome, tagging or marker steps finish, so
            // the processed marker appears only when the task completes.
            if (finalQrCodeId != null) {
                log.info("识别到活码来源: qrCodeId={}, externalUserId={}", finalQrCodeId, externalUserId);
                
                // 异步处理
                CompletableFuture.runAsync(() -> {
                    try {
                        // 如果有WelcomeCode，发送个性化欢迎语
                        if (StringUtils.isNotEmpty(welcomeCode)) {
                            log.info("检测到WelcomeCode，发送个性化欢迎语: qrCodeId={}, welcomeCode={}", finalQrCodeId, welcomeCode);
                            // The welcome step runs first. If it throws, tagging, the scan log and
                            // statistics are all skipped and the event is marked failed.
                            sendCustomWelcomeMessage(finalQrCodeId, welcomeCode, hospitalId, appcode);
                        } else {
                            log.warn("WelcomeCode为空，无法发送个性化欢迎语: qrCodeId={}, externalUserId={}", finalQrCodeId, externalUserId);
                            checkAndReportWelcomeIssue(finalQrCodeId, externalUserId, userId);
                        }
                        
                        // 获取该活码绑定的标签并自动打标签
                        List<UserTagDTO> qrCodeTags = qrCodeService.getQrCodeTags(finalQrCodeId);
                        // getQrCodeTags must return a non-null list. A null here throws inside the
                        // task, and the event is then marked failed.
                        if (!qrCodeTags.isEmpty()) {
                            log.info("找到活码关联标签: qrCodeId={}, tagCount={}, tags={}", 
                                    finalQrCodeId, qrCodeTags.size(), 
                                    qrCodeTags.stream().map(UserTagDTO::getName).collect(Collectors.joining(",")));
                            
                            autoMarkTagsForCustomer(externalUserId, userId, qrCodeTags, hospitalId, appcode, finalQrCodeId);
                        } else {
                            log.info("活码未绑定标签: qrCodeId={}", finalQrCodeId);
                        }
                        
                        // 记录扫描日志
                        recordQrCodeScanLog(finalQrCodeId, externalUserId, userId, hospitalId, appcode);
                        
                        // 综合更新扫描统计
                        updateComprehensiveScanStatistics(finalQrCodeId, externalUserId, userId, hospitalId, appcode);
                        
                        // 标记事件处理完成
                        markEventCompleted(eventKey);
                        
                    } catch (Exception e) {
                        log.error("异步处理活码逻辑失败: externalUserId={}, qrCodeId={}", externalUserId, finalQrCodeId, e);
                        markEventFailed(eventKey);
                    }
                });
                
            } else {
                log.info("无法识别活码来源: state={}, externalUserId={}, userId={}", state, externalUserId, userId);
                
                // 处理非活码用户的欢迎语等逻辑（异步处理）
                CompletableFuture.runAsync(() -> {
                    try {
                        // 如果有WelcomeCode，发送通用欢迎语
                        if (StringUtils.isNotEmpty(welcomeCode)) {
                            log.info("发送通用欢迎语: externalUserId={}, welcomeCode={}", externalUserId, welcomeCode);
                            sendGenericWelcomeMessage(welcomeCode, hospitalId, appcode);
                        } else {
                            // Default tags below are still applied when no welcome message can be
                            // sent.
                            log.warn("WelcomeCode为空且无法识别活码，无法发送任何欢迎语: externalUserId={}, state={}", externalUserId, state);
                        }
                        
                        // 为新用户应用默认标签
                        applyDefaultTagsForNewCustomer(externalUserId, userId, hospitalId, appcode);
                        
                        // 标记事件处理完成
                        markEventCompleted(eventKey);
                        
                    } catch (Exception e) {
                        log.error("异步处理通用逻辑失败: externalUserId={}", externalUserId, e);
                        markEventFailed(eventKey);
                    }
                });
            }
            
            // 同步客户信息（异步执行，不影响回调响应）
            CompletableFuture.runAsync(() -> {
                try {
                    // Customer sync runs for every event that passes the dedup check, whichever
                    // branch was taken. It is independent of the event markers: its failure is
                    // only logged and never marks the event failed.
                    syncCustomerInfo(externalUserId, hospitalId, appcode);
                } catch (Exception e) {
                    log.error("异步同步客户信息失败: externalUserId={}", externalUserId, e);
                }
            });
            
            return "success";
            
        } catch (Exception e) {
            // Every path in this handler returns "success", so the caller never sees a failure
            // from it. Errors show only in logs and in the failed marker.
            log.error("处理外部联系人添加事件异常: {}", message, e);
            return "success"; // 即使出错也返回success
        }
    }
    
    /**
     * 生成事件唯一标识
     * 
     * @param externalUserId 外部用户ID
     * @param userId 企业用户ID
     * @param createTime 创建时间
     * @return 事件唯一标识
     */
    private String generateEventKey(String externalUserId, String userId, Long createTime) {
        // Example: externalUserId "wmA", userId "u1" and createTime 123 give
        // "add_contact_wmA_u1_123". A null createTime becomes "..._null", so every add event
        // without a CreateTime for the same pair shares one key.
        return String.format("add_contact_%s_%s_%s", externalUserId, userId, createTime);
    }
    
    /**
     * 检查事件是否已处理
     * 
     * @param eventKey 事件标识
     * @return true-已处理，false-未处理
     */
    private boolean isEventProcessed(String eventKey) {
        String cacheKey = "wework:event:processed:" + eventKey;
        // Only the processed marker is consulted here. The processing and failed markers do not
        // affect this check. hasKey may return null, and Boolean.TRUE.equals counts that as not
        // processed.
        return Boolean.TRUE.equals(redisTemplate.hasKey(cacheKey));
    }
    
    /**
     * 标记事件为处理中
     * 
     * @param eventKey 事件标识
     */
    private void markEventProcessing(String eventKey) {
        // The marker expires on its own after 300 seconds, so a task that never reaches
        // markEventCompleted or markEventFailed leaves no lasting trace.
        String cacheKey = "wework:event:processing:" + eventKey;
        // 处理中状态缓存5分钟
        redisTemplate.opsForValue().set(cacheKey, "1", 300, TimeUnit.SECONDS);
    }
    
    /**
     * 标记事件处理完成
     * 
     * @param eventKey 事件标识
     */
    private void markEventCompleted(String eventKey) {
        // The processed marker is written before the processing marker is deleted, so at no point
        // are both absent. With a 3600 second lifetime, a callback with the same key is skipped
        // for an hour and handled again after that.
        String processedKey = "wework:event:processed:" + eventKey;
        String processingKey = "wework:event:processing:" + eventKey;
        
        // 标记为已处理，缓存1小时
        redisTemplate.opsForValue().set(processedKey, "1", 3600, TimeUnit.SECONDS);
        // 删除处理中标识
        redisTemplate.delete(processingKey);
    }
    
    /**
     * 标记事件处理失败
     * 
     * @param eventKey 事件标识
     */
    private void markEventFailed(String eventKey) {
        // A failure never writes the processed marker, so a later callback with the same key is
        // processed again in full. Count example: a stored "2" becomes "3". Each write restarts
        // the 3600 second lifetime, so the count lasts one hour past the latest failure.
        String failedKey = "wework:event:failed:" + eventKey;
        String processingKey = "wework:event:processing:" + eventKey;
        
        // 累加失败次数，缓存1小时
        String currentCount = redisTemplate.opsForValue().get(failedKey);
        // The stored value is only ever written by this method, as a decimal integer string.
        int failCount = currentCount != null ? Integer.parseInt(currentCount) : 0;
        failCount++;
        
        redisTemplate.opsForValue().set(failedKey, String.valueOf(failCount), 3600, TimeUnit.SECONDS);
        redisTemplate.delete(processingKey);
        
        log.warn("事件处理失败: eventKey={}, failCount={}", eventKey, failCount);
    }

    /**
     * 综合更新扫描统计
     * 
     * @param qrCodeId 活码ID
     * @param externalUserId 客户外部联系人ID
     * @param userId 企业用户ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     */
    private void updateComprehensiveScanStatistics(Long qrCodeId, String externalUserId, 
                                                  String userId, String hospitalId, String appcode) {
        // Exceptions are swallowed here, so a statistics failure never stops the caller from
        // reaching markEventCompleted. The boolean result is only logged.
        try {
            log.info("开始综合更新扫描统计: qrCodeId={}, externalUserId={}, userId={}", 
                    qrCodeId, externalUserId, userId);
            
            // 调用统计服务更新数据
            boolean result = qrCodeStatisticsService.updateScanStatistics(
                    qrCodeId, externalUserId, userId, hospitalId, appcode);
            
            log.info("扫描统计更新完成: qrCodeId={}, result={}", qrCodeId, result);
            
        } catch (Exception e) {
            log.error("综合更新扫描统计失败: qrCodeId={}, externalUserId={}", 
                    qrCodeId, externalUserId, e);
            // 统计更新失败不影响主流程，仅记录错误日志
        }
    }

    /**
     * 从state中提取活码ID
     */
    private Long extractQrCodeIdFromState(String state) {
        // A null or empty state returns null, which makes the caller try the config_id lookup.
        if (StringUtils.isEmpty(state)) {
            return null;
        }
        
        // Example: "qrcode_42&channel_a" yields 42. The prefix is case-sensitive and must start a
        // part. Only the first part with that prefix is used. If its suffix is not a number, as in
        // "qrcode_" or "qrcode_x", the parse exception ends the loop and null is returned without
        // looking at later parts.
        try {
            // state以&分隔，其中qrcode_{id}部分为活码ID
            String[] parts = state.split("&");
            for (String part : parts) {
                if (part.startsWith("qrcode_")) {
                    String qrCodeIdStr = part.substring("qrcode_".length());
                    return Long.parseLong(qrCodeIdStr);
                }
            }
        } catch (Exception e) {
            log.warn("从state中解析活码ID失败: state={}", state, e);
        }
        
        return null;
    }

    /**
     * 处理文本消息
     */
    private String handleTextMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // This handler and those after it only log selected fields and acknowledge. Even a
            // failed String cast ends in "success".
            String content = (String) message.get("Content");
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理文本消息: fromUser={}, content={}, hospitalId={}, appcode={}", 
                    fromUser, content, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理文本消息失败", e);
            return "success";
        }
    }

    /**
     * 处理图片消息
     */
    private String handleImageMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String picUrl = (String) message.get("PicUrl");
            String mediaId = (String) message.get("MediaId");
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理图片消息: fromUser={}, mediaId={}, picUrl={}, hospitalId={}, appcode={}", 
                    fromUser, mediaId, picUrl, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理图片消息失败", e);
            return "success";
        }
    }

    /**
     * 处理语音消息
     */
    private String handleVoiceMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String mediaId = (String) message.get("MediaId");
            String format = (String) message.get("Format");
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理语音消息: fromUser={}, mediaId={}, format={}, hospitalId={}, appcode={}", 
                    fromUser, mediaId, format, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理语音消息失败", e);
            return "success";
        }
    }

    /**
     * 处理视频消息
     */
    private String handleVideoMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String mediaId = (String) message.get("MediaId");
            String thumbMediaId = (String) message.get("ThumbMediaId");
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理视频消息: fromUser={}, mediaId={}, thumbMediaId={}, hospitalId={}, appcode={}", 
                    fromUser, mediaId, thumbMediaId, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理视频消息失败", e);
            return "success";
        }
    }

    /**
     * 处理文件消息
     */
    private String handleFileMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String mediaId = (String) message.get("MediaId");
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理文件消息: fromUser={}, mediaId={}, hospitalId={}, appcode={}", 
                    fromUser, mediaId, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理文件消息失败", e);
            return "success";
        }
    }

    /**
     * 处理位置消息
     */
    private String handleLocationMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String locationX = (String) message.get("Location_X");
            String locationY = (String) message.get("Location_Y");
            String scale = (String) message.get("Scale");
            String label = (String) message.get("Label");
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理位置消息: fromUser={}, locationX={}, locationY={}, scale={}, label={}, hospitalId={}, appcode={}", 
                    fromUser, locationX, locationY, scale, label, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理位置消息失败", e);
            return "success";
        }
    }

    /**
     * 处理链接消息
     */
    private String handleLinkMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String title = (String) message.get("Title");
            String description = (String) message.get("Description");
            String url = (String) message.get("Url");
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理链接消息: fromUser={}, title={}, url={}, hospitalId={}, appcode={}", 
                    fromUser, title, url, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理链接消息失败", e);
            return "success";
        }
    }

    /**
     * 处理混合消息
     */
    private String handleMixedMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理混合消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理混合消息失败", e);
            return "success";
        }
    }

    /**
     * 处理收集表消息
     */
    private String handleCollectMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理收集表消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理收集表消息失败", e);
            return "success";
        }
    }

    /**
     * 处理红包消息
     */
    private String handleRedPacketMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理红包消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理红包消息失败", e);
            return "success";
        }
    }

    /**
     * 处理小程序消息
     */
    private String handleWeappMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理小程序消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理小程序消息失败", e);
            return "success";
        }
    }

    /**
     * 处理聊天记录消息
     */
    private String handleChatRecordMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理聊天记录消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理聊天记录消息失败", e);
            return "success";
        }
    }

    /**
     * 处理待办消息
     */
    private String handleTodoMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理待办消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理待办消息失败", e);
            return "success";
        }
    }

    /**
     * 处理投票消息
     */
    private String handleVoteMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理投票消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理投票消息失败", e);
            return "success";
        }
    }

    /**
     * 处理名片消息
     */
    private String handleCardMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理名片消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理名片消息失败", e);
            return "success";
        }
    }

    /**
     * 处理会议消息
     */
    private String handleMeetingMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理会议消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理会议消息失败", e);
            return "success";
        }
    }

    /**
     * 处理在线文档消息
     */
    private String handleDocMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String fromUser = (String) message.get("FromUserName");
            
            log.info("处理在线文档消息: fromUser={}, hospitalId={}, appcode={}", 
                    fromUser, hospitalId, appcode);
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理在线文档消息失败", e);
            return "success";
        }
    }

}
