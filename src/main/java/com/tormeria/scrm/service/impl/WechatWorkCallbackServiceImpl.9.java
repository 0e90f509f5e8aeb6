package com.tormeria.scrm.service.impl;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.service.TagService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkCallbackService;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description 企业微信回调处理服务实现类
 */
@Service
public class WechatWorkCallbackServiceImpl implements WechatWorkCallbackService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkCallbackServiceImpl.class);

    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    @Autowired
    private TagService tagService;


    /**
     * Handles an external-contact tag change event. Every path returns "success", including
     * unknown change types, duplicates and failures, so the caller gets the same reply whether or
     * not anything was synced.
     */
    private String handleExternalTagChange(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            // Each field is cast directly. A value of another type throws ClassCastException,
            // which the outer catch logs before any event key is marked.
            String tagId = (String) message.get("Id");
            String tagType = (String) message.get("TagType");
            String changeType = (String) message.get("ChangeType"); // create/update/delete/shuffle
            String strategyId = (String) message.get("StrategyId");
            // CreateTime must arrive as a Long; an Integer or String here throws and ends in the
            // outer catch.
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理外部联系人标签变更事件: hospitalId={}, appcode={}, tagId={}, tagType={}, changeType={}, strategyId={}", 
                    hospitalId, appcode, tagId, tagType, changeType, strategyId);
            
            // 生成防重key
            String eventKey = generateEventKey("tag_change_" + changeType + "_" + tagId, 
                                             strategyId != null ? strategyId : "default", createTime);
            
            // 检查是否已处理过相同事件
            if (isEventProcessed(eventKey)) {
                log.info("标签变更事件已处理，跳过重复处理: eventKey={}", eventKey);
                return "success";
            }
            
            // The key is marked before dispatch and then moved to completed or failed. For
            // example, changeType "delete", tagId "t1" and a null strategyId give the parts
            // "tag_change_delete_t1" and "default", plus createTime.
            markEventProcessing(eventKey);
            
            // A null changeType is switched on as "" because a switch on a null String throws
            // NullPointerException. It then falls to the default branch, and the event is still
            // marked completed.
            try {
                // 根据变更类型处理
                switch (changeType != null ? changeType : "") {
                    case "create":
                        handleTagCreate(tagId, tagType, strategyId, hospitalId, appcode);
                        break;
                    case "update":
                        handleTagUpdate(tagId, tagType, strategyId, hospitalId, appcode);
                        break;
                    case "delete":
                        handleTagDelete(tagId, tagType, strategyId, hospitalId, appcode);
                        break;
                    case "shuffle":
                        // Shuffle passes the event Id as the tag group id and does not pass
                        // tagType.
                        handleTagShuffle(tagId, strategyId, hospitalId, appcode);
                        break;
                    default:
                        log.warn("未知的标签变更类型: changeType={}, tagId={}, hospitalId={}, appcode={}", 
                                changeType, tagId, hospitalId, appcode);
                        break;
                }
                
                // The handlers catch their own exceptions, so this line is also reached when a
                // sync or delete failed inside them.
                markEventCompleted(eventKey);
            } catch (Exception e) {
                log.error("处理标签变更事件失败: tagId={}, changeType={}, hospitalId={}, appcode={}", 
                        tagId, changeType, hospitalId, appcode, e);
                // Reached only for exceptions that escape the handler call itself.
                markEventFailed(eventKey);
            }
            return "success";
        } catch (Exception e) {
            log.error("处理外部联系人标签变更事件失败", e);
            return "success";
        }
    }

    /**
     * 处理标签创建事件
     */
    private void handleTagCreate(String tagId, String tagType, String strategyId, String hospitalId, String appcode) {
        try {
            log.info("处理标签创建事件: tagId={}, tagType={}, strategyId={}, hospitalId={}, appcode={}", 
                    tagId, tagType, strategyId, hospitalId, appcode);
            
            // Only "tag" and "tag_group" are acted on. Any other tagType, or a null one, is logged
            // and does nothing.
            if ("tag".equals(tagType)) {
                syncSingleTag(tagId, hospitalId, appcode);
                log.info("标签创建处理完成: tagId={}", tagId);
            } else if ("tag_group".equals(tagType)) {
                syncTagGroup(tagId, hospitalId, appcode);
                log.info("标签组创建处理完成: tagGroupId={}", tagId);
            }
            
        } catch (Exception e) {
            log.error("处理标签创建事件失败: tagId={}, tagType={}, hospitalId={}, appcode={}", 
                    tagId, tagType, hospitalId, appcode, e);
        }
    }
    
    /**
     * 处理标签更新事件
     */
    private void handleTagUpdate(String tagId, String tagType, String strategyId, String hospitalId, String appcode) {
        try {
            log.info("处理标签更新事件: tagId={}, tagType={}, strategyId={}, hospitalId={}, appcode={}", 
                    tagId, tagType, strategyId, hospitalId, appcode);
            
            // Update runs the same sync as create, so the tag is re-pulled from WeChat Work rather
            // than patched from the event fields.
            if ("tag".equals(tagType)) {
                syncSingleTag(tagId, hospitalId, appcode);
                log.info("标签更新处理完成: tagId={}", tagId);
            } else if ("tag_group".equals(tagType)) {
                syncTagGroup(tagId, hospitalId, appcode);
                log.info("标签组更新处理完成: tagGroupId={}", tagId);
            }
        } catch (Exception e) {
            log.error("处理标签更新事件失败: tagId={}, tagType={}, hospitalId={}, appcode={}", 
                    tagId, tagType, hospitalId, appcode, e);
        }
    }
    
    /**
     * 处理标签删除事件
     */
    private void handleTagDelete(String tagId, String tagType, String strategyId, String hospitalId, String appcode) {
        try {
            log.info("处理标签删除事件: tagId={}, tagType={}, strategyId={}, hospitalId={}, appcode={}", 
                    tagId, tagType, strategyId, hospitalId, appcode);
            
            // Delete only touches local data. Unlike create and update, it gets no access token
            // and makes no WeChat Work call.
            if ("tag".equals(tagType)) {
                deleteTagFromDatabase(tagId, hospitalId, appcode);
                log.info("标签删除处理完成: tagId={}", tagId);
            } else if ("tag_group".equals(tagType)) {
                deleteTagGroupFromDatabase(tagId, hospitalId, appcode);
                log.info("标签组删除处理完成: tagGroupId={}", tagId);
            }
        } catch (Exception e) {
            log.error("处理标签删除事件失败: tagId={}, tagType={}, hospitalId={}, appcode={}", 
                    tagId, tagType, hospitalId, appcode, e);
        }
    }
    
    /**
     * 处理标签重排事件
     */
    private void handleTagShuffle(String tagGroupId, String strategyId, String hospitalId, String appcode) {
        // StringUtils.isEmpty treats null and "" alike, so a shuffle event without an Id triggers
        // the full sync.
        try {
            log.info("处理标签重排事件: tagGroupId={}, strategyId={}, hospitalId={}, appcode={}", 
                    tagGroupId, strategyId, hospitalId, appcode);
            
            // TagGroupId为空时需要处理整个标签库
            if (StringUtils.isEmpty(tagGroupId)) {
                log.info("全部标签组顺序发生变化，开始全量同步标签库");
                // 全量同步所有标签
                syncAllTags(hospitalId, appcode);
            } else {
                log.info("标签组内标签重排，同步指定标签组: tagGroupId={}", tagGroupId);
                // 同步具体的标签组
                syncTagGroup(tagGroupId, hospitalId, appcode);
            }
            
            log.info("标签重排处理完成: tagGroupId={}", tagGroupId);
        } catch (Exception e) {
            log.error("处理标签重排事件失败: tagGroupId={}, hospitalId={}, appcode={}", 
                    tagGroupId, hospitalId, appcode, e);
        }
    }
    
    /**
     * 同步单个标签
     */
    private void syncSingleTag(String tagId, String hospitalId, String appcode) {
        try {
            // 获取企业信息
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            // With no authorized corp record, nothing is fetched or written, and the caller still
            // sees no error.
            if (suiteAuthorizedCorp == null) {
                log.warn("未找到授权企业信息，无法同步标签: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }
            
            // Each sync method looks up the corp and token on its own; nothing is shared between
            // calls.
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), 
                                                                    suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，无法同步标签");
                return;
            }
            
            // 调用TagService同步单个标签
            Map<String, Object> syncResult = tagService.syncSingleTagFromWechat(tagId, accessToken, hospitalId, appcode);
            
            // Success needs the "success" entry to be Boolean true. A missing entry counts as
            // failure. A non-Boolean value, or a key mapped to null, throws on the cast or the
            // unboxing and is logged by the catch below.
            if (syncResult != null && (Boolean) syncResult.getOrDefault("success", false)) {
                log.info("单个标签同步成功: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode);
            } else {
                log.warn("单个标签同步失败: tagId={}, hospitalId={}, appcode={}, result={}", 
                        tagId, hospitalId, appcode, syncResult);
            }
            
        } catch (Exception e) {
            log.error("同步单个标签异常: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode, e);
        }
    }
    
    /**
     * 同步标签组
     */
    private void syncTagGroup(String tagGroupId, String hospitalId, String appcode) {
        try {
            // 获取企业信息
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                log.warn("未找到授权企业信息，无法同步标签组: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), 
                                                                    suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，无法同步标签组");
                return;
            }
            
            // 调用TagService同步标签组
            Map<String, Object> syncResult = tagService.syncTagGroupFromWechat(tagGroupId, accessToken, hospitalId, appcode);
            
            if (syncResult != null && (Boolean) syncResult.getOrDefault("success", false)) {
                log.info("标签组同步成功: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode);
            } else {
                log.warn("标签组同步失败: tagGroupId={}, hospitalId={}, appcode={}, result={}", 
                        tagGroupId, hospitalId, appcode, syncResult);
            }
            
        } catch (Exception e) {
            log.error("同步标签组异常: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode, e);
        }
    }
    
    /**
     * 全量同步所有标签
     */
    private void syncAllTags(String hospitalId, String appcode) {
        try {
            // 获取企业信息
            SuiteAuthorizedCorp suiteAuthorizedCorp = getSuiteAuthorizedCorp(hospitalId, appcode);
            if (suiteAuthorizedCorp == null) {
                log.warn("未找到授权企业信息，无法全量同步标签: hospitalId={}, appcode={}", hospitalId, appcode);
                return;
            }
            
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), 
                                                                    suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，无法全量同步标签");
                return;
            }
            
            // 调用TagService全量同步标签
            Map<String, Object> syncResult = tagService.syncAllTagsFromWechat(accessToken, hospitalId, appcode);
            
            if (syncResult != null && (Boolean) syncResult.getOrDefault("success", false)) {
                // syncCount is logged as returned; a missing entry logs as null.
                log.info("全量标签同步成功: hospitalId={}, appcode={}, syncCount={}", 
                        hospitalId, appcode, syncResult.get("syncCount"));
            } else {
                log.warn("全量标签同步失败: hospitalId={}, appcode={}, result={}", 
                        hospitalId, appcode, syncResult);
            }
            
        } catch (Exception e) {
            log.error("全量同步标签异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
        }
    }
    
    /**
     * 从数据库删除标签
     */
    private void deleteTagFromDatabase(String tagId, String hospitalId, String appcode) {
        try {
            // 调用TagService从数据库删除标签
            Map<String, Object> deleteResult = tagService.deleteTagFromDatabase(tagId, hospitalId, appcode);
            
            // The same Boolean rule for "success" applies here.
            if (deleteResult != null && (Boolean) deleteResult.getOrDefault("success", false)) {
                log.info("数据库标签删除成功: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode);
                
                // 同时清理客户与该标签的关联关系
                tagService.cleanupCustomerTagRelations(tagId, hospitalId, appcode);
                // Relations are cleaned only after the tag delete reports success. The cleanup's
                // own result is not checked, and if it throws, this log is skipped and the catch
                // below runs.
                log.info("客户标签关联关系清理完成: tagId={}", tagId);
            } else {
                log.warn("数据库标签删除失败: tagId={}, hospitalId={}, appcode={}, result={}", 
                        tagId, hospitalId, appcode, deleteResult);
            }
            
        } catch (Exception e) {
            log.error("删除数据库标签异常: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode, e);
        }
    }
    
    /**
     * 从数据库删除标签组
     */
    private void deleteTagGroupFromDatabase(String tagGroupId, String hospitalId, String appcode) {
        try {
            // 调用TagService从数据库删除标签组
            Map<String, Object> deleteResult = tagService.deleteTagGroupFromDatabase(tagGroupId, hospitalId, appcode);
            
            if (deleteResult != null && (Boolean) deleteResult.getOrDefault("success", false)) {
                // deletedTagCount is logged as returned; a missing entry logs as null.
                log.info("数据库标签组删除成功: tagGroupId={}, hospitalId={}, appcode={}, deletedTagCount={}", 
                        tagGroupId, hospitalId, appcode, deleteResult.get("deletedTagCount"));
                
                // 同时清理客户与该标签组的关联关系
                tagService.cleanupCustomerTagGroupRelations(tagGroupId, hospitalId, appcode);
                // Group relations are cleaned only after the group delete reports success. An
                // exception in the cleanup skips this log.
                log.info("标签组相关客户关联关系清理完成: tagGroupId={}", tagGroupId);
            } else {
                log.warn("数据库标签组删除失败: tagGroupId={}, hospitalId={}, appcode={}, result={}", 
                        tagGroupId, hospitalId, appcode, deleteResult);
            }
            
        } catch (Exception e) {
            log.error("删除数据库标签组异常: tagGroupId={}, hospitalId={}, appcode={}", tagGroupId, hospitalId, appcode, e);
        }
    }

    private String handleMenuClickEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String eventKey = (String) message.get("EventKey");
            String userId = (String) message.get("FromUserName");
            Long createTime = (Long) message.get("CreateTime");
            
            log.info("处理菜单点击事件: hospitalId={}, appcode={}, userId={}, eventKey={}", 
                    hospitalId, appcode, userId, eventKey);
            
            // A null EventKey is switched on as "" to avoid the NullPointerException, and it ends
            // in the default branch.
            switch (eventKey != null ? eventKey : "") {
                case "CUSTOMER_SERVICE":
                    // 客服菜单点击
                    log.info("用户点击客服菜单: userId={}", userId);
                    break;
                case "HELP":
                    // 帮助菜单点击
                    log.info("用户点击帮助菜单: userId={}", userId);
                    break;
                default:
                    // 其他菜单点击
                    log.info("用户点击未知菜单: userId={}, eventKey={}", userId, eventKey);
                    break;
            }
            
            // Menu clicks are only logged; no branch changes any state.
            return "success";
        } catch (Exception e) {
            log.error("处理菜单点击事件失败", e);
            return "success";
        }
    }

    private String handleMenuViewEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String eventKey = (String) message.get("EventKey"); // URL地址
            String userId = (String) message.get("FromUserName");
            
            // The view event is only logged.
            log.info("处理菜单跳转事件: hospitalId={}, appcode={}, userId={}, url={}", 
                    hospitalId, appcode, userId, eventKey);
            
            return "success";
        } catch (Exception e) {
            log.error("处理菜单跳转事件失败", e);
            return "success";
        }
    }

    private String handleLocationEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            // Latitude, Longitude and Precision are cast as Strings. Numeric values would throw
            // and be logged as a failure, and the method still returns "success".
            String latitude = (String) message.get("Latitude");
            String longitude = (String) message.get("Longitude");
            String precision = (String) message.get("Precision");
            
            log.info("处理位置事件: hospitalId={}, appcode={}, userId={}, lat={}, lng={}, precision={}", 
                    hospitalId, appcode, userId, latitude, longitude, precision);
            
            return "success";
        } catch (Exception e) {
            log.error("处理位置事件失败", e);
            return "success";
        }
    }

    /**
     * The three picture events below only log the user and EventKey and always return "success".
     */
    private String handlePicSysPhotoEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String eventKey = (String) message.get("EventKey");
            
            log.info("处理系统拍照事件: hospitalId={}, appcode={}, userId={}, eventKey={}", 
                    hospitalId, appcode, userId, eventKey);
            
            return "success";
        } catch (Exception e) {
            log.error("处理系统拍照事件失败", e);
            return "success";
        }
    }

    private String handlePicPhotoOrAlbumEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String eventKey = (String) message.get("EventKey");
            
            log.info("处理拍照或相册事件: hospitalId={}, appcode={}, userId={}, eventKey={}", 
                    hospitalId, appcode, userId, eventKey);
            
            return "success";
        } catch (Exception e) {
            log.error("处理拍照或相册事件失败", e);
            return "success";
        }
    }

    private String handlePicWeixinEvent(Map<String, Object> message, String hospitalId, String appcode) {
        try {
            String userId = (String) message.get("FromUserName");
            String eventKey = (String) message.get("EventKey");
            
            log.info("处理微信相册事件: hospitalId={}, appcode={}, userId={}, eventKey={}", 
                    hospitalId, appcode, userId, eventKey);
            
            return "success";
        } catch (Exception e) {
            log.error("处理微信相册事件失败", e);
            return "success";
        }
    }

}
