package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.UserTag;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 用户标签Mapper接口
 */
@Mapper
public interface UserTagMapper {

    /**
     * 根据租户信息统计标签总数
     */
    int countByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                    @Param("appcode") String appcode,
                                    @Param("params") Map<String, Object> params);

    /**
     * 根据租户信息分页查询标签列表
     */
    List<UserTag> selectByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                               @Param("appcode") String appcode,
                                               @Param("params") Map<String, Object> params,
                                               @Param("offset") int offset,
                                               @Param("pageSize") Integer pageSize);

    /**
     * 根据ID查询标签
     */
    UserTag selectById(Long id);

    /**
     * 根据ID列表查询标签
     */
    List<UserTag> selectByIds(@Param("ids") List<Long> ids);

    /**
     * 根据分组ID查询标签
     */
    List<UserTag> selectByGroupId(@Param("groupId") Long groupId);

    /**
     * 创建标签
     */
    int insert(UserTag tag);

    /**
     * 更新标签
     */
    int update(UserTag tag);

    /**
     * 删除标签
     */
    int deleteById(Long id);

    /**
     * 更新标签状态
     */
    int updateStatus(Long id, Integer status);
}
