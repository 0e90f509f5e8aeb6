package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.dto.WelcomeMessageDTO;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.service.ExternalContactService;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handles WeChat Work external-contact callbacks. Every String-returning handler returns "success"
 * whatever happens, including missing fields and failures, so errors appear only in the log.
 */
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
    private QrCodeMapper qrCodeMapper;
    
    /**
     * 处理外部联系人编辑事件
     */
    private String handleExternalContactEdit(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String externalUserId = (String) message.get("ExternalUserID");
            String userId = (String) message.get("UserID");
            // CreateTime must already be a Long. A String or Integer value throws
            // ClassCastException, which the outer catch logs while still returning "success". A
            // missing value stays null and is passed into the event key.
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理外部联系人编辑事件: hospitalId={}, appcode={}, externalUserId={}, userId={}, createTime={}", 
                    hospitalId, appcode, externalUserId, userId, createTime);
            
            // Only ExternalUserID is required here. An empty UserID still goes into the event key.
            if (StringUtils.isEmpty(externalUserId)) {
                log.warn("外部联系人编辑事件缺少ExternalUserID: {}", message);
                return "success";
            }
            
            // 幂等去重
            String eventKey = generateEventKey("edit_" + externalUserId, userId, createTime);
            // The prefix keeps edit, delete and follow-user deletion events for the same contact,
            // user and time apart. The key is checked first, then marked processing before any
            // work. It is marked completed only after the work returns, and any exception marks it
            // failed instead.
            if (isEventProcessed(eventKey)) {
                log.info("编辑事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            // 标记事件开始处理
            markEventProcessing(eventKey);
            
            try {
                // 同步编辑后的联系人信息到数据库
                log.info("开始同步编辑后的联系人信息到数据库: externalUserId={}", externalUserId);
                syncCustomerInfo(externalUserId, hospitalId, appcode);
                
                // 标记事件处理完成
                markEventCompleted(eventKey);
                
                log.info("外部联系人编辑事件处理完成: externalUserId={}", externalUserId);
                
            } catch (Exception e) {
                // The failure is recorded and swallowed. The caller still receives "success", so
                // the log is the only trace.
                markEventFailed(eventKey);
                log.error("处理外部联系人编辑事件异常: externalUserId={}", externalUserId, e);
            }
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理外部联系人编辑事件失败", e);
            return "success"; // 即使处理失败也返回成功
        }
    }
    
    /**
     * 处理外部联系人删除事件
     */
    private String handleExternalContactDel(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String externalUserId = (String) message.get("ExternalUserID");
            String userId = (String) message.get("UserID");
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理外部联系人删除事件: hospitalId={}, appcode={}, externalUserId={}, userId={}, createTime={}", 
                    hospitalId, appcode, externalUserId, userId, createTime);
            
            // Unlike the edit event, deletion needs both IDs. If either is empty, the call ends
            // with "success" before any event key is built.
            if (StringUtils.isEmpty(externalUserId) || StringUtils.isEmpty(userId)) {
                log.warn("外部联系人删除事件缺少必要参数: externalUserId={}, userId={}", externalUserId, userId);
                return "success";
            }
            
            // 幂等去重
            String eventKey = generateEventKey("del_" + externalUserId, userId, createTime);
            if (isEventProcessed(eventKey)) {
                log.info("删除事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            // 标记事件开始处理
            markEventProcessing(eventKey);
            
            try {
                // 获取联系人当前信息（用于日志记录）
                ExternalContactDTO contactInfo = externalContactService.getContactByExternalUserId(externalUserId, hospitalId, appcode);
                String contactName = contactInfo != null ? contactInfo.getName() : "未知联系人";
                
                log.info("开始处理联系人删除: externalUserId={}, userId={}, contactName={}", 
                        externalUserId, userId, contactName);
                
                // 使用落库服务处理联系人删除
                Map<String, Object> deleteResult = externalContactService.handleContactDeleted(externalUserId, userId, hospitalId, appcode);
                // A null result or a success flag of false only logs a warning, and the event is
                // still marked completed below. A success value that is not a Boolean throws
                // ClassCastException, which the inner catch turns into markEventFailed.
                if (deleteResult != null && (Boolean) deleteResult.getOrDefault("success", false)) {
                    log.info("联系人删除处理成功: externalUserId={}, userId={}, result={}", 
                            externalUserId, userId, deleteResult.get("message"));
                } else {
                    log.warn("联系人删除处理失败: externalUserId={}, userId={}, result={}", 
                            externalUserId, userId, deleteResult != null ? deleteResult.get("message") : "返回结果为空");
                }
                
                // 记录删除日志（包含联系人姓名）
                log.info("记录联系人删除日志: externalUserId={}, userId={}, hospitalId={}, appcode={}, createTime={}, contactName={}", 
                        externalUserId, userId, hospitalId, appcode, createTime, contactName);
                
                // 标记事件处理完成
                markEventCompleted(eventKey);
                
                log.info("外部联系人删除事件处理完成: externalUserId={}, userId={}", externalUserId, userId);
                
            } catch (Exception e) {
                markEventFailed(eventKey);
                log.error("处理外部联系人删除事件异常: externalUserId={}, userId={}", externalUserId, userId, e);
            }
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理外部联系人删除事件失败", e);
            return "success"; // 即使处理失败也返回成功
        }
    }
    
    /**
     * 处理删除跟进人事件
     */
    private String handleDelFollowUser(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String externalUserId = (String) message.get("ExternalUserID");
            String userId = (String) message.get("UserID");
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理删除跟进人事件: hospitalId={}, appcode={}, externalUserId={}, userId={}, createTime={}", 
                    hospitalId, appcode, externalUserId, userId, createTime);
            
            if (StringUtils.isEmpty(externalUserId) || StringUtils.isEmpty(userId)) {
                log.warn("删除跟进人事件缺少必要参数: externalUserId={}, userId={}", externalUserId, userId);
                return "success";
            }
            
            // 幂等去重
            String eventKey = generateEventKey("del_follow_" + externalUserId, userId, createTime);
            if (isEventProcessed(eventKey)) {
                log.info("删除跟进人事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            // 标记事件开始处理
            markEventProcessing(eventKey);
            
            try {
                // 更新联系人跟进状态（删除跟进人关系）
                log.info("开始更新联系人跟进状态: externalUserId={}, userId={}", externalUserId, userId);
                
                // 使用落库服务处理跟进人删除
                Map<String, Object> updateResult = externalContactService.handleFollowUserDeleted(externalUserId, userId, hospitalId, appcode);
                // Same rule as in the delete handler: a null or false result only warns, and the
                // event is still marked completed. A non-Boolean success value lands in the catch
                // and marks the event failed.
                if (updateResult != null && (Boolean) updateResult.getOrDefault("success", false)) {
                    log.info("跟进人删除处理成功: externalUserId={}, userId={}, result={}", 
                            externalUserId, userId, updateResult.get("message"));
                } else {
                    log.warn("跟进人删除处理失败: externalUserId={}, userId={}, result={}", 
                            externalUserId, userId, updateResult != null ? updateResult.get("message") : "返回结果为空");
                }
                
                // 同步最新的客户信息
                syncCustomerInfo(externalUserId, hospitalId, appcode);
                
                // 标记事件处理完成
                markEventCompleted(eventKey);
                
                log.info("删除跟进人事件处理完成: externalUserId={}, userId={}", externalUserId, userId);
                
            } catch (Exception e) {
                markEventFailed(eventKey);
                log.error("处理删除跟进人事件异常: externalUserId={}, userId={}", externalUserId, userId, e);
            }
            
            return "success";
            
        } catch (Exception e) {
            log.error("处理删除跟进人事件失败", e);
            return "success";
        }
    }
    
    /**
     * 处理用户添加事件
     * 
     * @param params 事件参数
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return 处理结果Map
     */
    private Map<String, Object> handleUserAddEvent(Map<String, Object> params, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("message", "用户添加事件处理完成");
        return result;
    }
    
    /**
     * 处理用户更新事件
     * 
     * @param params 事件参数
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return 处理结果Map
     */
    private Map<String, Object> handleUserUpdateEvent(Map<String, Object> params, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("message", "用户更新事件处理完成");
        return result;
    }
    
    /**
     * 处理外部联系人添加事件
     * 
     * @param params 事件参数
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return 处理结果Map
     */
    private Map<String, Object> handleExternalContactAddEvent(Map<String, Object> params, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("message", "外部联系人添加事件处理完成");
        return result;
    }
    
    /**
     * 检查活码欢迎语配置并报告问题
     * 
     * @param qrCodeId 活码ID
     * @param externalUserId 外部联系人ID
     * @param userId 员工ID
     */
    private void checkAndReportWelcomeIssue(Long qrCodeId, String externalUserId, String userId) {
        // This only reads the QR code and writes logs. Every exception is caught here, so the
        // caller is never interrupted.
        try {
            // 查询活码信息
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode != null) {
                log.info("活码欢迎语配置检查: qrCodeId={}, name={}, externalUserId={}", 
                        qrCodeId, qrCode.getName(), externalUserId);
                
                boolean hasOldWelcome = StringUtils.isNotEmpty(qrCode.getWelcomeMessage());
                boolean hasNewWelcome = StringUtils.isNotEmpty(qrCode.getWelcomeMessagesJson());
                
                log.info("活码欢迎语状态: qrCodeId={}, hasOldWelcome={}, hasNewWelcome={}", 
                        qrCodeId, hasOldWelcome, hasNewWelcome);
                
                // An empty WelcomeCode is expected only when neither welcomeMessage nor
                // welcomeMessagesJson is set. If either is set, a greeting is configured but there
                // is no code to send it with, so this is logged as an error.
                if (!hasNewWelcome && !hasOldWelcome) {
                    // 没有配置欢迎语，WelcomeCode为空是正常的
                    log.info("活码未配置欢迎语，WelcomeCode为空是正常的: qrCodeId={}", qrCodeId);
                } else {
                    // 配置了欢迎语但WelcomeCode为空，这是一个问题！
                    log.error("严重问题：活码已配置欢迎语但WelcomeCode为空，客户将收不到欢迎语！" +
                            "qrCodeId={}, externalUserId={}, userId={}, oldWelcome={}, newWelcome={}", 
                            qrCodeId, externalUserId, userId, 
                            qrCode.getWelcomeMessage(),
                            hasNewWelcome ? "已配置" : "未配置");
                }
            } else {
                log.error("无法找到活码信息进行欢迎语检查: qrCodeId={}", qrCodeId);
            }
        } catch (Exception e) {
            log.error("检查活码欢迎语配置异常: qrCodeId={}, externalUserId={}", 
                    qrCodeId, externalUserId, e);
        }
    }

    /**
     * 发送个性化欢迎语
     *
     * @param qrCodeId 活码ID
     * @param welcomeCode 欢迎语Code
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     */
    private void sendCustomWelcomeMessage(Long qrCodeId, String welcomeCode, String hospitalId, String appcode) {
        // Each step returns early and quietly when it yields nothing: corp config, access token,
        // message list, then conversion. Any exception is logged and never rethrown, so a failed
        // greeting does not break the caller.
        try {
            log.info("开始发送个性化欢迎语: qrCodeId={}, welcomeCode={}", qrCodeId, welcomeCode);

            // 查询企业微信SuiteAuthorizedCorp
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                log.warn("未找到企业微信配置，跳过发送欢迎语: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }

            // 获取访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(),
                    suiteAuthorizedCorp.getPermanentCode()
            );
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，跳过发送欢迎语");
                return;
            }

            // 查询活码的欢迎语配置
            List<WelcomeMessageDTO> welcomeMessages = qrCodeService.getWelcomeMessages(qrCodeId);
            if (welcomeMessages == null || welcomeMessages.isEmpty()) {
                log.info("活码未配置个性化欢迎语: qrCodeId={}", qrCodeId);
                return;
            }

            // 转换欢迎语格式
            List<Map<String, Object>> wechatMessages = new ArrayList<>();
            // Messages that convert to null are dropped. If all of them are dropped, the check
            // below returns without sending.
            for (WelcomeMessageDTO message : welcomeMessages) {
                Map<String, Object> wechatMessage = convertWelcomeMessageToWechatFormat(message);
                if (wechatMessage != null) {
                    wechatMessages.add(wechatMessage);
                }
            }

            if (wechatMessages.isEmpty()) {
                log.warn("活码欢迎语转换后为空: qrCodeId={}", qrCodeId);
                return;
            }

            // 发送欢迎语
            Map<String, Object> result = wechatWorkApiService.sendWelcomeMsg(accessToken, welcomeCode, wechatMessages);

            // errcode is compared through String.valueOf, so a numeric 0 and the string "0" both
            // count as success. A null result, or a missing errcode (which becomes "null"), is
            // logged as a failure.
            if (result != null && "0".equals(String.valueOf(result.get("errcode")))) {
                log.info("发送个性化欢迎语成功: qrCodeId={}, welcomeCode={}, messageCount={}",
                        qrCodeId, welcomeCode, wechatMessages.size());
            } else {
                log.warn("发送个性化欢迎语失败: qrCodeId={}, welcomeCode={}, error={}",
                        qrCodeId, welcomeCode, result != null ? result.get("errmsg") : "未知错误");
            }

        } catch (Exception e) {
            log.error("发送个性化欢迎语异常: qrCodeId={}, welcomeCode={}", qrCodeId, welcomeCode, e);
        }
    }

}
