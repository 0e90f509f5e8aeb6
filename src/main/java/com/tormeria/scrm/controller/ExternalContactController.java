/*
 * Exposes REST endpoints under /api/scrm/external-contacts for querying, editing, deleting,
 * tagging, syncing and reporting on external contacts. Each handler reads its query, path or body
 * parameters, does light checks for required values, then delegates to ExternalContactService, or
 * to WechatWorkMemberService for the two tag set/remove endpoints. Most mutating service calls
 * return a Map with a Boolean "success" and a String "message": true becomes a success response
 * carrying the whole map, and false becomes a paramError with the service's message. Every handler
 * catches any exception, logs it and returns a serverError, so no exception escapes to the
 * framework. The only shared state is the logger and the two injected services, and the endpoints
 * need no particular call order.
 */
package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.dto.ExternalContactDTO;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.domain.vo.ResponseResult;
import com.tormeria.scrm.service.ExternalContactService;
import com.tormeria.scrm.service.WechatWorkMemberService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 外部联系人管理控制器
 * 实现联系人的增删改查、标签管理、统计分析等功能
 */
@RestController
@RequestMapping("/api/scrm/external-contacts")
public class ExternalContactController {

    /**
     * Every catch block passes the exception as the last argument after the placeholders, so SLF4J
     * logs its stack trace as well as the message.
     */
    private static final Logger log = LoggerFactory.getLogger(ExternalContactController.class);

    /**
     * Serves every endpoint except set-tags and remove-tags.
     */
    @Autowired
    private ExternalContactService externalContactService;

    /**
     * Used only by the set-tags and remove-tags endpoints, which bypass ExternalContactService for
     * tag writes.
     */
    @Autowired
    private WechatWorkMemberService wechatWorkMemberService;

    /**
     * 获取联系人列表（分页查询）
     * 支持搜索和筛选功能
     */
    @GetMapping
    public ResponseResult<PageResponse<ExternalContactDTO>> getContactList(
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam(defaultValue = "1") Integer pageIndex,
            @RequestParam(defaultValue = "10") Integer pageSize,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) Long tagId,
            @RequestParam(required = false) String source,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate) {
        
        // pageIndex defaults to 1 and pageSize to 10. The trailing null fills the service's tenth
        // parameter, which this endpoint never exposes, so callers cannot set it.
        try {
            PageResponse<ExternalContactDTO> result = externalContactService.getContactList(
                    hospitalId, appcode, pageIndex, pageSize, keyword, tagId, source, startDate, endDate, null);
            return ResponseResult.success(result);
        } catch (Exception e) {
            log.error("获取外部联系人列表失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("获取外部联系人列表失败");
        }
    }

    /**
     * 获取联系人详情
     *
     */
    @GetMapping("/detail")
    public ResponseResult<ExternalContactDTO> getContactById(
            @RequestParam Long id,
            @RequestParam(defaultValue = "false") boolean includeTags) {
        
        // includeTags defaults to false, so tags are loaded only when the caller asks for them.
        try {
            ExternalContactDTO contact = externalContactService.getContactById(id, includeTags);
            // A missing contact produces a notFound response rather than a success response with
            // null data.
            if (contact == null) {
                return ResponseResult.notFound("外部联系人不存在");
            }
            return ResponseResult.success(contact);
        } catch (Exception e) {
            log.error("获取外部联系人详情失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("获取外部联系人详情失败");
        }
    }

    /**
     * 根据企业微信外部联系人ID获取详情
     */
    @GetMapping("/by-external-user-id")
    public ResponseResult<ExternalContactDTO> getContactByExternalUserId(
            @RequestParam String externalUserId,
            @RequestParam String hospitalId,
            @RequestParam String appcode) {
        
        // The lookup is scoped by hospitalId and appcode as well as the external user id, so the
        // same externalUserId under another hospital or app is not matched.
        try {
            ExternalContactDTO contact = externalContactService.getContactByExternalUserId(
                    externalUserId, hospitalId, appcode);
            if (contact == null) {
                return ResponseResult.notFound("外部联系人不存在");
            }
            return ResponseResult.success(contact);
        } catch (Exception e) {
            log.error("根据企业微信ID获取外部联系人失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("获取外部联系人失败");
        }
    }

    /**
     * 添加联系人
     */
    @PostMapping
    public ResponseResult<Map<String, Object>> createContact(
             @RequestBody ExternalContactDTO contactDTO) {
        
        try {
            Map<String, Object> result = externalContactService.createContact(contactDTO);
            // The "success" value is cast to Boolean and auto-unboxed. If the service omits that
            // key, the unboxing throws NullPointerException, which the catch below turns into a
            // serverError.
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("创建外部联系人失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("创建外部联系人失败");
        }
    }

    /**
     * 编辑联系人
     */
    @PostMapping("/update")
    public ResponseResult<Map<String, Object>> updateContact(
             @RequestBody ExternalContactDTO contactDTO) {
        
        try {
            // There is no path variable here, so the service has to find the record to update from
            // the DTO itself.
            Map<String, Object> result = externalContactService.updateContact(contactDTO);
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("更新外部联系人失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("更新外部联系人失败");
        }
    }

    /**
     * 删除联系人
     */
    @DeleteMapping("/{id}")
    public ResponseResult<Map<String, Object>> deleteContact(
            @PathVariable Long id) {
        
        try {
            // The id comes from the path. Spring prefers the literal /batch pattern over /{id}, so
            // DELETE /batch never reaches this method.
            Map<String, Object> result = externalContactService.deleteContact(id);
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("删除外部联系人失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("删除外部联系人失败");
        }
    }

    /**
     * 批量删除联系人
     */
    @DeleteMapping("/batch")
    public ResponseResult<Map<String, Object>> batchDeleteContacts(
            @RequestBody List<Long> ids) {
        
        try {
            // The ids arrive as a JSON array in the body of a DELETE request. On failure the
            // service message is returned as a paramError.
            Map<String, Object> result = externalContactService.batchDeleteContacts(ids);
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("批量删除外部联系人失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("批量删除外部联系人失败");
        }
    }

    /**
     * 更新联系人状态
     */
    @PatchMapping("/{id}/status")
    public ResponseResult<Void> updateContactStatus(
            @PathVariable Long id,
            @RequestBody Map<String, Integer> statusMap) {
        
        try {
            // The status is read from the body key "status". If that key is absent, the request is
            // rejected before the service is called.
            Integer status = statusMap.get("status");
            if (status == null) {
                return ResponseResult.paramError("状态参数不能为空");
            }
            
            // This service call returns a plain boolean, so a false result maps to serverError,
            // not paramError as in the Map-based endpoints.
            boolean success = externalContactService.updateContactStatus(id, status);
            if (success) {
                return ResponseResult.success("状态更新成功", null);
            } else {
                return ResponseResult.serverError("状态更新失败");
            }
        } catch (Exception e) {
            log.error("更新外部联系人状态失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("更新状态失败");
        }
    }

    /**
     * 设置联系人标签
     */
    @PostMapping("/set-tags")
    public ResponseResult<Map<String, Object>> setContactTags(
           @RequestBody Map<String, Object> params) {
        
        try {
            // A non-string JSON value here, such as a number, throws ClassCastException, which
            // ends in the generic serverError.
            String hospitalId = (String) params.get("hospitalId");
            String appcode = (String) params.get("appcode");
            @SuppressWarnings("unchecked")
            List<?> contactIdsRaw = (List<?>) params.get("contactIds");

            // Falls back to the "customerIds" key when "contactIds" is missing or empty. For
            // example, the body {"customerIds":[5]} is accepted as contact 5. No such fallback
            // exists for tagIds.
            if (contactIdsRaw == null || contactIdsRaw.isEmpty()) {
                contactIdsRaw = (List<?>) params.get("customerIds");
            }

            @SuppressWarnings("unchecked")
            List<?> tagIdsRaw = (List<?>) params.get("tagIds");

            // 类型转换，兼容Integer和Long
            List<Long> contactIds = null;
            // Both lists stay null when their key is absent, and the validation below treats that
            // the same as an empty list.
            List<Long> tagIds = null;

            // Numbers are narrowed with longValue(), so Integer 12 and Long 12 both become 12L,
            // and a Double such as 1.9 truncates to 1. Any other element is parsed from
            // toString(): "12" becomes 12L, while "abc" throws NumberFormatException and a null
            // element throws NullPointerException, both ending in serverError.
            if (contactIdsRaw != null) {
                contactIds = contactIdsRaw.stream()
                    .map(id -> id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()))
                    .collect(java.util.stream.Collectors.toList());
            }

            // Tag ids use the same conversion, with the same outcomes for strings, fractions and
            // null elements.
            if (tagIdsRaw != null) {
                tagIds = tagIdsRaw.stream()
                    .map(id -> id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()))
                    .collect(java.util.stream.Collectors.toList());
            }

            // 参数校验
            if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode) || 
                contactIds == null || contactIds.isEmpty() ||
                tagIds == null || tagIds.isEmpty()) {
                // StringUtils.isEmpty rejects only null and "". A whitespace-only hospitalId or
                // appcode passes this check and reaches the service.
                return ResponseResult.paramError("参数不能为空");
            }

            // 使用WechatWorkMemberService的setCustomerTags方法
            Map<String, Object> result = wechatWorkMemberService.setCustomerTags(hospitalId, appcode, contactIds, tagIds);
            // On success the response message is fixed rather than taken from the service result.
            // The result map is still returned as data.
            if ((Boolean) result.get("success")) {
                return ResponseResult.success("设置标签成功", result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("设置联系人标签失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("设置标签失败");
        }
    }

    /**
     * 移除联系人标签
     */
    @PostMapping("/remove-tags")
    public ResponseResult<Map<String, Object>> removeContactTags(
            @RequestBody Map<String, Object> params) {
        
        try {
            String hospitalId = (String) params.get("hospitalId");
            // This endpoint mirrors set-tags: the same key lookups, fallback, conversion and
            // validation, but it calls removeCustomerTags.
            String appcode = (String) params.get("appcode");
            @SuppressWarnings("unchecked")
            List<?> contactIdsRaw = (List<?>) params.get("contactIds");

            // Same fallback: a missing or empty "contactIds" list is replaced by "customerIds".
            if ( contactIdsRaw == null || contactIdsRaw.isEmpty()) {
                contactIdsRaw = (List<?>) params.get("customerIds");
            }
            
            @SuppressWarnings("unchecked")
            List<?> tagIdsRaw = (List<?>) params.get("tagIds");
            
            // 类型转换，兼容Integer和Long
            List<Long> contactIds = null;
            List<Long> tagIds = null;
            
            // Same Number-or-string conversion as in set-tags. A non-numeric string element throws
            // and is reported as serverError.
            if (contactIdsRaw != null) {
                contactIds = contactIdsRaw.stream()
                    .map(id -> id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()))
                    .collect(java.util.stream.Collectors.toList());
            }
            
            if (tagIdsRaw != null) {
                tagIds = tagIdsRaw.stream()
                    .map(id -> id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()))
                    .collect(java.util.stream.Collectors.toList());
            }
            
            // 参数校验
            if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode) || 
                contactIds == null || contactIds.isEmpty() ||
                tagIds == null || tagIds.isEmpty()) {
                return ResponseResult.paramError("参数不能为空");
            }
            
            // 使用WechatWorkMemberService的removeCustomerTags方法
            Map<String, Object> result = wechatWorkMemberService.removeCustomerTags(hospitalId, appcode, contactIds, tagIds);
            // As in set-tags, success uses a fixed message, and a false result returns the service
            // message as a paramError.
            if ((Boolean) result.get("success")) {
                return ResponseResult.success("移除标签成功", result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("移除联系人标签失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("移除标签失败");
        }
    }

    /**
     * 从企业微信同步联系人
     */
    @PostMapping("/sync")
    public ResponseResult<Map<String, Object>> syncWechatContacts(
            @RequestBody Map<String, Object> params) {
        
        try {
            String hospitalId = (String) params.get("hospitalId");
            String appcode = (String) params.get("appcode");
            // configId may arrive as a number or a numeric string, because both are parsed through
            // toString(): 7 and "7" both become 7L. If it is absent, null is passed to the
            // service; a value such as "x" throws NumberFormatException and ends in serverError.
            Long configId = params.get("configId") != null ? 
                Long.valueOf(params.get("configId").toString()) : null;
            
            // hospitalId and appcode are required, but configId is optional and is not validated
            // here.
            if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
                return ResponseResult.paramError("医院ID和应用编码不能为空");
            }
            
            Map<String, Object> result = externalContactService.syncWechatContacts(
                    hospitalId, appcode, configId);
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("同步企业微信联系人失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("同步失败");
        }
    }

    /**
     * 同步联系人到企业微信
     */
    @PostMapping("/{id}/sync-to-wechat")
    public ResponseResult<Map<String, Object>> syncContactToWechat(
            @PathVariable Long id) {
        
        try {
            // Only the local id is sent, so the service must resolve the hospital, app and
            // external user from the stored record.
            Map<String, Object> result = externalContactService.syncContactToWechat(id);
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("同步联系人到企业微信失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("同步失败");
        }
    }

    /**
     * 从企业微信同步联系人到本地
     */
    @PostMapping("/sync-from-wechat")
    public ResponseResult<Map<String, Object>> syncContactFromWechat(
            @RequestBody Map<String, Object> params) {
        
        try {
            // All three values are required. Unlike the query endpoints, they come from a JSON
            // body, not from request parameters.
            String externalUserId = (String) params.get("externalUserId");
            String hospitalId = (String) params.get("hospitalId");
            String appcode = (String) params.get("appcode");
            
            if (StringUtils.isEmpty(externalUserId) || StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
                return ResponseResult.paramError("参数不能为空");
            }
            
            Map<String, Object> result = externalContactService.syncContactFromWechat(
                    externalUserId, hospitalId, appcode);
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("从企业微信同步联系人失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("同步失败");
        }
    }

    /**
     * 批量同步联系人标签
     */
    @PostMapping("/batch-sync-tags")
    public ResponseResult<Map<String, Object>> batchSyncContactTags(
           @RequestBody Map<String, Object> params) {
        
        try {
            String hospitalId = (String) params.get("hospitalId");
            String appcode = (String) params.get("appcode");
            // Unlike set-tags and remove-tags, there is no "customerIds" fallback here, so ids
            // must be sent under "contactIds".
            List<?> contactIdsRaw = (List<?>) params.get("contactIds");
            // Uses the same conversion as the tag endpoints, so 3 and "3" both become 3L and
            // non-numeric strings end in serverError.
            List<Long> contactIds = contactIdsRaw == null ? null : contactIdsRaw.stream()
                    .map(id -> id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()))
                    .collect(Collectors.toList());
            
            // Rejects a missing or empty id list as well as empty hospitalId or appcode, before
            // any service call.
            if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode) || 
                contactIds == null || contactIds.isEmpty()) {
                return ResponseResult.paramError("参数不能为空");
            }
            
            Map<String, Object> result = externalContactService.batchSyncContactTags(
                    hospitalId, appcode, contactIds);
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("批量同步联系人标签失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("批量同步失败");
        }
    }

    /**
     * 获取联系人统计信息
     */
    @GetMapping("/statistics")
    public ResponseResult<Map<String, Object>> getContactStatistics(
            @RequestParam String hospitalId,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate) {
        
        try {
            // Only hospitalId scopes this query, whereas the source and follow statistics also
            // require appcode. Both dates are optional and are passed through as raw strings.
            Map<String, Object> result = externalContactService.getContactStatistics(
                    hospitalId, startDate, endDate);
            // Only an explicit Boolean.FALSE counts as failure, so a statistics map with no
            // "success" key is still returned as success. For example, {"total":3} yields success,
            // while {"success":false,"message":"m"} yields paramError "m".
            if (!Boolean.FALSE.equals(result.get("success"))) {
                return ResponseResult.success("获取统计数据成功", result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("获取联系人统计数据失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("获取统计数据失败");
        }
    }

    /**
     * 获取联系人来源统计
     */
    @GetMapping("/source-statistics")
    public ResponseResult<Map<String, Object>> getContactSourceStatistics(
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate) {
        
        try {
            Map<String, Object> result = externalContactService.getContactSourceStatistics(
                    hospitalId, appcode, startDate, endDate);
            // Same rule: the request fails only when "success" is exactly Boolean.FALSE.
            if (!Boolean.FALSE.equals(result.get("success"))) {
                return ResponseResult.success("获取来源统计成功", result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("获取联系人来源统计失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("获取来源统计失败");
        }
    }

    /**
     * 获取联系人跟进统计
     */
    @GetMapping("/follow-statistics")
    public ResponseResult<Map<String, Object>> getContactFollowStatistics(
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam(required = false) String followUserId,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate) {
        
        try {
            // followUserId is optional and is passed through as null when omitted, along with the
            // optional date range.
            Map<String, Object> result = externalContactService.getContactFollowStatistics(
                    hospitalId, appcode, followUserId, startDate, endDate);
            // Same rule again: a missing "success" flag is treated as success.
            if (!Boolean.FALSE.equals(result.get("success"))) {
                return ResponseResult.success("获取跟进统计成功", result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("获取联系人跟进统计失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("获取跟进统计失败");
        }
    }

    /**
     * 更新联系人互动信息
     */
    @PostMapping("/{id}/interaction")
    public ResponseResult<Void> updateContactInteraction(
            @PathVariable Long id,
            @RequestBody Map<String, String> params) {
        
        try {
            String interactionType = params.get("interactionType");
            // content is optional and reaches the service as null when absent, while
            // interactionType must be non-empty.
            String content = params.get("content");
            
            if (StringUtils.isEmpty(interactionType)) {
                return ResponseResult.paramError("互动类型不能为空");
            }
            
            // A false return maps to serverError. Only a missing interactionType produces a
            // paramError in this handler.
            boolean success = externalContactService.updateContactInteraction(id, interactionType, content);
            if (success) {
                return ResponseResult.success("更新互动信息成功", null);
            } else {
                return ResponseResult.serverError("更新互动信息失败");
            }
        } catch (Exception e) {
            log.error("更新联系人互动信息失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("更新互动信息失败");
        }
    }

    /**
     * 根据跟进人获取联系人列表
     */
    @GetMapping("/by-follow-user")
    public ResponseResult<List<ExternalContactDTO>> getContactsByFollowUser(
            @RequestParam String followUserId,
            @RequestParam String hospitalId,
            @RequestParam String appcode) {
        
        try {
            // The list is returned as it is, with no null or empty check, so an empty result is
            // still a success response.
            List<ExternalContactDTO> contacts = externalContactService.getContactsByFollowUser(
                    followUserId, hospitalId, appcode);
            return ResponseResult.success(contacts);
        } catch (Exception e) {
            log.error("根据负责员工获取联系人列表失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("获取联系人列表失败");
        }
    }

    /**
     * 根据来源获取联系人列表
     */
    @GetMapping("/by-source")
    public ResponseResult<List<ExternalContactDTO>> getContactsBySource(
            @RequestParam String source,
            @RequestParam(required = false) String sourceId,
            @RequestParam String hospitalId,
            @RequestParam String appcode) {
        
        try {
            // sourceId is optional and forwarded as null when omitted. source, hospitalId and
            // appcode are required by Spring.
            List<ExternalContactDTO> contacts = externalContactService.getContactsBySource(
                    source, sourceId, hospitalId, appcode);
            return ResponseResult.success(contacts);
        } catch (Exception e) {
            log.error("根据来源获取联系人列表失败: {}", e.getMessage(), e);
            return ResponseResult.serverError("获取联系人列表失败");
        }
    }

    /**
     * 测试修复后的同步功能
     */
    @PostMapping("/test-sync-fix")
    public ResponseResult<Map<String, Object>> testSyncFix(
            @RequestBody Map<String, Object> params) {
        
        try {
            // This runs the same syncContactFromWechat call as the sync-from-wechat endpoint,
            // taking the same three body values, but it adds info-level logging of the parameters
            // and the result.
            String hospitalId = (String) params.get("hospitalId");
            String appcode = (String) params.get("appcode");
            String externalUserId = (String) params.get("externalUserId");
            
            // The error message names all three required keys, so callers can see what was
            // missing.
            if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode) || StringUtils.isEmpty(externalUserId)) {
                return ResponseResult.paramError("参数不能为空：hospitalId, appcode, externalUserId");
            }
            
            log.info("=== 测试修复后的同步功能 ===");
            log.info("参数: hospitalId={}, appcode={}, externalUserId={}", hospitalId, appcode, externalUserId);
            
            // 测试修复后的同步功能
            Map<String, Object> result = externalContactService.syncContactFromWechat(
                    externalUserId, hospitalId, appcode);
            
            // The whole result map is logged through its toString() at info level.
            log.info("同步结果: {}", result);
            
            // On success a fixed test message is returned together with the service result.
            if ((Boolean) result.get("success")) {
                return ResponseResult.success("测试同步成功", result);
            } else {
                return ResponseResult.paramError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("测试同步修复功能失败: {}", e.getMessage(), e);
            // Unlike the other handlers, the exception message is appended to the response text,
            // so the caller sees the failure detail.
            return ResponseResult.serverError("测试失败：" + e.getMessage());
        }
    }
}
