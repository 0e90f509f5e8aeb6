package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.WechatWorkDepartment;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 企业微信部门映射Mapper接口
 * 
 */
@Mapper
public interface WechatWorkDepartmentMapper {
    
    /**
     * 插入部门记录
     *
     * @param department 部门实体
     * @return 影响行数
     */
    int insert(WechatWorkDepartment department);
    
    /**
     * 更新部门记录
     *
     * @param department 部门实体
     * @return 影响行数
     */
    int update(WechatWorkDepartment department);
    
    /**
     * 根据ID删除部门记录
     *
     * @param id 记录ID
     * @return 影响行数
     */
    int deleteById(Long id);
    
    /**
     * 根据ID查询部门记录
     *
     * @param id 记录ID
     * @return 部门实体
     */
    WechatWorkDepartment selectById(Long id);
    
    /**
     * 根据部门ID查询部门记录
     *
     * @param departmentId 部门ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 部门实体
     */
    WechatWorkDepartment selectByDepartmentId(@Param("departmentId") Long departmentId,
                                               @Param("hospitalId") String hospitalId,
                                               @Param("appcode") String appcode);
    
    /**
     * 查询医院下的所有部门
     *
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 部门列表
     */
    List<WechatWorkDepartment> selectByHospitalId(@Param("hospitalId") String hospitalId,
                                                   @Param("appcode") String appcode);
    
    /**
     * 根据父部门ID查询子部门列表
     *
     * @param parentId 父部门ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 部门列表
     */
    List<WechatWorkDepartment> selectByParentId(@Param("parentId") Long parentId,
                                                 @Param("hospitalId") String hospitalId,
                                                 @Param("appcode") String appcode);
}
