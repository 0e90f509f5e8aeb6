package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.ExternalContact;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 外部联系人Mapper接口
 */
@Mapper
public interface ExternalContactMapper {

    /**
     * 创建外部联系人
     */
    int insert(ExternalContact externalContact);

    /**
     * 更新外部联系人
     */
    int update(ExternalContact externalContact);

    /**
     * 删除外部联系人
     */
    int deleteById(Long id);

    /**
     * 批量删除外部联系人
     */
    int deleteByIds(Long[] ids);

    /**
     * 根据ID查询外部联系人
     */
    ExternalContact selectById(Long id);

    /**
     * 根据外部联系人ID查询
     */
    ExternalContact selectByExternalUserId(@Param("externalUserId") String externalUserId,
                                          @Param("hospitalId") String hospitalId,
                                          @Param("appcode") String appcode);

    /**
     * 根据外部联系人ID和跟进成员查询
     */
    ExternalContact selectByExternalUserIdAndFollowUserId(@Param("externalUserId") String externalUserId,
                                                         @Param("followUserId") String followUserId,
                                                         @Param("hospitalId") String hospitalId,
                                                         @Param("appcode") String appcode);

    /**
     * 查询外部联系人列表
     */
    List<ExternalContact> selectList(ExternalContact externalContact);

    /**
     * 根据条件查询外部联系人
     */
    List<ExternalContact> selectByConditions(@Param("params") Map<String, Object> params);

    /**
     * 根据医院ID和应用编码查询外部联系人列表
     */
    List<ExternalContact> selectByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                                       @Param("appcode") String appcode);

    /**
     * 根据添加来源查询外部联系人
     */
    List<ExternalContact> selectBySource(@Param("source") String source,
                                        @Param("sourceId") String sourceId,
                                        @Param("hospitalId") String hospitalId,
                                        @Param("appcode") String appcode);

    /**
     * 根据跟进成员查询外部联系人
     */
    List<ExternalContact> selectByFollowUserId(@Param("followUserId") String followUserId,
                                              @Param("hospitalId") String hospitalId,
                                              @Param("appcode") String appcode);

    /**
     * 更新跟进用户互动信息
     */
    int updateInteractionInfo(@Param("id") Long id);

    /**
     * 更新外部联系人状态
     */
    int updateStatus(@Param("id") Long id, @Param("status") Integer status);

    /**
     * 统计外部联系人数量
     */
    int countByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                   @Param("appcode") String appcode);

    /**
     * 根据条件统计外部联系人数量
     */
    int countByConditions(@Param("params") Map<String, Object> params);

    /**
     * 分页查询外部联系人列表（包含跟进员工姓名）
     */
    List<ExternalContact> selectPageWithUserName(@Param("hospitalId") String hospitalId,
                                                 @Param("appcode") String appcode,
                                                 @Param("keyword") String keyword,
                                                 @Param("tagId") Long tagId,
                                                 @Param("source") String source,
                                                 @Param("startDate") String startDate,
                                                 @Param("endDate") String endDate,
                                                 @Param("followUserId") String followUserId,
                                                 @Param("offset") Integer offset,
                                                 @Param("limit") Integer limit);

    /**
     * 统计分页查询的总记录数
     */
    int countPageWithUserName(@Param("hospitalId") String hospitalId,
                              @Param("appcode") String appcode,
                              @Param("keyword") String keyword,
                              @Param("tagId") Long tagId,
                              @Param("source") String source,
                              @Param("startDate") String startDate,
                              @Param("endDate") String endDate,
                              @Param("followUserId") String followUserId);
}
