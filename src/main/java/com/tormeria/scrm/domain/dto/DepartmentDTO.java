/*
 * Department view that inherits every department column and adds a nested list of child
 * departments, so a whole tree can be returned.
 */
package com.tormeria.scrm.domain.dto;

import java.util.List;

import com.tormeria.scrm.domain.entity.WechatWorkDepartment;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 部门DTO：部门的全部属性及其子部门
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DepartmentDTO extends WechatWorkDepartment {
    private List<DepartmentDTO> children;
}
