package com.tormeria.scrm.service.impl;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.service.SuiteService;
import com.tormeria.scrm.service.TagService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Handles callbacks for the suite template. Signature and decryption failures map to "error" (or
 * null during URL verification), and authorization work runs asynchronously after the reply.
 */
@Service
public class WechatWorkCallbackServiceImpl implements WechatWorkCallbackService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkCallbackServiceImpl.class);





    /**
     * 授权表的mapper
     */
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;


    @Autowired
    private TagService tagService;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private SuiteService suiteService;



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

            // With no matching tags nothing is marked. Any exception is logged and swallowed, so
            // the caller's flow continues.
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

            // Only the first page of at most 20 tags is searched. A default tag beyond those 20 is
            // never found. A null response throws and ends up as an empty list.
            List<UserTagDTO> availableTags = tagResponse.getList();
            if (availableTags != null && !availableTags.isEmpty()) {
                // 根据标签名称模式匹配默认标签
                List<UserTagDTO> defaultTags = availableTags.stream()
                        .filter(tag -> {
                            String tagName = tag.getName();
                            // The Chinese keywords match as substrings anywhere in the name, while
                            // "new" must equal the whole name ignoring case. For example, "New"
                            // matches but "news" does not.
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
            // This method never returns null, so callers can call isEmpty directly.
            return new ArrayList<>();

        } catch (Exception e) {
            log.error("查找默认标签失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return new ArrayList<>();
        }
    }

    /**
     * @deprecated 废弃方法：避免重复统计
     */
    @Deprecated
    private void updateQrCodeScanCount(Long qrCodeId) {
        // This method is deliberately a no-op, and calling it changes no counters.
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
        try {
            // A null echostr throws here and is caught below. Every failure in this method returns
            // null.
            log.info("代开发模板回调验证: timestamp={}, nonce={}, echostr长度={}",
                    timestamp, nonce, echostr.length());

            // 验证签名
            if (!verifySignature(msg_signature, timestamp, nonce, token, echostr)) {
                log.error("代开发模板回调签名验证失败");
                return null;
            }

            // 解密获取明文 - 如果EncodingAESKey为空，直接返回echostr明文
            String result = echostr;
            // The signature is computed over the still-encrypted echostr. With no key configured,
            // echostr is returned unchanged.
            if (StringUtils.isNotEmpty(encodingAESKey)) {
                try {
                    result = decryptTemplateMessage(echostr, encodingAESKey);
                    log.info("代开发模板回调解密成功: 原始长度={}, 解密后长度={}",
                            echostr.length(), result != null ? result.length() : 0);
                } catch (Exception e) {
                    // On decryption failure the whole echostr is written to the error log.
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
            // The request body is read here and then passed on as a string. A caller that has
            // already read the request stream should call the WithBody variant instead.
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

            // The check is repeated because the WithBody variant is public and can be called
            // directly.
            if (StringUtils.isEmpty(requestBody)) {
                log.error("代开发模板回调请求体为空");
                return "error";
            }

            log.info("代开发模板回调原始消息: {}", requestBody);

            // 解析XML获取加密消息
            String encryptContent = extractEncryptFromXml(requestBody);

            // 验证签名
            String dataForSignature = requestBody;
            // Encrypted messages are signed over the Encrypt element alone, and plain messages
            // over the whole body. Using the wrong one makes every signature check fail.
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
            // Decryption needs both a key and an Encrypt element. If an encrypted body arrives
            // with no key configured, its raw XML goes on to parseMessage.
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
            // The EncodingAESKey is a 43-character Base64 string without padding. Appending one
            // "=" makes it 44 characters, which decodes to the 32-byte AES key.
            byte[] key = Base64.getDecoder().decode(aesKey);

            // AES解密
            byte[] decryptedData = aesDecrypt(encryptedData, key);

            // 解析解密后的数据
            String result = parseTemplateDecryptedData(decryptedData);
            log.info("代开发模板消息解密成功: result length={}", result != null ? result.length() : 0);

            return result;

        } catch (Exception e) {
            log.error("解密代开发模板消息失败: encryptedMsg={}", encryptedMsg, e);
            // The exception is rethrown after logging, so callers turn a decryption failure into
            // "error" or null rather than going on with ciphertext.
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
            // The plaintext layout is 16 random bytes, a 4-byte length, the message, then the
            // appid or suiteid and padding. Only the slice from byte 20 to 20 + messageLength is
            // returned, and the trailing id is not checked. If the length runs past the end of the
            // array, copyOfRange pads the copy with zero bytes. A negative length makes it throw
            // IllegalArgumentException.
            int messageLength = bytesToInt(lengthBytes);

            // 提取消息内容
            byte[] messageBytes = Arrays.copyOfRange(decryptedData, 20, 20 + messageLength);
            String message = new String(messageBytes, StandardCharsets.UTF_8);

            log.info("代开发模板解密消息内容: {}", message);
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
            log.info("处理代开发模板事件: {}", message);

            String msgType = (String) message.get("MsgType");
            String event = (String) message.get("Event");
            String infoType = (String) message.get("InfoType");

            // 处理suite_ticket推送（包含InfoType字段）
            if (StringUtils.isNotEmpty(infoType)) {
                if ("suite_ticket".equals(infoType)) {
                    return handleSuiteTicketEvent(message);
                }
                log.info("收到其他InfoType消息: {}", infoType);
                return "success";
            }

            // 处理标准事件类型
            if ("event".equals(msgType)) {
                // Both the InfoType and Event routes for suite_ticket go to the same handler, so a
                // ticket pushed either way is stored.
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
                    return processExternalContactEventFromTemplate(message);
                } else {
                    // Unknown events and non-event messages are still answered "success". Only
                    // exceptions and failed parsing or verification yield "error".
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
            // This path answers "success" on every failure, including exceptions, unlike the other
            // handlers, which return "error".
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

            // The service lookup is tried first. The mapper is only a fallback, and when a corp
            // has several rows, whichever the query returns first is used.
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
            // The cast assumes parseMessage stores TimeStamp as a Long. Any other type throws, and
            // the handler returns "error" before anything is cached.
            Long timestamp = (Long) message.get("TimeStamp");

            // 票据属于凭证，日志中不输出明文
            log.info("收到suite_ticket推送: suiteId={}, suiteTicket={}, timestamp={}",
                    suiteId, StringUtils.isEmpty(suiteTicket) ? suiteTicket : "******", timestamp);

            // 1. 更新Redis缓存
            String redisKey = "suite_ticket:" + suiteId;
            // The key is built by concatenation, so a missing SuiteId gives "suite_ticket:null".
            // Each push overwrites the previous ticket, and the cached ticket expires after 30
            // minutes unless another push arrives.
            redisTemplate.opsForValue().set(redisKey, suiteTicket, 30, TimeUnit.MINUTES);

            // 2. 同时同步保存到数据库，保持数据一致性
            try {
                // A database failure is only logged. Redis still holds the new ticket and the
                // callback still answers "success".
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

            // Without an executor, runAsync uses the common ForkJoinPool. "success" is returned
            // before the permanent code is exchanged, so failures in the exchange, save or init
            // steps are only logged.
            CompletableFuture.runAsync(() -> {
                try {
                    // 1. 使用AuthCode换取永久授权码
                    Map<String, Object> authResult = getCorpPermanentCodeByAuthCode(suiteId, authCode);

                    // Unboxing a missing "success" entry throws NullPointerException, which the
                    // catch below logs. Steps 2 and 3 run only after a successful exchange, and in
                    // that order.
                    if (authResult != null && (Boolean) authResult.get("success")) {
                        log.info("获取永久授权码成功: {}", authResult);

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

            // The three steps run in sequence on the common pool. An exception in one skips the
            // rest, and it is only logged, after "success" has already been returned.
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

}
