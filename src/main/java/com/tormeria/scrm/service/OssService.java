package com.tormeria.scrm.service;

import java.io.InputStream;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * OSS文件存储服务接口
 * 
 */
public interface OssService {
    
    /**
     * 上传文件
     * 
     * @param file 文件
     * @param directory 目录
     * @return 上传结果
     */
    Map<String, Object> uploadFile(MultipartFile file, String directory);
    
    /**
     * 上传文件流
     * 
     * @param inputStream 文件流
     * @param fileName 文件名
     * @param contentType 内容类型
     * @param directory 目录
     * @return 上传结果
     */
    Map<String, Object> uploadStream(InputStream inputStream, String fileName, String contentType, String directory);
    
    /**
     * 上传文件字节数组
     * 
     * @param bytes 文件字节数组
     * @param fileName 文件名
     * @param contentType 内容类型
     * @param directory 目录
     * @return 上传结果
     */
    Map<String, Object> uploadBytes(byte[] bytes, String fileName, String contentType, String directory);
    
    /**
     * 删除文件
     * 
     * @param objectKey 对象键
     * @return 删除结果
     */
    boolean deleteFile(String objectKey);
    
    /**
     * 检查文件是否存在
     * 
     * @param objectKey 对象键
     * @return 是否存在
     */
    boolean fileExists(String objectKey);
    
    /**
     * 获取文件URL
     * 
     * @param objectKey 对象键
     * @return 文件URL
     */
    String getFileUrl(String objectKey);
    
    /**
     * 生成预签名URL
     * 
     * @param objectKey 对象键
     * @param expireMinutes 过期时间（分钟）
     * @return 预签名URL
     */
    String generatePresignedUrl(String objectKey, int expireMinutes);
}
