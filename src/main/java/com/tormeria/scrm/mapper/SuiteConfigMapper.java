package com.tormeria.scrm.mapper;

import com.tormeria.scrm.domain.entity.SuiteConfig;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 服务商套件配置Mapper接口
 */
@Mapper
public interface SuiteConfigMapper {

    /**
     * 创建套件配置
     */
    int insert(SuiteConfig suiteConfig);

    /**
     * 更新套件配置
     */
    int update(SuiteConfig suiteConfig);

    /**
     * 根据ID删除套件配置
     */
    int deleteById(Long id);

    /**
     * 根据ID查询套件配置
     */
    SuiteConfig selectById(Long id);

    /**
     * 根据suiteId查询套件配置
     */
    SuiteConfig selectBySuiteId(@Param("suiteId") String suiteId);

    /**
     * 查询所有套件配置
     */
    List<SuiteConfig> selectAll();

    /**
     * 根据状态查询套件配置列表
     */
    List<SuiteConfig> selectByStatus(@Param("status") Integer status);

    /**
     * 更新suiteTicket
     */
    int updateSuiteTicket(@Param("suiteId") String suiteId, @Param("suiteTicket") String suiteTicket);
}
