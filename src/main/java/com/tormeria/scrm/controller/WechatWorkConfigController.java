/*
 * REST endpoints for hospital- and app-code-scoped WeChat Work configuration records: list,
 * detail, create, partial update and delete, plus test, token refresh and sync actions handed to
 * the config service. Every response goes through convertToDto, which replaces the six stored
 * secrets with a mask. Incoming DTOs go through unmasked, so a client that echoes that mask back
 * leaves the stored secret untouched. Deletion is refused while checkRelatedQrCodes finds QR codes
 * for the config's effective corp id. Timestamps move between entity LocalDateTime and DTO epoch
 * milliseconds at a fixed +08:00 offset.
 */
package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.dto.QrCodeDTO;
import com.tormeria.scrm.domain.dto.WechatWorkConfigDTO;
import com.tormeria.scrm.domain.entity.WechatWorkConfig;
import com.tormeria.scrm.domain.vo.ResponseResult;
import com.tormeria.scrm.service.QrCodeService;
import com.tormeria.scrm.service.SuiteService;
import com.tormeria.scrm.service.WechatWorkConfigService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信配置管理控制器
 */
@RestController
@RequestMapping("/api/scrm/wechat-configs")
public class WechatWorkConfigController {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkConfigController.class);

    /** 响应中密钥的掩码；原样提交回来时视为未修改 */
    private static final String SECRET_MASK = "******";

    /**
     * Field-injected. Every endpoint here goes through it, at least to load or list configs.
     */
    @Autowired
    private WechatWorkConfigService wechatWorkConfigService;

    /**
     * Used only by checkRelatedQrCodes, so only deletion depends on it.
     */
    @Autowired
    private QrCodeService qrCodeService;

    /**
     * Used only by getCompatibleAccessToken to obtain the corp token.
     */
    @Autowired
    private SuiteService suiteService;

    /**
     * 获取企业微信配置列表
     */
    @GetMapping
    public ResponseResult<List<WechatWorkConfigDTO>> getConfigList(
            @RequestParam(required = false) String hospitalId,
            @RequestParam(required = false) String appcode) {
        
        // Both filters are optional and may be passed as null; how a null filter narrows the list
        // is decided by the service.
        List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(
                hospitalId, appcode);
        
        // Each entity passes through convertToDto, so list results carry masked secrets just like
        // the detail endpoint.
        List<WechatWorkConfigDTO> configDTOs = configs.stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
        
        return ResponseResult.success(configDTOs);
    }

    /**
     * 获取企业微信配置详情
     */
    @GetMapping("/{id}")
    public ResponseResult<WechatWorkConfigDTO> getConfigDetail(@PathVariable Long id) {
        WechatWorkConfig config = wechatWorkConfigService.getWechatWorkConfigById(id);
        
        // A null from the service is the only not-found signal; it becomes a notFound response
        // rather than an empty success.
        if (config == null) {
            return ResponseResult.notFound("配置不存在");
        }
        
        return ResponseResult.success(convertToDto(config));
    }

    /**
     * 创建企业微信配置
     */
    @PostMapping
    public ResponseResult<WechatWorkConfigDTO> createConfig(@RequestBody WechatWorkConfigDTO configDTO) {
        log.info("创建企业微信配置: {}", configDTO);
        
        // This probe is built from the raw request before conversion and carries only id,
        // hospitalId, appcode and configName. On create the id is whatever the client sent,
        // possibly null.
        WechatWorkConfig checkConfig = new WechatWorkConfig();
        checkConfig.setId(configDTO.getId());
        checkConfig.setHospitalId(configDTO.getHospitalId());
        checkConfig.setAppcode(configDTO.getAppcode());
        checkConfig.setConfigName(configDTO.getConfigName());
        
        // Any secret sent as the mask string becomes null here, so a create that copies a GET
        // response stores no secret for those fields.
        WechatWorkConfig config = convertToEntity(configDTO);
        // 设置默认状态
        config.setConfigStatus("生效");
        
        // 验证必填字段
        if (config.getHospitalId() == null) {
            // Only null is rejected; an empty string passes this check and the two below.
            return ResponseResult.error(400, "医院ID不能为空");
        }
        if (config.getAppcode() == null) {
            return ResponseResult.error(400, "应用编码不能为空");
        }
        if (config.getConfigName() == null) {
            return ResponseResult.error(400, "配置名称不能为空");
        }
        // Runs after the required-field checks, so a request missing fields gets a 400 before any
        // 409 for a duplicate name.
        if (!wechatWorkConfigService.checkConfigNameUnique(checkConfig)) {
            return ResponseResult.error(409, "配置名称已存在");
        }

        log.info("转换后的企业微信配置: {}", config);
        // The status was forced to "生效" after conversion, so any configStatus in a create body is
        // discarded. A positive count is the only success signal.
        int result = wechatWorkConfigService.saveOrUpdateWechatWorkConfig(config);
        
        // The re-read uses config.getId() as it stands after saving. If that lookup returns null,
        // the in-memory entity is converted and returned instead.
        if (result > 0) {
            // 重新查询获取完整数据
            WechatWorkConfig savedConfig = wechatWorkConfigService.getWechatWorkConfigById(config.getId());
            return ResponseResult.success("创建成功", convertToDto(savedConfig != null ? savedConfig : config));
        } else {
            return ResponseResult.serverError("创建失败");
        }
    }

    /**
     * 更新企业微信配置
     */
    @PutMapping("/{id}")
    public ResponseResult<WechatWorkConfigDTO> updateConfig(@PathVariable Long id, 
                                                           @RequestBody WechatWorkConfigDTO configDTO) {
        // 查询现有配置
        WechatWorkConfig existConfig = wechatWorkConfigService.getWechatWorkConfigById(id);
        // The stored entity is loaded and patched field by field, so any property left null in the
        // body keeps its stored value.
        if (existConfig == null) {
            return ResponseResult.notFound("配置不存在");
        }
        
        // 检查配置名称是否重复（如果名称有变化）
        if (configDTO.getConfigName() != null && !configDTO.getConfigName().equals(existConfig.getConfigName())) {
            // Uniqueness is only checked when the name actually changes. It uses the path id and
            // the stored hospitalId and appcode; this endpoint never applies hospitalId or appcode
            // from the body.
            WechatWorkConfig checkConfig = new WechatWorkConfig();
            checkConfig.setId(id);
            checkConfig.setHospitalId(existConfig.getHospitalId());
            checkConfig.setAppcode(existConfig.getAppcode());
            checkConfig.setConfigName(configDTO.getConfigName());
            
            if (!wechatWorkConfigService.checkConfigNameUnique(checkConfig)) {
                return ResponseResult.error(409, "配置名称已存在");
            }
        }
        
        // 更新配置字段
        if (configDTO.getConfigName() != null) {
            existConfig.setConfigName(configDTO.getConfigName());
        }
        if (configDTO.getSuiteId() != null) {
            existConfig.setSuiteId(configDTO.getSuiteId());
        }
        if (configDTO.getAuthCorpId() != null) {
            existConfig.setAuthCorpId(configDTO.getAuthCorpId());
        }
        // unmasked turns the mask into null, so echoing a GET response keeps the stored
        // permanentCode. An empty string is not null and does overwrite it. The same rule holds
        // for the other five secrets below.
        if (unmasked(configDTO.getPermanentCode()) != null) {
            existConfig.setPermanentCode(configDTO.getPermanentCode());
        }
        if (configDTO.getAuthScope() != null) {
            existConfig.setAuthScope(configDTO.getAuthScope());
        }
        if (configDTO.getCorpId() != null) {
            existConfig.setCorpId(configDTO.getCorpId());
        }
        if (unmasked(configDTO.getCorpSecret()) != null) {
            existConfig.setCorpSecret(configDTO.getCorpSecret());
        }
        if (configDTO.getAgentId() != null) {
            existConfig.setAgentId(configDTO.getAgentId());
        }
        if (unmasked(configDTO.getContactSecret()) != null) {
            existConfig.setContactSecret(configDTO.getContactSecret());
        }
        if (unmasked(configDTO.getExternalContactSecret()) != null) {
            existConfig.setExternalContactSecret(configDTO.getExternalContactSecret());
        }
        if (unmasked(configDTO.getCallbackToken()) != null) {
            existConfig.setCallbackToken(configDTO.getCallbackToken());
        }
        if (unmasked(configDTO.getCallbackAesKey()) != null) {
            existConfig.setCallbackAesKey(configDTO.getCallbackAesKey());
        }
        if (configDTO.getCallbackUrl() != null) {
            existConfig.setCallbackUrl(configDTO.getCallbackUrl());
        }
        if (configDTO.getApiBaseUrl() != null) {
            existConfig.setApiBaseUrl(configDTO.getApiBaseUrl());
        }
        if (configDTO.getOauthRedirectUri() != null) {
            existConfig.setOauthRedirectUri(configDTO.getOauthRedirectUri());
        }
        if (configDTO.getQrCodeExpireDays() != null) {
            existConfig.setQrCodeExpireDays(configDTO.getQrCodeExpireDays());
        }
        if (configDTO.getWelcomeMessage() != null) {
            existConfig.setWelcomeMessage(configDTO.getWelcomeMessage());
        }
        // Unlike create, status is taken from the body here when present.
        if (configDTO.getConfigStatus() != null) {
            existConfig.setConfigStatus(configDTO.getConfigStatus());
        }
        if (configDTO.getVersion() != null) {
            // The version is copied from the body as-is; this controller does no version
            // comparison.
            existConfig.setVersion(configDTO.getVersion());
        }
        
        log.info("更新企业微信配置: {}", existConfig);
        // Create uses this same save call; here the entity carries the id loaded for the path.
        int result = wechatWorkConfigService.saveOrUpdateWechatWorkConfig(existConfig);
        
        if (result > 0) {
            // 重新查询获取完整数据
            WechatWorkConfig updatedConfig = wechatWorkConfigService.getWechatWorkConfigById(id);
            // Falls back to the patched in-memory entity when the re-read finds nothing.
            return ResponseResult.success("更新成功", convertToDto(updatedConfig != null ? updatedConfig : existConfig));
        } else {
            return ResponseResult.serverError("更新失败");
        }
    }

    /**
     * 删除企业微信配置
     */
    @DeleteMapping("/{id}")
    public ResponseResult<Void> deleteConfig(@PathVariable Long id) {
        // 检查配置是否存在
        WechatWorkConfig config = wechatWorkConfigService.getWechatWorkConfigById(id);
        if (config == null) {
            return ResponseResult.notFound("配置不存在");
        }
        
        // 检查是否有关联的活码
        Map<String, Object> relatedQrCodes = checkRelatedQrCodes(config);
        // The count check comes first. On a lookup failure checkRelatedQrCodes sets
        // hasRelatedQrCodes to false, so the request falls through to the error branch below and
        // nothing is deleted. Example: 3 linked codes gives a paramError whose message has %d
        // filled with 3.
        if (Boolean.TRUE.equals(relatedQrCodes.get("hasRelatedQrCodes"))) {
            String message = String.format("该配置关联了 %d 个活码，无法删除。请先删除或转移相关活码。", 
                    relatedQrCodes.get("relatedQrCodeCount"));
            return ResponseResult.paramError(message);
        }
        // The "error" key exists only when the QR-code lookup threw, and it blocks deletion with a
        // 500.
        if (relatedQrCodes.containsKey("error")) {
            return ResponseResult.serverError("检查关联活码失败，无法删除: " + relatedQrCodes.get("error"));
        }
        
        // 执行删除
        int result = wechatWorkConfigService.deleteWechatWorkConfig(id);
        // A count of zero, meaning nothing was deleted, is reported as a server error.
        if (result > 0) {
            log.info("企业微信配置删除成功: configId={}, configName={}", id, config.getConfigName());
            return ResponseResult.success("删除成功", null);
        } else {
            return ResponseResult.serverError("删除失败");
        }
    }

    /**
     * 测试企业微信配置
     */
    @PostMapping("/{id}/test")
    public ResponseResult<Map<String, Object>> testConfig(@PathVariable Long id) {
        WechatWorkConfig config = wechatWorkConfigService.getWechatWorkConfigById(id);
        if (config == null) {
            return ResponseResult.notFound("配置不存在");
        }
        
        // The service's map is wrapped in a success response without being inspected, so test
        // failures surface only inside that map.
        Map<String, Object> testResult = wechatWorkConfigService.testWechatWorkConfig(config);
        return ResponseResult.success(testResult);
    }

    /**
     * 刷新访问令牌
     */
    @PostMapping("/{id}/refresh-token")
    public ResponseResult<Map<String, Object>> refreshToken(@PathVariable Long id) {
        WechatWorkConfig config = wechatWorkConfigService.getWechatWorkConfigById(id);
        if (config == null) {
            return ResponseResult.notFound("配置不存在");
        }
        
        // The loaded entity serves only the existence check; refresh and sync receive the id, not
        // the entity.
        Map<String, Object> refreshResult = wechatWorkConfigService.refreshAccessToken(id);
        return ResponseResult.success(refreshResult);
    }

    /**
     * 同步企业微信配置
     */
    @PostMapping("/{id}/sync")
    public ResponseResult<Map<String, Object>> syncConfig(@PathVariable Long id) {
        WechatWorkConfig config = wechatWorkConfigService.getWechatWorkConfigById(id);
        if (config == null) {
            return ResponseResult.notFound("配置不存在");
        }
        
        Map<String, Object> syncResult = wechatWorkConfigService.syncWechatWorkConfig(id);
        return ResponseResult.success(syncResult);
    }
    
    /**
     * 实体转DTO
     */
    private WechatWorkConfigDTO convertToDto(WechatWorkConfig config) {
        // Plain fields are copied as-is. The six secret fields (permanentCode, corpSecret,
        // contactSecret, externalContactSecret, callbackToken, callbackAesKey) go through mask.
        WechatWorkConfigDTO dto = new WechatWorkConfigDTO();
        dto.setId(config.getId());
        dto.setHospitalId(config.getHospitalId());
        dto.setAppcode(config.getAppcode());
        dto.setSuiteId(config.getSuiteId());
        dto.setAuthCorpId(config.getAuthCorpId());
        dto.setPermanentCode(mask(config.getPermanentCode()));
        dto.setAuthScope(config.getAuthScope());
        dto.setConfigName(config.getConfigName());
        dto.setCorpId(config.getCorpId());
        dto.setCorpSecret(mask(config.getCorpSecret()));
        dto.setAgentId(config.getAgentId());
        dto.setContactSecret(mask(config.getContactSecret()));
        dto.setExternalContactSecret(mask(config.getExternalContactSecret()));
        dto.setCallbackToken(mask(config.getCallbackToken()));
        dto.setCallbackAesKey(mask(config.getCallbackAesKey()));
        dto.setCallbackUrl(config.getCallbackUrl());
        dto.setApiBaseUrl(config.getApiBaseUrl());
        dto.setOauthRedirectUri(config.getOauthRedirectUri());
        dto.setQrCodeExpireDays(config.getQrCodeExpireDays());
        dto.setWelcomeMessage(config.getWelcomeMessage());
        dto.setConfigStatus(config.getConfigStatus());
        dto.setVersion(config.getVersion());
        
        // 转换时间戳
        if (config.getCreateTime() != null) {
            // The stored wall time is read as +08:00. A value of 08:00 therefore maps to 00:00
            // UTC, which is eight hours fewer milliseconds than reading it as UTC.
            dto.setCreateTime(config.getCreateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        if (config.getUpdateTime() != null) {
            dto.setUpdateTime(config.getUpdateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        
        return dto;
    }
    
    /**
     * DTO转实体
     */
    private WechatWorkConfig convertToEntity(WechatWorkConfigDTO dto) {
        // This is the inverse of convertToDto: secrets pass through unmasked and epoch millis
        // become +08:00 wall times. The caller then overrides status.
        WechatWorkConfig config = new WechatWorkConfig();
        config.setId(dto.getId());
        config.setHospitalId(dto.getHospitalId());
        config.setAppcode(dto.getAppcode());
        config.setSuiteId(dto.getSuiteId());
        config.setAuthCorpId(dto.getAuthCorpId());
        config.setPermanentCode(unmasked(dto.getPermanentCode()));
        config.setAuthScope(dto.getAuthScope());
        config.setConfigName(dto.getConfigName());
        config.setCorpId(dto.getCorpId());
        config.setCorpSecret(unmasked(dto.getCorpSecret()));
        config.setAgentId(dto.getAgentId());
        config.setContactSecret(unmasked(dto.getContactSecret()));
        config.setExternalContactSecret(unmasked(dto.getExternalContactSecret()));
        config.setCallbackToken(unmasked(dto.getCallbackToken()));
        config.setCallbackAesKey(unmasked(dto.getCallbackAesKey()));
        config.setCallbackUrl(dto.getCallbackUrl());
        config.setApiBaseUrl(dto.getApiBaseUrl());
        config.setOauthRedirectUri(dto.getOauthRedirectUri());
        config.setQrCodeExpireDays(dto.getQrCodeExpireDays());
        config.setWelcomeMessage(dto.getWelcomeMessage());
        config.setConfigStatus(dto.getConfigStatus());
        config.setVersion(dto.getVersion());
        
        // 转换时间戳
        if (dto.getCreateTime() != null) {
            // Client-supplied millis are converted back with the same fixed +08:00 offset that
            // convertToDto uses, so a round trip keeps the value.
            config.setCreateTime(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(dto.getCreateTime()), ZoneOffset.of("+8")));
        }
        if (dto.getUpdateTime() != null) {
            config.setUpdateTime(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(dto.getUpdateTime()), ZoneOffset.of("+8")));
        }
        
        return config;
    }
    
    /**
     * 已设置的密钥只返回掩码
     */
    private static String mask(String secret) {
        // Null or empty values are returned unchanged, so a client can tell an unset secret from a
        // set one. Any non-empty secret becomes the same fixed mask whatever its length.
        return StringUtils.isEmpty(secret) ? secret : SECRET_MASK;
    }

    /**
     * 提交回来的掩码视为未填写，不覆盖已存的密钥
     */
    private static String unmasked(String value) {
        // Only an exact match with the mask is dropped; null stays null and any other string,
        // including empty, is kept.
        return SECRET_MASK.equals(value) ? null : value;
    }
    
    /**
     * 检查关联的活码
     */
    private Map<String, Object> checkRelatedQrCodes(WechatWorkConfig config) {
        // deleteConfig reads the keys hasRelatedQrCodes, relatedQrCodeCount and error. The key
        // "error" is written only in the catch branch.
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 通过有效的corpId查询关联的活码
            String effectiveCorpId = config.getEffectiveCorpId();
            
            // Any exception from resolving the corp id or querying codes is caught below instead
            // of reaching the caller.
            List<QrCodeDTO> relatedQrCodes = qrCodeService.getQrCodesByCorpId(effectiveCorpId);
            
            result.put("hasRelatedQrCodes", !relatedQrCodes.isEmpty());
            result.put("relatedQrCodeCount", relatedQrCodes.size());
            result.put("relatedQrCodes", relatedQrCodes);
            
        } catch (Exception e) {
            // On failure the count is recorded as zero and the exception message is kept so
            // deleteConfig can report it.
            log.error("检查关联活码异常", e);
            result.put("hasRelatedQrCodes", false);
            result.put("relatedQrCodeCount", 0);
            result.put("error", e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 获取企业微信配置的运行模式信息
     */
    @GetMapping("/mode-info")
    public ResponseResult<Map<String, Object>> getConfigModeInfo(
            @RequestParam String hospitalId,
            @RequestParam String appcode) {
        
        // Any exception in the lookup or map building becomes a serverError carrying the exception
        // message.
        try {
            log.info("获取配置运行模式信息: hospitalId={}, appcode={}", hospitalId, appcode);
            
            // 获取配置列表
            List<WechatWorkConfig> configs = wechatWorkConfigService.getWechatWorkConfigListByHospitalIdAndAppcode(hospitalId, appcode);
            
            Map<String, Object> result = new HashMap<>();
            // totalConfigs is written before the empty check, so it appears in both outcomes, as 0
            // when nothing matched.
            result.put("totalConfigs", configs.size());
            
            if (configs.isEmpty()) {
                // With no matching configs the mode is "none" and no suite fields are added.
                result.put("mode", "none");
                result.put("message", "未找到任何配置");
                return ResponseResult.success("查询完成", result);
            }
            
            // 代开发模式（可以有多个）
            result.put("mode", "suite");
            // Any non-empty list is reported as suite mode, and suiteConfigs always equals
            // totalConfigs.
            result.put("message", "代开发模式");
            result.put("suiteConfigs", configs.size());
            
            // 获取第一个配置的代开发详情
            WechatWorkConfig suiteConfig = configs.stream()
                .findFirst()
                .orElse(null);
            
            // Only the first config in the service's list order supplies suiteId and authCorpId;
            // any others are counted but not described.
            if (suiteConfig != null) {
                result.put("suiteId", suiteConfig.getSuiteId());
                result.put("authCorpId", suiteConfig.getAuthCorpId());
            }
            
            return ResponseResult.success("查询完成", result);
            
        } catch (Exception e) {
            log.error("获取配置运行模式信息异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return ResponseResult.serverError("查询失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取兼容性访问令牌
     */
    @GetMapping("/compatible-access-token")
    public ResponseResult<Map<String, Object>> getCompatibleAccessToken(
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam(defaultValue = "false") boolean forceRefresh) {
        
        try {
            log.info("获取兼容性访问令牌: hospitalId={}, appcode={}, forceRefresh={}", hospitalId, appcode, forceRefresh);
            
            // 获取有效的配置
            WechatWorkConfig activeConfig = wechatWorkConfigService.getEffectiveWechatWorkConfig(hospitalId, appcode, null);
            
            // A null third argument is passed to the service. Not finding a config yields
            // error(404) rather than the notFound helper used elsewhere.
            if (activeConfig == null) {
                return ResponseResult.error(404, "未找到有效的企业微信配置");
            }
            
            // 获取访问令牌
            Map<String, Object> result = new HashMap<>();
            String accessToken = null;
            // The token type is fixed, since this path only ever asks the suite service for a corp
            // token.
            String tokenType = "suite_corp_token";
            // 使用 activeConfig 的 suiteId 和 authCorpId
            try {
                // forceRefresh is passed straight through. A failure here returns its own 500
                // before the outer catch, and the mode and id fields are written only after the
                // call succeeds.
                accessToken = suiteService.getCorpAccessToken(activeConfig.getSuiteId(), activeConfig.getAuthCorpId(), forceRefresh);
                result.put("mode", "suite");
                result.put("suiteId", activeConfig.getSuiteId());
                result.put("authCorpId", activeConfig.getAuthCorpId());
            } catch (Exception e) {
                log.error("代开发模式获取访问令牌失败: {}", e.getMessage());
                return ResponseResult.error(500, "代开发模式获取访问令牌失败: " + e.getMessage());
            }
            
            result.put("accessToken", accessToken);
            result.put("tokenType", tokenType);
            // If the suite service returns null without throwing, the response is still a success,
            // with accessToken null and hasToken false.
            result.put("hasToken", accessToken != null);
            result.put("configId", activeConfig.getId());
            result.put("configName", activeConfig.getConfigName());
            
            return ResponseResult.success("获取成功", result);
            
        } catch (Exception e) {
            // Catches failures outside the token call, such as the config lookup, and turns them
            // into a serverError carrying the exception message.
            log.error("获取兼容性访问令牌异常: hospitalId={}, appcode={}", hospitalId, appcode, e);
            return ResponseResult.serverError("获取失败: " + e.getMessage());
        }
    }
}
