package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.QrCodeScanLog;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 二维码扫描记录Mapper接口
 */
@Mapper
public interface QrCodeScanLogMapper {

    /**
     * 创建扫描记录
     */
    int insert(QrCodeScanLog qrCodeScanLog);

    /**
     * 更新扫描记录
     */
    int update(QrCodeScanLog qrCodeScanLog);

    /**
     * 根据ID查询扫描记录
     */
    QrCodeScanLog selectById(Long id);

    /**
     * 根据二维码ID查询扫描记录列表
     */
    List<QrCodeScanLog> selectByQrCodeId(@Param("qrCodeId") Long qrCodeId,
                                         @Param("params") Map<String, Object> params);

    /**
     * 根据医院ID和应用编码查询扫描记录列表
     */
    List<QrCodeScanLog> selectByHospitalIdAndAppcode(@Param("hospitalId") String hospitalId,
                                                     @Param("appcode") String appcode,
                                                     @Param("params") Map<String, Object> params);

    /**
     * 根据用户ID查询扫描记录列表
     */
    List<QrCodeScanLog> selectByUserId(@Param("userId") String userId,
                                       @Param("params") Map<String, Object> params);

    /**
     * 根据外部联系人ID查询扫描记录列表
     */
    List<QrCodeScanLog> selectByExternalUserId(@Param("externalUserId") String externalUserId,
                                               @Param("params") Map<String, Object> params);

    /**
     * 统计今日扫描数
     */
    int countTodayScans(Long qrCodeId);

    /**
     * 统计扫描数据
     */
    Map<String, Object> countScanStatistics(@Param("params") Map<String, Object> params);
}
