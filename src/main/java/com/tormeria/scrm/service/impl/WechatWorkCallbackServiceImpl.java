package com.tormeria.scrm.service.impl;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.service.ExternalContactService;
import com.tormeria.scrm.service.QrCodeScanLogService;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.QrCodeStatisticsService;
import com.tormeria.scrm.service.SuiteService;
import com.tormeria.scrm.service.TagService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import com.tormeria.scrm.service.WechatWorkConfigService;
import com.tormeria.scrm.service.WechatWorkDepartmentService;
import com.tormeria.scrm.service.WechatWorkMemberService;
import com.tormeria.scrm.service.WechatWorkUserService;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Handles WeChat Work callback traffic and admin actions for one config, found by hospitalId and
 * appcode. Callback handlers return null or "error" on every failure instead of throwing, because
 * each body is wrapped in a catch-all.
 */
@Service
public class WechatWorkCallbackServiceImpl implements WechatWorkCallbackService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkCallbackServiceImpl.class);

    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;

    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    @Autowired
    private WechatWorkDepartmentService wechatWorkDepartmentService;

    @Autowired
    private ExternalContactService externalContactService;

    @Autowired
    private QrCodeService qrCodeService;

    @Autowired
    private QrCodeMapper qrCodeMapper;

    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    @Autowired
    private TagService tagService;

    @Autowired
    private WechatWorkMemberService wechatWorkMemberService;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private QrCodeScanLogService qrCodeScanLogService;

    @Autowired
    private QrCodeStatisticsService qrCodeStatisticsService;

    @Autowired
    private SuiteService suiteService;

    @Autowired
    private WechatWorkUserService wechatWorkUserService;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String verifyCallback(String msg_signature, String timestamp, String nonce, String echostr,
                               String hospitalId, String appcode) {
        try {
            WechatWorkConfig config = getWechatWorkConfig(hospitalId, appcode);
            if (config == null) {
                log.error("未找到企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }

            // 验证签名
            boolean isValid = verifySignature(msg_signature, timestamp, nonce,
                config.getCallbackToken(), echostr);

            // The signature covers the echostr exactly as received, before any decryption. A null
            // return marks every failure, including a missing config.
            if (!isValid) {
                log.error("签名验证失败: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }

            // 配置了CallbackAesKey时解密echostr，否则原样返回
            String result = echostr;
            // With no CallbackAesKey the echostr is echoed back unchanged. With a key, a
            // decryption failure returns null instead of the ciphertext.
            if (StringUtils.isNotEmpty(config.getCallbackAesKey())) {
                try {
                    result = decryptMessage(echostr, config.getCallbackAesKey(), config.getCorpId());
                    // Only lengths are logged here, so the decrypted echo value does not appear in
                    // the logs.
                    log.info("回调验证解密成功: hospitalId={}, appcode={}, 原始长度={}, 解密后长度={}",
                        hospitalId, appcode, echostr.length(), result != null ? result.length() : 0);
                } catch (Exception e) {
                    log.error("回调验证解密失败: hospitalId={}, appcode={}, echostr={}",
                        hospitalId, appcode, echostr, e);
                    return null;
                }
            } else {
                log.info("未配置CallbackAesKey，直接返回echostr: hospitalId={}, appcode={}",
                    hospitalId, appcode);
            }

            log.info("回调验证成功: hospitalId={}, appcode={}", hospitalId, appcode);
            return result;

        } catch (Exception e) {
            log.error("验证回调异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return null;
        }
    }

    @Override
    public String handleCallback(String msg_signature, String timestamp, String nonce,
                                String hospitalId, String appcode, HttpServletRequest request) {
        try {
            WechatWorkConfig config = getWechatWorkConfig(hospitalId, appcode);
            if (config == null) {
                log.error("未找到企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
                return "error";
            }

            // 获取请求体
            String requestBody = getRequestBody(request);

            if (StringUtils.isEmpty(requestBody)) {
                log.error("请求体为空: hospitalId={}, appcode={}", hospitalId, appcode);
                return "error";
            }

            // 企业微信加密消息签名验证处理
            // 如果请求体是XML格式且包含Encrypt字段，使用Encrypt内容进行签名验证
            String encryptContent = extractEncryptFromXml(requestBody);
            // When the body carries an Encrypt element, the signature covers only that element's
            // content. Otherwise it covers the whole raw body. Signing the full XML of an
            // encrypted message would never match.
            String dataForSignature = requestBody;
            if (StringUtils.isNotEmpty(encryptContent)) {
                dataForSignature = encryptContent;
                log.info("检测到加密消息，使用Encrypt内容进行签名验证: encryptLength={}", encryptContent.length());
            } else {
                log.info("普通消息，使用完整请求体进行签名验证");
            }

            // 验证签名
            boolean isValid = verifySignature(msg_signature, timestamp, nonce,
                config.getCallbackToken(), dataForSignature);

            // The signature is checked before decryption. A body that fails the check is never
            // decrypted or parsed, and diagnostics are only logged.
            if (!isValid) {
                log.error("签名验证失败: hospitalId={}, appcode={}", hospitalId, appcode);
                // 输出详细诊断信息
                diagnoseSignatureIssue(msg_signature, timestamp, nonce, config.getCallbackToken(),
                    dataForSignature, hospitalId, appcode);
                return "error";
            }

            // 使用已提取的encryptContent进行消息解密
            String decryptedMessage = requestBody;
            // Decryption needs both an AES key and an Encrypt element. If either is missing, the
            // raw body goes to parseMessage unchanged, so plaintext bodies still work when no key
            // is set.
            if (StringUtils.isNotEmpty(config.getCallbackAesKey()) && StringUtils.isNotEmpty(encryptContent)) {
                try {
                    decryptedMessage = decryptMessage(encryptContent, config.getCallbackAesKey(),
                        config.getCorpId());
                    log.debug("消息解密成功: hospitalId={}, appcode={}", hospitalId, appcode);
                } catch (Exception e) {
                    log.error("消息解密失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
                    return "error";
                }
            }

            // 解析消息
            Map<String, Object> message = parseMessage(decryptedMessage);
            if (message == null) {
                log.error("解析消息失败: hospitalId={}, appcode={}", hospitalId, appcode);
                return "error";
            }

            // 处理事件
            String result = processEvent(message, hospitalId, appcode);

            log.info("事件处理完成: hospitalId={}, appcode={}, result={}", hospitalId, appcode, result);
            return result;

        } catch (Exception e) {
            log.error("处理回调异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return "error";
        }
    }

    @Override
    public String handleExternalContactCallback(String msg_signature, String timestamp, String nonce,
                                               String hospitalId, String appcode, HttpServletRequest request) {
        try {
            log.info("接收企业微信外部联系人回调: hospitalId={}, appcode={}, signature={}, timestamp={}, nonce={}",
                hospitalId, appcode, msg_signature, timestamp, nonce);

            WechatWorkConfig config = getWechatWorkConfig(hospitalId, appcode);
            if (config == null) {
                log.error("未找到企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
                return "error";
            }

            // 获取请求体
            String requestBody = getRequestBody(request);
            if (StringUtils.isEmpty(requestBody)) {
                log.error("请求体为空: hospitalId={}, appcode={}", hospitalId, appcode);
                return "error";
            }

            // The raw body and, below, the decrypted message are logged at info level, unlike the
            // general callback, which logs decryption only at debug.
            log.info("外部联系人回调请求体原文: hospitalId={}, appcode={}, requestBody={}", hospitalId, appcode, requestBody);

            // 企业微信加密消息签名验证处理
            // 如果请求体是XML格式且包含Encrypt字段，使用Encrypt内容进行签名验证
            String encryptContent = extractEncryptFromXml(requestBody);
            // Same signature-data rule as the general callback. The Encrypt content is used when
            // present, otherwise the full body.
            String dataForSignature = requestBody;
            if (StringUtils.isNotEmpty(encryptContent)) {
                dataForSignature = encryptContent;
                log.info("检测到加密消息，使用Encrypt内容进行签名验证: encryptLength={}", encryptContent.length());
            } else {
                log.info("普通消息，使用完整请求体进行签名验证");
            }

            // 验证签名
            boolean isValid = verifySignature(msg_signature, timestamp, nonce,
                config.getCallbackToken(), dataForSignature);

            if (!isValid) {
                log.error("签名验证失败: hospitalId={}, appcode={}", hospitalId, appcode);
                // 输出详细诊断信息
                diagnoseSignatureIssue(msg_signature, timestamp, nonce, config.getCallbackToken(),
                    dataForSignature, hospitalId, appcode);
                return "error";
            }

            // 使用已提取的encryptContent进行消息解密
            String decryptedMessage = requestBody;
            // As in handleCallback, the plaintext body is parsed when there is no AES key or no
            // Encrypt element.
            if (StringUtils.isNotEmpty(config.getCallbackAesKey()) && StringUtils.isNotEmpty(encryptContent)) {
                try {
                    decryptedMessage = decryptMessage(encryptContent, config.getCallbackAesKey(),
                        config.getCorpId());
                    log.info("外部联系人消息解密成功: hospitalId={}, appcode={}, decryptedMessage={}",
                        hospitalId, appcode, decryptedMessage);
                } catch (Exception e) {
                    log.error("外部联系人消息解密失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
                    return "error";
                }
            }

            // 解析消息
            Map<String, Object> message = parseMessage(decryptedMessage);
            if (message == null) {
                log.error("解析消息失败: hospitalId={}, appcode={}, decryptedMessage={}",
                    hospitalId, appcode, decryptedMessage);
                return "error";
            }

            log.info("外部联系人回调消息解析结果: hospitalId={}, appcode={}, parsedMessage={}",
                hospitalId, appcode, message);

            // 处理外部联系人事件
            String result = processExternalContactEvent(message, hospitalId, appcode);

            log.info("外部联系人事件处理完成: hospitalId={}, appcode={}, result={}", hospitalId, appcode, result);
            return result;

        } catch (Exception e) {
            log.error("处理外部联系人回调异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return "error";
        }
    }

    @Override
    public Map<String, Object> testConnection(String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();

        try {
            WechatWorkConfig config = getWechatWorkConfig(hospitalId, appcode);
            if (config == null) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }

            // 检查连接
            Map<String, Object> connectionResult = wechatWorkApiService.checkConnection(config.getHospitalId(), config.getAppcode());

            result.put("success", connectionResult.get("success"));
            result.put("message", connectionResult.get("message"));
            result.put("configId", config.getId());
            result.put("corpId", config.getCorpId());

            // corpInfo is copied only when the connection check reports success as true.
            if ((Boolean) connectionResult.get("success")) {
                result.put("corpInfo", connectionResult.get("corpInfo"));
            }

        } catch (Exception e) {
            log.error("测试连接异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "测试连接异常: " + e.getMessage());
        }

        return result;
    }

    @Override
    public Map<String, Object> getJsSdkSignature(String url, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();

        try {
            WechatWorkConfig config = getWechatWorkConfig(hospitalId, appcode);
            if (config == null) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }

            // 获取访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(config.getHospitalId(), config.getAppcode());
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }

            // 获取JS-SDK ticket
            String jsapiTicket = getJsapiTicket(accessToken);
            if (StringUtils.isEmpty(jsapiTicket)) {
                result.put("success", false);
                result.put("message", "获取jsapi_ticket失败");
                return result;
            }

            // 生成签名
            String nonceStr = generateNonceStr();
            // The JS-SDK timestamp is in whole seconds. For example, 1700000000123 ms becomes
            // "1700000000".
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // nonceStr and timestamp must be the same values that are returned below, since the
            // client passes them back with the signature.
            String signature = generateJsSdkSignature(jsapiTicket, nonceStr, timestamp, url);

            result.put("success", true);
            // The corpId is returned as appId.
            result.put("appId", config.getCorpId());
            result.put("nonceStr", nonceStr);
            result.put("timestamp", timestamp);
            result.put("signature", signature);
            result.put("agentId", config.getAgentId());

        } catch (Exception e) {
            log.error("获取JS-SDK签名异常: hospitalId={}, appcode={}, url={}", hospitalId, appcode, url, e);
            result.put("success", false);
            result.put("message", "获取签名异常: " + e.getMessage());
        }

        return result;
    }

    @Override
    public Map<String, Object> syncWechatData(String hospitalId, String appcode,
                                             String syncType) {
        Map<String, Object> result = new HashMap<>();

        try {
            WechatWorkConfig config = getWechatWorkConfig(hospitalId, appcode);
            if (config == null) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }

            // This map is used only by the "all" branch. The other branches replace it with the
            // sub-service's result.
            Map<String, Object> syncResult = new HashMap<>();

            // Only "department", "user", "contact" and "all" are accepted. Any other value returns
            // a failure before any sync runs.
            switch (syncType) {
                case "department":
                    syncResult = wechatWorkDepartmentService.syncWechatDepartments(hospitalId, appcode, config.getId());
                    break;

                case "user":
                    syncResult = wechatWorkUserService.syncWechatWorkUsers(hospitalId, appcode, config.getId());
                    break;

                case "contact":
                    syncResult = syncExternalContacts(hospitalId, appcode, config);
                    break;

                // "all" runs the department, user and contact syncs in that order. Each sub-result
                // is nested under its own key, and the top-level success is set to true whatever
                // the sub-results report.
                case "all":
                    // 同步所有数据
                    Map<String, Object> deptResult = wechatWorkDepartmentService.syncWechatDepartments(hospitalId, appcode, config.getId());
                    Map<String, Object> userResult = wechatWorkUserService.syncWechatWorkUsers(hospitalId, appcode, config.getId());
                    Map<String, Object> contactResult = syncExternalContacts(hospitalId, appcode, config);

                    syncResult.put("success", true);
                    syncResult.put("department", deptResult);
                    syncResult.put("user", userResult);
                    syncResult.put("contact", contactResult);
                    syncResult.put("message", "全量同步完成");
                    break;

                default:
                    result.put("success", false);
                    result.put("message", "不支持的同步类型: " + syncType);
                    return result;
            }

            // The outer success means only that no exception escaped. A sub-sync that reports
            // failure still ends up here with success true.
            result.put("success", true);
            result.put("data", syncResult);
            result.put("message", "数据同步完成");

        } catch (Exception e) {
            log.error("同步企业微信数据异常: hospitalId={}, appcode={}, syncType={}", hospitalId, appcode, syncType, e);
            result.put("success", false);
            result.put("message", "同步异常: " + e.getMessage());
        }

        return result;
    }

    @Override
    public boolean resetWechatConfig(String hospitalId, String appcode) {
        try {
            WechatWorkConfig config = getWechatWorkConfig(hospitalId, appcode);
            if (config == null) {
                log.error("未找到企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
                return false;
            }

            // 清除访问令牌缓存
            String tokenKey = "wework:access_token:" + config.getSuiteId() + ":" + config.getAuthCorpId();
            redisTemplate.delete(tokenKey);

            // 更新配置状态 - 使用待配置状态表示重置
            wechatWorkConfigService.updateWechatWorkConfigStatus(config.getId(), "待配置", "system");

            log.info("企业微信配置重置成功: hospitalId={}, appcode={}", hospitalId, appcode);
            return true;

        } catch (Exception e) {
            log.error("重置企业微信配置失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return false;
        }
    }

    @Override
    public Map<String, Object> getWechatStatus(String hospitalId, String appcode) {
        Map<String, Object> status = new HashMap<>();

        try {
            WechatWorkConfig config = getWechatWorkConfig(hospitalId, appcode);
            if (config == null) {
                status.put("configured", false);
                status.put("message", "未配置企业微信");
                return status;
            }

            status.put("configured", true);
            status.put("configId", config.getId());
            status.put("corpId", config.getCorpId());
            status.put("agentId", config.getAgentId());
            status.put("configStatus", config.getConfigStatus());

            // 检查连接状态
            Map<String, Object> connectionResult = wechatWorkApiService.checkConnection(config.getHospitalId(), config.getAppcode());
            // Connection state is taken from checkConnection on every call and is not cached.
            status.put("connected", connectionResult.get("success"));
            status.put("connectionMessage", connectionResult.get("message"));

            // 获取统计信息
            status.put("userCount", 0);
            // departmentCount is whatever getDepartmentStatistics returns under "totalCount". It
            // may be null if that key is absent.
            status.put("departmentCount", wechatWorkDepartmentService.getDepartmentStatistics(hospitalId, appcode).get("totalCount"));

        } catch (Exception e) {
            log.error("获取状态异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            status.put("error", true);
            status.put("message", "获取状态异常: " + e.getMessage());
        }

        return status;
    }

    @Override
    public Map<String, Object> manualTriggerCallback(String hospitalId, String appcode,
                                                    Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        try {
            String eventType = (String) params.get("eventType");
            // An empty or missing eventType is rejected here, so the switch below never receives
            // null.
            if (StringUtils.isEmpty(eventType)) {
                result.put("success", false);
                result.put("message", "事件类型不能为空");
                return result;
            }

            // 模拟事件处理
            switch (eventType) {
                // Each supported event replaces the result map with the handler's own map. Its
                // success and message keys come from that handler.
                case "user_add":
                    result = handleUserAddEvent(params, hospitalId, appcode);
                    break;

                case "user_update":
                    result = handleUserUpdateEvent(params, hospitalId, appcode);
                    break;

                case "external_contact_add":
                    result = handleExternalContactAddEvent(params, hospitalId, appcode);
                    break;

                // Unsupported event types reply with a failure and do not throw.
                default:
                    result.put("success", false);
                    result.put("message", "不支持的事件类型: " + eventType);
                    break;
            }

        } catch (Exception e) {
            log.error("手动触发回调异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "触发异常: " + e.getMessage());
        }

        return result;
    }

}
