package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.DepartmentDTO;

import java.util.List;
import java.util.Map;

/**
 * 企业微信部门Service接口
 *
 */
public interface WechatWorkDepartmentService {

    /**
     * 获取部门列表
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @return 部门列表
     */
    List<DepartmentDTO> getDepartmentList(String hospitalId, String appCode);

    /**
     * 获取部门树形结构
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @return 部门树形列表
     */
    List<DepartmentDTO> getDepartmentTree(String hospitalId, String appCode);

    /**
     * 获取部门详情
     *
     * @param departmentId 部门ID
     * @return 部门详情
     */
    DepartmentDTO getDepartmentById(Long departmentId);

    /**
     * 根据企业微信部门ID获取部门
     *
     * @param wechatDepartmentId 企业微信部门ID
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @return 部门信息
     */
    DepartmentDTO getDepartmentByDepartmentId(Long wechatDepartmentId, String hospitalId, String appCode);

    /**
     * 获取子部门列表
     *
     * @param parentId 父部门ID
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @return 子部门列表
     */
    List<DepartmentDTO> getChildDepartments(Long parentId, String hospitalId, String appCode);

    /**
     * 同步企业微信部门数据
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param configId 企业微信配置ID
     * @return 同步结果
     */
    Map<String, Object> syncWechatDepartments(String hospitalId, String appCode, Long configId);

    /**
     * 获取部门统计信息
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @return 统计信息
     */
    Map<String, Object> getDepartmentStatistics(String hospitalId, String appCode);

}
