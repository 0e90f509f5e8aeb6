package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 服务商授权的企业Mapper接口
 */
@Mapper
public interface SuiteAuthorizedCorpMapper {

    /**
     * 创建授权记录
     */
    int insert(SuiteAuthorizedCorp suiteAuthorizedCorp);

    /**
     * 更新授权记录
     */
    int update(SuiteAuthorizedCorp suiteAuthorizedCorp);

    /**
     * 根据ID删除授权记录
     */
    int deleteById(Long id);

    /**
     * 根据ID查询授权记录
     */
    SuiteAuthorizedCorp selectById(Long id);

    /**
     * 根据suiteId和corpId查询授权记录
     */
    SuiteAuthorizedCorp selectBySuiteIdAndCorpId(@Param("suiteId") String suiteId,
                                                 @Param("corpId") String corpId);

    /**
     * 根据suiteId查询所有授权企业
     */
    List<SuiteAuthorizedCorp> selectBySuiteId(@Param("suiteId") String suiteId);

    /**
     * 根据corpId查询授权企业列表
     */
    List<SuiteAuthorizedCorp> selectByCorpId(@Param("corpId") String corpId);

    /**
     * 根据corpUserId查询授权记录
     */
    SuiteAuthorizedCorp selectByCorpUserId(@Param("corpUserId") String corpUserId);

    /**
     * 根据授权状态查询企业列表
     */
    List<SuiteAuthorizedCorp> selectByStatus(@Param("status") String status);

    /**
     * 查询所有授权企业
     */
    List<SuiteAuthorizedCorp> selectAll();

    /**
     * 根据医院ID查询授权企业
     */
    List<SuiteAuthorizedCorp> selectByHospitalId(@Param("hospitalId") String hospitalId);

    /**
     * 根据应用编码查询授权企业
     */
    List<SuiteAuthorizedCorp> selectByAppcode(@Param("appcode") String appcode);

    /**
     * 根据医院ID和应用编码查询授权企业
     */
    List<SuiteAuthorizedCorp> selectByHospitalIdAndAppcode(
        @Param("hospitalId") String hospitalId,
        @Param("appcode") String appcode
    );

    /**
     * 根据suiteId、hospitalId和appcode查询授权企业
     */
    SuiteAuthorizedCorp selectBySuiteIdAndHospitalIdAndAppcode(
        @Param("suiteId") String suiteId,
        @Param("hospitalId") String hospitalId,
        @Param("appcode") String appcode
    );

    /**
     * 根据corpId、hospitalId和appcode查询授权企业
     */
    SuiteAuthorizedCorp selectByCorpIdAndHospitalIdAndAppcode(
        @Param("corpId") String corpId,
        @Param("hospitalId") String hospitalId,
        @Param("appcode") String appcode
    );
}
