package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.QrCodeDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.dto.WelcomeMessageDTO;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.vo.PageResponse;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 渠道活码服务接口
 * 
 */
public interface QrCodeService {
    /**
     * 获取渠道活码列表（分页）
     *
     * @param page 页码
     * @param pageSize 每页大小
     * @param keyword 关键字
     * @param hospitalId 医院ID
     * @param status 状态
     * @param type 类型
     * @return 渠道活码列表
     */
    PageResponse<QrCodeDTO> getQrCodeList(Integer page, Integer pageSize, String keyword, String hospitalId, Integer status, String type);
    
    /**
     * 获取渠道活码详情
     * 
     * @param id 渠道活码ID
     * @return 渠道活码详情
     */
    QrCodeDTO getQrCodeById(Long id);
    
    /**
     * 根据医院ID、应用编码和企业微信配置ID获取渠道活码
     * 
     * @param wechatConfigId 企业微信配置ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 渠道活码
     */
    QrCode getQrCodeByWechatConfigId(String wechatConfigId, String hospitalId, String appcode);
    
    /**
     * 创建渠道活码（支持同时创建标签）
     * 
     * @param qrCodeDTO 渠道活码数据
     * @return 创建结果Map
     */
    Map<String, Object> createQrCodeWithTags(QrCodeDTO qrCodeDTO);
    
    /**
     * 创建渠道活码
     * 
     * @param qrCodeDTO 渠道活码数据
     * @return 创建结果Map
     */
    Map<String, Object> createQrCode(QrCodeDTO qrCodeDTO);
    
    /**
     * 为渠道活码添加标签
     * 
     * @param qrCodeId 渠道活码ID
     * @param tagIds 标签ID列表
     * @param addUser 添加人
     * @return 是否添加成功
     */
    boolean addTagsToQrCode(Long qrCodeId, List<Long> tagIds, String addUser);
    
    /**
     * 获取渠道活码的标签列表
     * 
     * @param qrcodeId 渠道活码ID
     * @return 标签列表
     */
    List<UserTagDTO> getQrCodeTags(Long qrcodeId);
    
    /**
     * 移除渠道活码标签
     * 
     * @param qrcodeId 渠道活码ID
     * @param tagId 标签ID
     * @return 是否移除成功
     */
    boolean removeTagFromQrCode(Long qrcodeId, Long tagId);
    
    /**
     * 更新渠道活码
     * 
     * @param qrCodeDTO 渠道活码数据
     * @return 是否更新成功
     */
    boolean updateQrCode(QrCodeDTO qrCodeDTO);
    
    /**
     * 删除渠道活码
     * 
     * @param id 渠道活码ID
     * @return 是否删除成功
     */
    boolean deleteQrCode(Long id);
    
    /**
     * 批量删除渠道活码
     * 
     * @param ids 渠道活码ID列表
     * @return 删除结果Map
     */
    Map<String, Object> batchDeleteQrCodes(List<Long> ids);
    
    /**
     * 修复渠道活码的欢迎语配置
     * 
     * @param qrCodeId 渠道活码ID
     * @return 修复结果Map
     */
    Map<String, Object> repairQrCodeWelcomeConfig(Long qrCodeId);

    /**
     * 批量修复企业的渠道活码欢迎语配置
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 修复结果Map
     */
    Map<String, Object> batchRepairQrCodeWelcomeConfig(String hospitalId, String appcode);
    
    /**
     * 更新渠道活码状态
     * 
     * @param id 渠道活码ID
     * @param status 状态
     * @return 是否更新成功
     */
    boolean updateQrCodeStatus(Long id, Integer status);
    
    /**
     * 批量创建渠道活码
     * 
     * @param params 批量创建参数Map
     * @return 批量创建结果Map
     */
    Map<String, Object> batchCreateQrCodes(Map<String, Object> params);
    
    /**
     * 下载渠道活码图片
     * 
     * @param id 渠道活码ID
     * @param response HTTP响应对象
     */
    void downloadQrCode(Long id, HttpServletResponse response);
    
    /**
     * 批量下载渠道活码图片
     * 
     * @param ids 渠道活码ID列表
     * @param response HTTP响应对象
     */
    void batchDownloadQrCodes(List<Long> ids, HttpServletResponse response);
    
    /**
     * 上传二维码图片
     * 
     * @param file 二维码图片文件
     * @return 上传结果Map
     */
    Map<String, String> uploadQrCode(MultipartFile file);
    
    /**
     * 设置渠道活码欢迎语
     * 
     * @param qrCodeId 渠道活码ID
     * @param welcomeMessages 欢迎语消息列表
     * @return 设置结果
     */
    boolean setWelcomeMessages(Long qrCodeId, List<WelcomeMessageDTO> welcomeMessages);
    
    /**
     * 获取渠道活码欢迎语
     * 
     * @param qrCodeId 渠道活码ID
     * @return 欢迎语消息列表
     */
    List<WelcomeMessageDTO> getWelcomeMessages(Long qrCodeId);
    
    /**
     * 上传素材文件获取mediaId
     * 
     * @param file 素材文件
     * @param mediaType 素材类型
     * @return 上传结果Map
     */
    Map<String, Object> uploadMediaFile(MultipartFile file, String mediaType);
    
    /**
     * 上传素材文件到OSS和企业微信
     * 
     * @param file 素材文件
     * @param mediaType 素材类型
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 上传结果Map
     */
    Map<String, Object> uploadMediaFileAdvanced(MultipartFile file, String mediaType, String hospitalId, String appcode);
    
    /**
     * 预览欢迎语
     * 
     * @param welcomeMessages 欢迎语消息列表
     * @return 预览结果Map
     */
    Map<String, Object> previewWelcomeMessages(List<WelcomeMessageDTO> welcomeMessages);
    
    /**
     * 更新渠道活码扫码次数
     * 
     * @param qrcodeId 渠道活码ID
     * @return 是否更新成功
     */
    boolean updateScanCount(Long qrcodeId);
    
    /**
     * 根据企业微信配置ID获取渠道活码列表
     * 
     * @param corpId 企业微信配置ID
     * @return 渠道活码列表
     */
    List<QrCodeDTO> getQrCodesByCorpId(String corpId);

    /**
     * 获取渠道活码扫码统计信息
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param startTime 开始时间（可选）
     * @param endTime 结束时间（可选）
     * @return 扫码统计结果列表
     */
    List<Map<String, Object>> getQrCodeScanStatistics(String hospitalId, String appcode, String startTime, String endTime);
}
