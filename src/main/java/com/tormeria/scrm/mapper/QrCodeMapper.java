package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.QrCode;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 二维码Mapper接口
 */
@Mapper
public interface QrCodeMapper {

    /**
     * 创建二维码
     */
    int insertQrCode(QrCode qrCode);

    /**
     * 更新二维码
     */
    int updateQrCode(QrCode qrCode);

    /**
     * 删除二维码
     */
    int deleteQrCodeById(Long id);

    /**
     * 批量删除二维码
     */
    int deleteQrCodeByIds(Long[] ids);

    /**
     * 根据ID查询二维码
     */
    QrCode selectQrCodeById(Long id);

    /**
     * 根据ID列表查询二维码列表
     */
    List<QrCode> selectQrCodesByIds(@Param("ids") List<Long> ids);

    /**
     * 查询二维码列表
     */
    List<QrCode> selectQrCodeList(@Param("qrCode") QrCode qrCode,
                                  @Param("keyword") String keyword,
                                  @Param("offset") int offset,
                                  @Param("limit") int limit);

    /**
     * 查询二维码总数
     */
    int countQrCodes(@Param("qrCode") QrCode qrCode,
                     @Param("keyword") String keyword);

    /**
     * 更新扫描次数
     */
    int updateQrCodeScanCount(Long id);

    /**
     * 带日期重置的扫描次数更新
     */
    int updateQrCodeScanCountWithReset(Long id);

    /**
     * 重置今日扫描数
     */
    int resetTodayScans();

    /**
     * 查询热门二维码
     */
    List<QrCode> selectPopularQrCodes(@Param("hospitalId") String hospitalId,
                                     @Param("appcode") String appcode,
                                     @Param("limit") int limit,
                                     @Param("startDate") String startDate,
                                     @Param("endDate") String endDate);

    /**
     * 根据医院ID统计二维码数量
     */
    int countQrCodesByHospitalId(String hospitalId);

    /**
     * 统计各类型二维码数量
     */
    List<QrCode> countQrCodesByType(String hospitalId);

    /**
     * 根据企业微信配置ID、医院ID和应用编码查询二维码
     */
    QrCode selectQrCodeByWechatConfigId(@Param("wechatConfigId") String wechatConfigId,
                                       @Param("hospitalId") String hospitalId,
                                       @Param("appcode") String appcode);

    /**
     * 根据企微corpId查询关联的二维码
     */
    List<QrCode> selectQrCodesByCorpId(@Param("corpId") String corpId);

    /**
     * 查询二维码列表（包含扫码统计）
     */
    List<Map<String, Object>> selectQrCodesWithScanStatistics(
        @Param("hospitalId") String hospitalId,
        @Param("appcode") String appcode,
        @Param("startTime") String startTime,
        @Param("endTime") String endTime,
        @Param("offset") Integer offset,
        @Param("limit") Integer limit
    );

    /**
     * 统计二维码列表数量（包含扫码统计）
     */
    int countQrCodesWithScanStatistics(
        @Param("hospitalId") String hospitalId,
        @Param("appcode") String appcode,
        @Param("startTime") String startTime,
        @Param("endTime") String endTime
    );
}
