package com.tormeria.scrm.service;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 企业微信媒体资源服务接口
 *
 */
public interface WechatWorkMediaService {

    /**
     * 上传媒体文件到企业微信并缓存media_id
     * @param file 文件
     * @param mediaType 媒体类型 (image, voice, video, file)
     * @param hospitalId 医院ID
     * @param appCode 应用代码
     * @return 上传结果，包含media_id
     */
    Map<String, Object> uploadAndCacheMedia(MultipartFile file, String mediaType, String hospitalId, String appCode);

    /**
     * 从URL上传媒体文件到企业微信并缓存media_id
     * @param url 文件URL
     * @param mediaType 媒体类型
     * @param hospitalId 医院ID
     * @param appCode 应用代码
     * @return 上传结果，包含media_id
     */
    Map<String, Object> uploadMediaFromUrl(String url, String mediaType, String hospitalId, String appCode);

    /**
     * 获取有效的media_id
     * 如果缓存中存在有效的media_id则直接返回，否则重新上传
     * @param mediaId 企业微信media_id
     * @param hospitalId 医院ID
     * @param appCode 应用代码
     * @return 有效的media_id
     */
    String getValidMediaId(String mediaId, String hospitalId, String appCode);

    /**
     * 预加载所有媒体资源的media_id
     * @param hospitalId 医院ID
     * @param appCode 应用代码
     */
    void preloadAllMediaResources(String hospitalId, String appCode);

    /**
     * 手动刷新所有即将过期的media_id
     */
    void renewExpiringMediaIds();

    /**
     * 验证和修复二维码资源
     * @param qrCodeId 活码ID
     * @return 验证结果
     */
    Map<String, Object> validateAndFixQrCodeMedia(Long qrCodeId);
}
