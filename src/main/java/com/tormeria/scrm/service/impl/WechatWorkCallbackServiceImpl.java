/*
 * Receives and answers WeChat Work callbacks for a hospital and app code pair, and offers a few
 * admin operations on the same stored configuration. An incoming callback is read from the servlet
 * body, its SHA-1 msg_signature is checked against the configured token, the Encrypt payload is
 * AES-decrypted when a key is set, and the XML or JSON text is parsed into a map. A chain of
 * switch dispatchers then routes that map to per-event handlers. Handlers that change data guard
 * against repeated pushes with Redis keys under wework:event:, and slow work such as tagging,
 * welcome messages and contact syncs runs in CompletableFuture tasks, so the callback can answer
 * at once. A second path serves the suite template: it takes token and key as arguments, caches
 * suite tickets, exchanges auth codes for permanent codes, and maps ToUserName back to a hospital
 * before reusing the external-contact handlers.
 */
package com.tormeria.scrm.service.impl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.dto.WelcomeMessageDTO;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.QrCodeScanLog;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.SuiteConfig;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.domain.entity.WechatWorkDepartment;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.mapper.WechatWorkDepartmentMapper;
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;


/**
 * Entry points hand plain results back to their caller: the verify methods give the decrypted
 * echostr or null, the handle methods give "success" or "error", and the admin methods give maps
 * with a success flag and a message. Many private handlers answer "success" even when their work
 * fails, so such a failure shows only in the logs and in the wework:event:failed: counters, not in
 * the reply.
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

    /**
     * Read only by checkAndReportWelcomeIssue, which loads one QR code row to see whether welcome
     * content was configured for it.
     */
    @Autowired
    private QrCodeMapper qrCodeMapper;

    /**
     * Looks up authorized corps either by hospital and app code or by corp id; the corp id and
     * permanent code of the row found are what access tokens are requested with.
     */
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    /**
     * Used only when a department deletion event arrives, to find the local department row by its
     * WeChat department id and delete it by primary key.
     */
    @Autowired
    private WechatWorkDepartmentMapper wechatWorkDepartmentMapper;

    @Autowired
    private TagService tagService;

    @Autowired
    private WechatWorkMemberService wechatWorkMemberService;

    /**
     * Backs the Redis keys this class touches: the wework:event:processing:, processed: and
     * failed: markers for dedup, suite_ticket:{suiteId}, suite_access_token:{suiteId}, the
     * wework:access_token: key that resetWechatConfig deletes, and the corp_access_token: and
     * corp_info: keys that clearCorpCache deletes. Values are plain strings, so flags and counters
     * are stored as text such as "1" and "2".
     */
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

    /**
     * Created directly, so it carries Jackson defaults; parseMessage and
     * findQrCodeByWechatChannels use it to read JSON into untyped maps, where numbers come back as
     * Integer, Long or BigInteger depending on their size.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Handles the echostr check for an application callback. The signature is computed over
     * echostr itself, and the reply is the plain text recovered from echostr, or echostr unchanged
     * when the config has no AES key. Every failure path returns null, including a missing config,
     * a bad signature, a failed decryption and any unexpected exception.
     */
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

            // echostr is the data item in the sorted signing list, so the check above covers the
            // encrypted echostr exactly as received, before any decryption is attempted.
            if (!isValid) {
                log.error("签名验证失败: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }

            // 配置了CallbackAesKey时解密echostr，否则原样返回
            String result = echostr;
            // A config without an AES key skips decryption and echoes echostr back unchanged; with
            // a key, any decrypt failure, including a corp id mismatch found in
            // parseDecryptedData, returns null rather than falling back to the raw text.
            if (StringUtils.isNotEmpty(config.getCallbackAesKey())) {
                try {
                    result = decryptMessage(echostr, config.getCallbackAesKey(), config.getCorpId());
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

    /**
     * Full path for an application callback: look up the config, read the body once, pick the
     * signed data, verify, decrypt, parse and dispatch through processEvent. Each early exit
     * returns "error"; once dispatch is reached its return value is passed straight back, and
     * processEvent answers "success" when a handler throws.
     */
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

            // requestBody is read once above and reused for the signature, the Encrypt lookup and
            // decryption; the servlet stream has already been consumed, so reading the request a
            // second time would not give the body again.
            if (StringUtils.isEmpty(requestBody)) {
                log.error("请求体为空: hospitalId={}, appcode={}", hospitalId, appcode);
                return "error";
            }

            // 企业微信加密消息签名验证处理
            // 如果请求体是XML格式且包含Encrypt字段，使用Encrypt内容进行签名验证
            String encryptContent = extractEncryptFromXml(requestBody);
            // For an encrypted body such as <xml><Encrypt><![CDATA[abc]]></Encrypt></xml> the
            // signature covers only abc; for a body with no Encrypt element the whole joined body
            // is signed. Picking the other one would give a digest that cannot match
            // msg_signature.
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
                // After a mismatch, diagnoseSignatureIssue only writes the inputs and recomputed
                // digests to the log; it cannot change the outcome, which is already "error".
                log.error("签名验证失败: hospitalId={}, appcode={}", hospitalId, appcode);
                // 输出详细诊断信息
                diagnoseSignatureIssue(msg_signature, timestamp, nonce, config.getCallbackToken(),
                    dataForSignature, hospitalId, appcode);
                return "error";
            }

            // 使用已提取的encryptContent进行消息解密
            String decryptedMessage = requestBody;
            // Decryption needs both a configured key and an Encrypt value; when either is missing
            // the body is parsed as received, so a plaintext XML body is still handled when the
            // config has no key.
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
            // parseMessage returns null both for empty text and for any parse failure, so this
            // single check covers malformed XML, invalid JSON and an empty decrypted payload.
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

    /**
     * Same read, verify, decrypt and parse sequence as handleCallback, but the parsed map goes
     * straight to processExternalContactEvent instead of processEvent, so the message is routed by
     * ChangeType, or by a change_external_tag or change_external_chat Event, rather than by
     * MsgType. The raw body, the decrypted text and the parsed map are all logged at info level
     * along the way.
     */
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

            log.info("外部联系人回调请求体原文: hospitalId={}, appcode={}, requestBody={}", hospitalId, appcode, requestBody);

            // 企业微信加密消息签名验证处理
            // 如果请求体是XML格式且包含Encrypt字段，使用Encrypt内容进行签名验证
            String encryptContent = extractEncryptFromXml(requestBody);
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

    /**
     * Reports configId and corpId from the WechatWorkConfig, while the live check uses the corp id
     * and permanent code of the first SuiteAuthorizedCorp row for the same hospital and app code;
     * the two records come from different tables and are looked up separately.
     */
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
            SuiteAuthorizedCorp corp = getSuiteAuthorizedCorp(hospitalId, appcode);
            // Any exception from the authorized-corp lookup or the remote check ends in the catch
            // below and is reported as success=false with the exception message, so this method
            // returns a map on every path.
            Map<String, Object> connectionResult = wechatWorkApiService.checkConnection(corp.getCorpId(), corp.getPermanentCode());

            result.put("success", connectionResult.get("success"));
            result.put("message", connectionResult.get("message"));
            result.put("configId", config.getId());
            result.put("corpId", config.getCorpId());

            // corpInfo is copied into the answer only when the check itself reports success; on
            // failure the answer carries just success, message, configId and corpId.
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

    /**
     * Produces the values a page needs for a JS-SDK signature: appId is the corp id, and the
     * signature is computed over a freshly fetched jsapi_ticket, a new 16-character nonce, the
     * current Unix time in seconds and the caller's url. The url is signed exactly as passed, with
     * no normalisation or encoding. Every failure, from a missing config to a ticket error,
     * returns success=false and a message.
     */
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
            SuiteAuthorizedCorp corp = getSuiteAuthorizedCorp(hospitalId, appcode);
            // getJsapiTicket sends a request on every call; this method stores no ticket, so each
            // signature request costs a token lookup and a ticket request.
            String accessToken = wechatWorkApiService.getAccessToken(corp.getCorpId(), corp.getPermanentCode());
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
            // Dividing currentTimeMillis by 1000 truncates to whole seconds, e.g. 1234567 ms gives
            // "1234", and the same string is both signed and returned so the two always agree.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String signature = generateJsSdkSignature(jsapiTicket, nonceStr, timestamp, url);

            result.put("success", true);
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

    /**
     * Dispatches on syncType: department, user and contact each run one sync, while all runs the
     * three in that order and nests their results under department, user and contact. The outer
     * map reports success=true once the chosen branch returns, whatever the nested results say;
     * only an unknown type or an exception gives success=false.
     */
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

            Map<String, Object> syncResult = new HashMap<>();

            // A null syncType makes the String switch throw NullPointerException, which the catch
            // reports as a sync error with the exception message rather than as an unsupported
            // type.
            switch (syncType) {
                case "department":
                    syncResult = wechatWorkDepartmentService.syncWechatDepartments(hospitalId, appcode, config.getId());
                    break;

                case "user":
                    syncResult = wechatWorkUserService.syncWechatWorkUsers(hospitalId, appcode, config.getId(), null);
                    break;

                case "contact":
                    syncResult = syncExternalContacts(hospitalId, appcode, config);
                    break;

                case "all":
                    // 同步所有数据
                    Map<String, Object> deptResult = wechatWorkDepartmentService.syncWechatDepartments(hospitalId, appcode, config.getId());
                    Map<String, Object> userResult = wechatWorkUserService.syncWechatWorkUsers(hospitalId, appcode, config.getId(), null);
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

    /**
     * Resets by deleting one cached access token and setting the config status to 待配置 with
     * operator system. It returns true when both steps finish without an exception and false when
     * no config is found or either step throws.
     */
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
            // Key example: suiteId s1 and authCorpId c1 give wework:access_token:s1:c1. Only this
            // one key is removed; suite tickets and suite tokens in Redis are left as they are.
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

    /**
     * Fills the status map step by step, so an exception part way through keeps the fields already
     * set and adds error=true with the message. For example, a failing connection check still
     * returns configured, configId, corpId, agentId and configStatus, but no counts.
     */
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
            SuiteAuthorizedCorp corp = getSuiteAuthorizedCorp(hospitalId, appcode);
            Map<String, Object> connectionResult = wechatWorkApiService.checkConnection(corp.getCorpId(), corp.getPermanentCode());
            status.put("connected", connectionResult.get("success"));
            status.put("connectionMessage", connectionResult.get("message"));

            // 获取统计信息
            status.put("userCount", wechatWorkUserService.getUserStatistics(hospitalId).get("totalCount"));
            // departmentCount is scoped by hospital and app code, while userCount above is scoped
            // by hospital only, so the two counts can cover different sets of records.
            status.put("departmentCount", wechatWorkDepartmentService.getDepartmentStatistics(hospitalId, appcode).get("totalCount"));

        } catch (Exception e) {
            log.error("获取状态异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            status.put("error", true);
            status.put("message", "获取状态异常: " + e.getMessage());
        }

        return status;
    }

    /**
     * Maps a caller-supplied eventType to a result map: user_add, user_update and
     * external_contact_add go to helpers that each return a fixed success map without reading
     * params, and any other non-empty type gives success=false. params must not be null, and
     * eventType must be a String or the cast throws into the catch.
     */
    @Override
    public Map<String, Object> manualTriggerCallback(String hospitalId, String appcode,
                                                    Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        try {
            String eventType = (String) params.get("eventType");
            if (StringUtils.isEmpty(eventType)) {
                result.put("success", false);
                result.put("message", "事件类型不能为空");
                return result;
            }

            // 模拟事件处理
            switch (eventType) {
                case "user_add":
                    // result is replaced by the helper's own map on these branches, so the HashMap
                    // created above is used only for the empty, default and exception cases.
                    result = handleUserAddEvent(params, hospitalId, appcode);
                    break;

                case "user_update":
                    result = handleUserUpdateEvent(params, hospitalId, appcode);
                    break;

                case "external_contact_add":
                    result = handleExternalContactAddEvent(params, hospitalId, appcode);
                    break;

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

    /**
     * 获取企业微信配置
     */
    private WechatWorkConfig getWechatWorkConfig(String hospitalId, String appcode) {
        log.info("获取企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);

        // Returns null only when the service gives null or an empty list; every public method that
        // calls this helper checks for null and reports a missing configuration.
        List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(hospitalId, appcode);
        if (configs == null || configs.isEmpty()) {
            log.error("未找到企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
            return null;
        }

        log.info("找到{}个企业微信配置", configs.size());
        // Several configs may share one hospital and app code; the first whose status is 生效 wins,
        // otherwise the first in list order. For example [A 待配置, B 生效] picks B, and [A 待配置, C 停用]
        // picks A.
        WechatWorkConfig config = configs.stream()
                .filter(c -> "生效".equals(c.getConfigStatus()))
                .findFirst()
                .orElse(configs.get(0));

        if (config != null) {
            // Token and AES key are logged only as 已配置 or 未配置 here, so their contents do not reach
            // the log from this line.
            log.info("使用企业微信配置: id={}, configName={}, configStatus={}, callbackToken={}, callbackAesKey={}",
                    config.getId(), config.getConfigName(), config.getConfigStatus(),
                    StringUtils.isNotEmpty(config.getCallbackToken()) ? "已配置" : "未配置",
                    StringUtils.isNotEmpty(config.getCallbackAesKey()) ? "已配置" : "未配置");
        }

        return config;
    }

    /**
     * 验证签名
     */
    private boolean verifySignature(String signature, String timestamp, String nonce, String token, String data) {
        try {
            // Signature, timestamp, nonce and token must all be non-empty or the check fails at
            // once. data is not checked: an empty string is signed as is, while a null data makes
            // the sort below throw and the catch return false.
            log.info("开始验证签名: signature={}, timestamp={}, nonce={}, token={}, data长度={}",
                    signature, timestamp, nonce, StringUtils.isNotEmpty(token) ? "已配置" : "未配置",
                    data != null ? data.length() : 0);

            // 检查必要参数
            if (StringUtils.isEmpty(signature) || StringUtils.isEmpty(timestamp)
                    || StringUtils.isEmpty(nonce) || StringUtils.isEmpty(token)) {
                log.error("签名验证参数不完整: signature={}, timestamp={}, nonce={}, token={}",
                        signature, timestamp, nonce, StringUtils.isNotEmpty(token) ? "已配置" : "未配置");
                return false;
            }

            // 排序参数
            List<String> params = Arrays.asList(token, timestamp, nonce, data);
            // Sorting uses String natural order, i.e. UTF-16 code units, so digits come before
            // capitals and capitals before lower case. With token tk, timestamp 123, nonce n1 and
            // data AbC the joined text is 123AbCn1tk.
            Collections.sort(params);

            // 拼接字符串
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                sb.append(param);
            }
            String sortedString = sb.toString();
            log.debug("排序后的字符串长度: {}", sortedString.length());

            // SHA1加密
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The 20-byte SHA-1 digest is written as 40 lower-case hex digits; a byte such as 0x0a
            // comes out of toHexString as "a" and gets a leading 0 to become "0a", keeping every
            // byte two characters wide.
            byte[] digest = md.digest(sortedString.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexStr = new StringBuilder();
            for (byte b : digest) {
                String shaHex = Integer.toHexString(b & 0xFF);
                if (shaHex.length() < 2) {
                    hexStr.append(0);
                }
                hexStr.append(shaHex);
            }
            String calculatedSignature = hexStr.toString();

            log.info("计算得到的签名: {}, 传入的签名: {}, 匹配: {}",
                    calculatedSignature, signature, signature.equals(calculatedSignature));

            // The comparison is exact and case-sensitive, so the received signature must be the
            // same 40 lower-case hex digits; an upper-case form of the same digest does not match.
            return signature.equals(calculatedSignature);
        } catch (Exception e) {
            log.error("验证签名异常: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 获取请求体
     */
    private String getRequestBody(HttpServletRequest request) {
        try {
            log.info("开始读取回调请求体, contentType={}, contentLength={}",
                    request.getContentType(), request.getContentLength());

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = request.getReader();
            String line;
            // readLine drops line terminators, so a body sent on several lines is rejoined without
            // them; the plain-body signature, the Encrypt lookup and the XML regexes all work on
            // this joined text.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String requestBody = sb.toString();
            log.info("回调请求体读取完成: length={}, content={}", requestBody.length(), requestBody);

            return requestBody;
        } catch (Exception e) {
            // Any read failure returns null, which every caller treats the same as an empty body
            // and answers with "error".
            log.error("读取回调请求体异常", e);
            return null;
        }
    }

    /**
     * 解析消息内容（支持XML和JSON格式）
     */
    private Map<String, Object> parseMessage(String message) {
        try {
            // Null or empty text returns null at once; otherwise the text is trimmed so that a
            // leading space or newline does not hide the <xml> or { prefix checked next.
            if (StringUtils.isEmpty(message)) {
                log.error("消息内容为空");
                return null;
            }

            // 清理消息内容，移除可能的前后空白字符
            message = message.trim();

            // 检测消息格式：XML还是JSON
            if (message.startsWith("<xml>") || message.startsWith("<?xml")) {
                // XML格式解析
                log.info("检测到XML格式消息，使用XML解析器");
                // Only text starting with <xml> or <?xml goes to the regex parser; a root written
                // as <XML> or with attributes, such as <xml a="1">, falls through to Jackson and
                // ends as null.
                return parseXmlMessage(message);
            } else if (message.startsWith("{") || message.startsWith("[")) {
                // JSON格式解析
                log.info("检测到JSON格式消息，使用JSON解析器");
                // Jackson cannot read a top-level JSON array into a Map, so text starting with [
                // ends in the catch and returns null, just like invalid JSON.
                return objectMapper.readValue(message, Map.class);
            } else {
                // 尝试JSON解析（默认）
                log.warn("未知的消息格式，尝试JSON解析: {}", message.substring(0, Math.min(100, message.length())));
                // Text with neither prefix still goes to Jackson; a bare word such as ok is not
                // valid JSON, so it too returns null through the catch.
                return objectMapper.readValue(message, Map.class);
            }

        } catch (Exception e) {
            log.error("解析消息异常: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 解析XML消息
     * 企业微信的回调消息通常是简单的XML格式，可以使用正则表达式解析
     */
    private Map<String, Object> parseXmlMessage(String xmlMessage) {
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("开始解析XML回调消息: xmlMessage={}", maskCredentials(xmlMessage));

            // 首先处理CDATA标签
            Pattern cdataPattern = Pattern.compile("<(\\w+)><\\!\\[CDATA\\[([^\\]]*?)\\]\\]></\\1>");
            // Matches one element whose whole content is a CDATA section, e.g.
            // <Event><![CDATA[change_external_contact]]></Event> gives Event →
            // change_external_contact. The value stops at the first ], so CDATA text containing ]
            // is skipped, and values from this pass stay Strings even when they are all digits,
            // e.g. <Id><![CDATA[5]]></Id> gives the String "5".
            Matcher cdataMatcher = cdataPattern.matcher(xmlMessage);

            while (cdataMatcher.find()) {
                String tagName = cdataMatcher.group(1);
                String value = cdataMatcher.group(2);
                // A tag repeated in the body keeps its last CDATA value, because each match
                // overwrites the previous entry for that name.
                result.put(tagName, value);
                log.info("解析XML CDATA标签: {}", maskCredentials(tagName + " = " + value));
            }

            // 处理普通标签（无CDATA）
            Pattern simplePattern = Pattern.compile("<(\\w+)>([^<]*?)</\\1>");
            // Picks up elements with plain text and no child tags, such as
            // <CreateTime>123</CreateTime>. The <xml> root never matches because its content
            // contains <, and CDATA elements never match because their content starts with <. A
            // container element with children adds no entry of its own; its children are picked up
            // individually.
            Matcher simpleMatcher = simplePattern.matcher(xmlMessage);

            while (simpleMatcher.find()) {
                String tagName = simpleMatcher.group(1);
                String value = simpleMatcher.group(2);

                // 只有在CDATA标签中没有找到的才添加，避免重复
                if (!result.containsKey(tagName)) {
                    // 尝试转换数字类型
                    if (value.matches("\\d+")) {
                        try {
                            // All-digit text becomes a Long, so handlers can cast CreateTime and
                            // TimeStamp to Long, while fields that may arrive either way, such as
                            // AgentID, ErrCode, Scale, StrategyId and department Id, are read
                            // through Objects.toString. Text with a sign, a dot or a space, e.g.
                            // 23.1, stays a String.
                            result.put(tagName, Long.parseLong(value));
                        } catch (NumberFormatException e) {
                            // Digits too long for a long, e.g. twenty nines, overflow in parseLong
                            // and are kept as the original String instead of failing the whole
                            // parse.
                            result.put(tagName, value);
                        }
                    } else {
                        result.put(tagName, value);
                    }
                    log.info("解析XML简单标签: {}", maskCredentials(tagName + " = " + value));
                }
            }

            log.info("XML消息解析完成，提取到{}个字段: {}", result.size(), result.keySet());
            log.info("XML解析最终结果: {}", maskCredentials(result));

            // 添加详细的调试信息
            if (log.isInfoEnabled()) {
                for (Map.Entry<String, Object> entry : result.entrySet()) {
                    log.info("解析结果详情: {} (类型: {})",
                            maskCredentials(entry.getKey() + " = " + entry.getValue()),
                            entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null");
                }
            }

        } catch (Exception e) {
            log.error("解析XML消息异常: xmlMessage={}", maskCredentials(xmlMessage), e);
            return null;
        }

        return result;
    }

    /**
     * 日志用：把消息文本（XML、Map 或 "键 = 值"）中 SuiteTicket、AuthCode 的值换成掩码，凭证不输出明文
     */
    private String maskCredentials(Object text) {
        // Replaces the value after SuiteTicket or AuthCode in three layouts: XML with or without
        // CDATA, Map.toString text, and the "key = value" form the parser logs. For example
        // <SuiteTicket><![CDATA[abc]]> becomes <SuiteTicket><![CDATA[******]]>, {AuthCode=abc,
        // X=1} becomes {AuthCode=******, X=1}, and SuiteTicket = abc becomes SuiteTicket = ******.
        // The masked value ends at <, a comma, } or ], so text after those characters is left
        // visible.
        return String.valueOf(text).replaceAll("(SuiteTicket|AuthCode)(>(<!\\[CDATA\\[)?|=| = )[^<,}\\]]+", "$1$2******");
    }

    /**
     * 处理事件
     */
    private String processEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String msgType = (String) message.get("MsgType");
            String event = (String) message.get("Event");

            log.info("处理事件回调: msgType={}, event={}, hospitalId={}, appcode={}", msgType, event, hospitalId, appcode);

            // Only MsgType event goes through the Event switch; any other MsgType, including a
            // missing one, falls to processRegularMessage. A null Event is switched as the empty
            // string, reaches default, and is logged and answered with success.
            if ("event".equals(msgType)) {
                switch (event != null ? event : "") {
                    case "subscribe":
                        return handleSubscribeEvent(message, hospitalId, appcode);
                    case "unsubscribe":
                        return handleUnsubscribeEvent(message, hospitalId, appcode);
                    case "change_contact":
                        return handleContactChangeEvent(message, hospitalId, appcode);
                    case "change_external_contact":
                        // change_external_contact is handed to the same ChangeType router that
                        // handleExternalContactCallback uses, so both entry points share one set
                        // of contact handlers and one set of dedup keys.
                        return processExternalContactEvent(message, hospitalId, appcode);
                    case "click":
                        return handleMenuClickEvent(message, hospitalId, appcode);
                    case "view":
                        return handleMenuViewEvent(message, hospitalId, appcode);
                    case "location":
                        return handleLocationEvent(message, hospitalId, appcode);
                    case "pic_sysphoto":
                        return handlePicSysPhotoEvent(message, hospitalId, appcode);
                    case "pic_photo_or_album":
                        return handlePicPhotoOrAlbumEvent(message, hospitalId, appcode);
                    case "pic_weixin":
                        return handlePicWeixinEvent(message, hospitalId, appcode);
                    case "scancode_push":
                        return handleScancodePushEvent(message, hospitalId, appcode);
                    case "scancode_waitmsg":
                        return handleScancodeWaitmsgEvent(message, hospitalId, appcode);
                    case "enter_agent":
                        return handleEnterAgentEvent(message, hospitalId, appcode);
                    case "batch_job_result":
                        return handleBatchJobResultEvent(message, hospitalId, appcode);
                    case "change_external_tag":
                        // change_external_tag and change_external_chat go straight to their
                        // handlers from here, and those handlers switch on ChangeType themselves.
                        return handleExternalTagChange(message, hospitalId, appcode);
                    case "change_external_chat":
                        return handleExternalChatChange(message, hospitalId, appcode);
                    case "msgaudit_notify":
                        return handleMsgAuditNotifyEvent(message, hospitalId, appcode);
                    default:
                        log.warn("未处理的事件类型: event={}, hospitalId={}, appcode={}", event, hospitalId, appcode);
                        return "success";
                }
            }

            // 处理普通消息
            return processRegularMessage(message, hospitalId, appcode);

        } catch (Exception e) {
            // An exception thrown while dispatching, such as a ClassCastException on MsgType, is
            // answered with success, not error; a handler that returns error itself still has that
            // value passed back unchanged.
            log.error("处理事件失败: hospitalId={}, appcode={}, message={}", hospitalId, appcode, message, e);
            return "success";
        }
    }

    /**
     * 处理外部联系人事件
     */
    private String processExternalContactEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // A null or empty map is answered with success, so callers can pass whatever they
            // parsed without checking it first.
            if (message == null || message.isEmpty()) {
                log.error("外部联系人事件消息为空: hospitalId={}, appcode={}", hospitalId, appcode);
                return "success";
            }

            String changeType = (String) message.get("ChangeType");
            log.info("处理外部联系人事件: changeType={}, hospitalId={}, appcode={}, 完整消息内容={}",
                    changeType, hospitalId, appcode, message);

            // 添加详细的调试日志
            log.info("外部联系人事件消息字段详情: hospitalId={}, appcode={}", hospitalId, appcode);
            for (Map.Entry<String, Object> entry : message.entrySet()) {
                log.info("  字段: {} = {} (类型: {})",
                        entry.getKey(), entry.getValue(),
                        entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null");
            }

            // A missing ChangeType ends processing with success whatever the Event is, so the
            // switch below always receives a non-empty ChangeType or one of the two Event names
            // chosen over it.
            if (StringUtils.isEmpty(changeType)) {
                log.warn("ChangeType为空，可能是消息解析失败或不是外部联系人事件: hospitalId={}, appcode={}, message={}",
                        hospitalId, appcode, message);

                // 检查是否是其他类型的事件
                String event = (String) message.get("Event");
                String msgType = (String) message.get("MsgType");
                log.info("尝试从其他字段判断事件类型: msgType={}, event={}", msgType, event);

                // 外部联系人事件缺少ChangeType时只记录日志，不作处理
                if ("event".equals(msgType) && "change_external_contact".equals(event)) {
                    log.warn("检测到外部联系人事件但ChangeType为空，可能是XML解析问题");
                    return "success";
                }

                log.info("不是外部联系人事件，跳过处理: msgType={}, event={}", msgType, event);
                return "success";
            }

            log.info("开始处理外部联系人事件: changeType={}", changeType);

            // Tag and group-chat changes arrive as their own Event, with ChangeType holding
            // create/update/delete/shuffle (or dismiss), which their handlers switch on.
            String eventType = (String) message.get("Event");
            // For Event change_external_tag with ChangeType create the switch key is
            // change_external_tag; for Event change_external_contact with ChangeType
            // add_external_contact the key is add_external_contact.
            switch ("change_external_tag".equals(eventType) || "change_external_chat".equals(eventType) ? eventType : changeType) {
                case "add_external_contact":
                    // 新增客户
                    log.info("处理外部联系人添加事件: hospitalId={}, appcode={}", hospitalId, appcode);
                    return handleExternalContactAdd(message, hospitalId, appcode);
                case "edit_external_contact":
                    // 编辑客户
                    log.info("处理外部联系人编辑事件: hospitalId={}, appcode={}", hospitalId, appcode);
                    return handleExternalContactEdit(message, hospitalId, appcode);
                case "del_external_contact":
                    // 删除客户
                    log.info("处理外部联系人删除事件: hospitalId={}, appcode={}", hospitalId, appcode);
                    return handleExternalContactDel(message, hospitalId, appcode);
                case "del_follow_user":
                    // 删除跟进人
                    log.info("处理删除跟进人事件: hospitalId={}, appcode={}", hospitalId, appcode);
                    return handleDelFollowUser(message, hospitalId, appcode);
                case "transfer_fail":
                    // 接替失败
                    log.info("处理外部联系人接替失败事件: hospitalId={}, appcode={}", hospitalId, appcode);
                    return handleTransferFail(message, hospitalId, appcode);
                case "change_external_chat":
                    // 客户群变更事件
                    log.info("处理客户群变更事件: hospitalId={}, appcode={}", hospitalId, appcode);
                    return handleExternalChatChange(message, hospitalId, appcode);
                case "chat_only_external_contact":
                    // 仅聊天联系人事件
                    log.info("处理仅聊天联系人事件: hospitalId={}, appcode={}", hospitalId, appcode);
                    return handleChatOnlyExternalContact(message, hospitalId, appcode);
                case "change_external_tag":
                    // 外部联系人标签变更事件
                    log.info("处理外部联系人标签变更事件: hospitalId={}, appcode={}", hospitalId, appcode);
                    return handleExternalTagChange(message, hospitalId, appcode);
                default:
                    // Change types with no case, e.g. a new value not listed here, are logged with
                    // the hospital and app code and answered with success.
                    log.warn("未处理的外部联系人事件类型: changeType={}, hospitalId={}, appcode={}",
                            changeType, hospitalId, appcode);
                    return "success";
            }

        } catch (Exception e) {
            log.error("处理外部联系人事件异常: hospitalId={}, appcode={}, message={}",
                    hospitalId, appcode, message, e);
            return "success";
        }
    }

    /**
     * 获取jsapi_ticket
     */
    private String getJsapiTicket(String accessToken) {
        try {
            String url = "https://qyapi.weixin.qq.com/cgi-bin/get_jsapi_ticket?access_token=" + accessToken;
            Map<String, Object> result = wechatWorkApiService.getRequest(url);

            // errcode is compared in text form, so 0 held as an Integer, a Long or the String "0"
            // all count as success, while a missing errcode becomes "null" and gives no ticket.
            if (result != null && "0".equals(String.valueOf(result.get("errcode")))) {
                return (String) result.get("ticket");
            }
            return null;
        } catch (Exception e) {
            log.error("获取jsapi_ticket异常: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 生成随机字符串
     */
    private String generateNonceStr() {
        // A random UUID's 32 hex digits, with its four hyphens removed, are cut to the first 16,
        // so the nonce is always 16 lower-case hex characters.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * 生成JS-SDK签名
     * 签名算法：jsapi_ticket、noncestr、timestamp、url按字典序拼接后SHA1加密
     */
    private String generateJsSdkSignature(String jsapiTicket, String nonceStr, String timestamp, String url) {
        // The four keys are written already in alphabetical order, jsapi_ticket, noncestr,
        // timestamp, url, so no sort is needed; ticket T, nonce N, time 123 and url U give
        // jsapi_ticket=T&noncestr=N&timestamp=123&url=U. Values are joined without URL encoding,
        // and the digest uses the same 40-hex-digit layout as verifySignature.
        try {
            // 构建签名字符串
            String signBase = "jsapi_ticket=" + jsapiTicket +
                    "&noncestr=" + nonceStr +
                    "&timestamp=" + timestamp +
                    "&url=" + url;

            // SHA1加密
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(signBase.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexStr = new StringBuilder();
            for (byte b : digest) {
                String shaHex = Integer.toHexString(b & 0xFF);
                if (shaHex.length() < 2) {
                    hexStr.append(0);
                }
                hexStr.append(shaHex);
            }
            return hexStr.toString();
        } catch (Exception e) {
            log.error("生成JS-SDK签名异常: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 处理通讯录变更事件
     */
    private String handleContactChangeEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String changeType = (String) message.get("ChangeType");
            // ChangeType picks the action: create_user and update_user fetch and store the member,
            // delete_user removes the local member, create_party and update_party resync every
            // department on this thread with a null config id, delete_party removes one local
            // department, and any other value is ignored. The member and department-delete paths
            // queue async work and return first, so success here means only that the work was
            // queued.
            log.info("处理通讯录变更事件: hospitalId={}, appcode={}, changeType={}", hospitalId, appcode, changeType);

            // 根据变更类型进行相应处理
            if ("create_user".equals(changeType) || "update_user".equals(changeType)) {
                // 用户创建或更新事件
                handleUserChangeEvent(message, hospitalId, appcode, changeType);
            } else if ("delete_user".equals(changeType)) {
                // 用户删除事件
                handleUserDeleteEvent(message, hospitalId, appcode);
            } else if ("create_party".equals(changeType) || "update_party".equals(changeType)) {
                // 部门创建或更新事件，同步部门信息
                wechatWorkDepartmentService.syncWechatDepartments(hospitalId, appcode, null);
            } else if ("delete_party".equals(changeType)) {
                // 部门删除事件
                handleDepartmentDeleteEvent(message, hospitalId, appcode);
            }

            return "success";
        } catch (Exception e) {
            log.error("处理通讯录变更事件失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return "error";
        }
    }

    /**
     * 处理关注事件
     */
    private String handleSubscribeEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // Only logs FromUserName; nothing is stored. A non-String value under that key throws
            // ClassCastException and the answer becomes error.
            String userId = (String) message.get("FromUserName");
            log.info("处理关注事件: hospitalId={}, appcode={}, userId={}", hospitalId, appcode, userId);
            return "success";
        } catch (Exception e) {
            log.error("处理关注事件失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return "error";
        }
    }

    /**
     * 处理取消关注事件
     */
    private String handleUnsubscribeEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // Like handleSubscribeEvent this only logs the member id; no record is changed when a
            // member unsubscribes.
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
        log.info("开始处理外部联系人添加事件，完整消息: hospitalId={}, appcode={}, message={}", hospitalId, appcode, message);
        
        try {
            // 解析消息参数
            String externalUserId = (String) message.get("ExternalUserID");
            // ExternalUserID, UserID, State and WelcomeCode come from CDATA in XML pushes and stay
            // Strings; CreateTime comes from plain digits and is parsed to a Long by
            // parseXmlMessage, which the cast depends on.
            String userId = (String) message.get("UserID");
            String state = (String) message.get("State");
            String welcomeCode = (String) message.get("WelcomeCode"); // 欢迎语code，用于发送欢迎语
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
            
            // Both ids are needed later, for the event key, for the follow-user match in
            // extractQrCodeIdByConfigId and for tagging; without either the event is dropped and
            // answered with success.
            if (StringUtils.isEmpty(externalUserId) || StringUtils.isEmpty(userId)) {
                log.warn("外部联系人添加事件缺少必要参数: externalUserId={}, userId={}", externalUserId, userId);
                return "success";
            }
            
            // 生成事件唯一标识
            String eventKey = generateEventKey(externalUserId, userId, createTime);
            
            // 检查是否已处理过该事件（防重复）
            if (isEventProcessed(eventKey)) {
                // Key example: ExternalUserID wmA, UserID u1 and CreateTime 123 give
                // add_contact_wmA_u1_123, so the processed flag is
                // wework:event:processed:add_contact_wmA_u1_123. It lives for an hour after a
                // successful run, so a repeat within that hour stops here; after that hour, or
                // after a failure, the same push is processed again.
                log.info("事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            // 标记事件为处理中；同一事件已在处理中（重复推送）时跳过
            if (!markEventProcessing(eventKey)) {
                // Reached when setIfAbsent found a processing marker already set, i.e. another
                // delivery of the same event is still running; this one stops without touching the
                // marker.
                return "success";
            }
            
            // 优先从state中识别活码来源
            Long qrCodeId = extractQrCodeIdFromState(state);
            
            // 如果state没有活码信息，使用config_id备用方案
            if (qrCodeId == null) {
                // State is tried first because it needs no remote call; this fallback asks WeChat
                // Work for the contact details and reads the state or channel data stored on the
                // matching follow user.
                log.info("state方案无法识别活码，尝试config_id备用方案: externalUserId={}, userId={}", externalUserId, userId);
                qrCodeId = extractQrCodeIdByConfigId(externalUserId, userId, hospitalId, appcode);
            }
            
            // 使用final变量以便在lambda中使用
            final Long finalQrCodeId = qrCodeId;
            
            if (finalQrCodeId != null) {
                // runAsync without an executor runs on the common ForkJoinPool (or a new thread
                // per task when its parallelism is below two), so these tasks outlive the
                // callback, which has already answered success. Their exceptions are caught inside
                // the lambda and recorded through markEventFailed.
                log.info("识别到活码来源: qrCodeId={}, externalUserId={}", finalQrCodeId, externalUserId);
                
                // 异步处理
                CompletableFuture.runAsync(() -> {
                    try {
                        // 如果有WelcomeCode，发送个性化欢迎语
                        if (StringUtils.isNotEmpty(welcomeCode)) {
                            // Without a WelcomeCode no welcome message can be sent for this
                            // contact; checkAndReportWelcomeIssue then only inspects the QR code's
                            // stored welcome settings and logs whether the gap is expected.
                            log.info("检测到WelcomeCode，发送个性化欢迎语: qrCodeId={}, welcomeCode={}", finalQrCodeId, welcomeCode);
                            sendCustomWelcomeMessage(finalQrCodeId, welcomeCode, hospitalId, appcode);
                        } else {
                            log.warn("WelcomeCode为空，无法发送个性化欢迎语: qrCodeId={}, externalUserId={}", finalQrCodeId, externalUserId);
                            checkAndReportWelcomeIssue(finalQrCodeId, externalUserId, userId);
                        }
                        
                        // 获取该活码绑定的标签并自动打标签
                        List<UserTagDTO> qrCodeTags = qrCodeService.getQrCodeTags(finalQrCodeId);
                        // Tags are applied before the scan log and the statistics update, all in
                        // this one task. An exception from getQrCodeTags, including a null list,
                        // skips those later steps and marks the event failed, whereas the tagging,
                        // scan log and statistics calls catch their own errors, so a failure
                        // inside them does not stop markEventCompleted.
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
                        // Only exceptions that escape the helpers land here; the event is then
                        // left unprocessed with its failure count raised, so a repeated push of it
                        // runs again.
                        log.error("异步处理活码逻辑失败: externalUserId={}, qrCodeId={}", externalUserId, finalQrCodeId, e);
                        markEventFailed(eventKey);
                    }
                });
                
            } else {
                // Contacts with no identified QR code get the fixed generic text, when a
                // WelcomeCode exists, and any default tags found by name, followed by completion
                // of the event key.
                log.info("无法识别活码来源: state={}, externalUserId={}, userId={}", state, externalUserId, userId);
                
                // 处理非活码用户的欢迎语等逻辑（异步处理）
                CompletableFuture.runAsync(() -> {
                    try {
                        // 如果有WelcomeCode，发送通用欢迎语
                        if (StringUtils.isNotEmpty(welcomeCode)) {
                            log.info("发送通用欢迎语: externalUserId={}, welcomeCode={}", externalUserId, welcomeCode);
                            sendGenericWelcomeMessage(welcomeCode, hospitalId, appcode);
                        } else {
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
                // The contact sync is a third task that does not use the event key: it runs even
                // when the QR code or generic task fails, and it can overlap in time with the
                // tagging task.
                try {
                    syncCustomerInfo(externalUserId, hospitalId, appcode);
                } catch (Exception e) {
                    log.error("异步同步客户信息失败: externalUserId={}", externalUserId, e);
                }
            });
            
            return "success";
            
        } catch (Exception e) {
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
        // Uses String.format with %s, so null parts appear as null, e.g. (wmA, null, null) gives
        // add_contact_wmA_null_null. Other handlers pass prefixed first arguments, so their keys
        // also begin with add_contact_, e.g. add_contact_edit_wmA_u1_123.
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
        // hasKey can return null, for example inside a pipeline or transaction, so
        // Boolean.TRUE.equals turns anything but an explicit true into not processed.
        return Boolean.TRUE.equals(redisTemplate.hasKey(cacheKey));
    }
    
    /**
     * 标记事件为处理中
     * 
     * @param eventKey 事件标识
     * @return true-已标记，false-该事件已在处理中
     */
    private boolean markEventProcessing(String eventKey) {
        // The marker expires on its own after 300 seconds, so a task that never reaches
        // markEventCompleted or markEventFailed leaves no lasting trace. It is set only when
        // absent, so of two deliveries of one event only the first gets true.
        String cacheKey = "wework:event:processing:" + eventKey;
        // 处理中状态缓存5分钟
        return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(cacheKey, "1", 300, TimeUnit.SECONDS));
    }
    
    /**
     * 标记事件处理完成
     * 
     * @param eventKey 事件标识
     */
    private void markEventCompleted(String eventKey) {
        // The processed flag is written before the processing flag is deleted, so while the event
        // is finishing at least one of them exists; callers check processed first and setIfAbsent
        // on processing second.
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
        String failedKey = "wework:event:failed:" + eventKey;
        String processingKey = "wework:event:processing:" + eventKey;
        
        // 累加失败次数，缓存1小时
        String currentCount = redisTemplate.opsForValue().get(failedKey);
        // Counting example: no key reads as 0 and stores "1"; a later failure within the hour
        // reads "1" and stores "2". Each write restarts the one-hour expiry.
        int failCount = currentCount != null ? Integer.parseInt(currentCount) : 0;
        failCount++;
        
        redisTemplate.opsForValue().set(failedKey, String.valueOf(failCount), 3600, TimeUnit.SECONDS);
        // Only the processing flag is removed and processed is not set, so the event stays open
        // and a repeated push of it passes isEventProcessed and runs again.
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
        // Delegates to qrCodeStatisticsService with the same five ids that the scan log records;
        // the boolean result is only logged, and exceptions are swallowed so the caller continues
        // to markEventCompleted.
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
        // An empty or null state yields null, and handleExternalContactAdd then tries the
        // config-id fallback.
        if (StringUtils.isEmpty(state)) {
            return null;
        }
        
        try {
            // state以&分隔，其中qrcode_{id}部分为活码ID
            String[] parts = state.split("&");
            // Example: state channel_a&qrcode_42&x gives 42, and a state of just qrcode_42 is one
            // part and also gives 42. The loop returns at the first part starting with qrcode_, so
            // qrcode_abc&qrcode_7 throws on abc, is caught, and gives null without looking at
            // qrcode_7.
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
            // Reads Content and FromUserName only to log them; like the other message handlers
            // below, it answers success on every outcome, including a ClassCastException from a
            // non-String field.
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
            // PicUrl and MediaId are logged only; the picture is not downloaded or stored.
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
            // Location_X and Location_Y are cast to String because coordinates such as 23.1
            // contain a dot and stay Strings in parseXmlMessage, while Scale goes through
            // Objects.toString because plain digits such as 15 are parsed into a Long.
            String locationX = (String) message.get("Location_X");
            String locationY = (String) message.get("Location_Y");
            String scale = Objects.toString(message.get("Scale"), null);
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
            // This handler and the ones after it down to handleSphFeedMessage each log
            // FromUserName with the tenant ids and answer success; none of them stores anything.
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

    /**
     * 处理表情消息
     * @param message 消息内容
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @return 处理结果
     */
    private String handleEmotionMessage(Map<String, Object> message, String hospitalId, String appcode) {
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
        try {
            log.info("尝试通过配置ID识别活码来源: externalUserId={}, userId={}", externalUserId, userId);
            
            // 获取企业微信访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            // A missing authorized corp ends the fallback before any remote call; the first row
            // for the hospital and app code supplies the corp id and permanent code used for the
            // token.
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
            // errcode is compared in text form, so any numeric 0 passes; any other value, or a
            // null map, ends the fallback with null and the contact is treated as not coming from
            // a QR code.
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
                // follow_user is accepted as a list or as a single object, which is wrapped in a
                // one-element list, so the loop below handles both shapes the same way.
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
                // userId is non-empty here because handleExternalContactAdd returns before calling
                // this method when UserID is missing, so equals is never called on a null userId.
                String followUserId = (String) followUser.get("userid");
                
                // 只处理匹配的userId
                if (!userId.equals(followUserId)) {
                    continue;
                }
                
                // Only add_way 1 is treated as a QR scan; for any other value, or null, nothing is
                // tried and the loop ends at the break below.
                Integer addWay = (Integer) followUser.get("add_way");
                String state = (String) followUser.get("state");
                Object wechatChannelsObj = followUser.get("wechat_channels");
                
                log.info("找到跟进人信息: userId={}, addWay={}, state={}, hasWechatChannels={}", 
                        followUserId, addWay, state, wechatChannelsObj != null);
                
                // 检查是否是通过扫描活码添加
                if (addWay != null && addWay == 1) { // 1表示扫描二维码
                    // 从state参数提取活码ID
                    if (StringUtils.isNotEmpty(state)) {
                        // The follow user's own state is parsed with the same qrcode_ rule as the
                        // push's State field, and only when that fails is wechat_channels tried.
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
                // The loop stops at the first follow user whose userid matches, so later entries
                // for the same user are never examined, whatever their add_way.
                break; // 找到匹配的用户就处理完毕
            }
            
            log.warn("无法通过配置ID识别活码来源: externalUserId={}, userId={}", externalUserId, userId);
            return null;
            
        } catch (Exception e) {
            log.error("通过配置ID识别活码异常: externalUserId={}, userId={}", externalUserId, userId, e);
        }
        
        return null;
    }
    
    /**
     * 根据微信渠道信息匹配活码
     */
    private Long findQrCodeByWechatChannels(Object wechatChannelsObj, String hospitalId, String appcode) {
        try {
            log.info("解析微信渠道信息: type={}, content={}", wechatChannelsObj.getClass().getSimpleName(), wechatChannelsObj);
            
            String configId = null;
            
            // 处理不同类型的 wechat_channels 数据
            if (wechatChannelsObj instanceof String) {
                // A String that looks like a JSON object is parsed for config_id; if it is not
                // JSON, or no config_id comes out, a value made only of letters, digits, _ and -
                // is used as the config id itself. For example {"config_id":"c9"} gives c9, and
                // the bare string c9 also gives c9.
                String wechatChannels = (String) wechatChannelsObj;
                
                // 尝试解析可能的JSON字符串
                if (wechatChannels.startsWith("{") && wechatChannels.endsWith("}")) {
                    try {
                        Map<String, Object> channelInfo = objectMapper.readValue(wechatChannels, Map.class);
                        // A numeric config_id in the JSON throws ClassCastException on this cast,
                        // which the catch just below logs as a parse failure; the later
                        // plain-string rule cannot apply because the text starts with {.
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
            
            // Only a non-empty config id triggers the lookup, and the QR code is matched by its
            // stored WeChat config id within the same hospital and app code.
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
        // Returns null for every input after logging a warning, so it never supplies a QR code id.
        log.warn("时间窗口活码匹配已被禁用，只能通过state参数准确识别活码来源: userId={}", userId);
        return null;
    }
    
    /**
     * 为客户自动打标签
     */
    private void autoMarkTagsForCustomer(String externalUserId, String userId, 
                                       List<UserTagDTO> tags, String hospitalId, String appcode, Long qrCodeId) {
        try {
            log.info("开始为客户自动打标签: externalUserId={}, userId={}, qrCodeId={}, tagCount={}", 
                    externalUserId, userId, qrCodeId, tags.size());

            // 获取企业微信访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            // Each call fetches its own authorized corp and access token, so this step does not
            // depend on the token used elsewhere while handling the same event.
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
            
            // Only tags with a WeChat tag id can be sent; three tags where one has an empty id
            // send two ids, and when none has one the method returns without calling the API.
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
            
            // Tags are added for the pair of follow user and external contact; the last argument
            // is passed as null, and markTag gets the ids as a String array.
            Map<String, Object> markResult = wechatWorkApiService.markTag(
                accessToken, userId, externalUserId, wechatTagIds.toArray(new String[0]), null);
            
            // The local record is updated only when errcode is 0, so a rejected call leaves local
            // tags as they were. The local update is given the whole tags list, and the source
            // string is auto_qrcode_ plus the id, e.g. auto_qrcode_42, or auto_qrcode_null on the
            // default-tag path where qrCodeId is null.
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
        // Every failure is logged and swallowed. It never reaches the tagging caller. A customer
        // not found yet is synced from WeChat Work, which writes the tags just marked there.
        try {
            // 根据企业微信外部用户ID查找客户
            ExternalContactDTO customer = wechatWorkMemberService.getCustomerByWechatUserId(
                    hospitalId, appcode, externalUserId);
            // tagIds are the local ids of the tags, not the WeChat ids sent in the remote call,
            // and setCustomerTags receives a one-element list with this customer's id.
            if (customer != null) {
                // 直接调用setCustomerTags方法更新标签关联
                List<Long> tagIds = tags.stream()
                        .map(UserTagDTO::getId)
                        .collect(Collectors.toList());
                
                Map<String, Object> result = wechatWorkMemberService.setCustomerTags(
                        hospitalId, appcode, Arrays.asList(customer.getId()), tagIds);
                
                log.info("更新本地客户标签记录: externalUserId={}, customerId={}, tagIds={}, result={}",
                        externalUserId, customer.getId(), tagIds, result.get("success"));
            } else {
                // 客户记录尚未由并行的客户信息同步写入（或其事务未提交）：再同步一次客户信息，
                // 同步等待同一客户的同步完成，并从企业微信带回刚打上的标签
                log.warn("未找到客户本地记录，改为同步客户信息以带回标签: externalUserId={}", externalUserId);
                // This runs on the caller's thread, inside the same async task that did the
                // tagging, so markEventCompleted for the add event waits until this sync returns.
                syncCustomerInfo(externalUserId, hospitalId, appcode);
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
        try {
            log.info("记录扫码日志: qrCodeId={}, externalUserId={}, userId={}", qrCodeId, externalUserId, userId);

            // Source, device and follow status are fixed values for every scan recorded from a
            // callback, and status starts as pending; scan time and process time come from two
            // separate now() calls.
            QrCodeScanLog scanLog = new QrCodeScanLog();
            scanLog.setQrCodeId(qrCodeId);
            scanLog.setExternalUserId(externalUserId);
            scanLog.setUserId(userId);
            scanLog.setHospitalId(hospitalId);
            scanLog.setAppcode(appcode);
            scanLog.setScanSource("wechat_callback");
            scanLog.setScanDevice("mobile");
            scanLog.setFollowStatus("new_follow");
            scanLog.setScanTime(LocalDateTime.now());
            scanLog.setProcessTime(LocalDateTime.now());
            scanLog.setProcessStatus("pending");
            
            // A positive row count is treated as success; logId is read from the entity after the
            // insert and holds whatever recordScanLog left in it.
            int result = qrCodeScanLogService.recordScanLog(scanLog);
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
        try {
            log.info("触发客户信息同步: externalUserId={}, hospitalId={}, appcode={}", 
                    externalUserId, hospitalId, appcode);
            
            // Each call pulls the contact fresh by external user id; it is used after adds, edits,
            // follow-user removals and transfer failures, and when local tagging finds no customer
            // yet. Exceptions are logged and not rethrown.
            Map<String, Object> syncResult = externalContactService.syncWechatContactByExternalUserId(
                    externalUserId, hospitalId, appcode);
            
            // getOrDefault with false means a result without a success key counts as a failure and
            // is logged as a warning with its message.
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

    /**
     * 处理外部联系人编辑事件
     */
    private String handleExternalContactEdit(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String externalUserId = (String) message.get("ExternalUserID");
            String userId = (String) message.get("UserID");
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理外部联系人编辑事件: hospitalId={}, appcode={}, externalUserId={}, userId={}, createTime={}", 
                    hospitalId, appcode, externalUserId, userId, createTime);
            
            // Only ExternalUserID is required for an edit; a missing UserID just becomes null in
            // the dedup key.
            if (StringUtils.isEmpty(externalUserId)) {
                log.warn("外部联系人编辑事件缺少ExternalUserID: {}", message);
                return "success";
            }
            
            // 幂等去重
            String eventKey = generateEventKey("edit_" + externalUserId, userId, createTime);
            // Key example: wmA, u1 and 123 give add_contact_edit_wmA_u1_123, kept apart from the
            // add event's add_contact_wmA_u1_123 for the same contact and time.
            if (isEventProcessed(eventKey)) {
                log.info("编辑事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            // 标记事件开始处理
            markEventProcessing(eventKey);
            
            try {
                // 同步编辑后的联系人信息到数据库
                log.info("开始同步编辑后的联系人信息到数据库: externalUserId={}", externalUserId);
                // syncCustomerInfo catches its own exceptions, so the inner catch here is reached
                // only if a Redis call throws, and the edit is marked completed even when the sync
                // itself reported failure.
                syncCustomerInfo(externalUserId, hospitalId, appcode);
                
                // 标记事件处理完成
                markEventCompleted(eventKey);
                
                log.info("外部联系人编辑事件处理完成: externalUserId={}", externalUserId);
                
            } catch (Exception e) {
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
            
            // Both ExternalUserID and UserID must be present for a deletion, and both are handed
            // to handleContactDeleted.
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
                // The name is looked up before the delete so it can still be logged afterwards; a
                // contact not found locally is logged as 未知联系人.
                String contactName = contactInfo != null ? contactInfo.getName() : "未知联系人";
                
                log.info("开始处理联系人删除: externalUserId={}, userId={}, contactName={}", 
                        externalUserId, userId, contactName);
                
                // 使用落库服务处理联系人删除
                Map<String, Object> deleteResult = externalContactService.handleContactDeleted(externalUserId, userId, hospitalId, appcode);
                // A result without success=true is logged as a warning but still leads to
                // markEventCompleted below, so the same push is not processed again within the
                // hour.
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
            // Key example: wmA, u1 and 123 give add_contact_del_follow_wmA_u1_123.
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
                // The local follow relation is removed first and the contact resynced second, so
                // the resync starts from the state after the removal.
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
        // Returns a fixed success map; params, hospitalId and appcode are not read.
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
        // Returns a fixed success map; params, hospitalId and appcode are not read.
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
        // Returns a fixed success map and does not run the add-contact flow of
        // handleExternalContactAdd.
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
        try {
            // 查询活码信息
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode != null) {
                log.info("活码欢迎语配置检查: qrCodeId={}, name={}, externalUserId={}", 
                        qrCodeId, qrCode.getName(), externalUserId);
                
                // Two welcome fields are checked, welcomeMessage and welcomeMessagesJson. Having
                // neither means a missing WelcomeCode is expected and is logged at info; having
                // either is logged at error, because the QR code has welcome content that could
                // not be sent.
                boolean hasOldWelcome = StringUtils.isNotEmpty(qrCode.getWelcomeMessage());
                boolean hasNewWelcome = StringUtils.isNotEmpty(qrCode.getWelcomeMessagesJson());
                
                log.info("活码欢迎语状态: qrCodeId={}, hasOldWelcome={}, hasNewWelcome={}", 
                        qrCodeId, hasOldWelcome, hasNewWelcome);
                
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
        try {
            log.info("开始发送个性化欢迎语: qrCodeId={}, welcomeCode={}", qrCodeId, welcomeCode);

            // 查询企业微信SuiteAuthorizedCorp
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            // Corp, token and message list are checked in turn, and each missing one returns after
            // a log line, so the contact simply gets no welcome message.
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
            // The QR code's messages come from qrCodeService; an empty or null list is not an
            // error and ends the method quietly.
            if (welcomeMessages == null || welcomeMessages.isEmpty()) {
                log.info("活码未配置个性化欢迎语: qrCodeId={}", qrCodeId);
                return;
            }

            // 转换欢迎语格式
            List<Map<String, Object>> wechatMessages = new ArrayList<>();
            // Messages that convert to null, such as an unsupported type or an image without
            // media_id, are dropped and the rest are sent; for example text, image with an empty
            // media_id, and link become a two-message list.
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

            // errcode is compared in text form like the other API checks here; on failure errmsg
            // is logged, or 未知错误 when the call returned null.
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

    /**
     * 转换欢迎语消息为企业微信格式
     */
    private Map<String, Object> convertWelcomeMessageToWechatFormat(WelcomeMessageDTO message) {
        // A null message or a missing msgType gives null, and so does any type whose required
        // field is missing, because the map stays empty and the final check returns null.
        if (message == null || StringUtils.isEmpty(message.getMsgType())) {
            return null;
        }

        Map<String, Object> wechatMessage = new HashMap<>();

        try {
            switch (message.getMsgType()) {
                // text needs non-empty content; the result has the shape {msgtype: text, text:
                // {content: ...}}.
                case "text":
                    if (message.getText() != null && StringUtils.isNotEmpty(message.getText().getContent())) {
                        wechatMessage.put("msgtype", "text");
                        Map<String, Object> textContent = new HashMap<>();
                        textContent.put("content", message.getText().getContent());
                        wechatMessage.put("text", textContent);
                    }
                    break;

                case "image":
                    if (message.getImage() != null && StringUtils.isNotEmpty(message.getImage().getMediaId())) {
                        // ensureValidMediaId returns the id when it is non-empty and null
                        // otherwise; the outer check already ensured it is non-empty, so the id
                        // passes through unchanged here.
                        String validMediaId = ensureValidMediaId(
                            message.getImage().getMediaId(), "image");
                        
                        if (StringUtils.isEmpty(validMediaId)) {
                            log.warn("图片消息media_id无效，将跳过发送: mediaId={}", message.getImage().getMediaId());
                            return null;
                        }

                        wechatMessage.put("msgtype", "image");
                        Map<String, Object> imageContent = new HashMap<>();
                        imageContent.put("media_id", validMediaId);
                        wechatMessage.put("image", imageContent);
                    }
                    break;

                case "video":
                    if (message.getVideo() != null && StringUtils.isNotEmpty(message.getVideo().getMediaId())) {
                        String validMediaId = ensureValidMediaId(
                            message.getVideo().getMediaId(), "video");
                        
                        if (StringUtils.isEmpty(validMediaId)) {
                            log.warn("视频消息media_id无效，将跳过发送: mediaId={}", message.getVideo().getMediaId());
                            return null;
                        }

                        wechatMessage.put("msgtype", "video");
                        Map<String, Object> videoContent = new HashMap<>();
                        videoContent.put("media_id", validMediaId);
                        // title and description are optional for video and are left out of the map
                        // when empty.
                        if (StringUtils.isNotEmpty(message.getVideo().getTitle())) {
                            videoContent.put("title", message.getVideo().getTitle());
                        }
                        if (StringUtils.isNotEmpty(message.getVideo().getDescription())) {
                            videoContent.put("description", message.getVideo().getDescription());
                        }
                        wechatMessage.put("video", videoContent);
                    }
                    break;

                case "file":
                    if (message.getFile() != null && StringUtils.isNotEmpty(message.getFile().getMediaId())) {
                        String validMediaId = ensureValidMediaId(
                            message.getFile().getMediaId(), "file");
                        
                        if (StringUtils.isEmpty(validMediaId)) {
                            log.warn("文件消息media_id无效，将跳过发送: mediaId={}", message.getFile().getMediaId());
                            return null;
                        }

                        wechatMessage.put("msgtype", "file");
                        Map<String, Object> fileContent = new HashMap<>();
                        fileContent.put("media_id", validMediaId);
                        wechatMessage.put("file", fileContent);
                    }
                    break;

                case "link":
                    // link needs only url; title, description and picurl are copied as they are,
                    // so null values are put into the map as nulls.
                    if (message.getLink() != null && StringUtils.isNotEmpty(message.getLink().getUrl())) {
                        wechatMessage.put("msgtype", "link");
                        Map<String, Object> linkContent = new HashMap<>();
                        linkContent.put("title", message.getLink().getTitle());
                        linkContent.put("description", message.getLink().getDescription());
                        linkContent.put("url", message.getLink().getUrl());
                        linkContent.put("picurl", message.getLink().getPicUrl());
                        wechatMessage.put("link", linkContent);
                    }
                    break;

                case "miniprogram":
                    // miniprogram needs appid and pic_media_id; without the cover id the whole
                    // message is dropped with a warning, while title and page are copied even when
                    // null.
                    if (message.getMiniprogram() != null && StringUtils.isNotEmpty(message.getMiniprogram().getAppid())) {
                        String picMediaId = message.getMiniprogram().getPicMediaId();
                        
                        if (StringUtils.isEmpty(picMediaId)) {
                            log.warn("小程序消息缺少pic_media_id，将跳过发送: appid={}, title={}", 
                                    message.getMiniprogram().getAppid(),
                                    message.getMiniprogram().getTitle());
                            return null;
                        }

                        String validPicMediaId = ensureValidMediaId(picMediaId, "image");
                        
                        if (StringUtils.isEmpty(validPicMediaId)) {
                            log.warn("小程序封面图片media_id无效，将跳过发送: picMediaId={}", picMediaId);
                            return null;
                        }

                        wechatMessage.put("msgtype", "miniprogram");
                        Map<String, Object> miniprogramContent = new HashMap<>();
                        miniprogramContent.put("title", message.getMiniprogram().getTitle());
                        miniprogramContent.put("pic_media_id", validPicMediaId);
                        miniprogramContent.put("appid", message.getMiniprogram().getAppid());
                        miniprogramContent.put("page", message.getMiniprogram().getPage());
                        wechatMessage.put("miniprogram", miniprogramContent);
                    }
                    break;

                default:
                    log.warn("不支持的欢迎语消息类型: {}", message.getMsgType());
                    return null;
            }

            // An empty map here means the chosen type lacked its required field, so null is
            // returned and the caller drops the message.
            return wechatMessage.isEmpty() ? null : wechatMessage;

        } catch (Exception e) {
            log.error("转换欢迎语消息格式失败: msgType={}", message.getMsgType(), e);
            return null;
        }
    }

    /**
     * 确保media_id有效：非空时原样返回，否则返回null
     *
     * @param mediaId 媒体文件ID
     * @param mediaType 媒体类型
     * @return 有效的media_id
     */
    private String ensureValidMediaId(String mediaId, String mediaType) {
        try {
            // Returns mediaId when it has at least one character and null otherwise; mediaType is
            // used only in the error log.
            if (!StringUtils.isEmpty(mediaId)) {
                return mediaId;
            }
            return null;
        } catch (Exception e) {
            log.error("确保media_id有效时异常: mediaId={}, mediaType={}", mediaId, mediaType, e);
            return mediaId; // 返回原始ID
        }
    }

    /**
     * 解密企业微信回调消息
     * 
     * @param encryptedMsg 加密的消息内容
     * @param encodingAesKey AES密钥
     * @param corpId 企业微信ID
     * @return 解密后的消息内容
     */
    private String decryptMessage(String encryptedMsg, String encodingAesKey, String corpId) throws Exception {
        // Empty ciphertext or key is rejected with IllegalArgumentException; it is thrown before
        // the try below, so it reaches the caller without the wrapping applied to later failures.
        if (StringUtils.isEmpty(encryptedMsg) || StringUtils.isEmpty(encodingAesKey)) {
            throw new IllegalArgumentException("加密消息或密钥不能为空");
        }

        // Steps: Base64-decode the ciphertext, decode the key with one = appended, AES-CBC
        // decrypt, then split the plaintext and check the corp id. A 43-character EncodingAESKey
        // plus = makes 44 Base64 characters, which decode to 32 bytes, so AES-256 is used.
        try {
            // 1. Base64解码
            byte[] encryptedData = Base64.getDecoder().decode(encryptedMsg);
            
            // 2. 解码用Base64补位后的AES密钥
            byte[] aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
            
            // 3. AES解密
            byte[] decryptedData = aesDecrypt(encryptedData, aesKey);
            
            // 4. 解析消息内容
            String decryptedMsg = parseDecryptedData(decryptedData, corpId);
            
            log.debug("消息解密成功: 原始长度={}, 解密后长度={}", 
                     encryptedMsg.length(), decryptedMsg != null ? decryptedMsg.length() : 0);
            
            return decryptedMsg;
            
        } catch (Exception e) {
            log.error("解密企业微信消息失败: encryptedMsg={}, corpId={}", encryptedMsg, corpId, e);
            // Every failure after the precheck, including a corp id mismatch, is rethrown wrapped
            // with the original as its cause, and the whole ciphertext is logged.
            throw new Exception("消息解密失败: " + e.getMessage(), e);
        }
    }

    /**
     * AES解密
     */
    private byte[] aesDecrypt(byte[] encryptedData, byte[] key) throws Exception {
        // NoPadding means doFinal returns the plaintext with any pad bytes the sender added still
        // attached, and the input length must be a multiple of 16 or doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        
        // 使用密钥的前16字节作为IV
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // The IV is the first 16 bytes of the key itself, so for a 32-byte key it is key bytes 0
        // to 15.
        byte[] iv = new byte[16];
        System.arraycopy(key, 0, iv, 0, 16);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(encryptedData);
    }

    /**
     * 解析解密后的数据，提取消息内容
     */
    private String parseDecryptedData(byte[] decryptedData, String corpId) throws Exception {
        // At least 20 bytes are needed for the 16-byte random prefix and the 4-byte length field.
        if (decryptedData == null || decryptedData.length < 20) {
            throw new Exception("解密数据格式错误");
        }

        // 前16字节是随机字符串
        // 接下来4字节是消息长度
        int msgLen = bytesToInt(Arrays.copyOfRange(decryptedData, 16, 20));
        
        // msgLen is read big-endian from bytes 16 to 19 and must fit in what follows. Example: 100
        // decrypted bytes with length bytes 00 00 00 3c give msgLen 60, message bytes 20 to 79 and
        // trailer bytes 80 to 99. A length with the top bit set reads as negative and is rejected.
        if (msgLen < 0 || decryptedData.length - 20 < msgLen) {
            throw new Exception("解密数据长度不匹配");
        }
        
        // 提取消息内容
        byte[] msgBytes = Arrays.copyOfRange(decryptedData, 20, 20 + msgLen);
        String msg = new String(msgBytes, StandardCharsets.UTF_8);
        
        // 验证corpId，不一致时拒绝该消息
        // 最后的部分是corpId
        byte[] corpIdBytes = Arrays.copyOfRange(decryptedData, 20 + msgLen, decryptedData.length);
        // The trailer holds the corp id followed by any pad bytes; trim() strips characters up to
        // U+0020, which removes PKCS#7 pad bytes as long as their value is at most 32.
        String decryptedCorpId = new String(corpIdBytes, StandardCharsets.UTF_8).trim();
        
        // A mismatch rejects the whole message, so a body encrypted for a corp other than the
        // configured one is never parsed or dispatched.
        if (!corpId.equals(decryptedCorpId)) {
            log.warn("CorpId验证失败: 期望={}, 实际={}", corpId, decryptedCorpId);
            throw new Exception("CorpId验证失败");
        }
        
        return msg;
    }

    /**
     * 字节数组转整型（大端序）
     */
    private int bytesToInt(byte[] bytes) {
        // Big-endian: {0x00, 0x00, 0x01, 0x02} gives 258. Masking with 0xFF stops sign extension,
        // so a byte 0x80 in the low position adds 128, not -128.
        return ((bytes[0] & 0xFF) << 24) | 
               ((bytes[1] & 0xFF) << 16) | 
               ((bytes[2] & 0xFF) << 8) | 
               (bytes[3] & 0xFF);
    }

    /**
     * 同步外部联系人
     */
    private Map<String, Object> syncExternalContacts(String hospitalId, String appcode, WechatWorkConfig config) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 获取访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            // The corp and token are fetched as a precondition only; the token is not passed on,
            // and syncWechatContacts is called with the hospital, app code and config id.
            if (suiteAuthorizedCorp == null) {
                result.put("success", false);
                result.put("message", "未找到企业微信授权配置");
                return result;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }
            
            // 批量同步外部联系人
            Map<String, Object> syncResult = externalContactService.syncWechatContacts(hospitalId,appcode,config!= null ? config.getId() : null);
            
            // The outer result reports success=true as soon as syncWechatContacts returns,
            // whatever its own map contains; that map is nested under data.
            result.put("success", true);
            result.put("message", "外部联系人同步完成");
            result.put("data", syncResult);
            
        } catch (Exception e) {
            log.error("同步外部联系人失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "同步外部联系人失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 从XML中提取Encrypt字段内容
     * @param xml XML字符串
     * @return Encrypt内容，如果提取失败返回null
     */
    private String extractEncryptFromXml(String xml) {
        try {
            // 查找<Encrypt><![CDATA[开始标签
            int startIndex = xml.indexOf("<Encrypt><![CDATA[");
            // The CDATA form is tried first, e.g. <Encrypt><![CDATA[abc]]></Encrypt> gives abc; if
            // the opening marker is found but not the closing one, the plain form is tried next.
            if (startIndex != -1) {
                startIndex += "<Encrypt><![CDATA[".length();
                // 查找]]></Encrypt>结束标签
                int endIndex = xml.indexOf("]]></Encrypt>", startIndex);
                if (endIndex != -1) {
                    return xml.substring(startIndex, endIndex);
                }
            }
            
            // 如果没有CDATA标签，尝试直接提取内容
            startIndex = xml.indexOf("<Encrypt>");
            // Without CDATA, <Encrypt>abc</Encrypt> gives abc. Only the first Encrypt element is
            // used, and a null xml makes indexOf throw into the catch, which returns null.
            if (startIndex != -1) {
                startIndex += "<Encrypt>".length();
                int endIndex = xml.indexOf("</Encrypt>", startIndex);
                if (endIndex != -1) {
                    return xml.substring(startIndex, endIndex);
                }
            }
            
            return null;
            
        } catch (Exception e) {
            log.error("从XML提取加密内容失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 签名验证失败诊断方法
     * @param signature msg_signature参数
     * @param timestamp timestamp参数  
     * @param nonce nonce参数
     * @param token callback_token
     * @param data 请求体数据
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     */
    private void diagnoseSignatureIssue(String signature, String timestamp, String nonce, 
                                      String token, String data, String hospitalId, String appcode) {
        log.error("=== 签名验证失败诊断 ===");
        log.error("医院ID: {}, 应用编码: {}", hospitalId, appcode);
        log.error("传入参数:");
        log.error("  - msg_signature: {}", signature);
        log.error("  - timestamp: {}", timestamp);
        log.error("  - nonce: {}", nonce);
        // The token is masked unless it is empty, so an empty or null token is printed as is and a
        // configured one as ******.
        log.error("  - token: {}", StringUtils.isEmpty(token) ? token : "******");
        log.error("  - data: {}", data);
        
        // 检查消息类型（加密消息传入的是已提取的Encrypt内容，即Base64文本）
        boolean isEncryptedMessage = data != null && data.matches("[A-Za-z0-9+/]+=*");
        // Base64-looking text is taken as extracted Encrypt content: Ab9+/= matches, while a body
        // starting with <xml> does not, because < is outside the allowed characters.
        if (isEncryptedMessage) {
            log.error("消息类型: 加密消息 (使用Encrypt标签内容进行签名验证)");
        } else {
            log.error("消息类型: 普通消息 (使用完整请求体进行签名验证)");
        }
        
        // 检查参数格式
        if (StringUtils.isEmpty(signature)) {
            log.error("问题: msg_signature 为空");
        }
        if (StringUtils.isEmpty(timestamp)) {
            log.error("问题: timestamp 为空");
        }
        if (StringUtils.isEmpty(nonce)) {
            log.error("问题: nonce 为空");
        }
        if (StringUtils.isEmpty(token)) {
            log.error("问题: callback_token 为空或未配置");
        }
        if (StringUtils.isEmpty(data)) {
            log.error("问题: 请求体数据为空");
        }
        
        // 检查时间戳格式
        try {
            // timestamp is treated as Unix seconds; a difference above 300, e.g. 400 seconds, is
            // flagged as a clock problem. A null or non-numeric timestamp throws
            // NumberFormatException and is reported as a format error.
            long ts = Long.parseLong(timestamp);
            long currentTime = System.currentTimeMillis() / 1000;
            long timeDiff = Math.abs(currentTime - ts);
            log.error("时间戳检查: 传入={}, 当前={}, 差值={}秒", ts, currentTime, timeDiff);
            
            if (timeDiff > 300) { // 超过5分钟
                log.error("问题: 时间戳差值过大，可能存在时钟同步问题");
            }
        } catch (NumberFormatException e) {
            log.error("问题: 时间戳格式错误: {}", timestamp);
        }
        
        // 尝试不同的签名计算方式
        try {
            // 方式1: 包含data
            List<String> params1 = Arrays.asList(token, timestamp, nonce, data);
            // Recomputes the same sorted-join SHA-1 as verifySignature so the log shows the
            // expected value beside the received one; a null token or data makes the sort throw,
            // and the catch logs that instead.
            Collections.sort(params1);
            String sorted1 = String.join("", params1);
            String sig1 = sha1(sorted1);
            log.error("当前算法结果: {}", sig1);
            
            // 如果是加密消息，额外提示正确的验证方式
            if (isEncryptedMessage) {
                log.error("注意: 当前使用的是Encrypt内容进行签名验证（正确方式）");
                log.error("如果之前使用完整XML验证会导致签名不匹配");
            }
            
            // 方式2: 不包含data (仅用于对比)
            List<String> params2 = Arrays.asList(token, timestamp, nonce);
            // This variant leaves the data out and is printed only for comparison; it does not
            // affect the result.
            Collections.sort(params2);
            String sorted2 = String.join("", params2);
            String sig2 = sha1(sorted2);
            log.error("不含data算法结果: {}", sig2);
            
        } catch (Exception e) {
            log.error("诊断过程中发生异常: {}", e.getMessage(), e);
        }
        
        log.error("=== 诊断结束 ===");
    }

    /**
     * SHA1摘要工具方法（供诊断使用）
     */
    private String sha1(String input) throws Exception {
        // Same digest and hex layout as verifySignature: 40 lower-case hex digits, each byte
        // zero-padded to two characters.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hexStr = new StringBuilder();
        for (byte b : digest) {
            String shaHex = Integer.toHexString(b & 0xFF);
            if (shaHex.length() < 2) {
                hexStr.append(0);
            }
            hexStr.append(shaHex);
        }
        return hexStr.toString();
    }

    /**
     * 发送通用欢迎语
     * @param welcomeCode 欢迎语code
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     */
    private void sendGenericWelcomeMessage(String welcomeCode, String hospitalId, String appcode) {
        try {
            log.info("开始发送通用欢迎语: welcomeCode={}, hospitalId={}, appcode={}", 
                    welcomeCode, hospitalId, appcode);
            
            // 获取企业微信配置
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                log.error("未找到企业微信配置，无法发送通用欢迎语: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.error("获取企业微信访问令牌失败，无法发送通用欢迎语");
                return;
            }
            
            // 构建默认欢迎语消息
            Map<String, Object> textMessage = new HashMap<>();
            // The content is a fixed text built in code; it does not vary with the QR code,
            // hospital or app code.
            textMessage.put("msgtype", "text");
            Map<String, Object> textContent = new HashMap<>();
            textContent.put("content", "欢迎您！很高兴为您服务，有任何问题请随时联系我们。");
            textMessage.put("text", textContent);
            
            // Arrays.asList gives a fixed-size one-element list, which sendWelcomeMsg receives as
            // the message list.
            List<Map<String, Object>> welcomeMessages = Arrays.asList(textMessage);
            
            // 调用企业微信API发送欢迎语
            Map<String, Object> result = wechatWorkApiService.sendWelcomeMsg(accessToken, welcomeCode, welcomeMessages);
            
            if (result != null && "0".equals(String.valueOf(result.get("errcode")))) {
                log.info("通用欢迎语发送成功: welcomeCode={}", welcomeCode);
            } else {
                log.warn("通用欢迎语发送失败: welcomeCode={}, error={}", welcomeCode, 
                        result != null ? result.get("errmsg") : "API调用失败");
            }
            
        } catch (Exception e) {
            log.error("发送通用欢迎语异常: welcomeCode={}", welcomeCode, e);
        }
    }

    // =============== 标签自动应用相关方法 ===============

    /**
     * 自动为新客户应用默认标签
     * @param externalUserId 外部联系人ID
     * @param userId 企业员工ID
     * @param hospitalId 医院ID
     * @param appcode 应用Code
     */
    private void applyDefaultTagsForNewCustomer(String externalUserId, String userId, String hospitalId, String appcode) {
        try {
            log.info("开始为新客户应用默认标签: externalUserId={}, userId={}, hospitalId={}, appcode={}",
                    externalUserId, userId, hospitalId, appcode);

            // 查找默认标签配置
            List<UserTagDTO> defaultTags = findDefaultTagsForNewCustomer(hospitalId, appcode);

            // qrCodeId is passed as null on this path, so the tagging logs and the local source
            // string carry null for it.
            if (!defaultTags.isEmpty()) {
                log.info("找到{}个默认标签: {}", defaultTags.size(),
                        defaultTags.stream().map(UserTagDTO::getName).collect(Collectors.joining(",")));

                // 自动标记标签
                autoMarkTagsForCustomer(externalUserId, userId, defaultTags, hospitalId, appcode, null);
            } else {
                log.info("未找到默认标签配置: hospitalId={}, appcode={}", hospitalId, appcode);
            }

        } catch (Exception e) {
            log.error("为新客户应用默认标签异常: externalUserId={}", externalUserId, e);
        }
    }

    /**
     * 查找新客户的默认标签
     * @param hospitalId 医院ID
     * @param appcode 应用Code
     * @return 默认标签列表
     */
    private List<UserTagDTO> findDefaultTagsForNewCustomer(String hospitalId, String appcode) {
        try {
            // 查找包含"新用户"、"待跟进"等关键词的标签
            PageResponse<UserTagDTO> tagResponse = tagService.getTagList(hospitalId, appcode,
                    1, 20, null, null, 1); // 获取可用标签

            // Only the list inside this single PageResponse is scanned, and tagService is queried
            // once for each new contact that reaches this path.
            List<UserTagDTO> availableTags = tagResponse.getList();
            if (availableTags != null && !availableTags.isEmpty()) {
                // 根据标签名称模式匹配默认标签
                List<UserTagDTO> defaultTags = availableTags.stream()
                        .filter(tag -> {
                            // Name matching: any name containing 新客户, 新用户, 待跟进 or 默认, or equal to
                            // new ignoring case. Examples: 新客户-门诊 and NEW match, news does not.
                            String tagName = tag.getName();
                            return tagName != null && (
                                    tagName.contains("新客户") ||
                                            tagName.contains("新用户") ||
                                            tagName.contains("待跟进") ||
                                            tagName.contains("默认") ||
                                            tagName.equalsIgnoreCase("new")
                            );
                        })
                        .collect(Collectors.toList());

                if (!defaultTags.isEmpty()) {
                    log.info("找到默认标签: {}",
                            defaultTags.stream().map(UserTagDTO::getName).collect(Collectors.joining(", ")));
                    return defaultTags;
                }
            }

            log.info("未找到预设的默认标签: hospitalId={}, appcode={}", hospitalId, appcode);
            return new ArrayList<>();

        } catch (Exception e) {
            log.error("查找默认标签失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            // Errors give an empty list, which the caller treats the same as having no default
            // tags.
            return new ArrayList<>();
        }
    }

    /**
     * @deprecated 废弃方法：避免重复统计
     */
    @Deprecated
    private void updateQrCodeScanCount(Long qrCodeId) {
        // Logs a warning and changes nothing; scan counting is done by
        // updateComprehensiveScanStatistics.
        log.warn("警告：updateQrCodeScanCount方法已废弃，可能导致重复统计。请使用updateComprehensiveScanStatistics方法");
        // 保留方法结构，但不执行任何操作，避免重复统计
    }


    // =============== 代开发模板事件处理相关方法 ===============

    /**
     * 验证代开发模板回调URL有效性
     * @param msg_signature 消息签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param echostr 随机字符串
     * @param token 验证Token
     * @param encodingAESKey EncodingAESKey
     * @return 解密后的明文
     */
    @Override
    public String verifyTemplateCallback(String msg_signature, String timestamp, String nonce,
                                         String echostr, String token, String encodingAESKey) {
        // Token and key come from the caller, not from a stored WechatWorkConfig. echostr.length()
        // in the log below runs before the signature check, so a null echostr throws into the
        // catch and returns null.
        try {
            log.info("代开发模板回调验证: timestamp={}, nonce={}, echostr长度={}",
                    timestamp, nonce, echostr.length());

            // 验证签名
            if (!verifySignature(msg_signature, timestamp, nonce, token, echostr)) {
                log.error("代开发模板回调签名验证失败");
                return null;
            }

            // 解密获取明文 - 如果EncodingAESKey为空，直接返回echostr明文
            String result = echostr;
            // Decryption here goes through decryptTemplateMessage, which reads only the message
            // part and compares no id from the trailer, unlike decryptMessage.
            if (StringUtils.isNotEmpty(encodingAESKey)) {
                try {
                    result = decryptTemplateMessage(echostr, encodingAESKey);
                    log.info("代开发模板回调解密成功: 原始长度={}, 解密后长度={}",
                            echostr.length(), result != null ? result.length() : 0);
                } catch (Exception e) {
                    log.error("代开发模板回调解密失败: echostr={}", echostr, e);
                    return null;
                }
            } else {
                log.info("未配置EncodingAESKey，直接返回echostr");
            }

            log.info("代开发模板回调验证成功");
            return result;

        } catch (Exception e) {
            log.error("代开发模板回调验证异常", e);
            return null;
        }
    }

    /**
     * 处理代开发模板事件回调
     * @param msg_signature 消息签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param token 验证Token
     * @param encodingAESKey EncodingAESKey
     * @param request HTTP请求对象
     * @return 处理结果
     */
    @Override
    public String handleTemplateCallback(String msg_signature, String timestamp, String nonce,
                                         String token, String encodingAESKey, HttpServletRequest request) {
        try {
            log.info("代开发模板事件回调: timestamp={}, nonce={}", timestamp, nonce);

            // 读取请求体
            String requestBody = getRequestBody(request);
            // Reads the body and delegates; a caller that has already consumed the body calls
            // handleTemplateCallbackWithBody directly instead.
            if (StringUtils.isEmpty(requestBody)) {
                log.error("代开发模板回调请求体为空");
                return "error";
            }

            // 使用已读取的请求体继续处理
            return handleTemplateCallbackWithBody(msg_signature, timestamp, nonce, token, encodingAESKey, requestBody);

        } catch (Exception e) {
            log.error("处理代开发模板回调异常", e);
            return "error";
        }
    }

    /**
     * 处理代开发模板事件回调（使用已读取的请求体）
     * @param msg_signature 消息签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param token 验证Token
     * @param encodingAESKey EncodingAESKey
     * @param requestBody 请求体字符串
     * @return 处理结果
     */
    @Override
    public String handleTemplateCallbackWithBody(String msg_signature, String timestamp, String nonce,
                                                 String token, String encodingAESKey, String requestBody) {
        try {
            log.info("代开发模板事件回调（使用已读取的请求体）: timestamp={}, nonce={}", timestamp, nonce);

            if (StringUtils.isEmpty(requestBody)) {
                log.error("代开发模板回调请求体为空");
                return "error";
            }

            log.info("代开发模板回调原始消息: {}", requestBody);

            // 解析XML获取加密消息
            String encryptContent = extractEncryptFromXml(requestBody);

            // 验证签名
            String dataForSignature = requestBody;
            // Same data choice as handleCallback: the Encrypt content is signed when present,
            // otherwise the whole body.
            if (StringUtils.isNotEmpty(encryptContent)) {
                // 加密消息：使用Encrypt内容进行签名验证
                dataForSignature = encryptContent;
                log.info("检测到代开发模板加密消息，使用Encrypt内容进行签名验证: encryptLength={}", encryptContent.length());
            } else {
                // 普通消息：使用完整请求体
                log.info("代开发模板普通消息，使用完整请求体进行签名验证");
            }

            if (!verifySignature(msg_signature, timestamp, nonce, token, dataForSignature)) {
                log.error("代开发模板回调签名验证失败");
                return "error";
            }

            // 解密消息（如果有加密内容）
            String decryptedMessage = requestBody;
            // Needs both a key and an Encrypt value; otherwise the body is parsed as received.
            if (StringUtils.isNotEmpty(encodingAESKey) && StringUtils.isNotEmpty(encryptContent)) {
                try {
                    decryptedMessage = decryptTemplateMessage(encryptContent, encodingAESKey);
                    log.info("代开发模板消息解密成功");
                } catch (Exception e) {
                    log.error("代开发模板消息解密失败", e);
                    return "error";
                }
            }

            // 解析消息内容
            Map<String, Object> message = parseMessage(decryptedMessage);
            if (message == null) {
                log.error("解析代开发模板消息失败");
                return "error";
            }

            // 处理不同类型的事件
            String result = processTemplateEvent(message);
            log.info("代开发模板事件处理完成: result={}", result);
            return result;

        } catch (Exception e) {
            log.error("处理代开发模板回调异常", e);
            return "error";
        }
    }

    /**
     * 解密代开发模板消息
     * @param encryptedMsg 加密的消息
     * @param encodingAesKey EncodingAESKey
     * @return 解密后的明文
     */
    private String decryptTemplateMessage(String encryptedMsg, String encodingAesKey) throws Exception {
        try {
            log.info("开始解密代开发模板消息: encryptedLength={}", encryptedMsg.length());

            // Base64解码 - 使用标准Base64解码（企业微信标准）
            byte[] encryptedData = Base64.getDecoder().decode(encryptedMsg);

            // 构造AES密钥
            String aesKey = encodingAesKey + "=";
            // Same key derivation as decryptMessage: a 43-character key plus = decodes to 32
            // bytes, and aesDecrypt reuses the first 16 of them as the IV.
            byte[] key = Base64.getDecoder().decode(aesKey);

            // AES解密
            byte[] decryptedData = aesDecrypt(encryptedData, key);

            // 解析解密后的数据
            String result = parseTemplateDecryptedData(decryptedData);
            log.info("代开发模板消息解密成功: result length={}", result != null ? result.length() : 0);

            return result;

        } catch (Exception e) {
            log.error("解密代开发模板消息失败: encryptedMsg={}", encryptedMsg, e);
            // Rethrows the original exception without wrapping, after logging the full ciphertext.
            throw e;
        }
    }

    /**
     * 解析代开发模板解密数据
     * @param decryptedData 解密后的数据
     * @return 明文消息
     */
    private String parseTemplateDecryptedData(byte[] decryptedData) throws Exception {
        try {
            // 数据格式为: 16位随机数 + 4位消息长度 + 消息内容 + appid/suiteid + PKCS#7填充
            // 从第16位开始，跳过前16字节的随机数

            // 读取4字节的消息长度（网络字节序）
            byte[] lengthBytes = Arrays.copyOfRange(decryptedData, 16, 20);
            // No size checks are made: copyOfRange throws if the data is shorter than 16 bytes or
            // the length reads negative, and pads with zero bytes if the length runs past the end.
            int messageLength = bytesToInt(lengthBytes);

            // 提取消息内容
            byte[] messageBytes = Arrays.copyOfRange(decryptedData, 20, 20 + messageLength);
            // Bytes after the message, the suite or app id and any padding, are not read on this
            // path.
            String message = new String(messageBytes, StandardCharsets.UTF_8);

            // The log goes through maskCredentials because suite_ticket and create_auth payloads
            // carry SuiteTicket and AuthCode.
            log.info("代开发模板解密消息内容: {}", maskCredentials(message));
            return message;

        } catch (Exception e) {
            log.error("解析代开发模板解密数据失败", e);
            throw e;
        }
    }

    /**
     * 处理代开发模板事件
     * @param message 解析后的消息内容
     * @return 处理结果
     */
    private String processTemplateEvent(Map<String, Object> message) {
        try {
            log.info("处理代开发模板事件: {}", maskCredentials(message));

            String msgType = (String) message.get("MsgType");
            String event = (String) message.get("Event");
            String infoType = (String) message.get("InfoType");

            // 处理suite_ticket推送（包含InfoType字段）
            if (StringUtils.isNotEmpty(infoType)) {
                // InfoType is checked before MsgType: a suite_ticket push is handled whatever
                // MsgType says, and any other InfoType is answered with success and ignored, even
                // when it also has MsgType event.
                if ("suite_ticket".equals(infoType)) {
                    return handleSuiteTicketEvent(message);
                }
                log.info("收到其他InfoType消息: {}", infoType);
                return "success";
            }

            // 处理标准事件类型
            if ("event".equals(msgType)) {
                // The Event-based suite_ticket branch reaches the same handler as the InfoType
                // branch above.
                if ("suite_ticket".equals(event)) {
                    // suite_ticket事件（备用方式，使用Event字段）
                    return handleSuiteTicketEvent(message);
                } else if ("create_auth".equals(event)) {
                    // 授权成功事件
                    return handleCreateAuthEvent(message);
                } else if ("cancel_auth".equals(event)) {
                    // 取消授权事件
                    return handleCancelAuthEvent(message);
                } else if ("change_auth".equals(event)) {
                    // 变更授权事件
                    return handleChangeAuthEvent(message);
                } else if ("change_external_contact".equals(event)) {
                    // 外部联系人变更事件 - 复用现有的处理逻辑
                    log.info("检测到外部联系人变更事件，转发到专门的处理方法");
                    // The template path has no hospitalId or appcode arguments, so the corp id in
                    // ToUserName is used to find them before processExternalContactEvent is
                    // reused.
                    return processExternalContactEventFromTemplate(message);
                } else {
                    log.info("未知的代开发模板事件类型: {}", event);
                    return "success";
                }
            } else {
                log.info("非事件类型的代开发模板消息: {}", msgType);
                return "success";
            }

        } catch (Exception e) {
            log.error("处理代开发模板事件异常", e);
            return "error";
        }
    }

    /**
     * 处理代开发模板中的外部联系人事件 - 复用现有逻辑
     * @param message 解析后的消息内容
     * @return 处理结果
     */
    private String processExternalContactEventFromTemplate(Map<String, Object> message) {
        try {
            log.info("从代开发模板处理外部联系人事件: {}", message);

            // 1. 获取ToUserName（推送目标企业的企业ID）
            String toUserName = (String) message.get("ToUserName");
            // Without ToUserName the corp cannot be identified; the event is dropped and answered
            // with success rather than error.
            if (StringUtils.isEmpty(toUserName)) {
                log.error("代开发模板外部联系人事件缺少ToUserName: {}", message);
                return "success";
            }

            // 2. 根据ToUserName获取医院ID和appcode
            SuiteAuthorizedCorp suiteAuthorizedCorp= this.findSuiteAuthorizedCorpByCorpId(toUserName);

            if (suiteAuthorizedCorp == null) {
                log.error("未找到ToUserName对应的企业配置: toUserName={}", toUserName);
                return "success";
            }

            String hospitalId = suiteAuthorizedCorp.getHospitalId();
            String appcode = suiteAuthorizedCorp.getAppcode();

            log.info("找到企业配置: toUserName={}, hospitalId={}, appcode={}", toUserName, hospitalId, appcode);

            // 3. 调用现有的processExternalContactEvent方法
            return processExternalContactEvent(message, hospitalId, appcode);

        } catch (Exception e) {
            log.error("从代开发模板处理外部联系人事件异常", e);
            return "success";
        }
    }

    /**
     * 根据企业微信企业ID查找对应的SuiteAuthorizedCorp配置
     * @param corpUserId 企业微信企业ID
     * @return SuiteAuthorizedCorp配置，未找到返回null
     */
    private SuiteAuthorizedCorp findSuiteAuthorizedCorpByCorpId(String corpUserId) {
        try {
            // 先通过服务查找对应的配置
            SuiteAuthorizedCorp corp = suiteService.getAuthorizedCorpByCorpUserId(corpUserId);

            // The service lookup is tried first; only when it returns null does the mapper run,
            // and with several rows for one corp id the first in returned order is used.
            if (null != corp) {
                return corp;
            }

            // 如果一个企业有多个配置，取第一个
            List<SuiteAuthorizedCorp> corpList = suiteAuthorizedCorpMapper.selectByCorpId(corpUserId);
            if (corpList == null || corpList.isEmpty()) {
                return null;
            }

            // 返回第一个配置
            return corpList.get(0);

        } catch (Exception e) {
            log.error("查找企业配置异常: corpUserId={}", corpUserId, e);
            return null;
        }
    }

    /**
     * 处理suite_ticket推送事件
     * @param message 解析后的消息内容
     * @return 处理结果
     */
    private String handleSuiteTicketEvent(Map<String, Object> message) {
        try {
            String suiteId = (String) message.get("SuiteId");
            String suiteTicket = (String) message.get("SuiteTicket");
            // TimeStamp is cast to Long; plain digits parse to a Long in parseXmlMessage, while a
            // CDATA value would stay a String and send the handler to its catch.
            Long timestamp = (Long) message.get("TimeStamp");

            // 票据属于凭证，日志中不输出明文
            log.info("收到suite_ticket推送: suiteId={}, suiteTicket={}, timestamp={}",
                    suiteId, StringUtils.isEmpty(suiteTicket) ? suiteTicket : "******", timestamp);

            // 1. 更新Redis缓存
            String redisKey = "suite_ticket:" + suiteId;
            // Key suite_ticket:{suiteId}, e.g. suite_ticket:s1, with a 30-minute expiry;
            // getSuiteAccessToken reads this key and gives null once it has expired.
            redisTemplate.opsForValue().set(redisKey, suiteTicket, 30, TimeUnit.MINUTES);

            // 2. 同时同步保存到数据库，保持数据一致性
            try {
                // The database write comes after the cache write, and its failure is only logged,
                // so the event still answers success with the ticket available in Redis.
                suiteService.saveSuiteTicket(suiteId, suiteTicket);
                log.info("Suite Ticket已保存到数据库和缓存: suiteId={}", suiteId);
            } catch (Exception e) {
                // 数据库保存失败不影响回调成功，只记录错误
                log.error("保存Suite Ticket到数据库失败，但缓存保存成功: {}", e.getMessage(), e);
            }


            log.info("suite_ticket事件处理完成");
            return "success";

        } catch (Exception e) {
            log.error("处理suite_ticket事件异常", e);
            return "error";
        }
    }

    /**
     * 处理授权成功事件
     * @param message 解析后的消息内容
     * @return 处理结果
     */
    private String handleCreateAuthEvent(Map<String, Object> message) {
        try {
            String suiteId = (String) message.get("SuiteId");
            String authCode = (String) message.get("AuthCode");
            Long timestamp = (Long) message.get("TimeStamp");

            // 临时授权码属于凭证，日志中不输出明文
            log.info("收到授权成功事件: suiteId={}, authCode={}, timestamp={}",
                    suiteId, StringUtils.isEmpty(authCode) ? authCode : "******", timestamp);

            // Exchange, save and init run in a background task, so success is returned before the
            // permanent code is obtained, and any failure there is only logged.
            CompletableFuture.runAsync(() -> {
                try {
                    // 1. 使用AuthCode换取永久授权码
                    Map<String, Object> authResult = getCorpPermanentCodeByAuthCode(suiteId, authCode);

                    // getCorpPermanentCodeByAuthCode puts a Boolean success into every branch and
                    // never returns null. saveAuthorizedCorpInfo rethrows its failures into the
                    // catch below, so initCorpConfig is skipped when saving fails.
                    if (authResult != null && (Boolean) authResult.get("success")) {
                        log.info("获取永久授权码成功: authCorpId={}", authResult.get("authCorpId"));

                        // 2. 保存授权信息到数据库
                        saveAuthorizedCorpInfo(suiteId, authResult);

                        // 3. 初始化企业配置
                        initCorpConfig(suiteId, (String) authResult.get("authCorpId"));

                    } else {
                        log.error("获取永久授权码失败: {}", authResult);
                    }

                } catch (Exception e) {
                    log.error("异步处理授权成功事件异常", e);
                }
            });

            log.info("授权成功事件处理完成");
            return "success";

        } catch (Exception e) {
            log.error("处理授权成功事件异常", e);
            return "error";
        }
    }

    /**
     * 处理取消授权事件
     * @param message 解析后的消息内容
     * @return 处理结果
     */
    private String handleCancelAuthEvent(Map<String, Object> message) {
        try {
            String suiteId = (String) message.get("SuiteId");
            String authCorpId = (String) message.get("AuthCorpId");
            Long timestamp = (Long) message.get("TimeStamp");

            log.info("收到取消授权事件: suiteId={}, authCorpId={}, timestamp={}",
                    suiteId, authCorpId, timestamp);

            // The three steps run in order in one background task; the status update and the cache
            // clear each catch their own errors, so a failed update does not stop the cache clear.
            CompletableFuture.runAsync(() -> {
                try {
                    // 1. 更新授权状态为已取消
                    updateCorpAuthStatus(suiteId, authCorpId, "已取消");

                    // 2. 清除企业相关缓存
                    clearCorpCache(suiteId, authCorpId);

                    // 3. 停止企业相关服务
                    stopCorpService(suiteId, authCorpId);

                } catch (Exception e) {
                    log.error("异步处理取消授权事件异常", e);
                }
            });

            log.info("取消授权事件处理完成");
            return "success";

        } catch (Exception e) {
            log.error("处理取消授权事件异常", e);
            return "error";
        }
    }

    /**
     * 处理授权变更事件
     */
    private String handleChangeAuthEvent(Map<String, Object> eventData) {
        try {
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
                    // getCorpInfoBySuite returns success=true with an empty data map and no remote
                    // call, so both update steps run, and both only log.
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
            // Depends on a suite ticket already cached: without one getSuiteAccessToken gives null
            // and this returns success=false with a message before any request is sent.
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
                
                // errcode is cast to Integer, which is how Jackson reads a small JSON number into
                // a Map; a missing errcode counts as failure.
                Integer errcode = (Integer) responseData.get("errcode");
                if (errcode != null && errcode == 0) {
                    // 成功获取永久授权码
                    result.put("success", true);
                    result.put("data", responseData);
                    // Stored under the reply's own names, which saveAuthorizedCorpInfo reads;
                    // authCorpId is the corp id string taken from auth_corp_info.
                    result.put("authCorpId", ((Map<String, Object>) responseData.get("auth_corp_info")).get("corpid"));
                    result.put("auth_corp_info", responseData.get("auth_corp_info"));
                    result.put("permanent_code", responseData.get("permanent_code"));
                    result.put("auth_info", responseData.get("auth_info"));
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
            // The ticket is checked before the cached token, so once the ticket has expired no
            // token is returned, cached or not.
            String suiteTicket = redisTemplate.opsForValue().get(redisKey);
            
            if (StringUtils.isEmpty(suiteTicket)) {
                log.error("Suite Ticket不存在或已过期: suiteId={}", suiteId);
                return null;
            }
            
            // 2. 检查Redis中是否已有有效的Access Token
            String tokenKey = "suite_access_token:" + suiteId;
            // Cached token key suite_access_token:{suiteId}, e.g. suite_access_token:s1.
            String cachedToken = redisTemplate.opsForValue().get(tokenKey);
            if (StringUtils.isNotEmpty(cachedToken)) {
                return cachedToken;
            }
            
            // 3. 从数据库或缓存获取Suite配置信息
            SuiteConfig suiteConfig = getSuiteConfigFromCache(suiteId);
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
                    // The token is cached for expires_in minus 300 seconds, e.g. 7200 gives 6900,
                    // so a cached token is dropped five minutes before the expiry the reply
                    // states.
                    Integer expiresIn = (Integer) responseData.get("expires_in");
                    
                    // 6. 缓存Access Token到Redis
                    redisTemplate.opsForValue().set(tokenKey, accessToken, expiresIn - 300, TimeUnit.SECONDS);
                    
                    return accessToken;
                } else {
                    log.error("获取Suite Access Token失败: {}", responseData.get("errmsg"));
                    return null;
                }
            }
            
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
            
            // No cache is kept in this method; each call asks suiteService.getSuiteConfig.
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
            
            // Reached only with a non-empty secret other than the literal YOUR_SUITE_SECRET_HERE,
            // so a placeholder secret never reaches the token request.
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
            // Expects the map built by getCorpPermanentCodeByAuthCode, with auth_corp_info and
            // auth_info as nested maps and permanent_code as a String; any exception while
            // building or saving is logged and rethrown to the task in handleCreateAuthEvent.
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
                // Optional fields are set only when present; corp_type is stored in its String
                // form, while corp_user_max and corp_agent_max are cast to Integer.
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
                // authScope holds auth_info as Map.toString text, key=value pairs inside braces,
                // not JSON.
                authorizedCorp.setAuthScope(authInfo.toString());
            }

            
            // 注意：hospitalId 和 appcode 在这里未设置
            log.warn("注意：授权企业信息保存时未设置hospital_id和appcode，需要后续手动更新");
            log.info("建议在授权流程中传递hospital_id和appcode参数");
            
            // 保存到数据库
            int result = suiteService.saveAuthorizedCorp(authorizedCorp);
            
            // A row count of 0 is logged as an error but not thrown, so the caller still goes on
            // to initCorpConfig.
            if (result > 0) {
                log.info("授权企业信息保存成功: corpId={}, corpName={}", 
                        authorizedCorp.getCorpId(), authorizedCorp.getCorpName());
            } else {
                log.error("授权企业信息保存失败: corpId={}", authorizedCorp.getCorpId());
            }
            
        } catch (Exception e) {
            log.error("保存授权企业信息异常", e);
            throw e;
        }
    }
    
    /**
     * 初始化企业配置
     */
    private void initCorpConfig(String suiteId, String authCorpId) {
        try {
            // Only logs the two ids; no configuration is created here.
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
            // The status argument is only logged; the change itself is whatever cancelCorpAuth
            // does for the suite and corp pair.
            int updated = suiteService.cancelCorpAuth(suiteId, authCorpId);
            log.info("更新企业授权状态: suiteId={}, authCorpId={}, status={}, updated={}", 
                    suiteId, authCorpId, status, updated);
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
            
            // Two keys are deleted, e.g. corp_access_token:s1:c1 and corp_info:s1:c1; the
            // wework:access_token: key that resetWechatConfig removes is not among them.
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
            // Logs the two ids only.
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
            // Returns success=true and an empty data map without contacting WeChat Work.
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
            // Logs the two ids only; corpInfo is not read.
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
            // Logs the two ids only; corpInfo is not read.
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
            // Several rows can match one hospital and app code; the first in the mapper's order is
            // used, and a query error is logged and returned as null.
            List<SuiteAuthorizedCorp> corpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
            if (corpList == null || corpList.isEmpty()) {
                return null;
            }
            return corpList.get(0);
        } catch (Exception e) {
            log.error("获取Suite授权企业配置失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return null;
        }
    }
    
    /**
     * Records a failed customer handover in the logs and then resyncs the contact. The dedup key
     * joins both user ids: ExternalUserID wmA, FromUserId u1, ToUserId u2 and CreateTime 123 give
     * add_contact_transfer_fail_wmA_u1_u2_123, with missing ids written as null.
     */
    private String handleTransferFail(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String externalUserId = (String) message.get("ExternalUserID");
            String failedReason = (String) message.get("FailReason");
            String fromUserId = (String) message.get("FromUserId");
            String toUserId = (String) message.get("ToUserId");
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理外部联系人接替失败事件: hospitalId={}, appcode={}, externalUserId={}, fromUserId={}, toUserId={}, failReason={}",
                    hospitalId, appcode, externalUserId, fromUserId, toUserId, failedReason);
            
            // 参数验证
            if (StringUtils.isEmpty(externalUserId)) {
                log.warn("接替失败事件缺少ExternalUserID: {}", message);
                return "success";
            }
            
            // 使用事件去重机制防止重复处理
            String eventKey = generateEventKey("transfer_fail_" + externalUserId, fromUserId + "_" + toUserId, createTime);
            if (isEventProcessed(eventKey)) {
                log.info("接替失败事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            markEventProcessing(eventKey);
            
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
            return "success";
        }
    }
    
    /**
     * Deduplicates group-chat changes by chat id, change type and time, e.g. chat wrC updated at
     * 123 gives add_contact_chat_change_wrC_update_123, then logs the change by type. It is
     * reached both from processEvent and from processExternalContactEvent when Event is
     * change_external_chat.
     */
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
                    // A missing ChangeType is switched as the empty string and logged as unknown,
                    // and the event is still marked completed after the switch.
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
    
    /**
     * Deduplicates and logs only; key example add_contact_chat_only_wmA_u1_123. A missing UserID
     * or ChatId is allowed.
     */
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

    /**
     * Routes tag and tag-group changes to the sync or delete helpers by ChangeType, after a dedup
     * check keyed on the tag id.
     */
    private String handleExternalTagChange(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // Each field but StrategyId (all digits, parsed as Long) is cast directly. A value of
            // another type throws ClassCastException, which the outer catch logs before any event
            // key is marked.
            String tagId = (String) message.get("Id");
            String tagType = (String) message.get("TagType");
            String changeType = (String) message.get("ChangeType"); // create/update/delete/shuffle
            String strategyId = Objects.toString(message.get("StrategyId"), null);
            Long createTime = (Long) message.get("CreateTime");
            
            // The dedup key built next combines change type, tag id and strategy, e.g. ChangeType
            // create, Id et1, no StrategyId and CreateTime 123 give
            // add_contact_tag_change_create_et1_default_123.
            log.info("处理外部联系人标签变更事件: hospitalId={}, appcode={}, tagId={}, tagType={}, changeType={}, strategyId={}", 
                    hospitalId, appcode, tagId, tagType, changeType, strategyId);
            
            // 生成防重key
            String eventKey = generateEventKey("tag_change_" + changeType + "_" + tagId, 
                                             strategyId != null ? strategyId : "default", createTime);
            
            // 检查是否已处理过相同事件
            if (isEventProcessed(eventKey)) {
                log.info("标签变更事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            markEventProcessing(eventKey);
            
            try {
                // 根据变更类型处理
                switch (changeType != null ? changeType : "") {
                    case "create":
                        handleTagCreate(tagId, tagType, strategyId, hospitalId, appcode);
                        break;
                    case "update":
                        handleTagUpdate(tagId, tagType, strategyId, hospitalId, appcode);
                        break;
                    case "delete":
                        handleTagDelete(tagId, tagType, strategyId, hospitalId, appcode);
                        break;
                    case "shuffle":
                        handleTagShuffle(tagId, strategyId, hospitalId, appcode);
                        break;
                    default:
                        log.warn("未知的标签变更类型: changeType={}, tagId={}, hospitalId={}, appcode={}", 
                                changeType, tagId, hospitalId, appcode);
                        break;
                }
                
                // Each helper catches its own exceptions, so the event is marked completed even
                // when a sync or delete failed; the inner catch runs only if Redis or something
                // outside the helpers throws.
                markEventCompleted(eventKey);
            } catch (Exception e) {
                log.error("处理标签变更事件失败: tagId={}, changeType={}, hospitalId={}, appcode={}", 
                        tagId, changeType, hospitalId, appcode, e);
                markEventFailed(eventKey);
            }
            return "success";
        } catch (Exception e) {
            log.error("处理外部联系人标签变更事件失败", e);
            return "success";
        }
    }

    /**
     * 处理标签创建事件
     */
    private void handleTagCreate(String tagId, String tagType, String strategyId, String hospitalId, String appcode) {
        try {
            log.info("处理标签创建事件: tagId={}, tagType={}, strategyId={}, hospitalId={}, appcode={}", 
                    tagId, tagType, strategyId, hospitalId, appcode);
            
            // tagType decides the scope: tag syncs one tag, tag_group syncs the group, and any
            // other value, including null, does nothing.
            if ("tag".equals(tagType)) {
                syncSingleTag(tagId, hospitalId, appcode);
                log.info("标签创建处理完成: tagId={}", tagId);
            } else if ("tag_group".equals(tagType)) {
                syncTagGroup(tagId, hospitalId, appcode);
                log.info("标签组创建处理完成: tagGroupId={}", tagId);
            }
            
        } catch (Exception e) {
            log.error("处理标签创建事件失败: tagId={}, tagType={}, hospitalId={}, appcode={}", 
                    tagId, tagType, hospitalId, appcode, e);
        }
    }
    
    /**
     * 处理标签更新事件
     */
    private void handleTagUpdate(String tagId, String tagType, String strategyId, String hospitalId, String appcode) {
        try {
            log.info("处理标签更新事件: tagId={}, tagType={}, strategyId={}, hospitalId={}, appcode={}", 
                    tagId, tagType, strategyId, hospitalId, appcode);
            
            // Update uses the same syncs as create, so both refetch the current state from WeChat
            // Work.
            if ("tag".equals(tagType)) {
                syncSingleTag(tagId, hospitalId, appcode);
                log.info("标签更新处理完成: tagId={}", tagId);
            } else if ("tag_group".equals(tagType)) {
                syncTagGroup(tagId, hospitalId, appcode);
                log.info("标签组更新处理完成: tagGroupId={}", tagId);
            }
        } catch (Exception e) {
            log.error("处理标签更新事件失败: tagId={}, tagType={}, hospitalId={}, appcode={}", 
                    tagId, tagType, hospitalId, appcode, e);
        }
    }
    
    /**
     * 处理标签删除事件
     */
    private void handleTagDelete(String tagId, String tagType, String strategyId, String hospitalId, String appcode) {
        try {
            log.info("处理标签删除事件: tagId={}, tagType={}, strategyId={}, hospitalId={}, appcode={}", 
                    tagId, tagType, strategyId, hospitalId, appcode);
            
            // No remote call is made for a delete; the local record is removed by the id from the
            // push.
            if ("tag".equals(tagType)) {
                deleteTagFromDatabase(tagId, hospitalId, appcode);
                log.info("标签删除处理完成: tagId={}", tagId);
            } else if ("tag_group".equals(tagType)) {
                deleteTagGroupFromDatabase(tagId, hospitalId, appcode);
                log.info("标签组删除处理完成: tagGroupId={}", tagId);
            }
        } catch (Exception e) {
            log.error("处理标签删除事件失败: tagId={}, tagType={}, hospitalId={}, appcode={}", 
                    tagId, tagType, hospitalId, appcode, e);
        }
    }
    
    /**
     * 处理标签重排事件
     */
    private void handleTagShuffle(String tagGroupId, String strategyId, String hospitalId, String appcode) {
        try {
            log.info("处理标签重排事件: tagGroupId={}, strategyId={}, hospitalId={}, appcode={}", 
                    tagGroupId, strategyId, hospitalId, appcode);
            
            // TagGroupId为空时需要处理整个标签库
            if (StringUtils.isEmpty(tagGroupId)) {
                // strategyId is only logged here; with a non-empty id only that group is resynced.
                log.info("全部标签组顺序发生变化，开始全量同步标签库");
                // 全量同步所有标签
                syncAllTags(hospitalId, appcode);
            } else {
                log.info("标签组内标签重排，同步指定标签组: tagGroupId={}", tagGroupId);
                // 同步具体的标签组
                syncTagGroup(tagGroupId, hospitalId, appcode);
            }
            
            log.info("标签重排处理完成: tagGroupId={}", tagGroupId);
        } catch (Exception e) {
            log.error("处理标签重排事件失败: tagGroupId={}, hospitalId={}, appcode={}", 
                    tagGroupId, hospitalId, appcode, e);
        }
    }
    
    /**
     * 同步单个标签
     */
    private void syncSingleTag(String tagId, String hospitalId, String appcode) {
        try {
            // 获取企业信息
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            // Same preamble as syncTagGroup and syncAllTags: the first authorized corp, then an
            // access token from its corp id and permanent code; either missing ends with a
            // warning.
            if (suiteAuthorizedCorp == null) {
                log.warn("未找到授权企业信息，无法同步标签: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), 
                                                                    suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，无法同步标签");
                return;
            }
            
            // 调用TagService同步单个标签
            Map<String, Object> syncResult = tagService.syncSingleTagFromWechat(tagId, accessToken, hospitalId, appcode);
            
            // getOrDefault with false treats a missing success key as failure, and the whole
            // result map is logged.
            if (syncResult != null && (Boolean) syncResult.getOrDefault("success", false)) {
                log.info("单个标签同步成功: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode);
            } else {
                log.warn("单个标签同步失败: tagId={}, hospitalId={}, appcode={}, result={}", 
                        tagId, hospitalId, appcode, syncResult);
            }
            
        } catch (Exception e) {
            log.error("同步单个标签异常: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode, e);
        }
    }
    
    /**
     * 同步标签组
     */
    private void syncTagGroup(String tagGroupId, String hospitalId, String appcode) {
        try {
            // 获取企业信息
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                log.warn("未找到授权企业信息，无法同步标签组: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), 
                                                                    suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，无法同步标签组");
                return;
            }
            
            // 调用TagService同步标签组
            Map<String, Object> syncResult = tagService.syncTagGroupFromWechat(tagGroupId, accessToken, hospitalId, appcode);
            
            if (syncResult != null && (Boolean) syncResult.getOrDefault("success", false)) {
                log.info("标签组同步成功: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode);
            } else {
                log.warn("标签组同步失败: tagGroupId={}, hospitalId={}, appcode={}, result={}", 
                        tagGroupId, hospitalId, appcode, syncResult);
            }
            
        } catch (Exception e) {
            log.error("同步标签组异常: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode, e);
        }
    }
    
    /**
     * 全量同步所有标签
     */
    private void syncAllTags(String hospitalId, String appcode) {
        try {
            // 获取企业信息
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                log.warn("未找到授权企业信息，无法全量同步标签: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), 
                                                                    suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，无法全量同步标签");
                return;
            }
            
            // 调用TagService全量同步标签
            Map<String, Object> syncResult = tagService.syncAllTagsFromWechat(accessToken, hospitalId, appcode);
            
            // syncCount is read only for the log.
            if (syncResult != null && (Boolean) syncResult.getOrDefault("success", false)) {
                log.info("全量标签同步成功: hospitalId={}, appcode={}, syncCount={}", 
                        hospitalId, appcode, syncResult.get("syncCount"));
            } else {
                log.warn("全量标签同步失败: hospitalId={}, appcode={}, result={}", 
                        hospitalId, appcode, syncResult);
            }
            
        } catch (Exception e) {
            log.error("全量同步标签异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
        }
    }
    
    /**
     * 从数据库删除标签
     */
    private void deleteTagFromDatabase(String tagId, String hospitalId, String appcode) {
        try {
            // 调用TagService从数据库删除标签
            Map<String, Object> deleteResult = tagService.deleteTagFromDatabase(tagId, hospitalId, appcode);
            
            // Customer-tag links are cleaned only after the tag row is deleted successfully; a
            // failed delete leaves both in place.
            if (deleteResult != null && (Boolean) deleteResult.getOrDefault("success", false)) {
                log.info("数据库标签删除成功: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode);
                
                // 同时清理客户与该标签的关联关系
                tagService.cleanupCustomerTagRelations(tagId, hospitalId, appcode);
                log.info("客户标签关联关系清理完成: tagId={}", tagId);
            } else {
                log.warn("数据库标签删除失败: tagId={}, hospitalId={}, appcode={}, result={}", 
                        tagId, hospitalId, appcode, deleteResult);
            }
            
        } catch (Exception e) {
            log.error("删除数据库标签异常: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode, e);
        }
    }
    
    /**
     * 从数据库删除标签组
     */
    private void deleteTagGroupFromDatabase(String tagGroupId, String hospitalId, String appcode) {
        try {
            // 调用TagService从数据库删除标签组
            Map<String, Object> deleteResult = tagService.deleteTagGroupFromDatabase(tagGroupId, hospitalId, appcode);
            
            // Same order as deleteTagFromDatabase: group rows first, then customer links;
            // deletedTagCount is only logged.
            if (deleteResult != null && (Boolean) deleteResult.getOrDefault("success", false)) {
                log.info("数据库标签组删除成功: tagGroupId={}, hospitalId={}, appcode={}, deletedTagCount={}", 
                        tagGroupId, hospitalId, appcode, deleteResult.get("deletedTagCount"));
                
                // 同时清理客户与该标签组的关联关系
                tagService.cleanupCustomerTagGroupRelations(tagGroupId, hospitalId, appcode);
                log.info("标签组相关客户关联关系清理完成: tagGroupId={}", tagGroupId);
            } else {
                log.warn("数据库标签组删除失败: tagGroupId={}, hospitalId={}, appcode={}, result={}", 
                        tagGroupId, hospitalId, appcode, deleteResult);
            }
            
        } catch (Exception e) {
            log.error("删除数据库标签组异常: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode, e);
        }
    }

    private String handleMenuClickEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String eventKey = (String) message.get("EventKey");
            String userId = (String) message.get("FromUserName");
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理菜单点击事件: hospitalId={}, appcode={}, userId={}, eventKey={}", 
                    hospitalId, appcode, userId, eventKey);
            
            // Only CUSTOMER_SERVICE and HELP are named; every other key, including a missing one,
            // takes the default branch, and all three only log.
            switch (eventKey != null ? eventKey : "") {
                case "CUSTOMER_SERVICE":
                    // 客服菜单点击
                    log.info("用户点击客服菜单: userId={}", userId);
                    break;
                case "HELP":
                    // 帮助菜单点击
                    log.info("用户点击帮助菜单: userId={}", userId);
                    break;
                default:
                    // 其他菜单点击
                    log.info("用户点击未知菜单: userId={}, eventKey={}", userId, eventKey);
                    break;
            }
            
            return "success";
        } catch (Exception e) {
            log.error("处理菜单点击事件失败", e);
            return "success";
        }
    }

    /**
     * Only logs the member and the EventKey; no redirect or record is made.
     */
    private String handleMenuViewEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String eventKey = (String) message.get("EventKey"); // URL地址
            String userId = (String) message.get("FromUserName");
            
            log.info("处理菜单跳转事件: hospitalId={}, appcode={}, userId={}, url={}", 
                    hospitalId, appcode, userId, eventKey);
            
            return "success";
        } catch (Exception e) {
            log.error("处理菜单跳转事件失败", e);
            return "success";
        }
    }

    private String handleLocationEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // Latitude, Longitude and Precision are cast to String; values with a decimal point
            // are not all digits, so parseXmlMessage leaves them as Strings, e.g. 23.1.
            String userId = (String) message.get("FromUserName");
            String latitude = (String) message.get("Latitude");
            String longitude = (String) message.get("Longitude");
            String precision = (String) message.get("Precision");
            
            log.info("处理位置事件: hospitalId={}, appcode={}, userId={}, lat={}, lng={}, precision={}", 
                    hospitalId, appcode, userId, latitude, longitude, precision);
            
            return "success";
        } catch (Exception e) {
            log.error("处理位置事件失败", e);
            return "success";
        }
    }

    /**
     * This handler and the two photo handlers below read FromUserName and EventKey only to log
     * them.
     */
    private String handlePicSysPhotoEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String eventKey = (String) message.get("EventKey");
            
            log.info("处理系统拍照事件: hospitalId={}, appcode={}, userId={}, eventKey={}", 
                    hospitalId, appcode, userId, eventKey);
            
            return "success";
        } catch (Exception e) {
            log.error("处理系统拍照事件失败", e);
            return "success";
        }
    }

    private String handlePicPhotoOrAlbumEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String eventKey = (String) message.get("EventKey");
            
            log.info("处理拍照或相册事件: hospitalId={}, appcode={}, userId={}, eventKey={}", 
                    hospitalId, appcode, userId, eventKey);
            
            return "success";
        } catch (Exception e) {
            log.error("处理拍照或相册事件失败", e);
            return "success";
        }
    }

    private String handlePicWeixinEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String eventKey = (String) message.get("EventKey");
            
            log.info("处理微信相册事件: hospitalId={}, appcode={}, userId={}, eventKey={}", 
                    hospitalId, appcode, userId, eventKey);
            
            return "success";
        } catch (Exception e) {
            log.error("处理微信相册事件失败", e);
            return "success";
        }
    }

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
            // ScanCodeInfo is cast to String; when it has child elements the regex parser adds no
            // ScanCodeInfo entry, so this reads null while the children appear under their own
            // names.
            String scanResult = (String) message.get("ScanCodeInfo");

            log.info("处理扫码推送事件: hospitalId={}, appcode={}, userId={}, eventKey={}, scanResult={}", 
                    hospitalId, appcode, userId, eventKey, scanResult);

            // TODO: 处理扫码推送事件的业务逻辑

            return "success";

        } catch (Exception e) {
            log.error("处理扫码推送事件失败", e);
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
        // Same fields and behaviour as handleScancodePushEvent.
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
            // AgentID goes through Objects.toString because plain digits parse to a Long;
            // CreateTime is read but only kept in a local.
            String agentId = Objects.toString(message.get("AgentID"), null);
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
            // ErrCode may arrive as a Long or a String, so it is compared in text form: 0 in
            // either form counts as success, and a missing ErrCode counts as failure.
            String errCode = Objects.toString(message.get("ErrCode"), null);
            String errMsg = (String) message.get("ErrMsg");

            log.info("处理批量任务结果事件: hospitalId={}, appcode={}, jobId={}, jobType={}, errCode={}, errMsg={}", 
                    hospitalId, appcode, jobId, jobType, errCode, errMsg);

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
            // Reads TagId, whereas handleExternalTagChange reads Id; this version only logs by
            // change type and does no dedup or sync.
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
            // UpdateDetail is cast to String and logged; no dedup or data change happens here.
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
            // MsgTime is cast to Long, so it has to arrive as plain digits; MsgType here is the
            // message's own field, which processEvent has already found to be event.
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
            // AgentID goes through Objects.toString for the same Long-or-String reason as in
            // handleEnterAgentEvent; CreateTime is read but not used further.
            String agentId = Objects.toString(message.get("AgentID"), null);

            log.info("处理普通消息: msgType={}, fromUser={}, toUser={}, agentId={}, hospitalId={}, appcode={}", 
                    msgType, fromUser, toUser, agentId, hospitalId, appcode);

            // 根据消息类型进行不同的处理
            switch (StringUtils.defaultString(msgType)) {
                // defaultString turns a null MsgType into the empty string, so a message without
                // MsgType lands in default instead of throwing.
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
                    // Unknown types are logged and then fall out of the switch to the success
                    // return below.
                    log.warn("未处理的消息类型: msgType={}, hospitalId={}, appcode={}", msgType, hospitalId, appcode);
                    break;
            }

            // 返回success表示消息处理成功
            return "success";

        } catch (Exception e) {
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
            
            if (StringUtils.isEmpty(userId)) {
                log.warn("用户变更事件缺少UserID参数: message={}", message);
                return;
            }

            // 生成事件键用于幂等性检查
            Long timestamp = (Long) message.get("CreateTime");
            // Key example: UserID u1, ChangeType update_user and CreateTime 123 give
            // user_change_u1_update_user_123; this key is built by hand, so it has no add_contact_
            // prefix.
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
                    // Without an authorized corp, or below without a token, the event is marked
                    // failed, so a repeated push of it is processed again.
                    if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                        log.warn("未找到企业微信配置，跳过用户同步: hospitalId={}, appcode={}", hospitalId, appcode);
                        markEventFailed(eventKey);
                        return;
                    }
                    
                    // The first row is used, and its id is passed to syncSingleUser as the config
                    // id.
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
                        // syncSingleUser logs and rethrows its failures, including a null detail
                        // result, a non-zero errcode and a failed local sync, so the catch below
                        // marks the event failed and a repeat of it is processed again.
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
            // Key example: user_delete_u1_123. A repeat within the hour after success is skipped;
            // a failed delete, including a user not found locally, marks failure and lets a repeat
            // run again.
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
            // Id goes through Objects.toString because plain digits parse to a Long; <Id>5</Id>
            // gives "5", which Long.valueOf turns back into 5 for the lookup. Non-numeric text
            // makes Long.valueOf throw inside the task, which marks the event failed.
            String departmentId = Objects.toString(message.get("Id"), null);
            log.info("处理部门删除事件: hospitalId={}, appcode={}, departmentId={}", hospitalId, appcode, departmentId);

            if (StringUtils.isEmpty(departmentId)) {
                log.warn("部门删除事件缺少Id参数: message={}", message);
                return;
            }

            // 事件唯一标识（幂等性控制）
            Long timestamp = (Long) message.get("CreateTime");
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
                    WechatWorkDepartment department = wechatWorkDepartmentMapper.selectByDepartmentId(
                            Long.valueOf(departmentId), hospitalId, appcode);
                    // A department that is not stored locally is not an error; the event is still
                    // marked completed.
                    if (department != null) {
                        wechatWorkDepartmentMapper.deleteById(department.getId());
                    }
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
                throw new IllegalStateException("获取用户详情失败: " + userId);
            }

            // errcode is cast to Integer, and a missing errcode is treated the same as a non-zero
            // one.
            Integer errcode = (Integer) userDetailResult.get("errcode");
            if (errcode == null || errcode != 0) {
                String errmsg = (String) userDetailResult.get("errmsg");
                log.error("企业微信API返回错误: userId={}, errcode={}, errmsg={}", userId, errcode, errmsg);
                throw new IllegalStateException("企业微信API返回错误: errcode=" + errcode);
            }

            // 使用WechatWorkUserService同步用户信息
            Map<String, Object> syncResult = wechatWorkUserService.syncSingleUser(userDetailResult, hospitalId, appcode, configId);
            // The whole detail map, not just the user fields, is handed to syncSingleUser along
            // with the config id.
            if ((Boolean) syncResult.getOrDefault("success", false)) {
                log.info("用户同步成功: userId={}, operation={}", userId, syncResult.get("operation"));
            } else {
                log.error("用户同步失败: userId={}, message={}", userId, syncResult.get("message"));
                throw new IllegalStateException("用户同步失败: " + userId);
            }

        } catch (Exception e) {
            log.error("同步单个用户失败: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode, e);
            throw e;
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
            
            // false from deleteUserByWechatUserId, which the log reads as a failure or a missing
            // user, is turned into an exception so the caller's task records the event as failed.
            if (deleted) {
                log.info("本地用户记录删除成功: userId={}", userId);
            } else {
                log.warn("本地用户记录删除失败或用户不存在: userId={}", userId);
                throw new IllegalStateException("本地用户记录删除失败: " + userId);
            }

        } catch (Exception e) {
            log.error("删除本地用户记录失败: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode, e);
            throw e;
        }
    }

}
