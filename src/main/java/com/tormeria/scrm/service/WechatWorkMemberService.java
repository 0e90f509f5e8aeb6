package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.vo.PageResponse;

import java.util.List;
import java.util.Map;

/**
 * 企业微信员工Service接口
 *
 */
public interface WechatWorkMemberService {

    // == 客户管理相关方法 ==

    /**
     * 分页查询客户列表
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param pageNum 页码
     * @param pageSize 页大小
     * @param name 客户名称
     * @param source 来源渠道
     * @param followUserId 跟进人企业微信用户ID
     * @return 客户分页列表
     */
    PageResponse<ExternalContactDTO> getCustomerList(String hospitalId, String appCode,
                                           Integer pageNum, Integer pageSize,
                                           String name, String source, String followUserId);

    /**
     * 根据ID查询客户详情
     *
     * @param customerId 客户ID
     * @param includeTags 是否包含标签信息
     * @return 客户信息
     */
    ExternalContactDTO getCustomerById(Long customerId, boolean includeTags);

    /**
     * 根据外部用户ID查询客户
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param externalUserId 企业微信外部用户ID
     * @return 客户信息
     */
    ExternalContactDTO getCustomerByWechatUserId(String hospitalId, String appCode, String externalUserId);

    /**
     * 根据跟进人查询客户列表
     *
     * @param followUserId 跟进人企业微信用户ID
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @return 客户列表
     */
    List<ExternalContactDTO> getCustomersByFollowUser(String followUserId, String hospitalId, String appCode);

    /**
     * 根据来源查询客户列表
     *
     * @param source 来源渠道
     * @param sourceId 来源ID（可选）
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @return 客户列表
     */
    List<ExternalContactDTO> getCustomersBySource(String source, String sourceId, String hospitalId, String appCode);


    /**
     * 同步企业微信客户数据
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param configId 企业微信配置ID
     * @return 同步结果
     */
    Map<String, Object> syncCustomersFromWechat(String hospitalId, String appCode, Long configId);

    /**
     * 批量设置客户标签
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param customerIds 客户ID列表
     * @param tagIds 标签ID列表
     * @return 设置结果
     */
    Map<String, Object> setCustomerTags(String hospitalId, String appCode, List<Long> customerIds, List<Long> tagIds);

    /**
     * Takes the same arguments as setCustomerTags. customerIds and tagIds are internal Long IDs
     * within hospitalId and appCode, and the outcome comes back as a result map rather than a
     * boolean like updateCustomerStatus.
     */
    Map<String, Object> removeCustomerTags(String hospitalId, String appCode, List<Long> customerIds, List<Long> tagIds);

    /**
     * 更新客户跟进状态
     *
     * @param customerId 客户ID
     * @param followStatus 跟进状态
     * @param remark 备注
     * @return 更新结果
     */
    Map<String, Object> updateCustomerFollowStatus(Long customerId, String followStatus, String remark);

    /**
     * 记录客户互动
     *
     * @param customerId 客户ID
     * @param interactionType 互动类型
     * @param content 互动内容
     * @return 记录结果
     */
    Map<String, Object> updateCustomerInteraction(Long customerId, String interactionType, String content);

    /**
     * 获取客户统计信息
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 统计信息
     */
    Map<String, Object> getCustomerStatistics(String hospitalId, String appCode, String startTime, String endTime);

    /**
     * 更新客户状态
     *
     * @param customerId 客户ID
     * @param status 状态（1-活跃，0-非活跃）
     * @return 是否成功
     */
    boolean updateCustomerStatus(Long customerId, Integer status);

    /**
     * 批量同步客户标签
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param customerIds 客户ID列表（null表示同步所有）
     * @return 同步结果
     */
    Map<String, Object> batchSyncCustomerTags(String hospitalId, String appCode, List<Long> customerIds);

    /**
     * customerIds are internal Long IDs; targetUserId is the String user ID written as each
     * customer's followUserId and targetUserName the name written as its followUserName. Both are
     * Strings, so swapping them still compiles; keep the argument order exact.
     */
    Map<String, Object> assignCustomersToUser(String hospitalId, String appCode, List<Long> customerIds,
                                              String targetUserId, String targetUserName);
}
