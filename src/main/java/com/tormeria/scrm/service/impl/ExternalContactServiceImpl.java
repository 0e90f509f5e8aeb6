/*
 * Manages external contacts stored per hospital ID and app code: paged search, single-record
 * create, update and delete, tag assignment, simple statistics, and pulling contact details from
 * the WeChat Work API into local rows. Every method here that calls that API first takes the first
 * authorized-corp row for the hospital and app code and gets an access token. It then fetches
 * detail maps and passes each one to syncSingleContactDataWithRetry through the self proxy. That
 * method serializes work per contact key using a monitor from the shared contactSyncLocks map, and
 * calls syncContactDataFromWechat, again through the proxy, so the contact upsert and its tag-link
 * rebuild run in one transaction that is retried on lock conflicts. WeChat Work tag IDs are mapped
 * to local tags through TagService, creating a local tag when none matches. Most public methods
 * report their outcome through result maps with success and message keys, or through null, empty
 * or false returns, instead of throwing.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.entity.ContactTagRelation;
import com.tormeria.scrm.domain.entity.ExternalContact;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.ContactTagRelationMapper;
import com.tormeria.scrm.mapper.ExternalContactMapper;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.service.ExternalContactService;
import com.tormeria.scrm.service.TagService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkConfigService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 外部联系人服务接口实现类
 */
@Service
public class ExternalContactServiceImpl implements ExternalContactService {

    private static final Logger log = LoggerFactory.getLogger(ExternalContactServiceImpl.class);
    
    // 联系人同步锁，用于防止并发问题
    private final ConcurrentHashMap<String, Object> contactSyncLocks = new ConcurrentHashMap<>();

    /**
     * Data access for contact rows; after an insert in syncContactDataFromWechat, the tag step
     * runs only when this mapper has left the generated ID on the entity.
     */
    @Autowired
    private ExternalContactMapper contactMapper;

    /**
     * Holds contact-to-tag links; every path here that deletes contact rows removes that contact's
     * links through this mapper before deleting the row.
     */
    @Autowired
    private ContactTagRelationMapper contactTagRelationMapper;

    /**
     * Authorization rows looked up by hospital ID and app code; each WeChat Work sync path uses
     * only the first row returned, taking its corp ID and permanent code to request an access
     * token.
     */
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    /**
     * Wraps the WeChat Work HTTP calls; results come back as maps, so callers read errcode,
     * userlist, external_userid, external_contact and follow_user by key and cast them to the
     * expected types.
     */
    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    /**
     * Used only by getWechatWorkConfig, which picks a configuration by ID or falls back to the
     * list for a hospital and app code.
     */
    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;

    /**
     * Source of local tags: sync maps WeChat Work tag IDs to local tag rows through getTagList and
     * createTag, and getContactTags turns relation rows into tag DTOs through getTagById.
     */
    @Autowired
    private TagService tagService;

    // 本类的 Spring 代理：经它调用本类方法，@Retryable 与 @Transactional 才生效
    @Lazy
    @Autowired
    private ExternalContactServiceImpl self;

    /**
     * Paged contact search filtered by hospital, app code, keyword, tag, source, date range and
     * follow user; the same filter set goes to a count query and a page query, so the total and
     * the page describe the same rows.
     */
    @Override
    public PageResponse<ExternalContactDTO> getContactList(String hospitalId, String appcode,
                                                          Integer pageIndex, Integer pageSize,
                                                          String keyword, Long tagId,
                                                          String source, String startDate, String endDate,
                                                          String followUserId) {
        try {
            // The offset formula treats pageIndex as 1-based: pageIndex 3 with pageSize 20 gives
            // (3 - 1) * 20 = 40 rows skipped. A null pageIndex or pageSize throws on unboxing here
            // and lands in the catch below.
            int offset = (pageIndex - 1) * pageSize;
            int total = contactMapper.countPageWithUserName(
                    hospitalId, appcode, keyword, tagId, source, startDate, endDate, followUserId);
            // A zero total returns an empty page without running the page query, which saves the
            // second round trip when nothing matches.
            if (total == 0) {
                return PageResponse.empty();
            }
            List<ExternalContact> contacts = contactMapper.selectPageWithUserName(
                    hospitalId, appcode, keyword, tagId, source, startDate, endDate, followUserId, offset, pageSize);

            // Each row goes through convertToDto, which also loads that contact's tags, so a page
            // of 20 contacts costs 20 relation queries plus one tag lookup per relation found.
            List<ExternalContactDTO> contactDTOs = contacts.stream()
                    .map(this::convertToDto)
                    .collect(Collectors.toList());

            return PageResponse.success(contactDTOs, total, pageIndex, pageSize);
        } catch (Exception e) {
            // Any failure, including a mapper error, is logged and reported as an empty page, so
            // the caller sees the same result as for a search with no matches.
            log.error("获取联系人列表失败: {}", e.getMessage(), e);
            return PageResponse.empty();
        }
    }

    /**
     * Returns null for a null ID, a missing row or any failure. convertToDto already fills tags;
     * when includeTags is true they are loaded a second time and the DTO's list is replaced with
     * that result.
     */
    @Override
    public ExternalContactDTO getContactById(Long id, boolean includeTags) {
        if (id == null) {
            return null;
        }

        try {
            ExternalContact contact = contactMapper.selectById(id);
            if (contact == null) {
                return null;
            }

            ExternalContactDTO dto = convertToDto(contact);

            // 如果需要包含标签信息
            if (includeTags) {
                List<UserTagDTO> tags = getContactTags(id);
                dto.setTags(tags);
            }

            return dto;
        } catch (Exception e) {
            log.error("获取联系人详情失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 根据外部联系人ID、医院ID和应用编码获取联系人信息
     * 
     * @param externalUserId 外部联系人ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 联系人DTO
     */
    @Override
    public ExternalContactDTO getContactByExternalUserId(String externalUserId, 
                                                         String hospitalId, String appcode) {
        // All three keys are required; a null or empty value returns null without querying. The
        // mapper yields at most one contact, which is converted together with its tags.
        if (StringUtils.isEmpty(externalUserId) || StringUtils.isEmpty(hospitalId) || 
            StringUtils.isEmpty(appcode)) {
            return null;
        }
        
        try {
            ExternalContact contact = contactMapper.selectByExternalUserId(externalUserId, hospitalId, appcode);
            if (contact == null) {
                return null;
            }
            
            return convertToDto(contact);
        } catch (Exception e) {
            log.error("根据企业微信ID获取联系人失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Validates name, hospital ID and app code, rejects a duplicate WeChat Work external user ID,
     * then inserts with create and update time set to now. On success the map carries contactId;
     * otherwise message explains the failure.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> createContact(ExternalContactDTO contactDTO) {
        Map<String, Object> result = new HashMap<>();

        // 参数校验
        if (contactDTO == null) {
            result.put("success", false);
            result.put("message", "联系人数据不能为空");
            return result;
        }

        if (StringUtils.isEmpty(contactDTO.getName())) {
            result.put("success", false);
            result.put("message", "联系人姓名不能为空");
            return result;
        }

        if (StringUtils.isEmpty(contactDTO.getHospitalId()) ||
                StringUtils.isEmpty(contactDTO.getAppcode())) {
            result.put("success", false);
            result.put("message", "医院ID和应用编码不能为空");
            return result;
        }

        try {
            // 检查企业微信ID是否已存在
            if (StringUtils.isNotEmpty(contactDTO.getExternalUserId())) {
                // The duplicate check is scoped to hospital and app code. With a follow user ID it
                // only rejects the same external user and follow user pair, so one external user
                // may have one row per follow user; without it any existing row for the external
                // user is a conflict.
                ExternalContact existContact = null;
                
                // 如果有跟进人信息，检查特定跟进人的关系
                if (StringUtils.isNotEmpty(contactDTO.getFollowUserId())) {
                    existContact = contactMapper.selectByExternalUserIdAndFollowUserId(
                            contactDTO.getExternalUserId(),
                            contactDTO.getFollowUserId(),
                            contactDTO.getHospitalId(),
                            contactDTO.getAppcode());
                } else {
                    // 否则检查任意跟进人的关系
                    existContact = contactMapper.selectByExternalUserId(
                            contactDTO.getExternalUserId(),
                            contactDTO.getHospitalId(),
                            contactDTO.getAppcode());
                }

                if (existContact != null) {
                    result.put("success", false);
                    String message = StringUtils.isNotEmpty(contactDTO.getFollowUserId()) 
                        ? "该外部联系人已被此员工添加" 
                        : "企业微信联系人ID已存在";
                    result.put("message", message);
                    return result;
                }
            }

            // 转换为实体对象
            ExternalContact contact = convertToEntity(contactDTO);
            // Timestamps sent in the DTO are replaced by the current server time, so a caller
            // cannot set create or update time on insert.
            LocalDateTime now = LocalDateTime.now();
            contact.setCreateTime(now);
            contact.setUpdateTime(now);

            // 设置默认值
            if (contact.getStatus() == null) {
                contact.setStatus(1); // 默认正常状态
            }

            // Defaults apply only when the caller left the field null; an explicit status or
            // interaction count from the DTO, including 0, is kept.
            if (contact.getInteractionCount() == null) {
                contact.setInteractionCount(0); // 默认互动次数为0
            }

            // 保存到数据库
            int rows = contactMapper.insert(contact);

            // contactId is read from the entity after insert, so it is non-null only if the mapper
            // writes the generated key back into the entity.
            if (rows > 0) {
                result.put("success", true);
                result.put("message", "创建联系人成功");
                result.put("contactId", contact.getId());

            } else {
                result.put("success", false);
                result.put("message", "创建联系人失败");
            }
        } catch (Exception e) {
            // Exceptions become a failure map, and the exception message is appended to the
            // message the caller sees.
            log.error("创建联系人失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "创建联系人失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * Requires an existing row with the DTO's ID. The entity written is built from the DTO alone;
     * the loaded row serves only as an existence check, so how null DTO fields affect stored
     * columns depends on the mapper's update statement.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> updateContact(ExternalContactDTO contactDTO) {
        Map<String, Object> result = new HashMap<>();

        // 参数校验
        if (contactDTO == null || contactDTO.getId() == null) {
            result.put("success", false);
            result.put("message", "联系人ID不能为空");
            return result;
        }

        try {
            // 检查联系人是否存在
            ExternalContact existContact = contactMapper.selectById(contactDTO.getId());
            if (existContact == null) {
                result.put("success", false);
                result.put("message", "联系人不存在");
                return result;
            }

            // 转换为实体对象
            ExternalContact contact = convertToEntity(contactDTO);
            // Only update time is stamped here; create time comes from the DTO conversion and is
            // whatever the caller sent, or null.
            contact.setUpdateTime(LocalDateTime.now());

            // 更新数据库
            boolean updateSuccess = contactMapper.update(contact) > 0;

            if (updateSuccess) {
                result.put("success", true);
                result.put("message", "更新联系人成功");

            } else {
                result.put("success", false);
                result.put("message", "更新联系人失败");
            }
        } catch (Exception e) {
            log.error("更新联系人失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "更新联系人失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * Deletes one contact and its tag links after confirming the row exists; a null ID or missing
     * row gives a failure map rather than an exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deleteContact(Long id) {
        Map<String, Object> result = new HashMap<>();

        // 参数校验
        if (id == null) {
            result.put("success", false);
            result.put("message", "联系人ID不能为空");
            return result;
        }

        try {
            // 检查联系人是否存在
            ExternalContact existContact = contactMapper.selectById(id);
            // Checking existence first lets a missing row report 联系人不存在 instead of the generic
            // delete failure.
            if (existContact == null) {
                result.put("success", false);
                result.put("message", "联系人不存在");
                return result;
            }

            // 删除联系人及其标签关联
            contactTagRelationMapper.deleteByContactId(id);
            // The contact's tag links were removed just above, before this row, so no link is left
            // pointing at a contact that was deleted; both deletes run inside this method's
            // transaction.
            boolean deleteSuccess = contactMapper.deleteById(id) > 0;

            if (deleteSuccess) {
                result.put("success", true);
                result.put("message", "删除联系人成功");

            } else {
                result.put("success", false);
                result.put("message", "删除联系人失败");
            }
        } catch (Exception e) {
            log.error("删除联系人失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "删除联系人失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * 批量删除联系人
     *
     * @param ids 联系人ID列表
     * @return 删除结果
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> batchDeleteContacts(List<Long> ids) {
        // Deletes tag links one contact at a time, then all contact rows in one deleteByIds call.
        // success is true whenever no exception occurs, even if deleteCount is lower than
        // totalCount: three IDs with one unknown give totalCount 3 and deleteCount 2.
        Map<String, Object> result = new HashMap<>();

        if (ids == null || ids.isEmpty()) {
            result.put("success", false);
            result.put("message", "联系人ID列表不能为空");
            return result;
        }

        try {
            // 批量删除联系人及其标签关联
            for (Long id : ids) {
                contactTagRelationMapper.deleteByContactId(id);
            }
            // The mapper takes an array, so the list is copied into a Long[] of the same length
            // and order.
            Long[] idArray = ids.toArray(new Long[0]);
            int deleteCount = contactMapper.deleteByIds(idArray);

            result.put("success", true);
            result.put("totalCount", ids.size());
            result.put("deleteCount", deleteCount);
            result.put("message", String.format("批量删除完成，共删除%d个联系人", deleteCount));
        } catch (Exception e) {
            log.error("批量删除联系人失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "批量删除联系人失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns true only when the status update touched at least one row; null arguments, a missing
     * row and any exception all give false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateContactStatus(Long id, Integer status) {
        if (id == null || status == null) {
            return false;
        }

        try {
            return contactMapper.updateStatus(id, status) > 0;
        } catch (Exception e) {
            log.error("更新联系人状态失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Replaces the whole tag set of each listed contact with tagIds, one contact at a time, so a
     * bad contact does not stop the rest. A contact fails when it is missing, belongs to another
     * hospital or app code, or throws; the overall success flag stays true whenever the loop
     * finishes.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> setContactTags(String hospitalId, String appcode,
                                              List<Long> contactIds, List<Long> tagIds) {
        Map<String, Object> result = new HashMap<>();

        if (contactIds == null || contactIds.isEmpty() || tagIds == null || tagIds.isEmpty()) {
            result.put("success", false);
            result.put("message", "联系人ID或标签ID不能为空");
            return result;
        }

        try {
            // These feed the result map: contactIds [1, 2, 3] where 2 is missing give totalCount
            // 3, successCount 2, failCount 1, successContactIds [1, 3] and failContactIds [2].
            int successCount = 0;
            int failCount = 0;
            List<Long> successContactIds = new ArrayList<>();
            List<Long> failContactIds = new ArrayList<>();

            // 逐个处理联系人，实现逐条处理逻辑
            for (Long contactId : contactIds) {
                try {
                    // 验证联系人是否存在且属于指定的医院和应用
                    ExternalContact contact = contactMapper.selectById(contactId);
                    // The ownership check below calls equals on hospitalId and then appcode, so a
                    // null argument throws there; the per-contact catch then counts that contact
                    // as failed.
                    if (contact == null) {
                        log.warn("联系人不存在: contactId={}", contactId);
                        failCount++;
                        failContactIds.add(contactId);
                        continue;
                    }

                    // 验证联系人是否属于指定的医院和应用
                    if (!hospitalId.equals(contact.getHospitalId()) ||
                        !appcode.equals(contact.getAppcode())) {
                        log.warn("联系人不属于指定的医院或应用: contactId={}, hospitalId={}, appcode={}", 
                                contactId, hospitalId, appcode);
                        failCount++;
                        failContactIds.add(contactId);
                        continue;
                    }

                    // 删除该联系人现有的标签关联
                    contactTagRelationMapper.deleteByContactId(contactId);

                    // 为该联系人设置新的标签关联
                    List<ContactTagRelation> relations = new ArrayList<>();
                    // One timestamp is shared by every relation built for this contact, so add
                    // time and create time are identical across its new tags.
                    LocalDateTime now = LocalDateTime.now();

                    // Each tag ID becomes one relation exactly as given; a tag ID listed twice
                    // yields two relation objects for batchInsert.
                    for (Long tagId : tagIds) {
                        ContactTagRelation relation = new ContactTagRelation();
                        relation.setContactId(contactId);
                        relation.setTagId(tagId);
                        relation.setHospitalId(hospitalId);
                        relation.setAppcode(appcode);
                        relation.setAddTime(now);
                        // Links created through this path carry the fixed add user admin, while
                        // sync-created links carry the sync marker, so the two origins can be told
                        // apart.
                        relation.setAddUser("admin"); 
                        relation.setCreateTime(now);
                        relations.add(relation);
                    }

                    // 批量插入该联系人的标签关联
                    if (!relations.isEmpty()) {
                        // The contact counts as a success when the batch insert reports at least
                        // one row; its old links were already deleted above, so a zero result
                        // leaves the contact with no tags.
                        int insertResult = contactTagRelationMapper.batchInsert(relations);
                        if (insertResult > 0) {
                            successCount++;
                            successContactIds.add(contactId);
                            log.info("成功设置联系人标签: contactId={}, tagIds={}, 关联数={}", 
                                    contactId, tagIds, insertResult);
                        } else {
                            log.warn("设置联系人标签失败: contactId={}, tagIds={}", contactId, tagIds);
                            failCount++;
                            failContactIds.add(contactId);
                        }
                    } else {
                        failCount++;
                        failContactIds.add(contactId);
                    }

                } catch (Exception e) {
                    log.error("设置联系人标签异常: contactId={}, tagIds={}", contactId, tagIds, e);
                    failCount++;
                    failContactIds.add(contactId);
                }
            }

            // success here means the loop ran to the end; per-contact outcomes are in the counts
            // and ID lists.
            result.put("success", true);
            result.put("totalCount", contactIds.size());
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            result.put("successContactIds", successContactIds);
            result.put("failContactIds", failContactIds);
            result.put("message", String.format("设置标签完成，总数: %d，成功: %d，失败: %d", 
                    contactIds.size(), successCount, failCount));
                
            } catch (Exception e) {
            log.error("设置联系人标签失败: hospitalId={}, appcode={}, contactIds={}, tagIds={}", 
                     hospitalId, appcode, contactIds, tagIds, e);
            result.put("success", false);
            result.put("message", "设置联系人标签失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * Removes only the listed tags from each contact and keeps its other tags. Contacts are
     * validated as in setContactTags; a contact that had none of the tags still counts as a
     * success, so failures come only from missing contacts, a foreign hospital or app code, or
     * exceptions.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> removeContactTags(String hospitalId, String appcode, List<Long> contactIds, List<Long> tagIds) {
        Map<String, Object> result = new HashMap<>();

        if (contactIds == null || contactIds.isEmpty() || tagIds == null || tagIds.isEmpty()) {
            result.put("success", false);
            result.put("message", "联系人ID或标签ID不能为空");
            return result;
        }

        try {
            int successCount = 0;
            int failCount = 0;
            List<Long> successContactIds = new ArrayList<>();
            List<Long> failContactIds = new ArrayList<>();

            // 逐个处理联系人，实现逐条处理逻辑
            for (Long contactId : contactIds) {
                try {
                    // 验证联系人是否存在且属于指定的医院和应用
                    ExternalContact contact = contactMapper.selectById(contactId);
                    if (contact == null) {
                        log.warn("联系人不存在: contactId={}", contactId);
                        failCount++;
                        failContactIds.add(contactId);
                        continue;
                    }

                    // 验证联系人是否属于指定的医院和应用
                    if (!hospitalId.equals(contact.getHospitalId()) ||
                        !appcode.equals(contact.getAppcode())) {
                        log.warn("联系人不属于指定的医院或应用: contactId={}, hospitalId={}, appcode={}", 
                                contactId, hospitalId, appcode);
                        failCount++;
                        failContactIds.add(contactId);
                        continue;
                    }

                    // 删除指定联系人与指定标签的关联
                    int removedCount = 0;
                    // One delete per contact and tag pair; removedCount sums the rows removed, so
                    // tags [5, 6] where only 5 is linked give 1. Both branches below count the
                    // contact as a success, and the count only changes which line is logged.
                    for (Long tagId : tagIds) {
                        int deleted = contactTagRelationMapper.deleteByContactIdAndTagId(contactId, tagId);
                        removedCount += deleted;
                    }

                    if (removedCount > 0) {
                        successCount++;
                        successContactIds.add(contactId);
                        log.info("成功移除联系人标签: contactId={}, tagIds={}, 移除数={}", 
                                contactId, tagIds, removedCount);
                    } else {
                        // 即使没有移除任何标签也算成功（可能本来就没有这些标签）
                        successCount++;
                        successContactIds.add(contactId);
                        log.info("联系人未关联指定标签，无需移除: contactId={}, tagIds={}", 
                                contactId, tagIds);
                    }

                } catch (Exception e) {
                    log.error("移除联系人标签异常: contactId={}, tagIds={}", contactId, tagIds, e);
                    failCount++;
                    failContactIds.add(contactId);
                }
            }

            result.put("success", true);
            result.put("totalCount", contactIds.size());
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            result.put("successContactIds", successContactIds);
            result.put("failContactIds", failContactIds);
            result.put("message", String.format("移除标签完成，总数: %d，成功: %d，失败: %d", 
                    contactIds.size(), successCount, failCount));
                
            } catch (Exception e) {
            log.error("移除联系人标签失败: hospitalId={}, appcode={}, contactIds={}, tagIds={}", 
                     hospitalId, appcode, contactIds, tagIds, e);
            result.put("success", false);
            result.put("message", "移除联系人标签失败: " + e.getMessage());
        }

        return result;
    }

    // 从企业微信同步所有成员的外部联系人
    @Override
    public Map<String, Object> syncWechatContacts(String hospitalId, String appcode, Long configId) {
        // Pulls external contacts for every member the member-list call returns: get a token, list
        // members, list each member's external user IDs, fetch each contact's detail and sync it.
        // Per-member and per-contact errors are logged and the loop continues, so the result
        // reports success once the member list was read.
        Map<String, Object> result = new HashMap<>();

        try {
            // 获取应用配置信息
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    hospitalId, appcode);
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }

            // Only the first authorization row for the hospital and app code is used; any further
            // rows are ignored.
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);

            // 获取访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(),
                    suiteAuthorizedCorp.getPermanentCode()
            );
            // A null or empty token stops the sync before any member call.
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }

            // 获取企业成员列表
            Map<String, Object> userListResult = wechatWorkApiService.getUserList(
                    accessToken, "1", 1);
            // errcode is compared through String.valueOf, so a numeric 0 of any boxed type passes,
            // while a missing errcode becomes the text null and fails.
            if (userListResult == null || !"0".equals(String.valueOf(userListResult.get("errcode")))) {
                result.put("success", false);
                result.put("message", "获取企业成员列表失败");
                return result;
            }

            // The cast is unchecked: the member list is read as a list of maps, and each entry's
            // userid is cast to String when it is used.
            List<Map<String, Object>> userList = (List<Map<String, Object>>) userListResult.get("userlist");
            if (userList == null || userList.isEmpty()) {
                result.put("success", false);
                result.put("message", "企业成员列表为空");
                return result;
            }

            // totalSynced counts contacts whose detail call returned errcode 0, split by sync
            // result into successCount and failCount; failCount also counts contacts whose detail
            // call or sync threw. Ten IDs with 7 synced, 1 sync returning false, 1 nonzero errcode
            // and 1 throwing give totalSynced 8, successCount 7, failCount 2.
            int totalSynced = 0;
            int successCount = 0;
            int failCount = 0;

            // 遍历每个成员，获取其外部联系人
            for (Map<String, Object> user : userList) {
                // Members without a userid are skipped and counted nowhere.
                String userId = (String) user.get("userid");
                if (StringUtils.isEmpty(userId)) {
                    continue;
                }

                try {
                    // 获取该成员的外部联系人列表（单轮请求）
                    Map<String, Object> contactListResult =
                            wechatWorkApiService.getExternalContactList(accessToken, userId);

                    // A contact-list response without errcode 0 leaves that member's contacts
                    // unsynced without touching any counter or log.
                    if (contactListResult != null &&
                        "0".equals(String.valueOf(contactListResult.get("errcode")))) {

                        // external_userid is read as a list of strings; a missing or empty list
                        // means the member has nothing to sync.
                        List<String> externalUserIds =
                                (List<String>) contactListResult.get("external_userid");

                        if (externalUserIds != null && !externalUserIds.isEmpty()) {
                            // 同步每个客户的详情（直接借用统一的单条同步逻辑）
                            for (String externalUserId : externalUserIds) {
                                try {
                                    Map<String, Object> contactDetail =
                                            wechatWorkApiService.getExternalContact(accessToken, externalUserId);
                                    if (contactDetail != null &&
                                        "0".equals(String.valueOf(contactDetail.get("errcode")))) {
                                        // Going through self applies @Retryable, the per-contact
                                        // lock and a separate transaction to each contact, so one
                                        // contact's rollback does not undo contacts synced before
                                        // it.
                                        boolean syncSuccess = self.syncSingleContactDataWithRetry(
                                                contactDetail, hospitalId, appcode);
                                        if (syncSuccess) {
                                            successCount++;
                                        } else {
                                            failCount++;
                                        }
                                        totalSynced++;
                                    }
                                } catch (Exception e) {
                                    log.error("同步客户详情失败: externalUserId={}", externalUserId, e);
                                    failCount++;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures while fetching a member's list are logged only and do not change
                    // failCount.
                    log.error("获取成员客户列表失败: userId={}", userId, e);
                }
            }

            result.put("success", true);
            result.put("message", "同步完成");
            result.put("totalSynced", totalSynced);
            result.put("successCount", successCount);
            result.put("failCount", failCount);
        } catch (Exception e) {
            log.error("同步企业微信联系人失败: hospitalId={}, appcode={}",
                     hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "同步失败: " + e.getMessage());
        }

        return result;
    }

    // 按企业微信最新信息同步单个联系人
    @Override
    public Map<String, Object> syncContactToWechat(Long contactId) {
        // Refreshes one stored contact from WeChat Work: loads the row, gets a token for its
        // hospital and app code, fetches the detail for its external user ID and syncs it through
        // the retrying path, so data flows from the detail response into local storage.
        Map<String, Object> result = new HashMap<>();

        try {
            // 获取联系人信息
            ExternalContact contact = contactMapper.selectById(contactId);
            if (contact == null) {
                result.put("success", false);
                result.put("message", "联系人不存在");
                return result;
            }

            // 获取应用配置信息
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    contact.getHospitalId(), contact.getAppcode());
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }

            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);

            // 获取访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(),
                    suiteAuthorizedCorp.getPermanentCode()
            );

            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }

            // 如果联系人已有企业微信ID，尝试同步最新信息
            if (StringUtils.isNotEmpty(contact.getExternalUserId())) {
                // Only rows carrying an external user ID can be refreshed; rows created without
                // one end in the 未关联 branch below.
                Map<String, Object> contactDetail = wechatWorkApiService.getExternalContact(
                        accessToken, contact.getExternalUserId());

                if (contactDetail != null && "0".equals(String.valueOf(contactDetail.get("errcode")))) {
                    // Hospital and app code come from the stored row, not from the caller, so the
                    // sync looks up and writes rows within the contact's own scope.
                    boolean syncSuccess = self.syncSingleContactDataWithRetry(
                            contactDetail, contact.getHospitalId(), contact.getAppcode());

                    if (syncSuccess) {
                        result.put("success", true);
                        result.put("message", "同步联系人信息成功");
                    } else {
                        result.put("success", false);
                        result.put("message", "同步联系人数据失败");
                    }
                } else {
                    result.put("success", false);
                    result.put("message", "获取企业微信联系人信息失败");
                }
            } else {
                result.put("success", false);
                result.put("message", "联系人未关联企业微信ID，无法同步");
            }

        } catch (Exception e) {
            log.error("同步联系人到企业微信失败: contactId={}", contactId, e);
            result.put("success", false);
            result.put("message", "同步失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * 从企业微信同步联系人信息
     *
     * @param externalUserId 企业微信外部联系人ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果
     */
    @Override
    public Map<String, Object> syncContactFromWechat(String externalUserId, String hospitalId, String appcode) {
        // Syncs one external user ID from WeChat Work into local storage; all three keys must be
        // non-empty. The steps and messages match syncWechatContactByExternalUserId, which checks
        // only the external user ID up front.
        Map<String, Object> result = new HashMap<>();

        if (StringUtils.isEmpty(externalUserId) || StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
            result.put("success", false);
            result.put("message", "参数不能为空");
            return result;
        }

        try {
            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    hospitalId, appcode);
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }

            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);

            // 获取访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(),
                    suiteAuthorizedCorp.getPermanentCode()
            );

            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }

            // 调用企业微信API获取外部联系人详情
            Map<String, Object> wechatResult = wechatWorkApiService.getExternalContact(accessToken, externalUserId);

            if (wechatResult == null) {
                result.put("success", false);
                result.put("message", "获取企业微信联系人详情失败");
                return result;
            }

            // 检查API返回结果
            Integer errcode = (Integer) wechatResult.get("errcode");
            // errcode is cast to Integer here: a missing or nonzero value returns a failure
            // carrying errmsg, and a value of another boxed type throws ClassCastException,
            // reported through the catch as 同步异常.
            if (errcode == null || errcode != 0) {
                String errmsg = (String) wechatResult.get("errmsg");
                result.put("success", false);
                result.put("message", "获取企业微信联系人失败: " + errmsg);
                return result;
            }

            // Through self so that retry, lock and transaction apply; a lock conflict still
            // present after the last attempt comes out as an exception and is reported by the
            // catch below.
            boolean syncResult = self.syncSingleContactDataWithRetry(wechatResult, hospitalId, appcode);

            if (syncResult) {
                result.put("success", true);
                result.put("message", "同步成功");
            } else {
                result.put("success", false);
                result.put("message", "同步失败");
            }

        } catch (Exception e) {
            log.error("从企业微信同步联系人失败: externalUserId={}", externalUserId, e);
            result.put("success", false);
            result.put("message", "同步异常: " + e.getMessage());
        }

        return result;
    }

    // 批量同步联系人标签
    @Override
    public Map<String, Object> batchSyncContactTags(String hospitalId, String appcode,
                                                    List<Long> contactIds) {
        // Each contact is refreshed through syncContactToWechat, which takes hospital and app code
        // from the stored row rather than from the arguments here; the tag rebuild happens inside
        // that sync.
        Map<String, Object> result = new HashMap<>();

        if (contactIds == null || contactIds.isEmpty()) {
            result.put("success", false);
            result.put("message", "联系人ID列表不能为空");
            return result;
        }

        try {
            int successCount = 0;
            int failCount = 0;

            for (Long contactId : contactIds) {
                try {
                    Map<String, Object> syncResult = syncContactToWechat(contactId);
                    // syncContactToWechat puts a Boolean success into every map it returns, so
                    // this unboxing cast does not meet null.
                    if ((Boolean) syncResult.get("success")) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                } catch (Exception e) {
                    failCount++;
                    log.error("批量同步联系人标签失败: contactId={}", contactId, e);
                }
            }

            result.put("success", true);
            result.put("totalCount", contactIds.size());
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            result.put("message", String.format("批量同步完成，成功%d个，失败%d个",
                    successCount, failCount));

        } catch (Exception e) {
            log.error("批量同步联系人标签失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "批量同步失败: " + e.getMessage());
        }

        return result;
    }

    // 联系人统计信息获取
    @Override
    public Map<String, Object> getContactStatistics(String hospitalId, String startDate, String endDate) {
        // Builds a statistics map for a hospital, passing null as appcode to the mapper and to
        // both breakdown methods. On any exception every key is still present with 0 or an empty
        // map, so callers can read the map without null checks.
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 构建查询参数
            Map<String, Object> params = new HashMap<>();
            // params carries only the keys that are set; it has no appcode key and is used only
            // for the new-contact count.
            params.put("hospitalId", hospitalId);
            if (StringUtils.isNotEmpty(startDate)) {
                params.put("startDate", startDate);
            }
            if (StringUtils.isNotEmpty(endDate)) {
                params.put("endDate", endDate);
            }
            
            // 获取总联系人数量
            int totalContacts = contactMapper.countByHospitalIdAndAppcode(hospitalId, null);
            
            // The full contact list is loaded to count active contacts in memory, separately from
            // the count query above, so the two figures come from two reads.
            List<ExternalContact> allContacts = contactMapper.selectByHospitalIdAndAppcode(hospitalId, null);
            int newContacts = 0;
            int activeContacts = 0;
            
            // activeContacts ignores the date range and counts every loaded contact with an
            // interaction count above 0; counts [0, 3, null, 1] give 2.
            if (allContacts != null) {
                // 获取新增联系人数量（日期范围内添加的联系人）
                if (StringUtils.isNotEmpty(startDate) || StringUtils.isNotEmpty(endDate)) {
                    // newContacts stays 0 unless at least one date bound is given; with only
                    // startDate the mapper receives just hospitalId and startDate.
                    newContacts = contactMapper.countByConditions(params);
                }
                
                // 计算活跃联系人（有互动次数大于0的联系人）
                activeContacts = (int) allContacts.stream()
                    .filter(contact -> contact.getInteractionCount() != null && contact.getInteractionCount() > 0)
                    .count();
            }
            
            // 获取联系人来源统计
            Map<String, Object> sourceStats = getContactSourceStatistics(hospitalId, null, startDate, endDate);
            
            // 获取联系人跟进状态统计
            Map<String, Object> followStats = getContactFollowStatistics(hospitalId, null, null, startDate, endDate);
            
            result.put("totalContacts", totalContacts);
            result.put("newContacts", newContacts);
            result.put("activeContacts", activeContacts);
            result.put("sourceStatistics", sourceStats);
            result.put("followStatistics", followStats);
            
        } catch (Exception e) {
            log.error("获取联系人统计数据失败: hospitalId={}", hospitalId, e);
            result.put("totalContacts", 0);
            result.put("newContacts", 0);
            result.put("activeContacts", 0);
            result.put("sourceStatistics", new HashMap<>());
            result.put("followStatistics", new HashMap<>());
        }
        
        return result;
    }

    // 联系人来源统计
    @Override
    public Map<String, Object> getContactSourceStatistics(String hospitalId, String appcode, String startDate, String endDate) {
        // Groups contacts by source and returns source to count, with a null source counted under
        // 未知: sources [A, A, null] give {A=2, 未知=1}. Any failure returns an empty map.
        try {
            List<ExternalContact> contacts = selectContactsInRange(hospitalId, appcode, startDate, endDate);
            Map<String, Integer> statistics = new HashMap<>();
            
            if (contacts != null) {
                // 按来源分组统计
                Map<String, Long> sourceCount = contacts.stream()
                    .collect(Collectors.groupingBy(
                        contact -> contact.getSource() != null ? contact.getSource() : "未知",
                        Collectors.counting()
                    ));
                
                // groupingBy counts as Long; each value is narrowed to Integer before it goes into
                // the returned map.
                sourceCount.forEach((source, count) -> {
                    statistics.put(source, count.intValue());
                });
            }
            
            // Copied into a map typed with Object values to match the return type; no key or value
            // changes.
            Map<String, Object> result = new HashMap<>();
            statistics.forEach((key, value) -> result.put(key, value));
            
            return result;
            
        } catch (Exception e) {
            log.error("获取联系人来源统计失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return new HashMap<>();
        }
    }

    // 联系人跟进状态统计
    @Override
    public Map<String, Object> getContactFollowStatistics(String hospitalId, String appcode, String followUserId, String startDate, String endDate) {
        // Same grouping as the source breakdown but by follow status, with null counted as 未跟进. A
        // non-empty followUserId keeps only that follow user's contacts; null or empty counts all.
        // Statuses [X, null, null] give {X=1, 未跟进=2}.
        try {
            List<ExternalContact> contacts = selectContactsInRange(hospitalId, appcode, startDate, endDate);
            Map<String, Integer> statistics = new HashMap<>();
            
            if (contacts != null) {
                // 按跟进状态分组统计
                Map<String, Long> followCount = contacts.stream()
                    .filter(contact -> StringUtils.isEmpty(followUserId) || followUserId.equals(contact.getFollowUserId()))
                    .collect(Collectors.groupingBy(
                        contact -> contact.getFollowStatus() != null ? contact.getFollowStatus() : "未跟进",
                        Collectors.counting()
                    ));
                
                followCount.forEach((status, count) -> {
                    statistics.put(status, count.intValue());
                });
            }
            
            Map<String, Object> result = new HashMap<>();
            statistics.forEach((key, value) -> result.put(key, value));
            
            return result;
            
        } catch (Exception e) {
            log.error("获取联系人跟进统计失败: hospitalId={}, appcode={}, followUserId={}", 
                     hospitalId, appcode, followUserId, e);
            return new HashMap<>();
        }
    }

    /**
     * Rejects a null contact ID or empty interactionType; the mapper call receives only the
     * contact ID, and true means at least one row was updated.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateContactInteraction(Long contactId, String interactionType, String content) {
        if (contactId == null || StringUtils.isEmpty(interactionType)) {
            return false;
        }

        try {
            // 使用Mapper层方法更新统计信息
            return contactMapper.updateInteractionInfo(contactId) > 0;
        } catch (Exception e) {
            log.error("更新联系人互动信息失败: contactId={}", contactId, e);
            return false;
        }
    }

    /**
     * Maps each row to a DTO with its tags; any failure, including a null list from the mapper,
     * yields an empty list.
     */
    @Override
    public List<ExternalContactDTO> getContactsByFollowUser(String followUserId, String hospitalId, String appcode) {
        try {
            List<ExternalContact> contacts = contactMapper.selectByFollowUserId(followUserId, hospitalId, appcode);
            return contacts.stream()
                    .map(this::convertToDto)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("根据负责员工获取联系人列表失败: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Same conversion and failure handling as getContactsByFollowUser, filtered by source and
     * source ID.
     */
    @Override
    public List<ExternalContactDTO> getContactsBySource(String source, String sourceId, String hospitalId, String appcode) {
        try {
            List<ExternalContact> contacts = contactMapper.selectBySource(source, sourceId, hospitalId, appcode);
            return contacts.stream()
                    .map(this::convertToDto)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("根据来源获取联系人列表失败: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * 查询医院（及应用）的联系人，给了日期时只取日期范围内添加的联系人
     */
    private List<ExternalContact> selectContactsInRange(String hospitalId, String appcode, String startDate, String endDate) {
        // With neither date set the plain hospital and app code query is used; with at least one
        // date the condition query receives all four keys, the unset bound passed as it came in.
        if (StringUtils.isEmpty(startDate) && StringUtils.isEmpty(endDate)) {
            return contactMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("hospitalId", hospitalId);
        params.put("appcode", appcode);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        return contactMapper.selectByConditions(params);
    }

    /**
     * 获取企业微信配置信息
     */
    private WechatWorkConfig getWechatWorkConfig(String hospitalId, String appcode, Long configId) {
        // An explicit configId wins and its result is returned as the service gives it; otherwise
        // the first entry with status 生效, and failing that the first entry of the list. An empty
        // list or any exception returns null.
        try {
            // 如果指定了配置ID，则使用指定的配置
            if (configId != null) {
                return wechatWorkConfigService.getWechatWorkConfigById(configId);
            }

            // 否则使用默认配置（状态为生效的第一个配置）
            List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(
                    hospitalId, appcode);

            if (configs == null || configs.isEmpty()) {
                return null;
            }

            // 返回状态为生效的第一个配置，如果没有生效的则返回第一个
            return configs.stream()
                    .filter(c -> "生效".equals(c.getConfigStatus()))
                    .findFirst()
                    .orElse(configs.get(0));

        } catch (Exception e) {
            log.error("获取企业微信配置失败: hospitalId={}, appcode={}, configId={}",
                     hospitalId, appcode, configId, e);
            return null;
        }
    }

    /**
     * 带重试机制的单条联系人数据同步
     * 使用外部联系人ID作为锁键，避免并发问题
     */
    @Override
    @Retryable(
        value = CannotAcquireLockException.class,
        maxAttempts = 3,
        backoff = @Backoff(delay = 100, multiplier = 2)
    )
    public boolean syncSingleContactDataWithRetry(Map<String, Object> contactDetailResult, 
                                                  String hospitalId, String appcode) {
        // 提取外部联系人ID作为锁键
        Map<String, Object> externalContact = (Map<String, Object>) contactDetailResult.get("external_contact");
        // Syncs one detail response under a per-contact lock. @Retryable reruns the whole method
        // on CannotAcquireLockException for up to 3 attempts, waiting 100 ms and then 200 ms
        // between them; other exceptions are not retried and propagate. A missing external_contact
        // or external_userid returns false before any lock is taken.
        if (externalContact == null) {
            log.warn("企业微信联系人详情中缺少external_contact字段");
            return false;
        }

        String externalUserId = (String) externalContact.get("external_userid");
        if (StringUtils.isEmpty(externalUserId)) {
            log.warn("外部联系人ID为空");
            return false;
        }

        // 使用externalUserId作为锁键，同一个联系人的同步会排队执行
        String lockKey = hospitalId + "_" + appcode + "_" + externalUserId;
        // The key includes hospital and app code, so one external user under two hospitals syncs
        // in parallel; hospital h1, app a1 and user u1 give h1_a1_u1. computeIfAbsent on the
        // concurrent map hands every thread with that key the same monitor object.
        Object lock = contactSyncLocks.computeIfAbsent(lockKey, k -> new Object());

        // The monitor orders threads within this JVM. The transactional call below completes,
        // ending its transaction, before the block exits, so the next thread waiting on the same
        // key reads the committed row.
        synchronized (lock) {
            long startTime = System.currentTimeMillis();
            log.info("开始同步联系人: externalUserId={}, thread={}", 
                    externalUserId, Thread.currentThread().getName());
            
            // If this throws, the monitor is released on the way out, so a retry attempt queues
            // for the lock again like any other thread.
            boolean result = self.syncContactDataFromWechat(contactDetailResult, hospitalId, appcode);
            
            long duration = System.currentTimeMillis() - startTime;
            log.info("联系人同步完成: externalUserId={}, duration={}ms, result={}", 
                    externalUserId, duration, result);
            return result;
        }
    }

    /**
     * 从企业微信同步联系人数据
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean syncContactDataFromWechat(Map<String, Object> contactDetailResult, String hospitalId,
                                                          String appcode) {
        // Upserts one contact row from a detail response and rebuilds its tag links in one
        // transaction. Only the first follow_user entry is read; it supplies follow user ID,
        // remark, add time, source, source ID and tags. The row is found by external user and
        // follow user, then by external user alone, and inserted when neither fits. Missing data
        // or a zero-row write returns false; exceptions are rethrown.
        try {
            log.info("=== 开始同步联系人数据 ===");
            log.info("参数: hospitalId={}, appcode={}", hospitalId, appcode);
            // Logs the full response at info level, including every field of the contact detail.
            log.info("完整响应数据: {}", contactDetailResult);

            // 1. 验证企业微信API响应
            if (contactDetailResult == null) {
                log.error("企业微信API响应为空");
                return false;
            }

            // 2. 提取基本信息
            Map<String, Object> externalContact = (Map<String, Object>) contactDetailResult.get("external_contact");
            if (externalContact == null) {
                log.error("企业微信API响应中缺少external_contact字段: {}", contactDetailResult);
                return false;
            }

            // Each field is cast to its expected type; a value of another type throws
            // ClassCastException and rolls the transaction back through the catch.
            String externalUserId = (String) externalContact.get("external_userid");
            String name = (String) externalContact.get("name");
            String avatar = (String) externalContact.get("avatar");
            Integer gender = (Integer) externalContact.get("gender");
            String corpName = (String) externalContact.get("corp_name");
            String position = (String) externalContact.get("position");

            log.info("基本信息解析: externalUserId={}, name={}, gender={}, corpName={}, position={}", 
                    externalUserId, name, gender, corpName, position);

            // 3. 提取跟进用户信息
            List<Map<String, Object>> followUsers = (List<Map<String, Object>>) contactDetailResult.get("follow_user");
            // Defaults used when follow_user is absent: no follow user, remark or add time, source
            // 未知来源 and an empty tag list, which is only applied to local links when follow_user is
            // present.
            String followUserId = null;
            String remark = null;
            LocalDateTime addTime = null;
            String source = "未知来源";
            String sourceId = null;
            List<String> customerTags = new ArrayList<>();

            // Only the first entry is read; the rest of the follow_user list is not used by this
            // method.
            if (followUsers != null && !followUsers.isEmpty()) {
                // 使用第一个跟进用户（主要跟进人）
                Map<String, Object> firstFollowUser = followUsers.get(0);
                log.info("跟进用户信息: {}", firstFollowUser);

                // Both are cast to String as given and may be null; later checks use StringUtils,
                // so null and empty are treated alike.
                followUserId = (String) firstFollowUser.get("userid");
                remark = (String) firstFollowUser.get("remark");

                // 处理添加时间
                Object createTimeObj = firstFollowUser.get("createtime");
                if (createTimeObj != null) {
                    try {
                        // createtime is accepted as Integer or Long; any other type leaves the
                        // timestamp at 0, which counts as absent, so addTime stays null.
                        long createTimeTimestamp = 0;

                        // 处理不同类型的时间戳（Integer或Long）
                        if (createTimeObj instanceof Integer) {
                            createTimeTimestamp = ((Integer) createTimeObj).longValue();
                        } else if (createTimeObj instanceof Long) {
                            createTimeTimestamp = (Long) createTimeObj;
                        }

                        // The value is in seconds and is placed in the server's default zone: a
                        // createtime of 3600 becomes one hour after the epoch in that zone.
                        if (createTimeTimestamp > 0) {
                            // 企业微信返回的是秒级时间戳
                            addTime = LocalDateTime.ofInstant(
                                Instant.ofEpochSecond(createTimeTimestamp), ZoneId.systemDefault());
                        }
                    } catch (Exception e) {
                        log.warn("解析添加时间失败: createTimeObj={}", createTimeObj, e);
                    }
                }

                // 处理添加方式转换为来源
                Object addWayObj = firstFollowUser.get("add_way");
                if (addWayObj != null) {
                    try {
                        // add_way may be an Integer or a numeric string; anything unparseable logs
                        // a warning and keeps 未知来源. Parsed values go through
                        // convertAddWayToSource, so 1 becomes 员工主动添加 and an unlisted 5 becomes
                        // 其他方式(5).
                        int addWay = (addWayObj instanceof Integer) ?
                            (Integer) addWayObj : Integer.parseInt(addWayObj.toString());
                        source = convertAddWayToSource(addWay);
                    } catch (Exception e) {
                        log.warn("解析add_way失败: addWayObj={}", addWayObj, e);
                    }
                }

                // 处理来源ID（state字段）
                Object stateObj = firstFollowUser.get("state");
                if (stateObj != null) {
                    // The greedy pattern strips everything up to and including the last qrcode_,
                    // so abc_qrcode_42 becomes 42; a state without that marker is kept whole.
                    String state = stateObj.toString().replaceFirst("^.*qrcode_", "");
                    // Only all-digit results become sourceId: 42 is kept, while abc or an empty
                    // result leaves sourceId null.
                    if (StringUtils.isNotEmpty(state) && state.matches("\\d+")) {
                        sourceId = state;
                    }
                }

                // 处理标签列表 - 获取follow_user级别的tags
                List<Map<String, Object>> tagsObj = (List<Map<String, Object>>) firstFollowUser.get("tags");

                log.info("tags原始数据: {}", tagsObj);

                // Tags come from the follow user entry, not from external_contact; each tag_id is
                // read as a string and entries without one are skipped, so customerTags holds only
                // non-empty IDs in response order.
                if (tagsObj != null && !tagsObj.isEmpty()) {
                    for (Map<String, Object> tagInfo : tagsObj) {
                        String tagId = (String) tagInfo.get("tag_id");
                        String tagName = (String) tagInfo.get("tag_name");
                        if (StringUtils.isNotEmpty(tagId)) {
                            customerTags.add(tagId);
                            log.info("解析到标签: tagId={}, tagName={} ✅", tagId, tagName);
                        }
                    }
                } else {
                    log.info("客户暂无标签 ℹ️");
                }

                log.info("跟进信息解析: followUserId={}, remark={}, addTime={}, source={}, sourceId={}, 标签数量={}", 
                        followUserId, remark, addTime, source, sourceId, customerTags.size());
            } else {
                log.warn("企业微信API响应中缺少follow_user字段或为空");
            }

            // 4. 验证必要字段
            if (StringUtils.isEmpty(externalUserId)) {
                // This check runs after parsing; an empty external_userid aborts with false before
                // any read or write.
                log.error("企业微信联系人数据中external_userid为空");
                return false;
            }

            // A missing name does not fail the sync; the placeholder keeps the row writable, and
            // the next sync carrying a name overwrites it, since the update path sets name
            // unconditionally.
            if (StringUtils.isEmpty(name)) {
                log.warn("企业微信联系人数据中name为空，使用默认值");
                name = "未知联系人";
            }

            // 5. 查询现有联系人
            ExternalContact existContact = null;

            // 优先使用联合主键查询（精确匹配特定跟进人的关系）
            if (StringUtils.isNotEmpty(followUserId)) {
                // Exact match on the external user and follow user pair within this hospital and
                // app code: the row for this particular follow relationship.
                existContact = contactMapper.selectByExternalUserIdAndFollowUserId(
                        externalUserId, followUserId, hospitalId, appcode);
                log.info("基于联合主键查询结果: found={}", existContact != null);
            }

            // 如果联合主键查询无结果，尝试基于external_userid查询
            if (existContact == null) {
                // The fallback by external user alone catches rows with no follow user recorded.
                // Example: a row exists for follow user U1 and the response names U2; the first
                // query misses, this one finds U1's row, and the check below drops it so a
                // separate U2 row is inserted.
                existContact = contactMapper.selectByExternalUserId(
                        externalUserId, hospitalId, appcode);
                // 属于其他跟进人的记录是另一条跟进关系，不覆盖，为当前跟进人新建记录
                if (existContact != null && StringUtils.isNotEmpty(followUserId)
                        && StringUtils.isNotEmpty(existContact.getFollowUserId())) {
                    // A fallback row is kept only when it has no follow user of its own or the
                    // response has none; keeping it lets the branch below set its follow user.
                    existContact = null;
                }
                log.info("基于externalUserId查询结果: found={}", existContact != null);
            }

            LocalDateTime now = LocalDateTime.now();
            Long contactId = null;

            if (existContact != null) {
                // 更新现有联系人
                log.info("更新现有联系人: id={}", existContact.getId());
                contactId = existContact.getId();

                // These five fields are set from the response even when it lacks them, so a
                // missing avatar or position goes to update as null.
                existContact.setName(name);
                existContact.setAvatar(avatar);
                existContact.setGender(gender);
                existContact.setCompany(corpName);
                existContact.setPosition(position);

                // 更新跟进关系（如果有新的跟进人信息）
                if (StringUtils.isNotEmpty(followUserId)) {
                    // An empty follow user from the response keeps the stored one; a non-empty one
                    // replaces it, which here only happens on rows that matched exactly or had no
                    // follow user.
                    existContact.setFollowUserId(followUserId);
                    log.info("更新followUserId: {} -> {}", existContact.getFollowUserId(), followUserId);
                }

                // Remark, add time and source ID are copied only when present, so a response
                // without them leaves the loaded values in place.
                if (StringUtils.isNotEmpty(remark)) {
                    existContact.setRemark(remark);
                }

                if (addTime != null) {
                    existContact.setAddTime(addTime);
                }

                // source is never empty here: it starts as 未知来源 and convertAddWayToSource returns
                // text for every input, so this branch always sets it.
                if (StringUtils.isNotEmpty(source)) {
                    existContact.setSource(source);
                }

                if (StringUtils.isNotEmpty(sourceId)) {
                    existContact.setSourceId(sourceId);
                }

                existContact.setUpdateTime(now);
                existContact.setUpdateUser("wechat_sync_fixed");

                int result = contactMapper.update(existContact);
                log.info("更新联系人结果: {}", result > 0 ? "成功" : "失败");

                // A zero-row update returns false without throwing, so the transaction commits
                // with nothing changed and tags are not touched.
                if (result <= 0) {
                    return false;
                }
            } else {
                // 创建新联系人
                log.info("创建新联系人");
                // New rows get status 1 and zero interactions, as createContact defaults them,
                // plus follow status 未跟进 and the sync marker as creator and updater.
                ExternalContact newContact = new ExternalContact();
                newContact.setExternalUserId(externalUserId);
                newContact.setHospitalId(hospitalId);
                newContact.setAppcode(appcode);
                newContact.setName(name);
                newContact.setAvatar(avatar);
                newContact.setGender(gender);
                newContact.setCompany(corpName);
                newContact.setPosition(position);
                newContact.setFollowUserId(followUserId);
                newContact.setRemark(remark);
                newContact.setAddTime(addTime);
                newContact.setSource(source);
                newContact.setSourceId(sourceId);
                newContact.setStatus(1); // 正常状态
                newContact.setInteractionCount(0);
                newContact.setFollowStatus("未跟进");
                newContact.setCreateTime(now);
                newContact.setUpdateTime(now);
                newContact.setCreateUser("wechat_sync_fixed");
                newContact.setUpdateUser("wechat_sync_fixed");

                log.info("新联系人信息: externalUserId={}, name={}, followUserId={}",
                        externalUserId, name, followUserId);

                int result = contactMapper.insert(newContact);
                log.info("创建联系人结果: {}", result > 0 ? "成功" : "失败");

                if (result <= 0) {
                    return false;
                }

                // The generated ID is read back from the entity; if the mapper does not fill it,
                // contactId stays null and the tag step below is skipped.
                contactId = newContact.getId();
                log.info("新联系人ID: {}", contactId);
            }

            // 6. 同步联系人标签（企业微信中标签已全部移除时，也清除本地标签关联）
            if (followUsers != null && !followUsers.isEmpty() && contactId != null) {
                // Tags sync only when follow_user was present, so an empty customerTags here means
                // WeChat Work reported no tags for this follow user, and the local links are
                // cleared.
                log.info("=== 开始同步联系人标签 ===");
                log.info("标签列表: {}", customerTags);
                boolean tagSyncResult = syncContactTags(contactId, customerTags, hospitalId, appcode, externalUserId);
                log.info("标签同步结果: {} {}", tagSyncResult, tagSyncResult ? "✅" : "❌");
                
                // A false tag result is logged and the method still returns true, so the contact
                // row commits even when tags could not be mapped.
                if (!tagSyncResult) {
                    log.warn("⚠️ 同步联系人标签失败，但不影响联系人主体数据同步");
                }
            } else {
                log.info("无标签需要同步 ℹ️");
            }

            return true;

        } catch (Exception e) {
            // Rethrowing lets @Transactional roll back the row and tag writes, and lets a
            // CannotAcquireLockException reach the retry around syncSingleContactDataWithRetry.
            log.error("同步企业微信联系人数据失败", e);
            throw e;  // 抛出异常以回滚事务，锁冲突交由重试
        }
    }

    /**
     * 同步联系人标签
     * @param contactId 联系人ID
     * @param wechatTagIds 企业微信标签ID列表
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param externalUserId 外部联系人ID
     * @return 同步结果
     */
    private boolean syncContactTags(Long contactId, List<String> wechatTagIds, String hospitalId, 
                                   String appcode, String externalUserId) {
        // Maps WeChat Work tag IDs to local tag IDs, then replaces the contact's links with that
        // set. A null contact ID or list returns true with no change; an empty list clears all
        // links. If no ID in a non-empty list maps, it returns false before deleting, so existing
        // links stay; three IDs with one unmappable give two links.
        try {
            if (contactId == null || wechatTagIds == null) {
                return true;
            }

            log.info("开始同步联系人标签: contactId={}, externalUserId={}, wechatTagIds={}", 
                    contactId, externalUserId, wechatTagIds);

            // 1. 查找对应的本地标签ID
            List<Long> localTagIds = new ArrayList<>();
            // One findOrCreateLocalTag call per ID, each loading the tag list again, so n IDs cost
            // n list queries plus any tag creations.
            for (String wechatTagId : wechatTagIds) {
                UserTagDTO localTag = findOrCreateLocalTag(wechatTagId, hospitalId, appcode);
                if (localTag != null && localTag.getId() != null) {
                    localTagIds.add(localTag.getId());
                } else {
                    log.warn("无法找到或创建本地标签: wechatTagId={}, hospitalId={}, appcode={}",
                            wechatTagId, hospitalId, appcode);
                }
            }

            if (localTagIds.isEmpty() && !wechatTagIds.isEmpty()) {
                log.warn("没有找到有效的本地标签: contactId={}, wechatTagIds={}", contactId, wechatTagIds);
                return false;
            }

            // 2. 删除该联系人现有的标签关联
            contactTagRelationMapper.deleteByContactId(contactId);

            // 3. 为该联系人设置新的标签关联
            List<ContactTagRelation> relations = new ArrayList<>();
            // Same shared-timestamp pattern as setContactTags, with the sync marker as add user so
            // these links are distinguishable from manually set ones.
            LocalDateTime now = LocalDateTime.now();

            for (Long tagId : localTagIds) {
                ContactTagRelation relation = new ContactTagRelation();
                relation.setContactId(contactId);
                relation.setTagId(tagId);
                relation.setHospitalId(hospitalId);
                relation.setAppcode(appcode);
                relation.setAddTime(now);
                relation.setAddUser("wechat_sync_fixed");
                relation.setCreateTime(now);
                relations.add(relation);
            }

            // 4. 批量插入标签关联
            if (!relations.isEmpty()) {
                int insertResult = contactTagRelationMapper.batchInsert(relations);
                log.info("同步联系人标签完成: contactId={}, externalUserId={}, 成功关联{}个标签",
                        contactId, externalUserId, insertResult);
                // Returns false when the insert reports zero rows; the old links were already
                // deleted, so the contact is left with no tags after this call.
                return insertResult > 0;
            }

            return true;

        } catch (Exception e) {
            log.error("同步联系人标签失败: contactId={}, externalUserId={}, wechatTagIds={}",
                    contactId, externalUserId, wechatTagIds, e);
            // Exceptions are caught and turned into false, which syncContactDataFromWechat only
            // logs.
            return false;
        }
    }

    /**
     * 查找或创建本地标签
     * @param wechatTagId 企业微信标签ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 本地标签DTO
     */
    private UserTagDTO findOrCreateLocalTag(String wechatTagId, String hospitalId, String appcode) {
        // Finds a local tag whose wechatTagId equals the given ID by loading the hospital and app
        // code's tags as one page of Integer.MAX_VALUE entries, creating one when none matches.
        // Returns the first match, the new tag, or null on any failure.
        try {
            // 1. 先按企业微信标签ID查找现有本地标签
            // 通过getTagList获取所有标签，然后过滤寻找匹配的wechatTagId
            PageResponse<UserTagDTO> tagResponse = tagService.getTagList(
                    hospitalId, appcode, 1, Integer.MAX_VALUE, null, null, null);

            UserTagDTO existingTag = null;
            if (tagResponse != null && tagResponse.getList() != null) {
                existingTag = tagResponse.getList().stream()
                        .filter(tag -> wechatTagId.equals(tag.getWechatTagId()))
                        .findFirst()
                        .orElse(null);
            }

            if (existingTag != null) {
                log.debug("找到现有本地标签: wechatTagId={}, localTagId={}, name={}", 
                        wechatTagId, existingTag.getId(), existingTag.getName());
                return existingTag;
            }

            // 2. 如果本地不存在该企业微信标签，创建本地标签
            log.info("本地不存在企业微信标签，尝试创建: wechatTagId={}", wechatTagId);
            
            // 创建基本的本地标签
            UserTagDTO newTag = createLocalTag(wechatTagId, "微信标签_" + wechatTagId, hospitalId, appcode);
            // New tags get a name built from the ID: ID abc gives 微信标签_abc. A null from
            // createLocalTag is passed straight back to the caller.
            if (newTag != null) {
                log.info("成功创建本地标签: wechatTagId={}, localTagId={}, name={}", 
                        wechatTagId, newTag.getId(), newTag.getName());
            }
            return newTag;

        } catch (Exception e) {
            log.error("查找或创建本地标签失败: wechatTagId={}, hospitalId={}, appcode={}",
                    wechatTagId, hospitalId, appcode, e);
        }
        return null;
    }

    /**
     * 创建本地标签
     * @param wechatTagId 企业微信标签ID
     * @param tagName 标签名称
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 创建的本地标签DTO
     */
    private UserTagDTO createLocalTag(String wechatTagId, String tagName, String hospitalId, String appcode) {
        // Creates a local tag bound to a WeChat Work tag ID through TagService and returns the DTO
        // with the ID taken from the result map. Returns null when the service reports failure or
        // anything throws, including a null result map or a tagId that is not a Long.
        try {
            UserTagDTO newTag = new UserTagDTO();
            newTag.setHospitalId(hospitalId);
            newTag.setAppcode(appcode);
            newTag.setName(tagName);
            newTag.setWechatTagId(wechatTagId);
            newTag.setCategory("自动创建");
            newTag.setStatus(1); // 启用状态
            newTag.setSyncToWechat(1); // 已同步到企业微信
            newTag.setSyncStatus(1); // 同步状态正常
            newTag.setOrder(0);

            Map<String, Object> createResult = tagService.createTag(newTag);
            if (Boolean.TRUE.equals(createResult.get("success"))) {
                Long tagId = (Long) createResult.get("tagId");
                newTag.setId(tagId);
                log.info("自动创建本地标签成功: wechatTagId={}, localTagId={}, name={}", 
                        wechatTagId, tagId, tagName);
                return newTag;
            } else {
                log.error("自动创建本地标签失败: wechatTagId={}, error={}", 
                        wechatTagId, createResult.get("message"));
            }
        } catch (Exception e) {
            log.error("创建本地标签异常: wechatTagId={}, tagName={}", wechatTagId, tagName, e);
        }
        return null;
    }

    /**
     * 转换添加方式为可读的来源名称
     */
    private String convertAddWayToSource(int addWay) {
        // Maps the numeric add_way to a label; 8 and 9 share one label, and any unlisted value
        // stays visible in the text, so 7 becomes 其他方式(7).
        switch (addWay) {
            case 1: return "员工主动添加";
            case 3: return "名片分享";
            case 8: return "活码添加";
            case 9: return "活码添加";
            case 201: return "内部群";
            case 202: return "外部群";
            default: return "其他方式(" + addWay + ")";
        }
    }

    /**
     * 获取联系人标签
     */
    private List<UserTagDTO> getContactTags(Long contactId) {
        // Resolves relation rows to tag DTOs with one getTagById call per relation; relations
        // without a tag ID, or whose tag no longer resolves, are skipped. No relations or any
        // failure give an empty list, never null.
        try {
            // 查询联系人标签关联
            List<com.tormeria.scrm.domain.entity.ContactTagRelation> tagRelations =
                contactTagRelationMapper.selectByContactId(contactId);

            if (tagRelations == null || tagRelations.isEmpty()) {
                return new ArrayList<>();
            }

            // 查询标签详情
            List<UserTagDTO> tags = new ArrayList<>();
            for (com.tormeria.scrm.domain.entity.ContactTagRelation relation : tagRelations) {
                Long tagId = relation.getTagId();
                if (tagId != null) {
                    UserTagDTO tag = tagService.getTagById(tagId);
                    if (tag != null) {
                        tags.add(tag);
                    }
                }
            }

            return tags;
        } catch (Exception e) {
            log.error("获取联系人标签失败: contactId={}", contactId, e);
            return new ArrayList<>();
        }
    }

    //转换为Dto
    private ExternalContactDTO convertToDto(ExternalContact contact) {
        // Copies same-named properties, converts the four time fields to epoch milliseconds read
        // as UTC+8, and loads tags. A null entity gives null.
        if (contact == null) {
            return null;
        }

        ExternalContactDTO dto = new ExternalContactDTO();
        // copyProperties only copies properties with compatible types, so the time fields,
        // LocalDateTime in the entity and epoch milliseconds in the DTO, are set by hand below.
        BeanUtils.copyProperties(contact, dto);

        // 处理时间字段的转换
        if (contact.getCreateTime() != null) {
            // The stored local time is read as UTC+8: 08:00 local becomes 00:00 UTC of the same
            // day, and those epoch milliseconds go into the DTO.
            dto.setCreateTime(contact.getCreateTime()
                    .toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        if (contact.getUpdateTime() != null) {
            dto.setUpdateTime(contact.getUpdateTime()
                    .toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        if (contact.getAddTime() != null) {
            dto.setAddTime(contact.getAddTime()
                    .toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }
        if (contact.getLastInteractionTime() != null) {
            dto.setLastInteractionTime(contact.getLastInteractionTime()
                    .toInstant(java.time.ZoneOffset.of("+8")).toEpochMilli());
        }

        // 加载标签信息
        try {
            // Tag failures fall back to an empty list, so every DTO from this method has a
            // non-null tag list.
            List<UserTagDTO> tags = getContactTags(contact.getId());
            dto.setTags(tags);
        } catch (Exception e) {
            log.warn("获取联系人标签失败: contactId={}, error={}", contact.getId(), e.getMessage());
            dto.setTags(new ArrayList<>());
        }

        return dto;
    }

    //转换为实体类
    private ExternalContact convertToEntity(ExternalContactDTO dto) {
        // Reverse of convertToDto: copies matching properties and turns epoch milliseconds back
        // into local times at UTC+8. A null DTO gives null.
        if (dto == null) {
            return null;
        }

        ExternalContact entity = new ExternalContact();
        BeanUtils.copyProperties(dto, entity);

        // 处理时间字段的转换
        if (dto.getCreateTime() != null) {
            // Epoch millisecond 0 becomes 08:00 on the epoch day, the inverse of the +8 reading in
            // convertToDto, so a time round-trips unchanged.
            entity.setCreateTime(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(dto.getCreateTime()),
                    java.time.ZoneOffset.of("+8")));
        }
        if (dto.getUpdateTime() != null) {
            entity.setUpdateTime(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(dto.getUpdateTime()),
                    java.time.ZoneOffset.of("+8")));
        }
        if (dto.getAddTime() != null) {
            entity.setAddTime(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(dto.getAddTime()),
                    java.time.ZoneOffset.of("+8")));
        }
        if (dto.getLastInteractionTime() != null) {
            entity.setLastInteractionTime(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(dto.getLastInteractionTime()),
                    java.time.ZoneOffset.of("+8")));
        }

        return entity;
    }

    /**
     * 根据外部联系人ID同步联系人信息
     *
     * @param externalUserId 外部联系人ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 同步结果
     */
    @Override
    public Map<String, Object> syncWechatContactByExternalUserId(String externalUserId, 
                                                                  String hospitalId, String appcode) {
        // Same flow as syncContactFromWechat: authorization row, token, detail call, errcode check
        // and retrying sync. Only externalUserId is validated up front; an empty hospital ID or
        // app code goes on to the authorization lookup, whose result decides the outcome.
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("根据外部联系人ID同步联系人信息: externalUserId={}, hospitalId={}, appcode={}", 
                    externalUserId, hospitalId, appcode);

            if (StringUtils.isEmpty(externalUserId)) {
                result.put("success", false);
                result.put("message", "外部联系人ID不能为空");
                return result;
            }

            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    hospitalId, appcode);
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }

            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);

            // 获取访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(),
                    suiteAuthorizedCorp.getPermanentCode()
            );

            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }

            // 调用企业微信API获取外部联系人详情
            Map<String, Object> contactDetail = wechatWorkApiService.getExternalContact(accessToken, externalUserId);

            if (contactDetail == null) {
                result.put("success", false);
                result.put("message", "获取企业微信联系人详情失败");
                return result;
            }

            // 检查API返回结果
            Integer errcode = (Integer) contactDetail.get("errcode");
            // Missing or nonzero errcode returns the API's errmsg in the message; the Integer cast
            // behaves as in syncContactFromWechat.
            if (errcode == null || errcode != 0) {
                String errmsg = (String) contactDetail.get("errmsg");
                result.put("success", false);
                result.put("message", "获取企业微信联系人失败: " + errmsg);
                return result;
            }

            boolean syncResult = self.syncSingleContactDataWithRetry(contactDetail, hospitalId, appcode);

            if (syncResult) {
                result.put("success", true);
                result.put("message", "同步成功");
            } else {
                result.put("success", false);
                result.put("message", "同步失败");
            }

        } catch (Exception e) {
            log.error("根据外部联系人ID同步联系人信息失败: externalUserId={}", externalUserId, e);
            result.put("success", false);
            result.put("message", "同步异常: " + e.getMessage());
        }

        return result;
    }

    /**
     * 处理联系人删除事件
     *
     * @param externalUserId 外部联系人ID
     * @param userId 员工ID（可为空）
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 处理结果
     */
    @Override
    public Map<String, Object> handleContactDeleted(String externalUserId, String userId, String hospitalId, String appcode) {
        // Deletes the local row for an external user, scoped to one follow relationship when
        // userId is given. A missing row counts as success, so handling the same event twice
        // succeeds both times.
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("处理联系人删除事件: externalUserId={}, userId={}, hospitalId={}, appcode={}",
                    externalUserId, userId, hospitalId, appcode);

            if (StringUtils.isEmpty(externalUserId)) {
                result.put("success", false);
                result.put("message", "外部联系人ID不能为空");
                return result;
            }

            ExternalContact contact = null;

            // Without a userId the mapper returns a single row for the external user; only that
            // row and its tag links are removed, even if other follow users have rows.
            if (StringUtils.isNotEmpty(userId)) {
                // 有员工ID：通过联合主键查找特定跟进关系的联系人
                contact = contactMapper.selectByExternalUserIdAndFollowUserId(
                        externalUserId, userId, hospitalId, appcode);
            } else {
                // 无员工ID：按外部联系人ID查找联系人
                contact = contactMapper.selectByExternalUserId(externalUserId, hospitalId, appcode);
            }

            if (contact == null) {
                log.warn("未找到要删除的联系人: externalUserId={}, userId={}", externalUserId, userId);
                result.put("success", true);
                result.put("message", "联系人不存在，无需删除");
                return result;
            }

            String contactName = contact.getName();
            Long contactId = contact.getId();

            // 删除联系人标签关联
            try {
                // A failure deleting tag links is logged and the contact row is still deleted, so
                // this step does not block the removal.
                contactTagRelationMapper.deleteByContactId(contactId);
                log.info("删除联系人标签关联成功: contactId={}", contactId);
            } catch (Exception e) {
                log.error("删除联系人标签关联失败: contactId={}", contactId, e);
            }

            // 删除联系人
            int deleteResult = contactMapper.deleteById(contactId);

            // A zero row count reports failure even though the row was found just before.
            if (deleteResult > 0) {
                log.info("联系人删除成功: externalUserId={}, userId={}, contactName={}, contactId={}",
                        externalUserId, userId, contactName, contactId);
                result.put("success", true);
                result.put("message", "联系人删除成功");
                result.put("deletedContactName", contactName);
                result.put("deletedContactId", contactId);
            } else {
                log.error("联系人删除失败: externalUserId={}, userId={}, contactId={}",
                        externalUserId, userId, contactId);
                result.put("success", false);
                result.put("message", "联系人删除失败");
            }

        } catch (Exception e) {
            log.error("处理联系人删除事件异常: externalUserId={}, userId={}", externalUserId, userId, e);
            result.put("success", false);
            result.put("message", "处理删除事件异常: " + e.getMessage());
        }

        return result;
    }

    /**
     * 处理跟进人删除事件（在联系人关系表中删除跟进人）
     *
     * @param externalUserId 外部联系人ID
     * @param userId 员工ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 处理结果
     */
    @Override
    public Map<String, Object> handleFollowUserDeleted(String externalUserId, String userId, String hospitalId, String appcode) {
        // Removes the row for one external user and follow user pair. It counts the external
        // user's rows under this hospital and app code; with one or fewer it delegates to
        // handleContactDeleted, otherwise it deletes this pair's row and tag links directly and
        // reports how many rows remain.
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("处理跟进人删除事件: externalUserId={}, userId={}, hospitalId={}, appcode={}",
                    externalUserId, userId, hospitalId, appcode);

            // Both IDs are required because the lookup is by the exact pair.
            if (StringUtils.isEmpty(externalUserId) || StringUtils.isEmpty(userId)) {
                result.put("success", false);
                result.put("message", "外部联系人ID和用户ID不能为空");
                return result;
            }

            // 查找特定跟进人关系的联系人记录
            ExternalContact contact = contactMapper.selectByExternalUserIdAndFollowUserId(
                    externalUserId, userId, hospitalId, appcode);

            // A missing pair is treated as already handled and reported as success.
            if (contact == null) {
                log.warn("未找到跟进关系: externalUserId={}, userId={}", externalUserId, userId);
                result.put("success", true);
                result.put("message", "跟进关系不存在，无需处理");
                return result;
            }

            // 检查该联系人是否还有其他跟进关系
            List<ExternalContact> allContactRelations = contactMapper.selectByHospitalIdAndAppcode(
                    hospitalId, appcode).stream()
                    .filter(c -> externalUserId.equals(c.getExternalUserId()))
                    .collect(Collectors.toList());

            // The count comes from loading every contact of the hospital and app code and
            // filtering by external user in memory. The row found above shares that external user,
            // so a size of 1 means it is the only relationship.
            if (allContactRelations.size() <= 1) {
                // 如果只有这一个跟进关系，删除整个联系人
                log.info("联系人只有一个跟进关系，删除整个联系人: externalUserId={}, userId={}",
                        externalUserId, userId);
                // Delegation passes the same userId, so handleContactDeleted looks up this same
                // pair again and deletes that row and its tag links.
                return handleContactDeleted(externalUserId, userId, hospitalId, appcode);
            } else {
                // 如果有多个跟进关系，只删除当前这个关系
                log.info("联系人有多个跟进关系，只删除当前跟进关系: externalUserId={}, userId={}, 总关系数={}",
                        externalUserId, userId, allContactRelations.size());

                String contactName = contact.getName();
                Long contactId = contact.getId();

                // 删除特定跟进关系的联系人记录及其标签关联
                contactTagRelationMapper.deleteByContactId(contactId);
                // Unlike handleContactDeleted, a failure deleting the tag links here is not caught
                // locally and goes to the outer catch before the row is deleted.
                int deleteResult = contactMapper.deleteById(contactId);

                if (deleteResult > 0) {
                    log.info("跟进关系删除成功: externalUserId={}, userId={}, contactName={}, contactId={}",
                            externalUserId, userId, contactName, contactId);
                    result.put("success", true);
                    result.put("message", "跟进关系删除成功");
                    result.put("deletedContactName", contactName);
                    result.put("deletedContactId", contactId);
                    // remainingRelations is the in-memory count minus the deleted row: three rows
                    // before give 2.
                    result.put("remainingRelations", allContactRelations.size() - 1);
                } else {
                    log.error("跟进关系删除失败: externalUserId={}, userId={}, contactId={}",
                            externalUserId, userId, contactId);
                    result.put("success", false);
                    result.put("message", "跟进关系删除失败");
                }
            }

        } catch (Exception e) {
            log.error("处理跟进人删除事件异常: externalUserId={}, userId={}", externalUserId, userId, e);
            result.put("success", false);
            result.put("message", "处理跟进人删除事件异常: " + e.getMessage());
        }

        return result;
    }
}
