package com.tormeria.scrm.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 企业微信回调服务接口
 * 
 */
public interface WechatWorkCallbackService {
    
    /**
     * 验证企业微信回调URL
     * 
     * @param msgSignature 签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param echostr 验证字符串
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 验证结果
     */
    String verifyCallback(String msgSignature, String timestamp, String nonce, String echostr, String hospitalId, String appcode);
    
    /**
     * 处理企业微信回调消息
     * 
     * @param msgSignature 签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param request HTTP请求对象
     * @return 处理结果
     */
    String handleCallback(String msgSignature, String timestamp, String nonce, String hospitalId, String appcode, HttpServletRequest request);
    
    /**
     * 处理客户相关回调
     * 
     * @param msgSignature 签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param request HTTP请求对象
     * @return 处理结果
     */
    String handleExternalContactCallback(String msgSignature, String timestamp, String nonce, String hospitalId, String appcode, HttpServletRequest request);
    
    /**
     * 测试企业微信连接
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 测试结果
     */
    Map<String, Object> testConnection(String hospitalId, String appcode);
    
    /**
     * 获取JS-SDK配置信息
     * 
     * @param url 当前页面URL
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return JS-SDK配置信息
     */
    Map<String, Object> getJsSdkSignature(String url, String hospitalId, String appcode);
    
    /**
     * 同步企业微信数据
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param dataType 数据类型
     * @return 同步结果
     */
    Map<String, Object> syncWechatData(String hospitalId, String appcode, String dataType);
    
    /**
     * 重置企业微信配置
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 重置结果
     */
    boolean resetWechatConfig(String hospitalId, String appcode);
    
    /**
     * 获取企业微信状态
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 状态信息
     */
    Map<String, Object> getWechatStatus(String hospitalId, String appcode);
    
    /**
     * 手动触发回调
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param params 回调参数
     * @return 处理结果
     */
    Map<String, Object> manualTriggerCallback(String hospitalId, String appcode, Map<String, Object> params);
    
    /**
     * 验证模板消息回调URL
     * 
     * @param msgSignature 签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param echostr 验证字符串
     * @param token 验证Token
     * @param encodingAESKey EncodingAESKey
     * @return 验证结果
     */
    String verifyTemplateCallback(String msgSignature, String timestamp, String nonce, String echostr, String token, String encodingAESKey);
    
    /**
     * 处理模板消息回调
     * 
     * @param msgSignature 签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param token 验证Token
     * @param encodingAESKey EncodingAESKey
     * @param request HTTP请求对象
     * @return 处理结果
     */
    String handleTemplateCallback(String msgSignature, String timestamp, String nonce, String token, String encodingAESKey, HttpServletRequest request);
    
    /**
     * 处理模板消息回调（传入请求体）
     * 
     * @param msgSignature 签名
     * @param timestamp 时间戳
     * @param nonce 随机数
     * @param token 验证Token
     * @param encodingAESKey EncodingAESKey
     * @param requestBody 请求体XML数据
     * @return 处理结果
     */
    String handleTemplateCallbackWithBody(String msgSignature, String timestamp, String nonce, String token, String encodingAESKey, String requestBody);
}
