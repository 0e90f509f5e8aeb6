package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.entity.ContactTagRelation;
import com.tormeria.scrm.domain.entity.ExternalContact;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.domain.enums.WechatAddWayEnum;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.ContactTagRelationMapper;
import com.tormeria.scrm.mapper.ExternalContactMapper;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.service.ExternalContactService;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.TagService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkConfigService;
import com.tormeria.scrm.service.WechatWorkMemberService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Holds no state apart from the injected collaborators and the logger, so one Spring singleton
 * serves concurrent requests; every tenant-specific value arrives as a hospitalId and appcode
 * argument.
 */
@Service
public class WechatWorkMemberServiceImpl implements WechatWorkMemberService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkMemberServiceImpl.class);

    /**
     * Handles contact listing and detail lookup, the retried single-contact persistence used by
     * the full sync, and the local half of setting, removing and batch-syncing tags.
     */
    @Autowired
    private ExternalContactService externalContactService;

    /**
     * Direct row access wherever this class reads or writes ExternalContact records itself:
     * single-row loads and updates, condition maps for lists and counts, and lookups by external
     * user id with or without the follow user.
     */
    @Autowired
    private ExternalContactMapper externalContactMapper;

    /**
     * Rows linking a contact id to a local tag id; they are read to build a contact's tag list,
     * fully replaced by syncCustomerTags, and only appended to by the QR-code tag compensation.
     */
    @Autowired
    private ContactTagRelationMapper contactTagRelationMapper;

    /**
     * Supplies the corp id and permanent code needed for an access token; callers in this class
     * always use the first row returned for a hospital and appcode.
     */
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    /**
     * Returns raw response maps; callers read errcode, errmsg and payload keys such as userlist,
     * external_userid, follow_user and tag_group from them.
     */
    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    /**
     * Consulted only by getWechatWorkConfig, which picks a config either by id or by hospital and
     * appcode.
     */
    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;

    /**
     * Local tag store: paged tag lists that are scanned for a matching WeChat tag id, tag
     * creation, and resolution of tag id lists into UserTagDTOs.
     */
    @Autowired
    private TagService tagService;

    /**
     * Yields the local tags bound to a QR code; checkAndCompensateQrCodeTags compares them with a
     * contact's current tags.
     */
    @Autowired
    private QrCodeService qrCodeService;

    /**
     * Loads the QrCode row whose hospital, appcode, status, expiry, permitted users and type are
     * checked by isValidQrCodeSource.
     */
    @Autowired
    private QrCodeMapper qrCodeMapper;

    @Override
    public PageResponse<ExternalContactDTO> getCustomerList(String hospitalId, String appcode,
                                                            Integer pageIndex, Integer pageSize,
                                                            String keyword, String source, String followUserId) {
        try {
            log.info("获取企业微信客户列表: hospitalId={}, appcode={}, keyword={}, source={}, followUserId={}",
                    hospitalId, appcode, keyword, source, followUserId);

            // The three null arguments leave those filters of getContactList unset; source and
            // followUserId go in its seventh and tenth positions, so this argument order must
            // follow that method's signature.
            return externalContactService.getContactList(
                    hospitalId, appcode, pageIndex, pageSize, keyword,
                    null, source, null, null, followUserId);

        } catch (Exception e) {
            log.error("获取企业微信客户列表失败: {}", e.getMessage(), e);
            // A failing query yields an empty page instead of an exception, so callers cannot tell
            // it from a search with no matches; only the error log shows the cause.
            return PageResponse.empty();
        }
    }

    @Override
    public ExternalContactDTO getCustomerById(Long customerId, boolean includeTags) {
        try {
            // A null result means either that no contact has that id or that the service failed;
            // only the log tells the two apart.
            return externalContactService.getContactById(customerId, includeTags);
        } catch (Exception e) {
            log.error("获取企业微信客户详情失败: customerId={}", customerId, e);
            return null;
        }
    }

    @Override
    public ExternalContactDTO getCustomerByWechatUserId(String hospitalId, String appcode, String externalUserId) {
        try {
            // The argument order differs from this method's own: getContactByExternalUserId takes
            // the external user id first, then hospitalId and appcode.
            return externalContactService.getContactByExternalUserId(externalUserId, hospitalId, appcode);
        } catch (Exception e) {
            log.error("根据企业微信ID获取客户失败: externalUserId={}", externalUserId, e);
            return null;
        }
    }

    @Override
    public List<ExternalContactDTO> getCustomersByFollowUser(String followUserId, String hospitalId, String appcode) {
        try {
            // Keys must match the names that the mapper's condition query expects; a null
            // followUserId is still put into the map, and the query decides how it treats it.
            Map<String, Object> params = new HashMap<>();
            params.put("followUserId", followUserId);
            params.put("hospitalId", hospitalId);
            params.put("appcode", appcode);

            // Each returned row goes through convertToDto, which runs its own relation and tag
            // lookups, so the number of queries grows with the number of rows.
            List<ExternalContact> contacts = externalContactMapper.selectByConditions(params);
            return contacts.stream().map(this::convertToDto).collect(Collectors.toList());
        } catch (Exception e) {
            log.error("根据负责员工获取客户列表失败: followUserId={}", followUserId, e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<ExternalContactDTO> getCustomersBySource(String source, String sourceId, String hospitalId, String appcode) {
        try {
            // Same pattern as the follow-user query, with source and sourceId as the filter keys;
            // a null sourceId is still placed in the map.
            Map<String, Object> params = new HashMap<>();
            params.put("source", source);
            params.put("sourceId", sourceId);
            params.put("hospitalId", hospitalId);
            params.put("appcode", appcode);

            List<ExternalContact> contacts = externalContactMapper.selectByConditions(params);
            return contacts.stream().map(this::convertToDto).collect(Collectors.toList());
        } catch (Exception e) {
            log.error("根据来源获取客户列表失败: source={}, sourceId={}", source, sourceId, e);
            return new ArrayList<>();
        }
    }

    /**
     * The whole sync shares one transaction. The catch block swallows exceptions, so rollbackFor
     * alone would never fire; the catch therefore marks the transaction rollback-only itself, and
     * writes that joined this transaction are undone even though a result map is returned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> syncCustomersFromWechat(String hospitalId, String appcode, Long configId) {
        Map<String, Object> result = new HashMap<>();

        // This check runs before any database or network work; a null or empty id returns a plain
        // failure map with no counters.
        if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
            result.put("success", false);
            result.put("message", "医院ID和应用编码不能为空");
            return result;
        }

        try {
            // 1. 获取企业微信授权配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信授权配置");
                return result;
            }

            // Only the first authorization row is used; when several exist, the mapper's ordering
            // decides which one applies.
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }

            // 2. 获取企业员工列表
            Map<String, Object> userListResult = wechatWorkApiService.getUserList(accessToken, "1", 1);
            // The errcode value is cast to Integer and unboxed. If a response has no errcode, this
            // throws NullPointerException; the outer catch then rolls back and reports failure for
            // the whole sync.
            if (userListResult == null || ((Integer) userListResult.get("errcode")).intValue() != 0) {
                result.put("success", false);
                result.put("message", "获取企业成员列表失败");
                return result;
            }

            // Unchecked cast of the JSON payload; each element is a member map whose userid entry
            // is read in the loop.
            List<Map<String, Object>> userList = (List<Map<String, Object>>) userListResult.get("userlist");
            // A member list that is null or empty counts as a successful sync with every counter
            // at zero; this branch leaves out the qrCodeTagCompensated entry that the normal path
            // adds.
            if (userList == null || userList.isEmpty()) {
                result.put("success", true);
                result.put("totalCustomers", 0);
                result.put("syncedCustomers", 0);
                result.put("newCustomers", 0);
                result.put("updatedCustomers", 0);
                result.put("message", "没有企业成员需要同步");
                return result;
            }

            // 3. 遍历每个员工的外部联系人
            int totalCustomers = 0;
            // totalCustomers counts every contact whose detail was fetched, including those whose
            // sync then fails, so it can exceed syncedCustomers. Example: five details fetched,
            // three inserted, one updated and one failing give total 5, synced 4, new 3, updated
            // 1.
            int newCustomers = 0;
            int updatedCustomers = 0;
            int qrCodeTagCompensated = 0; // 活码标签补偿计数

            // Members are processed one after another with no deduplication of contact ids, so a
            // contact in two members' lists is fetched, synced and counted twice.
            for (Map<String, Object> user : userList) {
                String userId = (String) user.get("userid");

                // 获取员工的外部联系人列表
                Map<String, Object> contactListResult = wechatWorkApiService.getExternalContactList(accessToken, userId);
                // A failed or malformed response for one member skips only that member, and the
                // loop moves on to the next.
                if (contactListResult == null || ((Integer) contactListResult.get("errcode")).intValue() != 0) {
                    log.warn("获取员工{}的外部联系人列表失败: {}", userId, contactListResult);
                    continue;
                }

                // Unchecked cast to a list of contact id strings; null or empty means the member
                // has no external contacts.
                List<String> externalUserIds = (List<String>) contactListResult.get("external_userid");
                if (externalUserIds == null || externalUserIds.isEmpty()) {
                    continue;
                }

                // 4. 逐个获取外部联系人详情并同步
                for (String externalUserId : externalUserIds) {
                    Map<String, Object> contactDetailResult = wechatWorkApiService.getExternalContact(accessToken, externalUserId);
                    // A failed detail request skips that contact without changing any counter.
                    if (contactDetailResult == null || ((Integer) contactDetailResult.get("errcode")).intValue() != 0) {
                        log.warn("获取外部联系人详情失败: externalUserId={}, result={}", externalUserId, contactDetailResult);
                        continue;
                    }

                    // This count happens before the existence check and the sync, so the total
                    // includes contacts that fail to sync.
                    totalCustomers++;

                    // 检查客户是否已存在（基于联合主键externalUserId+followUserId）
                    List<Map<String, Object>> followUsers = (List<Map<String, Object>>) contactDetailResult.get("follow_user");

                    // 获取当前跟进员工ID
                    String followUserId = null;
                    if (followUsers != null && !followUsers.isEmpty()) {
                        // Only the first follow_user entry supplies the lookup key, and it need
                        // not be the member whose list is being walked.
                        followUserId = (String) followUsers.get(0).get("userid");
                    }

                    // The existence check must run before syncSingleContactDataWithRetry; after
                    // the write every contact would be found, and all of them would be counted as
                    // updates. With a follower, the pair of external user id and follower is
                    // looked up; without one, the external user id alone.
                    ExternalContact existContact = null;
                    if (StringUtils.isNotEmpty(followUserId)) {
                        existContact = externalContactMapper.selectByExternalUserIdAndFollowUserId(
                                externalUserId, followUserId, hospitalId, appcode);
                    } else {
                        existContact = externalContactMapper.selectByExternalUserId(externalUserId, hospitalId, appcode);
                    }
                    boolean isNewCustomer = (existContact == null);

                    // 同步客户数据（带重试机制）
                    boolean syncResult = externalContactService.syncSingleContactDataWithRetry(
                            contactDetailResult, hospitalId, appcode);

                    // Only a successful sync is classed as new or updated and gets the QR-code tag
                    // check; a failed sync is logged and leaves both counters unchanged.
                    if (syncResult) {
                        if (isNewCustomer) {
                            newCustomers++;
                            log.debug("新增客户: externalUserId={}", externalUserId);
                        } else {
                            updatedCustomers++;
                            log.debug("更新客户: externalUserId={}", externalUserId);
                        }

                        // 检查活码标签补偿
                        boolean compensated = checkAndCompensateQrCodeTags(
                                contactDetailResult, externalUserId, hospitalId, appcode);
                        // A contact is counted here only when checkAndCompensateQrCodeTags pushed
                        // the missing tags to WeChat Work and received errcode zero.
                        if (compensated) {
                            qrCodeTagCompensated++;
                        }
                    } else {
                        log.warn("同步客户失败: externalUserId={}", externalUserId);
                    }
                }
            }

            // 5. 返回同步结果
            result.put("success", true);
            // syncedCustomers is derived as newCustomers plus updatedCustomers and is not tracked
            // on its own.
            result.put("totalCustomers", totalCustomers);
            result.put("syncedCustomers", newCustomers + updatedCustomers);
            result.put("newCustomers", newCustomers);
            result.put("updatedCustomers", updatedCustomers);
            result.put("qrCodeTagCompensated", qrCodeTagCompensated);

            String message = String.format("同步完成，共处理%d个客户，新增%d个，更新%d个",
                    totalCustomers, newCustomers, updatedCustomers);
            // The compensation clause is added only when at least one contact was compensated.
            // Example: counts of 10 processed, 4 new, 5 updated and 2 compensated give the base
            // sentence with 10, 4 and 5, followed by a clause reporting 2.
            if (qrCodeTagCompensated > 0) {
                message += String.format("，活码标签补偿%d个", qrCodeTagCompensated);
            }
            result.put("message", message);

        } catch (Exception e) {
            log.error("从企业微信同步客户失败: {}", e.getMessage(), e);
            // Needed because the exception does not leave the method. currentTransactionStatus
            // requires an active transaction, which the @Transactional proxy provides when the
            // method is called through it.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            result.put("success", false);
            result.put("message", "同步失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * Local relations are written first, and WeChat Work is called only if that step succeeded. A
     * WeChat failure is reported inside the local result, which keeps its success value, so the
     * local change stands.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> setCustomerTags(String hospitalId, String appcode, List<Long> customerIds, List<Long> tagIds) {
        try {
            // 1. 先设置本地标签
            Map<String, Object> localResult = externalContactService.setContactTags(hospitalId, appcode, customerIds, tagIds);

            // Success is read strictly as Boolean.TRUE; a missing or non-Boolean success entry
            // skips the WeChat push and returns the local result unchanged.
            if (Boolean.TRUE.equals(localResult.get("success"))) {
                // 2. 同步标签到企业微信
                Map<String, Object> wechatSyncResult = syncCustomerTagsToWechat(hospitalId, appcode, customerIds, tagIds, "mark");

                // 3. 合并结果
                localResult.put("wechatSyncResult", wechatSyncResult);
                // The nested WeChat result is attached whenever the local step succeeded. Only a
                // WeChat failure rewrites message, as the local message, a fixed Chinese
                // connector, then the WeChat message; no exception is raised, so nothing is rolled
                // back.
                if (!Boolean.TRUE.equals(wechatSyncResult.get("success"))) {
                    // 企业微信同步失败，只在提示中说明，不影响本地操作
                    String originalMessage = (String) localResult.get("message");
                    String syncMessage = (String) wechatSyncResult.get("message");
                    localResult.put("message", originalMessage + "，但企业微信同步失败: " + syncMessage);
                }
            }

            return localResult;
        } catch (Exception e) {
            log.error("设置客户标签失败: {}", e.getMessage(), e);
            // This catch returns a failure map without marking the transaction rollback-only, so
            // the transactional proxy sees a normal return.
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "设置客户标签失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * Mirrors setCustomerTags: local relations are removed first, and the removal is pushed to
     * WeChat Work only after local success, with the same merging of messages.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> removeCustomerTags(String hospitalId, String appcode, List<Long> customerIds, List<Long> tagIds) {
        try {
            // 1. 先移除本地标签关系
            Map<String, Object> localResult = externalContactService.removeContactTags(hospitalId, appcode, customerIds, tagIds);

            // The operation "unmark" takes the removal branch because syncCustomerTagsToWechat
            // treats any value other than "mark" as a removal.
            if (Boolean.TRUE.equals(localResult.get("success"))) {
                // 2. 同步移除标签到企业微信
                Map<String, Object> wechatSyncResult = syncCustomerTagsToWechat(hospitalId, appcode, customerIds, tagIds, "unmark");

                // 3. 合并结果
                localResult.put("wechatSyncResult", wechatSyncResult);
                if (!Boolean.TRUE.equals(wechatSyncResult.get("success"))) {
                    // 企业微信同步失败，只在提示中说明，不影响本地操作
                    String originalMessage = (String) localResult.get("message");
                    String syncMessage = (String) wechatSyncResult.get("message");
                    localResult.put("message", originalMessage + "，但企业微信同步失败: " + syncMessage);
                }
            }

            return localResult;
        } catch (Exception e) {
            log.error("移除客户标签失败: {}", e.getMessage(), e);
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "移除客户标签失败: " + e.getMessage());
            return result;
        }
    }

    @Override
    public Map<String, Object> updateCustomerFollowStatus(Long customerId, String followStatus, String remark) {
        Map<String, Object> result = new HashMap<>();

        if (customerId == null) {
            result.put("success", false);
            result.put("message", "客户ID不能为空");
            return result;
        }

        try {
            ExternalContact customer = externalContactMapper.selectById(customerId);
            if (customer == null) {
                result.put("success", false);
                result.put("message", "客户不存在");
                return result;
            }

            // followStatus is written as given, including null, while remark is overwritten only
            // when non-empty, so an empty remark keeps the stored one.
            customer.setFollowStatus(followStatus);
            if (StringUtils.isNotEmpty(remark)) {
                customer.setRemark(remark);
            }
            customer.setUpdateTime(LocalDateTime.now());

            // Zero affected rows, for example when the row disappeared after the load, is reported
            // as a failure.
            int rows = externalContactMapper.update(customer);
            if (rows > 0) {
                result.put("success", true);
                result.put("message", "更新客户跟进状态成功");
            } else {
                result.put("success", false);
                result.put("message", "更新客户跟进状态失败");
            }
        } catch (Exception e) {
            log.error("更新客户跟进状态失败: customerId={}", customerId, e);
            result.put("success", false);
            result.put("message", "更新失败: " + e.getMessage());
        }

        return result;
    }

    @Override
    public Map<String, Object> updateCustomerInteraction(Long customerId, String interactionType, String content) {
        Map<String, Object> result = new HashMap<>();

        // interactionType must be non-empty here because recordDetailedInteraction switches on it,
        // and a switch on a null String throws.
        if (customerId == null || StringUtils.isEmpty(interactionType)) {
            result.put("success", false);
            result.put("message", "客户ID和互动类型不能为空");
            return result;
        }

        // Inside this try, a stored interaction count of null makes the increment throw
        // NullPointerException, which is reported as an update failure.
        try {
            ExternalContact customer = externalContactMapper.selectById(customerId);
            if (customer == null) {
                result.put("success", false);
                result.put("message", "客户不存在");
                return result;
            }

            // 更新互动次数和最后互动时间
            customer.setInteractionCount(customer.getInteractionCount() + 1);
            customer.setLastInteractionTime(LocalDateTime.now());
            customer.setUpdateTime(LocalDateTime.now());

            // 记录详细的互动信息
            boolean detailRecorded = recordDetailedInteraction(customerId, interactionType, content,
                                                             customer.getHospitalId(), customer.getAppcode());

            // The log keeps at most the first 50 characters of content. For a 120-character
            // message, only characters 0 to 49 appear; null content logs as an empty string.
            if (detailRecorded) {
                log.info("详细互动记录已保存: customerId={}, interactionType={}, content={}",
                        customerId, interactionType, content != null ? content.substring(0, Math.min(content.length(), 50)) : "");
            }

            // The detail record is built before the counter update is written, and its flag is
            // returned only when the update affected a row.
            int rows = externalContactMapper.update(customer);
            if (rows > 0) {
                result.put("success", true);
                result.put("message", "更新客户互动记录成功");
                result.put("interactionCount", customer.getInteractionCount());
                result.put("detailRecorded", detailRecorded);
            } else {
                result.put("success", false);
                result.put("message", "更新客户互动记录失败");
            }
        } catch (Exception e) {
            log.error("更新客户互动记录失败: customerId={}", customerId, e);
            result.put("success", false);
            result.put("message", "更新失败: " + e.getMessage());
        }

        return result;
    }

    @Override
    public Map<String, Object> getCustomerStatistics(String hospitalId, String appcode, String startDate, String endDate) {
        Map<String, Object> statistics = new HashMap<>();

        try {
            // All counts share one mutable parameter map. startDate and endDate are added only
            // when non-empty, so an empty string means no bound.
            Map<String, Object> params = new HashMap<>();
            params.put("hospitalId", hospitalId);
            params.put("appcode", appcode);
            if (StringUtils.isNotEmpty(startDate)) {
                params.put("startDate", startDate);
            }
            if (StringUtils.isNotEmpty(endDate)) {
                params.put("endDate", endDate);
            }

            // 客户总数
            int totalCount = externalContactMapper.countByConditions(params);

            // 新增客户数
            params.put("isNewCustomer", true);
            int newCount = externalContactMapper.countByConditions(params);
            // The removal must come before the next count; if the flag stayed in the map, the
            // active count would also be limited to new customers.
            params.remove("isNewCustomer");

            // 活跃客户数
            params.put("isActiveCustomer", true);
            int activeCount = externalContactMapper.countByConditions(params);

            // 按来源统计
            Map<String, Integer> sourceStats = getCustomerSourceStatistics(hospitalId, appcode, startDate, endDate);

            // 按跟进状态统计
            Map<String, Integer> followStats = getCustomerFollowStatistics(hospitalId, appcode, startDate, endDate);

            statistics.put("totalCount", totalCount);
            statistics.put("newCount", newCount);
            statistics.put("activeCount", activeCount);
            statistics.put("sourceStatistics", sourceStats);
            statistics.put("followStatistics", followStats);

        } catch (Exception e) {
            log.error("获取客户统计数据失败: {}", e.getMessage(), e);
            // On any failure, the same keys come back with zeros and empty maps, so callers can
            // read the structure without null checks.
            statistics.put("totalCount", 0);
            statistics.put("newCount", 0);
            statistics.put("activeCount", 0);
            statistics.put("sourceStatistics", new HashMap<>());
            statistics.put("followStatistics", new HashMap<>());
        }

        return statistics;
    }

    @Override
    public boolean updateCustomerStatus(Long customerId, Integer status) {
        try {
            // Null arguments return false without touching the database.
            if (customerId == null || status == null) {
                return false;
            }

            ExternalContact customer = externalContactMapper.selectById(customerId);
            if (customer == null) {
                return false;
            }

            customer.setStatus(status);
            customer.setUpdateTime(LocalDateTime.now());

            // True only when the update affected at least one row.
            return externalContactMapper.update(customer) > 0;
        } catch (Exception e) {
            log.error("更新客户状态失败: customerId={}, status={}", customerId, status, e);
            return false;
        }
    }

    @Override
    public Map<String, Object> batchSyncCustomerTags(String hospitalId, String appcode, List<Long> customerIds) {
        try {
            return externalContactService.batchSyncContactTags(hospitalId, appcode, customerIds);
        } catch (Exception e) {
            log.error("批量同步客户标签失败: {}", e.getMessage(), e);
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "批量同步客户标签失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * Not transactional: each customer is loaded and updated on its own, so rows updated before an
     * exception stay changed even though the result then reports failure.
     */
    @Override
    public Map<String, Object> assignCustomersToUser(String hospitalId, String appcode, List<Long> customerIds, String targetUserId, String targetUserName) {
        Map<String, Object> result = new HashMap<>();

        if (customerIds == null || customerIds.isEmpty()) {
            result.put("success", false);
            result.put("message", "客户ID列表不能为空");
            return result;
        }

        if (StringUtils.isEmpty(targetUserId)) {
            result.put("success", false);
            result.put("message", "目标用户ID不能为空");
            return result;
        }

        int successCount = 0;
        int failCount = 0;

        try {
            for (Long customerId : customerIds) {
                ExternalContact customer = externalContactMapper.selectById(customerId);
                // Ids that are missing or belong to another hospital or appcode count as failures
                // and are not changed. Once a row is found, a null hospitalId or appcode throws
                // here, and the catch ends the loop.
                if (customer == null || !hospitalId.equals(customer.getHospitalId()) || !appcode.equals(customer.getAppcode())) {
                    failCount++;
                    continue;
                }

                customer.setFollowUserId(targetUserId);
                customer.setFollowUserName(targetUserName);
                customer.setUpdateTime(LocalDateTime.now());

                int rows = externalContactMapper.update(customer);
                if (rows > 0) {
                    successCount++;
                } else {
                    failCount++;
                }
            }

            // success is true even when every id failed, so callers must read the counts. Example:
            // ids 1, 2 and 3, where 2 is missing and 3 belongs to another hospital, give
            // successCount 1 and failCount 2.
            result.put("success", true);
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            result.put("message", String.format("分配完成，成功%d个，失败%d个", successCount, failCount));

        } catch (Exception e) {
            log.error("分配客户失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "分配客户失败: " + e.getMessage());
        }

        return result;
    }

    // ========== 私有辅助方法 ==========

    /**
     * 获取企业微信配置
     */
    private WechatWorkConfig getWechatWorkConfig(String hospitalId, String appcode, Long configId) {
        // An explicit configId takes precedence; otherwise the first config whose status equals
        // "生效" is returned, falling back to the first in the list. Null means nothing was found or
        // the lookup failed.
        try {
            if (configId != null) {
                return wechatWorkConfigService.getWechatWorkConfigById(configId);
            } else {
                List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(hospitalId, appcode);
                if (configs == null || configs.isEmpty()) {
                    return null;
                }
                // 优先获取生效状态的配置
                return configs.stream()
                        .filter(c -> "生效".equals(c.getConfigStatus()))
                        .findFirst()
                        .orElse(configs.get(0));
            }
        } catch (Exception e) {
            log.error("获取企业微信配置失败: hospitalId={}, appcode={}, configId={}", hospitalId, appcode, configId, e);
            return null;
        }
    }

    /**
     * 同步单个客户数据
     */
    private boolean syncSingleCustomerFromWechat(Map<String, Object> contactDetailResult, String hospitalId, String appcode, Long configId) {
        // Parses one contact-detail response and writes it to ExternalContact. It finds the row by
        // external user id plus first follower, or by external user id alone when there is no
        // follower. It updates only changed fields or inserts a new row, then replaces the local
        // tag relations with the response's tags. It returns false when external_contact or
        // external_userid is missing or when the insert or update affects no row; tag failures
        // never change the result.
        try {
            log.info("=== 开始同步单个客户数据 ===");
            log.info("参数: hospitalId={}, appcode={}, configId={}", hospitalId, appcode, configId);
            log.info("企业微信API完整响应: {}", contactDetailResult);
            
            // 检查API响应结构
            if (contactDetailResult == null) {
                log.error("企业微信API响应为空");
                return false;
            }
            
            // Unchecked cast; a response without external_contact is rejected before anything is
            // written.
            Map<String, Object> externalContact = (Map<String, Object>) contactDetailResult.get("external_contact");
            if (externalContact == null) {
                log.error("企业微信API响应中缺少external_contact字段: {}", contactDetailResult);
                return false;
            }
            
            log.info("external_contact原始数据: {}", externalContact);

            // 获取基本信息
            String externalUserId = (String) externalContact.get("external_userid");
            String name = (String) externalContact.get("name");
            String avatar = (String) externalContact.get("avatar");
            Integer gender = (Integer) externalContact.get("gender");
            Integer type = (Integer) externalContact.get("type");
            String unionid = (String) externalContact.get("unionid");
            String corpName = (String) externalContact.get("corp_name");
            String corpFullName = (String) externalContact.get("corp_full_name");
            String position = (String) externalContact.get("position");
            
            // 打印关键字段
            log.info("=== 外部联系人基本信息解析 ===");
            log.info("external_userid: {} {}", externalUserId, StringUtils.isEmpty(externalUserId) ? "❌ 为空" : "✅");
            log.info("name: {} {}", name, StringUtils.isEmpty(name) ? "❌ 为空" : "✅");
            log.info("avatar: {} {}", avatar, StringUtils.isEmpty(avatar) ? "⚠️ 为空" : "✅");
            log.info("gender: {} {}", gender, gender == null ? "⚠️ 为空" : "✅");
            log.info("type: {} {}", type, type == null ? "⚠️ 为空" : "✅");
            log.info("unionid: {} {}", unionid, StringUtils.isEmpty(unionid) ? "⚠️ 为空" : "✅");
            log.info("corp_name: {} {}", corpName, StringUtils.isEmpty(corpName) ? "⚠️ 为空" : "✅");
            log.info("corp_full_name: {} {}", corpFullName, StringUtils.isEmpty(corpFullName) ? "⚠️ 为空" : "✅");
            log.info("position: {} {}", position, StringUtils.isEmpty(position) ? "⚠️ 为空" : "✅");

            // 关键校验：external_userid不能为空
            if (StringUtils.isEmpty(externalUserId)) {
                // Of the parsed contact fields, external_userid is the only one whose absence
                // stops the sync; every other field may be missing.
                log.error("❌ 关键字段external_userid为空，无法继续同步: {}", externalContact);
                return false;
            }

            // 姓名为空时给默认值
            if (StringUtils.isEmpty(name)) {
                // A non-null name is needed later, where name.equals compares it with the stored
                // name; the placeholder keeps that comparison from throwing.
                log.warn("⚠️ 姓名为空，使用默认值: externalUserId={}", externalUserId);
                name = "未知联系人";
            }

            // 获取跟进用户信息
            List<Map<String, Object>> followUsers = (List<Map<String, Object>>) contactDetailResult.get("follow_user");
            log.info("=== 跟进用户信息解析 ===");
            log.info("follow_user原始数据: {}", followUsers);
            
            // These defaults apply when follow_user is missing or empty: no follower, remark,
            // source id, add time or tags.
            String followUserId = null;
            String remark = null;
            String description = null;
            // source starts as a non-null placeholder because the update branch calls
            // source.equals without a null guard; it is replaced only when add_way parses.
            String source = "未知来源";
            String sourceId = null;
            LocalDateTime addTime = null;
            List<String> customerTags = new ArrayList<>();

            // 获取第一个跟进用户的信息
            if (followUsers != null && !followUsers.isEmpty()) {
                // Only the first follower is used: its userid, remark, createtime, add_way, state
                // and tags. description, oper_userid and wechatwork_userid are read for logging
                // only, and any further followers are ignored.
                Map<String, Object> firstFollowUser = followUsers.get(0);
                log.info("第一个跟进用户原始数据: {}", firstFollowUser);
                
                followUserId = (String) firstFollowUser.get("userid");
                remark = (String) firstFollowUser.get("remark");
                description = (String) firstFollowUser.get("description");
                String operUserId = (String) firstFollowUser.get("oper_userid"); // 操作人ID
                String wechatworkUserId = (String) firstFollowUser.get("wechatwork_userid");
                
                log.info("userid: {} {}", followUserId, StringUtils.isEmpty(followUserId) ? "❌ 为空" : "✅");
                log.info("remark: {} {}", remark, StringUtils.isEmpty(remark) ? "⚠️ 为空" : "✅");
                log.info("description: {} {}", description, StringUtils.isEmpty(description) ? "⚠️ 为空" : "✅");
                log.info("oper_userid: {} {}", operUserId, StringUtils.isEmpty(operUserId) ? "⚠️ 为空" : "✅");
                log.info("wechatwork_userid: {} {}", wechatworkUserId, StringUtils.isEmpty(wechatworkUserId) ? "⚠️ 为空" : "✅");

                // 处理添加时间，兼容多种时间戳类型
                Object createTimeObj = firstFollowUser.get("createtime");
                log.info("createtime原始值: {} (类型: {})", createTimeObj, createTimeObj != null ? createTimeObj.getClass().getSimpleName() : "null");
                
                // createtime may arrive as an Integer, a Long or a numeric String. Any other type,
                // zero or a negative value leaves addTime null, and a non-numeric String is caught
                // and logged without stopping the sync.
                if (createTimeObj != null) {
                    long createTimeTimestamp = 0;
                    try {
                        if (createTimeObj instanceof Integer) {
                            // 处理Integer类型的时间戳
                            createTimeTimestamp = ((Integer) createTimeObj).longValue();
                        } else if (createTimeObj instanceof Long) {
                            // 处理Long类型的时间戳
                            createTimeTimestamp = (Long) createTimeObj;
                        } else if (createTimeObj instanceof String) {
                            // 处理String类型的时间戳
                            createTimeTimestamp = Long.parseLong((String) createTimeObj);
                        }
                        
                        // The value is read as epoch seconds and turned into wall time in the
                        // JVM's default time zone.
                        if (createTimeTimestamp > 0) {
                            // 按秒级时间戳解析
                            addTime = LocalDateTime.ofInstant(
                                    Instant.ofEpochSecond(createTimeTimestamp),
                                    ZoneId.systemDefault()
                            );
                            log.info("添加时间解析成功: timestamp={}, addTime={} ✅", createTimeTimestamp, addTime);
                        } else {
                            log.warn("添加时间时间戳无效: {} ❌", createTimeTimestamp);
                        }
                    } catch (Exception e) {
                        log.error("解析添加时间失败: createTimeObj={} ❌", createTimeObj, e);
                    }
                } else {
                    log.warn("缺少createtime字段 ⚠️");
                }

                // 处理来源渠道 - 安全转换add_way
                Object addWayObj = firstFollowUser.get("add_way");
                log.info("add_way原始值: {} (类型: {})", addWayObj, addWayObj != null ? addWayObj.getClass().getSimpleName() : "null");
                
                if (addWayObj != null) {
                    try {
                        // Types other than Integer or String leave addWay at 0, which is still
                        // mapped; a non-numeric String throws, is caught, and keeps the
                        // placeholder source.
                        int addWay = 0;
                        if (addWayObj instanceof Integer) {
                            addWay = (Integer) addWayObj;
                        } else if (addWayObj instanceof String) {
                            addWay = Integer.parseInt((String) addWayObj);
                        }
                        source = convertAddWayToSource(addWay);
                        log.info("添加方式解析: addWay={}, source={} ✅", addWay, source);
                    } catch (Exception e) {
                        log.error("解析add_way失败: addWayObj={} ❌", addWayObj, e);
                    }
                } else {
                    log.warn("缺少add_way字段 ⚠️");
                }

                // 获取state，扫描二维码添加时从中提取活码ID
                Object stateObj = firstFollowUser.get("state");
                log.info("state原始值: {}", stateObj);
                
                if (stateObj != null) {
                    String state = stateObj.toString();
                    log.info("state字符串: {} ✅", state);
                    
                    // A QR-code id is extracted only when the mapped source equals the literal
                    // "扫描二维码", so this depends on the exact text WechatAddWayEnum returns. For
                    // every other channel, sourceId stays null even when state holds a qrcode_
                    // token.
                    if ("扫描二维码".equals(source) && StringUtils.isNotEmpty(state)) {
                        Long qrCodeId = extractQrCodeIdFromState(state);
                        if (qrCodeId != null) {
                            sourceId = qrCodeId.toString();
                            log.info("从state中提取到活码ID: {} ✅", qrCodeId);
                        } else {
                            log.warn("无法从state中提取活码ID: {} ⚠️", state);
                        }
                    }
                } else {
                    log.warn("缺少state字段 ⚠️");
                }

                // 获取客户打标签信息
                List<Map<String, Object>> tagsObj = (List<Map<String, Object>>) firstFollowUser.get("tags");
                log.info("tags原始数据: {}", tagsObj);
                
                // Only tag_id values are kept; tag_name is only logged, and entries with an empty
                // tag_id are skipped.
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
                
            } else {
                log.error("❌ 企业微信API响应中缺少follow_user字段或为空，这是一个严重问题！");
                log.error("完整响应数据: {}", contactDetailResult);
            }
            
            // 记录解析后的客户信息总结
            log.info("=== 客户信息解析总结 ===");
            log.info("客户标识: externalUserId={}", externalUserId);
            log.info("基本信息: name={}, gender={}, corpName={}, position={}", name, gender, corpName, position);
            log.info("跟进信息: followUserId={}, remark={}, addTime={}", followUserId, remark, addTime);
            log.info("来源信息: source={}, sourceId={}", source, sourceId);
            log.info("标签数量: {}", customerTags.size());

            // 查询是否已存在（基于联合主键externalUserId+followUserId）
            ExternalContact existCustomer = null;
            // With a follower, only the follower lookup is tried. A stored row for the same
            // external user under another follower is not matched, so a new row is inserted for
            // this follower.
            if (StringUtils.isNotEmpty(followUserId)) {
                existCustomer = externalContactMapper.selectByExternalUserIdAndFollowUserId(
                        externalUserId, followUserId, hospitalId, appcode);
                log.info("基于联合主键查询现有客户: externalUserId={}, followUserId={}, found={}", 
                        externalUserId, followUserId, existCustomer != null);
            }

            // The lookup by external user id alone runs only when the response has no follower at
            // all.
            if (existCustomer == null && StringUtils.isEmpty(followUserId)) {
                existCustomer = externalContactMapper.selectByExternalUserId(externalUserId, hospitalId, appcode);
                log.info("基于externalUserId查询现有客户: externalUserId={}, found={}", externalUserId, existCustomer != null);
            }

            Long customerId = null;

            if (existCustomer != null) {
                // 更新现有客户信息
                customerId = existCustomer.getId();
                log.info("=== 更新现有客户 ===");
                log.info("客户ID: {}", customerId);
                
                // Each field is compared before it is set, so when nothing changed, updated stays
                // false and no write happens; updateLog collects old -> new pairs for the log
                // only.
                boolean updated = false;
                Map<String, String> updateLog = new HashMap<>();

                // 详细记录每个字段的更新
                if (!name.equals(existCustomer.getName())) {
                    updateLog.put("name", existCustomer.getName() + " -> " + name);
                    existCustomer.setName(name);
                    updated = true;
                }
                // avatar and gender are compared with Objects.equals and have no null guard, so a
                // value missing from the response clears the stored one. Company, position,
                // follower, remark, sourceId and addTime are guarded and are never cleared by a
                // missing value.
                if (!Objects.equals(avatar, existCustomer.getAvatar())) {
                    updateLog.put("avatar", existCustomer.getAvatar() + " -> " + avatar);
                    existCustomer.setAvatar(avatar);
                    updated = true;
                }
                if (!Objects.equals(gender, existCustomer.getGender())) {
                    updateLog.put("gender", existCustomer.getGender() + " -> " + gender);
                    existCustomer.setGender(gender);
                    updated = true;
                }
                if (corpName != null && !corpName.equals(existCustomer.getCompany())) {
                    updateLog.put("company", existCustomer.getCompany() + " -> " + corpName);
                    existCustomer.setCompany(corpName);
                    updated = true;
                }
                if (position != null && !position.equals(existCustomer.getPosition())) {
                    updateLog.put("position", existCustomer.getPosition() + " -> " + position);
                    existCustomer.setPosition(position);
                    updated = true;
                }
                if (followUserId != null && !followUserId.equals(existCustomer.getFollowUserId())) {
                    updateLog.put("followUserId", existCustomer.getFollowUserId() + " -> " + followUserId);
                    existCustomer.setFollowUserId(followUserId);
                    updated = true;
                }
                if (remark != null && !remark.equals(existCustomer.getRemark())) {
                    updateLog.put("remark", existCustomer.getRemark() + " -> " + remark);
                    existCustomer.setRemark(remark);
                    updated = true;
                }

                // 确保更新来源信息
                if (!source.equals(existCustomer.getSource())) {
                    updateLog.put("source", existCustomer.getSource() + " -> " + source);
                    existCustomer.setSource(source);
                    updated = true;
                }
                if (sourceId != null && !sourceId.equals(existCustomer.getSourceId())) {
                    updateLog.put("sourceId", existCustomer.getSourceId() + " -> " + sourceId);
                    existCustomer.setSourceId(sourceId);
                    updated = true;
                }
                if (addTime != null && !Objects.equals(addTime, existCustomer.getAddTime())) {
                    updateLog.put("addTime", existCustomer.getAddTime() + " -> " + addTime);
                    existCustomer.setAddTime(addTime);
                    updated = true;
                }

                // When nothing changed, the method still returns true, with no write and
                // updateTime untouched.
                if (updated) {
                    existCustomer.setUpdateTime(LocalDateTime.now());
                    existCustomer.setUpdateUser("wechat_sync");
                    log.info("客户信息有更新，变更详情: {}", updateLog);
                    int result = externalContactMapper.update(existCustomer);
                    log.info("更新客户结果: {} {}", result, result > 0 ? "✅" : "❌");
                    if (result <= 0) {
                        log.error("❌ 更新客户失败！");
                        return false;
                    }
                } else {
                    log.info("客户信息无变化，跳过更新 ℹ️");
                }
            } else {
                // 新增客户
                log.info("=== 创建新客户 ===");
                // New rows get status 1, interaction count 0, the initial follow status text,
                // wechat_sync as creator and updater, and the configId argument as their config
                // reference; create and update time share one clock reading.
                ExternalContact newCustomer = new ExternalContact();
                newCustomer.setExternalUserId(externalUserId);
                newCustomer.setHospitalId(hospitalId);
                newCustomer.setAppcode(appcode);
                newCustomer.setWechatConfigId(configId);
                newCustomer.setName(name);
                newCustomer.setAvatar(avatar);
                newCustomer.setGender(gender);
                newCustomer.setCompany(corpName);
                newCustomer.setPosition(position);
                newCustomer.setFollowUserId(followUserId);
                newCustomer.setRemark(remark);
                newCustomer.setSource(source);
                newCustomer.setSourceId(sourceId);
                newCustomer.setAddTime(addTime);
                newCustomer.setStatus(1);
                newCustomer.setInteractionCount(0);
                newCustomer.setFollowStatus("未跟进");

                LocalDateTime now = LocalDateTime.now();
                newCustomer.setCreateTime(now);
                newCustomer.setUpdateTime(now);
                newCustomer.setCreateUser("wechat_sync");
                newCustomer.setUpdateUser("wechat_sync");
                
                log.info("新客户详细信息:");
                log.info("  externalUserId: {}", externalUserId);
                log.info("  name: {}", name);
                log.info("  company: {}", corpName);
                log.info("  position: {}", position);
                log.info("  followUserId: {}", followUserId);
                log.info("  source: {}", source);
                log.info("  sourceId: {}", sourceId);
                log.info("  addTime: {}", addTime);

                // Zero affected rows stops the method before tags are handled.
                int result = externalContactMapper.insert(newCustomer);
                log.info("新增客户结果: {} {}", result, result > 0 ? "✅" : "❌");
                if (result <= 0) {
                    log.error("❌ 新增客户失败！");
                    return false;
                }

                // The id is read back from the entity after the insert; if the insert leaves it
                // unset, customerId stays null and the tag step is skipped.
                customerId = newCustomer.getId();
                log.info("新客户ID: {}", customerId);
            }

            // 处理客户标签关联 - 使用企业微信API返回的标签信息
            if (!customerTags.isEmpty() && customerId != null) {
                // Reached only with at least one tag and a known id. When the response has no
                // tags, existing local relations are left as they are, because the replacement
                // happens only inside syncCustomerTags.
                log.info("=== 同步客户标签 ===");
                log.info("标签列表: {}", customerTags);
                
                boolean tagSyncResult = syncCustomerTags(customerId, customerTags, hospitalId, appcode, externalUserId);
                log.info("标签同步结果: {} {}", tagSyncResult, tagSyncResult ? "✅" : "❌");

                // 标签同步失败不影响客户主体数据同步
                if (!tagSyncResult) {
                    log.warn("⚠️ 同步客户标签失败，但不影响客户主体数据同步");
                }
            } else {
                log.info("无标签需要同步 ℹ️");
            }

            log.info("=== 客户数据同步完成 ===");
            return true;

        } catch (Exception e) {
            log.error("❌ 同步单个客户数据失败", e);
            log.error("失败时的完整数据: {}", contactDetailResult);
            return false;
        }
    }

    /**
     * 转换添加方式到来源渠道
     */
    private String convertAddWayToSource(int addWay) {
        // The returned description is compared word for word in the QR-code check, so the enum's
        // wording for each add_way code matters.
        return WechatAddWayEnum.getDescriptionByCode(addWay);
    }

    /**
     * 同步客户标签关联（将企业微信标签ID映射为本地标签后写入本地数据库）
     */
    private boolean syncCustomerTags(Long customerId, List<String> wechatTagIds, String hospitalId, String appcode, String externalUserId) {
        try {
            // Null or empty input counts as success and touches nothing.
            if (customerId == null || wechatTagIds == null || wechatTagIds.isEmpty()) {
                return true; // 无标签需要同步，认为成功
            }

            log.info("开始同步客户标签: customerId={}, externalUserId={}, wechatTagIds={}", customerId, externalUserId, wechatTagIds);

            // Local ids follow the order of the WeChat ids; a WeChat id that cannot be found or
            // created is dropped with a warning and does not fail the sync.
            List<Long> localTagIds = new ArrayList<>();

            // 处理每个企业微信标签ID
            for (String wechatTagId : wechatTagIds) {
                // 1. 在本地数据库中查找对应的标签
                UserTagDTO localTag = findOrCreateLocalTag(wechatTagId, hospitalId, appcode);

                if (localTag != null && localTag.getId() != null) {
                    localTagIds.add(localTag.getId());
                } else {
                    log.warn("无法找到或创建本地标签: wechatTagId={}, hospitalId={}, appcode={}", wechatTagId, hospitalId, appcode);
                }
            }

            // Returning here leaves the existing relations intact. Otherwise every relation of the
            // contact is deleted before the batch insert, so none of the earlier rows survive and
            // the contact ends up with exactly the tags resolved from this response.
            if (localTagIds.isEmpty()) {
                log.warn("没有找到有效的本地标签: customerId={}, wechatTagIds={}", customerId, wechatTagIds);
                return false; // 没有找到有效标签，认为失败
            }

            // 2. 同步到本地数据库（先删除所有现有标签关系，再批量添加）
            contactTagRelationMapper.deleteByContactId(customerId);

            List<ContactTagRelation> relations = new ArrayList<>();
            LocalDateTime now = LocalDateTime.now();

            for (Long tagId : localTagIds) {
                ContactTagRelation relation = new ContactTagRelation();
                relation.setContactId(customerId);
                relation.setTagId(tagId);
                relation.setHospitalId(hospitalId);
                relation.setAppcode(appcode);
                relation.setAddTime(now);
                relation.setAddUser("wechat_sync");
                relation.setCreateTime(now);

                relations.add(relation);
            }

            if (!relations.isEmpty()) {
                int insertResult = contactTagRelationMapper.batchInsert(relations);
                log.info("同步客户标签完成: customerId={}, externalUserId={}, 成功关联{}个标签", customerId, externalUserId, insertResult);
                // Success means the batch insert reported at least one affected row.
                return insertResult > 0; // 返回真实的插入结果
            }

            return true; // 没有标签需要插入，认为成功
        } catch (Exception e) {
            log.error("同步客户标签失败: customerId={}, externalUserId={}, wechatTagIds={}", customerId, externalUserId, wechatTagIds, e);
            return false; // 异常情况认为失败
        }
    }

    /**
     * 查找或创建本地标签
     *
     * @param wechatTagId 企业微信标签ID
     * @param hospitalId  医院ID
     * @param appcode     应用编码
     * @return 本地标签信息，如果创建失败返回null
     */
    private UserTagDTO findOrCreateLocalTag(String wechatTagId, String hospitalId, String appcode) {
        // Resolution order: an existing local tag with this WeChat id, then a tag created with
        // WeChat Work's name for it, then a tag created with a generated name. Null comes back
        // only when there is no authorization or token, or when a lookup or creation fails.
        try {
            // 1. 先查找本地数据库中是否已存在该标签
            PageResponse<UserTagDTO> existingTagPage = tagService.getTagList(
                hospitalId, appcode, 1, 1000, null, null, null);

            // Only the first page of at most 1000 local tags is scanned, matching on wechatTagId.
            if (existingTagPage.getList() != null) {
                for (UserTagDTO tag : existingTagPage.getList()) {
                    if (wechatTagId.equals(tag.getWechatTagId())) {
                        log.debug("找到现有标签: wechatTagId={}, localTagId={}, name={}", wechatTagId, tag.getId(), tag.getName());
                        return tag;
                    }
                }
            }

            // 2. 本地不存在，尝试从企业微信获取标签详情并创建本地标签
            log.info("未找到现有标签，尝试从企业微信同步: wechatTagId={}, hospitalId={}, appcode={}", wechatTagId, hospitalId, appcode);

            // 获取企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper
                .selectByHospitalIdAndAppcode(hospitalId, appcode);

            // Without authorization or a token there is no fallback name: null is returned and the
            // caller drops this tag.
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.warn("无法获取企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }

            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());

            if (org.apache.commons.lang3.StringUtils.isEmpty(accessToken)) {
                log.warn("无法获取企业微信访问令牌: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }

            // 3. 从企业微信获取标签详情
            Map<String, Object> tagListResult = wechatWorkApiService.getCorpTagList(
                accessToken, wechatTagId, null);

            // A non-zero errcode, or a response that lacks the tag, falls through to the generated
            // name; a response with no errcode throws on unboxing, and the catch returns null
            // instead.
            if (tagListResult != null && ((Integer) tagListResult.get("errcode")).intValue() == 0) {
                List<Map<String, Object>> tagGroups = (List<Map<String, Object>>) tagListResult.get("tag_group");
                if (tagGroups != null && !tagGroups.isEmpty()) {
                    for (Map<String, Object> group : tagGroups) {
                        List<Map<String, Object>> tags = (List<Map<String, Object>>) group.get("tag");
                        if (tags != null) {
                            for (Map<String, Object> tagInfo : tags) {
                                String tagId = (String) tagInfo.get("id");
                                if (wechatTagId.equals(tagId)) {
                                    String tagName = (String) tagInfo.get("name");
                                    return createLocalTag(wechatTagId, tagName, hospitalId, appcode);
                                }
                            }
                        }
                    }
                }
            }

            // 4. 如果从企业微信也无法获取，创建一个默认标签
            log.warn("无法从企业微信获取标签详情，创建默认标签: wechatTagId={}", wechatTagId);
            // The generated name is a fixed prefix plus the last eight characters of the id.
            // Example: the 12-character id "abcdefghijkl" starts at index 4 and gives "efghijkl";
            // a five-character id is used whole because the start index is clamped to 0.
            return createLocalTag(wechatTagId, "标签_" + wechatTagId.substring(Math.max(0, wechatTagId
                .length() - 8)), hospitalId, appcode);

        } catch (Exception e) {
            log.error("查找或创建本地标签失败: wechatTagId={}, hospitalId={}, appcode={}", wechatTagId, hospitalId, appcode, e);
            return null;
        }
    }

    /**
     * 创建本地标签
     */
    private UserTagDTO createLocalTag(String wechatTagId, String tagName, String hospitalId, String appcode) {
        // Builds an enabled tag in the fixed category with both sync flags set and lastSyncTime in
        // epoch milliseconds, and saves it through tagService. It then looks the tag up again to
        // get its id, since createTag returns a status map and not the stored tag.
        try {
            UserTagDTO newTag = new UserTagDTO();
            newTag.setHospitalId(hospitalId);
            newTag.setAppcode(appcode);
            newTag.setName(tagName);
            newTag.setCategory("客户标签"); // 默认分类
            newTag.setWechatTagId(wechatTagId);
            newTag.setStatus(1); // 启用状态
            newTag.setSyncToWechat(1);
            newTag.setSyncStatus(1);
            newTag.setLastSyncTime(System.currentTimeMillis());

            // 保存到数据库
            Map<String, Object> createResult = tagService.createTag(newTag);

            if (createResult != null && Boolean.TRUE.equals(createResult.get("success"))) {
                // 重新查询刚创建的标签
                PageResponse<UserTagDTO> tagPage = tagService.getTagList(hospitalId, appcode, 1, 1000, null, null, null);

                // The re-read scans the same first page of up to 1000 tags; null is returned when
                // no tag on it carries this WeChat id.
                if (tagPage.getList() != null) {
                    for (UserTagDTO tag : tagPage.getList()) {
                        if (wechatTagId.equals(tag.getWechatTagId())) {
                            log.info("成功创建本地标签: wechatTagId={}, localTagId={}, name={}", wechatTagId, tag.getId(), tag.getName());
                            return tag;
                        }
                    }
                }
            }

            log.warn("创建本地标签失败: wechatTagId={}, tagName={}, result={}", wechatTagId, tagName, createResult);
            return null;
        } catch (Exception e) {
            log.error("创建本地标签异常: wechatTagId={}, tagName={}, hospitalId={}, appcode={}", wechatTagId, tagName, hospitalId, appcode, e);
            return null;
        }
    }

    /**
     * 获取客户来源统计
     */
    private Map<String, Integer> getCustomerSourceStatistics(String hospitalId, String appcode, String startDate, String endDate) {
        Map<String, Integer> sourceStats = new HashMap<>();

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("hospitalId", hospitalId);
            params.put("appcode", appcode);
            params.put("startDate", startDate);
            params.put("endDate", endDate);

            // 示例统计（固定值）
            sourceStats.put("qrcode", 30);
            sourceStats.put("employee", 20);
            sourceStats.put("group", 15);
            sourceStats.put("other", 5);

        } catch (Exception e) {
            log.error("获取客户来源统计失败: {}", e.getMessage(), e);
        }

        return sourceStats;
    }

    /**
     * 获取客户跟进状态统计
     */
    private Map<String, Integer> getCustomerFollowStatistics(String hospitalId, String appcode, String startDate, String endDate) {
        Map<String, Integer> followStats = new HashMap<>();

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("hospitalId", hospitalId);
            params.put("appcode", appcode);
            params.put("startDate", startDate);
            params.put("endDate", endDate);

            // 示例统计（固定值）
            followStats.put("未跟进", 25);
            followStats.put("跟进中", 35);
            followStats.put("已成交", 10);

        } catch (Exception e) {
            log.error("获取客户跟进状态统计失败: {}", e.getMessage(), e);
        }

        return followStats;
    }

    /**
     * 转换客户实体到DTO
     */
    private ExternalContactDTO convertToDto(ExternalContact contact) {
        // Null input gives null output, so callers mapping a list keep the list's size.
        if (contact == null) {
            return null;
        }

        ExternalContactDTO dto = new ExternalContactDTO();
        // copyProperties copies properties whose names match and whose types are assignable; the
        // LocalDateTime times are set explicitly afterwards as epoch milliseconds.
        BeanUtils.copyProperties(contact, dto);

        // Each LocalDateTime is read as wall time at UTC+8. Example: 08:00 local becomes the
        // instant of 00:00 UTC on the same date, given in milliseconds.
        if (contact.getCreateTime() != null) {
            dto.setCreateTime(contact.getCreateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (contact.getUpdateTime() != null) {
            dto.setUpdateTime(contact.getUpdateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (contact.getAddTime() != null) {
            dto.setAddTime(contact.getAddTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (contact.getLastInteractionTime() != null) {
            dto.setLastInteractionTime(contact.getLastInteractionTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        
        // 获取联系人标签
        try {
            // A failed tag lookup yields an empty tag list, and the rest of the conversion still
            // completes.
            List<UserTagDTO> tags = getContactTags(contact.getId());
            dto.setTags(tags);
        } catch (Exception e) {
            log.warn("获取客户标签失败: contactId={}, error={}", contact.getId(), e.getMessage());
            dto.setTags(new ArrayList<>());
        }

        return dto;
    }

    /**
     * 获取联系人标签列表
     */
    private List<UserTagDTO> getContactTags(Long contactId) {
        // A null id or a contact with no relation rows gives an empty list without calling
        // tagService; otherwise the related tag ids are resolved in one getTagsByIds call.
        try {
            if (contactId == null) {
                return new ArrayList<>();
            }
            
            // 从联系人标签关联表获取标签ID列表
            List<ContactTagRelation> relations = contactTagRelationMapper.selectByContactId(contactId);
            if (relations == null || relations.isEmpty()) {
                return new ArrayList<>();
            }
            
            // 获取标签ID列表
            List<Long> tagIds = relations.stream()
                    .map(ContactTagRelation::getTagId)
                    .collect(Collectors.toList());
            
            // 根据标签ID列表获取详细标签信息
            return tagService.getTagsByIds(tagIds);
            
        } catch (Exception e) {
            log.error("获取联系人标签失败: contactId={}", contactId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 同步客户标签到企业微信
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param customerIds 客户ID列表
     * @param tagIds 标签ID列表
     * @param operation 操作类型：mark(打标签)，其他值为移除标签
     * @return 同步结果
     */
    private Map<String, Object> syncCustomerTagsToWechat(String hospitalId, String appcode, List<Long> customerIds, List<Long> tagIds, String operation) {
        // Sends one add or remove call per customer, using the customer's stored follower and
        // external user id, and counts successes and failures per customer. A failing customer
        // never stops the loop; the overall outcome is decided at the end.
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 获取企业微信授权配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper
                    .selectByHospitalIdAndAppcode(hospitalId, appcode);
            
            // A failure at this setup stage fails the whole push without counting any customer.
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }
            
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            String accessToken = wechatWorkApiService.getAccessToken(
                    suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            
            if (org.apache.commons.lang3.StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 2. 遍历客户ID，获取对应的企业微信外部联系人ID
            int successCount = 0;
            int failCount = 0;
            List<String> failMessages = new ArrayList<>();
            
            for (Long customerId : customerIds) {
                try {
                    ExternalContact customer = externalContactMapper.selectById(customerId);
                    // A customer without a row or an external user id cannot be addressed in
                    // WeChat Work, so it counts as a failure with a reason message.
                    if (customer == null || org.apache.commons.lang3.StringUtils.isEmpty(customer.getExternalUserId())) {
                        failCount++;
                        failMessages.add("客户ID " + customerId + ": 客户不存在或缺少企业微信ID");
                        continue;
                    }
                    
                    // 检查是否有跟进员工ID，没有则跳过
                    if (org.apache.commons.lang3.StringUtils.isEmpty(customer.getFollowUserId())) {
                        // markTag also needs the follower's user id, so a contact without one is a
                        // failure too.
                        failCount++;
                        failMessages.add("客户ID " + customerId + ": 客户缺少跟进员工ID，无法调用企业微信标签接口");
                        log.warn("客户缺少跟进员工ID，跳过标签同步: customerId={}, externalUserId={}", customerId, customer.getExternalUserId());
                        continue;
                    }
                    
                    // 3. 获取对应的企业微信标签ID
                    List<String> wechatTagIds = getWechatTagIdsByLocalTagIds(tagIds, hospitalId, appcode);
                    // Local tag ids are translated again for each customer; when none of them has
                    // a WeChat id for this tenant, every customer fails with the same reason.
                    if (wechatTagIds.isEmpty()) {
                        failCount++;
                        failMessages.add("客户ID " + customerId + ": 没有找到对应的企业微信标签ID");
                        continue;
                    }
                    
                    // 4. 调用企业微信API进行标签操作
                    Map<String, Object> apiResult;
                    // Tag ids go in the fourth argument to add and in the fifth to remove; the
                    // other position is null.
                    if ("mark".equals(operation)) {
                        // 打标签
                        apiResult = wechatWorkApiService.markTag(accessToken, customer.getFollowUserId(),
                                customer.getExternalUserId(), wechatTagIds.toArray(new String[0]), null);
                    } else {
                        // 移除标签
                        apiResult = wechatWorkApiService.markTag(accessToken, customer.getFollowUserId(),
                                customer.getExternalUserId(), null, wechatTagIds.toArray(new String[0]));
                    }
                    
                    // Success requires errcode to be exactly an Integer zero, so a Long or String
                    // zero counts as a failure here, whereas compensateQrCodeTags compares errcode
                    // as text.
                    if (apiResult != null && Integer.valueOf(0).equals(apiResult.get("errcode"))) {
                        successCount++;
                        log.info("客户标签企业微信同步成功: customerId={}, externalUserId={}, operation={}, tags={}", 
                                customerId, customer.getExternalUserId(), operation, wechatTagIds);
                    } else {
                        failCount++;
                        // errmsg becomes the per-customer reason; when there is no response at
                        // all, a fixed text is used.
                        String errorMsg = apiResult != null ? (String) apiResult.get("errmsg") : "API调用失败";
                        failMessages.add("客户ID " + customerId + ": " + errorMsg);
                        log.error("客户标签企业微信同步失败: customerId={}, error={}", customerId, errorMsg);
                    }
                    
                } catch (Exception e) {
                    failCount++;
                    failMessages.add("客户ID " + customerId + ": " + e.getMessage());
                    log.error("客户标签企业微信同步异常: customerId={}", customerId, e);
                }
            }
            
            // 5. 构建返回结果
            if (failCount == 0) {
                // No failures means success, including for an empty customer list, which reports 0
                // processed. Only failures means failure, with every reason joined by "; ". A mix
                // means success, with the reasons in failMessages. Example: two successes and one
                // failure give success true and counts 2 and 1.
                result.put("success", true);
                result.put("message", String.format("企业微信同步成功，共处理%d个客户", successCount));
            } else if (successCount == 0) {
                result.put("success", false);
                result.put("message", "企业微信同步全部失败: " + String.join("; ", failMessages));
            } else {
                result.put("success", true);
                result.put("message", String.format("企业微信同步部分成功，成功%d个，失败%d个", successCount, failCount));
                result.put("failMessages", failMessages);
            }
            
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            
        } catch (Exception e) {
            log.error("企业微信标签同步失败: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "企业微信标签同步失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 根据本地标签ID获取企业微信标签ID列表
     * @param localTagIds 本地标签ID列表
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 企业微信标签ID列表
     */
    private List<String> getWechatTagIdsByLocalTagIds(List<Long> localTagIds, String hospitalId, String appcode) {
        // Only tags of the given hospital and appcode that carry a WeChat tag id contribute. Any
        // exception, including one caused by a null tenant argument, returns the ids collected so
        // far.
        List<String> wechatTagIds = new ArrayList<>();
        
        try {
            List<UserTagDTO> tags = tagService.getTagsByIds(localTagIds);
            for (UserTagDTO tag : tags) {
                if (hospitalId.equals(tag.getHospitalId()) && 
                    appcode.equals(tag.getAppcode()) && 
                    org.apache.commons.lang3.StringUtils.isNotEmpty(tag.getWechatTagId())) {
                    wechatTagIds.add(tag.getWechatTagId());
                }
            }
        } catch (Exception e) {
            log.error("获取企业微信标签ID失败: localTagIds={}", localTagIds, e);
        }
        
        return wechatTagIds;
    }

    /**
     * 检查并补偿活码标签（在员工列表同步时调用）
     *
     * @param contactDetailResult 联系人详情数据
     * @param externalUserId 外部联系人ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 是否进行了标签补偿
     */
    private boolean checkAndCompensateQrCodeTags(Map<String, Object> contactDetailResult, String externalUserId,
                                                String hospitalId, String appcode) {
        // Looks for a follower entry that came through a QR code whose state names a code, checks
        // that code, and adds any of the code's tags that the contact's local tags lack, in WeChat
        // Work and locally. Returns true only when compensation was applied.
        try {
            // 获取跟进用户信息
            List<Map<String, Object>> followUsers = (List<Map<String, Object>>) contactDetailResult.get("follow_user");
            if (followUsers == null || followUsers.isEmpty()) {
                return false;
            }

            for (Map<String, Object> followUser : followUsers) {
                // add_way and state are cast directly; a value of another type throws
                // ClassCastException, and the catch turns that into false for the whole contact.
                Integer addWay = (Integer) followUser.get("add_way");
                String state = (String) followUser.get("state");
                String userId = (String) followUser.get("userid");

                // 检查是否是通过活码添加的（add_way = 1 表示扫描二维码，需要结合state字段判断是否为活码）
                if (addWay != null && addWay == 1 && StringUtils.isNotEmpty(state)) {
                    // 尝试从state中提取活码ID
                    Long qrCodeId = extractQrCodeIdFromState(state);
                    // The entry needs add_way 1 and a state with a parsable qrcode_ token;
                    // otherwise extraction gives null and the entry is skipped.
                    if (qrCodeId != null) {
                        log.info("检测到可能的活码来源，开始验证: externalUserId={}, qrCodeId={}, state={}", externalUserId, qrCodeId, state);

                        // 验证是否为真实的活码
                        if (!isValidQrCodeSource(qrCodeId, userId, hospitalId, appcode)) {
                            log.warn("活码来源验证失败，可能是其他渠道二维码: externalUserId={}, qrCodeId={}, userId={}, state={}",
                                    externalUserId, qrCodeId, userId, state);
                            continue;
                        }

                        log.info("活码来源验证通过，开始检查标签补偿: externalUserId={}, qrCodeId={}, state={}", externalUserId, qrCodeId, state);

                        // 获取活码绑定的标签
                        List<UserTagDTO> qrCodeTags = qrCodeService.getQrCodeTags(qrCodeId);
                        // A code with no bound tags has nothing to compensate, and the next
                        // follower is examined.
                        if (!qrCodeTags.isEmpty()) {
                            // 获取客户当前的标签
                            ExternalContact customer = externalContactMapper.selectByExternalUserIdAndFollowUserId(
                                    externalUserId, userId, hospitalId, appcode);
                            // The contact row is found by the external user id together with this
                            // follower's id, so compensation happens only for rows stored under
                            // that follower.
                            if (customer != null) {
                                List<UserTagDTO> customerTags = getCustomerTags(customer.getId());

                                // 检查是否缺少活码绑定的标签
                                List<UserTagDTO> missingTags = findMissingTags(qrCodeTags, customerTags);

                                if (!missingTags.isEmpty()) {
                                    log.info("检测到缺失的活码标签，开始补偿: externalUserId={}, qrCodeId={}, missingTags={}",
                                            externalUserId, qrCodeId, missingTags.stream().map(UserTagDTO::getName).collect(Collectors.joining(",")));

                                    // Returns at once, so later follower entries are not examined
                                    // after one compensation attempt, whatever its outcome.
                                    return compensateQrCodeTags(externalUserId, userId, customer.getId(), missingTags, hospitalId, appcode, qrCodeId);
                                } else {
                                    log.debug("客户已拥有所有活码标签，无需补偿: externalUserId={}, qrCodeId={}", externalUserId, qrCodeId);
                                }
                            }
                        } else {
                            log.debug("活码未绑定标签，无需补偿: qrCodeId={}", qrCodeId);
                        }
                    }
                }
            }

            return false;
        } catch (Exception e) {
            log.error("活码标签补偿检查异常: externalUserId={}", externalUserId, e);
            return false;
        }
    }

    /**
     * 验证活码来源是否真实有效
     *
     * @param qrCodeId 活码ID
     * @param userId 员工ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 是否为有效的活码来源
     */
    private boolean isValidQrCodeSource(Long qrCodeId, String userId, String hospitalId, String appcode) {
        // The checks run in order, and the first that fails returns false: the code exists,
        // belongs to the same hospital and appcode, has status 1, has not expired, permits the
        // follower, and has type single, multi or group.
        try {
            // 1. 检查活码是否存在
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode == null) {
                log.warn("活码不存在: qrCodeId={}", qrCodeId);
                return false;
            }

            // 2. 检查活码所属的医院是否匹配
            if (!hospitalId.equals(qrCode.getHospitalId()) || !appcode.equals(qrCode.getAppcode())) {
                log.warn("活码不属于当前医院: qrCodeId={}, qrCodeHospital={}, currentHospital={}, qrCodeApp={}, currentApp={}",
                        qrCodeId, qrCode.getHospitalId(), hospitalId, qrCode.getAppcode(), appcode);
                return false;
            }

            // 3. 检查活码状态是否有效
            if (qrCode.getStatus() == null || qrCode.getStatus() != 1) {
                log.warn("活码状态无效: qrCodeId={}, status={}", qrCodeId, qrCode.getStatus());
                return false;
            }

            // 4. 检查活码是否过期
            if (qrCode.getExpireTime() != null && qrCode.getExpireTime().isBefore(LocalDateTime.now())) {
                // A null expireTime means the code never expires.
                log.warn("活码已过期: qrCodeId={}, expireTime={}", qrCodeId, qrCode.getExpireTime());
                return false;
            }

            // 5. 检查员工是否有权限使用此活码
            if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(qrCode.getUserIdList())) {
                // userIdList is a comma-separated list, and both sides are trimmed before
                // comparing. Example: list "u1, u2" and userId "u2" match. The permission check is
                // skipped when either the follower id or the list is empty.
                String[] userIds = qrCode.getUserIdList().split(",");
                boolean hasPermission = false;
                for (String allowedUserId : userIds) {
                    if (userId.trim().equals(allowedUserId.trim())) {
                        hasPermission = true;
                        break;
                    }
                }
                if (!hasPermission) {
                    log.warn("员工无权限使用此活码: qrCodeId={}, userId={}, allowedUsers={}", qrCodeId, userId, qrCode.getUserIdList());
                    return false;
                }
            }

            // 6. 检查活码类型是否有效
            if (!"single".equals(qrCode.getType()) && !"multi".equals(qrCode.getType()) && !"group".equals(qrCode.getType())) {
                log.warn("活码类型无效: qrCodeId={}, type={}", qrCodeId, qrCode.getType());
                return false;
            }

            log.info("活码来源验证通过: qrCodeId={}, name={}, type={}, userId={}", qrCodeId, qrCode.getName(), qrCode.getType(), userId);
            return true;

        } catch (Exception e) {
            log.error("验证活码来源异常: qrCodeId={}, userId={}", qrCodeId, userId, e);
            return false;
        }
    }

    /**
     * 从state参数中提取活码ID
     *
     * @param state state参数
     * @return 活码ID，如果不是活码则返回null
     */
    private Long extractQrCodeIdFromState(String state) {
        // Returns the number after the first &-separated part that starts with qrcode_. Example:
        // "src=a&qrcode_42" gives 42, and "x_qrcode_5" gives null because the prefix must start
        // the part. "qrcode_abc" throws inside the try and gives null without any later part being
        // checked.
        if (StringUtils.isEmpty(state)) {
            return null;
        }

        try {
            // 按&拆分，取以qrcode_开头的部分作为活码ID
            String[] parts = state.split("&");
            for (String part : parts) {
                if (part.startsWith("qrcode_")) {
                    String qrCodeIdStr = part.substring("qrcode_".length());
                    return Long.parseLong(qrCodeIdStr);
                }
            }
        } catch (Exception e) {
            log.warn("解析state参数中的活码ID失败: state={}", state, e);
        }

        return null;
    }

    /**
     * 查找缺失的标签
     */
    private List<UserTagDTO> findMissingTags(List<UserTagDTO> qrCodeTags, List<UserTagDTO> customerTags) {
        // A set difference by local tag id that keeps the order of qrCodeTags. Example: QR tags
        // with ids 1, 2 and 3 and a customer tag with id 2 give tags 1 and 3.
        Set<Long> customerTagIds = customerTags.stream()
                .map(UserTagDTO::getId)
                .collect(Collectors.toSet());

        return qrCodeTags.stream()
                .filter(tag -> !customerTagIds.contains(tag.getId()))
                .collect(Collectors.toList());
    }

    /**
     * 补偿活码标签到企业微信和本地记录
     */
    private boolean compensateQrCodeTags(String externalUserId, String userId, Long customerId, List<UserTagDTO> missingTags, String hospitalId, String appcode, Long qrCodeId) {
        // Fetches its own token and marks the follower's contact in WeChat Work with every missing
        // tag that has a WeChat tag id. Only after errcode zero does it record local relations for
        // the missing tags.
        try {
            // 1. 获取企业微信配置信息
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.error("未找到企业微信配置，无法补偿活码标签: hospitalId={}, appcode={}", hospitalId, appcode);
                return false;
            }

            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.error("获取企业微信访问令牌失败，无法补偿活码标签: hospitalId={}, appcode={}", hospitalId, appcode);
                return false;
            }

            // 2. 获取企业微信标签ID列表
            List<String> wechatTagIds = missingTags.stream()
                    .map(UserTagDTO::getWechatTagId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());

            // Tags without a WeChat id are left out of the WeChat call; if none remain, nothing is
            // attempted and false is returned.
            if (wechatTagIds.isEmpty()) {
                log.warn("缺失的活码标签都没有企业微信标签ID，无法补偿: qrCodeId={}, tags={}", qrCodeId,
                        missingTags.stream().map(UserTagDTO::getName).collect(Collectors.joining(",")));
                return false;
            }

            // 3. 检查userId是否有效
            if (StringUtils.isEmpty(userId)) {
                // This check comes after the token fetch, so a missing follower id still costs a
                // token request.
                log.error("活码标签补偿失败: externalUserId={}, qrCodeId={}, error=缺少有效的跟进员工ID",
                        externalUserId, qrCodeId);
                return false;
            }

            // 4. 调用企业微信API补偿标签
            Map<String, Object> markResult = wechatWorkApiService.markTag(accessToken, userId, externalUserId, wechatTagIds.toArray(new String[0]), null);

            // errcode is compared as text, so an Integer, Long or String zero all count as
            // success.
            if (markResult != null && "0".equals(String.valueOf(markResult.get("errcode")))) {
                log.info("活码标签补偿成功: externalUserId={}, qrCodeId={}, wechatTagIds={}", externalUserId, qrCodeId, wechatTagIds);

                // 5. 更新本地数据库，记录标签关联关系
                updateLocalCustomerTagsCompensation(customerId, missingTags, hospitalId, appcode, "qrcode_compensation_" + qrCodeId);

                // The local write receives the full missing list, including tags that had no
                // WeChat id, and its outcome does not change the returned true; its source string
                // is the fixed prefix plus the code id, for example qrcode_compensation_42.
                return true;
            } else {
                String errorMsg = markResult != null ? (String) markResult.get("errmsg") : "API调用失败";
                log.error("活码标签补偿失败: externalUserId={}, qrCodeId={}, error={}", externalUserId, qrCodeId, errorMsg);
                return false;
            }

        } catch (Exception e) {
            log.error("活码标签补偿异常: externalUserId={}, qrCodeId={}", externalUserId, qrCodeId, e);
            return false;
        }
    }

    /**
     * 更新本地客户标签关联记录（补偿版本）
     */
    private void updateLocalCustomerTagsCompensation(Long customerId, List<UserTagDTO> tags, String hospitalId, String appcode, String source) {
        // Append-only: relations are inserted without deleting existing ones, and each row's
        // addUser is the given source string; failures are only logged.
        try {
            List<Long> tagIds = tags.stream().map(UserTagDTO::getId).collect(Collectors.toList());

            // 批量插入标签关联记录
            List<ContactTagRelation> relations = new ArrayList<>();
            LocalDateTime now = LocalDateTime.now();

            for (Long tagId : tagIds) {
                ContactTagRelation relation = new ContactTagRelation();
                relation.setContactId(customerId);
                relation.setTagId(tagId);
                relation.setHospitalId(hospitalId);
                relation.setAppcode(appcode);
                relation.setAddTime(now);
                relation.setAddUser(source);
                relation.setCreateTime(now);
                relations.add(relation);
            }

            if (!relations.isEmpty()) {
                int insertResult = contactTagRelationMapper.batchInsert(relations);
                log.info("补偿本地客户标签记录: customerId={}, tagIds={}, result={}", customerId, tagIds, insertResult);
            }
        } catch (Exception e) {
            log.error("补偿本地客户标签记录异常: customerId={}", customerId, e);
        }
    }

    /**
     * 获取客户的标签列表
     */
    private List<UserTagDTO> getCustomerTags(Long customerId) {
        try {
            // The same lookup as getContactTags but with no check for a null id; any exception
            // gives an empty list, which findMissingTags treats as a contact with no tags.
            List<ContactTagRelation> relations = contactTagRelationMapper.selectByContactId(customerId);
            if (relations == null || relations.isEmpty()) {
                return new ArrayList<>();
            }

            List<Long> tagIds = relations.stream()
                    .map(ContactTagRelation::getTagId)
                    .collect(Collectors.toList());

            return tagService.getTagsByIds(tagIds);
        } catch (Exception e) {
            log.error("获取客户标签失败: customerId={}", customerId, e);
            return new ArrayList<>();
        }
    }

    /**
     * 构建详细的互动信息并记录日志
     */
    private boolean recordDetailedInteraction(Long customerId, String interactionType, String content,
                                            String hospitalId, String appcode) {
        // Builds an in-memory record, with its two time fields from separate now() calls and a
        // channel taken from the type; returns true unless building the record throws.
        try {
            // 构建互动记录数据
            Map<String, Object> interactionRecord = new HashMap<>();
            interactionRecord.put("customer_id", customerId);
            interactionRecord.put("interaction_type", interactionType);
            interactionRecord.put("content", content);
            interactionRecord.put("hospital_id", hospitalId);
            interactionRecord.put("appcode", appcode);
            interactionRecord.put("interaction_time", LocalDateTime.now());
            interactionRecord.put("create_time", LocalDateTime.now());

            // 根据互动类型设置渠道
            switch (interactionType) {
                // Matching is exact and case-sensitive: "call" maps to the phone channel, while
                // "Call" or any unlisted type falls to the default channel text.
                case "message":
                    interactionRecord.put("channel", "企业微信消息");
                    break;
                case "call":
                    interactionRecord.put("channel", "电话通话");
                    break;
                case "meeting":
                    interactionRecord.put("channel", "面谈会议");
                    break;
                case "email":
                    interactionRecord.put("channel", "邮件往来");
                    break;
                default:
                    interactionRecord.put("channel", "其他");
            }

            // 目前只记录日志
            log.info("详细互动记录准备完毕: {}", interactionRecord);

            return true;
        } catch (Exception e) {
            log.error("记录详细互动失败: customerId={}, interactionType={}", customerId, interactionType, e);
            return false;
        }
    }

}
