/*
 * Member view that inherits every member column and adds the member's departments as full
 * DepartmentDTO objects.
 */
package com.tormeria.scrm.domain.dto;

import java.util.List;

import com.tormeria.scrm.domain.entity.WechatWorkUser;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 企业微信成员DTO：成员的全部属性及其部门
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WechatWorkUserDTO extends WechatWorkUser {
    private List<DepartmentDTO> departments;
}
