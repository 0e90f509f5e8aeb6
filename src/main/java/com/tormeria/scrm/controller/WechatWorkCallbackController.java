/*
 * Exposes the WeChat Work callback endpoints and a few management endpoints, and hands all
 * signature checking, decryption and business work to WechatWorkCallbackService. Three route
 * families come in GET/POST pairs: the GET verifies a callback URL and echoes back the decrypted
 * echostr, and the POST handles a pushed event. The per-hospital and external-contact routes pass
 * hospitalId and appcode so the service can pick that tenant's credentials. The template routes
 * instead pass the injected templateToken and templateEncodingAesKey. The remaining endpoints wrap
 * the service's result maps in ResponseResult, using the map's "success" flag to choose between a
 * success and a server-error result.
 */
package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.vo.ResponseResult;
import com.tormeria.scrm.service.WechatWorkCallbackService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信回调验证 Controller
 */
@Slf4j
@RestController
@RequestMapping("/api/scrm/wechat-work/callback")
@RequiredArgsConstructor
public class WechatWorkCallbackController {

    /**
     * The only collaborator, injected through the Lombok-generated constructor; this controller
     * does no cryptography of its own.
     */
    private final WechatWorkCallbackService wechatWorkCallbackService;

    /**
     * Read from wechat.work.template-token, falling back to the literal default when the property
     * is absent; used only by the two template-callback endpoints, which pass it to the service on
     * every call.
     */
    @Value("${wechat.work.template-token:YOUR_TEMPLATE_TOKEN}")
    private String templateToken;
    /**
     * Read from wechat.work.template-encoding-aes-key with a literal fallback; like templateToken,
     * it is used only by the template-callback endpoints.
     */
    @Value("${wechat.work.template-encoding-aes-key:YOUR_TEMPLATE_ENCODING_AES_KEY}")
    private String templateEncodingAesKey;

    /**
     * 企业微信回调验证（GET请求）
     * 企业微信推送配置时验证URL有效性的接口
     * 
     * @param msg_signature 企业微信加密签名
     * @param timestamp     时间戳
     * @param nonce         随机数
     * @param echostr       随机字符串
     * @param hospitalId    医院ID
     * @param appcode       应用标识
     * @param response      HTTP响应
     * @return String
     */
    @GetMapping(value = "/{hospitalId}/{appcode}", produces = "text/plain;charset=UTF-8")
    public String verifyCallback(
            @RequestParam("msg_signature") String msg_signature,
            @RequestParam("timestamp") String timestamp,
            @RequestParam("nonce") String nonce,
            @RequestParam("echostr") String echostr,
            @PathVariable String hospitalId,
            @PathVariable String appcode,
            HttpServletResponse response) {
        // Any exception from the service becomes HTTP 500 with the plain-text body "验证异常", so the
        // caller gets a short text reply rather than Spring's default error handling.
        try {
            log.info("企业微信回调验证: hospitalId={}, appcode={}", hospitalId, appcode);

            // 设置响应编码
            response.setContentType("text/plain;charset=UTF-8");
            // Set explicitly, in addition to the produces attribute, so the Chinese failure
            // strings are written as UTF-8.
            response.setCharacterEncoding("UTF-8");

            // 验证并解密echostr
            String result = wechatWorkCallbackService.verifyCallback(
                    msg_signature, timestamp, nonce, echostr, hospitalId, appcode);

            // A null from the service means verification or decryption failed; a non-null value is
            // the decrypted echostr, which is returned as the whole body with nothing added.
            if (result != null) {
                log.info("回调验证成功");
                return result;
            } else {
                log.error("回调验证失败");
                // A failed verification is reported as 400, which is separate from the 500 used
                // for exceptions.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return "验证失败";
            }
        } catch (Exception e) {
            log.error("企业微信回调验证异常: {}", e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return "验证异常";
        }
    }

    /**
     * 企业微信回调处理（POST请求）
     * 处理企业微信推送的事件
     * 
     * @param msg_signature 企业微信加密签名
     * @param timestamp     时间戳
     * @param nonce         随机数
     * @param hospitalId    医院ID
     * @param appcode       应用标识
     * @param request       HTTP请求
     * @param response      HTTP响应
     * @return String
     */
    @PostMapping("/{hospitalId}/{appcode}")
    public String handleCallback(
            @RequestParam("msg_signature") String msg_signature,
            @RequestParam("timestamp") String timestamp,
            @RequestParam("nonce") String nonce,
            @PathVariable String hospitalId,
            @PathVariable String appcode,
            HttpServletRequest request,
            HttpServletResponse response) {
        // Unlike the GET handler, this one never changes the HTTP status, so even an exception
        // still produces a 200 response whose body is "error".
        try {
            log.info("企业微信事件回调: hospitalId={}, appcode={}", hospitalId, appcode);

            // 处理回调事件
            String result = wechatWorkCallbackService.handleCallback(
                    msg_signature, timestamp, nonce, hospitalId, appcode, request);

            // A null result is replaced by "success" so the body is never empty; for example, if
            // the service handles an event and returns null, the reply is "success".
            return result != null ? result : "success";
        } catch (Exception e) {
            log.error("企业微信事件回调处理异常: {}", e.getMessage(), e);
            return "error";
        }
    }

    /**
     * 企业微信外部联系人回调验证（GET请求）
     * 用于验证外部联系人相关事件回调
     * 
     * @param msg_signature 企业微信加密签名
     * @param timestamp     时间戳
     * @param nonce         随机数
     * @param echostr       随机字符串
     * @param hospitalId    医院ID
     * @param appcode       应用标识
     * @param response      HTTP响应
     * @return String
     */
    @GetMapping(value = "/external-contact/{hospitalId}/{appcode}", produces = "text/plain;charset=UTF-8")
    public String verifyExternalContactCallback(
            @RequestParam("msg_signature") String msg_signature,
            @RequestParam("timestamp") String timestamp,
            @RequestParam("nonce") String nonce,
            @RequestParam("echostr") String echostr,
            @PathVariable String hospitalId,
            @PathVariable String appcode,
            HttpServletResponse response) {
        // Calls the same service method as verifyCallback, so the same per-hospital credentials
        // are used; only the path and the log text differ.
        try {
            log.info("外部联系人回调验证: hospitalId={}, appcode={}", hospitalId, appcode);

            // 设置响应编码
            response.setContentType("text/plain;charset=UTF-8");
            response.setCharacterEncoding("UTF-8");

            // 验证并解密echostr
            String result = wechatWorkCallbackService.verifyCallback(
                    msg_signature, timestamp, nonce, echostr, hospitalId, appcode);

            // The same null-means-failure contract applies, and the decrypted echostr is returned
            // unchanged.
            if (result != null) {
                log.info("外部联系人回调验证成功");
                return result;
            } else {
                log.error("外部联系人回调验证失败");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return "验证失败";
            }
        } catch (Exception e) {
            log.error("外部联系人回调验证异常: {}", e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return "验证异常";
        }
    }

    /**
     * 企业微信外部联系人回调处理（POST请求）
     * 处理外部联系人相关事件
     * 
     * @param msg_signature 企业微信加密签名
     * @param timestamp     时间戳
     * @param nonce         随机数
     * @param hospitalId    医院ID
     * @param appcode       应用标识
     * @param request       HTTP请求
     * @return String
     */
    @PostMapping("/external-contact/{hospitalId}/{appcode}")
    public String handleExternalContactCallback(
            @RequestParam("msg_signature") String msg_signature,
            @RequestParam("timestamp") String timestamp,
            @RequestParam("nonce") String nonce,
            @PathVariable String hospitalId,
            @PathVariable String appcode,
            HttpServletRequest request) {
        // This handler takes no HttpServletResponse, so the status is always the default and
        // failures show only in the body.
        try {
            log.info("外部联系人事件回调: hospitalId={}, appcode={}", hospitalId, appcode);

            // 处理外部联系人回调事件
            String result = wechatWorkCallbackService.handleExternalContactCallback(
                    msg_signature, timestamp, nonce, hospitalId, appcode, request);

            // As with the other POST handlers, null becomes "success" and exceptions become
            // "error".
            return result != null ? result : "success";
        } catch (Exception e) {
            log.error("外部联系人事件回调处理异常: {}", e.getMessage(), e);
            return "error";
        }
    }

    /**
     * 企业微信代开发模板回调验证（GET请求）
     * 用于验证代开发模板的回调配置
     * 
     * @param msg_signature 企业微信加密签名
     * @param timestamp     时间戳
     * @param nonce         随机数
     * @param echostr       随机字符串
     * @param response      HTTP响应
     * @return String
     */
    @GetMapping(value = "/template-callback", produces = "text/plain;charset=UTF-8")
    public String verifyTemplateCallback(
            @RequestParam("msg_signature") String msg_signature,
            @RequestParam("timestamp") String timestamp,
            @RequestParam("nonce") String nonce,
            @RequestParam("echostr") String echostr,
            HttpServletResponse response) {
        // The template routes have no path variables, so a single configured token and key pair
        // serves every request.
        try {
            log.info("代开发模板回调验证");

            // 设置响应编码
            response.setContentType("text/plain;charset=UTF-8");
            response.setCharacterEncoding("UTF-8");

            // 使用代开发模板固定的Token和EncodingAESKey进行验证
            // The template routes carry no hospitalId or appcode, so the token and key come from
            // the template settings rather than per-hospital settings.
            String result = wechatWorkCallbackService.verifyTemplateCallback(
                    msg_signature, timestamp, nonce, echostr, templateToken, templateEncodingAesKey);

            // A null result means the check against the template credentials failed, and the
            // status is set to 400.
            if (result != null) {
                log.info("代开发模板回调验证成功");
                return result;
            } else {
                log.error("代开发模板回调验证失败");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return "验证失败";
            }
        } catch (Exception e) {
            log.error("代开发模板回调验证异常: {}", e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return "验证异常";
        }
    }

    /**
     * 企业微信代开发模板回调处理（POST请求）
     * 处理代开发模板的事件回调
     * 
     * @param msg_signature 企业微信加密签名
     * @param timestamp     时间戳
     * @param nonce         随机数
     * @param request       HTTP请求
     * @param response      HTTP响应
     * @return String
     */
    @PostMapping("/template-callback")
    public String handleTemplateCallback(
            @RequestParam("msg_signature") String msg_signature,
            @RequestParam("timestamp") String timestamp,
            @RequestParam("nonce") String nonce,
            HttpServletRequest request,
            HttpServletResponse response) {
        // Any exception is logged and answered with "error", with no change to the status.
        try {
            log.info("代开发模板事件回调");

            // 使用代开发模板固定的Token和EncodingAESKey，处理代开发模板回调事件
            String result = wechatWorkCallbackService.handleTemplateCallback(
                    msg_signature, timestamp, nonce, templateToken, templateEncodingAesKey, request);

            // A null result from the service is replaced by "success".
            return result != null ? result : "success";
        } catch (Exception e) {
            log.error("代开发模板事件回调处理异常: {}", e.getMessage(), e);
            return "error";
        }
    }

    /**
     * 测试企业微信连接
     * 
     * @param hospitalId 医院ID
     * @param appcode    应用标识
     * @return ResponseResult<Map<String, Object>>
     */
    @PostMapping("/test-connection/{hospitalId}/{appcode}")
    public ResponseResult<Map<String, Object>> testConnection(
            @PathVariable String hospitalId,
            @PathVariable String appcode) {
        // The service's map must hold a Boolean under "success"; if that key is missing, unboxing
        // null throws, and the catch below turns it into a server error.
        try {
            Map<String, Object> result = wechatWorkCallbackService.testConnection(hospitalId, appcode);
            
            if ((Boolean) result.get("success")) {
                return ResponseResult.success("连接测试成功", result);
            } else {
                // On failure, only the map's "message" string is passed on, and the rest of the
                // map is discarded.
                return ResponseResult.<Map<String, Object>>serverError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("测试企业微信连接异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return ResponseResult.<Map<String, Object>>serverError("测试连接异常: " + e.getMessage());
        }
    }

    /**
     * 获取企业微信JS-SDK签名
     * 
     * @param params     包含url参数的Map
     * @param hospitalId 医院ID
     * @param appcode    应用标识
     * @return ResponseResult<Map<String, Object>>
     */
    @PostMapping("/js-sdk-signature/{hospitalId}/{appcode}")
    public ResponseResult<Map<String, Object>> getJsSdkSignature(
            @RequestBody Map<String, String> params,
            @PathVariable String hospitalId,
            @PathVariable String appcode) {
        // Only the "url" entry of the request body is read; any other keys are ignored.
        try {
            String url = params.get("url");
            // A missing or empty url is rejected as a parameter error before the service is
            // called; for example, {"url":""} returns paramError without touching the service.
            if (url == null || url.isEmpty()) {
                return ResponseResult.<Map<String, Object>>paramError("URL不能为空");
            }

            Map<String, Object> result = wechatWorkCallbackService.getJsSdkSignature(url, hospitalId, appcode);
            
            // This uses the same Boolean "success" contract as testConnection, and the whole map
            // becomes the payload on success.
            if ((Boolean) result.get("success")) {
                return ResponseResult.success("获取签名成功", result);
            } else {
                return ResponseResult.<Map<String, Object>>serverError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("获取JS-SDK签名异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return ResponseResult.<Map<String, Object>>serverError("获取签名异常: " + e.getMessage());
        }
    }

    /**
     * 手动同步企业微信数据
     * 
     * @param hospitalId 医院ID
     * @param appcode    应用标识
     * @param params     同步参数，syncType 默认为 all
     * @return ResponseResult<Map<String, Object>>
     */
    @PostMapping("/sync-data/{hospitalId}/{appcode}")
    public ResponseResult<Map<String, Object>> syncWechatData(
            @PathVariable String hospitalId,
            @PathVariable String appcode,
            @RequestBody Map<String, String> params) {
        try {
            // getOrDefault applies "all" only when the key is absent: {} gives "all", but
            // {"syncType":null} passes null to the service, because the key is present.
            String syncType = params.getOrDefault("syncType", "all");
            
            Map<String, Object> result = wechatWorkCallbackService.syncWechatData(hospitalId, appcode, syncType);
            
            if ((Boolean) result.get("success")) {
                return ResponseResult.success("同步成功", result);
            } else {
                return ResponseResult.<Map<String, Object>>serverError((String) result.get("message"));
            }
        } catch (Exception e) {
            // Logs the raw syncType entry from the body, which can be null even when "all" was
            // used.
            log.error("同步企业微信数据异常: hospitalId={}, appcode={}, syncType={}", 
                    hospitalId, appcode, params.get("syncType"), e);
            return ResponseResult.<Map<String, Object>>serverError("同步异常: " + e.getMessage());
        }
    }

    /**
     * 获取企业微信连接状态
     * 
     * @param hospitalId 医院ID
     * @param appcode    应用标识
     * @return ResponseResult<Map<String, Object>>
     */
    @GetMapping("/status/{hospitalId}/{appcode}")
    public ResponseResult<Map<String, Object>> getWechatStatus(
            @PathVariable String hospitalId,
            @PathVariable String appcode) {
        try {
            // The status map is returned as a success without any check of its contents; only an
            // exception produces the server-error result.
            Map<String, Object> status = wechatWorkCallbackService.getWechatStatus(hospitalId, appcode);
            return ResponseResult.success(status);
        } catch (Exception e) {
            log.error("获取企业微信状态异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return ResponseResult.<Map<String, Object>>serverError("获取状态异常: " + e.getMessage());
        }
    }
}
