package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.TagGroupDTO;
import com.tormeria.scrm.domain.vo.PageResponse;

import java.util.List;
import java.util.Map;

/**
 * 标签组服务接口
 * 
 */
public interface TagGroupService {
    
    /**
     * 获取标签组列表
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param page 页码
     * @param pageSize 每页大小
     * @param keyword 关键字
     * @param status 状态
     * @param syncStatus 同步状态
     * @return 分页标签组列表
     */
    PageResponse<TagGroupDTO> getTagGroupList(String hospitalId, String appcode, Integer page, 
                                             Integer pageSize, String keyword, Integer status, Integer syncStatus);
    
    /**
     * 获取标签组详情
     * 
     * @param id 标签组ID
     * @param includeTagList 是否包含标签列表（1：包含）
     * @return 标签组详情
     */
    TagGroupDTO getTagGroupById(Long id, Integer includeTagList);
    
    /**
     * 批量获取标签组信息
     * 
     * @param tagGroupIds 标签组ID列表
     * @return 标签组信息列表
     */
    List<TagGroupDTO> getTagGroupsByIds(List<Long> tagGroupIds);
    
    /**
     * 获取标签组列表（用于下拉选择）
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 标签组列表
     */
    List<TagGroupDTO> getAllTagGroups(String hospitalId, String appcode);
    
    /**
     * 创建标签组
     * 
     * @param tagGroupDTO 标签组信息
     * @return 创建结果
     */
    Map<String, Object> createTagGroup(TagGroupDTO tagGroupDTO);
    
    /**
     * 更新标签组
     * 
     * @param tagGroupDTO 标签组信息
     * @return 是否成功
     */
    boolean updateTagGroup(TagGroupDTO tagGroupDTO);
    
    /**
     * 删除标签组
     * 
     * @param id 标签组ID
     * @param forceDelete 是否强制删除
     * @return 删除结果
     */
    Map<String, Object> deleteTagGroup(Long id, boolean forceDelete);
    
    /**
     * 更新标签组状态
     * 
     * @param id 标签组ID
     * @param status 状态
     * @return 是否成功
     */
    boolean updateTagGroupStatus(Long id, Integer status);
    
    /**
     * 从企业微信同步标签组
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果
     */
    Map<String, Object> syncWechatTagGroups(String hospitalId, String appcode);
    
    /**
     * 同步标签组到企业微信
     * 
     * @param id 标签组ID
     * @return 同步结果
     */
    Map<String, Object> syncTagGroupToWechat(Long id);
    
    /**
     * 批量设置标签组同步开关
     * 
     * @param tagGroupIds 标签组ID列表
     * @param syncSetting 同步设置
     * @return 批量操作结果
     */
    Map<String, Object> batchSetSyncSetting(List<Long> tagGroupIds, Integer syncSetting);
    
    /**
     * 获取标签组统计信息
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 统计信息
     */
    Map<String, Object> getSyncStatistics(String hospitalId, String appcode);
    
    /**
     * 更新标签组标签数量
     * 
     * @param tagGroupId 标签组ID
     */
    void updateTagCount(Long tagGroupId);
    
    /**
     * 根据标签名称获取或创建标签组
     * 
     * @param name 标签组名称
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 标签组信息
     */
    TagGroupDTO getOrCreateTagGroupByCategory(String name, String hospitalId, String appcode);
}
