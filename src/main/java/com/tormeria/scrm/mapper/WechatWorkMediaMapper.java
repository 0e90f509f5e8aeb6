package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.WechatWorkMedia;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 企业微信媒体文件Mapper接口
 * 
 */
@Mapper
public interface WechatWorkMediaMapper {

    /**
     * 插入媒体文件记录
     *
     * @param media 媒体文件实体
     * @return 插入行数
     */
    int insertWechatWorkMedia(WechatWorkMedia media);

    /**
     * 更新媒体文件记录
     *
     * @param media 媒体文件实体
     * @return 更新行数
     */
    int updateWechatWorkMedia(WechatWorkMedia media);

    /**
     * 根据ID删除媒体文件记录
     *
     * @param id 主键ID
     * @return 删除行数
     */
    int deleteById(@Param("id") Long id);

    /**
     * 根据媒体key查询媒体文件
     *
     * @param mediaKey 媒体key
     * @return 媒体文件实体
     */
    WechatWorkMedia selectByMediaKey(@Param("mediaKey") String mediaKey);

    /**
     * 根据ID查询媒体文件
     *
     * @param id 主键ID
     * @return 媒体文件实体
     */
    WechatWorkMedia selectById(@Param("id") Long id);

    /**
     * 查询即将过期的media_id
     *
     * @param beforeTime 预警时间
     * @return 即将过期的媒体文件列表
     */
    List<WechatWorkMedia> selectExpiringMedia(@Param("beforeTime") LocalDateTime beforeTime);

    /**
     * 查询指定医院和应用的媒体文件列表
     *
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 媒体文件列表
     */
    List<WechatWorkMedia> selectByHospitalAndApp(@Param("hospitalId") String hospitalId, 
                                                  @Param("appcode") String appcode);

    /**
     * 查询过期的media_id
     *
     * @param currentTime 当前时间
     * @return 过期的媒体文件列表
     */
    List<WechatWorkMedia> selectExpiredMedia(@Param("beforeTime") LocalDateTime currentTime);

    /**
     * 批量更新媒体文件状态
     *
     * @param mediaIds 媒体文件ID列表
     * @param status 新状态
     * @return 更新行数
     */
    int batchUpdateStatus(@Param("ids") List<Long> mediaIds,
                          @Param("status") Integer status);

    /**
     * 根据文件MD5查询媒体文件记录
     *
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @param fileMd5 文件MD5
     * @return 媒体文件实体
     */
    WechatWorkMedia selectByFileMd5(@Param("hospitalId") String hospitalId,
                                     @Param("appcode") String appcode,
                                     @Param("fileMd5") String fileMd5);

    /**
     * 查询媒体文件总数
     *
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 媒体文件总数
     */
    int countByHospitalAndApp(@Param("hospitalId") String hospitalId,
                               @Param("appcode") String appcode);

    /**
     * 根据企业微信返回的mediaId查询媒体文件记录
     *
     * @param mediaId 企业微信返回的mediaId
     * @return 媒体文件实体
     */
    WechatWorkMedia selectByMediaId(@Param("mediaId") String mediaId);
}
