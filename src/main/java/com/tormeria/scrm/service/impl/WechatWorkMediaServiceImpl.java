/*
 * Uploads images, videos and files to WeCom, records each upload in a database row keyed by
 * hospital, app, type and content MD5, and keeps the returned media_id usable for three days minus
 * an hour. Content comes either from a multipart file, which is also stored in OSS, or from a
 * downloaded URL. Both paths get the corp's access token through the authorized-corp record before
 * calling the WeCom API. Redis holds entries under "media_id:" plus a media_id, and
 * getValidMediaId reads these before falling back to the database and renewing stale rows. An
 * hourly job re-uploads rows nearing expiry, then runs every QR code returned for each affected
 * hospital and app through the same check, rewriting media ids inside their welcome-message JSON.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.WelcomeMessageDTO;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.WechatWorkMedia;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.mapper.WechatWorkMediaMapper;
import com.tormeria.scrm.service.OssService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkMediaService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 企业微信媒体资源服务实现类
 * 
 */
@Service
public class WechatWorkMediaServiceImpl implements WechatWorkMediaService {
    
    private static final Logger log = LoggerFactory.getLogger(WechatWorkMediaServiceImpl.class);
    
    @Autowired
    private WechatWorkMediaMapper wechatWorkMediaMapper;
    
    @Autowired
    private WechatWorkApiService wechatWorkApiService;
    
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;
    
    @Autowired
    private QrCodeMapper qrCodeMapper;
    
    /**
     * Values are media_id strings stored under "media_id:" plus a media_id. After a renewal the
     * old id's key points to the new id, so lookups with an outdated id still resolve while that
     * entry lives.
     */
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    
    @Autowired
    private OssService ossService;
    
    /**
     * Shared Jackson mapper with default settings, used only to read and write welcome-message
     * JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Always uploads: an existing row for the same mediaKey is not reused but overwritten, so
     * uploading the same file twice gets a fresh media_id. The file goes to OSS first and then to
     * WeCom. The OSS object is deleted when the corp config, token or WeCom step fails. The Redis
     * key is the new media_id itself. Returns success plus either message, or media_id,
     * cached=false, ossPath and fileUrl; exceptions are caught and reported as success=false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> uploadAndCacheMedia(MultipartFile file, String type, 
                                                 String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始上传媒体文件: fileName={}, type={}, size={}, hospitalId={}, appcode={}", 
                    file.getOriginalFilename(), type, file.getSize(), hospitalId, appcode);
            
            // 1. 计算文件MD5
            byte[] fileBytes = file.getBytes();
            // The hex MD5 of the whole content makes the key depend on bytes rather than on the
            // file name, so renamed copies of one file share a row.
            String fileMd5 = calculateMD5(fileBytes);
            // Example: hospital "h1", app "a1" and type "image" give "h1_a1_image_" followed by
            // the 32 hex digits.
            String mediaKey = generateMediaKey(hospitalId, appcode, type, fileMd5);
            
            // 2. 查询是否已存在该媒体资源记录
            WechatWorkMedia existingMedia = wechatWorkMediaMapper.selectByMediaKey(mediaKey);
            
            // 3. 上传到OSS
            Map<String, Object> ossResult = ossService.uploadFile(file, "wechat_media/" + type);
            // Checked before any WeCom work, so a WeCom upload only happens once a copy is stored
            // in OSS.
            if (!(Boolean) ossResult.get("success")) {
                result.put("success", false);
                result.put("message", "文件上传OSS失败: " + ossResult.get("message"));
                return result;
            }
            
            // ossPath is saved as filePath, which lets renewMediaId re-fetch the file when the row
            // has no source URL.
            String ossPath = (String) ossResult.get("ossPath");
            String fileUrl = (String) ossResult.get("fileUrl");
            
            // 4. 获取企业微信配置并上传到企业微信
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                // 删除OSS文件
                ossService.deleteFile(ossPath);
                return result;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(),
                suiteAuthorizedCorp.getPermanentCode()
            );
            
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                // 删除OSS文件
                ossService.deleteFile(ossPath);
                return result;
            }
            
            Map<String, Object> uploadResult = wechatWorkApiService.uploadMedia(
                accessToken, type, file
            );
            
            // errcode is compared as a string, so a numeric 0 and a string "0" both count as
            // success. A missing errcode becomes "null" and fails.
            if (uploadResult == null || !"0".equals(String.valueOf(uploadResult.get("errcode")))) {
                result.put("success", false);
                result.put("message", "上传到企业微信失败: " + 
                          (uploadResult != null ? uploadResult.get("errmsg") : "API调用失败"));
                // 删除OSS文件
                ossService.deleteFile(ossPath);
                return result;
            }
            
            String mediaId = (String) uploadResult.get("media_id");
            
            // 5. 保存或更新数据库记录
            WechatWorkMedia media = new WechatWorkMedia();
            media.setHospitalId(hospitalId);
            media.setAppcode(appcode);
            media.setMediaKey(mediaKey);
            media.setMediaId(mediaId);
            media.setMediaType(type);
            media.setOriginalFileName(file.getOriginalFilename());
            media.setFileSize(file.getSize());
            media.setFilePath(ossPath); // 使用OSS路径
            media.setFileMd5(fileMd5);
            media.setMediaCreateTime(LocalDateTime.now());
            // Example: a row uploaded at 10:00 expires at 09:00 three days later, 71 hours on.
            media.setMediaExpireTime(LocalDateTime.now().plusDays(3).minusHours(1)); // 提前1小时过期
            media.setStatus(1);
            media.setRetryCount(0);
            media.setLastUploadTime(LocalDateTime.now());
            media.setCreateTime(LocalDateTime.now());
            media.setUpdateTime(LocalDateTime.now());
            
            // Reusing the existing id turns a repeat upload of identical content into an update,
            // keeping one row per mediaKey.
            if (existingMedia != null) {
                media.setId(existingMedia.getId());
                wechatWorkMediaMapper.updateWechatWorkMedia(media);
            } else {
                wechatWorkMediaMapper.insertWechatWorkMedia(media);
            }
            
            // 6. 更新Redis缓存
            cacheMediaId(mediaId, mediaId, media.getMediaExpireTime());
            
            result.put("success", true);
            result.put("media_id", mediaId);
            result.put("cached", false);
            result.put("ossPath", ossPath);
            result.put("fileUrl", fileUrl);
            
            log.info("媒体文件上传成功: mediaKey={}, mediaId={}, ossPath={}", mediaKey, mediaId, ossPath);
            
        } catch (Exception e) {
            log.error("上传媒体文件异常: fileName={}", file.getOriginalFilename(), e);
            result.put("success", false);
            result.put("message", "上传异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Unlike the multipart path, this returns cached=true without contacting WeCom when a row
     * exists and is not expiring soon. Nothing goes to OSS. The URL is saved as sourceUrl, which
     * renewMediaId prefers when re-uploading. Download errors, such as a non-http protocol, throw
     * and end in the catch as success=false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> uploadMediaFromUrl(String imageUrl, String type, 
                                                 String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始从URL上传媒体文件: url={}, type={}, hospitalId={}, appcode={}", 
                    imageUrl, type, hospitalId, appcode);
            
            // 1. 下载文件数据
            byte[] fileBytes = downloadFromUrl(imageUrl);
            // An empty body is treated like a failed download, so a zero-byte file never reaches
            // WeCom.
            if (fileBytes == null || fileBytes.length == 0) {
                result.put("success", false);
                result.put("message", "下载网络文件失败");
                return result;
            }
            
            // 2. 计算文件MD5
            String fileMd5 = calculateMD5(fileBytes);
            String mediaKey = generateMediaKey(hospitalId, appcode, type, fileMd5);
            
            // 3. 检查缓存中是否已存在有效的media_id
            WechatWorkMedia existingMedia = wechatWorkMediaMapper.selectByMediaKey(mediaKey);
            // A row that exists but is expiring soon falls through and is re-uploaded; its id is
            // reused below, so the row is updated rather than duplicated.
            if (existingMedia != null && !existingMedia.isExpiringSoon()) {
                log.info("使用缓存的media_id: mediaKey={}, mediaId={}", mediaKey, existingMedia.getMediaId());
                result.put("success", true);
                result.put("media_id", existingMedia.getMediaId());
                result.put("cached", true);
                return result;
            }
            
            // 4. 获取企业微信配置
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(),
                suiteAuthorizedCorp.getPermanentCode()
            );
            
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }
            
            // 5. 上传到企业微信
            String fileName = extractFileNameFromUrl(imageUrl);
            Map<String, Object> uploadResult = wechatWorkApiService.uploadMedia(
                accessToken, type, fileBytes, fileName
            );
            
            if (uploadResult == null || !"0".equals(String.valueOf(uploadResult.get("errcode")))) {
                result.put("success", false);
                result.put("message", "上传到企业微信失败: " + 
                          (uploadResult != null ? uploadResult.get("errmsg") : "API调用失败"));
                return result;
            }
            
            String mediaId = (String) uploadResult.get("media_id");
            
            // 6. 保存或更新数据库记录
            WechatWorkMedia media = new WechatWorkMedia();
            media.setHospitalId(hospitalId);
            media.setAppcode(appcode);
            media.setMediaKey(mediaKey);
            media.setMediaId(mediaId);
            media.setMediaType(type);
            media.setOriginalFileName(fileName);
            media.setFileSize((long) fileBytes.length);
            media.setSourceUrl(imageUrl);
            media.setFileMd5(fileMd5);
            media.setMediaCreateTime(LocalDateTime.now());
            media.setMediaExpireTime(LocalDateTime.now().plusDays(3).minusHours(1));
            media.setStatus(1);
            media.setRetryCount(0);
            media.setLastUploadTime(LocalDateTime.now());
            media.setCreateTime(LocalDateTime.now());
            media.setUpdateTime(LocalDateTime.now());
            
            if (existingMedia != null) {
                media.setId(existingMedia.getId());
                wechatWorkMediaMapper.updateWechatWorkMedia(media);
            } else {
                wechatWorkMediaMapper.insertWechatWorkMedia(media);
            }
            
            // 7. 更新Redis缓存
            cacheMediaId(mediaId, mediaId, media.getMediaExpireTime());
            
            result.put("success", true);
            result.put("media_id", mediaId);
            result.put("cached", false);
            
            log.info("从URL上传媒体文件成功: url={}, mediaKey={}, mediaId={}", imageUrl, mediaKey, mediaId);
            
        } catch (Exception e) {
            log.error("从URL上传媒体文件异常: url={}", imageUrl, e);
            result.put("success", false);
            result.put("message", "上传异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Resolves a possibly outdated media_id to one usable now. It checks Redis first, then the
     * database row with that exact media_id, renewing the row if it is expired or expiring soon
     * and otherwise re-caching and returning it. hospitalId and appcode are not read, because the
     * row carries its own. Returns null when no row exists, renewal fails or an exception occurs;
     * processWelcomeMessage then keeps the old id.
     */
    @Override
    public String getValidMediaId(String mediaId, String hospitalId, String appcode) {
        try {
            // 1. 先查Redis缓存
            String cachedMediaId = redisTemplate.opsForValue().get("media_id:" + mediaId);
            // A hit here also covers ids replaced by renewMediaId, whose old key maps to the new
            // id.
            if (StringUtils.isNotEmpty(cachedMediaId)) {
                return cachedMediaId;
            }
            
            // 2. 查数据库
            WechatWorkMedia media = wechatWorkMediaMapper.selectByMediaId(mediaId);
            if (media == null) {
                log.warn("未找到媒体资源: mediaId={}", mediaId);
                return null;
            }
            
            // 3. 检查是否过期
            if (media.isExpired()) {
                log.info("media_id已过期，准备重新上传: mediaId={}", mediaId);
                return renewMediaId(media);
            }
            
            // 4. 检查是否即将过期
            if (media.isExpiringSoon()) {
                log.info("media_id即将过期，提前续期: mediaId={}", mediaId);
                return renewMediaId(media);
            }
            
            // 5. 更新Redis缓存并返回
            cacheMediaId(mediaId, media.getMediaId(), media.getMediaExpireTime());
            return media.getMediaId();
            
        } catch (Exception e) {
            log.error("获取有效media_id异常: mediaId={}", mediaId, e);
            return null;
        }
    }
    
    /**
     * Loads this hospital's and app's QR codes in one page of size Integer.MAX_VALUE from offset 0
     * and runs validateAndFixQrCodeMedia on each. A failure on one QR code is reported in that
     * call's result map and does not stop the loop. Only an exception from the query or the loop
     * itself ends the run, and it is just logged.
     */
    @Override
    public void preloadAllMediaResources(String hospitalId, String appcode) {
        try {
            log.info("开始预加载媒体资源: hospitalId={}, appcode={}", hospitalId, appcode);
            
            // 1. 获取所有活码
            QrCode queryQrCode = new QrCode();
            queryQrCode.setHospitalId(hospitalId);
            queryQrCode.setAppcode(appcode);
            List<QrCode> qrCodes = qrCodeMapper.selectQrCodeList(queryQrCode, null, 0, Integer.MAX_VALUE);
            
            // 2. 遍历活码，检查和修复媒体资源
            for (QrCode qrCode : qrCodes) {
                validateAndFixQrCodeMedia(qrCode.getId());
            }
            
            log.info("媒体资源预加载完成: hospitalId={}, appcode={}, qrCodeCount={}", 
                    hospitalId, appcode, qrCodes.size());
            
        } catch (Exception e) {
            log.error("预加载媒体资源异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
        }
    }
    
    /**
     * selectExpiringMedia gets a cutoff of now plus two hours. The selected rows are renewed one
     * at a time, and each failure is logged without stopping the rest.
     */
    @Override
    @Scheduled(fixedRate = 3600000) // 每小时执行一次
    public void renewExpiringMediaIds() {
        try {
            log.info("开始续期即将过期的media_id");
            
            // 查询即将过期的媒体资源（2小时内过期）
            List<WechatWorkMedia> expiringMedias = wechatWorkMediaMapper
                    .selectExpiringMedia(LocalDateTime.now().plusHours(2));
            
            // Holds hospitalId and appcode pairs, and the set drops duplicates. Example: renewed
            // rows from (h1,a1), (h1,a1) and (h2,a1) lead to two preload runs, in first-seen
            // order.
            Set<List<String>> renewedApps = new LinkedHashSet<>();
            for (WechatWorkMedia media : expiringMedias) {
                try {
                    if (renewMediaId(media) != null) {
                        renewedApps.add(Arrays.asList(media.getHospitalId(), media.getAppcode()));
                    }
                } catch (Exception e) {
                    log.error("续期media_id失败: mediaKey={}", media.getMediaKey(), e);
                }
            }
            
            // 将续期后的media_id更新到这些医院和应用的活码欢迎语中
            for (List<String> app : renewedApps) {
                // Runs after all renewals, so welcome messages still holding old ids resolve to
                // the new ones through the Redis entries renewMediaId wrote.
                preloadAllMediaResources(app.get(0), app.get(1));
            }
            
            // The count is of rows selected, including those whose renewal failed.
            log.info("续期任务完成: 处理数量={}", expiringMedias.size());
            
        } catch (Exception e) {
            log.error("续期定时任务异常", e);
        }
    }
    
    /**
     * Parses the QR code's welcome-message JSON into a list and passes each message through
     * processWelcomeMessage. It writes the JSON back only if at least one message changed. Returns
     * success with updated true or false. A missing QR code or any exception, including malformed
     * JSON, gives success=false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> validateAndFixQrCodeMedia(Long qrCodeId) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 查询活码信息
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode == null) {
                result.put("success", false);
                result.put("message", "活码不存在");
                return result;
            }
            
            // 2. 解析欢迎语消息JSON
            if (StringUtils.isEmpty(qrCode.getWelcomeMessagesJson())) {
                result.put("success", true);
                result.put("message", "无需处理，活码未配置多媒体欢迎语");
                return result;
            }
            
            List<WelcomeMessageDTO> welcomeMessages = objectMapper.readValue(
                qrCode.getWelcomeMessagesJson(), 
                new TypeReference<List<WelcomeMessageDTO>>() {}
            );
            
            boolean needUpdate = false;
            List<WelcomeMessageDTO> updatedMessages = new ArrayList<>();
            
            // 3. 检查和修复每个媒体资源
            for (WelcomeMessageDTO message : welcomeMessages) {
                // Serialized before processing because processWelcomeMessage edits the message in
                // place and returns the same object, so comparing the two objects would never show
                // a change.
                String originalJson = objectMapper.writeValueAsString(message);
                WelcomeMessageDTO updatedMessage = processWelcomeMessage(message, 
                    qrCode.getHospitalId(), qrCode.getAppcode());
                
                updatedMessages.add(updatedMessage);
                
                // 检查是否有修改
                if (!originalJson.equals(objectMapper.writeValueAsString(updatedMessage))) {
                    needUpdate = true;
                }
            }
            
            // 4. 如果有更新，保存到数据库
            if (needUpdate) {
                String updatedJson = objectMapper.writeValueAsString(updatedMessages);
                // A fresh QrCode carrying only the id, the new JSON and the update time.
                QrCode updateQrCode = new QrCode();
                updateQrCode.setId(qrCodeId);
                updateQrCode.setWelcomeMessagesJson(updatedJson);
                updateQrCode.setUpdateTime(LocalDateTime.now());
                
                qrCodeMapper.updateQrCode(updateQrCode);
                
                log.info("活码媒体资源修复完成: qrCodeId={}", qrCodeId);
            }
            
            result.put("success", true);
            result.put("updated", needUpdate);
            result.put("message", needUpdate ? "媒体资源已修复" : "媒体资源正常");
            
        } catch (Exception e) {
            log.error("验证修复活码媒体资源异常: qrCodeId={}", qrCodeId, e);
            result.put("success", false);
            result.put("message", "处理异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 计算MD5
     */
    private String calculateMD5(byte[] data) throws Exception {
        // Each of the 16 digest bytes is written as two lowercase hex digits, for example 0x0a as
        // "0a" and -1 as "ff", giving a 32-character string.
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
    /**
     * 生成媒体资源唯一标识
     */
    private String generateMediaKey(String hospitalId, String appcode, String type, String md5) {
        // A null part appears as the text "null" in the key.
        return String.format("%s_%s_%s_%s", hospitalId, appcode, type, md5);
    }
    
    /**
     * 获取企业微信配置
     */
    private SuiteAuthorizedCorp getSuiteAuthorizedCorp(String hospitalId, String appcode) {
        // When several authorization records match, the first in mapper order is used. If none
        // match, the result is null, which callers turn into a "未找到企业微信配置" failure or a logged
        // renewal failure.
        List<SuiteAuthorizedCorp> corps = suiteAuthorizedCorpMapper
                .selectByHospitalIdAndAppcode(hospitalId, appcode);
        return (corps != null && !corps.isEmpty()) ? corps.get(0) : null;
    }
    
    /**
     * 缓存media_id
     */
    private void cacheMediaId(String mediaKey, String mediaId, LocalDateTime mediaExpireTime) {
        // 缓存到Redis，有效期2.5天，且不晚于素材即将过期（过期前2小时）的时刻，之后再查时走续期
        long seconds = Duration.between(LocalDateTime.now(), mediaExpireTime.minusHours(2)).getSeconds();
        // Worked example: right after an upload the expiry is 71 hours away, so seconds is 69
        // hours = 248400 and the TTL becomes the 216000 cap. A row with 10 hours left uses 8 hours
        // = 28800 instead. The key suffix is the first argument, which every caller passes as a
        // media_id.
        redisTemplate.opsForValue().set("media_id:" + mediaKey, mediaId, 
                Math.min(216000, seconds), TimeUnit.SECONDS); // 2.5天 = 216000秒
    }
    
    /**
     * 续期media_id
     */
    private String renewMediaId(WechatWorkMedia media) {
        try {
            log.info("开始续期media_id: mediaKey={}, mediaType={}", media.getMediaKey(), media.getMediaType());
            
            // 获取企业微信配置
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(
                media.getHospitalId(), media.getAppcode());
            if (suiteAuthorizedCorp == null) {
                log.error("续期失败，未找到企业微信配置: mediaKey={}", media.getMediaKey());
                return null;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), 
                suiteAuthorizedCorp.getPermanentCode()
            );
            
            if (StringUtils.isEmpty(accessToken)) {
                log.error("续期失败，获取访问令牌失败: mediaKey={}", media.getMediaKey());
                return null;
            }
            
            // Stays null when a download returns no bytes, and the result check below then counts
            // it as a failed upload.
            Map<String, Object> uploadResult = null;
            
            // 如果有原始URL，重新从URL上传
            if (StringUtils.isNotEmpty(media.getSourceUrl())) {
                log.info("从URL重新上传: mediaKey={}, sourceUrl={}", media.getMediaKey(), media.getSourceUrl());
                
                byte[] fileBytes = downloadFromUrl(media.getSourceUrl());
                if (fileBytes != null && fileBytes.length > 0) {
                    String fileName = extractFileNameFromUrl(media.getSourceUrl());
                    uploadResult = wechatWorkApiService.uploadMedia(
                        accessToken, media.getMediaType(), fileBytes, fileName
                    );
                }
            } 
            // 如果有OSS路径，从OSS下载再上传
            else if (StringUtils.isNotEmpty(media.getFilePath())) {
                log.info("从OSS重新上传: mediaKey={}, filePath={}", media.getMediaKey(), media.getFilePath());
                
                try {
                    // 检查OSS文件是否存在
                    if (!ossService.fileExists(media.getFilePath())) {
                        log.warn("OSS文件不存在，无法续期: mediaKey={}, filePath={}", 
                                media.getMediaKey(), media.getFilePath());
                        return null;
                    }
                    
                    // 获取文件访问URL（预签名URL）
                    String downloadUrl = ossService.generatePresignedUrl(media.getFilePath(), 10);
                    
                    if (StringUtils.isNotEmpty(downloadUrl)) {
                        // 从URL下载文件数据
                        byte[] fileBytes = downloadFromUrl(downloadUrl);
                        if (fileBytes != null && fileBytes.length > 0) {
                            // Uses the stored original file name rather than one taken from the
                            // presigned URL.
                            uploadResult = wechatWorkApiService.uploadMedia(
                                accessToken, 
                                media.getMediaType(), 
                                fileBytes, 
                                media.getOriginalFileName()
                            );
                        }
                    }
                } catch (Exception e) {
                    log.error("从OSS下载文件失败: mediaKey={}, filePath={}", 
                            media.getMediaKey(), media.getFilePath(), e);
                    return null;
                }
            } else {
                log.error("无法续期media_id，缺少原始文件信息: mediaKey={}", media.getMediaKey());
                return null;
            }
            
            // 处理上传结果
            if (uploadResult != null && "0".equals(String.valueOf(uploadResult.get("errcode")))) {
                String newMediaId = (String) uploadResult.get("media_id");
                
                // 更新数据库记录
                String oldMediaId = media.getMediaId();
                media.setMediaId(newMediaId);
                media.setMediaCreateTime(LocalDateTime.now());
                media.setMediaExpireTime(LocalDateTime.now().plusDays(3).minusHours(1));
                media.setStatus(1);
                media.setRetryCount(0);
                media.setLastUploadTime(LocalDateTime.now());
                media.setUpdateTime(LocalDateTime.now());
                
                wechatWorkMediaMapper.updateWechatWorkMedia(media);
                
                // 更新缓存
                cacheMediaId(oldMediaId, newMediaId, media.getMediaExpireTime());
                
                log.info("续期media_id成功: mediaKey={}, newMediaId={}", media.getMediaKey(), newMediaId);
                return newMediaId;
            } else {
                String errorMsg = (uploadResult != null) ? 
                    (String) uploadResult.get("errmsg") : "上传失败";
                log.error("续期media_id失败: mediaKey={}, error={}", media.getMediaKey(), errorMsg);
                
                // 更新重试次数
                media.setRetryCount(media.getRetryCount() + 1);
                media.setUpdateTime(LocalDateTime.now());
                
                // 如果重试次数过多，标记为禁用
                if (media.getRetryCount() >= 3) {
                    media.setStatus(0);
                }
                
                wechatWorkMediaMapper.updateWechatWorkMedia(media);
                return null;
            }
            
        } catch (Exception e) {
            log.error("续期media_id异常: mediaKey={}", media.getMediaKey(), e);
            
            // 更新重试次数
            try {
                media.setRetryCount(media.getRetryCount() + 1);
                media.setUpdateTime(LocalDateTime.now());
                if (media.getRetryCount() >= 3) {
                    media.setStatus(0);
                }
                wechatWorkMediaMapper.updateWechatWorkMedia(media);
            } catch (Exception updateException) {
                log.error("更新重试次数失败: mediaKey={}", media.getMediaKey(), updateException);
            }
            
            return null;
        }
    }
    
    /**
     * 从URL下载文件
     */
    private byte[] downloadFromUrl(String url) throws IOException {
        // Only http and https are accepted; other schemes such as file or ftp throw before any
        // connection is opened. The whole body is read into memory in 8 KB chunks, and
        // try-with-resources closes both streams. IO errors propagate to the caller.
        URL target = new URL(url);
        String protocol = target.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IOException("不支持的URL协议: " + protocol);
        }
        try (InputStream in = target.openStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        }
    }
    
    /**
     * 从URL提取文件名
     */
    private String extractFileNameFromUrl(String url) {
        try {
            // Takes the last path segment; getPath excludes the query and fragment. For example,
            // path "/a/b/pic.png" gives "pic.png", while a path ending in "/" or a malformed URL
            // gives "unknown".
            String path = new URL(url).getPath();
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            return StringUtils.isNotEmpty(fileName) ? fileName : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    /**
     * 处理欢迎语消息，确保媒体资源有效
     */
    private WelcomeMessageDTO processWelcomeMessage(WelcomeMessageDTO message, 
                                                   String hospitalId, String appcode) {
        // Only image, video, file and miniprogram messages change. Each replaces its media id, or
        // the miniprogram's picMediaId, with getValidMediaId's result when that is non-empty. Any
        // other type, such as text, passes through unchanged. A null msgType makes the switch
        // throw, which is logged, and the message is returned as is.
        try {
            switch (message.getMsgType()) {
                case "image":
                    if (message.getImage() != null && StringUtils.isNotEmpty(message.getImage().getMediaId())) {
                        String validMediaId = getValidMediaId(message.getImage().getMediaId(), hospitalId, appcode);
                        if (StringUtils.isNotEmpty(validMediaId)) {
                            message.getImage().setMediaId(validMediaId);
                        }
                    }
                    break;
                    
                case "video":
                    if (message.getVideo() != null && StringUtils.isNotEmpty(message.getVideo().getMediaId())) {
                        String validMediaId = getValidMediaId(message.getVideo().getMediaId(), hospitalId, appcode);
                        if (StringUtils.isNotEmpty(validMediaId)) {
                            message.getVideo().setMediaId(validMediaId);
                        }
                    }
                    break;
                    
                case "file":
                    if (message.getFile() != null && StringUtils.isNotEmpty(message.getFile().getMediaId())) {
                        String validMediaId = getValidMediaId(message.getFile().getMediaId(), hospitalId, appcode);
                        if (StringUtils.isNotEmpty(validMediaId)) {
                            message.getFile().setMediaId(validMediaId);
                        }
                    }
                    break;
                    
                case "miniprogram":
                    if (message.getMiniprogram() != null && StringUtils.isNotEmpty(message.getMiniprogram().getPicMediaId())) {
                        String validMediaId = getValidMediaId(message.getMiniprogram().getPicMediaId(), hospitalId, appcode);
                        if (StringUtils.isNotEmpty(validMediaId)) {
                            message.getMiniprogram().setPicMediaId(validMediaId);
                        }
                    }
                    break;
                // 文本消息不需要处理
            }
        } catch (Exception e) {
            log.error("处理欢迎语消息异常: msgType={}", message.getMsgType(), e);
        }
        
        return message;
    }
}
