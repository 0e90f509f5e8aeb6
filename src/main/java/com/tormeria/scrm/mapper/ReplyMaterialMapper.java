package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.ReplyMaterial;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 回复素材Mapper接口
 */
@Mapper
public interface ReplyMaterialMapper {

    /**
     * 创建回复素材
     */
    int insert(ReplyMaterial replyMaterial);

    /**
     * 更新回复素材
     */
    int update(ReplyMaterial replyMaterial);

    /**
     * 删除回复素材
     */
    int deleteById(Long id);

    /**
     * 批量删除回复素材
     */
    int deleteByIds(Long[] ids);

    /**
     * 根据ID查询回复素材
     */
    ReplyMaterial selectById(Long id);

    /**
     * 查询回复素材列表
     */
    List<ReplyMaterial> selectList(ReplyMaterial replyMaterial);

    /**
     * 根据医院ID和应用编码查询回复素材列表
     */
    List<ReplyMaterial> selectByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                                     @Param("appcode") String appcode);

    /**
     * 根据类型查询回复素材
     */
    List<ReplyMaterial> selectByType(@Param("type") String type,
                                     @Param("hospitalId") String hospitalId,
                                     @Param("appcode") String appcode);

    /**
     * 更新素材状态
     */
    int updateStatus(@Param("id") Long id, @Param("status") Integer status);

    /**
     * 统计回复素材数量
     */
    int countByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                    @Param("appcode") String appcode);
}
