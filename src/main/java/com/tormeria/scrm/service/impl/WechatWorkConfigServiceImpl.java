/*
 * Stores WeChat Work application configs keyed by hospital ID and app code, and checks them
 * against the WeChat Work server API. Write paths first validate required fields, then call the
 * mapper: insert when the ID is null, update otherwise. Read, count and delete methods pass
 * straight through to the mapper. Every token path needs both the suite ID and the authorized corp
 * ID and gets its token from the suite service. Sync gets a token, pushes trusted domains and the
 * callback URL, probes the agent, and records a sync time only when every attempted push
 * succeeded; results come back as maps with success and message keys instead of exceptions.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.mapper.WechatWorkConfigMapper;
import com.tormeria.scrm.service.SuiteService;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkConfigService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 企业微信应用配置服务实现类，处理与企业微信应用配置相关的业务逻辑
 */
@Service
public class WechatWorkConfigServiceImpl implements WechatWorkConfigService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkConfigServiceImpl.class);

    /**
     * Source and sink for every stored config; each read, count, delete and write in this class
     * goes through it.
     */
    @Autowired
    private WechatWorkConfigMapper wechatWorkConfigMapper;

    /**
     * Used only by the private sync helpers to send requests to the WeChat Work API.
     */
    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    /**
     * Turns a suite ID and an authorized corp ID into a corp access token; every token path in
     * this class ends here.
     */
    @Autowired
    private SuiteService suiteService;

    /**
     * Returns the mapper's row count, or 0 when the hospital ID, app code or config name is null
     * or empty, so a 0 can mean either rejected input or no affected row. The update time is set
     * on the caller's object before the checks, so even rejected input leaves that object changed.
     */
    @Override
    @Transactional
    public int saveOrUpdateWechatWorkConfig(WechatWorkConfig wechatWorkConfig) {
        // 设置更新时间
        wechatWorkConfig.setUpdateTime(LocalDateTime.now());
        
        // 参数校验
        if (StringUtils.isEmpty(wechatWorkConfig.getHospitalId())) {
            log.error("保存或更新企业微信配置失败: 医院ID为空");
            return 0;
        }
        
        if (StringUtils.isEmpty(wechatWorkConfig.getAppcode())) {
            log.error("保存或更新企业微信配置失败: 应用编码为空");
            return 0;
        }
        
        if (StringUtils.isEmpty(wechatWorkConfig.getConfigName())) {
            log.error("保存或更新企业微信配置失败: 配置名称为空");
            return 0;
        }
        
        // A null ID selects insert, which also stamps the create time; any non-null ID goes to
        // update, with the create time left as the caller set it.
        if (wechatWorkConfig.getId() == null) {
            // 新建配置
            log.info("保存企业微信配置: {}", wechatWorkConfig);
            wechatWorkConfig.setCreateTime(LocalDateTime.now());
            return wechatWorkConfigMapper.insert(wechatWorkConfig);
        } else {
            // 更新配置
            log.info("更新企业微信配置: {}", wechatWorkConfig);
            return wechatWorkConfigMapper.update(wechatWorkConfig);
        }
    }
    
    /**
     * Whether this inserts or updates depends only on the ID, not on which of the two entry points
     * is called, so an update call with a null ID still inserts.
     */
    @Override
    @Transactional
    public int saveWechatWorkConfig(WechatWorkConfig wechatWorkConfig) {
        return saveOrUpdateWechatWorkConfig(wechatWorkConfig);
    }
    
    @Override
    @Transactional
    public int updateWechatWorkConfig(WechatWorkConfig wechatWorkConfig) {
        return saveOrUpdateWechatWorkConfig(wechatWorkConfig);
    }

    @Override
    @Transactional
    public int deleteWechatWorkConfig(Long id) {
        return wechatWorkConfigMapper.deleteById(id);
    }
    
    @Override
    @Transactional
    public int deleteWechatWorkConfigByIds(Long[] ids) {
        return wechatWorkConfigMapper.deleteByIds(ids);
    }
    
    @Override
    public WechatWorkConfig getWechatWorkConfigById(Long id) {
        return wechatWorkConfigMapper.selectById(id);
    }
    
    /**
     * Several configs can share a hospital and app code; getEffectiveWechatWorkConfig and both
     * uniqueness checks choose among this same list.
     */
    @Override
    public List<WechatWorkConfig> getWechatWorkConfigListByHospitalIdAndAppcode(String hospitalId, String appcode) {
        return wechatWorkConfigMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
    }
    
    @Override
    public List<WechatWorkConfig> getWechatWorkConfigListByStatus(String configStatus) {
        return wechatWorkConfigMapper.selectByConfigStatus(configStatus);
    }
    
    @Override
    public List<WechatWorkConfig> getActiveWechatWorkConfigs() {
        return wechatWorkConfigMapper.selectActiveConfigs();
    }
    
    @Override
    public int countWechatWorkConfigByHospitalId(String hospitalId) {
        return wechatWorkConfigMapper.countByHospitalId(hospitalId);
    }
    
    /**
     * Tests the object as passed, without reading the database. It asks the suite service for a
     * token with the flag set to true and reports success only for a non-null, non-empty token,
     * which is returned under the accessToken key. Any exception becomes a failure result carrying
     * its message instead of propagating.
     */
    @Override
    @Transactional
    public Map<String, Object> testWechatWorkConfig(WechatWorkConfig wechatWorkConfig) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 检查必要参数
            // 验证代开发模式配置
            if (StringUtils.isEmpty(wechatWorkConfig.getSuiteId()) || StringUtils.isEmpty(wechatWorkConfig.getAuthCorpId())) {
                result.put("success", false);
                result.put("message", "代开发模式配置不完整，缺少suiteId或authCorpId");
                return result;
            }
            
            // 尝试获取代开发模式的访问令牌
            String accessToken = suiteService.getCorpAccessToken(wechatWorkConfig.getSuiteId(), wechatWorkConfig.getAuthCorpId(), true);
            if (StringUtils.isNotEmpty(accessToken)) {
                result.put("success", true);
                result.put("message", "代开发模式配置测试成功");
                result.put("accessToken", accessToken);
                return result;
            } else {
                result.put("success", false);
                result.put("message", "代开发模式访问令牌获取失败");
                return result;
            }
            
        } catch (Exception e) {
            log.error("测试企业微信配置异常: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "测试异常: " + e.getMessage());
            return result;
        }
    }
    
    /**
     * Sets only the ID, status and update user on a fresh object and skips the field checks of
     * saveOrUpdate. Every other field is null, so what the stored row keeps for those fields
     * depends on how the mapper's update treats nulls; the update time is not set here.
     */
    @Override
    @Transactional
    public int updateWechatWorkConfigStatus(Long id, String configStatus, String updateUser) {
        WechatWorkConfig config = new WechatWorkConfig();
        config.setId(id);
        config.setConfigStatus(configStatus);
        config.setUpdateUser(updateUser);
        return wechatWorkConfigMapper.update(config);
    }
    
    /**
     * Works like testWechatWorkConfig but starts from the stored row. A missing row, a missing
     * suite or corp ID, an empty token and a thrown exception each give success false with a
     * different message.
     */
    @Override
    @Transactional
    public Map<String, Object> refreshAccessToken(Long id) {
        Map<String, Object> result = new HashMap<>();
        try {
            WechatWorkConfig config = wechatWorkConfigMapper.selectById(id);
            if (config == null) {
                result.put("success", false);
                result.put("message", "配置不存在");
                return result;
            }
            
            // 强制刷新代开发模式的访问令牌
            if (StringUtils.isEmpty(config.getSuiteId()) || StringUtils.isEmpty(config.getAuthCorpId())) {
                result.put("success", false);
                result.put("message", "代开发模式配置不完整，缺少suiteId或authCorpId");
                return result;
            }
            
            String accessToken = suiteService.getCorpAccessToken(config.getSuiteId(), config.getAuthCorpId(), true);
            
            if (StringUtils.isNotEmpty(accessToken)) {
                result.put("success", true);
                result.put("message", "代开发模式访问令牌刷新成功");
                result.put("accessToken", accessToken);
            } else {
                result.put("success", false);
                result.put("message", "代开发模式访问令牌刷新失败");
            }
            
        } catch (Exception e) {
            log.error("刷新访问令牌异常: id={}", id, e);
            result.put("success", false);
            result.put("message", "刷新异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Steps run in this order: load the config, get a token by ID (which reads the row again),
     * optionally push trusted domains, optionally push the callback URL, always probe the agent,
     * then record the sync time. With neither a redirect URI nor a callback URL set, no push is
     * attempted and the call succeeds as long as a token was obtained.
     */
    @Override
    @Transactional
    public Map<String, Object> syncWechatWorkConfig(Long id) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            WechatWorkConfig config = wechatWorkConfigMapper.selectById(id);
            if (config == null) {
                result.put("success", false);
                result.put("message", "企业微信配置不存在");
                return result;
            }
            
            // 获取访问令牌
            String accessToken = getAccessToken(id, true);
            if (StringUtils.isEmpty(accessToken)) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }
            
            // 同步可信域名设置
            Map<String, Object> syncResults = new HashMap<>();
            
            // Starts true so that pushes which were not attempted count as passed. For example, a
            // failed domain push followed by a successful callback push gives false && true =
            // false; because the callback step uses &&, it cannot undo an earlier failure.
            boolean synced = true;
            
            // 设置可信域名
            if (StringUtils.isNotEmpty(config.getOauthRedirectUri())) {
                Map<String, Object> domainResult = syncTrustedDomains(accessToken, config);
                syncResults.put("trustedDomains", domainResult);
                synced = Boolean.TRUE.equals(domainResult.get("success"));
            }
            
            // 同步回调URL设置
            if (StringUtils.isNotEmpty(config.getCallbackUrl())) {
                Map<String, Object> callbackResult = syncCallbackUrl(accessToken, config);
                syncResults.put("callbackUrl", callbackResult);
                synced = synced && Boolean.TRUE.equals(callbackResult.get("success"));
            }
            
            // 检测应用状态
            Map<String, Object> agentResult = testAgentStatus(accessToken, config);
            syncResults.put("agentStatus", agentResult);
            
            // 可信域名或回调URL设置失败时不算同步成功，也不更新最后同步时间
            if (!synced) {
                result.put("success", false);
                result.put("message", "同步配置失败");
                result.put("details", syncResults);
                return result;
            }
            
            // 更新最后同步时间
            wechatWorkConfigMapper.updateSyncTime(id);
            
            result.put("success", true);
            result.put("message", "同步配置成功");
            result.put("details", syncResults);
            
        } catch (Exception e) {
            log.error("同步企业微信配置失败", e);
            result.put("success", false);
            result.put("message", "同步配置失败：" + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Looks up one row by hospital ID, app code and name, and treats a match as a conflict unless
     * the match is this object. A new object uses -1 as its ID, so a stored match with ID 5 gives
     * false; updating config 5 without renaming finds itself, 5 equals 5, and the result is true.
     */
    @Override
    public boolean checkConfigNameUnique(WechatWorkConfig wechatWorkConfig) {
        // 确定当前对象ID，如果是新增操作则为-1
        Long configId = wechatWorkConfig.getId() == null ? -1L : wechatWorkConfig.getId();
        // 根据医院ID、应用编码和配置名称查询是否存在
        WechatWorkConfig info = wechatWorkConfigMapper.selectByHospitalIdAndAppcodeAndConfigName(
                wechatWorkConfig.getHospitalId(), wechatWorkConfig.getAppcode(), wechatWorkConfig.getConfigName());
        // 如果info为空或者info的id和当前对象的id相同，则说明名称唯一
        return info == null || info.getId().equals(configId);
    }
    
    /**
     * Mirrors refreshAccessToken, but once the row has both IDs it always tags the result with
     * mode suite. The inner try turns a token failure into a result without logging; the outer try
     * logs failures from loading the row.
     */
    @Override
    public Map<String, Object> validateWechatWorkConfig(Long id) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            WechatWorkConfig config = wechatWorkConfigMapper.selectById(id);
            if (config == null) {
                result.put("success", false);
                result.put("message", "配置不存在");
                return result;
            }
            
            // 验证代开发模式配置
            if (StringUtils.isEmpty(config.getSuiteId()) || StringUtils.isEmpty(config.getAuthCorpId())) {
                result.put("success", false);
                result.put("message", "代开发模式配置不完整，缺少suiteId或authCorpId");
                return result;
            }
            
            try {
                // 验证代开发模式配置是否有效
                String accessToken = suiteService.getCorpAccessToken(config.getSuiteId(), config.getAuthCorpId(), true);
                if (StringUtils.isNotEmpty(accessToken)) {
                    result.put("success", true);
                    result.put("message", "代开发模式配置验证成功");
                    result.put("mode", "suite");
                } else {
                    result.put("success", false);
                    result.put("message", "代开发模式配置验证失败，无法获取访问令牌");
                    result.put("mode", "suite");
                }
            } catch (Exception e) {
                result.put("success", false);
                result.put("message", "代开发模式配置验证失败: " + e.getMessage());
                result.put("mode", "suite");
            }
            
        } catch (Exception e) {
            log.error("验证企业微信配置异常: id={}", id, e);
            result.put("success", false);
            result.put("message", "验证异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Returns null instead of throwing when the row is missing, when the suite or authorized corp
     * ID is missing, or on any exception. A non-null result is exactly what the suite service
     * returned and may still be empty, so callers check it with isEmpty.
     */
    @Override
    public String getAccessToken(Long configId, boolean forceRefresh) {
        try {
            WechatWorkConfig wechatWorkConfig = wechatWorkConfigMapper.selectById(configId);
            if (wechatWorkConfig == null) {
                log.error("企业微信配置不存在: configId={}", configId);
                return null;
            }
            
            // 代开发模式
            if (StringUtils.isEmpty(wechatWorkConfig.getSuiteId()) || StringUtils.isEmpty(wechatWorkConfig.getAuthCorpId())) {
                log.error("代开发模式配置不完整: configId={}, suiteId={}, authCorpId={}", 
                         configId, wechatWorkConfig.getSuiteId(), wechatWorkConfig.getAuthCorpId());
                return null;
            }
            
            return suiteService.getCorpAccessToken(wechatWorkConfig.getSuiteId(), wechatWorkConfig.getAuthCorpId(), forceRefresh);
            
        } catch (Exception e) {
            log.error("获取访问令牌异常: configId={}", configId, e);
            return null;
        }
    }
    
    /**
     * Rejects the object when another config under the same hospital and app already has an equal
     * corp ID. Example: stored configs 3 and 7, with 7 holding corp ID X; a new object with corp
     * ID X compares -1 against 3 and 7, finds X on 7, and returns false. An object whose corp ID
     * is null always passes.
     */
    @Override
    public boolean checkWechatWorkConfigUnique(WechatWorkConfig wechatWorkConfig) {
        // 确定当前对象ID，如果是新增操作则为-1
        Long configId = wechatWorkConfig.getId() == null ? -1L : wechatWorkConfig.getId();
        List<WechatWorkConfig> existingConfigs = wechatWorkConfigMapper.selectByHospitalIdAndAppcode(
                wechatWorkConfig.getHospitalId(), wechatWorkConfig.getAppcode());
        if (existingConfigs != null && !existingConfigs.isEmpty()) {
            // 同一医院和应用下，其他配置不能使用相同的企业ID
            for (WechatWorkConfig config : existingConfigs) {
                if (!config.getId().equals(configId) && wechatWorkConfig.getCorpId() != null && wechatWorkConfig.getCorpId().equals(config.getCorpId())) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
    
    /**
     * 同步可信域名设置
     */
    private Map<String, Object> syncTrustedDomains(String accessToken, WechatWorkConfig config) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // Only the host of the OAuth redirect URI is sent, as a one-element trusted-domain
            // list; the scheme, port and path are dropped. A string that URI.create cannot parse
            // throws and is reported through the catch below.
            String[] domains = {URI.create(config.getOauthRedirectUri()).getHost()};
            
            Map<String, Object> params = new HashMap<>();
            params.put("agentid", config.getAgentId());
            params.put("trusted_domain_list", domains);
            
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/agent/set_trusted_domain?access_token=" + accessToken;
            // Success means a non-empty response whose errcode is 0; a response that is not JSON
            // throws and is reported as a failure below.
            String response = wechatWorkApiService.post(apiUrl, new ObjectMapper().writeValueAsString(params));
            
            // errcode is compared as text, so a numeric 0 matches through String.valueOf, while a
            // missing errcode becomes "null" and fails. The raw response is returned in both
            // branches so the caller can include it in its details.
            if (StringUtils.isNotEmpty(response) && "0".equals(String.valueOf(new ObjectMapper().readValue(response, Map.class).get("errcode")))) {
                result.put("success", true);
                result.put("message", "可信域名设置成功");
                result.put("response", response);
            } else {
                result.put("success", false);
                result.put("message", "可信域名设置失败");
                result.put("response", response);
            }
            
        } catch (Exception e) {
            log.error("设置可信域名失败", e);
            result.put("success", false);
            result.put("message", "设置可信域名失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 同步回调URL设置
     */
    private Map<String, Object> syncCallbackUrl(String accessToken, WechatWorkConfig config) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            Map<String, Object> params = new HashMap<>();
            // The URL, token and AES key all come from the stored config; the caller checked only
            // that the URL is non-empty before calling.
            params.put("url", config.getCallbackUrl());
            params.put("token", config.getCallbackToken());
            params.put("encodingaeskey", config.getCallbackAesKey());
            
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/callback/set?access_token=" + accessToken;
            // As with trusted domains, only a non-empty response with errcode 0 counts as success.
            String response = wechatWorkApiService.post(apiUrl, new ObjectMapper().writeValueAsString(params));
            
            if (StringUtils.isNotEmpty(response) && "0".equals(String.valueOf(new ObjectMapper().readValue(response, Map.class).get("errcode")))) {
                result.put("success", true);
                result.put("message", "回调URL设置成功");
                result.put("response", response);
            } else {
                result.put("success", false);
                result.put("message", "回调URL设置失败");
                result.put("response", response);
            }
            
        } catch (Exception e) {
            log.error("设置回调URL失败", e);
            result.put("success", false);
            result.put("message", "设置回调URL失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 测试应用状态
     */
    private Map<String, Object> testAgentStatus(String accessToken, WechatWorkConfig config) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 获取应用信息
            String apiUrl = "https://qyapi.weixin.qq.com/cgi-bin/agent/get?access_token=" + accessToken + "&agentid=" + config.getAgentId();
            Map<String, Object> agentInfo = wechatWorkApiService.getRequest(apiUrl);
            
            // getRequest already returns a parsed map, so errcode is read directly; a null map is
            // reported as an unknown error instead of throwing.
            if (agentInfo != null && "0".equals(String.valueOf(agentInfo.get("errcode")))) {
                result.put("success", true);
                result.put("message", "应用状态正常");
                result.put("agentInfo", agentInfo);
            } else {
                result.put("success", false);
                result.put("message", "应用状态异常: " + (agentInfo != null ? agentInfo.get("errmsg") : "未知错误"));
            }
            
        } catch (Exception e) {
            log.error("测试应用状态失败", e);
            result.put("success", false);
            result.put("message", "测试应用状态失败: " + e.getMessage());
        }
        
        return result;
    }
    
    @Override
    public WechatWorkConfig getWechatWorkConfigByCorpId(String corpId) {
        if (StringUtils.isEmpty(corpId)) {
            return null;
        }
        try {
            // When several configs share the corp ID, the first in the mapper's list is returned.
            // An empty input, no match and a query exception all give null, so a caller cannot
            // tell these cases apart.
            List<WechatWorkConfig> configs = wechatWorkConfigMapper.selectByCorpId(corpId);
            return configs != null && !configs.isEmpty() ? configs.get(0) : null;
        } catch (Exception e) {
            log.error("根据企业ID查询企业微信配置失败: corpId={}", corpId, e);
            return null;
        }
    }
    
    @Override
    public WechatWorkConfig getWechatWorkConfigByAuthCorpId(String authCorpId) {
        if (StringUtils.isEmpty(authCorpId)) {
            return null;
        }
        try {
            // Follows the same first-match and null rules as the corp ID lookup, but queries by
            // the authorized corp ID.
            List<WechatWorkConfig> configs = wechatWorkConfigMapper.selectByAuthCorpId(authCorpId);
            return configs != null && !configs.isEmpty() ? configs.get(0) : null;
        } catch (Exception e) {
            log.error("根据授权企业ID查询企业微信配置失败: authCorpId={}", authCorpId, e);
            return null;
        }
    }
    
    /**
     * Picks a config in this order: when corpId is given, the first config whose authorized corp
     * ID equals it and whose status is 生效; otherwise the first config with status 生效; otherwise
     * the first config in the list, whatever its status. Example: configs A (inactive) and B
     * (active, authorized corp Y) with corpId Z; Z matches nothing, so B is returned, and if B
     * were also inactive, A would be returned.
     */
    @Override
    public WechatWorkConfig getEffectiveWechatWorkConfig(String hospitalId, String appcode, String corpId) {
        log.debug("获取有效的企业微信配置: hospitalId={}, appcode={}, corpId={}", hospitalId, appcode, corpId);
        
        try {
            // 查询配置列表
            List<WechatWorkConfig> configs = wechatWorkConfigMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
            
            if (configs == null || configs.isEmpty()) {
                log.debug("未找到企业微信配置: hospitalId={}, appcode={}", hospitalId, appcode);
                return null;
            }
            
            // 优先查找代开发模式配置
            if (StringUtils.isNotEmpty(corpId)) {
                // corpId is matched against the authorized corp ID field, not the corp ID field.
                WechatWorkConfig suiteConfig = configs.stream()
                    .filter(config -> corpId.equals(config.getAuthCorpId()))
                    .filter(config -> "生效".equals(config.getConfigStatus()))
                    .findFirst()
                    .orElse(null);
                
                if (suiteConfig != null) {
                    log.debug("找到代开发模式配置: configId={}, authCorpId={}", suiteConfig.getId(), suiteConfig.getAuthCorpId());
                    return suiteConfig;
                }
            }
            
            // 如果没有找到代开发模式配置，返回默认配置
            // 优先返回生效状态的配置
            WechatWorkConfig activeConfig = configs.stream()
                .filter(config -> "生效".equals(config.getConfigStatus()))
                .findFirst()
                .orElse(configs.get(0)); // 如果没有生效状态的，返回第一个
            
            // activeConfig comes from orElse(configs.get(0)), whose argument is evaluated before
            // the stream result is known; this cannot fail only because an empty list already
            // returned null above.
            log.debug("使用默认配置: configId={}, corpId={}, authCorpId={}", 
                     activeConfig.getId(), activeConfig.getCorpId(), activeConfig.getAuthCorpId());
            
            return activeConfig;
            
        } catch (Exception e) {
            log.error("获取有效企业微信配置异常: hospitalId={}, appcode={}, corpId={}", hospitalId, appcode, corpId, e);
            return null;
        }
    }
}
