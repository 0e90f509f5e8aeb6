package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.QrCodeTagRelation;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 二维码标签关联Mapper接口
 */
@Mapper
public interface QrCodeTagRelationMapper {

    /**
     * 创建二维码标签关联
     */
    int insert(QrCodeTagRelation qrCodeTagRelation);

    /**
     * 批量创建二维码标签关联
     */
    int batchInsert(List<QrCodeTagRelation> relations);

    /**
     * 删除二维码标签关联
     */
    int deleteById(Long id);

    /**
     * 根据二维码ID和标签ID删除关联
     */
    int deleteByQrCodeIdAndTagId(@Param("qrCodeId") Long qrCodeId, @Param("tagId") Long tagId);

    /**
     * 根据二维码ID删除所有关联
     */
    int deleteByQrCodeId(Long qrCodeId);

    /**
     * 根据标签ID删除所有关联
     */
    int deleteByTagId(Long tagId);

    /**
     * 根据ID查询关联
     */
    QrCodeTagRelation selectById(Long id);

    /**
     * 根据二维码ID查询关联标签
     */
    List<QrCodeTagRelation> selectByQrCodeId(Long qrCodeId);

    /**
     * 根据标签ID查询关联二维码
     */
    List<QrCodeTagRelation> selectByTagId(Long tagId);

    /**
     * 根据二维码ID列表查询标签关联
     */
    List<QrCodeTagRelation> selectByQrCodeIds(@Param("qrCodeIds") List<Long> qrCodeIds);

    /**
     * 统计二维码关联标签数量
     */
    int countByQrCodeId(Long qrCodeId);

    /**
     * 统计标签关联二维码数量
     */
    int countByTagId(Long tagId);

    /**
     * 批量删除二维码标签关联
     */
    int deleteByQrCodeIds(@Param("qrCodeIds") List<Long> qrCodeIds);
}
