package com.tormeria.scrm.service.impl;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import com.tormeria.scrm.service.WechatWorkConfigService;
import com.tormeria.scrm.service.WechatWorkDepartmentService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WechatWorkCallbackServiceImpl implements WechatWorkCallbackService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkCallbackServiceImpl.class);

    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;

    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    @Autowired
    private WechatWorkDepartmentService wechatWorkDepartmentService;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 获取企业微信配置
     */
    private WechatWorkConfig getWechatWorkConfig(String hospitalId, String appcode) {
        log.info("获取企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);

        List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(hospitalId, appcode);
        if (configs == null || configs.isEmpty()) {
            log.error("未找到企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
            return null;
        }

        log.info("找到{}个企业微信配置", configs.size());
        // Prefers the first config whose status is "生效"; when none has it, the first config in the
        // list is used regardless of its status.
        WechatWorkConfig config = configs.stream()
                .filter(c -> "生效".equals(c.getConfigStatus()))
                .findFirst()
                .orElse(configs.get(0));

        if (config != null) {
            // Only whether the callback token and AES key are present is logged, never their
            // values.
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
            log.info("开始验证签名: signature={}, timestamp={}, nonce={}, token={}, data长度={}",
                    signature, timestamp, nonce, StringUtils.isNotEmpty(token) ? "已配置" : "未配置",
                    data != null ? data.length() : 0);

            // 检查必要参数
            if (StringUtils.isEmpty(signature) || StringUtils.isEmpty(timestamp)
                    || StringUtils.isEmpty(nonce) || StringUtils.isEmpty(token)) {
                // An empty token fails verification; data is not checked here, but a null data
                // fails later in the sort.
                log.error("签名验证参数不完整: signature={}, timestamp={}, nonce={}, token={}",
                        signature, timestamp, nonce, StringUtils.isNotEmpty(token) ? "已配置" : "未配置");
                return false;
            }

            // 排序参数
            List<String> params = Arrays.asList(token, timestamp, nonce, data);
            // Sorting uses String natural order, so the hash input depends only on the four values
            // and not on their argument order. A null data makes the sort throw, and the catch
            // turns that into a false result.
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
            byte[] digest = md.digest(sortedString.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexStr = new StringBuilder();
            // b & 0xFF keeps negative bytes positive, so -1 prints "ff" rather than "ffffffff".
            // One-digit results get a leading zero, e.g. 0x0a gives "0a". The 20-byte SHA-1 digest
            // therefore always yields 40 lowercase hex characters.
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

            // The comparison is case-sensitive, so a signature sent in uppercase hex never
            // matches.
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
            // The servlet reader can be taken only once per request, and not after the input
            // stream was used. In that case it throws and this method returns null.
            BufferedReader reader = request.getReader();
            String line;
            // readLine drops line terminators, so a multi-line body is joined without separators.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String requestBody = sb.toString();
            log.info("回调请求体读取完成: length={}, content={}", requestBody.length(), requestBody);

            return requestBody;
        } catch (Exception e) {
            log.error("读取回调请求体异常", e);
            return null;
        }
    }

    /**
     * 解析消息内容（支持XML和JSON格式）
     */
    private Map<String, Object> parseMessage(String message) {
        try {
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
                // Only a body starting with "<xml>" or "<?xml" after trimming is parsed as XML. A
                // root tag with attributes or another name goes to the JSON path, fails there and
                // yields null.
                return parseXmlMessage(message);
            } else if (message.startsWith("{") || message.startsWith("[")) {
                // JSON格式解析
                log.info("检测到JSON格式消息，使用JSON解析器");
                // The target type is Map, so a body starting with "[" cannot be mapped and the
                // method returns null.
                return objectMapper.readValue(message, Map.class);
            } else {
                // 尝试JSON解析（默认）
                log.warn("未知的消息格式，尝试JSON解析: {}", message.substring(0, Math.min(100, message.length())));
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
            log.info("开始解析XML回调消息: xmlMessage={}", xmlMessage);

            // 首先处理CDATA标签
            Pattern cdataPattern = Pattern.compile("<(\\w+)><\\!\\[CDATA\\[([^\\]]*?)\\]\\]></\\1>");
            // Captures a tag's CDATA body as a String, even when it is all digits. The closing tag
            // must repeat the opening name, and a body containing ']' does not match, so that tag
            // is left out.
            Matcher cdataMatcher = cdataPattern.matcher(xmlMessage);

            while (cdataMatcher.find()) {
                String tagName = cdataMatcher.group(1);
                String value = cdataMatcher.group(2);
                // A repeated CDATA tag overwrites the earlier value. For plain tags below, the
                // first occurrence wins because of the containsKey check.
                result.put(tagName, value);
                log.info("解析XML CDATA标签: {} = {}", tagName, value);
            }

            // 处理普通标签（无CDATA）
            Pattern simplePattern = Pattern.compile("<(\\w+)>([^<]*?)</\\1>");
            // A body here may not contain '<'. The outer xml wrapper and every CDATA element
            // therefore never match; only leaf elements with plain text do.
            Matcher simpleMatcher = simplePattern.matcher(xmlMessage);

            while (simpleMatcher.find()) {
                String tagName = simpleMatcher.group(1);
                String value = simpleMatcher.group(2);

                // 只有在CDATA标签中没有找到的才添加，避免重复
                if (!result.containsKey(tagName)) {
                    // 尝试转换数字类型
                    if (value.matches("\\d+")) {
                        // Digits-only bodies become Long, e.g. "<AgentID>12</AgentID>" gives 12L.
                        // A value too large for long, an empty body or "-5" stays a String.
                        try {
                            result.put(tagName, Long.parseLong(value));
                        } catch (NumberFormatException e) {
                            result.put(tagName, value);
                        }
                    } else {
                        result.put(tagName, value);
                    }
                    log.info("解析XML简单标签: {} = {}", tagName, value);
                }
            }

            log.info("XML消息解析完成，提取到{}个字段: {}", result.size(), result.keySet());
            log.info("XML解析最终结果: {}", result);

            // 添加详细的调试信息
            if (log.isInfoEnabled()) {
                for (Map.Entry<String, Object> entry : result.entrySet()) {
                    log.info("解析结果详情: {} = {} (类型: {})",
                            entry.getKey(), entry.getValue(),
                            entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null");
                }
            }

        } catch (Exception e) {
            log.error("解析XML消息异常: xmlMessage={}", xmlMessage, e);
            return null;
        }

        return result;
    }

    /**
     * 处理事件
     */
    private String processEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // These casts require String values. A plain-tag field holding only digits was parsed
            // as Long, so the cast throws and the catch returns "success".
            String msgType = (String) message.get("MsgType");
            String event = (String) message.get("Event");

            log.info("处理事件回调: msgType={}, event={}, hospitalId={}, appcode={}", msgType, event, hospitalId, appcode);

            // A message whose MsgType is not "event" skips the switch and is handled as a regular
            // message.
            if ("event".equals(msgType)) {
                // A missing Event maps to the empty string so the switch cannot throw; it then
                // lands in default and is answered with "success".
                switch (event != null ? event : "") {
                    case "subscribe":
                        return handleSubscribeEvent(message, hospitalId, appcode);
                    case "unsubscribe":
                        return handleUnsubscribeEvent(message, hospitalId, appcode);
                    case "change_contact":
                        return handleContactChangeEvent(message, hospitalId, appcode);
                    case "change_external_contact":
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
                        return handleChangeExternalTagEvent(message, hospitalId, appcode);
                    case "change_external_chat":
                        return handleChangeExternalChatEvent(message, hospitalId, appcode);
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
            // Every failure, including a null message, is logged and still reported as "success".
            // handleContactChangeEvent differs and returns "error".
            log.error("处理事件失败: hospitalId={}, appcode={}, message={}", hospitalId, appcode, message, e);
            return "success";
        }
    }

    /**
     * 处理外部联系人事件
     */
    private String processExternalContactEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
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

            if (StringUtils.isEmpty(changeType)) {
                log.warn("ChangeType为空，可能是消息解析失败或不是外部联系人事件: hospitalId={}, appcode={}, message={}",
                        hospitalId, appcode, message);

                // 检查是否是其他类型的事件
                String event = (String) message.get("Event");
                String msgType = (String) message.get("MsgType");
                log.info("尝试从其他字段判断事件类型: msgType={}, event={}", msgType, event);

                // 外部联系人事件缺少ChangeType时只记录日志，不作处理
                if ("event".equals(msgType) && "change_external_contact".equals(event)) {
                    // With or without a matching event, a missing ChangeType ends here and is
                    // answered with "success"; no handler runs.
                    log.warn("检测到外部联系人事件但ChangeType为空，可能是XML解析问题");
                    return "success";
                }

                log.info("不是外部联系人事件，跳过处理: msgType={}, event={}", msgType, event);
                return "success";
            }

            log.info("开始处理外部联系人事件: changeType={}", changeType);

            switch (changeType) {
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
            // The access token is appended as is, without URL encoding.
            String url = "https://qyapi.weixin.qq.com/cgi-bin/get_jsapi_ticket?access_token=" + accessToken;
            Map<String, Object> result = wechatWorkApiService.getRequest(url);

            // errcode is compared as text, so both numeric 0 and string "0" count as success. A
            // missing errcode becomes "null" and fails.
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
        // A random UUID without dashes has 32 hex characters; only the first 16 are kept.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * 生成JS-SDK签名
     * 签名算法：jsapi_ticket、noncestr、timestamp、url按字典序拼接后SHA1加密
     */
    private String generateJsSdkSignature(String jsapiTicket, String nonceStr, String timestamp, String url) {
        try {
            // 构建签名字符串
            String signBase = "jsapi_ticket=" + jsapiTicket +
                    "&noncestr=" + nonceStr +
                    "&timestamp=" + timestamp +
                    "&url=" + url;

            // SHA1加密
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The four keys are already in dictionary order (jsapi_ticket < noncestr < timestamp <
            // url), so fixed concatenation equals the sorted form. A new key must be inserted at
            // its sorted position.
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
            // Both create_party and update_party call syncWechatDepartments with a null third
            // argument instead of handling the single department in the message.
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

            // Change types other than those above are ignored and still answered with "success".
            return "success";
        } catch (Exception e) {
            log.error("处理通讯录变更事件失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            // This handler reports failure as "error", whereas processEvent reports its own
            // failures as "success".
            return "error";
        }
    }

    /**
     * 处理关注事件
     */
    private String handleSubscribeEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            log.info("处理关注事件: hospitalId={}, appcode={}, userId={}", hospitalId, appcode, userId);
            // The subscribe event is only logged; nothing else changes.
            return "success";
        } catch (Exception e) {
            log.error("处理关注事件失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return "error";
        }
    }

}
