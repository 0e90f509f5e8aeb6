package com.tormeria.scrm.service.impl;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import com.tormeria.scrm.service.WechatWorkUserService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handlers for WeChat Work callback pushes, each scoped by hospitalId and appcode. Every handler
 * logs its own errors instead of throwing. The user and department handlers return as soon as
 * their work is handed to another thread.
 */
@Slf4j
@Service
public class WechatWorkCallbackServiceImpl implements WechatWorkCallbackService {

    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    @Autowired
    private WechatWorkUserService wechatWorkUserService;

    /**
     * 处理扫码推送事件
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return "success"成功
     */
    private String handleScancodePushEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String eventKey = (String) message.get("EventKey");
            String scanResult = (String) message.get("ScanCodeInfo");

            log.info("处理扫码推送事件: hospitalId={}, appcode={}, userId={}, eventKey={}, scanResult={}", 
                    hospitalId, appcode, userId, eventKey, scanResult);

            // TODO: 处理扫码推送事件的业务逻辑

            return "success";

        } catch (Exception e) {
            log.error("处理扫码推送事件失败", e);
            // Exceptions, including ClassCastException when a field is not a String, are only
            // logged. The caller always gets "success".
            return "success";
        }
    }

    /**
     * 处理扫码等待消息事件
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return "success"成功
     */
    private String handleScancodeWaitmsgEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String eventKey = (String) message.get("EventKey");
            String scanResult = (String) message.get("ScanCodeInfo");

            log.info("处理扫码等待消息事件: hospitalId={}, appcode={}, userId={}, eventKey={}, scanResult={}", 
                    hospitalId, appcode, userId, eventKey, scanResult);

            // TODO: 处理扫码等待消息事件的业务逻辑

            return "success";

        } catch (Exception e) {
            log.error("处理扫码等待消息事件失败", e);
            return "success";
        }
    }

    /**
     * 处理进入应用事件
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return "success"成功
     */
    private String handleEnterAgentEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String agentId = (String) message.get("AgentID");
            // CreateTime must be a Long or absent. Another type throws here, before the info log,
            // and the method ends in the catch.
            Long createTime = (Long) message.get("CreateTime");

            log.info("处理进入应用事件: hospitalId={}, appcode={}, userId={}, agentId={}", 
                    hospitalId, appcode, userId, agentId);

            // TODO: 处理进入应用事件的业务逻辑

            return "success";

        } catch (Exception e) {
            log.error("处理进入应用事件失败", e);
            return "success";
        }
    }

    /**
     * 处理批量任务结果事件
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return "success"成功
     */
    private String handleBatchJobResultEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String jobId = (String) message.get("JobId");
            String jobType = (String) message.get("JobType");
            String errCode = (String) message.get("ErrCode");
            String errMsg = (String) message.get("ErrMsg");

            log.info("处理批量任务结果事件: hospitalId={}, appcode={}, jobId={}, jobType={}, errCode={}, errMsg={}", 
                    hospitalId, appcode, jobId, jobType, errCode, errMsg);

            // ErrCode is compared as a string, so only exactly "0" counts as success. A missing
            // ErrCode is logged as a failure.
            if ("0".equals(errCode)) {
                log.info("批量任务执行成功: jobId={}, jobType={}", jobId, jobType);
            } else {
                log.warn("批量任务执行失败: jobId={}, jobType={}, errMsg={}", jobId, jobType, errMsg);
            }

            return "success";

        } catch (Exception e) {
            log.error("处理批量任务结果事件失败", e);
            return "success";
        }
    }

    /**
     * 处理外部联系人标签变更事件（独立）
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return "success"成功
     */
    private String handleChangeExternalTagEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String tagId = (String) message.get("TagId");
            String tagType = (String) message.get("TagType");
            String changeType = (String) message.get("ChangeType");

            log.info("处理外部联系人标签变更事件（独立）: hospitalId={}, appcode={}, tagId={}, tagType={}, changeType={}", 
                    hospitalId, appcode, tagId, tagType, changeType);

            // 根据变更类型进行不同的处理
            switch (StringUtils.defaultString(changeType)) {
                case "create":
                    log.info("创建外部联系人标签: tagId={}", tagId);
                    break;
                case "update":
                    log.info("更新外部联系人标签: tagId={}", tagId);
                    break;
                case "delete":
                    log.info("删除外部联系人标签: tagId={}", tagId);
                    break;
                default:
                    log.warn("未知的标签变更类型: changeType={}, tagId={}", changeType, tagId);
                    break;
            }

            return "success";

        } catch (Exception e) {
            log.error("处理外部联系人标签变更事件（独立）失败", e);
            return "success";
        }
    }

    /**
     * 处理外部群变更事件（独立）
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return "success"成功
     */
    private String handleChangeExternalChatEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String chatId = (String) message.get("ChatId");
            String changeType = (String) message.get("ChangeType");
            String updateDetail = (String) message.get("UpdateDetail");

            log.info("处理外部群变更事件（独立）: hospitalId={}, appcode={}, chatId={}, changeType={}, updateDetail={}", 
                    hospitalId, appcode, chatId, changeType, updateDetail);

            // 根据变更类型进行不同的处理
            switch (StringUtils.defaultString(changeType)) {
                case "create":
                    log.info("创建外部群: chatId={}", chatId);
                    break;
                case "update":
                    log.info("更新外部群信息: chatId={}, updateDetail={}", chatId, updateDetail);
                    break;
                case "dismiss":
                    log.info("解散外部群: chatId={}", chatId);
                    break;
                default:
                    log.warn("未知的群变更类型: changeType={}, chatId={}", changeType, chatId);
                    break;
            }

            return "success";

        } catch (Exception e) {
            log.error("处理外部群变更事件（独立）失败", e);
            return "success";
        }
    }

    /**
     * 处理会话内容存档通知事件
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return "success"成功
     */
    private String handleMsgAuditNotifyEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String chatId = (String) message.get("ChatId");
            String msgId = (String) message.get("MsgId");
            String msgType = (String) message.get("MsgType");
            // MsgTime must be a Long or absent; otherwise the cast throws and only the catch log
            // runs.
            Long msgTime = (Long) message.get("MsgTime");

            log.info("处理会话内容存档通知事件: hospitalId={}, appcode={}, chatId={}, msgId={}, msgType={}, msgTime={}", 
                    hospitalId, appcode, chatId, msgId, msgType, msgTime);

            // TODO: 处理会话内容存档通知事件的业务逻辑

            log.info("会话内容存档通知处理完成: msgId={}", msgId);

            return "success";

        } catch (Exception e) {
            log.error("处理会话内容存档通知事件失败", e);
            return "success";
        }
    }

    /**
     * 处理普通消息
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return "success"成功
     */
    private String processRegularMessage(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String msgType = (String) message.get("MsgType");
            String fromUser = (String) message.get("FromUserName");
            String toUser = (String) message.get("ToUserName");
            Long createTime = (Long) message.get("CreateTime");
            String agentId = (String) message.get("AgentID");

            log.info("处理普通消息: msgType={}, fromUser={}, toUser={}, agentId={}, hospitalId={}, appcode={}", 
                    msgType, fromUser, toUser, agentId, hospitalId, appcode);

            // 根据消息类型进行不同的处理
            switch (StringUtils.defaultString(msgType)) {
                case "text":
                    return handleTextMessage(message, hospitalId, appcode);
                case "image":
                    return handleImageMessage(message, hospitalId, appcode);
                case "voice":
                    return handleVoiceMessage(message, hospitalId, appcode);
                case "video":
                    return handleVideoMessage(message, hospitalId, appcode);
                case "file":
                    return handleFileMessage(message, hospitalId, appcode);
                case "location":
                    return handleLocationMessage(message, hospitalId, appcode);
                case "link":
                    return handleLinkMessage(message, hospitalId, appcode);
                case "mixed":
                    return handleMixedMessage(message, hospitalId, appcode);
                case "collect_msgtype":
                    return handleCollectMessage(message, hospitalId, appcode);
                case "redpacket":
                    return handleRedPacketMessage(message, hospitalId, appcode);
                case "weapp":
                    return handleWeappMessage(message, hospitalId, appcode);
                case "chatrecord":
                    return handleChatRecordMessage(message, hospitalId, appcode);
                case "todo":
                    return handleTodoMessage(message, hospitalId, appcode);
                case "vote":
                    return handleVoteMessage(message, hospitalId, appcode);
                case "card":
                    return handleCardMessage(message, hospitalId, appcode);
                case "meeting":
                    return handleMeetingMessage(message, hospitalId, appcode);
                case "docmsg":
                    return handleDocMessage(message, hospitalId, appcode);
                case "emotion":
                    return handleEmotionMessage(message, hospitalId, appcode);
                case "external_redpacket":
                    return handleExternalRedPacketMessage(message, hospitalId, appcode);
                case "sphfeed":
                    return handleSphFeedMessage(message, hospitalId, appcode);
                default:
                    log.warn("未处理的消息类型: msgType={}, hospitalId={}, appcode={}", msgType, hospitalId, appcode);
                    break;
            }

            // 返回success表示消息处理成功
            return "success";

        } catch (Exception e) {
            // The whole message map is logged on failure. The result is still "success", so the
            // caller cannot tell a failed message from a handled one.
            log.error("处理普通消息失败: hospitalId={}, appcode={}, message={}", hospitalId, appcode, message, e);
            // 即使处理失败也返回success
            return "success";
        }
    }

    /**
     * 处理企业内部成员变更事件
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @param changeType 变更类型：create_user-新建成员，update_user-编辑成员
     */
    private void handleUserChangeEvent(Map<String, Object> message, String hospitalId, String appcode, String changeType) {
        try {
            // 获取成员UserID
            String userId = (String) message.get("UserID");
            log.info("处理企业内部成员变更事件: hospitalId={}, appcode={}, changeType={}, userId={}", hospitalId, appcode, changeType, userId);
            
            // isEmpty covers both a missing and an empty UserID. No idempotency key is made or
            // marked for such events.
            if (StringUtils.isEmpty(userId)) {
                log.warn("用户变更事件缺少UserID参数: message={}", message);
                return;
            }

            // 生成事件键用于幂等性检查
            Long timestamp = (Long) message.get("CreateTime");
            // The key joins userId, changeType and CreateTime. For example, "u1", "update_user"
            // and 1700000000 give "user_change_u1_update_user_1700000000". A missing CreateTime
            // becomes "null" in the key, so all such events for the same user and type share one
            // key.
            String eventKey = "user_change_" + userId + "_" + changeType + "_" + timestamp;

            // 检查事件是否已处理
            if (isEventProcessed(eventKey)) {
                log.info("用户变更事件已处理，跳过重复处理: eventKey={}", eventKey);
                return;
            }

            // 标记事件开始处理
            markEventProcessing(eventKey);

            // 异步处理用户变更事件
            CompletableFuture.runAsync(() -> {
                try {
                    // 查询企业微信配置信息
                    List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
                    if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                        log.warn("未找到企业微信配置，跳过用户同步: hospitalId={}, appcode={}", hospitalId, appcode);
                        markEventFailed(eventKey);
                        return;
                    }
                    
                    // When several configs match the hospital and appcode, only the first row is
                    // used.
                    SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
                    String corpId = suiteAuthorizedCorp.getCorpId();
                    String permanentCode = suiteAuthorizedCorp.getPermanentCode();

                    // 获取访问令牌
                    String accessToken = wechatWorkApiService.getAccessToken(corpId, permanentCode);
                    if (StringUtils.isEmpty(accessToken)) {
                        log.error("获取企业微信访问令牌失败，无法同步用户: userId={}", userId);
                        markEventFailed(eventKey);
                        return;
                    }

                    // 新建或编辑成员：调用企业微信API获取用户详情并同步到本地
                    if ("create_user".equals(changeType) || "update_user".equals(changeType)) {
                        // syncSingleUser catches and logs its own failures, including a null
                        // detail result and a non-zero errcode. So the event below is marked
                        // completed even when nothing was synced. Failed marks come only from the
                        // config lookup, the token step, or exceptions thrown outside
                        // syncSingleUser.
                        syncSingleUser(userId, accessToken, hospitalId, appcode, suiteAuthorizedCorp.getId());
                        log.info("用户{}事件处理完成: userId={}", changeType, userId);
                    }

                    // 标记事件处理完成
                    markEventCompleted(eventKey);

                } catch (Exception e) {
                    log.error("异步处理用户变更事件失败: userId={}, changeType={}", userId, changeType, e);
                    markEventFailed(eventKey);
                }
            });

        } catch (Exception e) {
            log.error("处理企业内部成员变更事件异常: hospitalId={}, appcode={}, changeType={}", hospitalId, appcode, changeType, e);
        }
    }

    /**
     * 处理企业内部成员删除事件
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     */
    private void handleUserDeleteEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // 获取成员UserID
            String userId = (String) message.get("UserID");
            log.info("处理企业内部成员删除事件: hospitalId={}, appcode={}, userId={}", hospitalId, appcode, userId);
            
            if (StringUtils.isEmpty(userId)) {
                log.warn("用户删除事件缺少UserID参数: message={}", message);
                return;
            }

            // 生成事件键用于幂等性检查
            Long timestamp = (Long) message.get("CreateTime");
            // For example, "u1" with CreateTime 1700000000 gives "user_delete_u1_1700000000".
            // Unlike the change key, it carries no change type.
            String eventKey = "user_delete_" + userId + "_" + timestamp;

            // 检查事件是否已处理
            if (isEventProcessed(eventKey)) {
                log.info("用户删除事件已处理，跳过重复处理: eventKey={}", eventKey);
                return;
            }

            // 标记事件开始处理
            markEventProcessing(eventKey);

            // 异步处理用户删除事件
            CompletableFuture.runAsync(() -> {
                try {
                    // 直接删除本地用户记录
                    deleteLocalUser(userId, hospitalId, appcode);
                    log.info("用户删除事件处理完成: userId={}", userId);

                    // 标记事件处理完成
                    markEventCompleted(eventKey);

                } catch (Exception e) {
                    log.error("异步处理用户删除事件失败: userId={}", userId, e);
                    markEventFailed(eventKey);
                }
            });

        } catch (Exception e) {
            log.error("处理企业内部成员删除事件异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
        }
    }

    /**
     * 处理企业内部部门删除事件
     * @param message 企业微信推送的消息
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     */
    private void handleDepartmentDeleteEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String departmentId = (String) message.get("Id");
            log.info("处理部门删除事件: hospitalId={}, appcode={}, departmentId={}", hospitalId, appcode, departmentId);

            if (StringUtils.isEmpty(departmentId)) {
                log.warn("部门删除事件缺少Id参数: message={}", message);
                return;
            }

            // 事件唯一标识（幂等性控制）
            Long timestamp = (Long) message.get("CreateTime");
            // For example, department Id "7" with CreateTime 1700000000 gives
            // "dept_delete_7_1700000000".
            String eventKey = "dept_delete_" + departmentId + "_" + timestamp;

            if (isEventProcessed(eventKey)) {
                log.info("部门删除事件已处理，跳过重复处理: eventKey={}", eventKey);
                return;
            }

            markEventProcessing(eventKey);

            CompletableFuture.runAsync(() -> {
                try {
                    log.info("收到部门删除事件，需要删除本地部门记录: departmentId={}, hospitalId={}, appcode={}", 
                            departmentId, hospitalId, appcode);
                    // TODO: 删除本地部门记录
                    log.info("部门删除事件处理完成: departmentId={}", departmentId);
                    markEventCompleted(eventKey);
                } catch (Exception e) {
                    log.error("异步处理部门删除事件失败: departmentId={}", departmentId, e);
                    markEventFailed(eventKey);
                }
            });
        } catch (Exception e) {
            log.error("处理部门删除事件异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
        }
    }

    /**
     * 同步单个用户信息
     */
    private void syncSingleUser(String userId, String accessToken, String hospitalId, String appcode, Long configId) {
        try {
            log.info("开始同步单个用户: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode);

            // 调用企业微信API获取用户详情
            Map<String, Object> userDetailResult = wechatWorkApiService.getUserDetail(accessToken, userId);
            if (userDetailResult == null) {
                log.error("获取用户详情失败: userId={}", userId);
                return;
            }

            Integer errcode = (Integer) userDetailResult.get("errcode");
            // Null is checked first, so the unboxing in errcode != 0 never sees null. A
            // non-Integer errcode throws ClassCastException, which the catch below logs.
            if (errcode == null || errcode != 0) {
                String errmsg = (String) userDetailResult.get("errmsg");
                log.error("企业微信API返回错误: userId={}, errcode={}, errmsg={}", userId, errcode, errmsg);
                return;
            }

            // 使用WechatWorkUserService同步用户信息
            Map<String, Object> syncResult = wechatWorkUserService.syncSingleUser(userDetailResult, hospitalId, appcode, configId);
            // A missing "success" key counts as false. A null syncResult, or a null value under
            // "success", throws during unboxing and ends in the catch below.
            if ((Boolean) syncResult.getOrDefault("success", false)) {
                log.info("用户同步成功: userId={}, operation={}", userId, syncResult.get("operation"));
            } else {
                log.error("用户同步失败: userId={}, message={}", userId, syncResult.get("message"));
            }

        } catch (Exception e) {
            log.error("同步单个用户失败: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode, e);
        }
    }

    /**
     * 删除本地用户记录
     */
    private void deleteLocalUser(String userId, String hospitalId, String appcode) {
        try {
            log.info("开始删除本地用户记录: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode);
            
            // 使用WechatWorkUserService删除用户记录
            boolean deleted = wechatWorkUserService.deleteUserByWechatUserId(userId, hospitalId, appcode);
            
            if (deleted) {
                log.info("本地用户记录删除成功: userId={}", userId);
            } else {
                log.warn("本地用户记录删除失败或用户不存在: userId={}", userId);
            }

        } catch (Exception e) {
            log.error("删除本地用户记录失败: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode, e);
        }
    }

}
