package com.tormeria.scrm.domain.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 部门DTO
 */
@Data
public class DepartmentDTO {
    private Long id;
    private Long departmentId;
    private Long parentId;
    private Long order;
    private Long configId;
    private String hospitalId;
    private String appcode;
    private String name;
    private Date createTime;
    private Date updateTime;
    private List<DepartmentDTO> children;
}
