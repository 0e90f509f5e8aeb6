package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.WechatWorkUser;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 企业微信员工Mapper接口
 * 
 */
@Mapper
public interface WechatWorkUserMapper {
    
    /**
     * 插入用户记录
     *
     * @param user 用户实体
     * @return 影响行数
     */
    int insert(WechatWorkUser user);
    
    /**
     * 更新用户记录
     *
     * @param user 用户实体
     * @return 影响行数
     */
    int update(WechatWorkUser user);
    
    /**
     * 根据ID删除用户记录
     *
     * @param id 记录ID
     * @return 影响行数
     */
    int deleteById(Long id);
    
    /**
     * 根据ID查询用户记录
     *
     * @param id 记录ID
     * @return 用户实体
     */
    WechatWorkUser selectById(Long id);
    
    /**
     * 根据用户ID查询用户记录
     *
     * @param userId 用户ID
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 用户实体
     */
    WechatWorkUser selectByUserId(@Param("userId") String userId,
                                   @Param("hospitalId") String hospitalId,
                                   @Param("appcode") String appcode);
    
    /**
     * 分页查询医院下的用户列表
     *
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param keyword 搜索关键字
     * @param departmentId 部门ID
     * @param status 状态
     * @param offset 偏移量
     * @param limit 每页数量
     * @return 用户列表
     */
    List<WechatWorkUser> selectUserList(@Param("hospitalId") String hospitalId,
                                        @Param("appcode") String appcode,
                                        @Param("keyword") String keyword,
                                        @Param("departmentId") Long departmentId,
                                        @Param("status") Integer status,
                                        @Param("offset") Integer offset,
                                        @Param("limit") Integer limit);
    
    /**
     * 按用户列表的查询条件统计用户数量
     *
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param keyword 搜索关键字
     * @param departmentId 部门ID
     * @param status 状态
     * @return 用户数量
     */
    int countUserList(@Param("hospitalId") String hospitalId,
                      @Param("appcode") String appcode,
                      @Param("keyword") String keyword,
                      @Param("departmentId") Long departmentId,
                      @Param("status") Integer status);
    
    /**
     * 统计医院下的用户总数
     *
     * @param hospitalId 医院ID
     * @return 用户总数
     */
    int countByHospitalId(@Param("hospitalId") String hospitalId);
    
    /**
     * 按状态统计用户数量
     *
     * @param hospitalId 医院ID
     * @param status 状态
     * @return 用户数量
     */
    int countByStatus(@Param("hospitalId") String hospitalId,
                      @Param("status") Integer status);
}
