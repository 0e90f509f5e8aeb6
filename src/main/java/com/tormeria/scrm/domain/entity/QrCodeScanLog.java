package com.tormeria.scrm.domain.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class QrCodeScanLog {
    
    /**
     * 主键ID
     */
    private Long id;
    
    /**
     * 活码ID
     */
    private Long qrCodeId;

    /**
     * 机构ID
     */
    private String hospitalId;

    /**
     * 企户码
     */
    private String appcode;
    
    /**
     * 企微用户ID
     */
    private String userId;
    
    /**
     * 企微外部联系人ID
     */
    private String externalUserId;
    
    /**
     * 用户昵称（后续可以关联患者来的到名字）
     */
    private String userName;
    
    /**
     * 用户头像（后续可以关联患者来的到头像）
     */
    private String userAvatar;


    /**
     * 用户手机号（后续可以关联患者来的到手机号）
     */
    private String userMobile;


    /**
     * 用户性别 1-男 2-女
     */
    private Integer userGender;
    
    /**
     * 扫码来源：wechat-微信, wecom-企微, other-其他
     */
    private String scanSource;
    
    /**
     * 扫码设备类型：mobile-移动端, pc-PC端
     */
    private String scanDevice;
    
    /**
     * 扫码IP地址
     */
    private String scanIp;
    
    /**
     * 地理位置信息
     */
    private String scanLocation;
    
    /**
     * 用户代理信息
     */
    private String userAgent;
    
    /**
     * 扫码时的页面URL
     */
    private String referrer;

    /**
     * 跟进状态（预留字段）
     * 字典码未明确，保持预留
     */
    private String followStatus;

    /**
     * 拉群结果 群ID
     */
    private String groupChatId;

    /**
     * 拉群被限制原因 1 主沉重 限制 2 企业限制，无法自动添加 3 重复拉群 4 内部成员  5 非主沉重 持有成员 6 成员拉群到达上限
     */
    private String chatState;

    /**
     * 响应内容 自动拉群时 response的json
     */
    private String responseContent;
    
    /**
     * 处理状态：0-待处理, 1-拉群成功, 2-拉群失败, 3-重定向成功, 4-重定向失败
     */
    private String processStatus;
    
    /**
     * 处理失败原因
     */
    private String errorMessage;
    
    /**
     * 扩展数据（JSON格式）
     */
    private String extendData;
    
    /**
     * 扫码时间
     */
    private LocalDateTime scanTime;
    
    /**
     * 处理时间（自动拉群完成时间）
     */
    private LocalDateTime processTime;
}
