package com.tormeria.scrm.domain.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 企业微信成员DTO
 */
@Data
public class WechatWorkUserDTO {
    private Long id;
    private Long configId;
    private Long mainDepartmentId;
    private String hospitalId;
    private String appcode;
    private String userId;
    private String name;
    private String mobile;
    private String position;
    private String email;
    private String avatar;
    private String qrCode;
    private String externalPosition;
    private String address;
    private String departmentIds;
    private String departmentNames;
    private Integer gender;
    private Integer status;
    private Integer enableCustomerContact;
    private Date createTime;
    private Date updateTime;
    private List<DepartmentDTO> departments;
}
