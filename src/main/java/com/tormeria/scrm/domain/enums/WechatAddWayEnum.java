/*
 * Maps the integer add-source codes to constants that carry a display description. getByCode scans
 * values() in declaration order and falls back to UNKNOWN, and the other two static helpers both
 * build on it.
 */
package com.tormeria.scrm.domain.enums;

/**
 * 微信用户添加来源枚举
 */
public enum WechatAddWayEnum {

    QRCODE(1, "扫描二维码"),
    MOBILE_SEARCH(2, "搜索手机号"),
    CARD_SHARE(3, "名片分享"),
    GROUP(4, "群聊"),
    MOBILE_CONTACTS(5, "手机通讯录"),
    WECHAT_CONTACTS(6, "微信联系人"),
    /**
     * Codes are not contiguous (7 is absent), so lookup must compare codes rather than use
     * ordinals.
     */
    THIRD_PARTY_SERVICE(8, "第三方应用客服"),
    EMAIL_SEARCH(9, "搜索邮箱"),
    VIDEO_CHANNEL(10, "视频号添加"),
    CALENDAR(11, "日程参与人添加"),
    MEETING(12, "会议参与人添加"),
    WECHAT_FRIEND(13, "微信好友对应企微"),
    SMART_HARDWARE(14, "智慧硬件客服"),
    DOOR_SERVICE(15, "上门服务客服"),
    ACQUISITION_LINK(16, "获客链接"),
    CUSTOM_DEVELOPMENT(17, "定制开发"),
    DEMAND_REPLY(18, "需求回复"),
    PRESALES_SERVICE(21, "第三方售前客服"),
    BUSINESS_PARTNER(22, "商务伙伴"),
    WECHAT_FRIEND_REQUEST(24, "微信好友申请"),
    INTERNAL_SHARE(201, "内部成员共享"),
    ADMIN_ASSIGN(202, "管理员分配"),
    UNKNOWN(0, "未知来源");

    private final int code;
    private final String description;

    WechatAddWayEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 根据code获取枚举
     */
    public static WechatAddWayEnum getByCode(int code) {
        for (WechatAddWayEnum addWay : values()) {
            if (addWay.getCode() == code) {
                return addWay;
            }
        }
        // Any unmatched code, such as 7 or -1, returns UNKNOWN, whose code is 0.
        return UNKNOWN;
    }

    /**
     * 根据code获取描述
     */
    public static String getDescriptionByCode(int code) {
        return getByCode(code).getDescription();
    }

    /**
     * 判断是否为有效的添加方式
     */
    public static boolean isValidCode(int code) {
        // UNKNOWN is both a real entry and the miss result. getByCode(0) gives UNKNOWN but passes
        // through the second clause, while getByCode(7) gives UNKNOWN and returns false.
        return getByCode(code) != UNKNOWN || code == 0;
    }
}
