package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.SuiteConfig;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 企业微信第三方服务商套件服务接口
 * 
 */
public interface SuiteService {

    /**
     * 获取服务商套件配置
     *
     * @param suiteId 套件ID
     * @return 套件配置
     */
    SuiteConfig getSuiteConfig(String suiteId);

    /**
     * 处理并保存套件ticket
     *
     * @param suiteId 套件ID
     * @param suiteTicket 套件ticket
     */
    void saveSuiteTicket(String suiteId, String suiteTicket);

    /**
     * 获取最新的套件ticket
     *
     * @param suiteId 套件ID
     * @return 套件ticket
     */
    String getLatestSuiteTicket(String suiteId);

    /**
     * 获取套件access_token
     *
     * @param suiteId 套件ID
     * @param forceRefresh 是否强制刷新
     * @return 套件access_token
     */
    String getSuiteAccessToken(String suiteId, boolean forceRefresh);

    /**
     * 获取企业永久授权码
     *
     * @param suiteId 套件ID
     * @param authCode 授权码
     * @return 企业授权信息
     */
    Map<String, Object> getCorpPermanentCode(String suiteId, String authCode);

    /**
     * 获取企业access_token
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @param forceRefresh 是否强制刷新
     * @return 企业access_token
     */
    String getCorpAccessToken(String suiteId, String corpId, boolean forceRefresh);

    /**
     * 保存已授权企业信息
     *
     * @param corp 已授权企业信息
     * @return 保存结果
     */
    int saveAuthorizedCorp(SuiteAuthorizedCorp corp);

    /**
     * 更新已授权企业信息
     *
     * @param corp 已授权企业信息
     * @return 更新结果
     */
    int updateAuthorizedCorp(SuiteAuthorizedCorp corp);

    /**
     * 获取已授权企业信息
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @return 已授权企业信息
     */
    SuiteAuthorizedCorp getAuthorizedCorp(String suiteId, String corpId);

    /**
     * 通过管理员用户ID获取已授权企业信息
     *
     * @param corpUserId 管理员用户ID
     * @return 已授权企业信息
     */
    SuiteAuthorizedCorp getAuthorizedCorpByCorpUserId(String corpUserId);

    /**
     * 获取套件下的所有已授权企业
     *
     * @param suiteId 套件ID
     * @return 已授权企业信息列表
     */
    List<SuiteAuthorizedCorp> getAuthorizedCorpList(String suiteId);

    /**
     * 通过医院ID查询已授权企业列表
     *
     * @param hospitalId 医院ID
     * @return 已授权企业信息列表
     */
    List<SuiteAuthorizedCorp> getAuthorizedCorpListByHospitalId(String hospitalId);

    /**
     * 通过应用编码查询已授权企业列表
     *
     * @param appcode 应用编码
     * @return 已授权企业信息列表
     */
    List<SuiteAuthorizedCorp> getAuthorizedCorpListByAppcode(String appcode);

    /**
     * 通过医院ID和应用编码查询已授权企业列表
     *
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 已授权企业信息列表
     */
    List<SuiteAuthorizedCorp> getAuthorizedCorpListByHospitalIdAndAppcode(String hospitalId, String appcode);

    /**
     * 通过套件ID、医院ID和应用编码查询已授权企业信息
     *
     * @param suiteId 套件ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 已授权企业信息
     */
    SuiteAuthorizedCorp getAuthorizedCorpBySuiteIdAndHospitalIdAndAppcode(String suiteId, String hospitalId, String appcode);

    /**
     * 通过企业ID、医院ID和应用编码查询已授权企业信息
     *
     * @param corpId 企业ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 已授权企业信息
     */
    SuiteAuthorizedCorp getAuthorizedCorpByCorpIdAndHospitalIdAndAppcode(String corpId, String hospitalId, String appcode);

    /**
     * 取消企业授权
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @return 取消结果
     */
    int cancelCorpAuth(String suiteId, String corpId);

    /**
     * 获取企业详细信息
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @return 企业详细信息
     */
    Map<String, Object> getCorpInfo(String suiteId, String corpId);

    /**
     * 同步企业授权信息
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @return 同步结果
     */
    Map<String, Object> syncCorpInfo(String suiteId, String corpId);

    /**
     * 记录授权操作日志
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @param operationType 操作类型
     * @param operationData 操作内容
     * @param operationResult 操作结果
     * @param errorMessage 错误信息
     */
    void logAuthOperation(String suiteId, String corpId, String operationType,
                         String operationData, String operationResult, String errorMessage);

    /**
     * 刷新永久授权码
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @param authCode 授权码
     * @return 刷新结果
     */
    Map<String, Object> refreshPermanentCode(String suiteId, String corpId, String authCode);

    /**
     * 刷新永久授权码
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @return 刷新结果
     */
    Map<String, Object> refreshPermanentCode(String suiteId, String corpId);

    /**
     * 验证永久授权码有效性
     *
     * @param suiteId 套件ID
     * @param corpId 企业ID
     * @param permanentCode 永久授权码
     * @return 验证结果
     */
    Map<String, Object> validatePermanentCode(String suiteId, String corpId, String permanentCode);

    /**
     * 生成授权链接
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param suiteId 套件ID
     * @return 授权链接信息
     */
    Map<String, Object> generateAuthUrl(String hospitalId, String appcode, String suiteId);
    
    /**
     * 处理授权回调
     * 
     * @param authCode 授权码
     * @param state 状态参数
     * @return 授权结果
     */
    Map<String, Object> handleAuthCallback(String authCode, String state);
    
    /**
     * 检查授权状态
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 授权状态
     */
    Map<String, Object> checkAuthStatus(String hospitalId, String appcode);
    
    /**
     * 验证授权回调
     * 
     * @param authCode 授权码
     * @param state 状态参数
     * @param expiresIn 有效期
     * @return 验证结果
     */
    Map<String, Object> validateAuthCallback(String authCode, String state, String expiresIn);
    
    /**
     * 验证企业微信回调URL
     * 
     * @param msgSignature 微信加密签名
     * @param timestamp 时间戳
     * @param nonce 随机字符串
     * @param echostr 随机字符串
     * @param request HTTP请求对象
     * @return 验证结果
     */
    String verifyWechatCallback(String msgSignature, String timestamp, String nonce, String echostr, HttpServletRequest request);

    /**
     * 批量保存或更新套件ticket
     *
     * @param suiteTickets key为suiteId，value为ticket
     */
    void batchSaveSuiteTickets(Map<String, String> suiteTickets);

    /**
     * 保存或更新永久授权码
     *
     * @param suiteId      第三方应用ID
     * @param authCorpId   授权企业ID
     * @param permanentCode 永久授权码
     * @param authInfo     授权信息
     * @return             操作结果
     */
    Map<String, Object> savePermanentCode(String suiteId, String authCorpId, String permanentCode, Map<String, Object> authInfo);

    /**
     * 批量更新永久授权码
     *
     * @param corpUpdates 企业（suiteId:authCorpId）与授权信息的映射
     * @return 操作结果
     */
    Map<String, Object> batchUpdatePermanentCodes(Map<String, Map<String, Object>> corpUpdates);

    /**
     * 同步套件ticket与永久授权码状态
     * 
     * @param suiteId 套件ID
     * @return 同步结果
     */
    Map<String, Object> syncTicketAndPermanentCodeStatus(String suiteId);
}
