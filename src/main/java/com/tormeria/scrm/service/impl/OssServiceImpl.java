/*
 * Uploads, deletes, checks and links objects in one Aliyun OSS bucket set by OssConfig. init
 * builds a single shared OSS client once at startup, and destroy shuts it down. Each operation
 * first checks that OSS is enabled and the client exists, then runs the SDK call; failures become
 * a map with success=false, a false or a null, never an exception. Keys come from generateOssPath,
 * and cleanOssPath maps a full URL back to a key, so delete, exists and presign accept either
 * form.
 */
package com.tormeria.scrm.service.impl;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.tormeria.scrm.config.OssConfig;
import com.tormeria.scrm.service.OssService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 阿里云OSS服务实现
 *
 */
@Service
public class OssServiceImpl implements OssService {

    private static final Logger log = LoggerFactory.getLogger(OssServiceImpl.class);

    @Autowired
    private OssConfig ossConfig;

    /**
     * Stays null when OSS is disabled, a required setting is blank or the build throws; every
     * public operation apart from getFileUrl checks it before use.
     */
    private OSS ossClient;

    /**
     * 初始化OSS客户端
     */
    @PostConstruct
    public void init() {
        log.info("开始初始化OSS客户端: enabled={}", ossConfig.isEnabled());

        // The enabled flag and the four required settings are read only here, so changing them
        // later has no effect until the bean is rebuilt.
        if (ossConfig.isEnabled()) {
            try {
                // 检查必要的配置参数
                if (StringUtils.isEmpty(ossConfig.getAccessKeyId()) ||
                        StringUtils.isEmpty(ossConfig.getAccessKeySecret()) ||
                        StringUtils.isEmpty(ossConfig.getEndpoint()) ||
                        StringUtils.isEmpty(ossConfig.getBucketName())) {

                    // The key id and secret are logged only as configured or not, never as their
                    // values.
                    log.error("阿里云OSS配置不完整: accessKeyId={}, accessKeySecret={}, endpoint={}, bucketName={}",
                            StringUtils.hasText(ossConfig.getAccessKeyId()) ? "已配置" : "未配置",
                            StringUtils.hasText(ossConfig.getAccessKeySecret()) ? "已配置" : "未配置",
                            ossConfig.getEndpoint(),
                            ossConfig.getBucketName());
                    // Returning here leaves ossClient null, so uploads report the client as
                    // uninitialized instead of failing inside the SDK.
                    return;
                }

                log.info("OSS配置参数: endpoint={}, bucket={}, domain={}, rootPath={}",
                        ossConfig.getEndpoint(),
                        ossConfig.getBucketName(),
                        ossConfig.getDomain(),
                        ossConfig.getRootPath());

                // 创建OSS客户端
                ossClient = new OSSClientBuilder().build(
                        ossConfig.getEndpoint(),
                        ossConfig.getAccessKeyId(),
                        ossConfig.getAccessKeySecret()
                );

                log.info("阿里云OSS客户端初始化成功: endpoint={}, bucket={}",
                        ossConfig.getEndpoint(), ossConfig.getBucketName());

            } catch (Exception e) {
                log.error("阿里云OSS客户端初始化失败", e);
                // Resets the client so a half-built instance is never used by the operations
                // below.
                ossClient = null;
            }
        } else {
            log.warn("阿里云OSS功能已禁用");
        }
    }

    /**
     * 销毁OSS客户端
     */
    @PreDestroy
    public void destroy() {
        // Skipped when init never built a client.
        if (ossClient != null) {
            ossClient.shutdown();
            log.info("阿里云OSS客户端已关闭");
        }
    }

    @Override
    public Map<String, Object> uploadFile(MultipartFile file, String folder) {
        Map<String, Object> result = new HashMap<>();

        // The checks run in a fixed order (enabled, then client, then file), so a disabled service
        // reports that first even for an empty file.
        if (!ossConfig.isEnabled()) {
            result.put("success", false);
            result.put("message", "OSS功能未启用");
            return result;
        }

        if (ossClient == null) {
            result.put("success", false);
            result.put("message", "OSS客户端未初始化，请检查OSS配置");
            return result;
        }

        if (file == null || file.isEmpty()) {
            result.put("success", false);
            result.put("message", "文件不能为空");
            return result;
        }

        try {
            // The original name is used only for its extension and the result; the stored key is
            // always a fresh random name.
            String originalFilename = file.getOriginalFilename();
            String contentType = file.getContentType();

            // 生成OSS路径
            String ossPath = generateOssPath(originalFilename, folder);

            // 创建上传请求
            PutObjectRequest putObjectRequest = new PutObjectRequest(
                    ossConfig.getBucketName(),
                    ossPath,
                    file.getInputStream()
            );

            // Content type is set only when the upload supplies one, creating the metadata object
            // if the request has none.
            if (StringUtils.hasText(contentType)) {
                if (putObjectRequest.getMetadata() == null) {
                    putObjectRequest.setMetadata(new ObjectMetadata());
                }
                putObjectRequest.getMetadata().setContentType(contentType);
            }

            // 执行上传
            PutObjectResult putResult = ossClient.putObject(putObjectRequest);

            // The URL is built from the new key, so it uses the custom domain when one is
            // configured.
            String fileUrl = getFileUrl(ossPath);

            result.put("success", true);
            result.put("ossPath", ossPath);
            result.put("fileUrl", fileUrl);
            result.put("fileName", originalFilename);
            result.put("fileSize", file.getSize());
            result.put("contentType", contentType);
            // The ETag returned by OSS is passed back to the caller alongside the key and URL.
            result.put("etag", putResult.getETag());
            result.put("message", "上传成功");

            log.info("文件上传OSS成功: fileName={}, ossPath={}, size={}",
                    originalFilename, ossPath, file.getSize());

        } catch (Exception e) {
            // Any exception, from reading the file or from OSS, ends up as success=false with the
            // exception message.
            log.error("文件上传OSS失败: fileName={}", file.getOriginalFilename(), e);
            result.put("success", false);
            result.put("message", "上传失败: " + e.getMessage());
        }

        return result;
    }

    @Override
    public Map<String, Object> uploadStream(InputStream inputStream, String fileName, String contentType, String folder) {
        // Unlike uploadFile there is no null or empty check on the stream, and the stream is not
        // closed here; the caller keeps ownership of it.
        Map<String, Object> result = new HashMap<>();

        if (!ossConfig.isEnabled()) {
            result.put("success", false);
            result.put("message", "OSS功能未启用");
            return result;
        }

        if (ossClient == null) {
            result.put("success", false);
            result.put("message", "OSS客户端未初始化，请检查OSS配置");
            return result;
        }

        // The success map has no fileSize, since a stream's length is not known here; uploadBytes
        // adds it afterwards.
        try {
            // 生成OSS路径
            String ossPath = generateOssPath(fileName, folder);

            // 创建上传请求
            PutObjectRequest putObjectRequest = new PutObjectRequest(
                    ossConfig.getBucketName(),
                    ossPath,
                    inputStream
            );

            if (StringUtils.hasText(contentType)) {
                if (putObjectRequest.getMetadata() == null) {
                    putObjectRequest.setMetadata(new ObjectMetadata());
                }
                putObjectRequest.getMetadata().setContentType(contentType);
            }

            // 执行上传
            PutObjectResult putResult = ossClient.putObject(putObjectRequest);

            String fileUrl = getFileUrl(ossPath);

            result.put("success", true);
            result.put("ossPath", ossPath);
            result.put("fileUrl", fileUrl);
            result.put("fileName", fileName);
            result.put("contentType", contentType);
            result.put("etag", putResult.getETag());
            result.put("message", "上传成功");

            log.info("流文件上传OSS成功: fileName={}, ossPath={}", fileName, ossPath);

        } catch (Exception e) {
            log.error("流文件上传OSS失败: fileName={}", fileName, e);
            result.put("success", false);
            result.put("message", "上传失败: " + e.getMessage());
        }

        return result;
    }

    @Override
    public Map<String, Object> uploadBytes(byte[] bytes, String fileName, String contentType, String folder) {
        // The empty check comes before the enabled and client checks inside uploadStream, so empty
        // input always reports empty content.
        if (bytes == null || bytes.length == 0) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "文件内容不能为空");
            return result;
        }

        // Try-with-resources closes the byte stream this method creates, which uploadStream itself
        // does not do.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            Map<String, Object> result = uploadStream(inputStream, fileName, contentType, folder);

            // uploadStream puts success on every path, so the cast sees true or false; fileSize is
            // added only for a successful upload.
            if ((Boolean) result.get("success")) {
                result.put("fileSize", bytes.length);
                log.info("字节数组上传OSS成功: fileName={}, size={}", fileName, bytes.length);
            }

            return result;

        } catch (Exception e) {
            log.error("字节数组上传OSS失败: fileName={}", fileName, e);
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "上传失败: " + e.getMessage());
            return result;
        }
    }

    @Override
    public boolean deleteFile(String ossPath) {
        if (!ossConfig.isEnabled()) {
            log.warn("OSS功能未启用，无法删除文件: {}", ossPath);
            return false;
        }

        if (ossClient == null) {
            log.warn("OSS客户端未初始化，无法删除文件: {}", ossPath);
            return false;
        }

        if (!StringUtils.hasText(ossPath)) {
            return false;
        }

        // The argument can be a stored key or a full URL, as cleanOssPath turns either into a
        // bucket key.
        try {
            // 如果是完整URL，提取实际的OSS路径
            String cleanPath = cleanOssPath(ossPath);

            ossClient.deleteObject(ossConfig.getBucketName(), cleanPath);

            log.info("删除OSS文件成功: {}", cleanPath);
            // True means only that deleteObject returned without throwing.
            return true;

        } catch (Exception e) {
            log.error("删除OSS文件失败: {}", ossPath, e);
            return false;
        }
    }

    @Override
    public boolean fileExists(String ossPath) {
        if (!ossConfig.isEnabled()) {
            return false;
        }

        if (ossClient == null) {
            log.warn("OSS客户端未初始化，无法检查文件是否存在: {}", ossPath);
            return false;
        }

        if (!StringUtils.hasText(ossPath)) {
            return false;
        }

        try {
            String cleanPath = cleanOssPath(ossPath);
            // Errors in the existence check, such as network failures, are reported as false, the
            // same as a missing object.
            return ossClient.doesObjectExist(ossConfig.getBucketName(), cleanPath);

        } catch (Exception e) {
            log.error("检查OSS文件是否存在失败: {}", ossPath, e);
            return false;
        }
    }

    @Override
    public String getFileUrl(String ossPath) {
        // Pure string building with no enabled or client check, so it works even when OSS is off.
        if (!StringUtils.hasText(ossPath)) {
            return null;
        }

        // 如果已经是完整URL，直接返回
        if (ossPath.startsWith("http://") || ossPath.startsWith("https://")) {
            // A full http or https URL is returned as is, so passing a stored URL is harmless.
            return ossPath;
        }

        // 拼接域名
        if (StringUtils.hasText(ossConfig.getDomain())) {
            // With a custom domain the URL is that domain, a slash and the key.
            return ossConfig.getDomain() + "/" + ossPath;
        }

        // 使用默认OSS地址
        return String.format("https://%s.%s/%s",
                ossConfig.getBucketName(),
                ossConfig.getEndpoint().replace("https://", "").replace("http://", ""),
                ossPath);
    }

    @Override
    public String generatePresignedUrl(String ossPath, int expireMinutes) {
        // Returns null for a disabled service or a blank path, so callers must handle null.
        if (!ossConfig.isEnabled() || !StringUtils.hasText(ossPath)) {
            return null;
        }

        if (ossClient == null) {
            log.warn("OSS客户端未初始化，无法生成预签名URL: {}", ossPath);
            return null;
        }

        // Expiry is now plus expireMinutes times 60 times 1000 ms; for example, 30 minutes adds
        // 1,800,000 ms to the current time.
        try {
            String cleanPath = cleanOssPath(ossPath);

            // 计算过期时间
            Date expiration = new Date(System.currentTimeMillis() + expireMinutes * 60 * 1000L);

            // 生成预签名URL
            URL signedUrl = ossClient.generatePresignedUrl(
                    ossConfig.getBucketName(),
                    cleanPath,
                    expiration
            );

            return signedUrl.toString();

        } catch (Exception e) {
            log.error("生成OSS预签名URL失败: ossPath={}, expireMinutes={}", ossPath, expireMinutes, e);
            return null;
        }
    }

    /**
     * 生成OSS存储路径
     */
    private String generateOssPath(String originalFilename, String folder) {
        // 获取文件扩展名
        String extension = "";
        // The extension is the suffix from the last dot, including the dot; for report.final.pdf
        // it is .pdf, and a name with no dot gets none.
        if (StringUtils.hasText(originalFilename) && originalFilename.contains(".")) {
            extension = originalFilename.substring(originalFilename.lastIndexOf("."));
        }

        // 生成唯一文件名
        String uniqueFileName = UUID.randomUUID().toString().replace("-", "") + extension;

        // 按日期分目录
        String datePath = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));

        // 构建完整路径
        StringBuilder pathBuilder = new StringBuilder();

        // 根路径
        if (StringUtils.hasText(ossConfig.getRootPath())) {
            // Root path and folder are each added with a trailing slash only when they have text,
            // so blanks leave no empty segments.
            pathBuilder.append(ossConfig.getRootPath()).append("/");
        }

        // 子目录
        if (StringUtils.hasText(folder)) {
            pathBuilder.append(folder).append("/");
        }

        // 日期路径和文件名
        pathBuilder.append(datePath).append("/").append(uniqueFileName);

        // The key has the shape rootPath/folder/yyyy/MM/dd/ then 32 hex characters from a UUID
        // with its dashes removed, then the extension, with the date taken from the server's local
        // clock.
        return pathBuilder.toString();
    }

    /**
     * 清理OSS路径（移除域名部分，得到实际的存储路径）
     */
    private String cleanOssPath(String ossPath) {
        // The prefixes are tried in order: custom domain, then the default https bucket host, then
        // any URL's path; anything else is taken to be a key already.
        if (!StringUtils.hasText(ossPath)) {
            return ossPath;
        }

        // 如果包含自定义域名，移除域名部分
        if (StringUtils.hasText(ossConfig.getDomain()) && ossPath.startsWith(ossConfig.getDomain())) {
            // Strips the domain and at most one leading slash, so the domain followed by a slash
            // and a key gives back just the key.
            return ossPath.substring(ossConfig.getDomain().length()).replaceFirst("^/", "");
        }

        // 如果是默认OSS域名，提取路径部分
        String defaultDomain = String.format("https://%s.%s/",
                ossConfig.getBucketName(),
                ossConfig.getEndpoint().replace("https://", "").replace("http://", ""));

        // The default prefix is built the same way as in getFileUrl, so a URL made there without a
        // custom domain maps back to its key.
        if (ossPath.startsWith(defaultDomain)) {
            return ossPath.substring(defaultDomain.length());
        }

        // 如果是其他URL格式，尝试解析路径部分
        if (ossPath.startsWith("http://") || ossPath.startsWith("https://")) {
            // Other URLs, including plain http bucket URLs, give their path without its leading
            // slash; if parsing fails the input is passed on unchanged.
            try {
                URL url = new URL(ossPath);
                return url.getPath().replaceFirst("^/", "");
            } catch (Exception e) {
                log.warn("解析OSS URL失败: {}", ossPath);
                return ossPath;
            }
        }

        return ossPath;
    }

    /**
     * 检查OSS客户端健康状态
     *
     * @return 健康状态信息
     */
    public Map<String, Object> healthCheck() {
        // Reports whether settings are present and what the endpoint, bucket, domain and root path
        // are, but never the key id or secret.
        Map<String, Object> result = new HashMap<>();

        try {
            result.put("enabled", ossConfig.isEnabled());
            result.put("accessKeyId", StringUtils.hasText(ossConfig.getAccessKeyId()) ? "已配置" : "未配置");
            result.put("accessKeySecret", StringUtils.hasText(ossConfig.getAccessKeySecret()) ? "已配置" : "未配置");
            result.put("endpoint", ossConfig.getEndpoint());
            result.put("bucketName", ossConfig.getBucketName());
            result.put("domain", ossConfig.getDomain());
            result.put("rootPath", ossConfig.getRootPath());
            result.put("clientInitialized", ossClient != null);

            // The status is healthy whenever a client exists and OSS is enabled; bucketExists
            // reports the outcome of a live doesBucketExist call separately.
            if (ossClient != null && ossConfig.isEnabled()) {
                // 尝试检查Bucket是否存在
                boolean bucketExists = ossClient.doesBucketExist(ossConfig.getBucketName());
                result.put("bucketExists", bucketExists);
                result.put("status", "healthy");
            } else {
                result.put("status", "unhealthy");
                result.put("reason", "OSS客户端未初始化或功能已禁用");
            }

        } catch (Exception e) {
            // An exception from the bucket check or the config getters gives status error, with
            // the keys already filled kept in the map.
            result.put("status", "error");
            result.put("error", e.getMessage());
            log.error("OSS健康检查失败", e);
        }

        return result;
    }
}
