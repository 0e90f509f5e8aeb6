/*
 * Keeps local tag rows, scoped by hospital id and app code, in step with WeChat Work corp tags in
 * both directions. Local create, update and delete write through UserTagMapper and then push the
 * change through the private syncTagToWechat. That method takes the first authorized corp for the
 * tag, fetches an access token, calls the add, edit or delete API and records the outcome on the
 * row as syncStatus 1 or 2 with a message. Inbound paths read the whole corp tag list and insert
 * or update local rows matched by WeChat tag id via findTagByWechatTagId. After changes that touch
 * a groupId, TagGroupService recounts that group, and a failed recount is only logged. Most public
 * methods catch exceptions and report failure through their return value, while the
 * database-delete and cleanup methods log and rethrow.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.UserTag;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.mapper.UserTagMapper;
import com.tormeria.scrm.service.TagGroupService;
import com.tormeria.scrm.service.TagService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkConfigService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户标签管理服务实现类
 * 功能描述: 实现标签管理的具体业务逻辑，包括与企业微信的标签同步功能
 */
@Service
public class TagServiceImpl implements TagService {

    private static final Logger log = LoggerFactory.getLogger(TagServiceImpl.class);

    /**
     * Store for tag rows; the helpers that record sync results reload rows from it by id rather
     * than trusting the object passed in.
     */
    @Autowired
    private UserTagMapper tagMapper;

    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;

    /**
     * Maps a hospital id and app code to authorized corp rows; wherever this class fetches its own
     * token, it takes the first row's corp id and permanent code.
     */
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;
    
    /**
     * Recounts a group after a tag joins, leaves, is deleted or changes status; each call is
     * wrapped so a failed recount does not fail the tag operation itself.
     */
    @Autowired
    private TagGroupService tagGroupService;

    /**
     * Returns one page of tags plus the total matching count, with both mapper calls sharing one
     * filter map so the total and the page agree on filters. The offset is (pageIndex - 1) *
     * pageSize, e.g. pageIndex 3 and pageSize 20 skip the first 40 rows. A null pageIndex or
     * pageSize fails on unboxing and, like any other error, yields PageResponse.empty().
     */
    @Override
    public PageResponse<UserTagDTO> getTagList(String hospitalId, String appcode, Integer pageIndex, Integer pageSize, String keyword, String category, Integer status) {
        try {
            // 构建查询参数
            Map<String, Object> params = new HashMap<>();
            // Filters are added only when given; an empty keyword or category means no filter on
            // that field rather than a match on empty text.
            if (StringUtils.isNotEmpty(keyword)) {
                params.put("keyword", keyword);
            }
            if (StringUtils.isNotEmpty(category)) {
                params.put("category", category);
            }
            // Only null skips the status filter, so a status of 0 still filters.
            if (status != null) {
                params.put("status", status);
            }
            
            // 查询总数
            int total = tagMapper.countByHospitalIdAndAppcode(hospitalId, appcode, params);
            
            // 查询数据列表
            int offset = (pageIndex - 1) * pageSize;
            // The mapper receives the row offset, not the page number; for page 1 the offset is 0.
            List<UserTag> tags = tagMapper.selectByHospitalIdAndAppcode(hospitalId, appcode, params, offset, pageSize);
            
            // 转换为DTO列表
            List<UserTagDTO> tagDTOs = tags.stream()
                    .map(this::convertToDto)
                    .collect(Collectors.toList());
            
            // total comes from the count query, so it can exceed tagDTOs.size() whenever more rows
            // match than fit on one page.
            return PageResponse.success(tagDTOs, total, pageIndex, pageSize);
            
        } catch (Exception e) {
            // The exception is logged with its stack trace and swallowed, so callers see an empty
            // page rather than an error.
            log.error("获取标签列表失败: {}", e.getMessage(), e);
            return PageResponse.empty();
        }
    }

    /**
     * A null id, a missing row and a failed read all return null, so callers cannot tell them
     * apart from the return value alone.
     */
    @Override
    public UserTagDTO getTagById(Long id) {
        if (id == null) {
            return null;
        }
        
        try {
            UserTag tag = tagMapper.selectById(id);
            if (tag == null) {
                return null;
            }
            
            return convertToDto(tag);
            
        } catch (Exception e) {
            log.error("获取标签详情失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns one DTO per row that selectByIds yields; a null or empty id list and any read
     * failure both give a new empty list rather than null.
     */
    @Override
    public List<UserTagDTO> getTagsByIds(List<Long> tagIds) {
        if (tagIds == null || tagIds.isEmpty()) {
            return new ArrayList<>();
        }
        
        try {
            List<UserTag> tags = tagMapper.selectByIds(tagIds);
            return tags.stream()
                    .map(this::convertToDto)
                    .collect(Collectors.toList());
                    
        } catch (Exception e) {
            log.error("根据ID列表获取标签失败: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Validates in a fixed order (null DTO, empty name, empty hospital id or app code) and returns
     * at the first failure with success false and a message. Valid input is inserted with defaults
     * filled in and, when sync is on and no WeChat id was supplied, pushed to WeChat. Exceptions
     * are caught here, so the caller learns of failure only through the success key of the
     * returned map.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> createTag(UserTagDTO tagDTO) {
        Map<String, Object> result = new HashMap<>();
        
        if (tagDTO == null) {
            result.put("success", false);
            result.put("message", "标签数据不能为空");
            return result;
        }
        
        if (StringUtils.isEmpty(tagDTO.getName())) {
            result.put("success", false);
            result.put("message", "标签名称不能为空");
            return result;
        }
        
        if (StringUtils.isEmpty(tagDTO.getHospitalId()) || StringUtils.isEmpty(tagDTO.getAppcode())) {
            result.put("success", false);
            result.put("message", "医院ID和应用编码不能为空");
            return result;
        }
        
        try {
            // 转换为实体对象
            UserTag tag = convertToEntity(tagDTO);
            
            // 设置默认时间
            LocalDateTime now = LocalDateTime.now();
            // One timestamp feeds both fields, so a new tag starts with createTime equal to
            // updateTime; any times carried on the DTO are overwritten.
            tag.setCreateTime(now);
            tag.setUpdateTime(now);
            
            // 默认状态为启用
            if (tag.getStatus() == null) {
                // Only a missing status is defaulted; a caller-supplied 0 is kept.
                tag.setStatus(1);
            }
            
            // 默认同步到企业微信
            if (tag.getSyncToWechat() == null) {
                // Sync defaults to on, so a DTO without the flag is pushed to WeChat right after
                // the insert.
                tag.setSyncToWechat(1);
            }
            
            // 默认同步状态为未同步
            tag.setSyncStatus(0);
            
            // 保存到数据库
            int rows = tagMapper.insert(tag);
            
            // A zero row count skips the WeChat push and the group recount and reports a plain
            // failure.
            if (rows > 0) {
                // 如果需要同步到企业微信，执行同步
                if (tag.getSyncToWechat() == 1 && StringUtils.isEmpty(tag.getWechatTagId())) {
                    // The push runs only after the row exists, since its helpers record the
                    // outcome by reloading the row by tag.getId(). Push failures are recorded on
                    // the row and not raised, so creation still reports success. A caller-supplied
                    // WeChat id skips the push entirely.
                    syncTagToWechat(tag, "create");
                }
                
                // 更新标签组计数
                if (tag.getGroupId() != null) {
                    try {
                        // The tag is already inserted, so a failed recount is logged at warn level
                        // and creation still counts as a success.
                        tagGroupService.updateTagCount(tag.getGroupId());
                        log.debug("更新标签组计数成功: groupId={}", tag.getGroupId());
                    } catch (Exception e) {
                        log.warn("更新标签组计数失败: groupId={}, error={}", tag.getGroupId(), e.getMessage());
                    }
                }
                
                result.put("success", true);
                result.put("message", "创建标签成功");
                result.put("tagId", tag.getId());
                result.put("wechatTagId", tag.getWechatTagId());
                // wechatTagId and syncStatus come from the tag object built here; the push helpers
                // write their results to a freshly loaded copy of the row.
                result.put("syncStatus", tag.getSyncStatus());
            } else {
                result.put("success", false);
                result.put("message", "创建标签失败");
            }
            
        } catch (Exception e) {
            log.error("创建标签失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "创建标签失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Requires an existing row with the DTO's id; a null DTO, null id or unknown id returns false
     * without writing. After the write, WeChat is updated only when the stored row already has a
     * WeChat tag id, so this path does not create WeChat tags. Group recounts follow when the
     * group id differs, and any exception yields false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateTag(UserTagDTO tagDTO) {
        if (tagDTO == null || tagDTO.getId() == null) {
            return false;
        }
        
        try {
            // 检查标签是否存在
            UserTag existTag = tagMapper.selectById(tagDTO.getId());
            if (existTag == null) {
                return false;
            }
            
            // 转换为实体对象
            UserTag tag = convertToEntity(tagDTO);
            
            // 设置更新时间
            tag.setUpdateTime(LocalDateTime.now());
            
            // 更新数据库
            boolean updateSuccess = tagMapper.update(tag) > 0;
            
            if (updateSuccess) {
                // 如果需要同步到企业微信且标签有企微ID，执行同步更新
                // 数据未带同步标志时（不更新该字段），按已存的标志判断
                if (Objects.equals(tag.getSyncToWechat() != null ? tag.getSyncToWechat() : existTag.getSyncToWechat(), 1) &&
                    StringUtils.isNotEmpty(existTag.getWechatTagId())) {
                    // 重新查询更新后的标签信息
                    UserTag updatedTag = tagMapper.selectById(tag.getId());
                    // The reloaded row is pushed rather than the DTO-built entity, so WeChat
                    // receives the stored name, order and WeChat id as they stand after the
                    // update.
                    syncTagToWechat(updatedTag, "update");
                }
                
                // 如果标签组发生变化，更新相关标签组的计数
                Long oldGroupId = existTag.getGroupId();
                Long newGroupId = tag.getGroupId();
                // Compares the stored group with the DTO's groupId. Example: moving from group 5
                // to 7 recounts both; from 5 to null recounts only 5; equal ids, including both
                // null, recount nothing.
                if (!Objects.equals(oldGroupId, newGroupId)) {
                    // 更新原标签组计数
                    if (oldGroupId != null) {
                        try {
                            // Each recount has its own try, so a failure on the old group does not
                            // stop the new group's recount.
                            tagGroupService.updateTagCount(oldGroupId);
                            log.debug("更新原标签组计数成功: groupId={}", oldGroupId);
                        } catch (Exception e) {
                            log.warn("更新原标签组计数失败: groupId={}, error={}", oldGroupId, e.getMessage());
                        }
                    }
                    
                    // 更新新标签组计数
                    if (newGroupId != null) {
                        try {
                            tagGroupService.updateTagCount(newGroupId);
                            log.debug("更新新标签组计数成功: groupId={}", newGroupId);
                        } catch (Exception e) {
                            log.warn("更新新标签组计数失败: groupId={}, error={}", newGroupId, e.getMessage());
                        }
                    }
                }
            }
            
            // Reflects only the database write; a failed WeChat push or recount does not change
            // it.
            return updateSuccess;
            
        } catch (Exception e) {
            log.error("更新标签失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Loads the row first so its WeChat id, sync flag and group survive the delete for use by the
     * push and the recount. Returns false for a null or unknown id, or on any exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteTag(Long id) {
        if (id == null) {
            return false;
        }
        
        try {
            // 检查标签是否存在
            UserTag existTag = tagMapper.selectById(id);
            if (existTag == null) {
                return false;
            }
            
            // 如果标签已同步到企业微信，需要从企微删除
            if (existTag.getSyncToWechat() == 1 && 
                StringUtils.isNotEmpty(existTag.getWechatTagId())) {
                // The WeChat delete runs while the row still exists, because its outcome is
                // written onto that row through updateSyncStatus. Its failures are only recorded,
                // so the local delete goes ahead either way.
                syncTagToWechat(existTag, "delete");
            }
            
            // 从数据库删除
            boolean deleteSuccess = tagMapper.deleteById(id) > 0;
            
            // 删除标签后更新标签组计数
            if (deleteSuccess && existTag.getGroupId() != null) {
                // The recount uses the group id read before deletion and runs only when a row was
                // actually removed.
                try {
                    tagGroupService.updateTagCount(existTag.getGroupId());
                    log.debug("删除标签后更新标签组计数成功: groupId={}", existTag.getGroupId());
                } catch (Exception e) {
                    log.warn("删除标签后更新标签组计数失败: groupId={}, error={}", existTag.getGroupId(), e.getMessage());
                }
            }
            
            // true only when deleteById reported at least one removed row.
            return deleteSuccess;
            
        } catch (Exception e) {
            log.error("删除标签失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Changes only the status column; any non-null value is accepted and nothing is pushed to
     * WeChat. The row is read first to learn its group for the recount; null arguments, an unknown
     * id or an exception return false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateTagStatus(Long id, Integer status) {
        if (id == null || status == null) {
            return false;
        }
        
        try {
            // 检查标签是否存在
            UserTag existTag = tagMapper.selectById(id);
            if (existTag == null) {
                return false;
            }
            
            // 更新状态
            boolean updateSuccess = tagMapper.updateStatus(id, status) > 0;
            
            // 更新标签状态后重新计算标签组计数
            if (updateSuccess && existTag.getGroupId() != null) {
                // Recounted after every successful status change, not only when a tag moves
                // between groups.
                try {
                    tagGroupService.updateTagCount(existTag.getGroupId());
                    log.debug("更新标签状态后重新计算标签组计数成功: groupId={}", existTag.getGroupId());
                } catch (Exception e) {
                    log.warn("更新标签状态后重新计算标签组计数失败: groupId={}, error={}", existTag.getGroupId(), e.getMessage());
                }
            }
            
            return updateSuccess;
            
        } catch (Exception e) {
            log.error("更新标签状态失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Pulls the whole corp tag library with the first authorized corp's token and mirrors it into
     * local rows: tags found by WeChat id are updated, the rest inserted. Each tag has its own
     * try, so one bad tag is logged and skipped while the rest continue. Setup failures return
     * success false. Each lookup reads every local tag of the hospital and app.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> syncWechatTags(String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
            result.put("success", false);
            result.put("message", "医院ID和应用编码不能为空");
            return result;
        }
        
        try {
            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = 
                    suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }
            // Only the first authorized corp is used when several match.
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            // An empty token stops the sync before any tag call to WeChat.
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 获取企业微信标签列表
            Map<String, Object> wechatResult = wechatWorkApiService.getCorpTagList(accessToken, null, null);
            if (wechatResult == null) {
                result.put("success", false);
                result.put("message", "获取企业微信标签列表失败");
                return result;
            }
            
            // 解析企业微信返回的标签数据
            Integer errcode = (Integer) wechatResult.get("errcode");
            // Anything other than an Integer 0 errcode fails, including a missing errcode; a null
            // errmsg is concatenated into the message as is.
            if (errcode == null || errcode != 0) {
                String errmsg = (String) wechatResult.get("errmsg");
                result.put("success", false);
                result.put("message", "获取企业微信标签失败: " + errmsg);
                return result;
            }
            
            // The response is walked as nested maps and lists; a value of another type throws
            // ClassCastException, which the outer catch turns into success false.
            List<Map<String, Object>> tagGroups = (List<Map<String, Object>>) wechatResult.get("tag_group");
            // An empty library is a success with every counter at 0, not an error.
            if (tagGroups == null || tagGroups.isEmpty()) {
                result.put("success", true);
                result.put("totalCount", 0);
                result.put("successCount", 0);
                result.put("updateCount", 0);
                result.put("newCount", 0);
                result.put("message", "企业微信中没有标签数据");
                return result;
            }
            
            // Example: three tags where one update and one insert succeed and one throws give
            // totalCount 3, successCount 2, updateCount 1, newCount 1.
            int totalCount = 0;
            int successCount = 0;
            int updateCount = 0;
            int newCount = 0;
            
            // 遍历标签组和标签
            for (Map<String, Object> tagGroup : tagGroups) {
                // group_id and group_name are applied to every tag inside this group.
                String groupId = (String) tagGroup.get("group_id");
                String groupName = (String) tagGroup.get("group_name");
                List<Map<String, Object>> tags = (List<Map<String, Object>>) tagGroup.get("tag");
                
                // A group without a tag list adds nothing to any counter.
                if (tags != null) {
                    for (Map<String, Object> tagData : tags) {
                        // Counted before the try, so tags that throw still count toward
                        // totalCount.
                        totalCount++;
                        
                        try {
                            // Fields are cast from the response map; a non-Integer order throws
                            // and only this tag is skipped.
                            String wechatTagId = (String) tagData.get("id");
                            String tagName = (String) tagData.get("name");
                            Integer order = (Integer) tagData.get("order");
                            
                            // 查找是否已存在该企微标签
                            UserTag existTag = findTagByWechatTagId(wechatTagId, hospitalId, appcode);
                            
                            // Existing rows get name, category, order and WeChat group from
                            // WeChat; status, color and the sync flag stay as stored.
                            if (existTag != null) {
                                // 更新现有标签
                                existTag.setName(tagName);
                                existTag.setCategory(groupName);
                                // A missing order becomes 0, here and on insert.
                                existTag.setOrder(order != null ? order : 0);
                                existTag.setWechatGroupId(groupId);
                                existTag.setSyncStatus(1);
                                existTag.setLastSyncTime(LocalDateTime.now());
                                existTag.setUpdateTime(LocalDateTime.now());
                                
                                // A zero row count leaves both counters unchanged, so such a tag
                                // counts only toward totalCount.
                                if (tagMapper.update(existTag) > 0) {
                                    updateCount++;
                                    successCount++;
                                }
                            } else {
                                // 创建新标签
                                UserTag newTag = new UserTag();
                                newTag.setHospitalId(hospitalId);
                                newTag.setAppcode(appcode);
                                newTag.setName(tagName);
                                newTag.setCategory(groupName);
                                // New rows from WeChat get a fixed default color and status 1.
                                newTag.setColor("#1890ff"); // 默认颜色
                                newTag.setOrder(order != null ? order : 0);
                                newTag.setStatus(1);
                                newTag.setWechatTagId(wechatTagId);
                                newTag.setWechatGroupId(groupId);
                                newTag.setSyncToWechat(1);
                                // Marked synced with the sync flag on, since the row mirrors a tag
                                // that already exists in WeChat.
                                newTag.setSyncStatus(1);
                                newTag.setLastSyncTime(LocalDateTime.now());
                                LocalDateTime now = LocalDateTime.now();
                                newTag.setCreateTime(now);
                                newTag.setUpdateTime(now);
                                
                                if (tagMapper.insert(newTag) > 0) {
                                    newCount++;
                                    successCount++;
                                }
                            }
                        } catch (Exception e) {
                            // Logs the raw tag map and moves on to the next tag; the counters stay
                            // as they were.
                            log.error("同步单个标签失败: {}", tagData, e);
                        }
                    }
                }
            }
            
            result.put("success", true);
            result.put("totalCount", totalCount);
            result.put("successCount", successCount);
            result.put("updateCount", updateCount);
            result.put("newCount", newCount);
            // The message lists counts in the order total, success, new, update, while the map
            // keys hold the same numbers.
            result.put("message", String.format("同步完成，共处理%d个标签，成功%d个，新增%d个，更新%d个", 
                    totalCount, successCount, newCount, updateCount));
            
        } catch (Exception e) {
            log.error("同步企业微信标签失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "同步失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Public push of one stored tag that returns a result map instead of only recording status. It
     * creates the WeChat tag when the row has no WeChat id and edits it otherwise; deletion is not
     * offered here. The response handling repeats handleSyncResult so the outcome can also be
     * placed in the result map, and each outcome is written to the row through updateSyncStatus.
     */
    @Override
    public Map<String, Object> syncTagToWechat(Long id) {
        Map<String, Object> result = new HashMap<>();
        
        if (id == null) {
            result.put("success", false);
            result.put("message", "标签ID不能为空");
            return result;
        }
        
        try {
            // 获取标签信息
            UserTag tag = tagMapper.selectById(id);
            if (tag == null) {
                result.put("success", false);
                result.put("message", "标签不存在");
                return result;
            }
            
            // 检查是否启用企业微信同步
            if (tag.getSyncToWechat() != 1) {
                // Reached for any stored flag other than 1, such as 0; nothing is sent to WeChat.
                result.put("success", false);
                result.put("message", "该标签未启用企业微信同步");
                return result;
            }
            
            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                tag.getHospitalId(), tag.getAppcode());
            // Same corp lookup as the private push; the first row is used.
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 判断操作类型：新增或更新
            String operation = StringUtils.isNotEmpty(tag.getWechatTagId()) ? "update" : "create";
            
            Map<String, Object> syncResult = null;
            // Example: a row with an empty or null WeChat id takes the create branch, one with an
            // id takes update. Only these two values are produced above.
            switch (operation) {
                case "create":
                    syncResult = createWechatTag(accessToken, tag);
                    break;
                case "update":
                    syncResult = updateWechatTag(accessToken, tag);
                    break;
                default:
                    result.put("success", false);
                    result.put("message", "不支持的同步操作: " + operation);
                    return result;
            }
            
            // 处理同步结果
            if (syncResult == null) {
                // A null API response is recorded on the row as status 2 before returning.
                updateSyncStatus(tag.getId(), 2, "企业微信API调用失败");
                result.put("success", false);
                result.put("message", "企业微信API调用失败");
                return result;
            }
            
            Integer errcode = (Integer) syncResult.get("errcode");
            String errmsg = (String) syncResult.get("errmsg");
            
            // Success requires errcode exactly 0; a missing errcode is a failure.
            if (errcode != null && errcode == 0) {
                // 同步成功
                if ("create".equals(operation)) {
                    // 创建操作需要回填企微标签ID
                    Map<String, Object> tagGroup = (Map<String, Object>) syncResult.get("tag_group");
                    // The create response carries the new tag in tag_group; since createWechatTag
                    // sends exactly one tag, the first entry's id is the new WeChat id.
                    if (tagGroup != null) {
                        String groupId = (String) tagGroup.get("group_id");
                        List<Map<String, Object>> tags = (List<Map<String, Object>>) tagGroup.get("tag");
                        if (tags != null && !tags.isEmpty()) {
                            String wechatTagId = (String) tags.get(0).get("id");
                            // The backfill reloads the row by id and writes the WeChat tag and
                            // group ids; a failure there is only logged and does not change the
                            // success reported below.
                            updateTagWechatInfo(tag.getId(), wechatTagId, groupId);
                        }
                    }
                }
                
                // Written after the backfill; both helpers reload the row, so this write keeps the
                // backfilled ids.
                updateSyncStatus(tag.getId(), 1, "同步成功");
                result.put("success", true);
                result.put("message", "同步成功");
                
                log.info("标签同步到企业微信成功: tagId={}, operation={}", tag.getId(), operation);
            } else {
                // 同步失败
                String errorMsg = "同步失败: " + (errmsg != null ? errmsg : "未知错误");
                // The same text goes to the row's error field and to the caller.
                updateSyncStatus(tag.getId(), 2, errorMsg);
                result.put("success", false);
                result.put("message", errorMsg);
                
                log.error("标签同步到企业微信失败: tagId={}, operation={}, errcode={}, errmsg={}", 
                        tag.getId(), operation, errcode, errmsg);
            }
            
        } catch (Exception e) {
            // Exceptions go to the result map only; the row's sync status is not touched on this
            // path.
            log.error("同步标签到企业微信失败: id={}", id, e);
            result.put("success", false);
            result.put("message", "同步异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 根据企微标签ID查找本地标签
     */
    private UserTag findTagByWechatTagId(String wechatTagId, String hospitalId, String appcode) {
        // Reads every tag of the hospital and app with no filters and matches the WeChat tag id in
        // memory. Returns the first match, or null when nothing matches or the read fails.
        try {
            // 使用现有的查询方法，通过过滤获取标签
            Map<String, Object> params = new HashMap<>();
            // Offset 0 with Integer.MAX_VALUE as page size turns the paged query into a read of
            // all rows.
            List<UserTag> allTags = tagMapper.selectByHospitalIdAndAppcode(hospitalId, appcode, params, 0, Integer.MAX_VALUE);
            
            // 从结果中查找匹配的标签
            return allTags.stream()
                    .filter(tag -> wechatTagId.equals(tag.getWechatTagId()))
                    .findFirst()
                    .orElse(null);
                    
        } catch (Exception e) {
            // Read failures are logged and reported as no match, so callers treat them as an
            // absent tag.
            log.error("查找企业微信标签失败: wechatTagId={}", wechatTagId, e);
            return null;
        }
    }

    /**
     * 转换为DTO对象
     */
    private UserTagDTO convertToDto(UserTag tag) {
        if (tag == null) {
            return null;
        }
        
        UserTagDTO dto = new UserTagDTO();
        // copyProperties fills same-named properties whose types fit; the time fields differ in
        // type (LocalDateTime on the entity, epoch millis on the DTO) and are set below instead.
        BeanUtils.copyProperties(tag, dto);
        
        // 转换时间戳
        if (tag.getCreateTime() != null) {
            // Local times are read as UTC+8, so a stored 08:00 becomes the epoch millis of 00:00
            // UTC on the same day.
            dto.setCreateTime(tag.getCreateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (tag.getUpdateTime() != null) {
            dto.setUpdateTime(tag.getUpdateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (tag.getLastSyncTime() != null) {
            dto.setLastSyncTime(tag.getLastSyncTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        
        return dto;
    }

    /**
     * 转换为实体对象
     */
    private UserTag convertToEntity(UserTagDTO dto) {
        if (dto == null) {
            return null;
        }
        
        UserTag entity = new UserTag();
        // As in convertToDto, the time fields are left out by copyProperties and converted below.
        BeanUtils.copyProperties(dto, entity);
        
        // 转换时间戳
        if (dto.getCreateTime() != null) {
            // Inverse of convertToDto: epoch millis are shown in UTC+8, so millis for 00:00 UTC
            // become 08:00 local. An entity time with sub-millisecond digits loses them on a round
            // trip through the DTO.
            entity.setCreateTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(dto.getCreateTime()), ZoneOffset.of("+8")));
        }
        if (dto.getUpdateTime() != null) {
            entity.setUpdateTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(dto.getUpdateTime()), ZoneOffset.of("+8")));
        }
        if (dto.getLastSyncTime() != null) {
            entity.setLastSyncTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(dto.getLastSyncTime()), ZoneOffset.of("+8")));
        }
        
        // Fields absent from the DTO stay null on the entity, which updateTag passes straight to
        // the mapper.
        return entity;
    }

    /**
     * 同步标签到企业微信
     */
    private void syncTagToWechat(UserTag tag, String operation) {
        // Push used by createTag, updateTag and deleteTag. Missing configuration, token failures
        // and exceptions are written to the row as status 2 with a reason instead of being raised
        // to the caller, and API responses go to handleSyncResult.
        try {
            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                tag.getHospitalId(), tag.getAppcode());
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.warn("未找到企业微信配置，跳过同步: hospitalId={}, appcode={}", tag.getHospitalId(), tag.getAppcode());
                // The missing configuration is recorded on the row so the reason stays visible
                // later.
                updateSyncStatus(tag.getId(), 2, "未找到企业微信配置");
                return;
            }
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.error("获取企业微信访问令牌失败");
                // A failed token is recorded as status 2 and nothing is sent to WeChat.
                updateSyncStatus(tag.getId(), 2, "获取访问令牌失败");
                return;
            }
            
            Map<String, Object> result = null;
            // The callers here pass "create", "update" or "delete"; any other value returns
            // without touching the row.
            switch (operation) {
                case "create":
                    result = createWechatTag(accessToken, tag);
                    break;
                case "update":
                    result = updateWechatTag(accessToken, tag);
                    break;
                case "delete":
                    // Works from the WeChat id held on the row; the status write that follows
                    // finds the row because deleteTag calls this before deleting it.
                    result = deleteWechatTag(accessToken, tag);
                    break;
                default:
                    log.warn("不支持的操作类型: {}", operation);
                    return;
            }
            
            // 处理结果
            handleSyncResult(tag, result, operation);
            
        } catch (Exception e) {
            // The exception message is prefixed and stored as the row's sync error.
            log.error("同步标签到企业微信失败: tagId={}, operation={}", tag.getId(), operation, e);
            updateSyncStatus(tag.getId(), 2, "同步异常: " + e.getMessage());
        }
    }

    /**
     * 在企业微信创建标签
     */
    private Map<String, Object> createWechatTag(String accessToken, UserTag tag) {
        // Builds an add request for one tag inside the group named by the tag's category.
        Map<String, Object> params = new HashMap<>();
        // An empty or null category places the tag in a group named 默认分组.
        params.put("group_name", StringUtils.isNotEmpty(tag.getCategory()) ? tag.getCategory() : "默认分组");
        params.put("order", tag.getOrder() != null ? tag.getOrder() : 0);
        
        List<Map<String, Object>> tagList = new ArrayList<>();
        Map<String, Object> tagInfo = new HashMap<>();
        tagInfo.put("name", tag.getName());
        // The tag's order, or 0, is sent both as the group order and as the tag's own order.
        tagInfo.put("order", tag.getOrder() != null ? tag.getOrder() : 0);
        tagList.add(tagInfo);
        params.put("tag", tagList);
        
        // The raw response map is returned; callers read errcode, errmsg and tag_group from it.
        return wechatWorkApiService.addCorpTag(accessToken, params);
    }

    /**
     * 在企业微信更新标签
     */
    private Map<String, Object> updateWechatTag(String accessToken, UserTag tag) {
        // Only id, name and order are sent, so a category change is not carried to WeChat by this
        // call.
        Map<String, Object> params = new HashMap<>();
        params.put("id", tag.getWechatTagId());
        params.put("name", tag.getName());
        params.put("order", tag.getOrder() != null ? tag.getOrder() : 0);
        
        return wechatWorkApiService.editCorpTag(accessToken, params);
    }

    /**
     * 在企业微信删除标签
     */
    private Map<String, Object> deleteWechatTag(String accessToken, UserTag tag) {
        // Sends the tag's WeChat id as a one-element array, with null for the other argument.
        return wechatWorkApiService.delCorpTag(accessToken, new String[]{tag.getWechatTagId()}, null);
    }

    /**
     * 处理同步结果
     */
    private void handleSyncResult(UserTag tag, Map<String, Object> result, String operation) {
        // Shared outcome handler for the private push; a null response becomes status 2.
        if (result == null) {
            updateSyncStatus(tag.getId(), 2, "企业微信API调用失败");
            return;
        }
        
        // The casts expect errcode as an Integer and errmsg as a String in the response map.
        Integer errcode = (Integer) result.get("errcode");
        String errmsg = (String) result.get("errmsg");
        
        // Only errcode 0 counts as success; a missing errcode falls to the failure branch.
        if (errcode != null && errcode == 0) {
            // 同步成功
            if ("create".equals(operation)) {
                // 创建操作需要回填企微标签ID
                Map<String, Object> tagGroup = (Map<String, Object>) result.get("tag_group");
                // Only a create response is read for ids; update and delete keep the ids already
                // stored.
                if (tagGroup != null) {
                    String groupId = (String) tagGroup.get("group_id");
                    List<Map<String, Object>> tags = (List<Map<String, Object>>) tagGroup.get("tag");
                    if (tags != null && !tags.isEmpty()) {
                        // createWechatTag sends one tag, so the first returned tag is the one just
                        // created.
                        String wechatTagId = (String) tags.get(0).get("id");
                        updateTagWechatInfo(tag.getId(), wechatTagId, groupId);
                    }
                }
            }
            
            // Saved after the backfill; since updateSyncStatus reloads the row before saving, the
            // new WeChat ids written a moment earlier are kept.
            updateSyncStatus(tag.getId(), 1, "同步成功");
            log.info("标签同步到企业微信成功: tagId={}, operation={}", tag.getId(), operation);
        } else {
            // 同步失败
            String errorMsg = "同步失败: " + (errmsg != null ? errmsg : "未知错误");
            // Example: a non-zero errcode with no errmsg stores 同步失败: 未知错误 on the row.
            updateSyncStatus(tag.getId(), 2, errorMsg);
            log.error("标签同步到企业微信失败: tagId={}, operation={}, errcode={}, errmsg={}", 
                    tag.getId(), operation, errcode, errmsg);
        }
    }

    /**
     * 更新标签的企业微信信息
     */
    private void updateTagWechatInfo(Long tagId, String wechatTagId, String wechatGroupId) {
        // Reload-modify-save of the WeChat tag and group ids; a missing row is skipped silently
        // and errors are only logged, so the caller cannot tell whether the ids were saved.
        try {
            UserTag tag = tagMapper.selectById(tagId);
            if (tag != null) {
                tag.setWechatTagId(wechatTagId);
                tag.setWechatGroupId(wechatGroupId);
                tag.setUpdateTime(LocalDateTime.now());
                tagMapper.update(tag);
            }
        } catch (Exception e) {
            log.error("更新标签企业微信信息失败: tagId={}", tagId, e);
        }
    }

    /**
     * 更新标签同步状态
     */
    private void updateSyncStatus(Long tagId, Integer syncStatus, String errorMsg) {
        // Reloads the row by id and saves it with the new status, a fresh lastSyncTime and a fresh
        // updateTime.
        try {
            UserTag tag = tagMapper.selectById(tagId);
            if (tag != null) {
                tag.setSyncStatus(syncStatus);
                tag.setLastSyncTime(LocalDateTime.now());
                // An empty message keeps the previous error text; the callers here always pass
                // text, so even success writes 同步成功 into the error field.
                if (StringUtils.isNotEmpty(errorMsg)) {
                    tag.setSyncErrorMsg(errorMsg);
                }
                tag.setUpdateTime(LocalDateTime.now());
                tagMapper.update(tag);
            }
        } catch (Exception e) {
            log.error("更新标签同步状态失败: tagId={}", tagId, e);
        }
    }


    /**
     * 获取企业微信配置
     */
    private WechatWorkConfig getWechatWorkConfig(String hospitalId, String appcode) {
        // Prefers the first config whose status text is 生效 and otherwise falls back to the first
        // config; an empty list or any error yields null.
        try {
            List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(hospitalId, appcode);
            if (configs == null || configs.isEmpty()) {
                return null;
            }
            
            // 选择第一个生效的企业微信配置，没有则取第一个
            return configs.stream()
                    .filter(c -> "生效".equals(c.getConfigStatus()))
                    .findFirst()
                    .orElse(configs.get(0));
                    
        } catch (Exception e) {
            log.error("获取企业微信配置失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return null;
        }
    }

    /**
     * Pulls the full corp tag list with the caller's token and upserts only the tag whose WeChat
     * id equals tagId. Before the upsert, the tag's map gets its group id and name, and group_id
     * becomes the row's WeChat group. Unlike syncWechatTags, neither the update nor the insert
     * here sets category, and a new row gets no color.
     */
    @Override
    public Map<String, Object> syncSingleTagFromWechat(String tagId, String accessToken, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始从企业微信同步单个标签: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode);
            
            // 从企业微信获取标签列表
            Map<String, Object> tagDetail = wechatWorkApiService.getCorpTagList(accessToken, null, null);
            if (tagDetail == null) {
                result.put("success", false);
                result.put("message", "从企业微信获取标签详情失败");
                return result;
            }
            
            Integer errcode = (Integer) tagDetail.get("errcode");
            // Any errcode other than 0, or none at all, is reported as a generic API failure
            // without the errmsg.
            if (errcode == null || errcode != 0) {
                result.put("success", false);
                result.put("message", "企业微信API调用失败");
                return result;
            }
            
            // 查找指定标签
            List<Map<String, Object>> tagGroups = (List<Map<String, Object>>) tagDetail.get("tag_group");
            Map<String, Object> targetTagInfo = null;
            
            if (tagGroups != null) {
                for (Map<String, Object> group : tagGroups) {
                    List<Map<String, Object>> tags = (List<Map<String, Object>>) group.get("tag");
                    if (tags != null) {
                        for (Map<String, Object> tag : tags) {
                            // tagId.equals on the raw value matches only when the response id is a
                            // String with the same text.
                            if (tagId.equals(tag.get("id"))) {
                                targetTagInfo = tag;
                                // The matched map is changed in place; the added group_id is what
                                // the helpers copy into the row's WeChat group id.
                                targetTagInfo.put("group_id", group.get("group_id"));
                                targetTagInfo.put("group_name", group.get("group_name"));
                                break;
                            }
                        }
                        // Stops scanning the remaining groups once the tag is found, so only the
                        // first match by id counts.
                        if (targetTagInfo != null) {
                            break;
                        }
                    }
                }
            }
            
            // A tag not found in WeChat leaves local data untouched.
            if (targetTagInfo == null) {
                result.put("success", false);
                result.put("message", "未找到指定标签");
                return result;
            }
            
            // 检查本地是否已存在该标签
            UserTag existingTag = findTagByWechatTagId(tagId, hospitalId, appcode);
            
            if (existingTag != null) {
                // 更新现有标签
                updateTagFromWechatInfo(existingTag, targetTagInfo);
                // Example: when WeChat renames the tag and changes its order, the existing row
                // takes both, plus the WeChat group, with syncStatus 1.
                int rows = tagMapper.update(existingTag);
                if (rows > 0) {
                    log.info("标签更新成功: localId={}, wechatTagId={}", existingTag.getId(), tagId);
                    result.put("success", true);
                    result.put("message", "标签更新成功");
                    result.put("operation", "update");
                } else {
                    result.put("success", false);
                    result.put("message", "标签更新失败");
                }
            } else {
                // 创建新标签
                UserTag newTag = createTagFromWechatInfo(targetTagInfo, hospitalId, appcode);
                // New rows get status 1 with the sync flag on and the WeChat id from the response.
                int rows = tagMapper.insert(newTag);
                if (rows > 0) {
                    log.info("标签创建成功: localId={}, wechatTagId={}", newTag.getId(), tagId);
                    result.put("success", true);
                    result.put("message", "标签创建成功");
                    result.put("operation", "create");
                    // tagId in the result is whatever id the inserted object carries after the
                    // insert.
                    result.put("tagId", newTag.getId());
                } else {
                    result.put("success", false);
                    result.put("message", "标签创建失败");
                }
            }
            
        } catch (Exception e) {
            log.error("同步单个标签失败: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "同步标签异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Upserts every tag of one WeChat group. As in the single-tag path, the group id and name are
     * copied into each tag's map, so every tag keeps its WeChat group id. syncCount counts tags
     * attempted, not rows changed. Any exception stops the loop, and the response then reports failure.
     */
    @Override
    public Map<String, Object> syncTagGroupFromWechat(String tagGroupId, String accessToken, String hospitalId, String appcode) {
        // After the same API checks as the single-tag path, finds the group by group_id and walks
        // only its tag list.
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始从企业微信同步标签组: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode);
            
            // 从企业微信获取标签列表
            Map<String, Object> groupDetail = wechatWorkApiService.getCorpTagList(accessToken, null, null);
            if (groupDetail == null) {
                result.put("success", false);
                result.put("message", "从企业微信获取标签组详情失败");
                return result;
            }
            
            Integer errcode = (Integer) groupDetail.get("errcode");
            if (errcode == null || errcode != 0) {
                result.put("success", false);
                result.put("message", "企业微信API调用失败");
                return result;
            }
            
            // 查找指定标签组
            List<Map<String, Object>> tagGroups = (List<Map<String, Object>>) groupDetail.get("tag_group");
            Map<String, Object> targetGroupInfo = null;
            
            if (tagGroups != null) {
                for (Map<String, Object> group : tagGroups) {
                    // The first group whose group_id equals tagGroupId is used; later groups are
                    // not scanned.
                    if (tagGroupId.equals(group.get("group_id"))) {
                        targetGroupInfo = group;
                        break;
                    }
                }
            }
            
            if (targetGroupInfo == null) {
                result.put("success", false);
                result.put("message", "未找到指定标签组");
                return result;
            }
            
            // 同步标签组下的所有标签
            List<Map<String, Object>> tags = (List<Map<String, Object>>) targetGroupInfo.get("tag");
            int syncCount = 0;
            
            // A group with no tags is still a success, with syncCount 0.
            if (tags != null && !tags.isEmpty()) {
                for (Map<String, Object> tagInfo : tags) {
                    String wechatTagId = (String) tagInfo.get("id");
                    tagInfo.put("group_id", targetGroupInfo.get("group_id"));
                    tagInfo.put("group_name", targetGroupInfo.get("group_name"));
                    
                    // 检查并创建或更新标签
                    UserTag existingTag = findTagByWechatTagId(wechatTagId, hospitalId, appcode);
                    if (existingTag != null) {
                        updateTagFromWechatInfo(existingTag, tagInfo);
                        // Update and insert row counts are ignored here.
                        tagMapper.update(existingTag);
                    } else {
                        UserTag newTag = createTagFromWechatInfo(tagInfo, hospitalId, appcode);
                        tagMapper.insert(newTag);
                    }
                    syncCount++;
                }
            }
            
            result.put("success", true);
            result.put("message", "标签组同步成功");
            result.put("syncCount", syncCount);
            
        } catch (Exception e) {
            log.error("同步标签组失败: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "同步标签组异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Same full pass as syncWechatTags, but with the caller's token and without per-tag error
     * handling: the first exception ends the loop and the result reports failure. Rows go through
     * createTagFromWechatInfo and updateTagFromWechatInfo, so category is not written and new rows
     * get no color.
     */
    @Override
    public Map<String, Object> syncAllTagsFromWechat(String accessToken, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始从企业微信全量同步标签库: hospitalId={}, appcode={}", hospitalId, appcode);
            
            // 从企业微信获取完整标签库
            Map<String, Object> tagLibraryResult = wechatWorkApiService.getCorpTagList(accessToken, null, null);
            if (tagLibraryResult == null) {
                result.put("success", false);
                result.put("message", "从企业微信获取标签库失败");
                return result;
            }
            
            Integer errcode = (Integer) tagLibraryResult.get("errcode");
            if (errcode == null || errcode != 0) {
                result.put("success", false);
                result.put("message", "企业微信API调用失败");
                return result;
            }
            
            // 处理所有标签组和标签
            List<Map<String, Object>> tagGroups = (List<Map<String, Object>>) tagLibraryResult.get("tag_group");
            int syncCount = 0;
            
            // An empty or missing library is reported as success with syncCount 0.
            if (tagGroups != null && !tagGroups.isEmpty()) {
                for (Map<String, Object> groupInfo : tagGroups) {
                    // 同步标签组下的所有标签
                    List<Map<String, Object>> tags = (List<Map<String, Object>>) groupInfo.get("tag");
                    if (tags != null && !tags.isEmpty()) {
                        for (Map<String, Object> tagInfo : tags) {
                            String wechatTagId = (String) tagInfo.get("id");
                            // Group fields are copied into each tag map so the helpers can store
                            // the WeChat group id.
                            tagInfo.put("group_id", groupInfo.get("group_id"));
                            tagInfo.put("group_name", groupInfo.get("group_name"));
                            
                            // 检查并创建或更新标签
                            UserTag existingTag = findTagByWechatTagId(wechatTagId, hospitalId, appcode);
                            if (existingTag != null) {
                                updateTagFromWechatInfo(existingTag, tagInfo);
                                tagMapper.update(existingTag);
                            } else {
                                UserTag newTag = createTagFromWechatInfo(tagInfo, hospitalId, appcode);
                                tagMapper.insert(newTag);
                            }
                            // Counts tags processed, whether or not the mapper changed a row.
                            syncCount++;
                        }
                    }
                }
            }
            
            result.put("success", true);
            result.put("message", "全量标签同步成功");
            result.put("syncCount", syncCount);
            
            // Logged only when the loop runs to the end.
            log.info("全量标签同步完成: hospitalId={}, appcode={}, syncCount={}", hospitalId, appcode, syncCount);
            
        } catch (Exception e) {
            log.error("全量同步标签失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "全量同步标签异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Removes the local row for a WeChat tag id without calling WeChat. An absent tag counts as
     * success, a removed one triggers a group recount, and any exception is logged and rethrown
     * out of the transactional method.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deleteTagFromDatabase(String tagId, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始从数据库删除标签: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode);
            
            // 根据企业微信标签ID查找本地标签
            UserTag tag = findTagByWechatTagId(tagId, hospitalId, appcode);
            if (tag == null) {
                log.warn("未找到要删除的标签: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode);
                result.put("success", true);  // 标签不存在视为删除成功
                result.put("message", "标签不存在，无需删除");
                return result;
            }
            
            // 删除标签记录
            int rows = tagMapper.deleteById(tag.getId());
            // Zero rows deleted gives success false without a recount.
            if (rows > 0) {
                log.info("标签删除成功: localId={}, wechatTagId={}, tagName={}", 
                        tag.getId(), tagId, tag.getName());
                
                // 删除标签后更新标签组计数
                if (tag.getGroupId() != null) {
                    // A recount failure is logged only and does not undo the delete.
                    try {
                        tagGroupService.updateTagCount(tag.getGroupId());
                        log.debug("更新标签组计数成功: groupId={}", tag.getGroupId());
                    } catch (Exception e) {
                        log.warn("更新标签组计数失败: groupId={}, error={}", tag.getGroupId(), e.getMessage());
                    }
                }
                
                result.put("success", true);
                result.put("message", "标签删除成功");
                // Reports the local id and name read before the delete.
                result.put("deletedTagId", tag.getId());
                result.put("deletedTagName", tag.getName());
            } else {
                result.put("success", false);
                result.put("message", "标签删除失败");
            }
            
        } catch (Exception e) {
            log.error("删除标签失败: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "删除标签异常: " + e.getMessage());
            throw e;  // 抛出异常以回滚事务
        }
        
        return result;
    }

    /**
     * Deletes local tags whose wechatGroupId matches, among all the tags that
     * findTagByWechatTagId reads. No local group record is removed and no group count is updated, which
     * groupDeleted=false reports. When an exception is rethrown, the result filled in the catch is
     * not returned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deleteTagGroupFromDatabase(String tagGroupId, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始从数据库删除标签组: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode);
            
            // 根据标签组ID查找该分组下的所有标签
            Map<String, Object> params = new HashMap<>();
            // Offset 0 and Integer.MAX_VALUE read every tag of the hospital and app, which is then
            // filtered in memory by WeChat group id.
            List<UserTag> allTags = tagMapper.selectByHospitalIdAndAppcode(hospitalId, appcode, params, 0, Integer.MAX_VALUE);
            List<UserTag> tags = allTags.stream()
                    .filter(tag -> tagGroupId.equals(tag.getWechatGroupId()))
                    .collect(Collectors.toList());
            
            int deletedTagCount = 0;
            
            if (tags != null && !tags.isEmpty()) {
                // 删除该标签组下的所有标签
                for (UserTag tag : tags) {
                    // Rows are deleted one at a time; a zero row count is not counted and does not
                    // stop the loop.
                    int rows = tagMapper.deleteById(tag.getId());
                    if (rows > 0) {
                        deletedTagCount++;
                        log.debug("删除标签: localId={}, wechatTagId={}, tagName={}", 
                                tag.getId(), tag.getWechatTagId(), tag.getName());
                    }
                }
            }
            
            result.put("success", true);
            result.put("message", "标签组删除成功");
            result.put("deletedTagCount", deletedTagCount);
            result.put("groupDeleted", false);
            
            log.info("标签组删除完成: tagGroupId={}, deletedTagCount={}", tagGroupId, deletedTagCount);
            
        } catch (Exception e) {
            log.error("删除标签组失败: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "删除标签组异常: " + e.getMessage());
            throw e;  // 抛出异常以回滚事务
        }
        
        return result;
    }

    /**
     * Looks up the local tag by WeChat id and returns quietly when none exists; otherwise it logs
     * a relation count of 0. Exceptions are logged and rethrown.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void cleanupCustomerTagRelations(String tagId, String hospitalId, String appcode) {
        try {
            log.info("开始清理客户标签关联关系: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode);
            
            // 根据企业微信标签ID查找本地标签
            UserTag tag = findTagByWechatTagId(tagId, hospitalId, appcode);
            if (tag == null) {
                log.warn("未找到本地标签，无需清理关联关系: tagId={}", tagId);
                return;
            }
            
            // 目前不清理任何关联关系，仅记录日志
            int deletedRelations = 0;
            
            log.info("客户标签关联关系清理完成: tagId={}, localTagId={}, deletedRelations={}", 
                    tagId, tag.getId(), deletedRelations);
            
        } catch (Exception e) {
            log.error("清理客户标签关联关系失败: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode, e);
            throw e;
        }
    }

    /**
     * Does the same as the single-tag cleanup for every tag in the group, among all the
     * hospital's tags, so the total is always 0.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void cleanupCustomerTagGroupRelations(String tagGroupId, String hospitalId, String appcode) {
        try {
            log.info("开始清理标签组相关客户关联关系: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode);
            
            // 根据标签组ID查找该分组下的所有标签
            Map<String, Object> params = new HashMap<>();
            // Full read as in deleteTagGroupFromDatabase, filtered to tags whose WeChat group id
            // equals tagGroupId.
            List<UserTag> allTags = tagMapper.selectByHospitalIdAndAppcode(hospitalId, appcode, params, 0, Integer.MAX_VALUE);
            List<UserTag> tags = allTags.stream()
                    .filter(tag -> tagGroupId.equals(tag.getWechatGroupId()))
                    .collect(Collectors.toList());
            int totalDeletedRelations = 0;
            
            if (tags != null && !tags.isEmpty()) {
                for (UserTag tag : tags) {
                    // 目前不清理任何关联关系，仅记录日志
                    int deletedRelations = 0;
                    totalDeletedRelations += deletedRelations;
                    
                    // One debug line per tag in the group.
                    log.debug("清理标签关联关系: localTagId={}, wechatTagId={}, deletedRelations={}", 
                            tag.getId(), tag.getWechatTagId(), deletedRelations);
                }
            }
            
            log.info("标签组相关客户关联关系清理完成: tagGroupId={}, totalDeletedRelations={}", 
                    tagGroupId, totalDeletedRelations);
            
        } catch (Exception e) {
            log.error("清理标签组相关客户关联关系失败: tagGroupId={}, hospitalId={}, appcode={}", 
                    tagGroupId, hospitalId, appcode, e);
            throw e;
        }
    }

    /**
     * 更新标签信息（基于企业微信数据）
     */
    private void updateTagFromWechatInfo(UserTag tag, Map<String, Object> wechatTagInfo) {
        // Only keys present in the map change the row, but a present key with a null value sets
        // that field to null.
        if (wechatTagInfo.containsKey("name")) {
            tag.setName((String) wechatTagInfo.get("name"));
        }
        if (wechatTagInfo.containsKey("order")) {
            // Unlike syncWechatTags, a null order is not replaced with 0.
            tag.setOrder((Integer) wechatTagInfo.get("order"));
        }
        if (wechatTagInfo.containsKey("group_id")) {
            // Category is not touched here; only the WeChat group id follows the group_id key.
            tag.setWechatGroupId((String) wechatTagInfo.get("group_id"));
        }
        tag.setUpdateTime(LocalDateTime.now());
        // Marks the row synced; lastSyncTime is left as stored.
        tag.setSyncStatus(1);
    }

    /**
     * 根据企业微信信息创建标签
     */
    private UserTag createTagFromWechatInfo(Map<String, Object> wechatTagInfo, String hospitalId, String appcode) {
        // Builds an unsaved row from a WeChat tag map; the caller inserts it.
        UserTag tag = new UserTag();
        tag.setWechatTagId((String) wechatTagInfo.get("id"));
        tag.setName((String) wechatTagInfo.get("name"));
        tag.setHospitalId(hospitalId);
        tag.setAppcode(appcode);
        
        // Without an order key the order stays at the entity's default.
        if (wechatTagInfo.containsKey("order")) {
            tag.setOrder((Integer) wechatTagInfo.get("order"));
        }
        if (wechatTagInfo.containsKey("group_id")) {
            tag.setWechatGroupId((String) wechatTagInfo.get("group_id"));
        }
        
        LocalDateTime now = LocalDateTime.now();
        tag.setCreateTime(now);
        tag.setUpdateTime(now);
        // Same status and sync flags as new rows in syncWechatTags; no category, color or
        // lastSyncTime is set.
        tag.setStatus(1);
        tag.setSyncToWechat(1);
        tag.setSyncStatus(1);
        
        return tag;
    }
}
