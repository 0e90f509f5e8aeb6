/*
 * Keeps each hospital's quick-reply materials: listing with in-memory paging, lookup by id,
 * creation, deletion and status changes, all through ReplyMaterialMapper. Creating an image, link
 * or mini-program material from a file first stores the file through OssService to get its URL. It
 * then uploads the same file to the WeCom media library through WechatWorkApiService, using a
 * token built from the first authorized corp row found for the hospital and the fixed appcode.
 * Entities leave the service as DTOs whose timestamps are epoch milliseconds at a fixed UTC+8
 * offset. Failures inside uploadMaterial come back in a result map with "success" and "message"
 * keys.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.ReplyMaterialDTO;
import com.tormeria.scrm.domain.entity.ReplyMaterial;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.ReplyMaterialMapper;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.service.OssService;
import com.tormeria.scrm.service.ReplyMaterialService;
import com.tormeria.scrm.service.WechatWorkApiService;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ReplyMaterialServiceImpl implements ReplyMaterialService {

    private static final Logger log = LoggerFactory.getLogger(ReplyMaterialServiceImpl.class);

    /**
     * Does all material persistence: filtered selects, single-row lookup, insert, delete and
     * status update.
     */
    @Autowired
    private ReplyMaterialMapper materialMapper;

    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    /**
     * Maps a hospital and appcode to authorized corp rows whose corpId and permanent code produce
     * the WeCom access token.
     */
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    /**
     * Stores uploaded files and answers with a map read for the "success", "message", "fileUrl"
     * and "ossPath" keys.
     */
    @Autowired
    private OssService ossService;

    @Override
    public PageResponse<ReplyMaterialDTO> getMaterialList(String hospitalId, String type, Integer pageIndex, Integer pageSize, String keyword) {
        ReplyMaterial material = new ReplyMaterial();
        material.setHospitalId(hospitalId);
        material.setType(type);
        
        // 如果提供了关键词，使用name字段作为搜索条件
        if (keyword != null && !keyword.isEmpty()) {
            // The keyword only fills the name field of the probe entity, so whether matching is
            // exact or partial is decided by the mapper's query.
            material.setName(keyword);
        }
        
        // 获取所有符合条件的素材
        List<ReplyMaterial> materials = materialMapper.selectList(material);
        // Counted before slicing so the response reports all matches, not just this page.
        int total = materials.size();
        
        // 计算分页
        int startIndex = (pageIndex - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, total);
        
        // 如果起始索引大于等于总数，返回空列表
        List<ReplyMaterial> pageData = (total > 0 && startIndex < total) 
                ? materials.subList(startIndex, endIndex) 
                : new ArrayList<>();
        
        // 转换为DTO
        List<ReplyMaterialDTO> materialDTOs = pageData.stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
        
        return PageResponse.success(materialDTOs, total, pageIndex, pageSize);
    }

    @Override
    public ReplyMaterialDTO getMaterialById(Long id) {
        // Null here is passed straight to the caller rather than raised as an error.
        ReplyMaterial material = materialMapper.selectById(id);
        if (material == null) {
            return null;
        }
        return convertToDto(material);
    }

    @Override
    @Transactional
    public Map<String, Object> uploadMaterial(MultipartFile file, String type, String name,
                                             String hospitalId,
                                             String title, String description, String url,
                                             String appid, String pagepath) {
        Map<String, Object> result = new HashMap<>();
        ReplyMaterial material = new ReplyMaterial();
        material.setHospitalId(hospitalId);
        // appcode 使用静态值
        material.setAppcode("hos_scrm");
        material.setName(name);
        material.setType(type);
        material.setTitle(title);
        material.setDescription(description);
        material.setAppid(appid);
        material.setPagepath(pagepath);
        // Status 1 means enabled and can later be changed through updateMaterialStatus.
        material.setStatus(1); // 默认启用
        material.setCreateTime(LocalDateTime.now());
        material.setUpdateTime(LocalDateTime.now());
        
        if ("text".equals(type)) {
            material.setContent(description);
        } else if ("image".equals(type) || "link".equals(type) || "miniprogram".equals(type)) {
            // 处理URL或上传的文件
            if (url != null && !url.isEmpty()) {
                material.setUrl(url);
            } else if (file != null && !file.isEmpty()) {
                try {
                    // 保存文件到OSS并获取URL
                    String fileUrl = saveFile(file, hospitalId, type);
                    material.setUrl(fileUrl);
                    
                    // 上传到企业微信媒体库获取mediaId
                    String mediaId = uploadToWechatWork(file, type, hospitalId);
                    if (StringUtils.hasText(mediaId)) {
                        material.setMediaId(mediaId);
                        log.info("文件已上传到企业微信媒体库: fileName={}, mediaId={}", file.getOriginalFilename(), mediaId);
                    } else {
                        // 如果上传失败，使用临时ID
                        log.warn("上传到企业微信媒体库失败，使用临时mediaId: fileName={}", file.getOriginalFilename());
                        // The random UUID suffix keeps each fallback mediaId non-empty and
                        // distinct, so the row can still be saved.
                        material.setMediaId("temp_media_id_" + UUID.randomUUID().toString());
                    }
                } catch (IOException e) {
                    log.error("文件保存失败: {}", e.getMessage());
                    result.put("success", false);
                    result.put("message", "文件保存失败: " + e.getMessage());
                    return result;
                }
            } else {
                result.put("success", false);
                result.put("message", "未提供有效的URL或文件");
                return result;
            }
        } else {
            result.put("success", false);
            result.put("message", "不支持的素材类型: " + type);
            return result;
        }
        
        // Only reached by the text branch and by the successful URL or file branches; a row count
        // above zero is treated as saved.
        int rows = materialMapper.insert(material);
        
        if (rows > 0) {
            result.put("success", true);
            result.put("message", "上传成功");
            result.put("material", convertToDto(material));
        } else {
            result.put("success", false);
            result.put("message", "保存失败");
        }
        
        return result;
    }

    @Override
    @Transactional
    public boolean deleteMaterial(Long id) {
        // Returns false when no row had this id.
        int rows = materialMapper.deleteById(id);
        return rows > 0;
    }

    @Override
    @Transactional
    public boolean updateMaterialStatus(Long id, Integer status) {
        // The status value is passed to the mapper as given.
        int rows = materialMapper.updateStatus(id, status);
        return rows > 0;
    }

    /**
     * 保存文件到OSS并返回访问URL
     * @param file 上传的文件
     * @param hospitalId 医院ID
     * @param type 素材类型
     * @return 文件访问URL
     */
    private String saveFile(MultipartFile file, String hospitalId, String type) throws IOException {
        try {
            // 使用OssService上传文件
            Map<String, Object> ossResult = ossService.uploadFile(file, "reply_materials/" + type);
            
            // A missing "success" key fails on unboxing with NullPointerException, which the catch
            // below also turns into IOException.
            if (!(Boolean) ossResult.get("success")) {
                String errorMsg = (String) ossResult.get("message");
                log.error("素材文件上传OSS失败: fileName={}, error={}", file.getOriginalFilename(), errorMsg);
                throw new IOException("文件上传OSS失败: " + errorMsg);
            }
            
            String fileUrl = (String) ossResult.get("fileUrl");
            String ossPath = (String) ossResult.get("ossPath");
            
            log.info("素材文件上传OSS成功: fileName={}, ossPath={}, fileUrl={}", file.getOriginalFilename(), ossPath, fileUrl);
            
            // 返回OSS中的文件URL
            return fileUrl;
            
        } catch (Exception e) {
            log.error("保存素材文件异常: fileName={}", file.getOriginalFilename(), e);
            throw new IOException("保存文件失败: " + e.getMessage());
        }
    }

    /**
     * 上传文件到企业微信媒体库
     * @param file 要上传的文件
     * @param type 素材类型
     * @param hospitalId 医院ID
     * @return 企业微信mediaId，失败返回null
     */
    private String uploadToWechatWork(MultipartFile file, String type, String hospitalId) {
        try {
            // 根据医院ID获取对应的企业微信配置
            String accessToken = getAccessTokenForHospital(hospitalId);
            if (StringUtils.isEmpty(accessToken)) {
                log.error("获取企业微信访问令牌失败: hospitalId={}", hospitalId);
                return null;
            }

            // 转换文件类型为企业微信支持的类型
            String wechatMediaType = convertToWechatMediaType(type, file);

            // 调用企业微信上传接口
            Map<String, Object> uploadResult = wechatWorkApiService.uploadMedia(accessToken, wechatMediaType, file);
            
            // String.valueOf lets both a numeric 0 and the string "0" count as success; a null map
            // falls to the else branch with a fixed fallback message.
            if (uploadResult != null && "0".equals(String.valueOf(uploadResult.get("errcode")))) {
                String mediaId = (String) uploadResult.get("media_id");
                log.info("企业微信媒体文件上传成功: fileName={}, mediaId={}, type={}", 
                    file.getOriginalFilename(), mediaId, wechatMediaType);
                return mediaId;
            } else {
                String errorMsg = uploadResult != null ? (String) uploadResult.get("errmsg") : "未知错误";
                log.error("企业微信媒体文件上传失败: fileName={}, error={}", file.getOriginalFilename(), errorMsg);
                return null;
            }
            
        } catch (Exception e) {
            log.error("上传文件到企业微信失败: fileName={}", file.getOriginalFilename(), e);
            return null;
        }
    }

    /**
     * 根据医院ID获取企业微信访问令牌
     * @param hospitalId 医院ID
     * @return 访问令牌，失败返回null
     */
    private String getAccessTokenForHospital(String hospitalId) {
        // If several corp rows match, only the first is used. A missing row, a null token or any
        // exception all give null.
        try {
            // 根据医院ID查找对应的企业微信授权企业信息
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, "hos_scrm");
            if(suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.error("未找到企业微信配置: hospitalId={}", hospitalId);
                return null;
            }
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            // 获取访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), 
                suiteAuthorizedCorp.getPermanentCode());
            
            if (accessToken == null) {
                log.error("获取企业微信访问令牌失败: hospitalId={}, corpId={}", hospitalId, suiteAuthorizedCorp.getCorpId());
                return null;
            }
            
            log.debug("获取企业微信访问令牌成功: hospitalId={}", hospitalId);
            return accessToken;
            
        } catch (Exception e) {
            log.error("获取企业微信访问令牌失败: hospitalId={}", hospitalId, e);
            return null;
        }
    }

    /**
     * 转换素材类型到企业微信支持的类型
     * @param materialType 我们系统的素材类型
     * @param file 文件，用于进一步判断
     * @return 企业微信媒体文件类型
     */
    private String convertToWechatMediaType(String materialType, MultipartFile file) {
        // Explicit types map to themselves; anything else is inferred from the MIME prefix, then
        // from the file extension. uploadMaterial only calls this for image, link and miniprogram,
        // so link and miniprogram always go through inference.
        String fileName = file.getOriginalFilename();
        String contentType = file.getContentType();
        
        // 根据我们的类型映射到企业微信类型
        switch (materialType) {
            case "image":
                return "image";
            case "voice":
                return "voice";
            case "video":
                return "video";
            case "file":
                return "file";
            default:
                // 根据文件扩展名或MIME类型判断
                if (contentType != null) {
                    if (contentType.startsWith("image/")) {
                        return "image";
                    } else if (contentType.startsWith("audio/")) {
                        return "voice";
                    } else if (contentType.startsWith("video/")) {
                        return "video";
                    }
                }
                
                // 根据文件扩展名判断
                if (fileName != null) {
                    // With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name, so
                    // "README" becomes "readme" and maps to "file". "report.PDF" yields "pdf",
                    // also "file".
                    String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                    switch (extension) {
                        case "jpg":
                        case "jpeg":
                        case "png":
                        case "gif":
                            return "image";
                        case "mp3":
                        case "wav":
                        case "amr":
                            return "voice";
                        case "mp4":
                        case "avi":
                        case "mov":
                            return "video";
                        default:
                            return "file"; // 默认作为文件处理
                    }
                }
                
                return "file"; // 默认作为文件处理
        }
    }

    /**
     * copyProperties copies same-named properties whose types are assignable, so the LocalDateTime
     * fields are left for the explicit conversions below, which set them as numbers.
     */
    private ReplyMaterialDTO convertToDto(ReplyMaterial material) {
        ReplyMaterialDTO dto = new ReplyMaterialDTO();
        BeanUtils.copyProperties(material, dto);
        // 转换日期为时间戳
        if (material.getCreateTime() != null) {
            // The stored local time is read as UTC+8, so a wall-clock reading of 08:00 becomes the
            // millisecond value of 00:00 UTC on that day.
            dto.setCreateTime(material.getCreateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (material.getUpdateTime() != null) {
            dto.setUpdateTime(material.getUpdateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        return dto;
    }
}
