package com.tormeria.scrm.service.impl;
import com.tormeria.scrm.domain.dto.WelcomeMessageDTO;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.service.ExternalContactService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业微信回调服务实现类
 */
@Service
public class WechatWorkCallbackServiceImpl implements WechatWorkCallbackService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkCallbackServiceImpl.class);

    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    @Autowired
    private ExternalContactService externalContactService;

    /**
     * 转换欢迎语消息为企业微信格式
     */
    private Map<String, Object> convertWelcomeMessageToWechatFormat(WelcomeMessageDTO message) {
        if (message == null || StringUtils.isEmpty(message.getMsgType())) {
            return null;
        }

        Map<String, Object> wechatMessage = new HashMap<>();

        try {
            switch (message.getMsgType()) {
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
                    if (message.getLink() != null && StringUtils.isNotEmpty(message.getLink().getUrl())) {
                        wechatMessage.put("msgtype", "link");
                        Map<String, Object> linkContent = new HashMap<>();
                        // Title, description and picurl are put even when null. Only url is
                        // required.
                        linkContent.put("title", message.getLink().getTitle());
                        linkContent.put("description", message.getLink().getDescription());
                        linkContent.put("url", message.getLink().getUrl());
                        linkContent.put("picurl", message.getLink().getPicUrl());
                        wechatMessage.put("link", linkContent);
                    }
                    break;

                case "miniprogram":
                    if (message.getMiniprogram() != null && StringUtils.isNotEmpty(message.getMiniprogram().getAppid())) {
                        String picMediaId = message.getMiniprogram().getPicMediaId();
                        
                        // A mini-program message without a cover media id is dropped entirely
                        // rather than sent without a cover.
                        if (StringUtils.isEmpty(picMediaId)) {
                            log.warn("小程序消息缺少pic_media_id，将跳过发送: appid={}, title={}", 
                                    message.getMiniprogram().getAppid(),
                                    message.getMiniprogram().getTitle());
                            return null;
                        }

                        // The cover is checked with the "image" media type.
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

                // Unknown msgType values return null at once rather than an empty message.
                default:
                    log.warn("不支持的欢迎语消息类型: {}", message.getMsgType());
                    return null;
            }

            // A known type whose content was missing or empty leaves the map empty, and this
            // returns null for it.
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
            // Only emptiness is checked here. Any non-empty id is returned unchanged.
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
        if (StringUtils.isEmpty(encryptedMsg) || StringUtils.isEmpty(encodingAesKey)) {
            throw new IllegalArgumentException("加密消息或密钥不能为空");
        }

        // Any failure in the steps below is rethrown as one checked exception carrying the cause.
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
            throw new Exception("消息解密失败: " + e.getMessage(), e);
        }
    }

    /**
     * AES解密
     */
    private byte[] aesDecrypt(byte[] encryptedData, byte[] key) throws Exception {
        // NoPadding leaves any padding bytes in the output, and doFinal throws if the ciphertext
        // length is not a multiple of 16.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        
        // 使用密钥的前16字节作为IV
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // The IV is the first 16 bytes of the key itself, so the key must decode to at least 16
        // bytes or the copy throws.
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
        // The plaintext must hold at least 16 random bytes and a 4-byte length before the message
        // starts at offset 20.
        if (decryptedData == null || decryptedData.length < 20) {
            throw new Exception("解密数据格式错误");
        }

        // 前16字节是随机字符串
        // 接下来4字节是消息长度
        int msgLen = bytesToInt(Arrays.copyOfRange(decryptedData, 16, 20));
        
        // A length with its top bit set reads as negative. Rejecting it, and any length that runs
        // past the end, keeps the copyOfRange calls inside the array.
        if (msgLen < 0 || decryptedData.length - 20 < msgLen) {
            throw new Exception("解密数据长度不匹配");
        }
        
        // 提取消息内容
        byte[] msgBytes = Arrays.copyOfRange(decryptedData, 20, 20 + msgLen);
        String msg = new String(msgBytes, StandardCharsets.UTF_8);
        
        // 验证corpId，不一致时拒绝该消息
        // 最后的部分是corpId
        byte[] corpIdBytes = Arrays.copyOfRange(decryptedData, 20 + msgLen, decryptedData.length);
        // trim drops trailing bytes of value 0x20 or lower, which removes padding before the
        // corpId is compared.
        String decryptedCorpId = new String(corpIdBytes, StandardCharsets.UTF_8).trim();
        
        // corpId must not be null here. A null or mismatched id throws, and decryptMessage wraps
        // the exception.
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
        // Masking with 0xFF stops sign extension of negative bytes. For example, bytes 00 00 01 2C
        // give 300.
        return ((bytes[0] & 0xFF) << 24) | 
               ((bytes[1] & 0xFF) << 16) | 
               ((bytes[2] & 0xFF) << 8) | 
               (bytes[3] & 0xFF);
    }

    /**
     * 同步外部联系人
     */
    private Map<String, Object> syncExternalContacts(String hospitalId, String appcode, WechatWorkConfig config) {
        // The result always has "success" and "message", and "data" only after a sync that did not
        // throw.
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 获取访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                result.put("success", false);
                result.put("message", "未找到企业微信授权配置");
                return result;
            }
            
            // The token is not passed to the sync call. This fetch only ends the sync early when
            // it fails.
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }
            
            // 批量同步外部联系人
            Map<String, Object> syncResult = externalContactService.syncWechatContacts(hospitalId,appcode,config!= null ? config.getId() : null);
            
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
        // The token is printed only when it is empty. Any real value is masked.
        log.error("  - token: {}", StringUtils.isEmpty(token) ? token : "******");
        log.error("  - data: {}", data);
        
        // 检查消息类型
        boolean isEncryptedMessage = data != null && data.contains("<Encrypt>");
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
            // A null or non-numeric timestamp lands in the NumberFormatException branch, so
            // diagnosis continues.
            long ts = Long.parseLong(timestamp);
            // The timestamp is compared in seconds, so the milliseconds are divided by 1000.
            long currentTime = System.currentTimeMillis() / 1000;
            long timeDiff = Math.abs(currentTime - ts);
            log.error("时间戳检查: 传入={}, 当前={}, 差值={}秒", ts, currentTime, timeDiff);
            
            // 300 seconds is the 5-minute limit for logging a clock skew.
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
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hexStr = new StringBuilder();
        for (byte b : digest) {
            String shaHex = Integer.toHexString(b & 0xFF);
            // toHexString drops the leading zero, so 0x0A would give "a". Padding to "0a" keeps
            // the digest at 40 hex characters.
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
        // Every failure is logged and swallowed, so callers never see an exception from this
        // method.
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
            textMessage.put("msgtype", "text");
            Map<String, Object> textContent = new HashMap<>();
            textContent.put("content", "欢迎您！很高兴为您服务，有任何问题请随时联系我们。");
            textMessage.put("text", textContent);
            
            // The default welcome is always a single text message.
            List<Map<String, Object>> welcomeMessages = Arrays.asList(textMessage);
            
            // 调用企业微信API发送欢迎语
            Map<String, Object> result = wechatWorkApiService.sendWelcomeMsg(accessToken, welcomeCode, welcomeMessages);
            
            // String.valueOf lets both a numeric 0 and a string "0" count as success.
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

}
