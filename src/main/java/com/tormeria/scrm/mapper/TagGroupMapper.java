package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.TagGroup;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 标签分组Mapper接口
 */
@Mapper
public interface TagGroupMapper {

    /**
     * 根据租户信息获取标签分组列表
     */
    List<TagGroup> selectByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                                 @Param("appcode") String appcode,
                                                 @Param("params") Map<String, Object> params,
                                                 @Param("offset") int offset,
                                                 @Param("pageSize") int pageSize);

    /**
     * 根据租户信息获取标签分组总数
     */
    int countByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                    @Param("appcode") String appcode,
                                    @Param("params") Map<String, Object> params);

    /**
     * 根据分组ID查询分组
     */
    TagGroup selectById(@Param("id") Long id);

    /**
     * 根据分组ID列表查询分组
     */
    List<TagGroup> selectByIds(@Param("ids") List<Long> ids);

    /**
     * 根据企业微信分组ID查询分组
     */
    TagGroup selectByWechatGroupId(@Param("wechatGroupId") String wechatGroupId,
                                   @Param("hospitalId") String hospitalId,
                                   @Param("appcode") String appcode);

    /**
     * 根据分组名称查询分组
     */
    TagGroup selectByName(@Param("name") String name,
                         @Param("hospitalId") String hospitalId,
                         @Param("appcode") String appcode);

    /**
     * 创建标签分组
     */
    int insert(TagGroup tagGroup);

    /**
     * 更新标签分组
     */
    int update(TagGroup tagGroup);

    /**
     * 删除标签分组
     */
    int deleteById(@Param("id") Long id);

    /**
     * 更新分组状态
     */
    int updateStatus(@Param("id") Long id, @Param("status") Integer status);

    /**
     * 更新分组标签数量
     */
    int updateTagCount(@Param("id") Long id, @Param("tagCount") Integer tagCount);

    /**
     * 获取租户下的所有分组
     */
    List<TagGroup> selectAllByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                                   @Param("appcode") String appcode);
}
