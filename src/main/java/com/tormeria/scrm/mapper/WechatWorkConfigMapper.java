package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.WechatWorkConfig;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 企业微信配置Mapper接口
 */
@Mapper
public interface WechatWorkConfigMapper {

    /**
     * 创建企业微信配置
     */
    int insert(WechatWorkConfig wechatWorkConfig);

    /**
     * 更新企业微信配置
     */
    int update(WechatWorkConfig wechatWorkConfig);

    /**
     * 删除企业微信配置
     */
    int deleteById(Long id);

    /**
     * 批量删除企业微信配置
     */
    int deleteByIds(Long[] ids);

    /**
     * 根据ID查询企业微信配置
     */
    WechatWorkConfig selectById(Long id);

    /**
     * 根据医院ID和应用编码查询企业微信配置列表
     */
    List<WechatWorkConfig> selectByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId, @Param("appcode") String appcode);

    /**
     * 根据医院ID、应用编码和配置名称查询企业微信配置
     */
    WechatWorkConfig selectByHospitalIdAndAppcodeAndConfigName(@Param("hospitalId") String hospitalId,
                                                               @Param("appcode") String appcode,
                                                               @Param("configName") String configName);

    /**
     * 根据企业ID查询企业微信配置列表
     */
    List<WechatWorkConfig> selectByCorpId(@Param("corpId") String corpId);

    /**
     * 根据配置状态查询企业微信配置列表
     */
    List<WechatWorkConfig> selectByConfigStatus(@Param("configStatus") String configStatus);

    /**
     * 查询启用状态的企业微信配置列表
     */
    List<WechatWorkConfig> selectActiveConfigs();

    /**
     * 根据授权套件ID查询企业微信配置列表
     */
    List<WechatWorkConfig> selectBySuiteId(@Param("suiteId") String suiteId);

    /**
     * 根据授权企业ID查询企业微信配置列表
     */
    List<WechatWorkConfig> selectByAuthCorpId(@Param("authCorpId") String authCorpId);

    /**
     * 统计医院配置数量
     */
    int countByHospitalId(@Param("hospitalId") String hospitalId);

    /**
     * 更新企业微信访问令牌和过期时间
     */
    int updateAccessToken(@Param("id") Long id,
                         @Param("accessToken") String accessToken,
                         @Param("tokenExpireTime") LocalDateTime tokenExpireTime);

    /**
     * 更新企业微信最后同步时间
     */
    int updateSyncTime(@Param("id") Long id);

    /**
     * 更新企业微信连接测试结果
     */
    int updateTestResult(@Param("id") Long id, @Param("testResult") String testResult);
}
