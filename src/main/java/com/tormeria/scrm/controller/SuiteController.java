/*
 * Exposes the suite-authorization REST API under /api/scrm/suite, handing most work to
 * SuiteService and wrapping results in ResponseResult. The callback endpoints route by content:
 * all four of msg_signature, timestamp, nonce and echostr mean URL verification, checked by
 * WechatWorkCallbackService and answered as plain text written straight to the servlet response;
 * bodies starting with "<xml>" go to that service, and bodies starting with "{" are parsed here.
 * Authorization codes are validated before they are handled. Every endpoint catches exceptions
 * into a server-error result. Shared state is limited to the injected services, the local
 * ObjectMapper and three read-only configuration values.
 */
package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.SuiteConfig;
import com.tormeria.scrm.domain.vo.ResponseResult;
import com.tormeria.scrm.service.SuiteService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 企业微信Suite授权控制器
 * 统一处理所有Suite相关的API请求，包括URL生成、回调处理、数据查询等
 */
@Slf4j
@RestController
@RequestMapping("/api/scrm/suite")
@RequiredArgsConstructor
public class SuiteController {

    /**
     * Both services are final and uninitialized, so Lombok's generated constructor injects them;
     * the callback service receives every signature check and XML callback, the suite service
     * everything else.
     */
    private final SuiteService suiteService;
    private final WechatWorkCallbackService wechatWorkCallbackService;
    /**
     * Created here rather than injected, so it has Jackson's default settings; it only turns JSON
     * callback bodies into a raw Map, where numbers stay numbers and string casts on its values
     * can fail.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * When the property is absent, Spring injects the literal text after the colon; this value is
     * the fallback suite for getAuthUrl and for the corp lookup in updateCorpHospitalAndAppcode
     * when no suiteId is given.
     */
    @Value("${wechat.work.suite-id:YOUR_SUITE_ID}")
    private String defaultSuiteId;
    /**
     * Token used by every signature check in this controller: URL verification, XML callbacks and
     * the JSON suite-ticket check.
     */
    @Value("${wechat.work.callback-token:YOUR_CALLBACK_TOKEN}")
    private String callbackToken;
    /**
     * AES key handed to the callback service for URL verification and XML callbacks; the JSON
     * suite-ticket check passes null in its place.
     */
    @Value("${wechat.work.encoding-aes-key:YOUR_ENCODING_AES_KEY}")
    private String encodingAesKey;
    /**
     * Compared with equalsIgnoreCase against the servlet method, so a lower-case "post" also
     * matches.
     */
    private static final String POST_METHOD = "POST";
    /**
     * Used only by writeDirectResponse, so the verification reply goes out as raw UTF-8 text
     * instead of the JSON wrapper.
     */
    private static final String CONTENT_TYPE_PLAIN = "text/plain;charset=UTF-8";

    // ================ 授权流程相关接口 ================

    /**
     * 生成授权链接
     * 租户通过此链接进行授权，授权完成后会回调到配置的授权回调地址
     *
     * @param hospitalId 医院ID
     * @param appcode    应用编码
     * @param suiteId    服务商套件ID（可选，默认使用默认套件ID）
     * @return 授权信息，包含authUrl等
     */
    @GetMapping("/auth/url")
    public ResponseResult<Map<String, Object>> getAuthUrl(
            @RequestParam @NotBlank String hospitalId,
            @RequestParam @NotBlank String appcode,
            @RequestParam(required = false) String suiteId) {

        log.info("生成授权链接: hospitalId={}, appcode={}, suiteId={}", hospitalId, appcode, suiteId);

        try {
            // defaultIfBlank treats null, empty and whitespace-only alike: an omitted suiteId or
            // suiteId="  " both resolve to defaultSuiteId, while "abc" is used as given.
            String actualSuiteId = StringUtils.defaultIfBlank(suiteId, defaultSuiteId);
            // The service builds the map, so the keys returned to the caller are whatever
            // generateAuthUrl puts in; this method only wraps it.
            Map<String, Object> authInfo = suiteService.generateAuthUrl(hospitalId, appcode, actualSuiteId);
            return ResponseResult.success("授权链接生成成功", authInfo);
        } catch (Exception e) {
            log.error("生成授权链接失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            // Any exception, including one from the service, becomes a server-error result
            // carrying the exception message instead of propagating to Spring.
            return ResponseResult.serverError("生成授权链接失败: " + e.getMessage());
        }
    }

    /**
     * 处理授权回调
     * 此接口作为配置的授权回调地址，处理租户授权完成后的回调
     */
    @RequestMapping(value = "/auth/callback", method = {RequestMethod.GET, RequestMethod.POST})
    public ResponseResult<Map<String, Object>> handleAuthCallback(
            @RequestParam(required = false) String auth_code,
            @RequestParam(required = false) String state,
            @RequestParam(required = false) String expires_in,
            @RequestParam(required = false) String msg_signature,
            @RequestParam(required = false) String timestamp,
            @RequestParam(required = false) String nonce,
            @RequestParam(required = false) String echostr,
            @RequestBody(required = false) String requestBody,
            HttpServletRequest request) {

        log.info("授权回调处理: method={}, auth_code={}, state={}", request.getMethod(), auth_code, state);

        try {
            // 1. 如果是企业微信URL验证请求
            if (isWechatVerificationRequest(msg_signature, timestamp, nonce, echostr)) {
                // Checked first: when all four signature parameters are non-blank the request is
                // URL verification whether it is GET or POST, and any body is ignored.
                return handleWechatVerification(msg_signature, timestamp, nonce, echostr, request);
            }

            // 2. 处理POST请求的加密回调数据
            if (POST_METHOD.equalsIgnoreCase(request.getMethod()) && StringUtils.isNotEmpty(requestBody)) {
                // Reached only for POST with a non-empty body; a GET, or a POST whose body Spring
                // bound as null or empty, goes straight to step 3 with the query parameters.
                log.debug("POST请求回调数据: {}", requestBody);
                
                // 判断数据格式：XML还是JSON
                if (requestBody.trim().startsWith("<xml>")) {
                    // XML格式处理（企业微信授权回调）
                    log.info("收到XML格式的企业微信授权回调数据");
                    // The XML branch ends here either way: only the exact string "success" from
                    // the service counts as processed, and any other value, including null, yields
                    // a server error; the query signature parameters are passed on even if some
                    // are absent.
                    String processResult = wechatWorkCallbackService.handleTemplateCallbackWithBody(msg_signature, timestamp, nonce, callbackToken, encodingAesKey, requestBody);
                    Map<String, Object> result = new HashMap<>();
                    if ("success".equals(processResult)) {
                        result.put("status", "success");
                        result.put("message", "企业微信授权回调处理成功");
                        result.put("format", "xml");
                        return ResponseResult.success("处理成功", result);
                    } else {
                        result.put("status", "failed");
                        result.put("message", "企业微信授权回调处理失败");
                        result.put("format", "xml");
                        return ResponseResult.serverError("企业微信授权回调处理失败");
                    }
                } else if (requestBody.trim().startsWith("{")) {
                    // JSON格式处理
                    log.info("收到JSON格式的授权回调数据");
                    try {
                        // Parsed into a raw Map; a malformed body throws and lands in the catch
                        // below as a parameter error, not a server error.
                        Map<String, Object> callbackData = objectMapper.readValue(requestBody, Map.class);
                        // 从JSON数据中提取参数
                        auth_code = (String) callbackData.getOrDefault("auth_code", auth_code);
                        state = (String) callbackData.getOrDefault("state", state);
                        // Objects.toString accepts any JSON type, so {"expires_in":7200} gives
                        // "7200", while an absent key with no query value gives null.
                        expires_in = Objects.toString(callbackData.getOrDefault("expires_in", expires_in), null);
                        log.info("从JSON中提取参数: auth_code={}, state={}, expires_in={}", auth_code, state, expires_in);
                    } catch (Exception e) {
                        log.error("解析JSON回调数据失败: {}", requestBody, e);
                        return ResponseResult.paramError("JSON回调数据格式错误");
                    }
                } else {
                    // 未知格式
                    log.error("未知的授权回调数据格式，请求体开头: {}", requestBody.length() > 50 ? requestBody.substring(0, 50) : requestBody);
                    // Only bodies whose trimmed text starts with exactly "<xml>" or "{" are
                    // accepted, so one beginning with an XML prolog "<?xml" ends here; the log
                    // above keeps only the first 50 characters, so a 300-character body logs its
                    // first 50.
                    return ResponseResult.paramError("未知的回调数据格式");
                }
            }

            // 3. 处理授权回调
            return handleAuthorizationCallback(auth_code, state, expires_in, request);

        } catch (Exception e) {
            // Catches whatever escaped steps 1 to 3, including failures while writing the
            // verification reply; the logged auth_code and state are the values after any JSON
            // override.
            log.error("授权回调处理失败: auth_code={}, state={}", auth_code, state, e);
            return ResponseResult.serverError("授权回调处理失败: " + e.getMessage());
        }
    }

    /**
     * 检查授权状态
     *
     * @param hospitalId 医院ID
     * @param appcode    应用编码
     * @return 授权状态信息
     */
    @GetMapping("/auth/status")
    public ResponseResult<Map<String, Object>> checkAuthStatus(
            @RequestParam @NotBlank String hospitalId,
            @RequestParam @NotBlank String appcode) {

        log.info("检查授权状态: hospitalId={}, appcode={}", hospitalId, appcode);

        try {
            // Passed straight through; what counts as authorized is decided by the service.
            Map<String, Object> status = suiteService.checkAuthStatus(hospitalId, appcode);
            return ResponseResult.success("授权状态查询成功", status);
        } catch (Exception e) {
            log.error("检查授权状态失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return ResponseResult.serverError("检查授权状态失败: " + e.getMessage());
        }
    }

    // ================ 回调处理相关接口 ================

    /**
     * 处理Suite回调（POST请求）
     * 接收企业微信Suite推送的各类事件通知
     *
     * @param msg_signature 企业微信加密签名
     * @param timestamp     时间戳
     * @param nonce         随机数
     * @param requestBody   POST请求体
     * @param request       HTTP请求对象
     * @return 处理结果
     */
    @PostMapping("/callback")
    public ResponseResult<Map<String, Object>> handleSuiteCallback(
            @RequestParam(required = false) String msg_signature,
            @RequestParam(required = false) String timestamp,
            @RequestParam(required = false) String nonce,
            @RequestBody String requestBody,
            HttpServletRequest request) {

        try {
            log.info("Suite回调处理: msg_signature={}, timestamp={}, nonce={}", msg_signature, timestamp, nonce);
            log.debug("回调请求体: {}", requestBody);

            // A body of only whitespace is not empty here, so it passes this check and is rejected
            // further down as an unknown format.
            if (StringUtils.isEmpty(requestBody)) {
                log.error("回调请求体为空");
                return ResponseResult.paramError("回调请求体为空");
            }

            Map<String, Object> result = new HashMap<>();
            
            // 判断数据格式：XML还是JSON
            if (requestBody.trim().startsWith("<xml>")) {
                // XML格式处理（企业微信回调）
                log.info("收到XML格式的企业微信回调数据");
                
                // 使用固定的token和encodingAESKey
                String processResult = wechatWorkCallbackService.handleTemplateCallbackWithBody(msg_signature, timestamp, nonce, callbackToken, encodingAesKey, requestBody);
                // As in the authorization callback, only the exact string "success" from the
                // service counts as processed; anything else becomes a server error.
                if ("success".equals(processResult)) {
                    result.put("status", "success");
                    result.put("message", "企业微信回调处理成功");
                    result.put("format", "xml");
                    return ResponseResult.success("处理成功", result);
                } else {
                    result.put("status", "failed");
                    result.put("message", "企业微信回调处理失败");
                    result.put("format", "xml");
                    return ResponseResult.serverError("企业微信回调处理失败");
                }

            } else if (requestBody.trim().startsWith("{")) {
                // JSON格式处理
                log.info("收到JSON格式的回调数据");
                // Parsed with no signature check first; an invalid body throws into the outer
                // catch as a server error, whereas handleAuthCallback reports the same problem as
                // a parameter error.
                Map<String, Object> callbackData = objectMapper.readValue(requestBody, Map.class);

                // 提取关键信息
                String infoType = (String) callbackData.get("InfoType");
                // Both casts throw ClassCastException if the field is not a JSON string, which
                // also ends in the outer catch; absent fields simply give null.
                String suiteId = (String) callbackData.get("SuiteId");

                // Equality is tested on the literal, so an absent InfoType falls into the other
                // branch without an exception.
                if ("suite_ticket".equals(infoType)) {
                    // 处理SuiteTicket回调：与未加密的XML回调相同，须带以回调Token对整个请求体计算的有效msg_signature
                    if (wechatWorkCallbackService.verifyTemplateCallback(msg_signature, timestamp, nonce, requestBody, callbackToken, null) == null) {
                        // A null return from the service is the only failure signal; the ticket is
                        // read and stored only after this check passes.
                        return ResponseResult.paramError("Suite Ticket回调签名验证失败");
                    }
                    String suiteTicket = (String) callbackData.get("SuiteTicket");
                    log.info("收到Suite Ticket: suiteId={}", suiteId);

                    // The ticket is stored under the SuiteId taken from the body, not
                    // defaultSuiteId; either value may be null if the body lacks it, and the
                    // service decides what that means.
                    suiteService.saveSuiteTicket(suiteId, suiteTicket);

                    result.put("status", "success");
                    result.put("message", "Suite Ticket保存成功");
                    result.put("format", "json");
                    result.put("infoType", infoType);
                    return ResponseResult.success("处理成功", result);

                } else {
                    // 其他类型的JSON回调数据
                    log.info("收到其他类型JSON回调: infoType={}", infoType);
                    // Any other InfoType, including none, is answered with success without a
                    // signature check or storage, so the sender gets a positive reply for events
                    // this controller does not act on.
                    result.put("status", "success");
                    result.put("message", "JSON回调处理成功");
                    result.put("format", "json");
                    result.put("infoType", infoType);
                    return ResponseResult.success("处理成功", result);
                }

            } else {
                // 未知格式
                log.error("未知的回调数据格式，请求体开头: {}", 
                    requestBody.length() > 50 ? requestBody.substring(0, 50) : requestBody);
                result.put("status", "failed");
                result.put("message", "未知的回调数据格式");
                result.put("format", "unknown");
                // Reported as a parameter error, like the empty-body case, so malformed requests
                // are told apart from service failures.
                return ResponseResult.paramError("未知的回调数据格式");
            }

        } catch (Exception e) {
            log.error("处理Suite回调失败", e);
            return ResponseResult.serverError("处理Suite回调失败: " + e.getMessage());
        }
    }

    /**
     * 验证Suite回调（GET请求）
     * 企业微信服务器验证回调接口配置
     */
    @GetMapping("/callback")
    public ResponseResult<Map<String, Object>> verifySuiteCallback(
            @RequestParam String msg_signature,
            @RequestParam String timestamp,
            @RequestParam String nonce,
            @RequestParam String echostr,
            HttpServletRequest request) {

        try {
            log.info("Suite回调验证: timestamp={}, nonce={}", timestamp, nonce);

            // 检查是否为企业微信验证请求
            if (isWechatVerificationRequest(msg_signature, timestamp, nonce, echostr)) {
                // Spring requires all four parameters, so this method runs only when each is
                // present; the check here additionally rejects values that are blank, such as
                // echostr="%20".
                return handleWechatVerification(msg_signature, timestamp, nonce, echostr, request);
            }

            // 默认处理：直接返回echostr
            Map<String, Object> result = new HashMap<>();
            // Reached only when some parameter was present but blank: echostr is echoed back
            // inside the JSON wrapper with no signature verification, unlike the plain-text reply
            // of the verified path.
            result.put("echostr", echostr);
            result.put("status", "success");

            return ResponseResult.success("验证成功", result);

        } catch (Exception e) {
            log.error("验证Suite回调失败", e);
            return ResponseResult.serverError("验证Suite回调失败: " + e.getMessage());
        }
    }

    // ================ 配置管理相关接口 ================

    /**
     * 获取Suite配置信息
     *
     * @param suiteId Suite ID
     * @return Suite配置信息
     */
    @GetMapping("/config/{suiteId}")
    public ResponseResult<SuiteConfig> getSuiteConfig(@PathVariable String suiteId) {
        try {
            log.info("获取Suite配置: suiteId={}", suiteId);

            // A null config is the not-found signal and is turned into a ResponseResult carrying
            // code 404.
            SuiteConfig config = suiteService.getSuiteConfig(suiteId);
            if (config != null) {
                return ResponseResult.success("获取成功", config);
            } else {
                return ResponseResult.error(404, "Suite配置不存在");
            }

        } catch (Exception e) {
            log.error("获取Suite配置异常: suiteId={}", suiteId, e);
            return ResponseResult.serverError("获取Suite配置失败: " + e.getMessage());
        }
    }

    // ================ Token管理相关接口 ================

    /**
     * 获取Suite Access Token
     *
     * @param suiteId       Suite ID
     * @param forceRefresh  是否强制刷新
     * @return Token信息
     */
    @GetMapping("/token/{suiteId}")
    public ResponseResult<Map<String, Object>> getSuiteAccessToken(
            @PathVariable String suiteId,
            @RequestParam(defaultValue = "false") boolean forceRefresh) {

        try {
            log.info("获取Suite Access Token: suiteId={}, forceRefresh={}", suiteId, forceRefresh);

            // forceRefresh is false when the query parameter is absent; whether a cached token is
            // reused is up to the service.
            String suiteAccessToken = suiteService.getSuiteAccessToken(suiteId, forceRefresh);

            Map<String, Object> result = new HashMap<>();
            result.put("suiteAccessToken", suiteAccessToken);
            // hasToken is only a null check, so an empty-string token still reports true.
            result.put("hasToken", suiteAccessToken != null);

            return ResponseResult.success("获取成功", result);

        } catch (Exception e) {
            log.error("获取Suite Access Token异常: suiteId={}", suiteId, e);
            return ResponseResult.serverError("获取Suite Access Token失败: " + e.getMessage());
        }
    }

    // ================ 授权企业管理相关接口 ================

    /**
     * 获取授权企业列表
     *
     * @param suiteId Suite ID
     * @return 授权企业列表
     */
    @GetMapping("/corps/{suiteId}")
    public ResponseResult<List<SuiteAuthorizedCorp>> getAuthorizedCorpList(@PathVariable String suiteId) {
        try {
            log.info("获取授权企业列表: suiteId={}", suiteId);

            // Returned as given by the service; unlike the single-corp lookup below, no 404 is
            // produced when nothing matches.
            List<SuiteAuthorizedCorp> corpList = suiteService.getAuthorizedCorpList(suiteId);
            return ResponseResult.success("获取成功", corpList);

        } catch (Exception e) {
            log.error("获取授权企业列表异常: suiteId={}", suiteId, e);
            return ResponseResult.serverError("获取授权企业列表失败: " + e.getMessage());
        }
    }

    /**
     * 根据医院ID获取授权企业列表
     *
     * @param hospitalId 医院ID
     * @return 授权企业列表
     */
    @GetMapping("/corps/hospital/{hospitalId}")
    public ResponseResult<List<SuiteAuthorizedCorp>> getAuthorizedCorpListByHospitalId(@PathVariable String hospitalId) {
        try {
            log.info("根据医院ID获取授权企业列表: hospitalId={}", hospitalId);

            // Same contract as the suite-based list: the service result is wrapped without
            // filtering or a not-found case.
            List<SuiteAuthorizedCorp> corpList = suiteService.getAuthorizedCorpListByHospitalId(hospitalId);
            return ResponseResult.success("获取成功", corpList);

        } catch (Exception e) {
            log.error("根据医院ID获取授权企业列表异常: hospitalId={}", hospitalId, e);
            return ResponseResult.serverError("获取授权企业列表失败: " + e.getMessage());
        }
    }

    /**
     * 根据应用编码获取授权企业列表
     *
     * @param appcode 应用编码
     * @return 授权企业列表
     */
    @GetMapping("/corps/appcode/{appcode}")
    public ResponseResult<List<SuiteAuthorizedCorp>> getAuthorizedCorpListByAppcode(@PathVariable String appcode) {
        try {
            log.info("根据应用编码获取授权企业列表: appcode={}", appcode);

            // Same pass-through pattern; only an exception turns this into an error.
            List<SuiteAuthorizedCorp> corpList = suiteService.getAuthorizedCorpListByAppcode(appcode);
            return ResponseResult.success("获取成功", corpList);

        } catch (Exception e) {
            log.error("根据应用编码获取授权企业列表异常: appcode={}", appcode, e);
            return ResponseResult.serverError("获取授权企业列表失败: " + e.getMessage());
        }
    }

    /**
     * 根据医院ID和应用编码获取授权企业列表
     *
     * @param hospitalId 医院ID
     * @param appcode    应用编码
     * @return 授权企业列表
     */
    @GetMapping("/corps/hospital/{hospitalId}/appcode/{appcode}")
    public ResponseResult<List<SuiteAuthorizedCorp>> getAuthorizedCorpListByHospitalIdAndAppcode(
            @PathVariable String hospitalId,
            @PathVariable String appcode) {
        try {
            log.info("根据医院ID和应用编码获取授权企业列表: hospitalId={}, appcode={}", hospitalId, appcode);

            // Both values come from required path segments of the route, so neither reaches this
            // call as null.
            List<SuiteAuthorizedCorp> corpList = suiteService.getAuthorizedCorpListByHospitalIdAndAppcode(hospitalId, appcode);
            return ResponseResult.success("获取成功", corpList);

        } catch (Exception e) {
            log.error("根据医院ID和应用编码获取授权企业列表异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return ResponseResult.serverError("获取授权企业列表失败: " + e.getMessage());
        }
    }

    /**
     * 根据Suite ID、医院ID和应用编码获取授权企业
     *
     * @param suiteId    Suite ID
     * @param hospitalId 医院ID
     * @param appcode    应用编码
     * @return 授权企业信息
     */
    @GetMapping("/corps/{suiteId}/hospital/{hospitalId}/appcode/{appcode}")
    public ResponseResult<SuiteAuthorizedCorp> getAuthorizedCorpBySuiteIdAndHospitalIdAndAppcode(
            @PathVariable String suiteId,
            @PathVariable String hospitalId,
            @PathVariable String appcode) {
        try {
            log.info("根据Suite ID、医院ID和应用编码获取授权企业: suiteId={}, hospitalId={}, appcode={}",
                    suiteId, hospitalId, appcode);

            // Unlike the list endpoints, a null result here is turned into a 404 result.
            SuiteAuthorizedCorp corp = suiteService.getAuthorizedCorpBySuiteIdAndHospitalIdAndAppcode(suiteId, hospitalId, appcode);
            if (corp != null) {
                return ResponseResult.success("获取成功", corp);
            } else {
                return ResponseResult.error(404, "未找到对应的授权企业");
            }

        } catch (Exception e) {
            log.error("根据Suite ID、医院ID和应用编码获取授权企业异常: suiteId={}, hospitalId={}, appcode={}", 
                    suiteId, hospitalId, appcode, e);
            return ResponseResult.serverError("获取授权企业失败: " + e.getMessage());
        }
    }

    /**
     * 更新授权企业的医院ID和应用编码
     *
     * @param corpId     授权方企业ID
     * @param hospitalId 医院ID
     * @param appcode    应用编码
     * @param suiteId    Suite ID（可选，不传时用默认套件）
     * @return 更新结果
     */
    @PutMapping("/corps/{corpId}/hospital-appcode")
    public ResponseResult<String> updateCorpHospitalAndAppcode(
            @PathVariable String corpId,
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam(required = false) String suiteId) {
        try {
            log.info("更新授权企业的医院ID和应用编码: corpId={}, hospitalId={}, appcode={}, suiteId={}",
                    corpId, hospitalId, appcode, suiteId);

            // 如果没有传suiteId，查询默认套件的授权企业后匹配corpId（新的医院ID和应用编码还查不到该企业）
            SuiteAuthorizedCorp corp;
            // isNotEmpty means an empty suiteId= parameter also takes the default-suite path,
            // while a whitespace-only suiteId is passed to the service as is.
            if (StringUtils.isNotEmpty(suiteId)) {
                corp = suiteService.getAuthorizedCorp(suiteId, corpId);
            } else {
                List<SuiteAuthorizedCorp> corpList = suiteService.getAuthorizedCorpList(defaultSuiteId);
                // Linear scan of every corp under the default suite; corpId matching is exact and
                // case-sensitive, and if two entries share the corpId the first in list order
                // wins.
                corp = corpList.stream()
                        .filter(c -> corpId.equals(c.getCorpId()))
                        .findFirst()
                        .orElse(null);
            }

            if (corp == null) {
                return ResponseResult.error(404, "未找到对应的授权企业");
            }

            // 更新医院ID和应用编码
            corp.setHospitalId(hospitalId);
            corp.setAppcode(appcode);
            corp.setUpdateBy("system"); // 设置更新人

            // The returned count is read as rows affected: any positive value is success, zero or
            // less becomes a 500 result.
            int result = suiteService.updateAuthorizedCorp(corp);
            if (result > 0) {
                return ResponseResult.success("更新成功");
            } else {
                return ResponseResult.error(500, "更新失败");
            }

        } catch (Exception e) {
            log.error("更新授权企业的医院ID和应用编码异常: corpId={}, hospitalId={}, appcode={}", 
                    corpId, hospitalId, appcode, e);
            return ResponseResult.serverError("更新失败: " + e.getMessage());
        }
    }

    /**
     * 获取授权企业信息
     *
     * @param suiteId      Suite ID
     * @param authCorpId   授权方企业ID
     * @return 企业信息
     */
    @GetMapping("/corps/{suiteId}/{authCorpId}")
    public ResponseResult<Map<String, Object>> getCorpInfo(
            @PathVariable String suiteId,
            @PathVariable String authCorpId) {

        try {
            log.info("获取企业信息: suiteId={}, authCorpId={}", suiteId, authCorpId);

            // Passed through without a null check, so a corp that does not exist surfaces however
            // the service reports it.
            Map<String, Object> corpInfo = suiteService.getCorpInfo(suiteId, authCorpId);
            return ResponseResult.success("获取成功", corpInfo);

        } catch (Exception e) {
            log.error("获取企业信息异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return ResponseResult.serverError("获取企业信息失败: " + e.getMessage());
        }
    }

    /**
     * 同步企业信息
     *
     * @param suiteId      Suite ID
     * @param authCorpId   授权方企业ID
     * @return 同步结果
     */
    @PostMapping("/corps/{suiteId}/{authCorpId}/sync")
    public ResponseResult<Map<String, Object>> syncCorpInfo(
            @PathVariable String suiteId,
            @PathVariable String authCorpId) {

        try {
            log.info("同步企业信息: suiteId={}, authCorpId={}", suiteId, authCorpId);

            // No success flag is read here, unlike refreshPermanentCode; only an exception turns
            // this into an error.
            Map<String, Object> syncResult = suiteService.syncCorpInfo(suiteId, authCorpId);
            return ResponseResult.success("同步完成", syncResult);

        } catch (Exception e) {
            log.error("同步企业信息异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return ResponseResult.serverError("同步企业信息失败: " + e.getMessage());
        }
    }

    /**
     * 获取企业访问令牌
     *
     * @param suiteId      Suite ID
     * @param authCorpId   授权方企业ID
     * @param forceRefresh 是否强制刷新
     * @return Token信息
     */
    @GetMapping("/corps/{suiteId}/{authCorpId}/token")
    public ResponseResult<Map<String, Object>> getCorpAccessToken(
            @PathVariable String suiteId,
            @PathVariable String authCorpId,
            @RequestParam(defaultValue = "false") boolean forceRefresh) {

        try {
            log.info("获取企业访问令牌: suiteId={}, authCorpId={}, forceRefresh={}", suiteId, authCorpId, forceRefresh);

            // Same shape as the suite token endpoint: forceRefresh defaults to false and hasToken
            // reflects only whether the token is null.
            String accessToken = suiteService.getCorpAccessToken(suiteId, authCorpId, forceRefresh);

            Map<String, Object> result = new HashMap<>();
            result.put("accessToken", accessToken);
            result.put("hasToken", accessToken != null);

            return ResponseResult.success("获取成功", result);

        } catch (Exception e) {
            log.error("获取企业访问令牌异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return ResponseResult.serverError("获取企业访问令牌失败: " + e.getMessage());
        }
    }

    /**
     * 取消企业授权
     *
     * @param suiteId      Suite ID
     * @param authCorpId   授权方企业ID
     * @return 取消结果
     */
    @PostMapping("/corps/{suiteId}/{authCorpId}/cancel")
    public ResponseResult<String> cancelCorpAuth(
            @PathVariable String suiteId,
            @PathVariable String authCorpId) {

        try {
            log.info("取消企业授权: suiteId={}, authCorpId={}", suiteId, authCorpId);

            // Any positive count means cancelled; zero or less becomes a 400 result, not a 404.
            int result = suiteService.cancelCorpAuth(suiteId, authCorpId);
            if (result > 0) {
                return ResponseResult.success("取消授权成功");
            } else {
                return ResponseResult.error(400, "取消授权失败");
            }

        } catch (Exception e) {
            log.error("取消企业授权异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return ResponseResult.serverError("取消企业授权失败: " + e.getMessage());
        }
    }

    /**
     * 刷新永久授权码
     *
     * @param suiteId      Suite ID
     * @param authCorpId   授权方企业ID
     * @param authCode     临时授权码（可选）
     * @return 刷新结果
     */
    @PostMapping("/corps/{suiteId}/{authCorpId}/refresh")
    public ResponseResult<Map<String, Object>> refreshPermanentCode(
            @PathVariable String suiteId,
            @PathVariable String authCorpId,
            @RequestParam(required = false) String authCode) {

        try {
            log.info("刷新永久授权码: suiteId={}, authCorpId={}", suiteId, authCorpId);

            Map<String, Object> result;
            // A non-empty authCode selects the three-argument overload that takes the temporary
            // code; otherwise the two-argument overload runs.
            if (StringUtils.isNotEmpty(authCode)) {
                result = suiteService.refreshPermanentCode(suiteId, authCorpId, authCode);
            } else {
                result = suiteService.refreshPermanentCode(suiteId, authCorpId);
            }

            // The flag defaults to false when the key is absent, so a result without "success" is
            // a failure whose 400 message is whatever "message" holds, possibly null; a
            // non-Boolean "success" fails the cast and ends in the catch.
            if ((Boolean) result.getOrDefault("success", false)) {
                return ResponseResult.success("永久授权码刷新成功", result);
            } else {
                return ResponseResult.error(400, (String) result.get("message"));
            }

        } catch (Exception e) {
            log.error("刷新永久授权码异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return ResponseResult.serverError("刷新永久授权码失败: " + e.getMessage());
        }
    }

    /**
     * 批量保存Suite Ticket
     *
     * @param suiteTickets Suite Ticket数据
     * @return 保存结果
     */
    @PostMapping("/tickets/batch")
    public ResponseResult<String> batchSaveSuiteTickets(@RequestBody Map<String, String> suiteTickets) {
        try {
            // The body is required, so Spring rejects an absent one before this runs; an empty map
            // logs count=0 and still calls the service.
            log.info("批量保存Suite Ticket: count={}", suiteTickets.size());

            suiteService.batchSaveSuiteTickets(suiteTickets);
            return ResponseResult.success("批量保存Suite Ticket成功");

        } catch (Exception e) {
            log.error("批量保存Suite Ticket异常", e);
            return ResponseResult.serverError("批量保存Suite Ticket失败: " + e.getMessage());
        }
    }

    /**
     * 保存永久授权码
     *
     * @param suiteId       Suite ID
     * @param authCorpId    授权方企业ID
     * @param permanentCode 永久授权码
     * @param authInfo      授权信息（可选）
     * @return 保存结果
     */
    @PostMapping("/permanent-code/{suiteId}/{authCorpId}")
    public ResponseResult<Map<String, Object>> savePermanentCode(
            @PathVariable String suiteId,
            @PathVariable String authCorpId,
            @RequestParam String permanentCode,
            @RequestBody(required = false) Map<String, Object> authInfo) {

        try {
            log.info("保存永久授权码: suiteId={}, authCorpId={}", suiteId, authCorpId);

            // authInfo is null when the request has no body, since the body is optional, and the
            // service receives that null.
            Map<String, Object> result = suiteService.savePermanentCode(suiteId, authCorpId, permanentCode, authInfo);

            // Same success-flag handling as refreshPermanentCode: an absent flag means failure
            // with a 400 result.
            if ((Boolean) result.getOrDefault("success", false)) {
                return ResponseResult.success("永久授权码保存成功", result);
            } else {
                return ResponseResult.error(400, (String) result.get("message"));
            }

        } catch (Exception e) {
            log.error("保存永久授权码异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return ResponseResult.serverError("保存永久授权码失败: " + e.getMessage());
        }
    }

    /**
     * 批量更新永久授权码
     *
     * @param corpUpdates 企业更新数据
     * @return 批量更新结果
     */
    @PostMapping("/permanent-codes/batch")
    public ResponseResult<Map<String, Object>> batchUpdatePermanentCodes(
            @RequestBody Map<String, Map<String, Object>> corpUpdates) {

        try {
            log.info("批量更新永久授权码: count={}", corpUpdates.size());

            // This endpoint reports success whenever the service call returns, without reading the
            // per-corp outcome held in the map.
            Map<String, Object> result = suiteService.batchUpdatePermanentCodes(corpUpdates);
            return ResponseResult.success("批量更新完成", result);

        } catch (Exception e) {
            log.error("批量更新永久授权码异常", e);
            return ResponseResult.serverError("批量更新永久授权码失败: " + e.getMessage());
        }
    }

    /**
     * 验证永久授权码
     *
     * @param suiteId       Suite ID
     * @param authCorpId    授权方企业ID
     * @param permanentCode 永久授权码（可选，不传则从数据库获取）
     * @return 验证结果
     */
    @GetMapping("/permanent-code/{suiteId}/{authCorpId}/validate")
    public ResponseResult<Map<String, Object>> validatePermanentCode(
            @PathVariable String suiteId,
            @PathVariable String authCorpId,
            @RequestParam(required = false) String permanentCode) {

        try {
            log.info("验证永久授权码: suiteId={}, authCorpId={}", suiteId, authCorpId);

            // 如果没有传入permanentCode，从数据库获取
            if (StringUtils.isEmpty(permanentCode)) {
                // Consulted only when no code was supplied; a corp that is not found stops with a
                // 404 before validation.
                SuiteAuthorizedCorp corp = suiteService.getAuthorizedCorp(suiteId, authCorpId);
                if (corp == null) {
                    return ResponseResult.error(404, "授权企业信息不存在");
                }
                // The stored code may itself be null or empty and is passed on unchanged, so a
                // corp row without a code leads to validating null.
                permanentCode = corp.getPermanentCode();
            }

            Map<String, Object> result = suiteService.validatePermanentCode(suiteId, authCorpId, permanentCode);
            return ResponseResult.success("验证完成", result);

        } catch (Exception e) {
            log.error("验证永久授权码异常: suiteId={}, authCorpId={}", suiteId, authCorpId, e);
            return ResponseResult.serverError("验证永久授权码失败: " + e.getMessage());
        }
    }

    /**
     * 手动触发Suite状态同步
     *
     * @param suiteId Suite ID
     * @return 同步结果
     */
    @PostMapping("/status/{suiteId}/sync")
    public ResponseResult<Map<String, Object>> syncSuiteStatus(@PathVariable String suiteId) {
        try {
            log.info("同步Suite状态: suiteId={}", suiteId);

            // Same result-map contract as the other flagged calls, but a false flag maps to a 500
            // result instead of 400.
            Map<String, Object> result = suiteService.syncTicketAndPermanentCodeStatus(suiteId);

            if ((Boolean) result.getOrDefault("success", false)) {
                return ResponseResult.success("状态同步完成", result);
            } else {
                return ResponseResult.error(500, (String) result.get("message"));
            }

        } catch (Exception e) {
            log.error("同步Suite状态异常: suiteId={}", suiteId, e);
            return ResponseResult.serverError("同步Suite状态失败: " + e.getMessage());
        }
    }

    /**
     * 获取Suite健康状态
     *
     * @param suiteId Suite ID
     * @return 健康状态信息
     */
    @GetMapping("/health/{suiteId}")
    public ResponseResult<Map<String, Object>> getSuiteHealth(@PathVariable String suiteId) {
        try {
            log.info("获取Suite健康状态: suiteId={}", suiteId);

            // 同步状态检查获取健康状态
            Map<String, Object> result = suiteService.syncTicketAndPermanentCodeStatus(suiteId);

            // Runs the full sync and keeps only health fields: six keys are copied and syncTime is
            // renamed checkTime; any key the service omits becomes null, and the success flag is
            // never checked.
            Map<String, Object> healthInfo = new HashMap<>();
            healthInfo.put("suiteId", suiteId);
            healthInfo.put("overallHealthy", result.get("overallHealthy"));
            healthInfo.put("suiteTicketStatus", result.get("suiteTicketStatus"));
            healthInfo.put("suiteAccessTokenStatus", result.get("suiteAccessTokenStatus"));
            healthInfo.put("permanentCodeStatus", result.get("permanentCodeStatus"));
            healthInfo.put("healthIssues", result.get("healthIssues"));
            healthInfo.put("checkTime", result.get("syncTime"));

            return ResponseResult.success("健康状态获取成功", healthInfo);

        } catch (Exception e) {
            log.error("获取Suite健康状态异常: suiteId={}", suiteId, e);
            return ResponseResult.serverError("获取Suite健康状态失败: " + e.getMessage());
        }
    }

    // ================ 私有辅助方法 ================

    /**
     * 判断是否为企业微信验证请求
     */
    private boolean isWechatVerificationRequest(String msgSignature, String timestamp, String nonce, String echostr) {
        // isNoneBlank requires every argument to be non-null, non-empty and not only whitespace; a
        // single blank value, such as nonce="", makes this false.
        return StringUtils.isNoneBlank(msgSignature, timestamp, nonce, echostr);
    }

    /**
     * 处理企业微信URL验证
     */
    private ResponseResult<Map<String, Object>> handleWechatVerification(String msgSignature, String timestamp,
                                                                         String nonce, String echostr, HttpServletRequest request) throws IOException {

        // 使用固定的token和encodingAESKey
        String verificationResult = wechatWorkCallbackService.verifyTemplateCallback(
                msgSignature, timestamp, nonce, echostr, callbackToken, encodingAesKey);

        // Any non-empty string from the service is success; null or empty is treated as failure.
        if (StringUtils.isNotEmpty(verificationResult)) {
            // 成功：直接返回纯文本格式（企业微信URL验证标准格式）
            log.info("企业微信URL验证成功");

            // 直接输出到HTTP响应，避免ResponseResult包装
            writeDirectResponse(verificationResult);
            // Null is returned because the reply body is already written; callers return it
            // unchanged, so Spring has no wrapped result to serialize.
            return null;

        } else {
            // 失败：返回错误响应
            log.error("企业微信URL验证失败");
            return ResponseResult.paramError("URL验证失败");
        }
    }

    /**
     * 处理授权回调的核心逻辑
     */
    private ResponseResult<Map<String, Object>> handleAuthorizationCallback(String authCode, String state,
                                                                            String expiresIn, HttpServletRequest request) throws IOException {

        // 如果POST请求但GET参数为空，尝试从请求体提取auth_code
        if (StringUtils.isEmpty(authCode) && POST_METHOD.equalsIgnoreCase(request.getMethod())) {
            // Tried only for POST when no auth_code came from the query or a JSON body; given the
            // helper's null result, such a POST still fails the next check.
            authCode = extractAuthCodeFromRequestBody(request);
        }

        // 基本参数校验
        if (StringUtils.isEmpty(authCode)) {
            return ResponseResult.paramError("缺少必需的参数: auth_code");
        }

        // 回调校验
        Map<String, Object> validationResult = suiteService.validateAuthCallback(authCode, state, expiresIn);
        // validateAuthCallback must run before handleAuthCallback so a rejected code is never
        // processed; a result without a "valid" key unboxes null and throws, which the caller's
        // catch reports as a server error.
        if (!(Boolean) validationResult.get("valid")) {
            return ResponseResult.paramError("授权回调校验失败: " + validationResult.get("message"));
        }

        // 处理授权回调
        Map<String, Object> result = suiteService.handleAuthCallback(authCode, state);
        // handleAuthCallback receives only code and state; expiresIn is used by the validation
        // step alone.
        return ResponseResult.success("授权处理成功", result);
    }

    /**
     * 读取请求体并记录日志，目前不解析出auth_code，始终返回null
     */
    private String extractAuthCodeFromRequestBody(HttpServletRequest request) {
        try {
            // The reader is drained line by line and rejoined with "\n", so line breaks come out
            // as "\n"; any read failure is logged as a warning and swallowed.
            String body = request.getReader().lines().collect(Collectors.joining("\n"));
            if (StringUtils.isNotEmpty(body)) {
                log.info("从请求体中读取参数: {}", body);
            }
        } catch (Exception e) {
            log.warn("读取请求体失败", e);
        }
        return null;
    }

    /**
     * 直接写入HTTP响应，避免Spring框架包装
     */
    private void writeDirectResponse(String content) throws IOException {
        // Fetches the response bound to the current request thread; currentRequestAttributes
        // throws if no request is bound, and a null response means nothing is written while the
        // caller still returns null.
        HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
        if (response != null) {
            // Content type is set before getWriter so the writer uses UTF-8; the flush commits the
            // response so the plain text reaches the client as the whole body.
            response.setContentType(CONTENT_TYPE_PLAIN);
            response.getWriter().write(content);
            response.getWriter().flush();
        }
    }
}
