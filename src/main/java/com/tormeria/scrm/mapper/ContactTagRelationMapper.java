package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.ContactTagRelation;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 联系人标签关联Mapper接口
 */
@Mapper
public interface ContactTagRelationMapper {

    /**
     * 创建联系人标签关联
     */
    int insert(ContactTagRelation contactTagRelation);

    /**
     * 批量创建联系人标签关联
     */
    int batchInsert(List<ContactTagRelation> relations);

    /**
     * 删除联系人标签关联
     */
    int deleteById(Long id);

    /**
     * 根据联系人ID和标签ID删除关联
     */
    int deleteByContactIdAndTagId(@Param("contactId") Long contactId, @Param("tagId") Long tagId);

    /**
     * 根据联系人ID删除所有关联
     */
    int deleteByContactId(Long contactId);

    /**
     * 根据标签ID删除所有关联
     */
    int deleteByTagId(Long tagId);

    /**
     * 根据ID查询关联
     */
    ContactTagRelation selectById(Long id);

    /**
     * 根据联系人ID和标签ID查询关联
     */
    ContactTagRelation selectByContactIdAndTagId(@Param("contactId") Long contactId, @Param("tagId") Long tagId);

    /**
     * 根据联系人ID查询所有标签关联
     */
    List<ContactTagRelation> selectByContactId(Long contactId);

    /**
     * 根据标签ID查询所有联系人关联
     */
    List<ContactTagRelation> selectByTagId(Long tagId);

    /**
     * 查询指定医院的联系人标签关联
     */
    List<ContactTagRelation> selectByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                                         @Param("appcode") String appcode);

    /**
     * 统计标签使用次数
     */
    int countByTagId(Long tagId);
}
