/*
 * Serves REST endpoints under /api/scrm/qrcodes for listing, creating, updating, deleting,
 * downloading and tagging QR codes, for their welcome messages and media uploads, and for scan
 * statistics, with QrCodeService doing the work. Write endpoints first check their input with the
 * private validators at the bottom of the class. Each validator returns null when the input is
 * fine, or an error message string that the handler sends back as a parameter error. Endpoints
 * that take a map body accept ids as Integer, Long, String or any other Number through
 * convertToLong and convertToLongList. When the service returns a map, its success and message
 * keys decide between a success and a server-error response, and most handlers log any exception
 * and return a generic server error.
 */
package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.dto.QrCodeDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.dto.WelcomeMessageDTO;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.domain.vo.ResponseResult;
import com.tormeria.scrm.service.OssService;
import com.tormeria.scrm.service.QrCodeService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 二维码管理控制器
 * <p>
 * 提供活码管理、下载、上传等功能
 */
@RestController
@RequestMapping("/api/scrm/qrcodes")
public class QrCodeController {
    
    /**
     * Used by the handlers' catch blocks, and by the converters, which log a warning and return
     * null instead of throwing.
     */
    private static final Logger log = LoggerFactory.getLogger(QrCodeController.class);
    
    /**
     * Field-injected. Every endpoint except media-config and oss-health goes through this service.
     */
    @Autowired
    private QrCodeService qrCodeService;
    
    /**
     * Used only by ossHealthCheck, which casts it to the concrete implementation class to reach
     * healthCheck.
     */
    @Autowired
    private OssService ossService;
    
    // 创建一个统一配置的ObjectMapper实例
    private final ObjectMapper objectMapper;
    
    /**
     * Builds the one ObjectMapper that convertToWelcomeMessageList uses. Unknown properties are
     * ignored, so keys the DTO does not declare do not fail the conversion. This includes keys
     * left behind after the map rewriting in that method.
     */
    public QrCodeController() {
        this.objectMapper = new ObjectMapper();
        // 配置反序列化时忽略未知属性，避免字段不存在导致的异常
        this.objectMapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    
    /**
     * 获取活码列表
     * <p>
     * GET /api/scrm/qrcodes
     * </p>
     *
     * @param pageNum    页码，默认第1页
     * @param pageSize   每页条数，默认20条
     * @param keyword    搜索关键词，可选参数
     * @param hospitalId 医院ID，可选参数
     * @param status     状态筛选，可选参数
     * @param type       类型筛选(single-单人/multi-多人/group-群)，可选参数
     * @return 分页的活码列表
     */
    @GetMapping
    public ResponseResult<PageResponse<QrCodeDTO>> getList(
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "20") Integer pageSize,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String hospitalId,
            @RequestParam(required = false) Integer status,
            @RequestParam(required = false) String type) {
        
        // Every filter goes to the service as given: absent optional filters arrive as null, and
        // the defaults 1 and 20 apply only when the paging parameter is missing. This method does
        // no range checking of pageNum or pageSize.
        PageResponse<QrCodeDTO> pageResponse = qrCodeService.getQrCodeList(
                pageNum, pageSize,
                keyword, hospitalId, status, type);
        
        // The page object is wrapped without inspection, so an empty page is still a success.
        return ResponseResult.success(pageResponse);
    }
    
    /**
     * 获取活码详情
     * <p>
     * GET /api/scrm/qrcodes/{id}
     * </p>
     *
     * @param id 活码ID
     * @return 活码详情
     */
    @GetMapping("/{id}")
    public ResponseResult<QrCodeDTO> getDetail(@PathVariable Long id) {
        
        // A null result here means the id matched nothing. Any other outcome is left to the
        // service.
        QrCodeDTO qrCode = qrCodeService.getQrCodeById(id);
        
        // Null becomes a not-found response, not a success response carrying null data.
        if (qrCode == null) {
            return ResponseResult.notFound("活码不存在");
        }
        
        return ResponseResult.success(qrCode);
    }
    
    /**
     * 创建活码
     * <p>
     * POST /api/scrm/qrcodes
     * </p>
     *
     * @param qrCodeDTO 活码信息
     * @return 创建结果
     */
    @PostMapping
    public ResponseResult<Map<String, Object>> create(@RequestBody QrCodeDTO qrCodeDTO) {
        // The checks below run in order and the first one that fails returns. Name, hospitalId,
        // appcode and type count as missing when null or blank after trimming, so a name of three
        // spaces is rejected. Anything thrown by the checks or the service falls to the catch at
        // the end.
        try {
            // 参数校验
            if (qrCodeDTO.getName() == null || qrCodeDTO.getName().trim().isEmpty()) {
                return ResponseResult.paramError("活码名称不能为空");
            }
            
            if (qrCodeDTO.getHospitalId() == null || qrCodeDTO.getHospitalId().trim().isEmpty()) {
                return ResponseResult.paramError("医院ID不能为空");
            }
            
            // Create requires appcode, but update does not check it.
            if (qrCodeDTO.getAppcode() == null || qrCodeDTO.getAppcode().trim().isEmpty()) {
                return ResponseResult.paramError("应用编码不能为空");
            }
            
            // Type must be present here before the membership test below runs.
            if (qrCodeDTO.getType() == null || qrCodeDTO.getType().trim().isEmpty()) {
                return ResponseResult.paramError("活码类型不能为空");
            }
            
            // 验证活码类型
            if (!Arrays.asList("single", "multi", "group").contains(qrCodeDTO.getType())) {
                // Reached when type is not exactly one of single, multi or group. List.contains
                // uses equals, so case matters: Single or GROUP is rejected.
                return ResponseResult.paramError("活码类型不支持，仅支持single、multi、group");
            }
            
            // 群活码不需要用户验证
            if (!"group".equals(qrCodeDTO.getType()) && 
                (qrCodeDTO.getUserIdList() == null || qrCodeDTO.getUserIdList().trim().isEmpty())) {
                // Reached only for single and multi codes whose userIdList string is null or
                // blank. Group codes may omit it, and only blankness is checked, not the list's
                // contents.
                return ResponseResult.paramError("单人和多人活码必须指定使用人员");
            }
            
            // 验证欢迎语
            if (qrCodeDTO.getWelcomeMessages() != null && !qrCodeDTO.getWelcomeMessages().isEmpty()) {
                // validateWelcomeMessages also passes a null or empty list, so the guard above
                // only skips a call that would succeed. Up to five messages are accepted, and each
                // is checked by type.
                String validationResult = validateWelcomeMessages(qrCodeDTO.getWelcomeMessages());
                if (validationResult != null) {
                    return ResponseResult.paramError(validationResult);
                }
            }
            
            // 调用创建方法
            Map<String, Object> result = qrCodeService.createQrCodeWithTags(qrCodeDTO);
            
            // The service reports its outcome in the map. On success the whole map becomes the
            // response data. On failure only its message string reaches the client.
            if ((Boolean) result.get("success")) {
                return ResponseResult.success("创建成功", result);
            } else {
                return ResponseResult.serverError((String) result.get("message"));
            }
            
        } catch (Exception e) {
            // The full stack trace is logged, while the client sees only the fixed retry message.
            log.error("创建活码接口异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("系统异常，请稍后重试");
        }
    }
    
    /**
     * 更新活码
     * <p>
     * POST /api/scrm/qrcodes/update
     * </p>
     *
     * @param qrCodeDTO 活码信息
     * @return 空响应
     */
    @PostMapping("/update")
    public ResponseResult<Void> update(@RequestBody QrCodeDTO qrCodeDTO) {
        // Only the id is required. The name, hospital, appcode, type and user checks that create
        // applies are not repeated here.
        try {
            // 参数校验
            if (qrCodeDTO.getId() == null) {
                return ResponseResult.paramError("活码ID不能为空");
            }
            
            // 验证欢迎语
            if (qrCodeDTO.getWelcomeMessages() != null && !qrCodeDTO.getWelcomeMessages().isEmpty()) {
                // Welcome messages are validated only when the body carries a non-empty list;
                // other fields go to the service unchecked.
                String validationResult = validateWelcomeMessages(qrCodeDTO.getWelcomeMessages());
                if (validationResult != null) {
                    return ResponseResult.paramError(validationResult);
                }
            }
            
            // The service answers with a boolean, so the client gets the same failure text
            // whatever the cause.
            boolean success = qrCodeService.updateQrCode(qrCodeDTO);
            if (success) {
                return ResponseResult.success();
            } else {
                return ResponseResult.serverError("更新失败");
            }
        } catch (Exception e) {
            log.error("更新活码异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("更新失败");
        }
    }
    
    /**
     * 删除活码
     * <p>
     * POST /api/scrm/qrcodes/delete
     * </p>
     *
     * @param params 包含活码ID的参数对象
     * @return 空响应
     */
    @PostMapping("/delete")
    public ResponseResult<Void> delete(@RequestBody Map<String, Object> params) {
        try {
            // A JSON number in a Map body arrives from Jackson as Integer or Long depending on its
            // size, or as a String if quoted; convertToLong accepts all of these.
            Object idObj = params.get("id");
            if (idObj == null) {
                return ResponseResult.paramError("活码ID不能为空");
            }
            
            // For example, 12 and "12" both give 12L, and a decimal 3.7 gives 3 through the Number
            // branch. "abc" gives null and the format error below.
            Long id = convertToLong(idObj);
            if (id == null) {
                return ResponseResult.paramError("活码ID格式错误");
            }
            
            boolean success = qrCodeService.deleteQrCode(id);
            if (success) {
                // Success carries a message but no data.
                return ResponseResult.success("删除成功", null);
            } else {
                return ResponseResult.serverError("删除失败");
            }
        } catch (Exception e) {
            log.error("删除活码异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("删除失败");
        }
    }

    /**
     * 批量删除活码
     * <p>
     * POST /api/scrm/qrcodes/batch-delete
     * </p>
     *
     * @param params 包含活码ID列表的参数对象
     * @return 删除结果统计
     */
    @PostMapping("/batch-delete")
    public ResponseResult<Map<String, Object>> batchDelete(@RequestBody Map<String, Object> params) {
        try {
            Object idsObj = params.get("ids");
            if (idsObj == null) {
                return ResponseResult.paramError("活码ID列表不能为空");
            }
            
            // Null comes back when ids is not a JSON array or when any element fails conversion.
            // [1,"2"] gives [1,2], while [1,"x"] gives null. An empty array gives an empty list,
            // and both cases are rejected below.
            List<Long> ids = convertToLongList(idsObj);
            if (ids == null || ids.isEmpty()) {
                return ResponseResult.paramError("活码ID列表不能为空或格式错误");
            }
            
            // The cap of 100 is applied before the service is called, so a request with 101 ids
            // deletes nothing.
            if (ids.size() > 100) {
                return ResponseResult.paramError("单次最多删除100个活码");
            }
            
            Map<String, Object> result = qrCodeService.batchDeleteQrCodes(ids);
            
            // On success the service's own message is used as the response message, and the whole
            // map is returned as data.
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.serverError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("批量删除活码异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("批量删除失败");
        }
    }
    
    /**
     * 更新活码状态
     * <p>
     * POST /api/scrm/qrcodes/status
     * </p>
     *
     * @param params 包含id和status的参数对象
     * @return 空响应
     */
    @PostMapping("/status")
    public ResponseResult<Void> updateStatus(@RequestBody Map<String, Object> params) {
        try {
            // Both values are read before either is checked. When both are missing, only the id
            // error is reported.
            Object idObj = params.get("id");
            Object statusObj = params.get("status");
            
            // 参数校验
            if (idObj == null) {
                return ResponseResult.paramError("活码ID不能为空");
            }
            
            if (statusObj == null) {
                return ResponseResult.paramError("状态不能为空");
            }
            
            // 类型转换，支持Integer、Long、String类型
            Long id = convertToLong(idObj);
            // Status accepts Integer, Long, numeric String or other Number, as ids do. This method
            // does no range or allowed-value check on it.
            Integer status = convertToInteger(statusObj);
            
            // Conversion failures are reported in a fixed order, id before status, so a request
            // with both malformed sees only the id error.
            if (id == null) {
                return ResponseResult.paramError("活码ID格式错误");
            }
            
            if (status == null) {
                return ResponseResult.paramError("状态格式错误");
            }
            
            boolean success = qrCodeService.updateQrCodeStatus(id, status);
            if (success) {
                return ResponseResult.success();
            } else {
                return ResponseResult.serverError("状态更新失败");
            }
        } catch (Exception e) {
            log.error("更新活码状态异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("状态更新失败");
        }
    }
    
    /**
     * 批量生成活码
     * <p>
     * POST /api/scrm/qrcodes/batch
     * </p>
     *
     * @param params 批量生成参数
     * @return 批量生成结果
     */
    @PostMapping("/batch")
    public ResponseResult<Map<String, Object>> batchCreate(@RequestBody Map<String, Object> params) {
        
        // The raw map goes to the service with no checks and no catch. Whatever it throws leaves
        // this method uncaught.
        Map<String, Object> result = qrCodeService.batchCreateQrCodes(params);
        
        // The response is a success with the same message whatever the service's map says.
        return ResponseResult.success("批量生成成功", result);
    }
    
    /**
     * 下载活码（单个）
     * <p>
     * GET /api/scrm/qrcodes/{id}/download
     * </p>
     *
     * @param id       活码ID
     * @param response HTTP响应对象
     */
    @GetMapping("/{id}/download")
    public void downloadQrCode(
            @PathVariable Long id,
            HttpServletResponse response) {
        
        // The service writes the file straight to the servlet response. That is why the method
        // returns void and builds no ResponseResult.
        qrCodeService.downloadQrCode(id, response);
    }
    
    /**
     * 批量下载活码
     * <p>
     * POST /api/scrm/qrcodes/batch-download
     * </p>
     *
     * @param params 包含活码ID列表的参数对象
     * @param response HTTP响应对象
     */
    @PostMapping("/batch-download")
    public void batchDownload(
            @RequestBody Map<String, Object> params,
            HttpServletResponse response) {
        
        // 获取活码ID列表，容错处理：支持 "ids" 和 "qrCodeIds" 两种参数名
        List<Long> qrCodeIds = null;
        
        // 首先尝试获取 "ids" 参数
        Object idsObj = params.get("ids");
        // ids wins when both keys are present. qrCodeIds is read only when ids is missing or null.
        if (idsObj == null) {
            // 如果没有，尝试获取 "qrCodeIds" 参数
            idsObj = params.get("qrCodeIds");
        }
        
        // A value that is not a list, or that has a bad element, converts to null. The service
        // then receives null, the same as when neither key was sent.
        if (idsObj != null) {
            qrCodeIds = convertToLongList(idsObj);
        }
        
        // 如果仍然为空，调用方法时传null，由后续逻辑处理
        qrCodeService.batchDownloadQrCodes(qrCodeIds, response);
    }
    
    /**
     * 上传自定义二维码
     * <p>
     * POST /api/scrm/qrcodes/upload
     * </p>
     *
     * @param file 上传的二维码图片文件
     * @return 上传结果
     */
    @PostMapping("/upload")
    public ResponseResult<Map<String, String>> uploadQrCode(
            @RequestParam("file") MultipartFile file) {
        
        // No controller-side check is made on the file; it goes to the service as received and the
        // result map is returned under a fixed success message.
        Map<String, String> result = qrCodeService.uploadQrCode(file);
        
        return ResponseResult.success("上传成功", result);
    }
    
    /**
     * 获取活码关联的标签列表
     * <p>
     * GET /api/scrm/qrcodes/{id}/tags
     * </p>
     *
     * @param id 活码ID
     * @return 标签列表
     */
    @GetMapping("/{id}/tags")
    public ResponseResult<List<UserTagDTO>> getQrCodeTags(@PathVariable Long id) {
        
        // The tag list is returned as the service gives it, with no null or existence check on the
        // code id.
        List<UserTagDTO> tags = qrCodeService.getQrCodeTags(id);
        
        return ResponseResult.success(tags);
    }
    
    /**
     * 为活码添加标签
     * <p>
     * POST /api/scrm/qrcodes/tags/add
     * </p>
     *
     * @param params 包含活码ID和标签ID列表的参数对象
     * @return 空响应
     */
    @PostMapping("/tags/add")
    public ResponseResult<Void> addTags(@RequestBody Map<String, Object> params) {
        // Both keys must be present before conversion. Conversion errors are then reported id
        // first, then tagIds.
        try {
            // 参数校验
            Object idObj = params.get("id");
            Object tagIdsObj = params.get("tagIds");
            
            if (idObj == null) {
                return ResponseResult.paramError("活码ID不能为空");
            }
            
            if (tagIdsObj == null) {
                return ResponseResult.paramError("标签ID列表不能为空");
            }
            
            // 类型转换，支持Integer、Long、String类型
            Long id = convertToLong(idObj);
            // This conversion runs before the id null check. It has no side effects, so the order
            // makes no difference to the result.
            List<Long> tagIds = convertToLongList(tagIdsObj);
            
            if (id == null) {
                return ResponseResult.paramError("活码ID格式错误");
            }
            
            if (tagIds == null || tagIds.isEmpty()) {
                return ResponseResult.paramError("标签ID列表不能为空或格式错误");
            }
            
            // The limit of 10 counts only the ids in this request. Tags already on the code are
            // not counted here.
            if (tagIds.size() > 10) {
                return ResponseResult.paramError("最多只能添加10个标签");
            }
            
            // Every tag call from this controller passes the fixed string "system" as the third
            // argument.
            boolean success = qrCodeService.addTagsToQrCode(id, tagIds, "system");
            if (success) {
                return ResponseResult.success("添加标签成功", null);
            } else {
                return ResponseResult.serverError("添加标签失败");
            }
        } catch (Exception e) {
            log.error("添加活码标签异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("系统异常，请稍后重试");
        }
    }
    
    /**
     * 从活码移除标签
     * <p>
     * POST /api/scrm/qrcodes/tags/remove
     * </p>
     *
     * @param params 包含活码ID和标签ID的参数对象
     * @return 空响应
     */
    @PostMapping("/tags/remove")
    public ResponseResult<Void> removeTag(@RequestBody Map<String, Object> params) {
        try {
            // 参数校验
            Object idObj = params.get("id");
            // Unlike addTags, this endpoint removes a single tag, read from the tagId key.
            Object tagIdObj = params.get("tagId");
            
            if (idObj == null) {
                return ResponseResult.paramError("活码ID不能为空");
            }
            
            if (tagIdObj == null) {
                return ResponseResult.paramError("标签ID不能为空");
            }
            
            // 类型转换，支持Integer、Long、String类型
            Long id = convertToLong(idObj);
            // Both ids use the same conversion rules, so "7", 7 and 7.0 all give 7L.
            Long tagId = convertToLong(tagIdObj);
            
            if (id == null) {
                return ResponseResult.paramError("活码ID格式错误");
            }
            
            if (tagId == null) {
                return ResponseResult.paramError("标签ID格式错误");
            }
            
            // A false from the service becomes a server error. The controller does not tell a
            // missing link apart from a failed removal.
            boolean success = qrCodeService.removeTagFromQrCode(id, tagId);
            if (success) {
                return ResponseResult.success("移除标签成功", null);
            } else {
                return ResponseResult.serverError("移除标签失败");
            }
        } catch (Exception e) {
            log.error("移除活码标签异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("系统异常，请稍后重试");
        }
    }
    
    /**
     * 设置活码标签（覆盖现有标签）
     * <p>
     * POST /api/scrm/qrcodes/tags/set
     * </p>
     *
     * @param params 包含活码ID和标签ID列表的参数对象
     * @return 空响应
     */
    @PostMapping("/tags/set")
    public ResponseResult<Void> setQrCodeTags(@RequestBody Map<String, Object> params) {
        try {
            // 参数校验
            Object idObj = params.get("id");
            Object tagIdsObj = params.get("tagIds");
            
            if (idObj == null) {
                return ResponseResult.paramError("活码ID不能为空");
            }
            
            // Unlike addTags, a missing tagIds key is allowed and means clear all tags.
            Long id = convertToLong(idObj);
            if (id == null) {
                return ResponseResult.paramError("活码ID格式错误");
            }
            
            // 标签ID列表可以为空（表示清空标签）
            List<Long> tagIds = (tagIdsObj != null) ? convertToLongList(tagIdsObj) : new ArrayList<>();
            // Conversion returns null when tagIds is not a list or has an element that fails. Null
            // is turned into an empty list here, so such a request clears the tags instead of
            // returning a format error.
            if (tagIds == null) {
                tagIds = new ArrayList<>();
            }
            
            // Ten is the most a code can end up with, since the existing tags are removed first.
            if (tagIds.size() > 10) {
                return ResponseResult.paramError("最多只能关联10个标签");
            }
            
            // 1. 先获取当前已关联的标签
            List<UserTagDTO> existingTags = qrCodeService.getQrCodeTags(id);
            
            // 2. 删除所有现有标签
            for (UserTagDTO tag : existingTags) {
                // Each existing tag is removed by its own service call. On the first failure the
                // method returns, with the tags removed so far already gone and no new ones added.
                if (!qrCodeService.removeTagFromQrCode(id, tag.getId())) {
                    return ResponseResult.serverError("设置标签失败");
                }
            }
            
            // 3. 添加新的标签
            if (!tagIds.isEmpty()) {
                // Skipped for an empty list, so an empty or missing tagIds ends with the code
                // having no tags.
                boolean success = qrCodeService.addTagsToQrCode(id, tagIds, "system");
                if (!success) {
                    return ResponseResult.serverError("设置标签失败");
                }
            }
            
            // Success is returned only after every removal and the optional add have reported
            // true.
            return ResponseResult.success("设置标签成功", null);
        } catch (Exception e) {
            log.error("设置活码标签异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("系统异常，请稍后重试");
        }
    }
    
    /**
     * 设置活码欢迎语
     * <p>
     * POST /api/scrm/qrcodes/welcome-messages/set
     * </p>
     *
     * @param params 包含活码ID和欢迎语列表的参数对象
     * @return 空响应
     */
    @PostMapping("/welcome-messages/set")
    public ResponseResult<Void> setWelcomeMessages(@RequestBody Map<String, Object> params) {
        try {
            // 参数校验
            Object idObj = params.get("id");
            // The raw list is rewritten into DTOs by convertToWelcomeMessageList, which renames
            // and infers keys before Jackson maps it.
            Object messagesObj = params.get("welcomeMessages");
            
            if (idObj == null) {
                return ResponseResult.paramError("活码ID不能为空");
            }
            
            Long id = convertToLong(idObj);
            if (id == null) {
                return ResponseResult.paramError("活码ID格式错误");
            }
            
            // 转换欢迎语列表
            List<WelcomeMessageDTO> welcomeMessages = new ArrayList<>();
            // When welcomeMessages is absent, the empty list passes validation and is sent to the
            // service, so a missing key sets an empty message list.
            if (messagesObj != null) {
                welcomeMessages = convertToWelcomeMessageList(messagesObj);
                // Null here means the value was not a list of objects, or Jackson could not map
                // it. An absent value yields an empty list, not null.
                if (welcomeMessages == null) {
                    return ResponseResult.paramError("欢迎语格式错误");
                }
            }
            
            // 验证欢迎语
            String validationResult = validateWelcomeMessages(welcomeMessages);
            // Validation runs on the converted DTOs, so an inferred msgType is checked like an
            // explicit one.
            if (validationResult != null) {
                return ResponseResult.paramError(validationResult);
            }
            
            // The messages reach the service only after they have passed the same checks that
            // create and update use.
            boolean success = qrCodeService.setWelcomeMessages(id, welcomeMessages);
            if (success) {
                return ResponseResult.success("设置欢迎语成功", null);
            } else {
                return ResponseResult.serverError("设置欢迎语失败");
            }
        } catch (Exception e) {
            log.error("设置活码欢迎语异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("系统异常，请稍后重试");
        }
    }
    
    /**
     * 获取活码欢迎语
     * <p>
     * GET /api/scrm/qrcodes/{id}/welcome-messages
     * </p>
     *
     * @param id 活码ID
     * @return 欢迎语列表
     */
    @GetMapping("/{id}/welcome-messages")
    public ResponseResult<List<WelcomeMessageDTO>> getWelcomeMessages(@PathVariable Long id) {
        try {
            // The service's list is returned as is. Any exception it throws is logged with the id
            // and reported with a fixed message.
            List<WelcomeMessageDTO> welcomeMessages = qrCodeService.getWelcomeMessages(id);
            return ResponseResult.success(welcomeMessages);
        } catch (Exception e) {
            log.error("获取活码欢迎语异常: id={}", id, e);
            return ResponseResult.serverError("获取欢迎语失败");
        }
    }
    
    /**
     * 上传媒体文件（用于欢迎语）
     * <p>
     * POST /api/scrm/qrcodes/upload-media
     * 上传图片、视频、文件等媒体资源
     * 同时指定医院ID和应用编码时使用高级上传
     * </p>
     *
     * @param file    上传的媒体文件
     * @param type    媒体文件类型（image/video/file）
     * @param hospitalId 医院ID（可选）
     * @param appcode    应用编码（可选）
     * @return 上传结果
     */
    @PostMapping("/upload-media")
    public ResponseResult<Map<String, Object>> uploadMedia(
            @RequestParam("file") MultipartFile file,
            @RequestParam("type") String type,
            @RequestParam(value = "hospitalId", required = false) String hospitalId,
            @RequestParam(value = "appcode", required = false) String appcode) {
        
        // The file is validated by type, extension and size before either upload path runs. The
        // limits checked are the ones getMediaConfig reports.
        try {
            // 参数校验
            String validationResult = validateMediaFile(file, type);
            if (validationResult != null) {
                return ResponseResult.paramError(validationResult);
            }
            
            Map<String, Object> result;
            // The advanced upload runs only when both hospitalId and appcode are non-blank.
            // Supplying just one of them falls back to the basic upload.
            if (hospitalId != null && !hospitalId.trim().isEmpty() && 
                appcode != null && !appcode.trim().isEmpty()) {
                // 使用指定医院和应用编码上传
                result = qrCodeService.uploadMediaFileAdvanced(file, type, hospitalId, appcode);
            } else {
                // 使用基础上传方法
                result = qrCodeService.uploadMediaFile(file, type);
            }
            
            // Both upload paths return a map whose success key picks the response. A failed upload
            // passes the service's message to the client.
            if ((Boolean) result.get("success")) {
                return ResponseResult.success("上传成功", result);
            } else {
                return ResponseResult.serverError((String) result.get("message"));
            }
        } catch (Exception e) {
            // The original filename is logged alongside the type to identify the failing upload.
            log.error("上传媒体文件异常: type={}, filename={}", type, file.getOriginalFilename(), e);
            return ResponseResult.serverError("上传失败");
        }
    }
    
    /**
     * 预览欢迎语
     * <p>
     * POST /api/scrm/qrcodes/preview-welcome-messages
     * 先验证欢迎语格式，再生成预览
     * </p>
     *
     * @param welcomeMessages 欢迎语列表
     * @return 预览结果
     */
    @PostMapping("/preview-welcome-messages")
    public ResponseResult<Map<String, Object>> previewWelcomeMessages(@RequestBody List<WelcomeMessageDTO> welcomeMessages) {
        try {
            // An empty list passes validation and is previewed as is. More than five messages, or
            // one with a missing required field, is rejected first.
            String validationResult = validateWelcomeMessages(welcomeMessages);
            if (validationResult != null) {
                return ResponseResult.paramError(validationResult);
            }
            
            // The preview map comes straight from the service and is returned unchanged as data.
            Map<String, Object> preview = qrCodeService.previewWelcomeMessages(welcomeMessages);
            return ResponseResult.success("预览生成成功", preview);
        } catch (Exception e) {
            log.error("预览欢迎语异常", e);
            return ResponseResult.serverError("预览生成失败");
        }
    }
    
    /**
     * 获取支持的媒体类型配置
     * <p>
     * GET /api/scrm/qrcodes/media-config
     * 获取系统支持的各种媒体类型的限制配置
     * </p>
     *
     * @return 媒体配置信息
     */
    @GetMapping("/media-config")
    public ResponseResult<Map<String, Object>> getMediaConfig() {
        // The config is built fresh on each call from fixed values. Its sizes and extension lists
        // match those hard-coded in validateMediaFile, and maxWelcomeMessages matches the limit in
        // validateWelcomeMessages, so a change to one side needs the same change on the other.
        Map<String, Object> config = new HashMap<>();
        
        // 图片配置
        Map<String, Object> imageConfig = new HashMap<>();
        // 10 * 1024 * 1024 = 10485760 bytes, the same bound as the image check in
        // validateMediaFile.
        imageConfig.put("maxSize", 10 * 1024 * 1024); // 10MB
        imageConfig.put("allowedTypes", Arrays.asList("jpg", "jpeg", "png", "gif"));
        // validateMediaFile checks only extension and size. Width, height and the video duration
        // below are reported to clients but not checked anywhere in this class.
        imageConfig.put("maxWidth", 1920);
        imageConfig.put("maxHeight", 1080);
        
        // 视频配置
        Map<String, Object> videoConfig = new HashMap<>();
        // 100 * 1024 * 1024 = 104857600 bytes. This fits in an int, as do the other two size
        // products.
        videoConfig.put("maxSize", 100 * 1024 * 1024); // 100MB
        videoConfig.put("allowedTypes", Arrays.asList("mp4", "avi", "mov"));
        videoConfig.put("maxDuration", 300);
        
        // 文件配置
        Map<String, Object> fileConfig = new HashMap<>();
        // 50 * 1024 * 1024 = 52428800 bytes, matching the file branch of validateMediaFile.
        fileConfig.put("maxSize", 50 * 1024 * 1024); // 50MB
        fileConfig.put("allowedTypes", Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt"));
        
        config.put("image", imageConfig);
        config.put("video", videoConfig);
        config.put("file", fileConfig);
        // Same value as the size check in validateWelcomeMessages, which rejects a sixth message.
        config.put("maxWelcomeMessages", 5); // 最多5条欢迎语
        
        return ResponseResult.success(config);
    }
    
    /**
     * OSS健康检查接口
     * <p>
     * GET /api/scrm/qrcodes/oss-health
     * </p>
     *
     * @return OSS服务健康状态信息
     */
    @GetMapping("/oss-health")
    public ResponseResult<Map<String, Object>> ossHealthCheck() {
        try {
            // healthCheck is reached through a cast to the implementation class. If the injected
            // bean is of another type, the ClassCastException lands in the catch below.
            Map<String, Object> healthResult = ((com.tormeria.scrm.service.impl.OssServiceImpl) ossService).healthCheck();
            
            // Both branches return a success response. Health shows only in the message text and
            // in the status field of the data.
            if ("healthy".equals(healthResult.get("status"))) {
                return ResponseResult.success("OSS服务正常", healthResult);
            } else {
                return ResponseResult.success("OSS服务异常", healthResult);
            }
        } catch (Exception e) {
            log.error("OSS健康检查异常", e);
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("status", "error");
            errorResult.put("error", e.getMessage());
            // Even an exception yields a success response, with status "error" and the exception
            // message in the data.
            return ResponseResult.success("OSS健康检查失败", errorResult);
        }
    }

    /**
     * 修复单个活码的欢迎语配置
     * <p>
     * POST /api/scrm/qrcodes/{id}/repair-welcome
     * </p>
     *
     * @param id 活码ID
     * @return 修复结果
     */
    @PostMapping("/{id}/repair-welcome")
    public ResponseResult<Map<String, Object>> repairWelcome(@PathVariable Long id) {
        try {
            if (id == null) {
                return ResponseResult.paramError("活码ID不能为空");
            }
            
            // The service's map must hold a Boolean success key and a message string. The message
            // is used on both the success and the failure branch.
            Map<String, Object> result = qrCodeService.repairQrCodeWelcomeConfig(id);
            
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.serverError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("修复活码欢迎语异常: id={}", id, e);
            // The exception message is appended to the client-facing text here, unlike the fixed
            // messages in most other handlers.
            return ResponseResult.serverError("修复失败: " + e.getMessage());
        }
    }

    /**
     * 批量修复医院的所有活码欢迎语配置
     * <p>
     * POST /api/scrm/qrcodes/batch-repair-welcome
     * </p>
     *
     * @param params 包含医院ID和应用编码的参数对象
     * @return 批量修复结果
     */
    @PostMapping("/batch-repair-welcome")
    public ResponseResult<Map<String, Object>> batchRepairWelcome(@RequestBody Map<String, Object> params) {
        try {
            // Both values are cast straight to String. A JSON number such as 12 for hospitalId
            // throws ClassCastException, which the catch reports as a batch repair failure with
            // the exception text.
            String hospitalId = (String) params.get("hospitalId");
            String appcode = (String) params.get("appcode");
            
            // StringUtils.isEmpty treats only null and "" as empty, so a blank "  " passes here,
            // unlike the trimmed checks in create.
            if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
                return ResponseResult.paramError("医院ID和应用编码不能为空");
            }
            
            // Repair runs over all codes for the hospital and appcode pair, and the service's map
            // supplies the message and data.
            Map<String, Object> result = qrCodeService.batchRepairQrCodeWelcomeConfig(hospitalId, appcode);
            
            if ((Boolean) result.get("success")) {
                return ResponseResult.success((String) result.get("message"), result);
            } else {
                return ResponseResult.serverError((String) result.get("message"));
            }
        } catch (Exception e) {
            log.error("批量修复活码欢迎语异常: {}", e.getMessage(), e);
            return ResponseResult.serverError("批量修复失败: " + e.getMessage());
        }
    }

    /**
     * 查询活码扫码统计数据
     * <p>
     * GET /api/scrm/qrcodes/scan-statistics
     * </p>
     *
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param startTime 开始时间，格式：yyyy-MM-dd HH:mm:ss
     * @param endTime 结束时间，格式：yyyy-MM-dd HH:mm:ss
     * @return 统计数据列表
     */
    @GetMapping("/scan-statistics")
    public ResponseResult<List<Map<String, Object>>> getScanStatistics(
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam String startTime,
            @RequestParam String endTime) {
        // Spring rejects a request missing any of these required parameters before this method
        // runs. The isEmpty checks below catch ones sent with empty values, such as a bare
        // hospitalId= in the query string.
        try {
            // 参数校验
            if (StringUtils.isEmpty(hospitalId)) {
                return ResponseResult.paramError("医院ID不能为空");
            }
            if (StringUtils.isEmpty(appcode)) {
                return ResponseResult.paramError("应用编码不能为空");
            }
            if (StringUtils.isEmpty(startTime)) {
                return ResponseResult.paramError("开始时间不能为空");
            }
            if (StringUtils.isEmpty(endTime)) {
                return ResponseResult.paramError("结束时间不能为空");
            }
            
            // 验证时间格式
            if (!isValidTimeFormat(startTime) || !isValidTimeFormat(endTime)) {
                // Both times must parse with the exact yyyy-MM-dd HH:mm:ss pattern. A value
                // without the seconds part, or with a T between date and time, is rejected.
                return ResponseResult.paramError("时间格式错误，请使用 yyyy-MM-dd HH:mm:ss 格式");
            }

            // The original strings, not parsed values, are passed on. This method does not check
            // that startTime comes before endTime.
            List<Map<String, Object>> statisticsList = qrCodeService.getQrCodeScanStatistics(
                    hospitalId, appcode, startTime, endTime);
            
            return ResponseResult.success(statisticsList);
        } catch (Exception e) {
            log.error("获取活码扫码统计异常: hospitalId={}, appcode={}, startTime={}, endTime={}", 
                    hospitalId, appcode, startTime, endTime, e);
            return ResponseResult.serverError("获取统计数据失败: " + e.getMessage());
        }
    }

    /**
     * 验证时间格式是否正确
     *
     * @param timeStr 时间字符串
     * @return 是否为有效格式
     */
    private boolean isValidTimeFormat(String timeStr) {
        // An empty value is rejected before parsing is attempted.
        if (StringUtils.isEmpty(timeStr)) {
            return false;
        }
        // Any parse failure, usually a DateTimeParseException, is caught and turned into false, so
        // callers see a plain yes or no. The formatter is built anew on each call.
        try {
            // 验证格式：yyyy-MM-dd HH:mm:ss
            LocalDateTime.parse(timeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 验证欢迎语列表
     *
     * @param welcomeMessages 欢迎语列表
     * @return 验证错误信息，如果验证通过返回null
     */
    private String validateWelcomeMessages(List<WelcomeMessageDTO> welcomeMessages) {
        // An absent or empty list counts as valid, which lets callers treat a missing field and an
        // empty one alike.
        if (welcomeMessages == null || welcomeMessages.isEmpty()) {
            return null; // 空欢迎语是允许的
        }
        
        // The count is checked before any message, so six valid messages are still rejected.
        if (welcomeMessages.size() > 5) {
            return "最多只能设置5条欢迎语";
        }
        
        // Stops at the first invalid message. Its one-based position goes into the error, so a bad
        // second message produces an error that names message 2.
        for (int i = 0; i < welcomeMessages.size(); i++) {
            WelcomeMessageDTO message = welcomeMessages.get(i);
            String error = validateSingleWelcomeMessage(message, i + 1);
            if (error != null) {
                return error;
            }
        }
        
        return null;
    }
    
    /**
     * 验证单条欢迎语消息
     *
     * @param message 单条消息
     * @param index   消息序号（从1开始）
     * @return 验证错误信息，如果验证通过返回null
     */
    private String validateSingleWelcomeMessage(WelcomeMessageDTO message, int index) {
        // A null element in the list is reported with the same missing-type error as a message
        // whose msgType is null.
        if (message == null || message.getMsgType() == null) {
            return String.format("第%d条欢迎语消息类型不能为空", index);
        }
        
        // Matching uses String equality, so type names are case-sensitive: "Text" falls to the
        // default branch.
        switch (message.getMsgType()) {
            case "text":
                if (message.getText() == null || message.getText().getContent() == null || 
                    message.getText().getContent().trim().isEmpty()) {
                    return String.format("第%d条文本消息内容不能为空", index);
                }
                // The emptiness test trims, but the length test does not. length() counts UTF-16
                // code units, so 4000 emoji made of surrogate pairs count as 8000.
                if (message.getText().getContent().length() > 4000) {
                    return String.format("第%d条文本消息内容不能超过4000个字符", index);
                }
                break;
                
            case "image":
                // Media-type messages need only a non-blank mediaId. Its format is not checked.
                if (message.getImage() == null || message.getImage().getMediaId() == null || 
                    message.getImage().getMediaId().trim().isEmpty()) {
                    return String.format("第%d条图片消息的媒体ID不能为空", index);
                }
                break;
                
            case "video":
                if (message.getVideo() == null || message.getVideo().getMediaId() == null || 
                    message.getVideo().getMediaId().trim().isEmpty()) {
                    return String.format("第%d条视频消息的媒体ID不能为空", index);
                }
                break;
                
            case "file":
                if (message.getFile() == null || message.getFile().getMediaId() == null || 
                    message.getFile().getMediaId().trim().isEmpty()) {
                    return String.format("第%d条文件消息的媒体ID不能为空", index);
                }
                break;
                
            case "link":
                // A link needs both a non-blank url and a non-blank title. Other link fields are
                // not checked.
                if (message.getLink() == null || message.getLink().getUrl() == null || 
                    message.getLink().getUrl().trim().isEmpty()) {
                    return String.format("第%d条链接消息的URL不能为空", index);
                }
                if (message.getLink().getTitle() == null || message.getLink().getTitle().trim().isEmpty()) {
                    return String.format("第%d条链接消息的标题不能为空", index);
                }
                break;
                
            case "miniprogram":
                // A mini program message needs a non-blank appid and title. The page field, which
                // convertToWelcomeMessageList may fill from pagepath, is not checked.
                if (message.getMiniprogram() == null || message.getMiniprogram().getAppid() == null || 
                    message.getMiniprogram().getAppid().trim().isEmpty()) {
                    return String.format("第%d条小程序消息的AppID不能为空", index);
                }
                if (message.getMiniprogram().getTitle() == null || message.getMiniprogram().getTitle().trim().isEmpty()) {
                    return String.format("第%d条小程序消息的标题不能为空", index);
                }
                break;
                
            default:
                // Any other type string is rejected, and the unsupported value is echoed in the
                // message.
                return String.format("第%d条消息类型不支持: %s", index, message.getMsgType());
        }
        
        return null;
    }
    
    /**
     * 验证媒体文件
     *
     * @param file 媒体文件
     * @param type 媒体类型
     * @return 验证错误信息，如果验证通过返回null
     */
    private String validateMediaFile(MultipartFile file, String type) {
        // isEmpty is true both for a missing file and for a zero-byte upload.
        if (file == null || file.isEmpty()) {
            return "文件不能为空";
        }
        
        String filename = file.getOriginalFilename();
        // The original filename comes from the client, so it may be null or blank.
        if (filename == null || filename.trim().isEmpty()) {
            return "文件名不能为空";
        }
        
        // The extension is the text after the last dot, lowercased, so "Photo.JPG" gives "jpg". A
        // name with no dot gives the whole name, since lastIndexOf returns -1: "readme" gives
        // "readme", which matches no list below.
        String extension = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
        
        // The type string must match exactly one of the three cases. The extension is checked
        // before the size, so an oversized file with a bad extension gets the format error.
        switch (type) {
            case "image":
                if (!Arrays.asList("jpg", "jpeg", "png", "gif").contains(extension)) {
                    return "图片格式不支持，仅支持jpg、jpeg、png、gif";
                }
                // The comparison is strict, so a file of exactly 10485760 bytes is accepted.
                if (file.getSize() > 10 * 1024 * 1024) { // 10MB
                    return "图片文件大小不能超过10MB";
                }
                break;
                
            case "video":
                if (!Arrays.asList("mp4", "avi", "mov").contains(extension)) {
                    return "视频格式不支持，仅支持mp4、avi、mov";
                }
                if (file.getSize() > 100 * 1024 * 1024) { // 100MB
                    return "视频文件大小不能超过100MB";
                }
                break;
                
            case "file":
                if (!Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt").contains(extension)) {
                    return "文件格式不支持";
                }
                if (file.getSize() > 50 * 1024 * 1024) { // 50MB
                    return "文件大小不能超过50MB";
                }
                break;
                
            default:
                return "不支持的媒体类型: " + type;
        }
        
        return null;
    }
    
    /**
     * 将实体转换为DTO
     *
     * @param qrCode 实体对象
     * @return DTO对象
     */
    private QrCodeDTO convertToDto(QrCode qrCode) {
        // Maps entity fields one for one, except that hospitalName is always set to an empty
        // string.
        QrCodeDTO dto = new QrCodeDTO();
        dto.setId(qrCode.getId());
        dto.setName(qrCode.getName());
        dto.setHospitalId(qrCode.getHospitalId());
        dto.setHospitalName("");
        dto.setType(qrCode.getType());
        dto.setDescription(qrCode.getDescription());
        dto.setQrUrl(qrCode.getQrUrl());
        dto.setConfigUrl(qrCode.getConfigUrl());
        dto.setScanCount(qrCode.getScanCount());
        dto.setTodayScans(qrCode.getTodayScans());
        dto.setStatus(qrCode.getStatus());
        if(qrCode.getCreateTime()!=null){
            // Each timestamp is read as local time in the JVM's default zone and turned into epoch
            // milliseconds. The same LocalDateTime therefore gives different numbers on servers in
            // different zones. Null times stay unset.
            dto.setCreateTime(qrCode.getCreateTime().atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        if(qrCode.getUpdateTime()!=null){
            dto.setUpdateTime(qrCode.getUpdateTime().atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        if(qrCode.getLastScanTime()!=null){
            dto.setLastScanTime(qrCode.getLastScanTime().atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        dto.setWechatConfigId(qrCode.getWechatConfigId());
        dto.setQrCodeKey(qrCode.getQrCodeKey());
        return dto;
    }
    
    /**
     * 将DTO转换为实体
     *
     * @param dto DTO对象
     * @return 实体对象
     */
    private QrCode convertToEntity(QrCodeDTO dto) {
        // The inverse of convertToDto. It copies the same fields apart from hospitalName, which
        // the entity does not receive.
        QrCode qrCode = new QrCode();
        qrCode.setId(dto.getId());
        qrCode.setName(dto.getName());
        qrCode.setHospitalId(dto.getHospitalId());
        qrCode.setType(dto.getType());
        qrCode.setDescription(dto.getDescription());
        qrCode.setQrUrl(dto.getQrUrl());
        qrCode.setConfigUrl(dto.getConfigUrl());
        qrCode.setScanCount(dto.getScanCount());
        qrCode.setTodayScans(dto.getTodayScans());
        qrCode.setStatus(dto.getStatus());
        
        if(dto.getCreateTime()!=null){
            // Epoch milliseconds are read back as local time in the default zone. A round trip
            // through convertToDto in the same zone gives the original value truncated to whole
            // milliseconds.
            qrCode.setCreateTime(java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(dto.getCreateTime()), java.time.ZoneId.systemDefault()));
        }
        if(dto.getUpdateTime()!=null){
            qrCode.setUpdateTime(java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(dto.getUpdateTime()), java.time.ZoneId.systemDefault()));
        }
        if(dto.getLastScanTime()!=null){
            qrCode.setLastScanTime(java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(dto.getLastScanTime()), java.time.ZoneId.systemDefault()));
        }
        
        qrCode.setWechatConfigId(dto.getWechatConfigId());
        qrCode.setQrCodeKey(dto.getQrCodeKey());
        return qrCode;
    }
    
    /**
     * 安全转换Object为Long
     *
     * @param obj 要转换的对象
     * @return Long值，转换失败返回null
     */
    private Long convertToLong(Object obj) {
        // Null input gives null, and callers turn that into their own missing-value error.
        if (obj == null) {
            return null;
        }
        try {
            // Checks Long, then Integer, then String, then any other Number. A type outside these,
            // such as Boolean, falls through to return null without logging.
            if (obj instanceof Long) {
                return (Long) obj;
            } else if (obj instanceof Integer) {
                return ((Integer) obj).longValue();
            } else if (obj instanceof String) {
                // Long.valueOf accepts only an optional sign and digits. " 12" and "12.0" throw
                // NumberFormatException, which is logged below and gives null.
                return Long.valueOf((String) obj);
            } else if (obj instanceof Number) {
                // Other Number types are truncated, so a Double of 3.7 becomes 3.
                return ((Number) obj).longValue();
            }
        } catch (Exception e) {
            log.warn("转换为Long失败: {}", obj, e);
        }
        return null;
    }
    
    /**
     * 安全转换Object为Integer
     *
     * @param obj 要转换的对象
     * @return Integer值，转换失败返回null
     */
    private Integer convertToInteger(Object obj) {
        // Mirrors convertToLong, but narrows to int.
        if (obj == null) {
            return null;
        }
        try {
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else if (obj instanceof Long) {
                return ((Long) obj).intValue();
            } else if (obj instanceof String) {
                // Integer.valueOf rejects a numeric string beyond the int range with
                // NumberFormatException, which gives null.
                return Integer.valueOf((String) obj);
            } else if (obj instanceof Number) {
                return ((Number) obj).intValue();
            }
        } catch (Exception e) {
            log.warn("转换为Integer失败: {}", obj, e);
        }
        return null;
    }
    
    /**
     * 安全转换Object为Long列表
     *
     * @param obj 要转换的对象
     * @return Long列表，转换失败返回null
     */
    @SuppressWarnings("unchecked")
    private List<Long> convertToLongList(Object obj) {
        // Null gives null, as convertToLong does, so callers can tell a missing list from an empty
        // one.
        if (obj == null) {
            return null;
        }
        try {
            // Only a List is accepted. A single number like 5, or a string like "1,2", is not a
            // List and gives null.
            if (obj instanceof List) {
                List<Object> objList = (List<Object>) obj;
                List<Long> result = new ArrayList<>();
                for (Object item : objList) {
                    // Each element goes through convertToLong. One null or bad element makes the
                    // whole result null, not a shorter list. An empty input list gives an empty
                    // result.
                    Long longValue = convertToLong(item);
                    if (longValue != null) {
                        result.add(longValue);
                    } else {
                        log.warn("列表中的元素无法转换为Long: {}", item);
                        return null;
                    }
                }
                return result;
            }
        } catch (Exception e) {
            log.warn("转换为Long列表失败: {}", obj, e);
        }
        return null;
    }
    
    /**
     * 将Object转换为WelcomeMessageDTO列表
     *
     * @param obj 要转换的对象
     * @return WelcomeMessageDTO列表，转换失败返回null
     */
    @SuppressWarnings("unchecked")
    private List<WelcomeMessageDTO> convertToWelcomeMessageList(Object obj) {
        // Null gives an empty list, unlike the other converters. Its only caller already handles
        // null before calling it.
        if (obj == null) {
            return new ArrayList<>();
        }
        // The cast is unchecked. If obj is not a List, or an element is not a Map, a
        // ClassCastException is thrown while looping, caught below, and turned into null.
        try {
            // 先将Object转换为Map列表
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) obj;
            
            // 为每个Map中的miniprogram字段设置page字段
            for (Map<String, Object> msgMap : mapList) {
                // The maps belong to the parsed request body and are changed in place. A
                // miniprogram value that is null or not an object is removed before type
                // inference, so a message holding only such a key is later inferred as text.
                if (msgMap != null && msgMap.containsKey("miniprogram")) {
                    Object miniprogramObj = msgMap.get("miniprogram");
                    if (miniprogramObj != null && miniprogramObj instanceof Map) {
                        Map<String, Object> miniprogram = (Map<String, Object>) miniprogramObj;
                        if (miniprogram.containsKey("pagepath")) {
                            // pagepath is renamed to page. When both keys are present, the
                            // pagepath value overwrites page.
                            miniprogram.put("page", miniprogram.get("pagepath"));
                            // 删除原pagepath字段
                            miniprogram.remove("pagepath");
                        }
                    } else {
                        // 如果miniprogram字段值为null或类型不正确，记录日志并跳过
                        log.warn("miniprogram字段值为null或类型不正确: {}", miniprogramObj);
                        // 移除miniprogram字段以避免后续处理问题
                        msgMap.remove("miniprogram");
                    }
                }
                
                // 添加msgType字段的兼容性处理
                if (msgMap != null) {
                    // 如果存在msgtype字段但缺少msgType字段，则将msgtype的值设置给msgType
                    if (!msgMap.containsKey("msgType") && msgMap.containsKey("msgtype")) {
                        // The lowercase msgtype key is copied but not removed. If the DTO does not
                        // declare it, the mapper's ignore-unknown setting skips it.
                        msgMap.put("msgType", msgMap.get("msgtype"));
                    }
                    // 如果既没有msgType也没有msgtype，尝试根据其他字段推断类型
                    if (!msgMap.containsKey("msgType") && !msgMap.containsKey("msgtype")) {
                        // 根据实际存在的字段推断消息类型
                        String inferredMsgType = inferMessageType(msgMap);
                        // inferMessageType returns text when no content key matches, so for a
                        // non-null map this always sets a type.
                        if (inferredMsgType != null) {
                            msgMap.put("msgType", inferredMsgType);
                        }
                    }
                }
            }
            
            // Jackson builds the DTO list from the rewritten maps. A mapping failure throws and is
            // logged below, and the method then returns null.
            return objectMapper.convertValue(mapList, new TypeReference<List<WelcomeMessageDTO>>() {});
        } catch (Exception e) {
            log.warn("转换为WelcomeMessageDTO列表失败: {}", obj, e);
        }
        return null;
    }
    
    /**
     * 根据消息内容推断消息类型
     *
     * @param msgMap 消息映射
     * @return 推断出的消息类型
     */
    private String inferMessageType(Map<String, Object> msgMap) {
        // Decides by key presence alone, in the order text, image, video, file, link, miniprogram,
        // and returns text when none matches.
        if (msgMap == null) {
            return null;
        }

        // 按text、image、video、file、link、miniprogram的顺序检查消息类型字段
        if (msgMap.containsKey("text")) {
            // The first present key wins, even when its value is null, so a message holding both
            // image and link keys is treated as an image.
            return "text";
        } else if (msgMap.containsKey("image")) {
            return "image";
        } else if (msgMap.containsKey("video")) {
            return "video";
        } else if (msgMap.containsKey("file")) {
            return "file";
        } else if (msgMap.containsKey("link")) {
            return "link";
        } else if (msgMap.containsKey("miniprogram")) {
            return "miniprogram";
        }

        // 如果以上都不存在，默认为text类型
        return "text";
    }
}
