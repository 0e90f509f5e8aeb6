package com.tormeria.scrm.service;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 企业微信API服务接口
 * 
 */
public interface WechatWorkApiService {
    
    /**
     * 获取访问令牌
     * 
     * @param corpId 企业ID
     * @param secret 应用密钥
     * @return 访问令牌
     */
    String getAccessToken(String corpId, String secret);
    
    /**
     * 发起GET请求
     * 
     * @param url 请求URL
     * @return 响应结果
     */
    String get(String url);
    
    /**
     * 发起POST请求
     * 
     * @param url 请求URL
     * @param json 请求体JSON
     * @return 响应结果
     */
    String post(String url, String json);

    /**
     * 上传媒体文件
     * 
     * @param accessToken 访问令牌
     * @param type 媒体类型
     * @param filePath 文件路径
     * @return 上传结果
     */
    String uploadMedia(String accessToken, String type, String filePath);
    
    /**
     * 创建联系人方式（渠道活码）
     * 
     * @param accessToken 访问令牌
     * @param contactWayData 联系人方式数据
     * @return 创建结果
     */
    Map<String, Object> addContactWay(String accessToken, Map<String, Object> contactWayData);
    
    /**
     * 获取联系人方式配置
     * 
     * @param accessToken 访问令牌
     * @param configId 配置ID
     * @return 联系人方式信息
     */
    Map<String, Object> getContactWay(String accessToken, String configId);
    
    /**
     * 更新联系人方式配置
     * 
     * @param accessToken 访问令牌
     * @param contactWayData 联系人方式数据
     * @return 更新结果
     */
    Map<String, Object> updateContactWay(String accessToken, Map<String, Object> contactWayData);
    
    /**
     * 删除联系人方式
     * 
     * @param accessToken 访问令牌
     * @param configId 配置ID
     * @return 删除结果
     */
    Map<String, Object> deleteContactWay(String accessToken, String configId);
    
    /**
     * 创建客户群入群方式
     * 
     * @param accessToken 访问令牌
     * @param groupJoinData 入群方式数据
     * @return 创建结果
     */
    Map<String, Object> addGroupJoinWay(String accessToken, Map<String, Object> groupJoinData);
    
    /**
     * 获取客户群入群方式配置
     * 
     * @param accessToken 访问令牌
     * @param configId 配置ID
     * @return 入群方式信息
     */
    Map<String, Object> getGroupJoinWay(String accessToken, String configId);
    
    /**
     * 更新客户群入群方式配置
     * 
     * @param accessToken 访问令牌
     * @param groupJoinData 入群方式数据
     * @return 更新结果
     */
    Map<String, Object> updateGroupJoinWay(String accessToken, Map<String, Object> groupJoinData);
    
    /**
     * 删除客户群入群方式
     * 
     * @param accessToken 访问令牌
     * @param configId 配置ID
     * @return 删除结果
     */
    Map<String, Object> deleteGroupJoinWay(String accessToken, String configId);
    
    /**
     * 上传媒体文件
     * 
     * @param accessToken 访问令牌
     * @param type 媒体类型
     * @param fileBytes 文件字节数组
     * @param fileName 文件名
     * @return 上传结果
     */
    Map<String, Object> uploadMedia(String accessToken, String type, byte[] fileBytes, String fileName);
    
    /**
     * 上传媒体文件（MultipartFile版本）
     * 
     * @param accessToken 访问令牌
     * @param type 媒体类型
     * @param multipartFile 文件对象
     * @return 上传结果
     */
    Map<String, Object> uploadMedia(String accessToken, String type, MultipartFile multipartFile);
    
    /**
     * 从URL下载媒体文件到字节数组
     * 
     * @param mediaUrl 媒体文件URL
     * @return 文件字节数组
     */
    byte[] downloadMediaFromUrl(String mediaUrl);
    
    /**
     * 获取客户列表
     * 
     * @param accessToken 访问令牌
     * @param userId 成员userid
     * @return 客户列表信息
     */
    Map<String, Object> getExternalContactList(String accessToken, String userId);
    
    /**
     * 获取客户详细信息
     * 
     * @param accessToken 访问令牌
     * @param externalUserId 外部联系人userid
     * @return 客户详细信息
     */
    Map<String, Object> getExternalContact(String accessToken, String externalUserId);

    /**
     * 获取企业标签库
     * 
     * @param accessToken 访问令牌
     * @param tagId 标签id
     * @param groupId 标签组id
     * @return 标签库列表
     */
    Map<String, Object> getCorpTagList(String accessToken, String tagId, String groupId);

    /**
     * 添加企业客户标签
     * 
     * @param accessToken 访问令牌
     * @param tagData 标签数据
     * @return 添加结果
     */
    Map<String, Object> addCorpTag(String accessToken, Map<String, Object> tagData);

    /**
     * 编辑企业客户标签
     * 
     * @param accessToken 访问令牌
     * @param tagData 标签数据
     * @return 编辑结果
     */
    Map<String, Object> editCorpTag(String accessToken, Map<String, Object> tagData);

    /**
     * 删除企业客户标签
     * 
     * @param accessToken 访问令牌
     * @param tagIds 要删除的标签id列表
     * @param groupIds 要删除的标签组id列表
     * @return 删除结果
     */
    Map<String, Object> delCorpTag(String accessToken, String[] tagIds, String[] groupIds);

    /**
     * 标记客户的标签
     * 
     * @param accessToken 访问令牌
     * @param userId 企业员工userid
     * @param externalUserId 外部联系人userid
     * @param addTag 添加标签列表
     * @param removeTag 移除标签列表
     * @return 标记结果
     */
    Map<String, Object> markTag(String accessToken, String userId, String externalUserId, 
                               String[] addTag, String[] removeTag);

    /**
     * 获取用户行为数据
     * 
     * @param accessToken 访问令牌
     * @param params 查询参数
     * @return 用户行为数据
     */
    Map<String, Object> getUserBehaviorData(String accessToken, Map<String, Object> params);
    
    /**
     * 验证企业微信连接
     * 
     * @param corpId 企业ID
     * @param corpSecret 应用Secret
     * @return 连接测试结果
     */
    Map<String, Object> checkConnection(String corpId, String corpSecret);
    
    /**
     * 执行HTTP GET请求
     * 
     * @param url 请求URL
     * @return 响应结果
     */
    Map<String, Object> getRequest(String url);
    
    /**
     * 获取部门列表
     * 
     * @param accessToken 访问令牌
     * @param departmentId 部门id
     * @return 部门列表
     */
    Map<String, Object> getDepartmentList(String accessToken, String departmentId);
    
    /**
     * 获取成员列表
     * 
     * @param accessToken 访问令牌
     * @param departmentId 部门id
     * @param fetchChild 是否递归获取子部门
     * @return 成员列表
     */
    Map<String, Object> getUserList(String accessToken, String departmentId, Integer fetchChild);
    
    /**
     * 获取成员详情
     * 
     * @param accessToken 访问令牌
     * @param userId 成员userid
     * @return 成员详情
     */
    Map<String, Object> getUserDetail(String accessToken, String userId);
    
    /**
     * 获取群聊列表
     * 
     * @param accessToken 访问令牌
     * @param statusFilter 群状态过滤
     * @param ownerFilter 群主过滤
     * @param cursor 分页游标
     * @param limit 分页大小
     * @return 群聊列表
     */
    Map<String, Object> getGroupChatList(String accessToken, Integer statusFilter, String ownerFilter,
                                        String cursor, Integer limit);
    
    /**
     * 获取群聊信息
     * 
     * @param accessToken 访问令牌
     * @param chatId 群聊id
     * @param needName 是否需要返回群成员名字
     * @return 群聊信息
     */
    Map<String, Object> getGroupChatDetail(String accessToken, String chatId, Integer needName);
    
    /**
     * 获取入群方式
     * 
     * @param accessToken 访问令牌
     * @param cursor 分页游标
     * @param limit 分页大小
     * @return 入群方式列表
     */
    Map<String, Object> getGroupJoinWayList(String accessToken, String cursor, Integer limit);
    
    /**
     * 发送消息
     * 
     * @param accessToken 访问令牌
     * @param messageParams 消息参数
     * @return 发送结果
     */
    Map<String, Object> sendMessage(String accessToken, Map<String, Object> messageParams);
    
    /**
     * 创建群聊
     * 
     * @param accessToken 访问令牌
     * @param createParams 创建参数
     * @return 创建结果
     */
    Map<String, Object> createGroupChat(String accessToken, Map<String, Object> createParams);
    
    /**
     * 更新群聊
     * 
     * @param accessToken 访问令牌
     * @param updateParams 更新参数
     * @return 更新结果
     */
    Map<String, Object> updateGroupChat(String accessToken, Map<String, Object> updateParams);
    
    /**
     * 获取应用信息
     * 
     * @param accessToken 访问令牌
     * @param agentId 应用id
     * @return 应用信息
     */
    Map<String, Object> getAgentDetail(String accessToken, String agentId);
    
    /**
     * 获取企业信息
     * 
     * @param accessToken 访问令牌
     * @return 企业信息
     */
    Map<String, Object> getCorpInfo(String accessToken);
    
    /**
     * 添加素材文件
     * 
     * @param accessToken 访问令牌
     * @param type 素材类型
     * @param fileBytes 文件字节数组
     * @param fileName 文件名
     * @return 上传结果
     */
    Map<String, Object> addMaterial(String accessToken, String type, byte[] fileBytes, String fileName);

    /**
     * 获取访问令牌
     * 
     * @param corpId 企业ID
     * @param corpSecret 应用Secret
     * @param forceRefresh 是否强制刷新
     * @return 访问令牌
     */
    String getAccessToken(String corpId, String corpSecret, boolean forceRefresh);
    
    /**
     * 验证回调签名
     * 
     * @param msgSignature 消息签名
     * @param timestamp 时间戳
     * @param nonce 随机字符串
     * @param echostr 加密字符串
     * @return 是否验证通过
     */
    boolean verifyCallbackSignature(String msgSignature, String timestamp, String nonce, String echostr);
    
    /**
     * 发送欢迎语消息
     * 
     * @param accessToken 访问令牌
     * @param welcomeCode 欢迎语code
     * @param msgList 消息列表
     * @return 发送结果
     */
    Map<String, Object> sendWelcomeMsg(String accessToken, String welcomeCode, List<Map<String, Object>> msgList);
}
