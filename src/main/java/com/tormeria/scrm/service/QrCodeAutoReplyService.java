package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.QrCodeAutoReplyDTO;

import java.util.Map;

/**
 * 渠道活码自动回复服务接口
 * 
 */
public interface QrCodeAutoReplyService {
    
    /**
     * 根据渠道活码ID获取自动回复配置
     * 
     * @param qrCodeId 渠道活码ID
     * @return 自动回复配置
     */
    QrCodeAutoReplyDTO getAutoReplyByQrCodeId(Long qrCodeId);
    
    /**
     * 创建或更新渠道活码自动回复配置
     * 
     * @param autoReplyDTO 自动回复配置DTO
     * @return 是否成功
     */
    boolean saveOrUpdateAutoReply(QrCodeAutoReplyDTO autoReplyDTO);
    
    /**
     * 批量设置渠道活码自动回复配置
     * 
     * @param params 参数Map
     * @return 操作结果Map
     */
    Map<String, Object> batchSetAutoReply(Map<String, Object> params);
    
    /**
     * 删除渠道活码自动回复配置
     * 
     * @param id 自动回复配置ID
     * @return 是否成功
     */
    boolean deleteAutoReply(Long id);
    
    /**
     * 根据渠道活码ID删除自动回复配置
     * 
     * @param qrCodeId 渠道活码ID
     * @return 是否成功
     */
    boolean deleteAutoReplyByQrCodeId(Long qrCodeId);
}
