package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.config.OssConfig;
import com.tormeria.scrm.domain.dto.QrCodeDTO;
import com.tormeria.scrm.domain.dto.UserTagDTO;
import com.tormeria.scrm.domain.dto.WechatWorkUserDTO;
import com.tormeria.scrm.domain.dto.WelcomeMessageDTO;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.QrCodeTagRelation;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.domain.entity.WechatWorkMedia;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.mapper.QrCodeScanLogMapper;
import com.tormeria.scrm.mapper.QrCodeTagRelationMapper;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.mapper.WechatWorkMediaMapper;
import com.tormeria.scrm.service.OssService;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.TagService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkConfigService;
import com.tormeria.scrm.service.WechatWorkMediaService;
import com.tormeria.scrm.service.WechatWorkUserService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 客户活码服务实现类
 */
@Service
public class QrCodeServiceImpl implements QrCodeService {
    
    private static final Logger log = LoggerFactory.getLogger(QrCodeServiceImpl.class);
    
    /**
     * Persistence for the qr code rows. Code right after insertQrCode reads qrCode.getId() from
     * the same entity, so those paths depend on the insert writing the generated key back into the
     * passed object.
     */
    @Autowired
    private QrCodeMapper qrCodeMapper;

    @Autowired
    private QrCodeScanLogMapper qrCodeScanLogMapper;

    /**
     * Only its domain is read, in getCoverImageUrl, where it is joined with a stored media file
     * path to form the cover image URL.
     */
    @Autowired
    private OssConfig ossConfig;

    /**
     * Rows linking a qr code id to a tag id; written by createQrCodeWithTags and addTagsToQrCode,
     * read by getQrCodeTags, cleared one link at a time in removeTagFromQrCode and for a whole id
     * list in batchDeleteQrCodes.
     */
    @Autowired
    private QrCodeTagRelationMapper qrCodeTagRelationMapper;

    /**
     * Source of the corp id and permanent code used for access tokens. A lookup by hospitalId and
     * appcode can return several rows, and every caller in this class takes only the first one.
     */
    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    /**
     * Every remote call goes through this service. Its map results are judged by
     * String.valueOf(errcode) equal to "0", so an Integer 0 and a String "0" both count as
     * success, while a null map counts as failure.
     */
    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    /**
     * Gives the active WechatWorkConfig list; uploadQrCode and both uploadToWechatMedia overloads
     * use only its first entry.
     */
    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;

    /**
     * Looks up single tags for validateTags and tag lists by id for getQrCodeTags and
     * createQrCodeWithTags.
     */
    @Autowired
    private TagService tagService;

    /**
     * Object storage used by uploadMediaFile: the file is stored under media/<type> first and
     * removed again when the remote media upload gives no media id.
     */
    @Autowired
    private OssService ossService;

    /**
     * Resolves each id in userIdList to a user for convertToDto; a miss yields a placeholder user
     * instead of dropping the id.
     */
    @Autowired
    private WechatWorkUserService wechatWorkUserService;

    /**
     * Runs the media validation step in updateQrCode and the cached upload behind
     * uploadMediaFileAdvanced.
     */
    @Autowired
    private WechatWorkMediaService wechatWorkMediaService;

    /**
     * Maps a pic media id to a stored media row whose file path becomes the cover image in
     * getCoverImageUrl.
     */
    @Autowired
    private WechatWorkMediaMapper wechatWorkMediaMapper;

    /**
     * One mapper shared by every welcome message read and write; Jackson's ObjectMapper is
     * thread-safe for reading and writing once configured, and nothing here changes its
     * configuration after construction.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Pages through codes filtered by hospitalId, status, type and keyword, with the offset
     * computed as (pageNum - 1) * pageSize: page 3 of size 20 starts at row 40. Both numbers are
     * unboxed, so a null pageNum or pageSize throws, and pageNum 0 gives a negative offset. The
     * total comes from a separate count with the same probe and keyword, so it can drift from the
     * page if rows change between the two queries. Each row passes through convertToDto, which
     * adds tag and user lookups per row.
     */
    @Override
    public PageResponse<QrCodeDTO> getQrCodeList(Integer pageNum, Integer pageSize, String keyword, String hospitalId,
                                                 Integer status, String type) {
        // 构建查询条件
        QrCode qrCode = new QrCode();
        // The probe entity carries the equality filters and is shared by the count and the page
        // query; appcode and the other fields stay null here, and the keyword travels separately
        // to both mapper calls.
        qrCode.setHospitalId(hospitalId);
        qrCode.setStatus(status);
        qrCode.setType(type);
        
        // 查询总数
        int total = qrCodeMapper.countQrCodes(qrCode, keyword);
        
        // 查询列表
        List<QrCode> qrCodes = qrCodeMapper.selectQrCodeList(qrCode, keyword, (pageNum - 1) * pageSize, pageSize);
        
        // 转换为DTO
        List<QrCodeDTO> qrCodeDTOs = qrCodes.stream()
            .map(this::convertToDto)
            .collect(Collectors.toList());
        
        // total is the count across all pages, not the size of this page.
        return PageResponse.success(qrCodeDTOs, total, pageNum, pageSize);
    }

    /**
     * Returns null for an unknown id rather than throwing; a found row is enriched by convertToDto
     * with tags, users, parsed welcome messages and a cover URL.
     */
    @Override
    public QrCodeDTO getQrCodeById(Long id) {
        QrCode qrCode = qrCodeMapper.selectQrCodeById(id);
        if (qrCode != null) {
            return convertToDto(qrCode);
        }
        return null;
    }

    /**
     * A null or empty wechatConfigId returns null without querying. Any exception from the mapper
     * is logged and also returns null, so a caller cannot tell a lookup failure from no match.
     */
    @Override
    public QrCode getQrCodeByWechatConfigId(String wechatConfigId, String hospitalId, String appcode) {
        if (StringUtils.isEmpty(wechatConfigId)) {
            return null;
        }
        
        try {
            return qrCodeMapper.selectQrCodeByWechatConfigId(wechatConfigId, hospitalId, appcode);
        } catch (Exception e) {
            log.error("根据企业微信配置ID查询活码失败: wechatConfigId={}, hospitalId={}, appcode={}", 
                    wechatConfigId, hospitalId, appcode, e);
            return null;
        }
    }

    /**
     * Creates the remote contact way first and inserts the row only after the remote call reports
     * errcode 0, so a rejected remote call leaves no row. The group type hands over to
     * createGroupQrCode, which does its own insert with the same result shape. Failures of every
     * kind, thrown ones included, come back as a map with success false and a message; success
     * carries id, configId and qrUrl. Only the plain welcomeMessage is sent as the greeting here,
     * and the state holds just the usage limit.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> createQrCode(QrCodeDTO qrCodeDTO) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 转换为实体
            QrCode qrCode = convertToEntity(qrCodeDTO);
            // Create and update times both come from now(); any times sent in the DTO are replaced
            // here.
            qrCode.setCreateTime(LocalDateTime.now());
            qrCode.setUpdateTime(LocalDateTime.now());
            // Scan counters start at zero; updateScanCount is what advances them later.
            qrCode.setScanCount(0);
            qrCode.setTodayScans(0);
            
            // 检查企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    qrCodeDTO.getHospitalId(), qrCodeDTO.getAppcode());
            
            // With no authorized corp for this hospital and appcode, nothing is sent remotely and
            // nothing is saved.
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }
            
            // When several corps match, the first in the mapper's order wins.
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信的access_token
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            // A null token stops the flow before any remote write.
            if (accessToken == null) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 创建企业微信活码
            Map<String, Object> apiParams = new HashMap<>();
            
            // 根据活码类型设置不同参数
            if ("single".equals(qrCode.getType())) {
                // 单人活码
                apiParams.put("type", 1); // 单人
                apiParams.put("scene", 2);
                
                // Single and multi both require a non-empty userIdList; the check runs after type
                // and scene are already in the parameter map, which is simply discarded on return.
                if (qrCode.getUserIdList() == null || qrCode.getUserIdList().isEmpty()) {
                    result.put("success", false);
                    result.put("message", "单人活码必须指定使用人员");
                    return result;
                }
                
                // Only the first id of the comma list is sent, so "u1,u2" sends "u1", while the
                // full string stays in userIdList and is saved with the row.
                apiParams.put("user", qrCode.getUserIdList().split(",")[0]); // 取第一个员工
            } else if ("multi".equals(qrCode.getType())) {
                // 多人活码
                apiParams.put("type", 2); // 多人
                apiParams.put("scene", 2);
                
                if (qrCode.getUserIdList() == null || qrCode.getUserIdList().isEmpty()) {
                    result.put("success", false);
                    result.put("message", "多人活码必须指定使用人员");
                    return result;
                }
                
                // Every id is sent as a list; String.split keeps inner empty pieces and drops
                // trailing ones, so "a,,b," sends ["a", "", "b"].
                apiParams.put("user", Arrays.asList(qrCode.getUserIdList().split(","))); // 取所有员工
            } else if ("group".equals(qrCode.getType())) {
                // 群聊活码
                return createGroupQrCode(qrCode, accessToken);
            } else {
                // Any type other than single, multi or group, null included, is refused before a
                // remote call.
                result.put("success", false);
                result.put("message", "不支持的活码类型: " + qrCode.getType());
                return result;
            }
            
            // 设置过期时间
            if (qrCode.getExpireTime() != null) {
                // Seconds from now until expiry; both sides use the same fixed UTC+8 offset, so
                // the offset cancels out. An expiry two hours ahead gives 7200, and an expiry
                // already past gives a negative number, which is sent unchanged.
                long expireSeconds = qrCode.getExpireTime().toEpochSecond(ZoneOffset.of("+8")) - LocalDateTime.now().toEpochSecond(ZoneOffset.of("+8"));
                apiParams.put("expires_in", expireSeconds);
            }
            
            // 设置使用次数限制到state参数
            if (qrCode.getUsageLimit() != null && qrCode.getUsageLimit() > 0) {
                // A positive limit is carried in state as text, e.g. usageLimit=50; no code id is
                // added here, unlike createWechatQrCode and updateWechatQrCodeState.
                apiParams.put("state", "usageLimit=" + qrCode.getUsageLimit());
            }
            
            // 设置欢迎语
            if (qrCode.getWelcomeMessage() != null && !qrCode.getWelcomeMessage().isEmpty()) {
                // 添加欢迎语
                Map<String, Object> conclusionMap = new HashMap<>();
                // The greeting here is one text conclusion built from welcomeMessage alone; the
                // welcomeMessagesJson set by convertToEntity is saved with the row but not sent.
                conclusionMap.put("msgtype", "text");
                Map<String, Object> textContent = new HashMap<>();
                textContent.put("content", qrCode.getWelcomeMessage());
                conclusionMap.put("text", textContent);
                
                apiParams.put("conclusions", conclusionMap);
            }
            
            // 调用企业微信API创建活码
            Map<String, Object> apiResult = wechatWorkApiService.addContactWay(accessToken, apiParams);
            
            // Only errcode 0 leads to an insert; any other code or a null result takes the failure
            // branch below.
            if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                // 创建成功
                String configId = (String) apiResult.get("config_id");
                // config_id and qr_code are cast to String; a value of another type throws
                // ClassCastException, which the catch below turns into a failure message.
                String qrUrl = (String) apiResult.get("qr_code");
                
                // The remote id and image URL are written onto the entity before insert, so the
                // saved row links back to the remote config.
                qrCode.setWechatConfigId(configId);
                qrCode.setQrUrl(qrUrl);
                // Contact ways get the conf share path; group join ways get the groupjoin path in
                // createGroupQrCode and the other group paths.
                qrCode.setConfigUrl("https://work.weixin.qq.com/ww_share/conf/" + configId);
                
                // 保存到数据库
                int rows = qrCodeMapper.insertQrCode(qrCode);
                
                // Success also reports the generated id, read back from the entity after the
                // insert.
                if (rows > 0) {
                    result.put("success", true);
                    result.put("id", qrCode.getId());
                    result.put("configId", configId);
                    result.put("qrUrl", qrUrl);
                } else {
                    result.put("success", false);
                    result.put("message", "保存活码信息失败");
                }
            } else {
                // 创建失败
                result.put("success", false);
                result.put("message", "创建企业微信活码失败: " + apiResult.get("errmsg"));
            }
        } catch (Exception e) {
            // Exceptions are turned into a failure map here, so callers of createQrCode never see
            // them.
            log.error("创建活码异常: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "创建活码异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 创建群聊活码
     */
    private Map<String, Object> createGroupQrCode(QrCode qrCode, String accessToken) {
        // Group branch of createQrCode: needs groupChatId, creates a join way, then inserts the
        // row with the join-way share URL. It returns the same map shape as createQrCode, and its
        // own catch turns exceptions into a failure map.
        Map<String, Object> result = new HashMap<>();
        
        try {
            Map<String, Object> apiParams = new HashMap<>();
            
            // 群聊参数
            if (qrCode.getGroupChatId() == null || qrCode.getGroupChatId().isEmpty()) {
                result.put("success", false);
                result.put("message", "群聊活码必须指定群聊ID");
                return result;
            }
            
            apiParams.put("chat_id", qrCode.getGroupChatId());
            
            // 有欢迎语时设置群聊相关参数
            if (qrCode.getWelcomeMessage() != null && !qrCode.getWelcomeMessage().isEmpty()) {
                // The three room fields are sent only when a plain welcome message exists:
                // auto_create_room 0, the code's name as room_base_name, and the chat id reused as
                // room_base_id.
                apiParams.put("auto_create_room", 0); // 不自动创建群
                apiParams.put("room_base_name", qrCode.getName());
                apiParams.put("room_base_id", qrCode.getGroupChatId());
            }
            // This log runs before state is added, so state does not appear in it.
            log.info("调用企业微信创建群聊活码API: apiParams={}", apiParams);
            
            // 设置活码ID到state参数
            if (qrCode.getId() != null) {
                // state is qrcode_<id> when the entity already has an id, otherwise temp_group_
                // followed by the current epoch milliseconds. From createQrCode the entity comes
                // from the DTO and has not been inserted yet, so the id is whatever the DTO
                // carried.
                apiParams.put("state", "qrcode_" + qrCode.getId());
            } else {
                apiParams.put("state", "temp_group_" + System.currentTimeMillis());
            }
            
            // 调用企业微信API创建群聊活码
            Map<String, Object> apiResult = wechatWorkApiService.addGroupJoinWay(accessToken, apiParams);
            
            if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                // 创建成功
                String configId = (String) apiResult.get("config_id");
                String qrUrl = (String) apiResult.get("qr_code");
                
                qrCode.setWechatConfigId(configId);
                qrCode.setQrUrl(qrUrl);
                // Group codes use the groupjoin share path rather than the conf path used for
                // contact ways.
                qrCode.setConfigUrl("https://work.weixin.qq.com/ww_share/groupjoin/" + configId);
                
                // 保存到数据库
                int rows = qrCodeMapper.insertQrCode(qrCode);
                
                // Same success shape as createQrCode: id, configId and qrUrl.
                if (rows > 0) {
                    result.put("success", true);
                    result.put("id", qrCode.getId());
                    result.put("configId", configId);
                    result.put("qrUrl", qrUrl);
                } else {
                    result.put("success", false);
                    result.put("message", "保存群聊活码信息失败");
                }
            } else {
                // 创建失败
                result.put("success", false);
                result.put("message", "创建企业微信群聊活码失败: " + apiResult.get("errmsg"));
            }
        } catch (Exception e) {
            log.error("创建群聊活码异常: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "创建群聊活码异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Updates the remote config first and writes the row only after errcode 0. The remote type,
     * config id and corp lookup all come from the stored row, not the request, so a type or
     * wechatConfigId in the DTO does not change which remote object or API the call targets.
     * Returns false when the code is missing, no corp or token is found, the remote update fails,
     * or anything throws; the group type goes to updateGroupQrCode.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateQrCode(QrCodeDTO qrCodeDTO) {
        try {
            // 检查活码是否存在
            QrCode existQrCode = qrCodeMapper.selectQrCodeById(qrCodeDTO.getId());
            if (existQrCode == null) {
                return false;
            }
            
            // 验证和修复活码媒体资源
            if (qrCodeDTO.getWelcomeMessages() != null && !qrCodeDTO.getWelcomeMessages().isEmpty()) {
                try {
                    // Media validation runs first and only when the request carries multimedia
                    // messages; it works on the stored code by id, and a failure is logged and
                    // ignored.
                    log.info("开始验证和修复活码媒体资源: qrCodeId={}", qrCodeDTO.getId());
                    Map<String, Object> fixResult = wechatWorkMediaService.validateAndFixQrCodeMedia(qrCodeDTO.getId());
                    log.info("活码媒体资源验证完成: qrCodeId={}, result={}", qrCodeDTO.getId(), fixResult);
                } catch (Exception e) {
                    log.warn("验证活码媒体资源失败，继续更新: qrCodeId={}, error={}", qrCodeDTO.getId(), e.getMessage());
                    // 不阻塞主流程，继续更新
                }
            }
            
            // 转换为实体
            QrCode updateQrCode = convertToEntity(qrCodeDTO);
            // convertToEntity has already turned the request's times and welcome list into entity
            // fields; updateTime is then forced to now.
            updateQrCode.setUpdateTime(LocalDateTime.now());
            
            // 将完整的多媒体消息设置到数据库
            if (qrCodeDTO.getWelcomeMessages() != null && !qrCodeDTO.getWelcomeMessages().isEmpty()) {
                // Serializes the same list again into the field convertToEntity already filled; if
                // this throws, the value from convertToEntity stays.
                try {
                    String welcomeMessagesJson = objectMapper.writeValueAsString(qrCodeDTO.getWelcomeMessages());
                    updateQrCode.setWelcomeMessagesJson(welcomeMessagesJson);
                    log.info("设置活码多媒体欢迎语: qrCodeId={}, messageCount={}", qrCodeDTO.getId(), qrCodeDTO.getWelcomeMessages().size());
                } catch (Exception e) {
                    log.error("序列化欢迎语失败: qrCodeId={}", qrCodeDTO.getId(), e);
                    // 不阻塞主流程，继续执行
                }
            }
            
            // 检查企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    existQrCode.getHospitalId(), existQrCode.getAppcode());
            
            // The corp is looked up by the stored hospitalId and appcode, not the request's.
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.error("更新活码失败: 找不到有效的企业微信配置");
                return false;
            }
            
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信的access_token
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (accessToken == null) {
                log.error("更新活码失败: 获取企业微信访问令牌失败");
                return false;
            }
            
            // 更新企业微信活码
            Map<String, Object> apiParams = new HashMap<>();
            // config_id comes from the stored row, so the remote object updated is the one created
            // for this code.
            apiParams.put("config_id", existQrCode.getWechatConfigId());
            
            // 根据活码类型设置不同参数
             if ("single".equals(existQrCode.getType())) {
                 // An empty or missing user list sends no user key; single still sends only the
                 // first id, e.g. "u2,u3" sends "u2".
                 if (updateQrCode.getUserIdList() != null && !updateQrCode.getUserIdList().isEmpty()) {
                     apiParams.put("user", updateQrCode.getUserIdList().split(",")[0]);
                 }
             } else if ("multi".equals(existQrCode.getType())) {
                 if (updateQrCode.getUserIdList() != null && !updateQrCode.getUserIdList().isEmpty()) {
                     apiParams.put("user", Arrays.asList(updateQrCode.getUserIdList().split(",")));
                 }
            } else if ("group".equals(existQrCode.getType())) {
                // 更新群聊活码
                return updateGroupQrCode(existQrCode, updateQrCode, accessToken);
            }
            
            // 更新欢迎语
            Object welcomeMessageObj = buildWelcomeMessageForUpdate(updateQrCode);
            // buildWelcomeMessageForUpdate yields one conclusion object or null; null leaves
            // conclusions out of the request entirely.
            if (welcomeMessageObj != null) {
                apiParams.put("conclusions", welcomeMessageObj);
                log.info("设置活码欢迎语到企业微信: qrCodeId={}", qrCodeDTO.getId());
            }
            
            // 调用企业微信API更新活码
            Map<String, Object> apiResult = wechatWorkApiService.updateContactWay(accessToken, apiParams);
            
            // The row is written only after remote success, and true needs at least one changed
            // row.
            if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                // 更新成功，同时更新数据库
                return qrCodeMapper.updateQrCode(updateQrCode) > 0;
            } else {
                log.error("更新企业微信活码失败: {}", apiResult.get("errmsg"));
                return false;
            }
        } catch (Exception e) {
            log.error("更新活码异常: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 更新群聊活码
     */
    private boolean updateGroupQrCode(QrCode existQrCode, QrCode updateQrCode, String accessToken) {
        // Sends only config_id and, when given, chat_id to the remote join way; the name and
        // welcome messages are not pushed. After errcode 0 the row is updated from the
        // request-derived entity, and any exception becomes false.
        try {
            Map<String, Object> apiParams = new HashMap<>();
            apiParams.put("config_id", existQrCode.getWechatConfigId());
            
            // 群聊ID
            if (updateQrCode.getGroupChatId() != null && !updateQrCode.getGroupChatId().isEmpty()) {
                apiParams.put("chat_id", updateQrCode.getGroupChatId());
            }
            
            // 调用企业微信API更新群聊活码
            Map<String, Object> apiResult = wechatWorkApiService.updateGroupJoinWay(accessToken, apiParams);
            
            if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                // 更新成功，同时更新数据库
                return qrCodeMapper.updateQrCode(updateQrCode) > 0;
            } else {
                log.error("更新企业微信群聊活码失败: {}", apiResult.get("errmsg"));
                return false;
            }
        } catch (Exception e) {
            log.error("更新群聊活码异常: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Deletes the remote config, then the row. A remote error is only logged and the row is
     * deleted anyway; false comes only from a missing code, no corp, no token, a row count of 0,
     * or an exception. Tag relations are not touched here, unlike batchDeleteQrCodes, which clears
     * them first.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteQrCode(Long id) {
        try {
            // 检查活码是否存在
            QrCode qrCode = qrCodeMapper.selectQrCodeById(id);
            if (qrCode == null) {
                return false;
            }
            
            // 检查企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    qrCode.getHospitalId(), qrCode.getAppcode());
            
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.error("删除活码失败: 找不到有效的企业微信配置");
                return false;
            }
            
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信的access_token
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (accessToken == null) {
                log.error("删除活码失败: 获取企业微信访问令牌失败");
                return false;
            }
            
            // 企业微信API中删除活码
            if ("group".equals(qrCode.getType())) {
                // 删除群聊活码
                Map<String, Object> apiResult = wechatWorkApiService.deleteGroupJoinWay(accessToken, qrCode.getWechatConfigId());
                // Only a non-zero errcode is logged; a null result passes silently and the row
                // delete still follows.
                if (apiResult != null && !"0".equals(String.valueOf(apiResult.get("errcode")))) {
                    log.error("删除企业微信群聊活码失败: {}", apiResult.get("errmsg"));
                }
            } else {
                // 删除普通活码
                Map<String, Object> apiResult = wechatWorkApiService.deleteContactWay(accessToken, qrCode.getWechatConfigId());
                if (apiResult != null && !"0".equals(String.valueOf(apiResult.get("errcode")))) {
                    log.error("删除企业微信活码失败: {}", apiResult.get("errmsg"));
                }
            }
            
            // 删除数据库记录
            return qrCodeMapper.deleteQrCodeById(id) > 0;
        } catch (Exception e) {
            log.error("删除活码异常: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Reads the whole row, changes status and updateTime, and writes it back. No remote call is
     * made, so the remote config stays as it was; a missing code or an exception gives false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateQrCodeStatus(Long id, Integer status) {
        try {
            // 检查活码是否存在
            QrCode qrCode = qrCodeMapper.selectQrCodeById(id);
            if (qrCode == null) {
                return false;
            }
            
            // 更新状态
            qrCode.setStatus(status);
            qrCode.setUpdateTime(LocalDateTime.now());
            
            // 更新数据库
            return qrCodeMapper.updateQrCode(qrCode) > 0;
        } catch (Exception e) {
            log.error("更新活码状态异常: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Creates up to count codes that share one configuration, each with its own remote config and
     * row, named with a running number. Parameters come from an untyped map, so count must be an
     * Integer; a Long or String throws ClassCastException, which the catch turns into a failure
     * map. Codes skipped for missing users or group id, or rejected remotely, get no row and no
     * per-item message; they only show up in failCount.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> batchCreateQrCodes(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 解析参数
            Integer count = (Integer) params.get("count");
            String hospitalId = (String) params.get("hospitalId");
            String appcode = (String) params.get("appcode");
            String type = (String) params.get("type");
            String namePrefix = (String) params.get("namePrefix");
            String description = (String) params.get("description");
            String userIdList = (String) params.get("userIdList");
            String groupChatId = (String) params.get("groupChatId");
            
            // 检查参数
            if (count == null || count <= 0 || count > 100) {
                // Missing counts and counts outside 1..100 fall back to 10: 0, -3 and 150 all give
                // 10.
                count = 10; // 默认创建10个
            }
            
            if (type == null || type.isEmpty()) {
                // Type and name prefix also have defaults, single and 活码, applied before any
                // remote work.
                type = "single"; // 默认单人活码
            }
            
            if (namePrefix == null || namePrefix.isEmpty()) {
                namePrefix = "活码";
            }
            
            // 检查企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    hospitalId, appcode);
            
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }
            
            // One corp and one token serve the whole batch.
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信的access_token
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (accessToken == null) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 批量创建活码
            List<QrCode> generatedQrCodes = new ArrayList<>();
            List<Map<String, Object>> qrCodesInfo = new ArrayList<>();
            
            for (int i = 0; i < count; i++) {
                QrCode qrCode = new QrCode();
                // Names number from 1 with at least three digits: prefix 活码 and i = 0 gives 活码001,
                // and count 12 ends at 活码012.
                qrCode.setName(namePrefix + String.format("%03d", i + 1)); // 编号，如：活码001
                qrCode.setHospitalId(hospitalId);
                qrCode.setAppcode(appcode);
                qrCode.setType(type);
                qrCode.setDescription(description);
                // Each code takes its own now(), so times differ slightly across the batch.
                qrCode.setCreateTime(LocalDateTime.now());
                qrCode.setUpdateTime(LocalDateTime.now());
                qrCode.setScanCount(0);
                qrCode.setTodayScans(0);
                qrCode.setStatus(1); // 默认启用
                
                // 设置使用人员或群聊ID
                if (userIdList != null && !userIdList.isEmpty()) {
                    // Both userIdList and groupChatId are stored on every code when given,
                    // whatever the type.
                    qrCode.setUserIdList(userIdList);
                }
                
                if (groupChatId != null && !groupChatId.isEmpty()) {
                    qrCode.setGroupChatId(groupChatId);
                }
                
                // 创建企业微信活码
                Map<String, Object> apiParams = new HashMap<>();
                
                // 根据活码类型设置不同参数
                 if ("single".equals(type)) {
                     apiParams.put("type", 1); // 单人
                     apiParams.put("scene", 2);
                     
                     // A skip still counts as a failure, since failCount is count minus successes:
                     // count 10 of type single with no userIdList gives 0 successes and 10
                     // failures, with success still true.
                     if (userIdList == null || userIdList.isEmpty()) {
                         continue;
                     }
                     
                     apiParams.put("user", userIdList.split(",")[0]); // 取第一个员工
                 } else if ("multi".equals(type)) {
                     apiParams.put("type", 2); // 多人
                     apiParams.put("scene", 2);
                     
                     if (userIdList == null || userIdList.isEmpty()) {
                         continue;
                     }
                     
                     apiParams.put("user", Arrays.asList(userIdList.split(","))); // 取所有员工
                 } else if ("group".equals(type)) {
                     // 群聊参数
                     if (groupChatId == null || groupChatId.isEmpty()) {
                         continue;
                     }
                     
                     apiParams.put("chat_id", groupChatId);
                 } else {
                     // An unknown type skips every iteration, so the batch reports count failures
                     // and creates nothing.
                     continue;
                 }
                
                // 调用不同接口创建不同类型的活码
                Map<String, Object> apiResult;
                // Group codes use the join-way API, the others the contact-way API; neither
                // request carries a state or welcome messages.
                if ("group".equals(type)) {
                    apiResult = wechatWorkApiService.addGroupJoinWay(accessToken, apiParams);
                } else {
                    apiResult = wechatWorkApiService.addContactWay(accessToken, apiParams);
                }
                
                // A rejected or null remote result drops the code silently; only errcode 0 goes on
                // to the insert.
                if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                    // 创建成功
                    String configId = (String) apiResult.get("config_id");
                    String qrUrl = (String) apiResult.get("qr_code");
                    
                    qrCode.setWechatConfigId(configId);
                    qrCode.setQrUrl(qrUrl);
                    
                    if ("group".equals(type)) {
                        qrCode.setConfigUrl("https://work.weixin.qq.com/ww_share/groupjoin/" + configId);
                    } else {
                        qrCode.setConfigUrl("https://work.weixin.qq.com/ww_share/conf/" + configId);
                    }
                    
                    // 保存到数据库
                    qrCodeMapper.insertQrCode(qrCode);
                    
                    // 记录成功创建的活码
                    generatedQrCodes.add(qrCode);
                    
                    // 添加到返回信息
                    Map<String, Object> info = new HashMap<>();
                    // The insert's row count is not checked, so a code counts as created once the
                    // remote call succeeded; its id here is read back from the entity after the
                    // insert.
                    info.put("id", qrCode.getId());
                    info.put("name", qrCode.getName());
                    info.put("qrUrl", qrCode.getQrUrl());
                    qrCodesInfo.add(info);
                }
            }
            
            // success is true whenever the loop finishes, even with zero codes created; callers
            // should look at successCount.
            result.put("success", true);
            result.put("successCount", generatedQrCodes.size());
            // Example: count 10 with 7 remote successes gives successCount 7 and failCount 3.
            result.put("failCount", count - generatedQrCodes.size());
            result.put("qrCodes", qrCodesInfo);
            
        } catch (Exception e) {
            log.error("批量创建活码异常: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "批量创建活码异常: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Streams a zip of the selected codes' images straight into the response. Problems found
     * before any zip bytes exist (no ids, no rows, no image URLs) produce a plain text body
     * instead. A code whose image download fails or is empty is logged and left out; when none
     * succeed the zip carries only a text note. zipOut stays null until the zip wraps the response
     * stream, and the catch blocks use that to decide whether a text error can still replace the
     * body.
     */
    @Override
    public void batchDownloadQrCodes(List<Long> qrCodeIds, HttpServletResponse response) {
        ZipOutputStream zipOut = null;
        
        try {
            // 参数验证
            if (qrCodeIds == null || qrCodeIds.isEmpty()) {
                // Text responses set a UTF-8 content type so the Chinese messages survive; the
                // HTTP status is left unchanged.
                response.setContentType("text/plain; charset=utf-8");
                response.getWriter().write("请选择要下载的活码");
                return;
            }
            
            // 获取活码列表
            List<QrCode> qrCodes = qrCodeMapper.selectQrCodesByIds(qrCodeIds);
            
            if (qrCodes == null || qrCodes.isEmpty()) {
                response.setContentType("text/plain; charset=utf-8");
                response.getWriter().write("未找到指定的活码");
                return;
            }
            
            // 过滤掉没有二维码URL的活码
            List<QrCode> validQrCodes = qrCodes.stream()
                .filter(item -> item.getQrUrl() != null && !item.getQrUrl().isEmpty())
                .collect(Collectors.toList());
            
            // Reached when every matched code lacks an image URL; ids that match no row were
            // already absent from qrCodes.
            if (validQrCodes.isEmpty()) {
                response.setContentType("text/plain; charset=utf-8");
                response.getWriter().write("所选活码都没有可下载的二维码图片");
                return;
            }
            
            // 设置响应头
            response.setContentType("application/zip");
            // Headers are set before getOutputStream so they go out with the first zip bytes; the
            // three cache headers ask clients not to reuse an earlier archive.
            response.setHeader("Content-Disposition", "attachment; filename=\"qrcodes.zip\"");
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "0");
            
            // From here on the body is zip data; zipOut being set tells the catch blocks not to
            // write text into it.
            zipOut = new ZipOutputStream(response.getOutputStream());
            // The archive comment records the server time of the download through Date.toString.
            zipOut.setComment("活码二维码批量下载 - " + new Date());
            
            int successCount = 0;
            int totalCount = validQrCodes.size();
            
            log.info("开始批量下载活码，共{}个有效活码", totalCount);
            
            // 遍历处理每个活码
            for (QrCode qrCode : validQrCodes) {
                try {
                    // 下载活码二维码图片
                    byte[] qrCodeBytes = wechatWorkApiService.downloadMediaFromUrl(qrCode.getQrUrl());
                    
                    // A null or empty download is logged and skipped; the loop goes on to the next
                    // code.
                    if (qrCodeBytes != null && qrCodeBytes.length > 0) {
                        // 处理文件名，确保安全性和唯一性
                        String safeName = sanitizeFileName(qrCode.getName());
                        String entryName = safeName + ".jpg";
                        
                        // 检查文件名重复
                        entryName = ensureUniqueEntryName(zipOut, entryName, qrCode.getId());
                        
                        ZipEntry zipEntry = new ZipEntry(entryName);
                        // Each entry is stamped with the moment it is written, not the code's
                        // create time.
                        zipEntry.setTime(System.currentTimeMillis());
                        zipEntry.setComment("活码ID: " + qrCode.getId() + ", 名称: " + qrCode.getName());
                        
                        zipOut.putNextEntry(zipEntry);
                        zipOut.write(qrCodeBytes);
                        zipOut.closeEntry();
                        
                        successCount++;
                        log.debug("活码图片添加成功: id={}, name={}, size={}bytes", 
                            qrCode.getId(), qrCode.getName(), qrCodeBytes.length);
                        
                    } else {
                        log.warn("活码图片下载失败或为空: id={}, name={}, url={}", 
                            qrCode.getId(), qrCode.getName(), qrCode.getQrUrl());
                    }
                    
                } catch (Exception e) {
                    // Per-code exceptions are logged and the loop moves on, so one bad image does
                    // not end the archive.
                    log.error("下载活码图片异常: id={}, name={}, url={}", 
                        qrCode.getId(), qrCode.getName(), qrCode.getQrUrl(), e);
                    // 继续处理其他文件，不中断整个流程
                }
            }
            
            // 如果一个文件都没有成功，添加一个说明文件
            if (successCount == 0) {
                // With no image written, a text entry explains possible causes, so the client
                // still gets a readable zip rather than an empty one.
                String errorInfo = "未能成功下载任何活码图片，可能原因：\n" +
                                 "1. 活码图片URL已失效\n" +
                                 "2. 网络连接问题\n" +
                                 "3. 企业微信服务异常\n\n" +
                                 "请检查活码状态或稍后重试。";
                
                ZipEntry infoEntry = new ZipEntry("下载说明.txt");
                zipOut.putNextEntry(infoEntry);
                // The note's content is written as UTF-8 bytes; ZipOutputStream also encodes entry
                // names as UTF-8 by default.
                zipOut.write(errorInfo.getBytes("UTF-8"));
                zipOut.closeEntry();
                
                log.warn("批量下载完成，但没有成功下载任何图片: requestCount={}", totalCount);
            } else {
                log.info("批量下载完成: 总数={}, 成功={}, 失败={}", totalCount, successCount, totalCount - successCount);
            }
            
            // finish writes the zip central directory while the stream is still open; the close in
            // finally then ends the response stream too.
            zipOut.finish();
            
        } catch (IOException e) {
            log.error("批量下载活码IO异常: {}", e.getMessage(), e);
            
            // 如果还没有开始写入zip，可以返回错误信息
            if (zipOut == null) {
                try {
                    // Only before the zip stream exists can the body be replaced: reset clears
                    // headers and any buffered output, then a text message is written.
                    response.reset();
                    response.setContentType("text/plain; charset=utf-8");
                    response.getWriter().write("下载失败: " + e.getMessage());
                } catch (IOException ex) {
                    log.error("写入错误响应异常: {}", ex.getMessage(), ex);
                }
            }
        } catch (Exception e) {
            // Other exceptions take the same path as I/O errors: a text body only if no zip stream
            // was opened.
            log.error("批量下载活码异常: {}", e.getMessage(), e);
            
            if (zipOut == null) {
                try {
                    response.reset();
                    response.setContentType("text/plain; charset=utf-8");
                    response.getWriter().write("下载失败: " + e.getMessage());
                } catch (IOException ex) {
                    log.error("写入错误响应异常: {}", ex.getMessage(), ex);
                }
            }
        } finally {
            // 确保zip流正确关闭
            if (zipOut != null) {
                try {
                    // Closing the zip stream also closes the servlet output stream it wraps.
                    zipOut.close();
                } catch (IOException e) {
                    log.error("关闭ZIP流异常: {}", e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * 清理文件名，移除不安全字符
     */
    private String sanitizeFileName(String fileName) {
        // Turns a code name into a zip entry base name: characters Windows forbids become
        // underscores, whitespace runs become one underscore, underscore runs collapse, the result
        // is cut to 100 characters and stripped of leading and trailing dots and underscores. For
        // example "  a/b  c?? " becomes "a_b_c". A null or blank name becomes unnamed_qrcode.
        if (fileName == null || fileName.trim().isEmpty()) {
            return "unnamed_qrcode";
        }
        
        // 移除或替换不安全字符
        String safeName = fileName.trim()
            .replaceAll("[\\\\/:*?\"<>|]", "_")  // Windows不支持的字符
            .replaceAll("\\s+", "_")             // 空格替换为下划线
            .replaceAll("_{2,}", "_");           // 多个下划线合并为一个
        
        // 限制长度，确保文件系统兼容性
        if (safeName.length() > 100) {
            // The cut counts UTF-16 units and happens before the edge strip, so the final name can
            // end up shorter than 100.
            safeName = safeName.substring(0, 100);
        }
        
        // 移除开头和结尾的特殊字符
        safeName = safeName.replaceAll("^[._]+|[._]+$", "");
        
        // 如果名称为空，使用默认名称
        if (safeName.isEmpty()) {
            // Names made only of dots or underscores, such as "...", end up empty after the edge
            // strip (which also turns ".hidden" into "hidden") and fall back to qrcode.
            safeName = "qrcode";
        }
        
        return safeName;
    }
    
    /**
     * 确保ZIP条目名称唯一性
     */
    private String ensureUniqueEntryName(ZipOutputStream zipOut, String originalName, Long qrCodeId) {
        // Inserts _<id> before the last dot: "门诊.jpg" with id 42 gives "门诊_42.jpg". The name must
        // contain a dot, or lastIndexOf returns -1 and substring throws; the only caller always
        // passes a .jpg name. Earlier entries are not checked, so distinct names rest on distinct
        // ids, and a null id gives _null.
        String baseName = originalName.substring(0, originalName.lastIndexOf('.'));
        String extension = originalName.substring(originalName.lastIndexOf('.'));
        
        // 添加活码ID确保唯一性
        return baseName + "_" + qrCodeId + extension;
    }

    /**
     * Uploads an image file as remote media and returns its media id. Unlike most methods here,
     * the token comes from the first active WechatWorkConfig rather than a suite-authorized corp,
     * and the result values are the strings "true" and "false" instead of booleans.
     */
    @Override
    public Map<String, String> uploadQrCode(MultipartFile file) {
        Map<String, String> result = new HashMap<>();
        
        try {
            // 检查文件
            if (file == null || file.isEmpty()) {
                result.put("success", "false");
                result.put("message", "上传文件不能为空");
                return result;
            }
            
            // 获取文件类型
            String contentType = file.getContentType();
            // Any content type starting with image/ passes, such as image/png; a missing type or
            // application/pdf is refused.
            if (contentType == null || !contentType.startsWith("image/")) {
                result.put("success", "false");
                result.put("message", "只支持上传图片文件");
                return result;
            }
            
            // 获取企业微信配置
            List<WechatWorkConfig> configs = wechatWorkConfigService.getActiveWechatWorkConfigs();
            if (configs == null || configs.isEmpty()) {
                result.put("success", "false");
                result.put("message", "找不到有效的企业微信配置");
                return result;
            }
            
            // 获取企业微信的access_token
            WechatWorkConfig config = configs.get(0);
            // The corp id is paired with the config's contact secret here, not a suite permanent
            // code.
            String accessToken = wechatWorkApiService.getAccessToken(config.getCorpId(), config.getContactSecret());
            
            if (accessToken == null) {
                result.put("success", "false");
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 上传图片到企业微信
            Map<String, Object> uploadResult = wechatWorkApiService.uploadMedia(accessToken, "image", file);
            
            if (uploadResult != null && "0".equals(String.valueOf(uploadResult.get("errcode")))) {
                // 上传成功
                String mediaId = (String) uploadResult.get("media_id");
                // mediaUrl is whatever url the upload response carries; Map.get gives null when
                // the response has no url key.
                String mediaUrl = (String) uploadResult.get("url");
                
                result.put("success", "true");
                result.put("mediaId", mediaId);
                result.put("mediaUrl", mediaUrl);
            } else {
                // 上传失败
                result.put("success", "false");
                // A null upload result gives a generic unknown-error message instead of throwing.
                result.put("message", "上传图片到企业微信失败: " + (uploadResult != null ? uploadResult.get("errmsg") : "未知错误"));
            }
        } catch (Exception e) {
            log.error("上传活码图片异常: {}", e.getMessage(), e);
            result.put("success", "false");
            result.put("message", "上传活码图片异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 将实体对象转换为DTO
     */
    private QrCodeDTO convertToDto(QrCode qrCode) {
        // Builds the DTO from same-named properties, then fills what copying cannot: the four
        // times as epoch millis at UTC+8, the parsed welcome list, tags, users and a cover image
        // URL. Each enrichment has its own try and falls back to empty lists or a null cover, so
        // broken JSON or a failing lookup still yields a usable DTO. For a list of rows this costs
        // a tag relation query, a tag query and one user lookup per user id for every row.
        QrCodeDTO dto = new QrCodeDTO();
        // copyProperties skips properties whose types do not match, which is why the LocalDateTime
        // times are converted to millis by hand below.
        BeanUtils.copyProperties(qrCode, dto);
        
        // 手动设置时间字段为毫秒时间戳
        if (qrCode.getCreateTime() != null) {
            // A fixed +8 offset is used, not the server zone, and convertToEntity uses the same
            // offset, so a round trip returns the same local time.
            dto.setCreateTime(qrCode.getCreateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (qrCode.getUpdateTime() != null) {
            dto.setUpdateTime(qrCode.getUpdateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (qrCode.getLastScanTime() != null) {
            dto.setLastScanTime(qrCode.getLastScanTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (qrCode.getExpireTime() != null) {
            dto.setExpireTime(qrCode.getExpireTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        
        // 解析welcomeMessagesJson为welcomeMessages
        if (StringUtils.isNotEmpty(qrCode.getWelcomeMessagesJson())) {
            // Empty or unparsable JSON yields an empty list, never null, so getCoverImageUrl and
            // DTO readers can iterate without a null check.
            try {
                List<WelcomeMessageDTO> welcomeMessages = objectMapper.readValue(
                    qrCode.getWelcomeMessagesJson(), 
                    new TypeReference<List<WelcomeMessageDTO>>() {}
                );
                dto.setWelcomeMessages(welcomeMessages);
            } catch (Exception e) {
                // JSON解析失败，记录日志但不抛出异常
                log.warn("解析欢迎语JSON失败: qrCodeId={}, json={}", 
                    qrCode.getId(), qrCode.getWelcomeMessagesJson(), e);
                // A parse failure logs the raw JSON and leaves an empty list.
                dto.setWelcomeMessages(new ArrayList<>());
            }
        } else {
            dto.setWelcomeMessages(new ArrayList<>());
        }
        
        // 填充标签信息 - 从关联表查询最新数据
        if (qrCode.getId() != null) {
            // Runs only for an entity with an id; otherwise the three tag fields are set empty
            // without a lookup.
            try {
                List<UserTagDTO> tagList = getQrCodeTags(qrCode.getId());
                dto.setTagList(tagList);
                
                // 设置标签ID列表
                List<Long> tagIds = tagList.stream()
                    .map(UserTagDTO::getId)
                    .collect(Collectors.toList());
                // tagIds and tagCount are derived from the same list, so the three tag fields
                // always agree.
                dto.setTagIds(tagIds);
                
                // 设置标签数量
                dto.setTagCount(tagList.size());
                
                log.debug("活码标签信息填充完成: qrCodeId={}, tagCount={}", qrCode.getId(), tagList.size());
                
            } catch (Exception e) {
                log.warn("获取活码标签信息失败: qrCodeId={}", qrCode.getId(), e);
                dto.setTagList(new ArrayList<>());
                dto.setTagIds(new ArrayList<>());
                dto.setTagCount(0);
            }
        } else {
            dto.setTagList(new ArrayList<>());
            dto.setTagIds(new ArrayList<>());
            dto.setTagCount(0);
        }
        
        // 填充使用人员信息 - 根据userIdList查询用户详情
        if (StringUtils.isNotEmpty(qrCode.getUserIdList()) && StringUtils.isNotEmpty(qrCode.getHospitalId()) && StringUtils.isNotEmpty(qrCode.getAppcode())) {
            try {
                List<WechatWorkUserDTO> userList = new ArrayList<>();
                String[] userIds = qrCode.getUserIdList().split(",");
                
                for (String userId : userIds) {
                    // Ids are trimmed and blanks skipped: " a, ,b" looks up a and b only.
                    if (StringUtils.isNotEmpty(userId.trim())) {
                        WechatWorkUserDTO user = wechatWorkUserService.getUserByUserId(
                            userId.trim(), qrCode.getHospitalId(), qrCode.getAppcode());
                        if (user != null) {
                            userList.add(user);
                        } else {
                            // 如果查询不到用户，创建一个基本的用户对象
                            WechatWorkUserDTO basicUser = new WechatWorkUserDTO();
                            basicUser.setUserId(userId.trim());
                            basicUser.setName("用户" + userId.trim());
                            basicUser.setHospitalId(qrCode.getHospitalId());
                            basicUser.setAppcode(qrCode.getAppcode());
                            userList.add(basicUser);
                        }
                    }
                }
                
                dto.setUserList(userList);
                log.debug("活码使用人员信息填充完成: qrCodeId={}, userCount={}", qrCode.getId(), userList.size());
                
            } catch (Exception e) {
                log.warn("获取活码使用人员信息失败: qrCodeId={}, userIdList={}", 
                    qrCode.getId(), qrCode.getUserIdList(), e);
                dto.setUserList(new ArrayList<>());
            }
        } else {
            dto.setUserList(new ArrayList<>());
        }
        
        // 填充封面图片URL（从欢迎语中提取小程序的pic_media_id对应的图片）
        try {
            // The cover uses the parsed list set above, so it only sees multimedia welcome
            // messages, never the plain welcomeMessage.
            String coverImageUrl = getCoverImageUrl(dto.getWelcomeMessages());
            dto.setCoverImageUrl(coverImageUrl);
        } catch (Exception e) {
            log.warn("获取封面图片URL失败: qrCodeId={}", qrCode.getId(), e);
            dto.setCoverImageUrl(null);
        }
        
        return dto;
    }

    /**
     * 将DTO对象转换为实体
     */
    private QrCode convertToEntity(QrCodeDTO dto) {
        // Reverse of convertToDto for times: epoch millis become LocalDateTime at the same fixed
        // UTC+8 offset. The welcome list becomes JSON, or null when the list is null or empty or
        // serialization fails, so this method never produces an empty-string JSON, unlike
        // setWelcomeMessages.
        QrCode entity = new QrCode();
        // As in convertToDto, copyProperties leaves the mismatched time types alone; the blocks
        // below fill them.
        BeanUtils.copyProperties(dto, entity);
        
        // 手动处理时间字段：将毫秒时间戳转换为LocalDateTime
        if (dto.getCreateTime() != null) {
            // An input of 0 becomes 08:00 local time rather than midnight, because the fixed
            // offset is +8 hours.
            entity.setCreateTime(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(dto.getCreateTime()), 
                ZoneOffset.of("+8")
            ));
        }
        if (dto.getUpdateTime() != null) {
            entity.setUpdateTime(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(dto.getUpdateTime()), 
                ZoneOffset.of("+8")
            ));
        }
        if (dto.getLastScanTime() != null) {
            entity.setLastScanTime(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(dto.getLastScanTime()), 
                ZoneOffset.of("+8")
            ));
        }
        if (dto.getExpireTime() != null) {
            entity.setExpireTime(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(dto.getExpireTime()), 
                ZoneOffset.of("+8")
            ));
        }
        
        // 将welcomeMessages转换为welcomeMessagesJson
        if (dto.getWelcomeMessages() != null && !dto.getWelcomeMessages().isEmpty()) {
            try {
                String welcomeMessagesJson = objectMapper.writeValueAsString(dto.getWelcomeMessages());
                entity.setWelcomeMessagesJson(welcomeMessagesJson);
            } catch (Exception e) {
                // JSON序列化失败，记录日志但不抛出异常
                log.warn("序列化欢迎语JSON失败: welcomeMessages={}", dto.getWelcomeMessages(), e);
                // A failed serialization clears the JSON field instead of stopping the conversion.
                entity.setWelcomeMessagesJson(null);
            }
        } else {
            entity.setWelcomeMessagesJson(null);
        }
        
        return entity;
    }
    
    /**
     * 下载活码二维码图片
     */
    @Override
    public void downloadQrCode(Long id, HttpServletResponse response) {
        // Sends one code's image as a JPEG attachment. A missing code, an empty URL or an empty
        // download writes a short text instead, with no content type set. Only IOException is
        // caught, so runtime exceptions from the mapper or downloader reach the caller.
        try {
            // 1. 获取活码信息
            QrCode qrCode = qrCodeMapper.selectQrCodeById(id);
            // Missing row and missing URL share one text reply, sent before any remote download is
            // tried.
            if (qrCode == null || qrCode.getQrUrl() == null || qrCode.getQrUrl().isEmpty()) {
                response.getWriter().write("未找到活码或活码图片不存在");
                return;
            }
            
            // 2. 从微信url中下载二维码图片数据
            byte[] qrCodeBytes = wechatWorkApiService.downloadMediaFromUrl(qrCode.getQrUrl());
            if (qrCodeBytes == null || qrCodeBytes.length == 0) {
                response.getWriter().write("获取活码图片失败");
                return;
            }
            
            // 3. 返回图片给用户
            // 设置响应头
            response.setContentType("image/jpeg");
            // The file name is the code name as stored, without the sanitizing used for zip
            // entries, encoded as UTF-8 (RFC 5987) so that Tomcat keeps the header.
            response.setHeader("Content-Disposition", ContentDisposition.attachment()
                    .filename(qrCode.getName() + ".jpg", StandardCharsets.UTF_8).build().toString());
            
            // 输出图片数据
            OutputStream os = response.getOutputStream();
            // The bytes go out in one write; closing the stream commits and ends the response.
            os.write(qrCodeBytes);
            os.flush();
            os.close();
            
        } catch (IOException e) {
            log.error("下载活码图片异常: {}", e.getMessage(), e);
            try {
                response.getWriter().write("下载失败: " + e.getMessage());
            } catch (IOException ex) {
                log.error("写入响应异常: {}", ex.getMessage(), ex);
            }
        }
    }


    
    /**
     * Converts each row through convertToDto, so the per-row tag and user lookups apply here too.
     */
    @Override
    public List<QrCodeDTO> getQrCodesByCorpId(String corpId) {
        return qrCodeMapper.selectQrCodesByCorpId(corpId).stream().map(this::convertToDto).collect(Collectors.toList());
    }

    /**
     * Creates a code with tags in a fixed order: validate tags, create the remote config without
     * saving, insert the row, push the new id into the remote state, then link the tags. A remote
     * failure returns before any insert. After the insert, a state update failure is only logged
     * and a tag link failure is reported under tagError while success stays true. The returned map
     * carries the id, URLs, config id and the tag details that passed validation.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> createQrCodeWithTags(QrCodeDTO qrCodeDTO) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始创建带标签的活码: name={}, type={}, hospitalId={}, appcode={}", 
                qrCodeDTO.getName(), qrCodeDTO.getType(), qrCodeDTO.getHospitalId(), qrCodeDTO.getAppcode());
            
            // 1. 转换为实体，创建活码
            QrCode qrCode = convertToEntity(qrCodeDTO);
            // Server times replace any times from the DTO, and scan counters start at zero.
            qrCode.setCreateTime(LocalDateTime.now());
            qrCode.setUpdateTime(LocalDateTime.now());
            qrCode.setScanCount(0);
            qrCode.setTodayScans(0);
            
            // 记录活码基础信息
            log.info("活码基础信息: name={}, type={}, userIdList={}, hospitalId={}, appcode={}", 
                qrCode.getName(), qrCode.getType(), qrCode.getUserIdList(), qrCode.getHospitalId(), qrCode.getAppcode());
            
            // 2. 处理标签：验证标签ID的有效性
            List<Long> validTagIds = new ArrayList<>();
            List<UserTagDTO> validTags = new ArrayList<>();
            
            // Tag validation runs before any remote call; only tags with the same hospitalId,
            // status 1 and, when given, the same appcode survive.
            if (qrCodeDTO.getTagIds() != null && !qrCodeDTO.getTagIds().isEmpty()) {
                // 验证标签ID的有效性
                validTagIds = validateTags(qrCodeDTO.getTagIds(), qrCodeDTO.getHospitalId(), qrCodeDTO.getAppcode());
                log.info("标签验证结果: 原始标签数={}, 有效标签数={}, validTagIds={}", 
                    qrCodeDTO.getTagIds().size(), validTagIds.size(), validTagIds);
                
                if (!validTagIds.isEmpty()) {
                    // 获取标签详情
                    validTags = tagService.getTagsByIds(validTagIds);
                    log.info("获取到有效标签详情: tagCount={}, tagNames={}", 
                        validTags.size(), validTags.stream().map(UserTagDTO::getName).collect(Collectors.joining(",")));
                    
                    // The joined tag names are only logged; nothing stores them on the entity.
                    String tagNames = validTags.stream()
                        .map(UserTagDTO::getName)
                        .collect(Collectors.joining(","));
                    log.info("设置活码标签字段: tagNames={}", tagNames);
                }
            }
            
            // 3. 在创建企业微信活码之前，将完整的多媒体欢迎语信息设置到qrCode实体
            if (qrCode.getWelcomeMessagesJson() != null) {
                // These logs only report what convertToEntity already set; the block below then
                // serializes the welcome list a second time into the same field.
                log.info("活码包含欢迎语: length={}", qrCode.getWelcomeMessagesJson().length());
            } else if (qrCode.getWelcomeMessage() != null) {
                log.info("活码包含简单欢迎语: message={}", qrCode.getWelcomeMessage());
            } else {
                log.info("活码未设置欢迎语");
            }
            if (qrCodeDTO.getWelcomeMessages() != null && !qrCodeDTO.getWelcomeMessages().isEmpty()) {
                try {
                    String welcomeMessagesJson = objectMapper.writeValueAsString(qrCodeDTO.getWelcomeMessages());
                    qrCode.setWelcomeMessagesJson(welcomeMessagesJson);
                    log.info("设置活码欢迎语: messageCount={}", qrCodeDTO.getWelcomeMessages().size());
                } catch (Exception e) {
                    log.error("序列化欢迎语失败: {}", e.getMessage(), e);
                    // 不阻塞主流程，继续执行
                }
            }
            
            // 4. 创建企业微信活码（传递完整参数）
            Map<String, Object> wechatResult = createWechatQrCode(qrCode);
            // On success createWechatQrCode has already written wechatConfigId, qrUrl and
            // configUrl onto this same entity, which the insert below saves.
            log.info("企业微信活码创建结果: success={}, message={}", wechatResult.get("success"), wechatResult.get("message"));
            
            // Every path of createWechatQrCode and createGroupQrCodeWithoutId puts a success key,
            // so the unboxing has a value to read.
            if (!(Boolean) wechatResult.get("success")) {
                // 微信活码创建失败，直接返回错误，不保存数据库
                result.put("success", false);
                result.put("message", wechatResult.get("message"));
                return result;
            }
            
            // 微信活码创建成功，记录以下信息用于后续逻辑
            log.info("企业微信活码创建成功: wechatConfigId={}, qrUrl={}, configUrl={}", 
                qrCode.getWechatConfigId(), qrCode.getQrUrl(), qrCode.getConfigUrl());
            
            // 5. 保存活码到数据库
            int rows = qrCodeMapper.insertQrCode(qrCode);
            // A zero row count returns failure; none of the later steps run.
            if (rows <= 0) {
                log.error("保存活码到数据库失败: name={}, wechatConfigId={}", 
                    qrCode.getName(), qrCode.getWechatConfigId());
                result.put("success", false);
                result.put("message", "保存活码信息失败");
                return result;
            }
            
            // qrCodeId is read after the insert and feeds both the remote state and every tag
            // relation.
            Long qrCodeId = qrCode.getId();
            // Next the remote state is replaced now that the id exists: at creation the id was
            // normally null, so state was temp_<millis> or usageLimit=N, and it becomes qrcode_42
            // or, with a limit of 5, usageLimit=5&qrcode_42.
            log.info("活码保存成功: qrCodeId={}, wechatConfigId={}, qrUrl={}, welcomeMessages={}", 
                qrCodeId, qrCode.getWechatConfigId(), qrCode.getQrUrl(), 
                qrCode.getWelcomeMessagesJson() != null ? "已设置" : "未设置");
            
            // 6. 更新活码state参数，添加活码ID
            updateWechatQrCodeState(qrCode);
            
            // 7. 批量创建标签关联（失败不影响活码创建成功）
            if (!validTagIds.isEmpty()) {
                try {
                    // Each relation takes hospitalId, appcode and createUser from the request DTO.
                    List<QrCodeTagRelation> relations = validTagIds.stream()
                        .map(tagId -> createTagRelation(qrCodeId, tagId, qrCodeDTO))
                        .collect(Collectors.toList());
                    
                    int tagRows = qrCodeTagRelationMapper.batchInsert(relations);
                    log.info("标签关联批量创建完成: qrCodeId={}, tagRelationCount={}, tagNames={}", 
                        qrCodeId, tagRows, validTags.stream().map(UserTagDTO::getName).collect(Collectors.joining(",")));
                } catch (Exception e) {
                    log.error("批量创建标签关联失败: qrCodeId={}, validTagIds={}", qrCodeId, validTagIds, e);
                    // A tag link failure does not turn the result into a failure; its message goes
                    // under tagError.
                    result.put("tagError", "标签关联创建失败: " + e.getMessage());
                }
            }
            
            // 8. 构建返回结果
            result.put("success", true);
            result.put("message", "创建成功");
            result.put("id", qrCodeId);
            result.put("qrUrl", qrCode.getQrUrl());
            result.put("configUrl", qrCode.getConfigUrl());
            result.put("wechatConfigId", qrCode.getWechatConfigId());
            // tagCount counts tag details returned for the valid ids, which can be fewer than the
            // ids sent.
            result.put("tagCount", validTags.size());
            result.put("tags", validTags);
            
            log.info("活码创建完成: qrCodeId={}, name={}, wechatConfigId={}, tagCount={}", 
                qrCodeId, qrCode.getName(), qrCode.getWechatConfigId(), validTags.size());
            
            log.info("返回结果: {}", result);
            
        } catch (Exception e) {
            log.error("创建带标签的活码失败: name={}, type={}, error={}", 
                qrCodeDTO.getName(), qrCodeDTO.getType(), e.getMessage(), e);
            result.put("success", false);
            result.put("message", "创建活码失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 创建企业微信活码（无ID版本，不保存数据库）
     */
    private Map<String, Object> createWechatQrCode(QrCode qrCode) {
        // Remote half of createQrCodeWithTags: finds the corp and token, creates a contact way or,
        // for group, a join way, and on success writes config id, image URL and share URL onto the
        // passed entity. It never touches the database and returns only success and, on failure, a
        // message. Unlike createQrCode it sends the multimedia welcome messages through
        // buildWelcomeMessageForCreate and always sets a state.
        Map<String, Object> result = new HashMap<>();
        
        try {
            log.info("开始创建企业微信活码（无ID版本）: type={}, name={}", qrCode.getType(), qrCode.getName());
            
            // 检查企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    qrCode.getHospitalId(), qrCode.getAppcode());
            
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.error("创建活码失败: 找不到有效的企业微信配置");
                result.put("success", false);
                result.put("message", "找不到有效的企业微信配置");
                return result;
            }
            
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            log.info("使用企业微信配置: corpId={}", suiteAuthorizedCorp.getCorpId());
            
            // 获取企业微信的access_token
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (accessToken == null) {
                log.error("创建活码失败: 获取企业微信访问令牌失败");
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            log.info("获取到企业微信访问令牌: tokenLength={}", accessToken.length());
            
            // 创建企业微信活码
            Map<String, Object> apiParams = new HashMap<>();
            
            // 根据活码类型设置不同参数
            if ("single".equals(qrCode.getType())) {
                // 单人活码
                apiParams.put("type", 1); // 单人
                apiParams.put("scene", 2);
                
                if (qrCode.getUserIdList() == null || qrCode.getUserIdList().isEmpty()) {
                    log.error("单人活码必须指定使用人员");
                    result.put("success", false);
                    result.put("message", "单人活码必须指定使用人员");
                    return result;
                }
                
                // Only the first id goes to a single-person code, e.g. "u1,u2" sends "u1".
                String userId = qrCode.getUserIdList().split(",")[0];
                apiParams.put("user", userId); // 取第一个员工
                log.info("设置单人活码用户: userId={}", userId);
            } else if ("multi".equals(qrCode.getType())) {
                // 多人活码
                apiParams.put("type", 2); // 多人
                apiParams.put("scene", 2);
                
                if (qrCode.getUserIdList() == null || qrCode.getUserIdList().isEmpty()) {
                    log.error("多人活码必须指定使用人员");
                    result.put("success", false);
                    result.put("message", "多人活码必须指定使用人员");
                    return result;
                }
                
                List<String> userList = Arrays.asList(qrCode.getUserIdList().split(","));
                apiParams.put("user", userList); // 取所有员工
                log.info("设置多人活码用户: userList={}", userList);
            } else if ("group".equals(qrCode.getType())) {
                // 群聊活码
                log.info("创建群聊活码");
                return createGroupQrCodeWithoutId(qrCode, accessToken);
            } else {
                log.error("不支持的活码类型: {}", qrCode.getType());
                result.put("success", false);
                result.put("message", "不支持的活码类型: " + qrCode.getType());
                return result;
            }
            
            // 设置过期时间
            if (qrCode.getExpireTime() != null) {
                // Seconds left until expiry at a fixed UTC+8 offset on both sides; an expiry one
                // day ahead gives 86400, one already past a negative value.
                long expireSeconds = qrCode.getExpireTime().toEpochSecond(ZoneOffset.of("+8")) - 
                                   LocalDateTime.now().toEpochSecond(ZoneOffset.of("+8"));
                apiParams.put("expires_in", expireSeconds);
                log.info("设置活码过期时间: expireTime={}, expireSeconds={}", qrCode.getExpireTime(), expireSeconds);
            }
            
            // 设置使用次数限制到state参数
            if (qrCode.getUsageLimit() != null && qrCode.getUsageLimit() > 0) {
                // 如果有ID，在state中包含ID和使用次数限制
                if (qrCode.getId() != null) {
                    // state forms: usageLimit=5&qrcode_42 with a limit and id, usageLimit=5 with a
                    // limit and no id, qrcode_42 with only an id, and temp_ plus epoch millis with
                    // neither. From createQrCodeWithTags the id is normally null, and
                    // updateWechatQrCodeState replaces the state after the insert.
                    apiParams.put("state", "usageLimit=" + qrCode.getUsageLimit() + "&qrcode_" + qrCode.getId());
                } else {
                    apiParams.put("state", "usageLimit=" + qrCode.getUsageLimit());
                }
                log.info("设置活码使用次数限制: usageLimit={}", qrCode.getUsageLimit());
            } else {
                // 没有使用次数限制时，只设置ID
                if (qrCode.getId() != null) {
                    apiParams.put("state", "qrcode_" + qrCode.getId());
                } else {
                    apiParams.put("state", "temp_" + System.currentTimeMillis());
                }
                log.info("设置活码state参数: state={}", apiParams.get("state"));
            }
            
            // 构建欢迎语内容，支持多媒体格式
            Object welcomeMessage = buildWelcomeMessageForCreate(qrCode);
            // The builder picks one conclusion: the first convertible non-text message, else all
            // text messages joined by newlines, else the plain welcomeMessage; null leaves
            // conclusions out.
            if (welcomeMessage != null) {
                apiParams.put("conclusions", welcomeMessage);
                if (welcomeMessage instanceof Map) {
                    // Unchecked cast; the builder only ever returns maps or null, and the map is
                    // read here just for its msgtype in the log.
                    Map<String, Object> msgMap = (Map<String, Object>) welcomeMessage;
                    log.info("活码设置欢迎语: msgType={}", msgMap.get("msgtype"));
                } else if (welcomeMessage instanceof List) {
                    log.info("活码设置多条欢迎语: messageCount={}", ((List<?>) welcomeMessage).size());
                }
            } else {
                log.info("活码未设置欢迎语");
            }
            
            log.info("调用企业微信创建活码API，最终参数: apiParams={}", apiParams);
            
            // 调用企业微信API创建活码
            Map<String, Object> apiResult = wechatWorkApiService.addContactWay(accessToken, apiParams);
            
            // Single and multi both reach the contact-way API; group returned earlier through
            // createGroupQrCodeWithoutId.
            log.info("企业微信创建活码API响应: apiResult={}", apiResult);
            
            if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                // 创建成功
                String configId = (String) apiResult.get("config_id");
                String qrUrl = (String) apiResult.get("qr_code");
                
                qrCode.setWechatConfigId(configId);
                qrCode.setQrUrl(qrUrl);
                // Only contact ways reach this point, so the conf share path is used.
                qrCode.setConfigUrl("https://work.weixin.qq.com/ww_share/conf/" + configId);
                
                log.info("企业微信活码创建成功: configId={}, qrUrl={}", configId, qrUrl);
                result.put("success", true);
            } else {
                // 创建失败 - 构建详细的错误信息
                String errorMsg = "创建企业微信活码失败: " + (apiResult != null ? apiResult.get("errmsg") : "API调用失败");
                log.error("企业微信活码创建失败: error={}, apiResult={}", errorMsg, apiResult);
                result.put("success", false);
                result.put("message", errorMsg);
            }
        } catch (Exception e) {
            log.error("创建企业微信活码异常: name={}", qrCode.getName(), e);
            result.put("success", false);
            result.put("message", "创建企业微信活码异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 创建群聊活码（无ID版本）
     */
    private Map<String, Object> createGroupQrCodeWithoutId(QrCode qrCode, String accessToken) {
        // Join-way variant for createWechatQrCode: same room fields as createGroupQrCode but no
        // state and no insert; on success it writes the config id, image URL and groupjoin share
        // URL onto the entity.
        Map<String, Object> result = new HashMap<>();
        
        try {
            Map<String, Object> apiParams = new HashMap<>();
            
            // 群聊参数
            if (qrCode.getGroupChatId() == null || qrCode.getGroupChatId().isEmpty()) {
                result.put("success", false);
                result.put("message", "群聊活码必须指定群聊ID");
                return result;
            }
            
            apiParams.put("chat_id", qrCode.getGroupChatId());
            
            // 有欢迎语时设置群聊相关参数
            if (qrCode.getWelcomeMessage() != null && !qrCode.getWelcomeMessage().isEmpty()) {
                apiParams.put("auto_create_room", 0); // 不自动创建群
                apiParams.put("room_base_name", qrCode.getName());
                apiParams.put("room_base_id", qrCode.getGroupChatId());
            }
            log.info("调用企业微信创建群聊活码API: apiParams={}", apiParams);
            
            // 调用企业微信API创建群聊活码
            Map<String, Object> apiResult = wechatWorkApiService.addGroupJoinWay(accessToken, apiParams);
            
            log.info("企业微信创建群聊活码API响应: apiResult={}", apiResult);
            
            if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                // 创建成功
                String configId = (String) apiResult.get("config_id");
                String qrUrl = (String) apiResult.get("qr_code");
                
                qrCode.setWechatConfigId(configId);
                qrCode.setQrUrl(qrUrl);
                qrCode.setConfigUrl("https://work.weixin.qq.com/ww_share/groupjoin/" + configId);
                
                result.put("success", true);
            } else {
                // 创建失败
                result.put("success", false);
                result.put("message", "创建企业微信群聊活码失败: " + (apiResult != null ? apiResult.get("errmsg") : "API调用失败"));
            }
        } catch (Exception e) {
            log.error("创建群聊活码异常: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "创建群聊活码异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 更新活码的state参数，添加二维码ID
     */
    private void updateWechatQrCodeState(QrCode qrCode) {
        // Best-effort update of the remote state once the row has an id; every failure path only
        // logs. It needs both id and wechatConfigId, looks up its own corp and token, and sends
        // only config_id and state through updateWechatWay, so group codes go to the join-way API.
        try {
            if (qrCode.getId() == null || qrCode.getWechatConfigId() == null) {
                log.warn("无法更新活码state参数: qrCodeId={}, wechatConfigId={}", qrCode.getId(), qrCode.getWechatConfigId());
                return;
            }
            
            log.info("开始更新活码state参数: qrCodeId={}, wechatConfigId={}", qrCode.getId(), qrCode.getWechatConfigId());
            
            // 检查企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    qrCode.getHospitalId(), qrCode.getAppcode());
            
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.warn("无法更新活码state参数: 找不到有效的企业微信配置");
                return;
            }
            
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信的access_token
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (accessToken == null) {
                log.warn("获取企业微信访问令牌失败，无法更新state参数");
                return;
            }
            
            // 构建新的state参数
            String newState;
            // With usage limit 5 and id 42 the state is usageLimit=5&qrcode_42; without a positive
            // limit it is qrcode_42.
            if (qrCode.getUsageLimit() != null && qrCode.getUsageLimit() > 0) {
                newState = "usageLimit=" + qrCode.getUsageLimit() + "&qrcode_" + qrCode.getId();
            } else {
                newState = "qrcode_" + qrCode.getId();
            }
            
            // 构建更新参数
            Map<String, Object> updateParams = new HashMap<>();
            updateParams.put("config_id", qrCode.getWechatConfigId());
            updateParams.put("state", newState);
            
            log.info("更新活码state参数: qrCodeId={}, newState={}", qrCode.getId(), newState);
            
            // 调用企业微信API更新活码
            Map<String, Object> updateResult = updateWechatWay(qrCode, accessToken, updateParams);
            
            if (updateResult != null && "0".equals(String.valueOf(updateResult.get("errcode")))) {
                log.info("活码state参数更新成功: qrCodeId={}, newState={}", qrCode.getId(), newState);
            } else {
                log.warn("活码state参数更新失败: qrCodeId={}, error={}", qrCode.getId(), 
                    updateResult != null ? updateResult.get("errmsg") : "API调用失败");
            }
            
        } catch (Exception e) {
            log.error("更新活码state参数异常: qrCodeId={}", qrCode.getId(), e);
        }
    }
    
    /**
     * 验证标签ID的有效性
     * 
     * @param tagIds 标签ID列表
     * @param hospitalId 医院ID
     * @param appcode 应用编码
     * @return 有效的标签ID列表
     */
    private List<Long> validateTags(List<Long> tagIds, String hospitalId, String appcode) {
        // Keeps, in input order, each tag id whose tag exists, belongs to the same hospitalId, has
        // status exactly 1, and matches appcode when one is given. A null hospitalId rejects every
        // tag, an empty appcode skips the appcode check, and duplicates in the input are kept as
        // duplicates.
        List<Long> validTagIds = new ArrayList<>();
        
        if (tagIds == null || tagIds.isEmpty()) {
            return validTagIds;
        }
        
        for (Long tagId : tagIds) {
            try {
                // 检查标签是否存在且有效
                UserTagDTO tag = tagService.getTagById(tagId);
                if (tag != null) {
                    // 验证标签是否属于当前医院和应用（使用安全的equals比较）
                    boolean hospitalMatch = (hospitalId != null && hospitalId.equals(tag.getHospitalId()));
                    // Status must be exactly 1; null or any other value rejects the tag.
                    boolean statusValid = (tag.getStatus() != null && tag.getStatus() == 1);
                    
                    // appcode验证：如果提供了appcode就验证，如果没提供就不验证
                    boolean appcodeMatch = true;
                    // Example: appcode "" accepts a tag with any appcode, while appcode "a1" needs
                    // tag appcode "a1".
                    if (appcode != null && !appcode.isEmpty()) {
                        appcodeMatch = appcode.equals(tag.getAppcode());
                    }
                    
                    // All three checks must pass; each rejection is logged with the request's and
                    // the tag's values side by side.
                    if (hospitalMatch && appcodeMatch && statusValid) {
                        validTagIds.add(tagId);
                        log.debug("标签验证通过: tagId={}, tagName={}", tagId, tag.getName());
                    } else {
                        log.warn("标签验证失败: tagId={}, hospitalId={}, tagHospitalId={}, appcode={}, tagAppcode={}, status={}", 
                            tagId, hospitalId, tag.getHospitalId(), appcode, tag.getAppcode(), tag.getStatus());
                    }
                } else {
                    log.warn("标签不存在: tagId={}", tagId);
                }
            } catch (Exception e) {
                // A lookup exception drops only this tag and the loop continues with the next one.
                log.error("验证标签时发生异常: tagId={}, hospitalId={}, appcode={}", tagId, hospitalId, appcode, e);
            }
        }
        
        return validTagIds;
    }
    
    /**
     * 创建标签关联实体
     * 
     * @param qrCodeId 活码ID
     * @param tagId 标签ID
     * @param qrCodeDTO 活码DTO（用于获取上下文信息）
     * @return 标签关联实体
     */
    private QrCodeTagRelation createTagRelation(Long qrCodeId, Long tagId, QrCodeDTO qrCodeDTO) {
        // Builds one link for createQrCodeWithTags; the add user is the code's creator from the
        // DTO, and both times are now.
        QrCodeTagRelation relation = new QrCodeTagRelation();
        relation.setQrCodeId(qrCodeId);
        relation.setTagId(tagId);
        relation.setHospitalId(qrCodeDTO.getHospitalId());
        relation.setAppcode(qrCodeDTO.getAppcode());
        relation.setAddUser(qrCodeDTO.getCreateUser()); // 使用创建人作为添加人
        relation.setAddTime(LocalDateTime.now());
        relation.setCreateTime(LocalDateTime.now());
        
        return relation;
    }
    
    /**
     * Adds links for valid tags not yet linked to the code. False for null or empty input, a
     * missing code, no valid tags or an exception; true when every valid tag was already linked,
     * without writing anything. Duplicates within tagIds are not removed: [3, 3] for an unlinked
     * tag 3 builds two relations.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean addTagsToQrCode(Long qrCodeId, List<Long> tagIds, String addUser) {
        if (qrCodeId == null || tagIds == null || tagIds.isEmpty()) {
            return false;
        }
        
        try {
            // 获取活码来获取医院和应用信息
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode == null) {
                log.error("活码不存在: qrCodeId={}", qrCodeId);
                return false;
            }
            
            // 验证标签ID的有效性
            List<Long> validTagIds = validateTags(tagIds, qrCode.getHospitalId(), qrCode.getAppcode());
            if (validTagIds.isEmpty()) {
                log.warn("没有有效的标签: qrCodeId={}, tagIds={}", qrCodeId, tagIds);
                return false;
            }
            
            // 检查是否已经存在这些标签关联（避免重复添加）
            List<QrCodeTagRelation> existingRelations = qrCodeTagRelationMapper.selectByQrCodeId(qrCodeId);
            // Existing links are read once and compared by tag id.
            Set<Long> existingTagIds = existingRelations.stream()
                .map(QrCodeTagRelation::getTagId)
                .collect(Collectors.toSet());
            
            // 过滤掉已存在的标签
            List<Long> newTagIds = validTagIds.stream()
                .filter(tagId -> !existingTagIds.contains(tagId))
                .collect(Collectors.toList());
            
            if (newTagIds.isEmpty()) {
                log.info("所有标签已存在关联: qrCodeId={}", qrCodeId);
                // Example: [1, 2] when 1 and 2 are already linked writes nothing and returns true.
                return true;
            }
            
            // 创建新的标签关联
            List<QrCodeTagRelation> newRelations = newTagIds.stream()
                .map(tagId -> {
                    QrCodeTagRelation relation = new QrCodeTagRelation();
                    relation.setQrCodeId(qrCodeId);
                    relation.setTagId(tagId);
                    // Relations take hospitalId and appcode from the stored code, unlike
                    // createTagRelation, which uses the DTO.
                    relation.setHospitalId(qrCode.getHospitalId());
                    relation.setAppcode(qrCode.getAppcode());
                    relation.setAddUser(addUser);
                    relation.setAddTime(LocalDateTime.now());
                    relation.setCreateTime(LocalDateTime.now());
                    return relation;
                })
                .collect(Collectors.toList());
            
            int rows = qrCodeTagRelationMapper.batchInsert(newRelations);
            
            // updateTime is refreshed only when rows were inserted; refresh errors are swallowed.
            if (rows > 0) {
                // 刷新活码更新时间
                refreshQrCodeUpdateTime(qrCodeId);
            }
            
            return rows > 0;
            
        } catch (Exception e) {
            log.error("添加活码标签失败: qrCodeId={}, tagIds={}", qrCodeId, tagIds, e);
            return false;
        }
    }
    
    /**
     * Loads the code's relations, then the tag details for their tag ids in one call. A null id,
     * no relations or any exception gives an empty list; order and any missing tags follow
     * getTagsByIds.
     */
    @Override
    public List<UserTagDTO> getQrCodeTags(Long qrCodeId) {
        if (qrCodeId == null) {
            return new ArrayList<>();
        }
        
        try {
            // 获取活码的标签关联
            List<QrCodeTagRelation> relations = qrCodeTagRelationMapper.selectByQrCodeId(qrCodeId);
            
            if (relations.isEmpty()) {
                return new ArrayList<>();
            }
            
            // 获取标签详情
            List<Long> tagIds = relations.stream()
                .map(QrCodeTagRelation::getTagId)
                .collect(Collectors.toList());
            
            return tagService.getTagsByIds(tagIds);
            
        } catch (Exception e) {
            log.error("获取活码标签失败: qrCodeId={}", qrCodeId, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Deletes one link; true only when a row was removed, which also refreshes updateTime.
     * Removing a tag that is not linked returns false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeTagFromQrCode(Long qrCodeId, Long tagId) {
        if (qrCodeId == null || tagId == null) {
            return false;
        }
        
        try {
            int rows = qrCodeTagRelationMapper.deleteByQrCodeIdAndTagId(qrCodeId, tagId);
            
            if (rows > 0) {
                // 刷新活码更新时间
                refreshQrCodeUpdateTime(qrCodeId);
            }
            
            return rows > 0;
            
        } catch (Exception e) {
            log.error("移除活码标签失败: qrCodeId={}, tagId={}", qrCodeId, tagId, e);
            return false;
        }
    }
    
    /**
     * Increments scan counters for a code. It reads the row first and compares the date of
     * lastScanTime with today's date in the server's default zone: a first scan, or a last scan on
     * an earlier day, takes updateQrCodeScanCountWithReset; otherwise updateQrCodeScanCount adds
     * to both counters.
     */
    @Override
    public boolean updateScanCount(Long qrCodeId) {
        if (qrCodeId == null) {
            return false;
        }
        
        try {
            // 获取活码信息，检查是否需要重置today_scans
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode == null) {
                log.warn("活码不存在: qrCodeId={}", qrCodeId);
                return false;
            }
            
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime lastScanTime = qrCode.getLastScanTime();
            
            // 首次扫码或最后扫码时间不是今天时，需要重置当日扫码数量
            boolean needResetToday = false;
            // Example: last scan yesterday at 23:59 and now 00:01 takes the reset path; two scans
            // on the same afternoon take the increment path.
            if (lastScanTime == null || !lastScanTime.toLocalDate().equals(now.toLocalDate())) {
                needResetToday = true;
                log.debug("活码需要重置今日扫码数量: qrCodeId={}, lastScanTime={}, today={}", 
                    qrCodeId, lastScanTime, now.toLocalDate());
            }
            
            int rows;
            // The reset path also covers the very first scan, when lastScanTime is null.
            if (needResetToday) {
                // 重置当日扫码数量并设置为1，同时更新总扫码数和最后扫码时间
                rows = qrCodeMapper.updateQrCodeScanCountWithReset(qrCodeId);
                log.debug("重置式更新活码扫码次数: qrCodeId={}, rows={}", qrCodeId, rows);
            } else {
                // 累加式更新：总扫码数+1，当日扫码数+1，更新最后扫码时间
                rows = qrCodeMapper.updateQrCodeScanCount(qrCodeId);
                log.debug("累加式更新活码扫码次数: qrCodeId={}, rows={}", qrCodeId, rows);
            }
            
            // false for an unknown id, a zero row count or any exception.
            return rows > 0;
            
        } catch (Exception e) {
            log.error("更新活码扫码次数失败: qrCodeId={}", qrCodeId, e);
            return false;
        }
    }
    
    /**
     * 标签变更后刷新活码的更新时间
     * 
     * @param qrCodeId 活码ID
     */
    private void refreshQrCodeUpdateTime(Long qrCodeId) {
        // Touches updateTime after a tag change. Errors are logged and swallowed, so the tag
        // change that called it still counts as done.
        try {
            // The update carries only the id and a new updateTime.
            QrCode qrCode = new QrCode();
            qrCode.setId(qrCodeId);
            qrCode.setUpdateTime(LocalDateTime.now());
            
            qrCodeMapper.updateQrCode(qrCode);
            
        } catch (Exception e) {
            log.error("更新活码tags字段失败: qrCodeId={}", qrCodeId, e);
        }
    }
    
    /**
     * Saves the welcome list as JSON on the row, then pushes it to the remote config. The return
     * reflects only the database write; sync failures are logged inside
     * syncWelcomeMessagesToWechat. A null id, missing code or serialization exception gives false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean setWelcomeMessages(Long qrCodeId, List<WelcomeMessageDTO> welcomeMessages) {
        if (qrCodeId == null) {
            return false;
        }
        
        try {
            // 获取活码信息用于同步到企业微信
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode == null) {
                log.error("活码不存在: qrCodeId={}", qrCodeId);
                return false;
            }
            
            // A null or empty list stores an empty string, which clears the multimedia welcome
            // messages in the database (a null JSON would be skipped by the selective update), and
            // which every reader of the column takes for "no multimedia welcome".
            String welcomeMessagesJson = "";
            // writeValueAsString throws on failure, which the outer catch turns into false before
            // anything is written.
            if (welcomeMessages != null && !welcomeMessages.isEmpty()) {
                welcomeMessagesJson = objectMapper.writeValueAsString(welcomeMessages);
            }
            
            // 更新活码欢迎语
            QrCode updateQrCode = new QrCode();
            updateQrCode.setId(qrCodeId);
            updateQrCode.setWelcomeMessagesJson(welcomeMessagesJson);
            updateQrCode.setUpdateTime(LocalDateTime.now());
            
            int rows = qrCodeMapper.updateQrCode(updateQrCode);
            
            // 同步欢迎语到企业微信
            if (rows > 0) {
                // qrCode is the row read before this update, so its welcomeMessagesJson still
                // holds the old value; the sync works from the new list passed alongside.
                syncWelcomeMessagesToWechat(qrCode, welcomeMessages);
            }
            
            return rows > 0;
            
        } catch (Exception e) {
            log.error("设置活码欢迎语失败: qrCodeId={}", qrCodeId, e);
            return false;
        }
    }
    
    /**
     * Updates the code's remote config: a join way for a group code, a contact way otherwise.
     */
    private Map<String, Object> updateWechatWay(QrCode qrCode, String accessToken, Map<String, Object> params) {
        // The stored type decides the API: "group" uses the join-way update, every other value the
        // contact-way update.
        return "group".equals(qrCode.getType())
            ? wechatWorkApiService.updateGroupJoinWay(accessToken, params)
            : wechatWorkApiService.updateContactWay(accessToken, params);
    }
    
    /**
     * Reads the stored JSON into a list; a null id, missing row, empty JSON or parse error gives
     * an empty list.
     */
    @Override
    public List<WelcomeMessageDTO> getWelcomeMessages(Long qrCodeId) {
        if (qrCodeId == null) {
            return new ArrayList<>();
        }
        
        try {
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode == null || StringUtils.isEmpty(qrCode.getWelcomeMessagesJson())) {
                return new ArrayList<>();
            }
            
            return objectMapper.readValue(
                qrCode.getWelcomeMessagesJson(), 
                new TypeReference<List<WelcomeMessageDTO>>() {}
            );
            
        } catch (Exception e) {
            log.error("获取活码欢迎语失败: qrCodeId={}", qrCodeId, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Stores the file in object storage under media/<type>, then uploads it as remote media. When
     * the remote upload yields no media id the stored file is deleted and failure is returned; on
     * success the map carries the media id, name, size, storage path and URL.
     */
    @Override
    public Map<String, Object> uploadMediaFile(MultipartFile file, String type) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            if (file == null || file.isEmpty()) {
                result.put("success", false);
                result.put("message", "文件不能为空");
                return result;
            }
            
            String originalFilename = file.getOriginalFilename();
            
            // 先上传到OSS获取本地路径
            Map<String, Object> ossResult = ossService.uploadFile(file, "media/" + type);
            // The storage result must carry a success Boolean; a missing key makes the unboxing
            // throw, which the catch reports.
            if (!(Boolean) ossResult.get("success")) {
                result.put("success", false);
                result.put("message", "文件上传OSS失败: " + ossResult.get("message"));
                return result;
            }
            
            String ossPath = (String) ossResult.get("ossPath");
            String fileUrl = (String) ossResult.get("fileUrl");
            
            // 上传到企业微信获取媒体ID
            String mediaId = uploadToWechatMedia(file, type);
            
            // A null media id covers every remote failure: no config, no token, a rejected upload
            // or an exception inside uploadToWechatMedia, including one from a null type.
            if (mediaId != null) {
                result.put("success", true);
                result.put("mediaId", mediaId);
                result.put("filename", originalFilename);
                result.put("filesize", file.getSize());
                result.put("ossPath", ossPath);
                result.put("fileUrl", fileUrl);
                result.put("message", "上传成功");
                
                log.info("媒体文件上传成功: fileName={}, type={}, mediaId={}, ossPath={}", 
                    originalFilename, type, mediaId, ossPath);
            } else {
                result.put("success", false);
                result.put("message", "上传到企业微信失败");
                
                // 如果微信上传失败，删除OSS上的文件
                ossService.deleteFile(ossPath);
            }
            
        } catch (Exception e) {
            log.error("上传媒体文件失败: type={}, filename={}", type, file.getOriginalFilename(), e);
            result.put("success", false);
            result.put("message", "上传失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Builds one preview line per message, like 消息1: [文本] 你好, joined by newlines. A null or empty
     * list gives success with 暂无欢迎语. A null msgType or a missing sub-object for the given type
     * throws inside the loop, which turns the whole preview into a failure result.
     */
    @Override
    public Map<String, Object> previewWelcomeMessages(List<WelcomeMessageDTO> welcomeMessages) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            if (welcomeMessages == null || welcomeMessages.isEmpty()) {
                result.put("success", true);
                result.put("preview", "暂无欢迎语");
                return result;
            }
            
            StringBuilder preview = new StringBuilder();
            
            for (int i = 0; i < welcomeMessages.size(); i++) {
                WelcomeMessageDTO message = welcomeMessages.get(i);
                
                preview.append("消息").append(i + 1).append(": ");
                
                switch (message.getMsgType()) {
                    case "text":
                        preview.append("[文本] ").append(message.getText().getContent());
                        break;
                    case "image":
                        preview.append("[图片] 媒体ID: ").append(message.getImage().getMediaId());
                        break;
                    case "video":
                        preview.append("[视频] ").append(message.getVideo().getTitle())
                              .append(" - ").append(message.getVideo().getDescription());
                        break;
                    case "file":
                        preview.append("[文件] ").append(message.getFile().getFilename());
                        break;
                    case "link":
                        preview.append("[链接] ").append(message.getLink().getTitle())
                              .append(" - ").append(message.getLink().getUrl());
                        break;
                    case "miniprogram":
                        preview.append("[小程序] ").append(message.getMiniprogram().getTitle())
                              .append(" (").append(message.getMiniprogram().getAppid()).append(")");
                        break;
                    default:
                        // Unknown types still get a line naming the type, so the number of lines
                        // matches messageCount.
                        preview.append("[未知类型] ").append(message.getMsgType());
                }
                
                // The newline goes between messages only, not after the last one.
                if (i < welcomeMessages.size() - 1) {
                    preview.append("\n");
                }
            }
            
            result.put("success", true);
            result.put("preview", preview.toString());
            result.put("messageCount", welcomeMessages.size());
            
        } catch (Exception e) {
            log.error("预览欢迎语失败", e);
            result.put("success", false);
            result.put("message", "预览生成失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 同步欢迎语到企业微信
     * 
     * @param qrCode 活码实体
     * @param welcomeMessages 欢迎语列表
     */
    private void syncWelcomeMessagesToWechat(QrCode qrCode, List<WelcomeMessageDTO> welcomeMessages) {
        // Pushes a welcome list to the code's remote config; every failure path logs and returns
        // without throwing, so the database write in setWelcomeMessages stands.
        try {
            // 检查企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper
                .selectByHospitalIdAndAppcode(qrCode.getHospitalId(), qrCode.getAppcode());
            
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.warn("未找到企业微信配置，跳过同步欢迎语: hospitalId={}, appcode={}", 
                    qrCode.getHospitalId(), qrCode.getAppcode());
                return;
            }
            
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 获取企业微信访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            
            // An empty token counts as missing here, as well as null.
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，跳过同步欢迎语");
                return;
            }
            
            // 构建企业微信欢迎语内容
            Map<String, Object> apiParams = new HashMap<>();
            apiParams.put("config_id", qrCode.getWechatConfigId());
            
            // With a null or empty list, apiParams keeps only config_id and is still sent.
            if (welcomeMessages != null && !welcomeMessages.isEmpty()) {
                // 支持多条欢迎语
                List<Map<String, Object>> conclusions = new ArrayList<>();
                
                for (WelcomeMessageDTO message : welcomeMessages) {
                    Map<String, Object> conclusion = convertToWechatMessage(message);
                    if (conclusion != null) {
                        conclusions.add(conclusion);
                    }
                }
                
                if (!conclusions.isEmpty()) {
                    // conclusions只接受一个对象：多条消息时与修改活码相同，取第一条非文本消息，否则合并所有文本
                    if (conclusions.size() == 1) {
                        // Exactly one convertible message is sent as is. With more, the list goes
                        // through buildWelcomeMessageForUpdate, which keeps the first convertible
                        // non-text message or joins all texts. Example: [text hi, image X, text
                        // bye] sends image X only, while [text hi, miniprogram without
                        // pic_media_id] converts to one conclusion and sends text hi directly.
                        apiParams.put("conclusions", conclusions.get(0));
                    } else {
                        // This sets the new JSON only on the in-memory entity so
                        // buildWelcomeMessageForUpdate can read it; nothing is saved here.
                        qrCode.setWelcomeMessagesJson(objectMapper.writeValueAsString(welcomeMessages));
                        apiParams.put("conclusions", buildWelcomeMessageForUpdate(qrCode));
                    }
                    log.info("设置多条欢迎语到企业微信: qrCodeId={}, messageCount={}", 
                        qrCode.getId(), conclusions.size());
                } else {
                    // When every message fails conversion, nothing is sent.
                    log.warn("转换欢迎语格式失败，跳过同步: qrCodeId={}", qrCode.getId());
                    return;
                }
            }
            
            // 调用企业微信API更新联系方式
            Map<String, Object> apiResult = updateWechatWay(qrCode, accessToken, apiParams);
            
            if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                log.info("同步欢迎语到企业微信成功: qrCodeId={}", qrCode.getId());
            } else {
                log.warn("同步欢迎语到企业微信失败: {}", 
                    apiResult != null ? apiResult.get("errmsg") : "API调用失败");
            }
            
        } catch (Exception e) {
            log.error("同步欢迎语到企业微信异常: qrCodeId={}", qrCode.getId(), e);
            // 不抛出异常，避免影响数据库操作
        }
    }
    
    /**
     * 将系统消息格式转换为企业微信消息格式
     * 
     * @param message 系统消息DTO
     * @return 企业微信消息格式
     */
    private Map<String, Object> convertToWechatMessage(WelcomeMessageDTO message) {
        // Maps one message to the remote conclusion shape keyed by msgtype. Returns null for
        // unsupported types, for a miniprogram without pic_media_id, and for any exception, such
        // as a null msgType or a missing text, image or other sub-object; callers treat null as
        // skip this message.
        Map<String, Object> wechatMessage = new HashMap<>();
        
        try {
            switch (message.getMsgType()) {
                case "text":
                    wechatMessage.put("msgtype", "text");
                    Map<String, Object> textContent = new HashMap<>();
                    textContent.put("content", message.getText().getContent());
                    wechatMessage.put("text", textContent);
                    break;
                    
                case "image":
                    wechatMessage.put("msgtype", "image");
                    Map<String, Object> imageContent = new HashMap<>();
                    imageContent.put("media_id", message.getImage().getMediaId());
                    wechatMessage.put("image", imageContent);
                    break;
                    
                case "video":
                    wechatMessage.put("msgtype", "video");
                    Map<String, Object> videoContent = new HashMap<>();
                    videoContent.put("media_id", message.getVideo().getMediaId());
                    videoContent.put("title", message.getVideo().getTitle());
                    videoContent.put("description", message.getVideo().getDescription());
                    wechatMessage.put("video", videoContent);
                    break;
                    
                case "file":
                    wechatMessage.put("msgtype", "file");
                    Map<String, Object> fileContent = new HashMap<>();
                    fileContent.put("media_id", message.getFile().getMediaId());
                    wechatMessage.put("file", fileContent);
                    break;
                    
                case "link":
                    wechatMessage.put("msgtype", "link");
                    Map<String, Object> linkContent = new HashMap<>();
                    linkContent.put("title", message.getLink().getTitle());
                    linkContent.put("description", message.getLink().getDescription());
                    linkContent.put("url", message.getLink().getUrl());
                    // picurl is the remote key carrying the link's getPicUrl value.
                    linkContent.put("picurl", message.getLink().getPicUrl());
                    wechatMessage.put("link", linkContent);
                    break;
                    
                case "miniprogram":
                    // 小程序消息必须包含pic_media_id字段，且不能为空
                    String picMediaId = message.getMiniprogram().getPicMediaId();
                    // An empty pic_media_id drops the miniprogram instead of sending it without a
                    // picture.
                    if (StringUtils.isEmpty(picMediaId)) {
                        log.warn("小程序消息缺少pic_media_id，将跳过发送: appid={}, title={}", 
                            message.getMiniprogram().getAppid(), message.getMiniprogram().getTitle());
                        return null; // 返回null表示跳过这条消息
                    }
                    
                    wechatMessage.put("msgtype", "miniprogram");
                    Map<String, Object> miniprogramContent = new HashMap<>();
                    miniprogramContent.put("title", message.getMiniprogram().getTitle());
                    miniprogramContent.put("pic_media_id", picMediaId);
                    miniprogramContent.put("appid", message.getMiniprogram().getAppid());
                    miniprogramContent.put("page", message.getMiniprogram().getPage());
                    wechatMessage.put("miniprogram", miniprogramContent);
                    break;
                    
                default:
                    log.warn("不支持的消息类型: {}", message.getMsgType());
                    return null;
            }
            
            return wechatMessage;
            
        } catch (Exception e) {
            log.error("转换欢迎语消息格式失败: msgType={}", message.getMsgType(), e);
            return null;
        }
    }
    
    /**
     * 上传文件到企业微信获取媒体ID
     * 
     * @param file 文件
     * @param type 媒体类型
     * @return 企业微信媒体ID
     */
    private String uploadToWechatMedia(MultipartFile file, String type) {
        // Uploads a multipart file as remote media. The first active WechatWorkConfig supplies
        // only hospitalId and appcode, which select the suite corp whose token is used; any
        // failure, including a null type, returns null.
        try {
            // 获取企业微信配置
            List<WechatWorkConfig> configs = wechatWorkConfigService.getActiveWechatWorkConfigs();
            if (configs == null || configs.isEmpty()) {
                log.warn("未找到有效的企业微信配置");
                return null;
            }
            
            WechatWorkConfig config = configs.get(0);
            // The config and the suite corp must share hospitalId and appcode; without a matching
            // corp no upload happens.
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                config.getHospitalId(), config.getAppcode());
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.warn("未找到有效的企业微信配置");
                return null;
            }
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            // 获取access_token
            String accessToken = wechatWorkApiService.getAccessToken(
                suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，跳过同步欢迎语");
                return null;
            }
            
            // 根据文件类型映射到企业微信媒体类型
            String wechatMediaType = convertToWechatMediaType(type, file);
            
            // 调用企业微信API上传媒体文件
            Map<String, Object> uploadResult = wechatWorkApiService.uploadMedia(accessToken, wechatMediaType, file);
            
            if (uploadResult != null && "0".equals(String.valueOf(uploadResult.get("errcode")))) {
                String mediaId = (String) uploadResult.get("media_id");
                log.info("企业微信媒体文件上传成功: fileName={}, mediaId={}, type={}", 
                    file.getOriginalFilename(), mediaId, wechatMediaType);
                return mediaId;
            } else {
                String errorMsg = uploadResult != null ? (String) uploadResult.get("errmsg") : "未知错误";
                log.error("企业微信媒体文件上传失败: fileName={}, error={}", 
                    file.getOriginalFilename(), errorMsg);
                return null;
            }
            
        } catch (Exception e) {
            log.error("上传企业微信媒体文件异常: fileName={}", file.getOriginalFilename(), e);
            return null;
        }
    }
    
    /**
     * 上传文件到企业微信获取媒体ID（File版本）
     * 
     * @param file 文件对象
     * @param type 媒体类型
     * @return 企业微信媒体ID
     */
    private String uploadToWechatMedia(File file, String type) {
        // File variant: the token comes from the first active config's corp id and contact secret,
        // and the upload URL, with the token and type as query parameters, is built here and
        // handed to uploadMedia with the absolute path. The raw response text is parsed as JSON;
        // an empty response, an errcode other than 0, a parse failure or an exception gives null.
        try {
            // 获取企业微信配置
            List<WechatWorkConfig> configs = wechatWorkConfigService.getActiveWechatWorkConfigs();
            if (configs == null || configs.isEmpty()) {
                log.warn("未找到有效的企业微信配置");
                return null;
            }
            
            WechatWorkConfig config = configs.get(0);
            String accessToken = wechatWorkApiService.getAccessToken(config.getCorpId(), config.getContactSecret());
            
            if (StringUtils.isEmpty(accessToken)) {
                log.error("获取企业微信访问令牌失败");
                return null;
            }
            
            // 构建上传URL
            String url = "https://qyapi.weixin.qq.com/cgi-bin/media/upload?access_token=" + 
                accessToken + "&type=" + type;
            
            // 调用企业微信API上传媒体
            String response = wechatWorkApiService.uploadMedia(url, file.getAbsolutePath(), type);
            
            if (StringUtils.isNotEmpty(response)) {
                // 解析响应
                try {
                    // A local mapper parses the response into a raw Map.
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> result = mapper.readValue(response, Map.class);
                    
                    if ("0".equals(String.valueOf(result.get("errcode")))) {
                        String mediaId = (String) result.get("media_id");
                        log.info("企业微信媒体文件上传成功: fileName={}, mediaId={}", file.getName(), mediaId);
                        return mediaId;
                    } else {
                        log.error("企业微信媒体文件上传失败: fileName={}, errcode={}, errmsg={}", 
                            file.getName(), result.get("errcode"), result.get("errmsg"));
                        return null;
                    }
                } catch (Exception e) {
                    log.error("解析企业微信媒体上传响应失败: fileName={}", file.getName(), e);
                    return null;
                }
            }
            
            return null;
            
        } catch (Exception e) {
            log.error("上传企业微信媒体文件异常: fileName={}", file.getName(), e);
            return null;
        }
    }
    
    /**
     * 转换文件类型为企业微信媒体类型
     * 
     * @param type 前端传递的类型
     * @param file 文件
     * @return 企业微信媒体类型
     */
    private String convertToWechatMediaType(String type, MultipartFile file) {
        // Known type names win, compared case-insensitively, so "IMAGE" gives image. Anything else
        // falls back on the MIME prefix: image/, video/ and audio/ map to image, video and voice,
        // and everything else, a missing content type included, to file. type must be non-null,
        // since toLowerCase is called on it.
        String contentType = file.getContentType();
        
        switch (type.toLowerCase()) {
            case "image":
                return "image";
            case "video":
                return "video";
            case "file":
                return "file";
            case "voice":
                return "voice";
            default:
                // 根据MIME类型自动判断
                if (contentType != null) {
                    if (contentType.startsWith("image/")) {
                        return "image";
                    } else if (contentType.startsWith("video/")) {
                        return "video";
                    } else if (contentType.startsWith("audio/")) {
                        return "voice";
                    }
                }
                return "file";
        }
    }

    /**
     * 构建欢迎语消息（支持多媒体内容）
     */
    private List<Map<String, Object>> buildWelcomeMessages(QrCode qrCode) {
        // Builds a list of conclusions. The multimedia JSON wins when it parses to a non-empty
        // list, even if every message is dropped in conversion, in which case an empty list comes
        // back. Only empty JSON or an empty parsed list falls through to the single text
        // welcomeMessage; a parse error logs and also falls back to that text.
        List<Map<String, Object>> conclusions = new ArrayList<>();
        
        try {
            // 优先使用新的多媒体欢迎语
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessagesJson())) {
                List<WelcomeMessageDTO> welcomeMessages = objectMapper.readValue(
                    qrCode.getWelcomeMessagesJson(),
                    new TypeReference<List<WelcomeMessageDTO>>() {}
                );
                
                if (welcomeMessages != null && !welcomeMessages.isEmpty()) {
                    // 转换所有消息类型
                    for (WelcomeMessageDTO message : welcomeMessages) {
                        Map<String, Object> conclusion = convertToWechatMessage(message);
                        if (conclusion != null) {
                            conclusions.add(conclusion);
                        }
                    }
                    
                    if (!conclusions.isEmpty()) {
                        log.info("活码使用多媒体欢迎语: qrCodeId={}, messageCount={}", 
                            qrCode.getId(), conclusions.size());
                    }
                    
                    // Returning here means the plain welcomeMessage is not consulted once the JSON
                    // parsed to a non-empty list.
                    return conclusions;
                }
            }
            
            // 兼容旧版本单条文本欢迎语
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessage())) {
                Map<String, Object> textConclusion = new HashMap<>();
                textConclusion.put("msgtype", "text");
                Map<String, Object> textContent = new HashMap<>();
                textContent.put("content", qrCode.getWelcomeMessage());
                textConclusion.put("text", textContent);
                
                conclusions.add(textConclusion);
                log.info("活码使用文本欢迎语: qrCodeId={}, message={}", 
                    qrCode.getId(), qrCode.getWelcomeMessage());
            }
            
        } catch (Exception e) {
            log.error("构建活码欢迎语失败: qrCodeId={}", qrCode.getId(), e);
            
            // 异常时降级到简单文本欢迎语
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessage())) {
                // On a parse error the plain text becomes the only conclusion, if present.
                Map<String, Object> textConclusion = new HashMap<>();
                textConclusion.put("msgtype", "text");
                Map<String, Object> textContent = new HashMap<>();
                textContent.put("content", qrCode.getWelcomeMessage());
                textConclusion.put("text", textContent);
                
                conclusions.add(textConclusion);
                log.info("使用备用文本欢迎语: qrCodeId={}", qrCode.getId());
            }
        }
        
        return conclusions;
    }

    /**
     * 构建欢迎语消息用于活码创建API调用
     * 
     * @param qrCode 活码实体
     * @return 欢迎语配置（单个Map对象），没有欢迎语时返回null
     */
    private Object buildWelcomeMessageForCreate(QrCode qrCode) {
        // Picks a single conclusion object for the create API. From the JSON list, text messages
        // are joined with newlines and the first non-text message that converts wins: [text a,
        // image X, text b] gives image X, [text a, text b] gives one text "a\nb". A non-text
        // message that converts to null, such as a miniprogram without pic_media_id, lets a later
        // non-text message take its place. With no usable JSON, or on a parse error, it falls back
        // to welcomeMessage; otherwise null.
        try {
            // 检查多媒体欢迎语JSON
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessagesJson())) {
                List<WelcomeMessageDTO> welcomeMessages = objectMapper.readValue(
                    qrCode.getWelcomeMessagesJson(),
                    new TypeReference<List<WelcomeMessageDTO>>() {}
                );
                
                if (welcomeMessages != null && !welcomeMessages.isEmpty()) {
                    // 只提交一条欢迎语：合并所有文本消息为一条
                    StringBuilder combinedText = new StringBuilder();
                    Map<String, Object> firstNonTextMessage = null;
                    
                    for (WelcomeMessageDTO message : welcomeMessages) {
                        // A text message whose text object is null goes to the else branch, where
                        // convertToWechatMessage returns null for it.
                        if ("text".equals(message.getMsgType()) && message.getText() != null) {
                            // 合并文本消息
                            if (combinedText.length() > 0) {
                                combinedText.append("\n");
                            }
                            combinedText.append(message.getText().getContent());
                        } else {
                            // 保留第一个非文本消息（图片、小程序等）
                            if (firstNonTextMessage == null) {
                                firstNonTextMessage = convertToWechatMessage(message);
                            }
                        }
                    }
                    
                    // 如果有非文本消息，直接返回该消息（不带数组）
                    if (firstNonTextMessage != null) {
                        log.info("活码创建时使用多媒体欢迎语(非文本): qrCodeId={}, messageType={}", 
                            qrCode.getId(), firstNonTextMessage.get("msgtype"));
                        // Any text messages are dropped when a non-text message is chosen.
                        return firstNonTextMessage; // 直接返回Map对象
                    }
                    
                    // 如果只有文本消息，返回合并后的单条文本消息
                    if (combinedText.length() > 0) {
                        Map<String, Object> textConclusion = new HashMap<>();
                        textConclusion.put("msgtype", "text");
                        Map<String, Object> textContent = new HashMap<>();
                        textContent.put("content", combinedText.toString());
                        textConclusion.put("text", textContent);
                        
                        log.info("活码创建时使用合并的文本欢迎语: qrCodeId={}, textLength={}", 
                            qrCode.getId(), combinedText.length());
                        return textConclusion; // 返回单个Map对象，不是数组
                    }
                }
            }
            
            // 如果没有多媒体欢迎语，使用简单文本欢迎语
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessage())) {
                Map<String, Object> textConclusion = new HashMap<>();
                textConclusion.put("msgtype", "text");
                Map<String, Object> textContent = new HashMap<>();
                textContent.put("content", qrCode.getWelcomeMessage());
                textConclusion.put("text", textContent);
                
                log.info("活码创建时使用文本欢迎语: qrCodeId={}, message={}", 
                    qrCode.getId(), qrCode.getWelcomeMessage());
                return textConclusion; // 返回单个Map对象，不是列表
            }
            
            // 如果都没有欢迎语，返回null
            return null;
            
        } catch (Exception e) {
            // A parse error falls back to welcomeMessage, or null if that is empty too.
            log.error("构建活码创建时的欢迎语失败: qrCodeId={}", qrCode.getId(), e);
            
            // 发生异常时，降级使用文本欢迎语
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessage())) {
                Map<String, Object> textConclusion = new HashMap<>();
                textConclusion.put("msgtype", "text");
                Map<String, Object> textContent = new HashMap<>();
                textContent.put("content", qrCode.getWelcomeMessage());
                textConclusion.put("text", textContent);
                
                log.info("使用备用文本欢迎语: qrCodeId={}", qrCode.getId());
                return textConclusion;
            }
            
            return null;
        }
    }

    /**
     * Delegates to uploadAndCacheMedia and reshapes its result, renaming media_id to mediaId and
     * passing ossPath, fileUrl and cached through. hospitalId and appcode are required here, so
     * there is no fallback to the first active config as in uploadMediaFile.
     */
    @Override
    public Map<String, Object> uploadMediaFileAdvanced(MultipartFile file, String type, String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            if (file == null || file.isEmpty()) {
                result.put("success", false);
                result.put("message", "文件不能为空");
                return result;
            }
            
            if (StringUtils.isEmpty(hospitalId) || StringUtils.isEmpty(appcode)) {
                result.put("success", false);
                result.put("message", "医院ID和应用编码不能为空");
                return result;
            }
            
            log.info("使用高级媒体服务上传文件: fileName={}, type={}, hospitalId={}, appcode={}", 
                file.getOriginalFilename(), type, hospitalId, appcode);
            
            // 使用WechatWorkMediaService的完整上传流程
            Map<String, Object> uploadResult = wechatWorkMediaService.uploadAndCacheMedia(file, type, hospitalId, appcode);
            
            // The delegate's success must be a Boolean; a missing key throws and lands in the
            // catch.
            if ((Boolean) uploadResult.get("success")) {
                result.put("success", true);
                result.put("mediaId", uploadResult.get("media_id"));
                result.put("filename", file.getOriginalFilename());
                result.put("filesize", file.getSize());
                result.put("ossPath", uploadResult.get("ossPath"));
                result.put("fileUrl", uploadResult.get("fileUrl"));
                result.put("cached", uploadResult.get("cached"));
                result.put("message", "上传成功");
                
                log.info("高级媒体服务上传成功: fileName={}, type={}, mediaId={}, cached={}", 
                    file.getOriginalFilename(), type, uploadResult.get("media_id"), uploadResult.get("cached"));
            } else {
                result.put("success", false);
                result.put("message", "上传失败: " + uploadResult.get("message"));
                
                log.error("高级媒体服务上传失败: fileName={}, error={}", 
                    file.getOriginalFilename(), uploadResult.get("message"));
            }
            
        } catch (Exception e) {
            log.error("高级媒体服务上传异常: fileName={}, type={}, hospitalId={}, appcode={}", 
                file.getOriginalFilename(), type, hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "上传异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 构建欢迎语消息用于活码修改API调用
     * 
     * @param qrCode 活码实体
     * @return 欢迎语配置（单个Map对象），没有欢迎语时返回null
     */
    private Object buildWelcomeMessageForUpdate(QrCode qrCode) {
        // Same selection rules and fallbacks as buildWelcomeMessageForCreate: first convertible
        // non-text message, else joined text, else welcomeMessage, else null. Only the log wording
        // differs, so changing one without the other makes create and update send different
        // greetings.
        try {
            // 检查多媒体欢迎语JSON
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessagesJson())) {
                List<WelcomeMessageDTO> welcomeMessages = objectMapper.readValue(
                    qrCode.getWelcomeMessagesJson(),
                    new TypeReference<List<WelcomeMessageDTO>>() {}
                );
                
                if (welcomeMessages != null && !welcomeMessages.isEmpty()) {
                    // 只提交一条欢迎语：合并所有文本消息为一条
                    StringBuilder combinedText = new StringBuilder();
                    Map<String, Object> firstNonTextMessage = null;
                    
                    for (WelcomeMessageDTO message : welcomeMessages) {
                        if ("text".equals(message.getMsgType()) && message.getText() != null) {
                            // 合并文本消息
                            if (combinedText.length() > 0) {
                                combinedText.append("\n");
                            }
                            combinedText.append(message.getText().getContent());
                        } else {
                            // 保留第一个非文本消息（图片、小程序等）
                            if (firstNonTextMessage == null) {
                                firstNonTextMessage = convertToWechatMessage(message);
                            }
                        }
                    }
                    
                    // 如果有非文本消息，直接返回该消息（不带数组）
                    if (firstNonTextMessage != null) {
                        log.info("活码修改使用多媒体欢迎语(非文本): qrCodeId={}, messageType={}", 
                            qrCode.getId(), firstNonTextMessage.get("msgtype"));
                        return firstNonTextMessage; // 直接返回Map对象
                    }
                    
                    // 如果只有文本消息，返回合并后的单条文本消息
                    if (combinedText.length() > 0) {
                        Map<String, Object> textConclusion = new HashMap<>();
                        textConclusion.put("msgtype", "text");
                        Map<String, Object> textContent = new HashMap<>();
                        textContent.put("content", combinedText.toString());
                        textConclusion.put("text", textContent);
                        
                        log.info("活码修改使用合并的文本欢迎语: qrCodeId={}, textLength={}", 
                            qrCode.getId(), combinedText.length());
                        return textConclusion; // 返回单个Map对象，不是数组
                    }
                }
            }
            
            // 如果没有多媒体欢迎语，使用简单文本欢迎语
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessage())) {
                Map<String, Object> textConclusion = new HashMap<>();
                textConclusion.put("msgtype", "text");
                Map<String, Object> textContent = new HashMap<>();
                textContent.put("content", qrCode.getWelcomeMessage());
                textConclusion.put("text", textContent);
                
                log.info("活码修改使用文本欢迎语: qrCodeId={}, message={}", 
                    qrCode.getId(), qrCode.getWelcomeMessage());
                return textConclusion; // 返回单个Map对象，不是列表
            }
            
            // 如果都没有欢迎语，返回null
            return null;
            
        } catch (Exception e) {
            log.error("构建活码修改欢迎语失败: qrCodeId={}", qrCode.getId(), e);
            
            // 发生异常时，降级使用文本欢迎语
            if (StringUtils.isNotEmpty(qrCode.getWelcomeMessage())) {
                Map<String, Object> textConclusion = new HashMap<>();
                textConclusion.put("msgtype", "text");
                Map<String, Object> textContent = new HashMap<>();
                textContent.put("content", qrCode.getWelcomeMessage());
                textConclusion.put("text", textContent);
                
                log.info("使用备用文本欢迎语: qrCodeId={}", qrCode.getId());
                return textConclusion;
            }
            
            return null;
        }
    }
    
    /**
     * 获取封面图片URL
     * 从欢迎语中提取小程序的pic_media_id，并查询对应的图片URL
     * 
     * @param welcomeMessages 欢迎语列表
     * @return 封面图片URL，如果没有找到则返回null
     */
    private String getCoverImageUrl(List<WelcomeMessageDTO> welcomeMessages) {
        // Returns the cover for the first miniprogram message whose pic_media_id resolves to a
        // stored media row with a file path, built from the storage domain, a slash and the path.
        // A lookup error moves on to the next miniprogram; none found gives null.
        if (welcomeMessages == null || welcomeMessages.isEmpty()) {
            return null;
        }
        
        // 查找小程序内容，提取pic_media_id
        for (WelcomeMessageDTO message : welcomeMessages) {
            if ("miniprogram".equals(message.getMsgType()) && 
                message.getMiniprogram() != null && 
                StringUtils.isNotEmpty(message.getMiniprogram().getPicMediaId())) {
                
                String picMediaId = message.getMiniprogram().getPicMediaId();
                
                try {
                    // 根据media_id查询对应的媒体资源
                    WechatWorkMedia media = wechatWorkMediaMapper.selectByMediaId(picMediaId);
                    if (media != null && StringUtils.isNotEmpty(media.getFilePath())) {
                        log.info("找到小程序封面图片: mediaId={}, sourceUrl={}", 
                            picMediaId, media.getFilePath());
                        // Example: domain d and path media/a.png give d/media/a.png.
                        return ossConfig.getDomain() + "/" +media.getFilePath();
                    } else {
                        // A row without a path is logged and the loop goes on to a later
                        // miniprogram message.
                        log.error("未找到media_id对应的媒体资源: mediaId={}", picMediaId);
                    }
                } catch (Exception e) {
                    log.warn("查询媒体资源失败: mediaId={}, error={}", picMediaId, e.getMessage());
                    continue;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 批量删除活码 - 同步处理
     * 
     * @param ids 活码ID列表
     * @return Map<String, Object> 删除结果
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> batchDeleteQrCodes(List<Long> ids) {
        // Deletes several codes one by one and reports each. Tag relations for the whole id list
        // are cleared first, including ids whose row later turns out missing or fails to delete. A
        // remote delete failure is logged and the row is deleted anyway. Overall success is true
        // when at least one row was deleted; ids [1, 2, 3] with 2 missing give successCount 2,
        // failCount 1 and a partial-success message.
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> deleteResults = new ArrayList<>();
        
        int successCount = 0;
        int failCount = 0;
        
        try {
            if (ids == null || ids.isEmpty()) {
                result.put("success", false);
                result.put("message", "活码ID列表不能为空");
                return result;
            }
            
            log.info("开始批量删除活码，共{}个", ids.size());
            
            // 第一步：先清理所有标签关联关系
            try {
                // Relations are cleared in one statement before the loop; a failure here is logged
                // and the deletes go on.
                int deletedTagRelations = qrCodeTagRelationMapper.deleteByQrCodeIds(ids);
                log.info("批量清理活码标签关联完成: 删除{}条记录", deletedTagRelations);
            } catch (Exception e) {
                log.warn("批量清理活码标签关联失败: {}", e.getMessage(), e);
                // 继续执行后续流程，不因为清理失败而中断删除过程
            }
            
            // 第二步：循环删除每个活码
        for (Long id : ids) {
            Map<String, Object> deleteResult = new HashMap<>();
            deleteResult.put("id", id);
            
            try {
                // 1. 检查活码是否存在
                QrCode qrCode = qrCodeMapper.selectQrCodeById(id);
                if (qrCode == null) {
                    failCount++;
                    deleteResult.put("success", false);
                    deleteResult.put("message", "活码不存在");
                    log.warn("活码不存在: id={}", id);
                    deleteResults.add(deleteResult);
                    // A missing code is recorded as a failure and skips both the remote and the
                    // row delete.
                    continue;
                }
                
                // 2. 删除企业微信中的活码配置
                boolean wechatDeleteSuccess = deleteWechatQrCode(qrCode);
                // deleteWechatQrCode treats a missing corp, a missing token and not-exist errors
                // as success, so false here means another remote error or an exception.
                if (!wechatDeleteSuccess) {
                    log.warn("删除企业微信活码配置失败，但继续删除本地数据: id={}", id);
                }
                
                // 3. 删除数据库记录
                int rows = qrCodeMapper.deleteQrCodeById(id);
                if (rows > 0) {
                    successCount++;
                    deleteResult.put("success", true);
                    deleteResult.put("message", "删除成功");
                    log.debug("活码删除成功: id={}", id);
                } else {
                    failCount++;
                    deleteResult.put("success", false);
                    deleteResult.put("message", "删除失败");
                    log.warn("活码删除失败: id={}", id);
                }
                
            } catch (Exception e) {
                // Per-id exceptions are caught inside the loop, so the transaction sees no
                // exception and the earlier deletes are kept.
                failCount++;
                deleteResult.put("success", false);
                deleteResult.put("message", "删除异常: " + e.getMessage());
                log.error("活码删除异常: id={}", id, e);
            }
            
            deleteResults.add(deleteResult);
        }
        
            // 第三步：构建返回结果
        result.put("success", successCount > 0);
        result.put("totalCount", ids.size());
        result.put("successCount", successCount);
        result.put("failCount", failCount);
        result.put("deleteResults", deleteResults);
        
        // The message picks among all succeeded, all failed, or a mixed count.
        if (failCount == 0) {
            result.put("message", String.format("批量删除成功，共删除%d个活码", successCount));
        } else if (successCount == 0) {
            result.put("message", "批量删除全部失败");
        } else {
            result.put("message", String.format("批量删除部分成功，成功%d个，失败%d个", successCount, failCount));
        }
        
        log.info("批量删除活码完成: 总数={}, 成功={}, 失败={}", ids.size(), successCount, failCount);
            
        } catch (Exception e) {
            log.error("批量删除活码异常: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "批量删除异常: " + e.getMessage());
            result.put("totalCount", ids.size());
            result.put("successCount", successCount);
            result.put("failCount", failCount);
        }
        
        return result;
    }

    /**
     * 删除企业微信活码配置
     * 
     * @param qrCode 活码实体
     * @return 是否删除成功
     */
    private boolean deleteWechatQrCode(QrCode qrCode) {
        // Deletes the remote config of one code and says whether that counts as done. A missing
        // corp or token returns true, so local deletion goes on; errcode 0 and an errmsg
        // containing not exist or 不存在 also return true. Other remote errors, a null result and
        // exceptions return false. Group codes use the join-way delete, others the contact-way
        // delete.
        try {
            // 1. 检查企业微信配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(
                    qrCode.getHospitalId(), qrCode.getAppcode());
            
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                log.warn("未找到企业微信配置，跳过删除: hospitalId={}, appcode={}", qrCode.getHospitalId(), qrCode.getAppcode());
                return true; // 没有配置就认为删除成功
            }
            
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 2. 获取企业微信的access_token
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            if (StringUtils.isEmpty(accessToken)) {
                log.warn("获取企业微信访问令牌失败，跳过删除: qrCodeId={}", qrCode.getId());
                return true; // 获取token失败也认为删除成功
            }
            
            // 3. 调用企业微信API删除活码配置
            Map<String, Object> deleteResult = "group".equals(qrCode.getType())
                ? wechatWorkApiService.deleteGroupJoinWay(accessToken, qrCode.getWechatConfigId())
                : wechatWorkApiService.deleteContactWay(accessToken, qrCode.getWechatConfigId());
            
            if (deleteResult != null && "0".equals(String.valueOf(deleteResult.get("errcode")))) {
                log.info("企业微信活码删除成功: qrCodeId={}, wechatConfigId={}", qrCode.getId(), qrCode.getWechatConfigId());
                return true;
            } else {
                String errorMsg = deleteResult != null ? (String) deleteResult.get("errmsg") : "API调用失败";
                log.warn("企业微信活码删除失败: qrCodeId={}, wechatConfigId={}, error={}", 
                        qrCode.getId(), qrCode.getWechatConfigId(), errorMsg);
                
                // 如果是配置不存在的错误，认为删除成功
                if (errorMsg != null && (errorMsg.contains("not exist") || errorMsg.contains("不存在"))) {
                    return true;
                }
                
                return false;
            }
            
        } catch (Exception e) {
            log.error("删除企业微信活码异常: qrCodeId={}, wechatConfigId={}", 
                    qrCode.getId(), qrCode.getWechatConfigId(), e);
            return false;
        }
    }

    /**
     * Pushes the stored welcome config to the remote config again, built the same way as in
     * updateQrCode, without writing the database. A missing id or code, no welcome at all, no corp
     * or token, or an empty conclusion return failure; the no-welcome message contains 无需修复, which
     * batchRepairQrCodeWelcomeConfig uses to count skips.
     */
    @Override
    public Map<String, Object> repairQrCodeWelcomeConfig(Long qrCodeId) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 参数验证
            if (qrCodeId == null) {
                result.put("success", false);
                result.put("message", "活码ID不能为空");
                return result;
            }
            
            // 2. 查询活码信息
            QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
            if (qrCode == null) {
                result.put("success", false);
                result.put("message", "活码不存在");
                return result;
            }
            
            log.info("开始修复活码欢迎语: qrCodeId={}, name={}", qrCodeId, qrCode.getName());
            
            // 3. 检查是否配置了欢迎语
            boolean hasOldWelcome = StringUtils.isNotEmpty(qrCode.getWelcomeMessage());
            boolean hasNewWelcome = StringUtils.isNotEmpty(qrCode.getWelcomeMessagesJson());
            
            if (!hasOldWelcome && !hasNewWelcome) {
                result.put("success", false);
                result.put("message", "活码未配置欢迎语，无需修复");
                return result;
            }
            
            // 4. 检查企业微信配置
            List<SuiteAuthorizedCorp> corpList = suiteAuthorizedCorpMapper
                .selectByHospitalIdAndAppcode(qrCode.getHospitalId(), qrCode.getAppcode());
            
            if (corpList == null || corpList.isEmpty()) {
                result.put("success", false);
                result.put("message", "未找到企业微信配置");
                return result;
            }
            
            SuiteAuthorizedCorp corp = corpList.get(0);
            
            // 5. 获取企业微信访问令牌
            String accessToken = wechatWorkApiService.getAccessToken(
                corp.getCorpId(), corp.getPermanentCode());
            
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取企业微信访问令牌失败");
                return result;
            }
            
            // 6. 使用与修改活码相同的欢迎语构建方式
            Object welcomeMessage = buildWelcomeMessageForUpdate(qrCode);
            
            // Null means nothing convertible, for example only a miniprogram without pic_media_id
            // and no plain welcomeMessage.
            if (welcomeMessage == null) {
                result.put("success", false);
                result.put("message", "欢迎语内容构建失败");
                return result;
            }
            
            // 构建修改联系方式的参数
            Map<String, Object> updateParams = new HashMap<>();
            // Only config_id and conclusions are sent, so users, state and other settings are not
            // part of this request.
            updateParams.put("config_id", qrCode.getWechatConfigId());
            updateParams.put("conclusions", welcomeMessage);
            
            log.info("修复活码欢迎语API参数: qrCodeId={}, conclusions={}", qrCodeId, welcomeMessage);
            
            // 7. 调用企业微信API更新联系方式
            Map<String, Object> apiResult = updateWechatWay(qrCode, accessToken, updateParams);
            
            log.info("修复活码欢迎语API响应: qrCodeId={}, result={}", qrCodeId, apiResult);
            
            if (apiResult != null && "0".equals(String.valueOf(apiResult.get("errcode")))) {
                result.put("success", true);
                result.put("message", "活码欢迎语修复成功");
                result.put("qrCodeId", qrCodeId);
                result.put("qrCodeName", qrCode.getName());
                // welcomeType reports multimedia whenever the JSON column is non-empty, even if
                // the conclusion sent came from the plain text.
                result.put("welcomeType", hasNewWelcome ? "多媒体欢迎语" : "文本欢迎语");
                
                log.info("✅ 活码欢迎语修复成功: qrCodeId={}, name={}", qrCodeId, qrCode.getName());
            } else {
                String errorMsg = apiResult != null ? (String) apiResult.get("errmsg") : "API调用失败";
                Integer errorCode = apiResult != null ? (Integer) apiResult.get("errcode") : -1;
                
                result.put("success", false);
                result.put("message", "企业微信API调用失败: " + errorMsg);
                result.put("errorCode", errorCode);
                result.put("apiResult", apiResult);
                
                log.error("❌ 活码欢迎语修复失败: qrCodeId={}, errorCode={}, error={}", 
                    qrCodeId, errorCode, errorMsg);
            }
            
        } catch (Exception e) {
            log.error("修复活码欢迎语异常: qrCodeId={}", qrCodeId, e);
            result.put("success", false);
            result.put("message", "修复过程异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Re-pushes welcome configs for the enabled codes of one hospital and appcode. The first 10000
     * rows of selectQrCodeList, with offset 0 and no keyword, are read and filtered to codes with
     * any welcome. Each code goes through repairQrCodeWelcomeConfig, so each does its own row
     * read, corp lookup and token request.
     */
    @Override
    public Map<String, Object> batchRepairQrCodeWelcomeConfig(String hospitalId, String appcode) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> repairResults = new ArrayList<>();
        
        int totalCount = 0;
        int successCount = 0;
        int failCount = 0;
        int skippedCount = 0;
        
        try {
            log.info("开始批量修复活码欢迎语: hospitalId={}, appcode={}", hospitalId, appcode);
            
            // 1. 查询该医院该应用下所有配置了欢迎语的活码
            QrCode queryCondition = new QrCode();
            queryCondition.setHospitalId(hospitalId);
            queryCondition.setAppcode(appcode);
            queryCondition.setStatus(1); // 只查询启用状态的活码
            
            // Offset 0 and size 10000 act as one large page; rows past that are not processed.
            List<QrCode> allQrCodes = qrCodeMapper.selectQrCodeList(queryCondition, null, 0, 10000);
            
            // 2. 过滤出配置了欢迎语的活码
            List<QrCode> qrCodesWithWelcome = allQrCodes.stream()
                .filter(qrCode -> StringUtils.isNotEmpty(qrCode.getWelcomeMessage()) 
                    || StringUtils.isNotEmpty(qrCode.getWelcomeMessagesJson()))
                .collect(Collectors.toList());
            
            totalCount = qrCodesWithWelcome.size();
            
            log.info("找到配置了欢迎语的活码: hospitalId={}, appcode={}, 总数={}/{}", 
                hospitalId, appcode, totalCount, allQrCodes.size());
            
            // An empty set returns success with all counters at 0 and no details key.
            if (totalCount == 0) {
                result.put("success", true);
                result.put("message", "未找到配置了欢迎语的活码");
                result.put("totalCount", 0);
                result.put("successCount", 0);
                result.put("failCount", 0);
                result.put("skippedCount", 0);
                return result;
            }
            
            // 3. 逐个修复活码的欢迎语
            for (QrCode qrCode : qrCodesWithWelcome) {
                // The single-code call rereads the row by id, so it uses the currently stored
                // welcome, not this list's copy.
                Map<String, Object> singleResult = repairQrCodeWelcomeConfig(qrCode.getId());
                
                // Each detail keeps id, name, success and message from the single-code result.
                Map<String, Object> repairDetail = new HashMap<>();
                repairDetail.put("qrCodeId", qrCode.getId());
                repairDetail.put("qrCodeName", qrCode.getName());
                repairDetail.put("success", singleResult.get("success"));
                repairDetail.put("message", singleResult.get("message"));
                
                repairResults.add(repairDetail);
                
                // The single-code result always has a success key, so the cast unboxes a value.
                if ((Boolean) singleResult.get("success")) {
                    successCount++;
                } else {
                    String message = (String) singleResult.get("message");
                    // Failures are split by message text: one containing 无需修复 counts as skipped,
                    // every other as failed.
                    if (message != null && message.contains("无需修复")) {
                        skippedCount++;
                    } else {
                        failCount++;
                    }
                }
                
                // 添加延迟，避免频繁调用API
                if (totalCount > 1) {
                    try {
                        // With more than one code, 200 ms is slept after each one, the last
                        // included: 50 codes spend about 10 s sleeping.
                        Thread.sleep(200); // 延迟200ms
                    } catch (InterruptedException e) {
                        // Interruption restores the flag and stops the loop; the summary still
                        // reports success true with totalCount as found, so the counts can add up
                        // to less than the total.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            
            // 4. 汇总结果
            String summaryMessage = String.format(
                "批量修复完成: 总数=%d, 成功=%d, 失败=%d, 跳过=%d",
                totalCount, successCount, failCount, skippedCount
            );
            
            result.put("success", true);
            result.put("message", summaryMessage);
            result.put("hospitalId", hospitalId);
            result.put("appcode", appcode);
            result.put("totalCount", totalCount);
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            result.put("skippedCount", skippedCount);
            result.put("details", repairResults);
            
            log.info("批量修复活码欢迎语完成: hospitalId={}, appcode={}, {}", 
                hospitalId, appcode, summaryMessage);
            
        } catch (Exception e) {
            log.error("批量修复活码欢迎语异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "批量修复异常: " + e.getMessage());
            result.put("totalCount", totalCount);
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            result.put("details", repairResults);
        }
        
        return result;
    }
    
    /**
     * 获取指定时间范围内所有活码的扫码统计信息
     * 
     * 按照时间范围筛选活码并统计扫码数量，返回格式包含num字段表示扫码数量
     * 
     * @param hospitalId 医院ID
     * @param appcode 应用代码
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 返回结果列表，每个元素为Map对象，包含num等字段
     */
    @Override
    public List<Map<String, Object>> getQrCodeScanStatistics(String hospitalId, String appcode, String startTime, String endTime) {
        // Returns scan statistics rows for a hospital and appcode in a time range. All four
        // arguments are required; any null or empty one gives an empty list, as does any
        // exception. startTime and endTime go to the mapper as strings without parsing, the last
        // two mapper arguments are null, and each row is normalized by processStatisticsData.
        try {
            // 1. 入参验证
            if (StringUtils.isEmpty(hospitalId)) {
                log.error("医院ID不能为空");
                return new ArrayList<>();
            }
            
            if (StringUtils.isEmpty(appcode)) {
                log.error("应用编码不能为空");
                return new ArrayList<>();
            }
            
            if (StringUtils.isEmpty(startTime)) {
                log.error("开始时间不能为空");
                return new ArrayList<>();
            }
            
            if (StringUtils.isEmpty(endTime)) {
                log.error("结束时间不能为空");
                return new ArrayList<>();
            }
            
            // 2. 记录查询开始日志
            log.info("获取活码扫码统计: hospitalId={}, appcode={}, startTime={}, endTime={}", 
                hospitalId, appcode, startTime, endTime);
            
            // 3. 查询数据库
            List<Map<String, Object>> statisticsList = qrCodeMapper.selectQrCodesWithScanStatistics(
                hospitalId, appcode, startTime, endTime, null, null);
            
            // 4. 数据格式处理，确保时间字段和num字段正确
            List<Map<String, Object>> processedList = statisticsList.stream()
                .map(this::processStatisticsData)
                .collect(Collectors.toList());
            
            // 5. 记录查询结果日志
            log.info("获取活码扫码统计完成: hospitalId={}, appcode={}, total={}", 
                hospitalId, appcode, processedList.size());
            
            return processedList;
            
        } catch (Exception e) {
            log.error("获取活码扫码统计异常: hospitalId={}, appcode={}, startTime={}, endTime={}", 
                hospitalId, appcode, startTime, endTime, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 处理统计数据，确保格式正确
     * 
     * @param rawData 原始数据
     * @return 处理后的数据
     */
    private Map<String, Object> processStatisticsData(Map<String, Object> rawData) {
        // Copies the row so the mapper's map is left unchanged, then normalizes types: num becomes
        // an int, LocalDateTime time fields become epoch millis at UTC+8, and String number fields
        // become Long for id or Integer for the rest. Example: num "12" gives 12, num "abc" or a
        // missing num gives 0.
        Map<String, Object> processedData = new HashMap<>(rawData);
        
        // 处理num字段，确保是Integer类型
        Object numObj = rawData.get("num");
        if (numObj != null) {
            if (numObj instanceof Number) {
                // intValue keeps only the integer part of decimal types, so 3.0 becomes 3.
                processedData.put("num", ((Number) numObj).intValue());
            } else {
                // 如果是字符串或其他类型，尝试转换
                try {
                    int numValue = Integer.parseInt(numObj.toString());
                    processedData.put("num", numValue);
                } catch (NumberFormatException e) {
                    processedData.put("num", 0);
                }
            }
        } else {
            processedData.put("num", 0);
        }
        
        // 处理时间字段，确保正确转换
        processTimeFields(processedData, "create_time");
        processTimeFields(processedData, "update_time");
        processTimeFields(processedData, "last_scan_time");
        processTimeFields(processedData, "expire_time");
        
        // 处理数字字段，确保类型正确
        processNumberField(processedData, "id");
        processNumberField(processedData, "scan_count");
        processNumberField(processedData, "today_scans");
        processNumberField(processedData, "status");
        processNumberField(processedData, "usage_limit");
        processNumberField(processedData, "sort_order");
        
        return processedData;
    }
    
    /**
     * 处理时间字段，将LocalDateTime转换为毫秒时间戳
     * 
     * @param data 数据Map
     * @param fieldName 字段名
     */
    private void processTimeFields(Map<String, Object> data, String fieldName) {
        Object timeObj = data.get(fieldName);
        // Only LocalDateTime values convert; other time types, such as java.sql.Timestamp, pass
        // through unchanged.
        if (timeObj != null && timeObj instanceof LocalDateTime) {
            LocalDateTime localDateTime = (LocalDateTime) timeObj;
            // 转换为北京时间的毫秒时间戳
            long timestamp = localDateTime.toInstant(ZoneOffset.of("+8")).toEpochMilli();
            // Same fixed +8 offset as convertToDto, so millis here line up with the DTO times.
            data.put(fieldName, timestamp);
        }
    }
    
    /**
     * 处理数字字段，确保类型正确
     * 
     * @param data 数据Map
     * @param fieldName 字段名
     */
    private void processNumberField(Map<String, Object> data, String fieldName) {
        Object valueObj = data.get(fieldName);
        // Values already numeric keep their type, so a Long scan_count stays Long; only Strings
        // are parsed.
        if (valueObj != null && !(valueObj instanceof Number)) {
            try {
                if (valueObj instanceof String) {
                    String strValue = (String) valueObj;
                    // An empty string is left as is rather than turned into 0.
                    if (StringUtils.isNotEmpty(strValue)) {
                        if ("id".equals(fieldName)) {
                            data.put(fieldName, Long.parseLong(strValue));
                        } else {
                            data.put(fieldName, Integer.parseInt(strValue));
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // 转换失败时设置默认值
                if ("id".equals(fieldName)) {
                    // Unparsable text becomes 0L for id and 0 for the other fields.
                    data.put(fieldName, 0L);
                } else {
                    data.put(fieldName, 0);
                }
            }
        }
    }
}
