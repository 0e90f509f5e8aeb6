/*
 * Manages tag groups stored per hospitalId and appcode, and keeps them in step with WeChat Work
 * corporate tag groups. Public methods read and write rows through TagGroupMapper and convert
 * entities to DTOs, turning LocalDateTime fields into epoch milliseconds at a fixed +8 offset.
 * Creating, updating or deleting a group that has the sync flag set then calls WeChat: the first
 * SuiteAuthorizedCorp row for the hospital and appcode supplies the corp id and permanent code for
 * an access token. The outcome is written back as syncStatus (0 not synced, 1 success, 2 failure)
 * plus an error message. syncWechatTagGroups goes the other way, pulling WeChat groups into local
 * rows matched by their WeChat group id.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.TagGroupDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.TagGroup;
import com.tormeria.scrm.domain.entity.UserTag;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.mapper.TagGroupMapper;
import com.tormeria.scrm.mapper.UserTagMapper;
import com.tormeria.scrm.service.TagGroupService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkConfigService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 标签组管理Service实现类
 *
 */
@Service
public class TagGroupServiceImpl implements TagGroupService {

    private static final Logger log = LoggerFactory.getLogger(TagGroupServiceImpl.class);
    
    /**
     * Reads and writes tag group rows; every query is scoped by hospitalId and appcode except the
     * lookups by local id.
     */
    @Autowired
    private TagGroupMapper tagGroupMapper;
    
    /**
     * Used to list the tags of a group, both to count or send them and to delete them when a group
     * is deleted with its tags.
     */
    @Autowired
    private UserTagMapper userTagMapper;
    
    /**
     * Gives access tokens and the corporate tag calls (list, add, edit, delete); its results are
     * maps read by the keys errcode, errmsg and tag_group.
     */
    @Autowired
    private WechatWorkApiService wechatWorkApiService;
    
    /**
     * Only the private getWechatWorkConfig helper reads from this service.
     */
    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;
    
    /**
     * Gives the authorized corp rows whose first entry supplies corpId and permanentCode for every
     * access token fetched in this class.
     */
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    /**
     * Builds a filter map holding only the filters that were given, counts all matching rows, then
     * loads one page and converts each row with convertToDto.
     */
    @Override
    public PageResponse<TagGroupDTO> getTagGroupList(String hospitalId, String appcode, Integer pageIndex, Integer pageSize,
                                                    String keyword, Integer status, Integer syncStatus) {
        try {
            // 构建查询参数
            Map<String, Object> params = new HashMap<>();
            // An empty keyword and null status or syncStatus leave their key out of the map, so
            // the mapper applies no filter for them.
            if (StringUtils.isNotEmpty(keyword)) {
                params.put("keyword", keyword);
            }
            if (status != null) {
                params.put("status", status);
            }
            if (syncStatus != null) {
                params.put("syncStatus", syncStatus);
            }
            
            // 查询总数
            int total = tagGroupMapper.countByHospitalIdAndAppcode(hospitalId, appcode, params);
            
            // 计算偏移量
            int offset = (pageIndex - 1) * pageSize;
            
            // 查询标签组列表
            List<TagGroup> tagGroups = tagGroupMapper.selectByHospitalIdAndAppcode(
                    hospitalId, appcode, params, offset, pageSize);
            
            // 转换为DTO
            List<TagGroupDTO> tagGroupDTOs = tagGroups.stream()
                    .map(this::convertToDto)
                    .collect(Collectors.toList());
            
            // total covers every matching row, while the list holds only one page; the offset is
            // (pageIndex - 1) * pageSize, so page 3 with size 20 skips 40 rows.
            return PageResponse.success(tagGroupDTOs, total, pageIndex, pageSize);
            
        } catch (Exception e) {
            // Any failure, including a null pageIndex or pageSize when the offset is computed, is
            // logged and turned into an empty page instead of being thrown.
            log.error("获取标签组列表失败: {}", e.getMessage(), e);
            return PageResponse.empty();
        }
    }

    /**
     * Returns null for a null id, for an unknown id and for any exception, so callers cannot tell
     * these cases apart.
     */
    @Override
    public TagGroupDTO getTagGroupById(Long id, Integer includeTagList) {
        if (id == null) {
            return null;
        }
        
        try {
            TagGroup tagGroup = tagGroupMapper.selectById(id);
            if (tagGroup == null) {
                return null;
            }
            
            TagGroupDTO dto = convertToDto(tagGroup);
            
            // 如果需要包含标签列表
            if (includeTagList == 1) {
                // Tags are loaded only when includeTagList is 1. getTagsByGroupId rethrows query
                // errors, so a failed tag lookup ends in the catch below and returns null, not a
                // group with no tags.
                List<UserTag> tags = getTagsByGroupId(id);
                List<UserTagDTO> tagDTOs = tags.stream()
                        .map(this::convertTagToDto)
                        .collect(Collectors.toList());
                dto.setTags(tagDTOs);
            }
            
            return dto;
            
        } catch (Exception e) {
            log.error("获取标签组详情失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Converts whatever rows selectByIds returns; ids with no row are simply missing from the
     * result, and any error yields an empty list.
     */
    @Override
    public List<TagGroupDTO> getTagGroupsByIds(List<Long> groupIds) {
        // A null or empty id list returns at once, so selectByIds is never called with no ids.
        if (groupIds == null || groupIds.isEmpty()) {
            return new ArrayList<>();
        }
        
        try {
            List<TagGroup> tagGroups = tagGroupMapper.selectByIds(groupIds);
            return tagGroups.stream()
                    .map(this::convertToDto)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("根据ID列表获取标签组失败: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Loads every group of the hospital and appcode with no paging; errors give an empty list.
     */
    @Override
    public List<TagGroupDTO> getAllTagGroups(String hospitalId, String appcode) {
        try {
            List<TagGroup> tagGroups = tagGroupMapper.selectAllByHospitalIdAndAppcode(hospitalId, appcode);
            return tagGroups.stream()
                    .map(this::convertToDto)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("获取所有标签组失败: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Validates the DTO, rejects a name already used in the same hospital and appcode, inserts the
     * row with defaults, and then pushes it to WeChat when the sync flag is 1. The result map
     * always has success and message; on success it also has groupId, wechatGroupId and
     * syncStatus.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> createTagGroup(TagGroupDTO tagGroupDTO) {
        Map<String, Object> result = new HashMap<>();
        
        if (tagGroupDTO == null) {
            result.put("success", false);
            result.put("message", "标签组数据不能为空");
            return result;
        }
        
        // 参数校验
        if (StringUtils.isEmpty(tagGroupDTO.getName())) {
            result.put("success", false);
            result.put("message", "标签组名称不能为空");
            return result;
        }
        
        // Both hospitalId and appcode are needed because the duplicate-name check and the WeChat
        // config lookup are scoped by them.
        if (StringUtils.isEmpty(tagGroupDTO.getHospitalId()) || StringUtils.isEmpty(tagGroupDTO.getAppcode())) {
            result.put("success", false);
            result.put("message", "医院ID和应用编码不能为空");
            return result;
        }
        
        try {
            // 检查名称是否已存在
            TagGroup existGroup = tagGroupMapper.selectByName(
                    tagGroupDTO.getName(), tagGroupDTO.getHospitalId(), tagGroupDTO.getAppcode());
            // A name match in another hospital or appcode does not count as a duplicate.
            if (existGroup != null) {
                result.put("success", false);
                result.put("message", "标签组名称已存在");
                return result;
            }
            
            // 转换为实体
            TagGroup tagGroup = convertToEntity(tagGroupDTO);
            
            // 设置默认值
            LocalDateTime now = LocalDateTime.now();
            // Any create or update time carried by the DTO is overwritten with the same current
            // time.
            tagGroup.setCreateTime(now);
            tagGroup.setUpdateTime(now);
            
            // Status and sync flag keep the caller's values when given; only nulls get the
            // defaults of 1.
            if (tagGroup.getStatus() == null) {
                tagGroup.setStatus(1); // 默认启用
            }
            if (tagGroup.getSyncToWechat() == null) {
                tagGroup.setSyncToWechat(1); // 默认同步到企业微信
            }
            // Sync status and tag count are always reset, whatever the DTO held: a new group
            // starts unsynced and with no tags.
            tagGroup.setSyncStatus(0); // 默认未同步
            tagGroup.setTagCount(0); // 初始标签数量为0
            
            // 插入数据库
            int rows = tagGroupMapper.insert(tagGroup);
            // The WeChat push runs only after a successful insert, because the sync step stores
            // results against tagGroup.getId() filled in by the insert.
            if (rows > 0) {
                // 如果需要同步，则同步到企业微信
                if (tagGroup.getSyncToWechat() == 1) {
                    // syncTagGroupToWechat logs and swallows every failure, so a WeChat error
                    // never rolls back the insert; the outcome is recorded only in the row's sync
                    // status.
                    syncTagGroupToWechat(tagGroup, "create");
                }
                
                result.put("success", true);
                result.put("message", "创建标签组成功");
                // These values come from the in-memory entity built above; the sync step writes
                // its WeChat group id and status to the row through separate update objects, not
                // through this entity.
                result.put("groupId", tagGroup.getId());
                result.put("wechatGroupId", tagGroup.getWechatGroupId());
                result.put("syncStatus", tagGroup.getSyncStatus());
            } else {
                result.put("success", false);
                result.put("message", "创建标签组失败");
            }
            
        } catch (Exception e) {
            // The exception is caught and not rethrown, so it does not trigger the rollbackFor
            // rule; the caller sees only success false and the message.
            log.error("创建标签组失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "创建标签组失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Returns false when the id is missing or unknown, when the name belongs to another group in
     * the same hospital and appcode, when no row is updated, or on any exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateTagGroup(TagGroupDTO tagGroupDTO) {
        if (tagGroupDTO == null || tagGroupDTO.getId() == null) {
            return false;
        }
        
        try {
            // 检查标签组是否存在
            TagGroup existGroup = tagGroupMapper.selectById(tagGroupDTO.getId());
            if (existGroup == null) {
                return false;
            }
            
            // 检查名称是否已被其他标签组使用
            TagGroup nameExistGroup = tagGroupMapper.selectByName(
                    tagGroupDTO.getName(), tagGroupDTO.getHospitalId(), tagGroupDTO.getAppcode());
            // Finding the group's own row by name is allowed, so a group can keep its name while
            // other fields change.
            if (nameExistGroup != null && !nameExistGroup.getId().equals(tagGroupDTO.getId())) {
                return false;
            }
            
            // 转换为实体
            TagGroup tagGroup = convertToEntity(tagGroupDTO);
            // The entity is built only from the DTO, so fields the DTO leaves null take part in
            // the update as nulls.
            tagGroup.setUpdateTime(LocalDateTime.now());
            
            // 更新数据库
            boolean updateSuccess = tagGroupMapper.update(tagGroup) > 0;
            
            // 如果更新成功且需要同步到企业微信（数据未带同步标志时不更新该字段，按已存的标志判断）
            if (updateSuccess && Objects.equals(tagGroup.getSyncToWechat() != null ? tagGroup.getSyncToWechat() : existGroup.getSyncToWechat(), 1)
                    && StringUtils.isNotEmpty(existGroup.getWechatGroupId())) {
                // 重新读取后同步整个标签组信息
                TagGroup updatedGroup = tagGroupMapper.selectById(tagGroup.getId());
                // The row is re-read so the WeChat edit sends the stored name and order rather
                // than the possibly partial DTO. Groups without a stored WeChat group id are not
                // pushed here; only syncTagGroupToWechat(Long) creates them remotely.
                syncTagGroupToWechat(updatedGroup, "update");
            }
            
            // The WeChat result does not affect the return value; it is recorded only in the row's
            // sync status.
            return updateSuccess;
            
        } catch (Exception e) {
            log.error("更新标签组失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Deletes in this order: the group's tags (when allowed), then the WeChat group, then the
     * local row. Any exception is rethrown so the transaction rolls back the tag deletes.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deleteTagGroup(Long id, boolean deleteTagsAlso) {
        Map<String, Object> result = new HashMap<>();
        
        if (id == null) {
            result.put("success", false);
            result.put("message", "标签组ID不能为空");
            return result;
        }
        
        try {
            // 检查标签组是否存在
            TagGroup existGroup = tagGroupMapper.selectById(id);
            if (existGroup == null) {
                result.put("success", false);
                result.put("message", "标签组不存在");
                return result;
            }
            
            // 获取标签组下的所有标签
            List<UserTag> tags = getTagsByGroupId(id);
            
            // 如果有标签但不要求同时删除标签，则返回错误
            if (!tags.isEmpty() && !deleteTagsAlso) {
                // tagCount tells the caller how many tags block the delete.
                result.put("success", false);
                result.put("message", "标签组下还有标签，请先删除标签或选择同时删除");
                result.put("tagCount", tags.size());
                return result;
            }
            
            // 如果需要同时删除标签
            if (deleteTagsAlso && !tags.isEmpty()) {
                // 删除标签组下的所有标签
                for (UserTag tag : tags) {
                    // Tags are deleted one by one by id; the affected-row counts are not checked.
                    userTagMapper.deleteById(tag.getId());
                }
            }
            
            // 如果标签组已同步到企业微信，从企业微信删除
            if (existGroup.getSyncToWechat() == 1 && StringUtils.isNotEmpty(existGroup.getWechatGroupId())) {
                // The WeChat delete runs before the local delete because its result handler writes
                // sync status to this row. Its failures are swallowed, so the local delete still
                // goes ahead when the remote one fails.
                syncTagGroupToWechat(existGroup, "delete");
            }
            
            // 从数据库删除标签组
            boolean deleteSuccess = tagGroupMapper.deleteById(id) > 0;
            
            if (deleteSuccess) {
                result.put("success", true);
                result.put("message", "删除标签组成功");
                // When deleteTagsAlso is false this branch is reached only with an empty tag list,
                // so 0 matches either way.
                result.put("deletedTagCount", deleteTagsAlso ? tags.size() : 0);
            } else {
                result.put("success", false);
                result.put("message", "删除标签组失败");
            }
            
        } catch (Exception e) {
            log.error("删除标签组失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "删除标签组失败: " + e.getMessage());
            // Rethrowing lets rollbackFor undo the tag deletes, but the caller then receives the
            // exception and not this result map.
            throw e;  // 抛出异常以回滚事务
        }
        
        return result;
    }

    /**
     * Null id or status returns false without a query; otherwise true only when a row was changed.
     * Errors are logged and give false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateTagGroupStatus(Long id, Integer status) {
        if (id == null || status == null) {
            return false;
        }
        
        try {
            return tagGroupMapper.updateStatus(id, status) > 0;
        } catch (Exception e) {
            log.error("更新标签组状态失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Pulls every WeChat tag group for the hospital and appcode into local rows: groups already
     * known by WeChat group id are updated, others are inserted. Each group is processed in its
     * own try block so one bad entry does not stop the rest, and the result map reports the
     * counts.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> syncWechatTagGroups(String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
            result.put("success", false);
            result.put("message", "医院ID和应用编码不能为空");
            return result;
        }
        
        try {
            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);

            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }

            // 获取企业微信访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            // Only the first authorized corp row is used, even when several match.
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 从企业微信获取标签列表
            Map<String, Object> wechatResult = wechatWorkApiService.getCorpTagList(
                    accessToken, null, null);
            
            if (wechatResult == null) {
                result.put("success", false);
                result.put("message", "获取企业微信标签列表失败");
                return result;
            }
            
            // A missing or non-zero errcode stops the sync before any row is touched, with
            // WeChat's errmsg in the message.
            Integer errcode = (Integer) wechatResult.get("errcode");
            if (errcode == null || errcode != 0) {
                String errmsg = (String) wechatResult.get("errmsg");
                result.put("success", false);
                result.put("message", "获取企业微信标签失败: " + errmsg);
                return result;
            }
            
            // 处理标签组数据
            List<Map<String, Object>> tagGroups = (List<Map<String, Object>>) wechatResult.get("tag_group");
            
            // An empty or missing tag_group list is a success with every count set to 0.
            if (tagGroups == null || tagGroups.isEmpty()) {
                result.put("success", true);
                result.put("totalCount", 0);
                result.put("successCount", 0);
                result.put("updateCount", 0);
                result.put("newCount", 0);
                result.put("message", "企业微信中没有标签组数据");
                return result;
            }
            
            int totalCount = 0;
            int successCount = 0;
            int updateCount = 0;
            int newCount = 0;
            
            // 遍历标签组，插入或更新本地数据库
            for (Map<String, Object> tagGroupData : tagGroups) {
                // totalCount counts every entry, including ones that fail below. For 5 groups
                // where 2 update, 2 insert and 1 throws, the result is total 5, success 4, update
                // 2, new 2.
                totalCount++;
                
                try {
                    String wechatGroupId = (String) tagGroupData.get("group_id");
                    String groupName = (String) tagGroupData.get("group_name");
                    Integer order = (Integer) tagGroupData.get("order");
                    List<Map<String, Object>> tags = (List<Map<String, Object>>) tagGroupData.get("tag");
                    
                    // 检查本地是否已存在
                    TagGroup existGroup = tagGroupMapper.selectByWechatGroupId(wechatGroupId, hospitalId, appcode);
                    
                    // Existing rows are matched by WeChat group id within the same hospital and
                    // appcode, so a renamed WeChat group updates its row instead of creating a
                    // second one.
                    if (existGroup != null) {
                        // 更新本地标签组
                        existGroup.setName(groupName);
                        existGroup.setOrder(order != null ? order : 0);
                        existGroup.setSyncStatus(1);
                        existGroup.setLastSyncTime(LocalDateTime.now());
                        existGroup.setUpdateTime(LocalDateTime.now());
                        // Only the number of WeChat tags is stored; the tags themselves are not
                        // written to the local tag table here.
                        existGroup.setTagCount(tags != null ? tags.size() : 0);
                        
                        if (tagGroupMapper.update(existGroup) > 0) {
                            updateCount++;
                            successCount++;
                        }
                    } else {
                        // 插入新的标签组
                        TagGroup newGroup = new TagGroup();
                        // New rows are marked as synced with the sync flag on, because they
                        // already exist in WeChat with the given group id.
                        newGroup.setHospitalId(hospitalId);
                        newGroup.setAppcode(appcode);
                        newGroup.setName(groupName);
                        newGroup.setDescription("从企业微信同步");
                        newGroup.setColor("#1890ff"); // 默认颜色
                        newGroup.setOrder(order != null ? order : 0);
                        newGroup.setStatus(1); // 默认启用
                        newGroup.setWechatGroupId(wechatGroupId);
                        newGroup.setSyncToWechat(1);
                        newGroup.setSyncStatus(1);
                        newGroup.setLastSyncTime(LocalDateTime.now());
                        newGroup.setTagCount(tags != null ? tags.size() : 0);
                        
                        LocalDateTime now = LocalDateTime.now();
                        newGroup.setCreateTime(now);
                        newGroup.setUpdateTime(now);
                        // The created-by field is set to "system" because no user starts this
                        // import.
                        newGroup.setCreateUser("system");
                        
                        if (tagGroupMapper.insert(newGroup) > 0) {
                            newCount++;
                            successCount++;
                        }
                    }
                    
                } catch (Exception e) {
                    // The failing entry's raw map is logged and the loop goes on; its totalCount
                    // increment stays while successCount does not change.
                    log.error("同步单个标签组失败: {}", tagGroupData, e);
                }
            }
            
            // success is true once the list is read, even when some or all groups fail; compare
            // successCount with totalCount to see failures.
            result.put("success", true);
            result.put("totalCount", totalCount);
            result.put("successCount", successCount);
            result.put("updateCount", updateCount);
            result.put("newCount", newCount);
            result.put("message", String.format("同步完成，共处理%d个标签组，成功%d个，新增%d个，更新%d个", 
                    totalCount, successCount, newCount, updateCount));
            
        } catch (Exception e) {
            log.error("同步企业微信标签组失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "同步失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Pushes one stored group to WeChat on request and reports the outcome, unlike the create,
     * update and delete paths, which only log it. Not transactional.
     */
    @Override
    public Map<String, Object> syncTagGroupToWechat(Long id) {
        Map<String, Object> result = new HashMap<>();
        
        if (id == null) {
            result.put("success", false);
            result.put("message", "标签组ID不能为空");
            return result;
        }
        
        try {
            TagGroup tagGroup = tagGroupMapper.selectById(id);
            if (tagGroup == null) {
                result.put("success", false);
                result.put("message", "标签组不存在");
                return result;
            }
            
            // Groups with the sync flag off are refused before any WeChat call.
            if (tagGroup.getSyncToWechat() != 1) {
                result.put("success", false);
                result.put("message", "该标签组未启用企业微信同步");
                return result;
            }
            
            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    tagGroup.getHospitalId(), tagGroup.getAppcode());

            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }
            
            // 获取企业微信访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 执行同步
            String operation = StringUtils.isNotEmpty(tagGroup.getWechatGroupId()) ? "update" : "create";
            // A group with a stored WeChat group id is edited; one without is created remotely,
            // and the create result stores the new WeChat id on the row.
            boolean syncResult = syncTagGroupToWechatInternal(tagGroup, operation, accessToken);
            
            if (syncResult) {
                result.put("success", true);
                result.put("message", "同步成功");
            } else {
                result.put("success", false);
                result.put("message", "同步失败，请查看错误日志");
            }
            
        } catch (Exception e) {
            log.error("同步标签组到企业微信失败: id={}", id, e);
            result.put("success", false);
            result.put("message", "同步异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Sets the sync flag on each listed group with its own select and update, with no transaction,
     * so earlier changes stay even if later ones fail. For ids [1, 2, 3] where 2 is missing the
     * result is successCount 2, failCount 1.
     */
    @Override
    public Map<String, Object> batchSetSyncSetting(List<Long> groupIds, Integer syncToWechat) {
        Map<String, Object> result = new HashMap<>();
        
        if (groupIds == null || groupIds.isEmpty()) {
            result.put("success", false);
            result.put("message", "标签组ID列表不能为空");
            return result;
        }
        
        int successCount = 0;
        int failCount = 0;
        
        for (Long groupId : groupIds) {
            try {
                TagGroup tagGroup = tagGroupMapper.selectById(groupId);
                if (tagGroup != null) {
                    // syncToWechat is written as given, including null; the WeChat side is not
                    // changed here.
                    tagGroup.setSyncToWechat(syncToWechat);
                    tagGroup.setUpdateTime(LocalDateTime.now());
                    if (tagGroupMapper.update(tagGroup) > 0) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                } else {
                    failCount++;
                }
            } catch (Exception e) {
                failCount++;
                log.error("批量设置标签组同步状态失败: groupId={}", groupId, e);
            }
        }
        
        // success is true whenever the list was non-empty, whatever the counts; failures are
        // reported only in failCount.
        result.put("success", true);
        result.put("successCount", successCount);
        result.put("failCount", failCount);
        result.put("message", String.format("批量设置完成，成功%d个，失败%d个", successCount, failCount));
        
        return result;
    }

    /**
     * Counts groups by sync flag and sync status for one hospital and appcode; on any error every
     * count is 0.
     */
    @Override
    public Map<String, Object> getSyncStatistics(String hospitalId, String appcode) {
        Map<String, Object> statistics = new HashMap<>();
        
        try {
            // 获取所有标签组
            PageResponse<TagGroupDTO> allGroups = getTagGroupList(hospitalId, appcode, 1, Integer.MAX_VALUE, null, null, null);
            // All groups are fetched as a single page of size Integer.MAX_VALUE; with page 1 the
            // offset is 0.
            List<TagGroupDTO> groupList = allGroups.getList();
            
            // Groups whose sync status is not 0, 1 or 2 count only towards totalCount, so the
            // three status counts may sum to less than the total.
            int totalCount = groupList.size();
            int syncEnabledCount = (int) groupList.stream()
                    .filter(group -> group.getSyncToWechat() == 1)
                    .count();
            int syncSuccessCount = (int) groupList.stream()
                    .filter(group -> group.getSyncStatus() == 1)
                    .count();
            int syncFailedCount = (int) groupList.stream()
                    .filter(group -> group.getSyncStatus() == 2)
                    .count();
            int notSyncedCount = (int) groupList.stream()
                    .filter(group -> group.getSyncStatus() == 0)
                    .count();
            
            statistics.put("totalCount", totalCount);
            statistics.put("syncEnabledCount", syncEnabledCount);
            statistics.put("syncSuccessCount", syncSuccessCount);
            statistics.put("syncFailedCount", syncFailedCount);
            statistics.put("notSyncedCount", notSyncedCount);
            
        } catch (Exception e) {
            log.error("获取标签组同步统计失败: {}", e.getMessage(), e);
            statistics.put("totalCount", 0);
            statistics.put("syncEnabledCount", 0);
            statistics.put("syncSuccessCount", 0);
            statistics.put("syncFailedCount", 0);
            statistics.put("notSyncedCount", 0);
        }
        
        return statistics;
    }

    /**
     * Recounts the group's tags from the tag table and stores the number; errors are logged, not
     * thrown, so the stored count may stay stale.
     */
    @Override
    public void updateTagCount(Long groupId) {
        if (groupId == null) {
            return;
        }
        
        try {
            // 查询标签组下的标签数量
            List<UserTag> tags = getTagsByGroupId(groupId);
            int tagCount = tags.size();
            
            // 更新标签组的标签数量
            tagGroupMapper.updateTagCount(groupId, tagCount);
            
        } catch (Exception e) {
            // getTagsByGroupId rethrows query errors, so a failed count lands here and the stored
            // count is left unchanged rather than set to 0.
            log.error("更新标签组标签数量失败: groupId={}", groupId, e);
        }
    }

    /**
     * Returns the group named after the category in the given hospital and appcode, creating one
     * through createTagGroup when none exists. Returns null on missing input, a failed create or
     * any error.
     */
    @Override
    public TagGroupDTO getOrCreateTagGroupByCategory(String category, String hospitalId, String appcode) {
        if (StringUtils.isEmpty(category) || StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
            return null;
        }
        
        try {
            // 尝试根据名称查找标签组
            TagGroup existGroup = tagGroupMapper.selectByName(category, hospitalId, appcode);
            if (existGroup != null) {
                return convertToDto(existGroup);
            }
            
            // 如果不存在，创建新的标签组
            TagGroupDTO newGroupDTO = new TagGroupDTO();
            newGroupDTO.setHospitalId(hospitalId);
            newGroupDTO.setAppcode(appcode);
            newGroupDTO.setName(category);
            newGroupDTO.setDescription("自动创建的标签组");
            newGroupDTO.setColor("#1890ff"); // 默认颜色
            newGroupDTO.setOrder(0);
            newGroupDTO.setStatus(1); // 默认启用
            newGroupDTO.setSyncToWechat(1); // 默认同步到企业微信
            newGroupDTO.setCreateUser("system");
            
            // Called on this, not through the Spring proxy, so createTagGroup's @Transactional
            // does not start its own transaction here. The create also pushes the new group to
            // WeChat, since the sync flag is set to 1.
            Map<String, Object> createResult = createTagGroup(newGroupDTO);
            if ((Boolean) createResult.get("success")) {
                Long groupId = (Long) createResult.get("groupId");
                // The group is re-read by its new id without tags, so the caller gets the stored
                // row including any WeChat id written by the sync.
                return getTagGroupById(groupId, 0);
            }
            
        } catch (Exception e) {
            log.error("根据分类获取或创建标签组失败: category={}", category, e);
        }
        
        return null;
    }
    
    // ==================== 私有方法 ====================
    
    /**
     * 获取企业微信配置
     */
    private WechatWorkConfig getWechatWorkConfig(String hospitalId, String appcode) {
        // Returns the first config whose status equals "生效", otherwise the first config in the
        // list; null when there are none or the lookup fails.
        try {
            List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(hospitalId, appcode);
            if (configs == null || configs.isEmpty()) {
                return null;
            }
            // 返回第一个状态为"生效"的配置，否则返回第一个配置
            Optional<WechatWorkConfig> activeConfig = configs.stream()
                    .filter(c -> "生效".equals(c.getConfigStatus()))
                    .findFirst();
            return activeConfig.orElse(configs.get(0));
        } catch (Exception e) {
            log.error("获取企业微信配置失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return null;
        }
    }
    
    /**
     * 转换TagGroup为TagGroupDTO
     */
    private TagGroupDTO convertToDto(TagGroup tagGroup) {
        if (tagGroup == null) {
            return null;
        }
        
        TagGroupDTO dto = new TagGroupDTO();
        // Spring's copyProperties copies only properties whose types match, so the LocalDateTime
        // fields are not copied to the DTO's epoch-millisecond fields and are set below.
        BeanUtils.copyProperties(tagGroup, dto);
        
        // 转换时间格式
        if (tagGroup.getCreateTime() != null) {
            // The local time is read as UTC+8: for example 1970-01-01T08:00 becomes 0 ms. The same
            // fixed offset is used in every conversion in this class, so values round-trip.
            dto.setCreateTime(tagGroup.getCreateTime().toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        if (tagGroup.getUpdateTime() != null) {
            dto.setUpdateTime(tagGroup.getUpdateTime().toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        if (tagGroup.getLastSyncTime() != null) {
            dto.setLastSyncTime(tagGroup.getLastSyncTime().toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        
        return dto;
    }
    
    /**
     * 转换TagGroupDTO为TagGroup
     */
    private TagGroup convertToEntity(TagGroupDTO dto) {
        if (dto == null) {
            return null;
        }
        
        TagGroup entity = new TagGroup();
        // The reverse of convertToDto: epoch milliseconds from the DTO become LocalDateTime values
        // at +8, and null times stay null on the entity.
        BeanUtils.copyProperties(dto, entity);
        
        // 转换时间格式
        if (dto.getCreateTime() != null) {
            // For example 0 ms becomes 1970-01-01T08:00.
            entity.setCreateTime(java.time.LocalDateTime.ofInstant(
                    java.time.Instant.ofEpochMilli(dto.getCreateTime()), 
                    java.time.ZoneOffset.of("+8")));
        }
        if (dto.getUpdateTime() != null) {
            entity.setUpdateTime(java.time.LocalDateTime.ofInstant(
                    java.time.Instant.ofEpochMilli(dto.getUpdateTime()), 
                    java.time.ZoneOffset.of("+8")));
        }
        if (dto.getLastSyncTime() != null) {
            entity.setLastSyncTime(java.time.LocalDateTime.ofInstant(
                    java.time.Instant.ofEpochMilli(dto.getLastSyncTime()), 
                    java.time.ZoneOffset.of("+8")));
        }
        
        return entity;
    }
    
    /**
     * 转换UserTag为UserTagDTO
     */
    private UserTagDTO convertTagToDto(UserTag tag) {
        if (tag == null) {
            return null;
        }
        
        UserTagDTO dto = new UserTagDTO();
        // Same conversion as convertToDto, applied to tags, with the same +8 offset.
        BeanUtils.copyProperties(tag, dto);
        
        // 转换时间格式
        if (tag.getCreateTime() != null) {
            dto.setCreateTime(tag.getCreateTime().toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        if (tag.getUpdateTime() != null) {
            dto.setUpdateTime(tag.getUpdateTime().toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        if (tag.getLastSyncTime() != null) {
            dto.setLastSyncTime(tag.getLastSyncTime().toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        
        return dto;
    }
    
    /**
     * 根据标签组ID获取标签列表
     */
    private List<UserTag> getTagsByGroupId(Long groupId) {
        try {
            // A query error is logged and rethrown, so that no caller reads it as "no tags": not
            // the delete check, nor the tag count, nor the tag list sent to WeChat.
            return userTagMapper.selectByGroupId(groupId);
        } catch (Exception e) {
            log.error("根据标签组ID查询标签失败: groupId={}", groupId, e);
            throw e;
        }
    }
    
    /**
     * 同步标签组到企业微信内部方法
     */
    private boolean syncTagGroupToWechatInternal(TagGroup tagGroup, String operation, String accessToken) {
        // Dispatches to the WeChat call for create, update or delete and hands the response to
        // handleTagGroupSyncResult, which writes the row's sync status.
        try {
            Map<String, Object> result = null;
            
            switch (operation) {
                case "create":
                    result = createWechatTagGroup(accessToken, tagGroup);
                    break;
                case "update":
                    result = updateWechatTagGroup(accessToken, tagGroup);
                    break;
                case "delete":
                    result = deleteWechatTagGroup(accessToken, tagGroup);
                    break;
                default:
                    // An unknown operation returns false without touching the row's sync status.
                    log.warn("未知的同步操作: {}", operation);
                    return false;
            }
            
            // 处理同步结果
            return handleTagGroupSyncResult(tagGroup, result, operation);
            
        } catch (Exception e) {
            // Any exception from the call or the result handler sets sync status 2 with the
            // exception message, so the row never stays marked as synced after a failure.
            log.error("同步标签组到企业微信失败: groupId={}, operation={}", 
                    tagGroup.getId(), operation, e);
            
            // 更新同步状态为失败
            updateTagGroupSyncStatus(tagGroup.getId(), 2, "同步异常: " + e.getMessage());
            
            return false;
        }
    }
    
    /**
     * 创建企业微信标签组
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> createWechatTagGroup(String accessToken, TagGroup tagGroup) {
        // 构建创建参数
        Map<String, Object> params = new HashMap<>();
        
        // 验证必要参数
        if (StringUtils.isEmpty(tagGroup.getName())) {
            // An empty name is answered with a local non-zero errcode instead of a WeChat call, so
            // handleTagGroupSyncResult records it as a failure.
            log.error("标签组名称不能为空: groupId={}", tagGroup.getId());
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("errcode", 40063); // 参数错误
            errorResult.put("errmsg", "标签组名称不能为空");
            return errorResult;
        }
        
        // 标签组名称最多保留30个字符
        String groupName = tagGroup.getName().trim();
        // Names are trimmed and then cut to 30 characters: a 35-character name sends only its
        // first 30.
        if (groupName.length() > 30) {
            groupName = groupName.substring(0, 30);
        }
        
        // order不能小于0
        Integer order = tagGroup.getOrder();
        // A null or negative order is sent as 0.
        if (order == null || order < 0) {
            order = 0;
        }
        
        // 1. 构建标签数据
        List<UserTag> tags = getTagsByGroupId(tagGroup.getId());
        List<Map<String, Object>> tagList = new ArrayList<>();
        
        // Each tag with a non-empty name is sent with the same trimming, 30-character cut and
        // order rule as the group; tags with empty names are left out. Query errors from
        // getTagsByGroupId propagate to the caller's catch.
        if (!tags.isEmpty()) {
            for (UserTag tag : tags) {
                // 跳过名称为空的标签
                if (StringUtils.isNotEmpty(tag.getName())) {
                    Map<String, Object> tagInfo = new HashMap<>();
                    
                    // 标签名称最多保留30个字符
                    String tagName = tag.getName().trim();
                    if (tagName.length() > 30) {
                        tagName = tagName.substring(0, 30);
                    }
                    
                    tagInfo.put("name", tagName);
                    
                    // 标签order不能小于0
                    Integer tagOrder = tag.getOrder();
                    if (tagOrder == null || tagOrder < 0) {
                        tagOrder = 0;
                    }
                    tagInfo.put("order", tagOrder);
                    
                    tagList.add(tagInfo);
                }
            }
        }
        
        // 2. 如果没有标签，添加一个默认标签
        if (tagList.isEmpty()) {
            // When no tag qualifies, one default tag is added so the request never carries an
            // empty tag list. The name is cut to 26 characters before the 3-character suffix, so a
            // 28-character group name gives a 29-character tag name, within 30.
            Map<String, Object> defaultTag = new HashMap<>();
            String defaultTagName = groupName;
            // 截断后再拼接默认后缀
            if (defaultTagName.length() > 26) {
                defaultTagName = defaultTagName.substring(0, 26);
            }
            defaultTag.put("name", defaultTagName + "_默认");
            defaultTag.put("order", 0);
            tagList.add(defaultTag);
        }
        
        // 3. 构建请求参数
        params.put("group_name", groupName);
        // The group name sent is the trimmed and cut one, so it may differ from the stored name.
        params.put("order", order);
        params.put("tag", tagList);
        
        // 4. 记录请求日志
        log.info("创建企业微信标签组参数: groupId={}, params={}", 
                tagGroup.getId(), params);
        
        try {
            // 5. 调用企业微信API
            return wechatWorkApiService.addCorpTag(accessToken, params);
        } catch (Exception e) {
            // API exceptions are turned into a non-zero errcode map so the result handler records
            // the failure in the row's sync status.
            log.error("调用企业微信API创建标签组异常: groupId={}", tagGroup.getId(), e);
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("errcode", 500); // 服务器错误
            errorResult.put("errmsg", "API调用异常: " + e.getMessage());
            return errorResult;
        }
    }
    
    /**
     * 更新企业微信标签组
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> updateWechatTagGroup(String accessToken, TagGroup tagGroup) {
        // 按企业微信标签组ID修改名称和排序
        Map<String, Object> params = new HashMap<>();
        // Only the WeChat group id, name and order are sent. The name goes as stored, without the
        // trimming and 30-character cut used on create, and a null order is sent as 0.
        params.put("id", tagGroup.getWechatGroupId());
        params.put("name", tagGroup.getName());
        params.put("order", tagGroup.getOrder() != null ? tagGroup.getOrder() : 0);
        
        // Exceptions from this call are not caught here; they reach syncTagGroupToWechatInternal's
        // catch, which sets sync status 2.
        return wechatWorkApiService.editCorpTag(accessToken, params);
    }
    
    /**
     * 删除企业微信标签组
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> deleteWechatTagGroup(String accessToken, TagGroup tagGroup) {
        // A group with no WeChat id gets a local errcode 0 reply, so the handler treats the delete
        // as a success and sets sync status 1.
        if (StringUtils.isEmpty(tagGroup.getWechatGroupId())) {
            Map<String, Object> result = new HashMap<>();
            result.put("errcode", 0);
            result.put("errmsg", "标签组未同步到企业微信，无需删除");
            return result;
        }
        
        // Only the group id is passed, with null for tag ids.
        String[] groupIds = {tagGroup.getWechatGroupId()};
        return wechatWorkApiService.delCorpTag(accessToken, null, groupIds);
    }
    
    /**
     * 处理标签组同步结果
     */
    @SuppressWarnings("unchecked")
    private boolean handleTagGroupSyncResult(TagGroup tagGroup, Map<String, Object> result, String operation) {
        // A null response from the API service is recorded as sync status 2.
        if (result == null) {
            updateTagGroupSyncStatus(tagGroup.getId(), 2, "企业微信API调用失败");
            return false;
        }
        
        Integer errcode = (Integer) result.get("errcode");
        String errmsg = (String) result.get("errmsg");
        
        // Only an errcode of exactly 0 counts as success; a missing errcode takes the failure
        // branch.
        if (errcode != null && errcode == 0) {
            // 同步成功
            if ("create".equals(operation)) {
                // 创建成功，保存企业微信返回的标签组ID
                Map<String, Object> tagGroupData = (Map<String, Object>) result.get("tag_group");
                // The WeChat group id is saved only for create and only when the response has
                // tag_group; otherwise the row keeps no WeChat id and later syncs will try create
                // again.
                if (tagGroupData != null) {
                    String wechatGroupId = (String) tagGroupData.get("group_id");
                    updateTagGroupWechatInfo(tagGroup.getId(), wechatGroupId);
                }
            }
            
            // 更新同步状态为成功（1=成功）
            updateTagGroupSyncStatus(tagGroup.getId(), 1, "同步成功");
            
            log.info("标签组同步到企业微信成功: groupId={}, operation={}", 
                    tagGroup.getId(), operation);
            return true;
        } else {
            // 同步失败
            String errorMsg = "同步失败: " + (errmsg != null ? errmsg : "未知错误");
            // The stored error message is prefixed and uses WeChat's errmsg, or a fixed fallback
            // when errmsg is missing.
            updateTagGroupSyncStatus(tagGroup.getId(), 2, errorMsg);
            
            log.error("标签组同步到企业微信失败: groupId={}, operation={}, errcode={}, errmsg={}", 
                    tagGroup.getId(), operation, errcode, errmsg);
            return false;
        }
    }
    
    /**
     * 更新标签组企业微信信息
     */
    private void updateTagGroupWechatInfo(Long groupId, String wechatGroupId) {
        try {
            // Builds an object with only the id, WeChat group id and update time, so this update
            // carries just these values instead of writing back a full entity.
            TagGroup updateGroup = new TagGroup();
            updateGroup.setId(groupId);
            updateGroup.setWechatGroupId(wechatGroupId);
            updateGroup.setUpdateTime(LocalDateTime.now());
            
            tagGroupMapper.update(updateGroup);
            
        } catch (Exception e) {
            log.error("更新标签组企业微信信息失败: groupId={}, wechatGroupId={}", 
                    groupId, wechatGroupId, e);
        }
    }
    
    /**
     * 更新标签组同步状态
     */
    private void updateTagGroupSyncStatus(Long groupId, Integer syncStatus, String errorMsg) {
        try {
            // Same pattern as updateTagGroupWechatInfo: a new object with only the id and sync
            // fields, so other columns are not taken from a stale entity.
            TagGroup updateGroup = new TagGroup();
            updateGroup.setId(groupId);
            updateGroup.setSyncStatus(syncStatus);
            updateGroup.setLastSyncTime(LocalDateTime.now());
            updateGroup.setUpdateTime(LocalDateTime.now());
            
            // Status 2 stores the message when one is given, status 1 sets the message to null,
            // and any other status leaves it unset on the update object.
            if (syncStatus == 2 && StringUtils.isNotEmpty(errorMsg)) {
                updateGroup.setSyncErrorMsg(errorMsg);
            } else if (syncStatus == 1) {
                updateGroup.setSyncErrorMsg(null); // 清空错误信息
            }
            
            tagGroupMapper.update(updateGroup);
            
        } catch (Exception e) {
            log.error("更新标签组同步状态失败: groupId={}, syncStatus={}", 
                    groupId, syncStatus, e);
        }
    }
    
    /**
     * 同步标签组到企业微信（在当前线程中直接执行）
     */
    private void syncTagGroupToWechat(TagGroup tagGroup, String operation) {
        // Runs the WeChat call in the current thread and returns nothing, so callers cannot see
        // the outcome. Every exception is logged and swallowed, which keeps the caller's database
        // work from being rolled back.
        try {
            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    tagGroup.getHospitalId(), tagGroup.getAppcode());

            // A missing config or token returns before syncTagGroupToWechatInternal, so the row's
            // sync status is not changed; a new group keeps status 0.
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.warn("同步标签组失败: 未找到企业微信配置, tagGroupId={}", tagGroup.getId());
                return;
            }
            
            // 获取企业微信访问令牌
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("同步标签组失败: 获取企业微信访问令牌失败, tagGroupId={}", tagGroup.getId());
                return;
            }
            
            // 执行同步
            boolean success = syncTagGroupToWechatInternal(tagGroup, operation, accessToken);
            // success reflects only the WeChat call and its result handling; it is logged and not
            // returned.
            log.info("同步标签组完成: tagGroupId={}, operation={}, success={}", 
                    tagGroup.getId(), operation, success);
            
        } catch (Exception e) {
            log.error("同步标签组异常: tagGroupId={}, operation={}", tagGroup.getId(), operation, e);
        }
    }
}
