package com.tormeria.scrm.service;

import com.tormeria.scrm.domain.dto.WechatWorkUserDTO;
import com.tormeria.scrm.domain.vo.PageResponse;

import java.util.Map;

/**
 * 企业微信成员Service接口
 *
 */
public interface WechatWorkUserService {

    /**
     * 分页获取成员列表
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param page 页码
     * @param size 每页大小
     * @param keyword 关键词搜索
     * @param departmentId 部门ID
     * @param status 状态
     * @return 成员分页列表
     */
    PageResponse<WechatWorkUserDTO> getUserList(String hospitalId, String appCode, Integer page, Integer size,
                                      String keyword, Long departmentId, Integer status);

    /**
     * 获取成员详情
     *
     * @param userId 用户ID
     * @return 成员详情
     */
    WechatWorkUserDTO getUserById(Long userId);

    /**
     * 根据企业微信用户ID获取成员
     *
     * @param wechatUserId 企业微信用户ID
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @return 成员信息
     */
    WechatWorkUserDTO getUserByUserId(String wechatUserId, String hospitalId, String appCode);

    /**
     * 同步企业微信成员数据
     *
     * @param hospitalId 医院ID
     * @param appCode 应用编码
     * @param configId 企业微信配置ID（访问令牌由实现按授权企业获取）
     * @param departmentId 部门ID，为空时同步全部部门
     * @return 同步结果
     */
    Map<String, Object> syncWechatWorkUsers(String hospitalId, String appCode, Long configId, Long departmentId);

    /**
     * 获取成员统计信息
     *
     * @param hospitalId 医院ID
     * @return 统计信息
     */
    Map<String, Object> getUserStatistics(String hospitalId);

    /**
     * 更新成员部门关系
     *
     * @param userId 用户ID
     * @param departmentIds 部门ID列表（逗号分隔）
     * @return 更新结果
     */
    boolean updateUserDepartments(Long userId, String departmentIds);

    /**
     * 更新成员状态
     *
     * @param userId 用户ID
     * @param status 状态
     * @return 更新结果
     */
    boolean updateUserStatus(Long userId, Integer status);


    /**
     * Syncs one member from a raw field map instead of a DTO. configId is written to the
     * member's configId.
     */
    Map<String, Object> syncSingleUser(Map<String, Object> userData, String hospitalId, String appCode, Long configId);

    /**
     * Matches on the String WeChat Work user ID within hospitalId and appCode, not the Long
     * internal ID taken by updateUserStatus.
     */
    boolean deleteUserByWechatUserId(String wechatUserId, String hospitalId, String appCode);
}
