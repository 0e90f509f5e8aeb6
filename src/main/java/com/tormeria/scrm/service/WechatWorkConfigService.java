package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.entity.WechatWorkConfig;

import java.util.List;
import java.util.Map;

/**
 * 企业微信配置Service接口
 *
 */
public interface WechatWorkConfigService {
    /**
     * 保存或更新企业微信配置
     * @param wechatWorkConfig 配置信息
     * @return 结果
     */
    int saveOrUpdateWechatWorkConfig(WechatWorkConfig wechatWorkConfig);


    /**
     * 保存企业微信配置
     *
     * @param config 配置信息
     * @return 结果
     */
    int saveWechatWorkConfig(WechatWorkConfig config);

    /**
     * 更新企业微信配置
     *
     * @param config 配置信息
     * @return 结果
     */
    int updateWechatWorkConfig(WechatWorkConfig config);

    /**
     * 删除企业微信配置
     *
     * @param id 配置ID
     * @return 结果
     */
    int deleteWechatWorkConfig(Long id);
    /**
     * 批量删除企业微信配置
     *
     * @param ids 配置ID策
     * @return 结果
     */
    int deleteWechatWorkConfigByIds(Long[] ids);

    /**
     * 根据ID查询企业微信配置
     *
     * @param id 配置ID
     * @return 配置信息
     */
    WechatWorkConfig getWechatWorkConfigById(Long id);

    /**
     * 根据医院ID和应用编码查询企业微信配置列表
     *
     * @param hospitalId 医院ID
     * @param appCode    应用编码
     * @return 配置列表
     */
    List<WechatWorkConfig> getWechatWorkConfigListByHospitalIdAndAppcode(String hospitalId, String appCode);

    /**
     * 根据状态查询企业微信配置列表
     *
     * @param status 状态
     * @return 配置列表
     */
    List<WechatWorkConfig> getWechatWorkConfigListByStatus(String status);

    /**
     * 查询所有激活状态的企业微信配置
     *
     * @return 配置列表
     */
    List<WechatWorkConfig> getActiveWechatWorkConfigs();

    /**
     * 统计医院企业微信配置数量
     *
     * @param hospitalId 医院ID
     * @return 配置数量
     */
    int countWechatWorkConfigByHospitalId(String hospitalId);

    /**
     * 测试企业微信配置
     *
     * @param config 配置信息
     * @return 测试结果
     */
    Map<String, Object> testWechatWorkConfig(WechatWorkConfig config);

    /**
     * 更新企业微信配置状态
     *
     * @param id     配置ID
     * @param status 状态
     * @param operator 操作人
     * @return 结果
     */
    int updateWechatWorkConfigStatus(Long id, String status, String operator);

    /**
     * 刷新AccessToken
     *
     * @param configId 配置ID
     * @return 刷新结果
     */
    Map<String, Object> refreshAccessToken(Long configId);

    /**
     * 同步企业微信配置
     *
     * @param configId 配置ID
     * @return 同步结果
     */
    Map<String, Object> syncWechatWorkConfig(Long configId);

    /**
     * 检查配置名称唯一性
     *
     * @param config 配置信息
     * @return 结果
     */
    boolean checkConfigNameUnique(WechatWorkConfig config);

    /**
     * 验证企业微信配置
     *
     * @param configId 配置ID
     * @return 验证结果
     */
    Map<String, Object> validateWechatWorkConfig(Long configId);

    /**
     * 获取AccessToken
     *
     * @param configId 配置ID
     * @param forceRefresh 是否强制刷新
     * @return AccessToken
     */
    String getAccessToken(Long configId, boolean forceRefresh);

    /**
     * 检查企业微信配置唯一性
     *
     * @param config 配置信息
     * @return 结果
     */
    boolean checkWechatWorkConfigUnique(WechatWorkConfig config);

    /**
     * 根据企业微信corpId查询配置
     *
     * @param corpId 企业微信corpId
     * @return 配置信息
     */
    WechatWorkConfig getWechatWorkConfigByCorpId(String corpId);

    /**
     * 根据企业微信corpId查询配置
     *
     * @param authCorpId 授权企业微信corpId
     * @return 配置信息
     */
    WechatWorkConfig getWechatWorkConfigByAuthCorpId(String authCorpId);

    /**
     * 获取当前有效配置
     *
     * @param hospitalId 医院ID
     * @param appCode    应用编码
     * @param corpId     授权企业ID
     * @return 有效配置
     */
    WechatWorkConfig getEffectiveWechatWorkConfig(String hospitalId, String appCode, String corpId);
}
