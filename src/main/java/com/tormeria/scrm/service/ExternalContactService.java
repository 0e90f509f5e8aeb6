package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.vo.PageResponse;

import java.util.List;
import java.util.Map;

/**
 * 企业微信外部联系人服务接口
 * 
 */
public interface ExternalContactService {
    
    /**
     * 获取外部联系人列表（分页）
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param page 页码
     * @param pageSize 每页大小
     * @param keyword 搜索关键字
     * @param tagId 标签ID
     * @param source 添加来源
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param followUserId 跟进用户ID
     * @return 分页结果
     */
    PageResponse<ExternalContactDTO> getContactList(String hospitalId,
                                                   String appcode,
                                                   Integer page,
                                                   Integer pageSize,
                                                   String keyword,
                                                   Long tagId,
                                                   String source,
                                                   String startTime,
                                                   String endTime,
                                                   String followUserId);
    
    /**
     * 获取外部联系人详情
     * 
     * @param id 联系人ID
     * @param includeDetails 是否包含详细信息
     * @return 联系人详情
     */
    ExternalContactDTO getContactById(Long id, boolean includeDetails);
    
    /**
     * 根据外部联系人ID获取联系人详情
     * 
     * @param externalUserId 外部联系人ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 联系人详情
     */
    ExternalContactDTO getContactByExternalUserId(String externalUserId, String hospitalId, String appcode);
    
    /**
     * 创建外部联系人
     * 
     * @param contact 联系人信息
     * @return 创建结果
     */
    Map<String, Object> createContact(ExternalContactDTO contact);
    
    /**
     * 更新外部联系人
     * 
     * @param contact 联系人信息
     * @return 更新结果
     */
    Map<String, Object> updateContact(ExternalContactDTO contact);
    
    /**
     * 删除外部联系人
     * 
     * @param id 联系人ID
     * @return 删除结果
     */
    Map<String, Object> deleteContact(Long id);
    
    /**
     * 批量删除联系人
     * 
     * @param ids 联系人ID列表
     * @return 删除结果
     */
    Map<String, Object> batchDeleteContacts(List<Long> ids);
    
    /**
     * 更新联系人状态
     * 
     * @param id 联系人ID
     * @param status 状态
     * @return 更新结果
     */
    boolean updateContactStatus(Long id, Integer status);
    
    /**
     * 给联系人打标签
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param contactIds 联系人ID列表
     * @param tagIds 要设置的标签ID列表
     * @return 操作结果
     */
    Map<String, Object> setContactTags(String hospitalId, String appcode, List<Long> contactIds, List<Long> tagIds);
    
    /**
     * 移除联系人标签
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param contactIds 联系人ID列表
     * @param tagIds 要移除的标签ID列表
     * @return 操作结果
     */
    Map<String, Object> removeContactTags(String hospitalId, String appcode, List<Long> contactIds, List<Long> tagIds);
    
    /**
     * 批量同步企业微信外部联系人
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param configId 配置ID
     * @return 同步结果
     */
    Map<String, Object> syncWechatContacts(String hospitalId, String appcode, Long configId);
    
    /**
     * 同步单个联系人到企业微信
     * 
     * @param id 联系人ID
     * @return 同步结果
     */
    Map<String, Object> syncContactToWechat(Long id);
    
    /**
     * 从企业微信同步单个外部联系人信息
     * 
     * @param externalUserId 外部联系人ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果
     */
    Map<String, Object> syncContactFromWechat(String externalUserId, String hospitalId, String appcode);
    
    /**
     * 同步单个联系人数据（带重试机制）
     * 
     * @param contact 联系人数据
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果
     */
    boolean syncSingleContactDataWithRetry(Map<String, Object> contact, String hospitalId, String appcode);
    
    /**
     * 批量获取和同步外部联系人标签
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param contactIds 联系人ID列表
     * @return 同步结果
     */
    Map<String, Object> batchSyncContactTags(String hospitalId, String appcode, List<Long> contactIds);
    
    /**
     * 获取联系人统计信息
     * 
     * @param hospitalId 医院ID
     * @param startDate 开始日期（可选）
     * @param endDate 结束日期（可选）
     * @return 统计信息
     */
    Map<String, Object> getContactStatistics(String hospitalId, String startDate, String endDate);
    
    /**
     * 获取联系人来源统计
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 来源统计信息
     */
    Map<String, Object> getContactSourceStatistics(String hospitalId, String appcode, String startTime, String endTime);
    
    /**
     * 获取联系人跟进统计
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param userId 跟进用户ID（可选）
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 跟进统计信息
     */
    Map<String, Object> getContactFollowStatistics(String hospitalId, String appcode, String userId, String startTime, String endTime);
    
    /**
     * 更新联系人最后联系时间
     * 
     * @param contactId 联系人ID
     * @param interactionType 互动类型
     * @param interactionContent 互动内容
     * @return 更新结果
     */
    boolean updateContactInteraction(Long contactId, String interactionType, String interactionContent);
    
    /**
     * 根据跟进用户ID获取联系人列表
     * 
     * @param followUserId 跟进用户ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 联系人列表
     */
    List<ExternalContactDTO> getContactsByFollowUser(String followUserId, String hospitalId, String appcode);
    
    /**
     * 根据来源获取联系人列表
     * 
     * @param source 来源
     * @param sourceId 来源ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 联系人列表
     */
    List<ExternalContactDTO> getContactsBySource(String source, String sourceId, String hospitalId, String appcode);
    
    /**
     * 同步指定外部联系人的信息和标签
     * 
     * @param externalUserId 外部联系人ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果
     */
    Map<String, Object> syncWechatContactByExternalUserId(String externalUserId, String hospitalId, String appcode);
    
    /**
     * 处理外部联系人删除事件回调
     * 
     * @param externalUserId 外部联系人ID
     * @param userId 跟进用户ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 处理结果
     */
    Map<String, Object> handleContactDeleted(String externalUserId, String userId, String hospitalId, String appcode);
    
    /**
     * 处理企业成员删除事件回调
     * 
     * @param externalUserId 外部联系人ID
     * @param userId 跟进用户ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 处理结果
     */
    Map<String, Object> handleFollowUserDeleted(String externalUserId, String userId, String hospitalId, String appcode);
}
