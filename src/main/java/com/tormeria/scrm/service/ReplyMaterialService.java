package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.ReplyMaterialDTO;
import com.tormeria.scrm.domain.vo.PageResponse;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 回复内容素材服务接口
 * 
 */
public interface ReplyMaterialService {
    
    /**
     * 获取回复内容素材列表
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param page 页码
     * @param pageSize 每页大小
     * @param materialType 素材类型
     * @return 回复内容素材列表
     */
    PageResponse<ReplyMaterialDTO> getMaterialList(String hospitalId, String appcode, Integer page, Integer pageSize, String materialType);
    
    /**
     * 获取回复内容素材详情
     * 
     * @param id 素材ID
     * @return 回复内容素材详情
     */
    ReplyMaterialDTO getMaterialById(Long id);
    
    /**
     * 上传回复内容素材
     * 
     * @param file 文件
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param materialName 素材名称
     * @param materialType 素材类型
     * @param materialTitle 素材标题
     * @param description 描述
     * @param tags 标签
     * @param remark 备注
     * @return 上传结果
     */
    Map<String, Object> uploadMaterial(MultipartFile file, String hospitalId, String appcode, 
                                      String materialName, String materialType, String materialTitle, 
                                      String description, String tags, String remark);
    
    /**
     * 删除回复内容素材
     * 
     * @param id 素材ID
     * @return 是否删除成功
     */
    boolean deleteMaterial(Long id);
    
    /**
     * 更新回复内容素材状态
     * 
     * @param id 素材ID
     * @param status 状态
     * @return 是否更新成功
     */
    boolean updateMaterialStatus(Long id, Integer status);
}
