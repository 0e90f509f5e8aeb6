package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.QrCodeAutoReply;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 二维码自动回复Mapper接口
 */
@Mapper
public interface QrCodeAutoReplyMapper {

    /**
     * 创建自动回复配置
     */
    int insert(QrCodeAutoReply qrCodeAutoReply);

    /**
     * 更新自动回复配置
     */
    int update(QrCodeAutoReply qrCodeAutoReply);

    /**
     * 删除自动回复配置
     */
    int deleteById(Long id);

    /**
     * 根据二维码ID删除自动回复配置
     */
    int deleteByQrCodeId(Long qrCodeId);

    /**
     * 根据ID查询自动回复配置
     */
    QrCodeAutoReply selectById(Long id);

    /**
     * 根据二维码ID查询自动回复配置
     */
    QrCodeAutoReply selectByQrCodeId(Long qrCodeId);

    /**
     * 查询自动回复配置列表
     */
    List<QrCodeAutoReply> selectList(QrCodeAutoReply qrCodeAutoReply);

    /**
     * 根据医院ID和应用编码查询自动回复配置列表
     */
    List<QrCodeAutoReply> selectByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                                       @Param("appcode") String appcode);

    /**
     * 根据素材ID查询使用该素材的自动回复配置
     */
    List<QrCodeAutoReply> selectByMaterialId(Long materialId);

    /**
     * 更新自动回复启用状态
     */
    int updateEnableStatus(@Param("id") Long id, @Param("enableAutoReply") Integer enableAutoReply);
}
