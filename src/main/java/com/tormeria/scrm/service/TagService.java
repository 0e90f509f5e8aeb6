package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.vo.PageResponse;

import java.util.List;
import java.util.Map;

/**
 * 标签服务接口
 * 
 */
public interface TagService {
    
    /**
     * 获取标签列表
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param page 页码
     * @param pageSize 每页大小
     * @param keyword 关键字
     * @param category 标签分类
     * @param status 状态
     * @return 分页标签列表
     */
    PageResponse<UserTagDTO> getTagList(String hospitalId, String appcode, Integer page, 
                                      Integer pageSize, String keyword, String category, Integer status);
    
    /**
     * 获取标签详情
     * 
     * @param id 标签ID
     * @return 标签详情
     */
    UserTagDTO getTagById(Long id);
    
    /**
     * 批量获取标签信息
     * 
     * @param tagIds 标签ID列表
     * @return 标签信息列表
     */
    List<UserTagDTO> getTagsByIds(List<Long> tagIds);
    
    /**
     * 创建标签
     * 
     * @param tagDTO 标签信息
     * @return 创建结果
     */
    Map<String, Object> createTag(UserTagDTO tagDTO);
    
    /**
     * 更新标签
     * 
     * @param tagDTO 标签信息
     * @return 是否成功
     */
    boolean updateTag(UserTagDTO tagDTO);
    
    /**
     * 删除标签
     * 
     * @param id 标签ID
     * @return 是否成功
     */
    boolean deleteTag(Long id);
    
    /**
     * 更新标签状态
     * 
     * @param id 标签ID
     * @param status 状态
     * @return 是否成功
     */
    boolean updateTagStatus(Long id, Integer status);
    
    /**
     * 从企业微信同步标签
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果
     */
    Map<String, Object> syncWechatTags(String hospitalId, String appcode);
    
    /**
     * 同步标签到企业微信
     * 
     * @param id 标签ID
     * @return 同步结果
     */
    Map<String, Object> syncTagToWechat(Long id);
    
    /**
     * 从企业微信同步单个标签（新增或更新）
     * 
     * @param tagId 企业微信标签ID
     * @param accessToken 企业微信访问令牌
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果
     */
    Map<String, Object> syncSingleTagFromWechat(String tagId, String accessToken, String hospitalId, String appcode);
    
    /**
     * 从企业微信同步标签组（新增或更新）
     * 
     * @param tagGroupId 企业微信标签组ID
     * @param accessToken 企业微信访问令牌
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 处理结果
     */
    Map<String, Object> syncTagGroupFromWechat(String tagGroupId, String accessToken, String hospitalId, String appcode);
    
    /**
     * 从企业微信获取所有标签组和标签数据并同步到数据库
     * 
     * @param accessToken 企业微信访问令牌
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果统计
     */
    Map<String, Object> syncAllTagsFromWechat(String accessToken, String hospitalId, String appcode);
    
    /**
     * 从数据库删除标签
     * 
     * @param wechatTagId 企业微信标签ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 操作结果
     */
    Map<String, Object> deleteTagFromDatabase(String wechatTagId, String hospitalId, String appcode);
    
    /**
     * 从数据库删除标签组
     * 
     * @param groupId 企业微信标签组ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 操作结果
     */
    Map<String, Object> deleteTagGroupFromDatabase(String groupId, String hospitalId, String appcode);
    
    /**
     * 清理标签关联的客户关系
     * 
     * @param tagId 标签ID（企业微信标签ID）
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     */
    void cleanupCustomerTagRelations(String tagId, String hospitalId, String appcode);
    
    /**
     * 清理标签组关联的客户标签组关系
     * 
     * @param groupId 标签组ID（企业微信标签组ID）
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     */
    void cleanupCustomerTagGroupRelations(String groupId, String hospitalId, String appcode);
}
