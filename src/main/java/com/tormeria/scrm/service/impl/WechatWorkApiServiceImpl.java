/*
 * Wraps the WeChat Work HTTP API as a Spring service, turning each call into an HTTP request sent
 * through a fresh Apache HttpClient that is closed when the call ends. Most JSON endpoints go
 * through callWechatWorkApi (POST with the token in the query) or getRequest (GET); both parse the
 * body into a Map, log a nonzero errcode and still return the map, so callers must check errcode
 * themselves. URLs built on the public host pass through apiUrl, which lets a configured base
 * address replace that host. Access tokens are cached in Redis under a key made of corp ID and
 * secret: the forceRefresh overload reads that cache, and the two-argument overload fetches a new
 * token and rewrites it. Most failures come back as null rather than as thrown exceptions.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.service.WechatWorkApiService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered as a Spring bean; the only fields are the injected Redis template, a shared
 * ObjectMapper and the configured base URL, so each call builds its own client and request.
 */
@Service
public class WechatWorkApiServiceImpl implements WechatWorkApiService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkApiServiceImpl.class);

    /**
     * Holds access-token strings; only the two getAccessToken overloads read or write it.
     */
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * One mapper is reused to serialize request maps and to parse responses into untyped Maps,
     * where JSON objects become maps, arrays become lists and small integers become Integer.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Root of every endpoint URL built here; because it begins with WECHAT_WORK_HOST, apiUrl can
     * move these calls to another configured base.
     */
    private static final String API_BASE_URL = "https://qyapi.weixin.qq.com/cgi-bin";
    /**
     * Full key is this prefix plus corpId, a colon and corpSecret, so each ID and secret pair has
     * its own cached token.
     */
    private static final String ACCESS_TOKEN_KEY_PREFIX = "wework:access_token:";
    /**
     * Prefix that apiUrl matches, and also the default of apiBaseUrl, so with no configuration the
     * rewrite leaves a URL as it was.
     */
    private static final String WECHAT_WORK_HOST = "https://qyapi.weixin.qq.com";

    /**
     * WeChat Work API address; URLs that start with WECHAT_WORK_HOST are sent here instead.
     */
    @Value("${wechat.work.api-base-url:" + WECHAT_WORK_HOST + "}")
    private String apiBaseUrl;

    /**
     * Replaces only the host prefix and keeps the path and query, so the prefix followed by
     * /cgi-bin/gettoken becomes apiBaseUrl followed by /cgi-bin/gettoken. A URL on any other host
     * is returned unchanged, and a null url throws here.
     */
    private String apiUrl(String url) {
        return url.startsWith(WECHAT_WORK_HOST) ? apiBaseUrl + url.substring(WECHAT_WORK_HOST.length()) : url;
    }

    /**
     * Always calls the gettoken endpoint and never reads the cache; the forceRefresh overload
     * reads it and falls back to this method on a miss. It returns null on a nonzero errcode or on
     * any exception.
     */
    @Override
    public String getAccessToken(String corpId, String corpSecret) {
        // The key is computed before the request so that the success branch can store the token
        // under the same key the forceRefresh overload reads.
        String redisKey = ACCESS_TOKEN_KEY_PREFIX + corpId + ":" + corpSecret;

        try {
            String url = API_BASE_URL + "/gettoken?corpid=" + corpId + "&corpsecret=" + corpSecret;
            log.info("调用企业微信获取token API: corpId={}", corpId);

            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet httpGet = new HttpGet(apiUrl(url));

                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("企业微信获取token API响应: corpId={}, response={}", corpId, responseBody);

                    Map<String, Object> result = objectMapper.readValue(responseBody, Map.class);

                    // Comparing as strings matches errcode whether it is parsed as the number 0 or
                    // as the text "0"; a missing errcode becomes "null" and takes the failure
                    // branch.
                    if (result != null && "0".equals(String.valueOf(result.get("errcode")))) {
                        String accessToken = (String) result.get("access_token");
                        // The cast expects expires_in to parse as an Integer, and a missing value
                        // fails on unboxing and ends in the catch with null. The token is cached
                        // for expires_in minus 300 seconds, so a reported 7200 gives a TTL of
                        // 6900.
                        int expiresIn = (Integer) result.get("expires_in");

                        // 缓存token，提前5分钟过期
                        redisTemplate.opsForValue().set(redisKey, accessToken, expiresIn - 300, TimeUnit.SECONDS);
                        log.info("企业微信访问令牌获取成功: corpId={}, expiresIn={}", corpId, expiresIn);
                        return accessToken;
                    } else {
                        log.error("获取企业微信访问令牌失败: corpId={}, response={}", corpId, responseBody);
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            log.error("获取企业微信访问令牌异常: corpId={}", corpId, e);
            return null;
        }
    }

    /**
     * Returns the raw response body for any status code, with no JSON parsing or errcode check;
     * null comes back only when sending or reading throws.
     */
    @Override
    public String get(String url) {
        try {
            log.info("发起GET请求: url={}", url);

            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet httpGet = new HttpGet(apiUrl(url));

                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("GET请求响应: url={}, response={}", url, responseBody);

                    return responseBody;
                }
            }
        } catch (Exception e) {
            log.error("GET请求异常: url={}", url, e);
            return null;
        }
    }

    /**
     * Works like get, but sends json unchanged as an application/json body; no serialization
     * happens here.
     */
    @Override
    public String post(String url, String json) {
        try {
            log.info("发起POST请求: url={}, requestBody={}", url, json);

            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(apiUrl(url));

                StringEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);
                httpPost.setEntity(entity);

                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("POST请求响应: url={}, response={}", url, responseBody);

                    return responseBody;
                }
            }
        } catch (Exception e) {
            log.error("POST请求异常: url={}", url, e);
            return null;
        }
    }

    /**
     * Sends the file at filePath as a multipart upload to url exactly as given, so any query such
     * as the access token must already be in it, and returns the raw response body.
     */
    @Override
    public String uploadMedia(String url, String filePath, String type) {
        try {
            File file = new File(filePath);
            // A missing path returns null before any connection is opened.
            if (!file.exists()) {
                log.error("文件不存在: {}", filePath);
                return null;
            }

            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(apiUrl(url));

                // The part is named "media" and carries the file's own name; its content type is
                // octet-stream whatever the file holds.
                HttpEntity multipartEntity = MultipartEntityBuilder.create()
                        .addBinaryBody("media", file, ContentType.APPLICATION_OCTET_STREAM, file.getName())
                        .build();

                httpPost.setEntity(multipartEntity);

                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            }
        } catch (Exception e) {
            log.error("上传媒体文件异常: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * The contact-way and join-way methods differ only in endpoint path; the caller's map is
     * serialized unchanged as the JSON body.
     */
    @Override
    public Map<String, Object> addContactWay(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/externalcontact/add_contact_way", params);
    }

    /**
     * Get and delete build a one-key body with config_id; Jackson writes a null configId as JSON
     * null instead of leaving the key out.
     */
    @Override
    public Map<String, Object> getContactWay(String accessToken, String configId) {
        Map<String, Object> params = new HashMap<>();
        params.put("config_id", configId);
        return callWechatWorkApi(accessToken, "/externalcontact/get_contact_way", params);
    }

    @Override
    public Map<String, Object> updateContactWay(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/externalcontact/update_contact_way", params);
    }

    @Override
    public Map<String, Object> deleteContactWay(String accessToken, String configId) {
        Map<String, Object> params = new HashMap<>();
        params.put("config_id", configId);
        return callWechatWorkApi(accessToken, "/externalcontact/del_contact_way", params);
    }

    /**
     * Same pattern as the contact-way methods, on the groupchat join-way paths.
     */
    @Override
    public Map<String, Object> addGroupJoinWay(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/externalcontact/groupchat/add_join_way", params);
    }

    @Override
    public Map<String, Object> getGroupJoinWay(String accessToken, String configId) {
        Map<String, Object> params = new HashMap<>();
        params.put("config_id", configId);
        return callWechatWorkApi(accessToken, "/externalcontact/groupchat/get_join_way", params);
    }

    @Override
    public Map<String, Object> updateGroupJoinWay(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/externalcontact/groupchat/update_join_way", params);
    }

    @Override
    public Map<String, Object> deleteGroupJoinWay(String accessToken, String configId) {
        Map<String, Object> params = new HashMap<>();
        params.put("config_id", configId);
        return callWechatWorkApi(accessToken, "/externalcontact/groupchat/del_join_way", params);
    }

    /**
     * 上传企业微信媒体文件
     *
     * @param accessToken 访问令牌
     * @param type 文件类型
     * @param mediaData 文件二进制数据
     * @param fileName 文件名
     * @return 上传结果
     */
    @Override
    public Map<String, Object> uploadMedia(String accessToken, String type, byte[] mediaData, String fileName) {
        // Puts the token and type into the media/upload query and sends the bytes as part "media"
        // named fileName. The parsed map is returned whether errcode is zero or not, so the caller
        // reads media_id only after checking errcode; null means an exception.
        try {
            String url = API_BASE_URL + "/media/upload?access_token=" + accessToken + "&type=" + type;
            // A null mediaData is logged as size 0; the log call itself does not dereference it.
            log.info("上传企业微信媒体文件: url={}, type={}, fileName={}, dataSize={}", 
                    url, type, fileName, mediaData != null ? mediaData.length : 0);
            
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(apiUrl(url));
                
                // 创建多部分请求体
                HttpEntity multipartEntity = MultipartEntityBuilder.create()
                        .addBinaryBody("media", mediaData, ContentType.APPLICATION_OCTET_STREAM, fileName)
                        .build();
                
                httpPost.setEntity(multipartEntity);
                
                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("企业微信媒体文件上传响应: url={}, response={}", url, responseBody);
                    
                    Map<String, Object> result = objectMapper.readValue(responseBody, Map.class);
                    
                    // The errcode check only picks a log level; it never changes what is returned.
                    if (result != null) {
                        String errcode = String.valueOf(result.get("errcode"));
                        if (!"0".equals(errcode)) {
                            log.warn("企业微信媒体文件上传失败: errcode={}, errmsg={}", 
                                    errcode, result.get("errmsg"));
                        } else {
                            log.info("企业微信媒体文件上传成功: mediaId={}", result.get("media_id"));
                        }
                    }
                    
                    return result;
                }
            }
        } catch (Exception e) {
            log.error("上传企业微信媒体文件异常: type={}, fileName={}", type, fileName, e);
            return null;
        }
    }

    /**
     * 上传企业微信媒体文件（重载方法，接受MultipartFile参数）
     *
     * @param accessToken 访问令牌
     * @param type 文件类型
     * @param file 文件对象
     * @return 上传结果
     */
    @Override
    public Map<String, Object> uploadMedia(String accessToken, String type, MultipartFile file) {
        // Reads the whole upload into memory and hands it to the byte-array overload. Only an
        // IOException from reading is caught here; failures during the upload are already turned
        // into null by the delegate.
        try {
            byte[] mediaData = file.getBytes();
            String fileName = file.getOriginalFilename();
            return uploadMedia(accessToken, type, mediaData, fileName);
        } catch (IOException e) {
            log.error("处理上传文件异常: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 从URL下载媒体文件
     *
     * @param url 媒体文件URL
     * @return 文件二进制数据
     */
    @Override
    public byte[] downloadMediaFromUrl(String url) {
        // Uses the URL as given, without apiUrl, so it can fetch from any host. Bytes come back
        // only for status 200 with a body present; any other status, a missing entity or an
        // exception falls through to the final null.
        try {
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet httpGet = new HttpGet(url);
                
                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    HttpEntity entity = response.getEntity();
                    // 错误状态（如404、500）的响应体不是媒体文件，返回null
                    if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                        try (InputStream inputStream = entity.getContent()) {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            // Copies in 4096-byte chunks into an in-memory buffer, so the whole
                            // file is held in memory before it is returned.
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            return outputStream.toByteArray();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("下载媒体文件异常: {}", e.getMessage(), e);
        }
        // Reached when the status is not 200, the entity is null, or an exception was logged.
        return null;
    }

    /**
     * Builds a GET with userid in the query; the map, or null on an exception, comes straight from
     * getRequest.
     */
    @Override
    public Map<String, Object> getExternalContactList(String accessToken, String userId) {
        String url = API_BASE_URL + "/externalcontact/list?access_token=" + accessToken + "&userid=" + userId;
        return getRequest(url);
    }

    /**
     * Adds logging of the external_contact and follow_user parts around getRequest and returns its
     * map unchanged, including error responses.
     */
    @Override
    public Map<String, Object> getExternalContact(String accessToken, String externalUserId) {
        String url = API_BASE_URL + "/externalcontact/get?access_token=" + accessToken + "&external_userid=" + externalUserId;
        
        log.info("获取企业微信外部联系人详情: externalUserId={}, url={}", externalUserId, url);
        
        Map<String, Object> result = getRequest(url);
        
        // A null result here means getRequest caught an exception; an API error still arrives as a
        // map with a nonzero errcode.
        if (result != null) {
            String errcode = String.valueOf(result.get("errcode"));
            if ("0".equals(errcode)) {
                log.info("获取外部联系人详情成功: externalUserId={}", externalUserId);
                
                Object externalContact = result.get("external_contact");
                Object followUser = result.get("follow_user");
                
                if (externalContact != null) {
                    log.info("外部联系人基本信息: externalUserId={}, contactInfo={}", externalUserId, externalContact);
                }
                
                if (followUser != null) {
                    log.info("跟进人信息: externalUserId={}, followUserInfo={}", externalUserId, followUser);
                }
            } else {
                log.error("获取外部联系人详情失败: externalUserId={}, errcode={}, errmsg={}", 
                        externalUserId, errcode, result.get("errmsg"));
            }
        } else {
            log.error("获取外部联系人详情API调用失败: externalUserId={}", externalUserId);
        }
        
        return result;
    }

    /**
     * Each filter is wrapped in a one-element array, and a null or empty filter is left out, so
     * with neither filter the body is just {}.
     */
    @Override
    public Map<String, Object> getCorpTagList(String accessToken, String tagId, String groupId) {
        Map<String, Object> params = new HashMap<>();
        if (tagId != null && !tagId.isEmpty()) {
            params.put("tag_id", new String[]{tagId});
        }
        if (groupId != null && !groupId.isEmpty()) {
            params.put("group_id", new String[]{groupId});
        }
        
        return callWechatWorkApi(accessToken, "/externalcontact/get_corp_tag_list", params);
    }

    @Override
    public Map<String, Object> addCorpTag(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/externalcontact/add_corp_tag", params);
    }

    @Override
    public Map<String, Object> editCorpTag(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/externalcontact/edit_corp_tag", params);
    }

    /**
     * The arrays are sent as given; a null or empty one is left out, so with both missing the body
     * is {}.
     */
    @Override
    public Map<String, Object> delCorpTag(String accessToken, String[] tagId, String[] groupId) {
        Map<String, Object> params = new HashMap<>();
        if (tagId != null && tagId.length > 0) {
            params.put("tag_id", tagId);
        }
        if (groupId != null && groupId.length > 0) {
            params.put("group_id", groupId);
        }
        
        return callWechatWorkApi(accessToken, "/externalcontact/del_corp_tag", params);
    }
     
    /**
     * userid and external_userid are always in the body, even when null, while each tag array is
     * added only when it has at least one entry.
     */
    @Override
    public Map<String, Object> markTag(String accessToken, String userId, String externalUserId, String[] addTag, String[] removeTag) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", userId);
        params.put("external_userid", externalUserId);
        
        if (addTag != null && addTag.length > 0) {
            params.put("add_tag", addTag);
        }
        if (removeTag != null && removeTag.length > 0) {
            params.put("remove_tag", removeTag);
        }
        
        // Arrays.toString shows the tag IDs in the log; a null array logs as "[]", the same as an
        // empty one.
        log.info("开始为客户打标签: userId={}, externalUserId={}, addTags={}, removeTags={}", 
                userId, externalUserId, 
                addTag != null ? Arrays.toString(addTag) : "[]",
                removeTag != null ? Arrays.toString(removeTag) : "[]");
        
        Map<String, Object> result = callWechatWorkApi(accessToken, "/externalcontact/mark_tag", params);
        
        if (result != null) {
            String errcode = String.valueOf(result.get("errcode"));
            if ("0".equals(errcode)) {
                log.info("客户打标签成功: userId={}, externalUserId={}", userId, externalUserId);
            } else {
                log.error("客户打标签失败: userId={}, externalUserId={}, errcode={}, errmsg={}", 
                        userId, externalUserId, errcode, result.get("errmsg"));
            }
        } else {
            log.error("客户打标签API调用失败: userId={}, externalUserId={}", userId, externalUserId);
        }
        
        return result;
    }

    /**
     * Passes the caller's map through as the JSON body without checking it.
     */
    @Override
    public Map<String, Object> getUserBehaviorData(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/externalcontact/get_user_behavior_data", params);
    }

    /**
     * Shared POST helper: appends the token to API_BASE_URL plus apiPath, serializes params as the
     * body and returns the parsed map whatever its errcode. It returns null only when
     * serialization, the request or parsing throws; a null params map is sent as the JSON text
     * null.
     */
    private Map<String, Object> callWechatWorkApi(String accessToken, String apiPath, Map<String, Object> params) {
        try {
            String url = API_BASE_URL + apiPath + "?access_token=" + accessToken;
            String jsonParams = objectMapper.writeValueAsString(params);
            
            log.info("调用企业微信API: apiPath={}, url={}, requestParams={}", apiPath, url, jsonParams);

            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(apiUrl(url));

                StringEntity entity = new StringEntity(jsonParams, ContentType.APPLICATION_JSON);
                httpPost.setEntity(entity);

                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("企业微信API响应: apiPath={}, response={}", apiPath, responseBody);

                    // A body that is not a JSON object makes readValue throw and ends in null, and
                    // a body of JSON null parses to null, which is why the next check exists.
                    Map<String, Object> result = objectMapper.readValue(responseBody, Map.class);
                    
                    if (result != null) {
                        String errcode = String.valueOf(result.get("errcode"));
                        if (!"0".equals(errcode)) {
                            log.warn("企业微信API调用返回错误: apiPath={}, errcode={}, errmsg={}", 
                                    apiPath, errcode, result.get("errmsg"));
                        } else {
                            log.info("企业微信API调用成功: apiPath={}", apiPath);
                        }
                    }
                    
                    return result;
                }
            }
        } catch (Exception e) {
            log.error("调用企业微信API异常: apiPath={}, params={}", apiPath, params, e);
            return null;
        }
    }

    /**
     * GET counterpart of callWechatWorkApi, used by the methods that put their arguments in the
     * query string; it logs a nonzero errcode and returns the map regardless.
     */
    @Override
    public Map<String, Object> getRequest(String url) {
        try {
            log.info("企业微信GET请求: url={}", url);
            
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet httpGet = new HttpGet(apiUrl(url));
                
                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("企业微信GET响应: url={}, response={}", url, responseBody);
                    
                    Map<String, Object> result = objectMapper.readValue(responseBody, Map.class);
                    
                    if (result != null) {
                        String errcode = String.valueOf(result.get("errcode"));
                        if (!"0".equals(errcode)) {
                            log.warn("企业微信GET API返回错误: url={}, errcode={}, errmsg={}", 
                                    url, errcode, result.get("errmsg"));
                        }
                    }
                    
                    return result;
                }
            }
        } catch (Exception e) {
            log.error("企业微信GET请求异常: url={}", url, e);
            return null;
        }
    }

    /**
     * id is appended only when non-empty; otherwise the query carries only the token.
     */
    @Override
    public Map<String, Object> getDepartmentList(String accessToken, String departmentId) {
        String url = API_BASE_URL + "/department/list?access_token=" + accessToken;
        if (departmentId != null && !departmentId.isEmpty()) {
            url += "&id=" + departmentId;
        }
        return getRequest(url);
    }

    /**
     * fetch_child is appended only when given, so the API default applies when it is null.
     */
    @Override  
    public Map<String, Object> getUserList(String accessToken, String departmentId, Integer fetchChild) {
        String url = API_BASE_URL + "/user/list?access_token=" + accessToken + "&department_id=" + departmentId;
        if (fetchChild != null) {
            url += "&fetch_child=" + fetchChild;
        }
        return getRequest(url);
    }

    @Override
    public Map<String, Object> getUserDetail(String accessToken, String userId) {
        String url = API_BASE_URL + "/user/get?access_token=" + accessToken + "&userid=" + userId;
        return getRequest(url);
    }

    /**
     * Each optional field is added only when present: the owner is wrapped in a one-element array,
     * and cursor is passed through as the caller supplied it for paging.
     */
    @Override
    public Map<String, Object> getGroupChatList(String accessToken, Integer statusFilter, String ownerFilter, String cursor, Integer limit) {
        Map<String, Object> params = new HashMap<>();
        if (statusFilter != null) {
            params.put("status_filter", statusFilter);
        }
        if (ownerFilter != null && !ownerFilter.isEmpty()) {
            params.put("owner_filter", new String[]{ownerFilter});
        }
        if (cursor != null && !cursor.isEmpty()) {
            params.put("cursor", cursor);
        }
        if (limit != null) {
            params.put("limit", limit);
        }
        return callWechatWorkApi(accessToken, "/externalcontact/groupchat/list", params);
    }

    /**
     * chat_id is always sent; need_name is added only when non-null.
     */
    @Override
    public Map<String, Object> getGroupChatDetail(String accessToken, String chatId, Integer needName) {
        Map<String, Object> params = new HashMap<>();
        params.put("chat_id", chatId);
        if (needName != null) {
            params.put("need_name", needName);
        }
        return callWechatWorkApi(accessToken, "/externalcontact/groupchat/get", params);
    }

    /**
     * Paging fields are optional in the same way as in getGroupChatList.
     */
    @Override
    public Map<String, Object> getGroupJoinWayList(String accessToken, String cursor, Integer limit) {
        Map<String, Object> params = new HashMap<>();
        if (cursor != null && !cursor.isEmpty()) {
            params.put("cursor", cursor);
        }
        if (limit != null) {
            params.put("limit", limit);
        }
        return callWechatWorkApi(accessToken, "/externalcontact/groupchat/list_join_way", params);
    }

    /**
     * The message map is sent unchanged, so its shape is fully up to the caller.
     */
    @Override
    public Map<String, Object> sendMessage(String accessToken, Map<String, Object> message) {
        return callWechatWorkApi(accessToken, "/message/send", message);
    }

    /**
     * Create and update both pass the caller's map unchanged to the appchat endpoints.
     */
    @Override
    public Map<String, Object> createGroupChat(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/appchat/create", params);
    }

    @Override
    public Map<String, Object> updateGroupChat(String accessToken, Map<String, Object> params) {
        return callWechatWorkApi(accessToken, "/appchat/update", params);
    }

    /**
     * agentid goes into the query as given and the call goes through getRequest.
     */
    @Override
    public Map<String, Object> getAgentDetail(String accessToken, String agentId) {
        String url = API_BASE_URL + "/agent/get?access_token=" + accessToken + "&agentid=" + agentId;
        return getRequest(url);
    }

    /**
     * checkConnection uses this call to test a new token.
     */
    @Override
    public Map<String, Object> getCorpInfo(String accessToken) {
        String url = API_BASE_URL + "/corp/get?access_token=" + accessToken;
        return getRequest(url);
    }
    
    /**
     * Sends the same multipart form as the byte-array uploadMedia, but to material/add_material,
     * with no logging and no errcode check; the parsed map is returned, or null on any exception.
     */
    @Override
    public Map<String, Object> addMaterial(String accessToken, String type, byte[] mediaData, String fileName) {
        try {
            String url = API_BASE_URL + "/material/add_material?access_token=" + accessToken + "&type=" + type;
            
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(apiUrl(url));
                
                // 创建多部分请求体
                HttpEntity multipartEntity = MultipartEntityBuilder.create()
                        .addBinaryBody("media", mediaData, ContentType.APPLICATION_OCTET_STREAM, fileName)
                        .build();
                
                httpPost.setEntity(multipartEntity);
                
                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    return objectMapper.readValue(responseBody, Map.class);
                }
            }
        } catch (Exception e) {
            log.error("上传永久素材异常: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Checks the cache first unless forceRefresh is set, and treats an empty cached string as a
     * miss. Either way a fetch goes through the two-argument overload, which stores the new token.
     */
    @Override
    public String getAccessToken(String corpId, String corpSecret, boolean forceRefresh) {
        String redisKey = ACCESS_TOKEN_KEY_PREFIX + corpId + ":" + corpSecret;
        
        if (!forceRefresh) {
            String cachedToken = redisTemplate.opsForValue().get(redisKey);
            if (cachedToken != null && !cachedToken.isEmpty()) {
                return cachedToken;
            }
        }
        
        // 复用基础方法获取token
        return getAccessToken(corpId, corpSecret);
    }
    
    /**
     * Sorts the three inputs in natural String order, joins them and compares the lowercase SHA-1
     * hex of the result with signature. For example, token "b", timestamp "a" and nonce "c" sort
     * to "abc" before hashing. A null input makes the sort throw, which returns false, and a null
     * signature never equals the digest.
     */
    @Override
    public boolean verifyCallbackSignature(String signature, String timestamp, String nonce, String token) {
        try {
            // 1. 将token、timestamp、nonce三个参数进行字典排序
            String[] array = new String[]{token, timestamp, nonce};
            Arrays.sort(array);
            
            // 2. 将三个参数字符串拼接成一个字符串进行sha1加密
            StringBuilder sb = new StringBuilder();
            for (String s : array) {
                sb.append(s);
            }
            
            String sha1 = sha1(sb.toString());
            
            // 3. 比较计算出的签名与接收到的signature是否一致
            return sha1.equals(signature);
            
        } catch (Exception e) {
            log.error("验证回调签名异常: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Always returns a map with success and message, adding corpInfo only on success. It calls the
     * two-argument getAccessToken, so each check fetches a new token and rewrites the cache.
     */
    @Override
    public Map<String, Object> checkConnection(String corpId, String corpSecret) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 1. 测试获取访问令牌
            String accessToken = getAccessToken(corpId, corpSecret);
            // A null token means the fetch failed or threw, and the method stops before calling
            // getCorpInfo.
            if (accessToken == null || accessToken.isEmpty()) {
                result.put("success", false);
                result.put("message", "获取访问令牌失败");
                return result;
            }
            
            // 2. 测试获取企业信息
            Map<String, Object> corpInfo = getCorpInfo(accessToken);
            if (corpInfo != null && "0".equals(String.valueOf(corpInfo.get("errcode")))) {
                result.put("success", true);
                result.put("message", "连接正常");
                result.put("corpInfo", corpInfo);
            } else {
                result.put("success", false);
                // When corpInfo is null, the message falls back to the fixed unknown-error text
                // instead of errmsg.
                result.put("message", "连接失败: " + (corpInfo != null ? corpInfo.get("errmsg") : "未知错误"));
            }
            
        } catch (Exception e) {
            log.error("检测企业微信连接异常: {}", e.getMessage(), e);
            result.put("success", false);
            result.put("message", "检测连接异常: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 发送企业微信欢迎语
     *
     * @param accessToken 访问令牌
     * @param welcomeCode 欢迎语Code
     * @param welcomeMessages 欢迎语消息内容
     * @return 发送结果
     */
    @Override
    public Map<String, Object> sendWelcomeMsg(String accessToken, String welcomeCode, List<Map<String, Object>> welcomeMessages) {
        // Merges every text message into one text block joined by newlines and keeps each other
        // message in its original order as an attachment. For example, text "Hi", an image and
        // text "Bye" give text "Hi\nBye" and attachments holding the image. A null or empty list
        // sends only welcome_code.
        Map<String, Object> params = new HashMap<>();
        params.put("welcome_code", welcomeCode);

        log.info("开始发送企业微信欢迎语: welcomeCode={}, messageCount={}", welcomeCode, welcomeMessages != null ? welcomeMessages.size() : 0);
        
        // 处理欢迎语内容，区分文本和附件
        if (welcomeMessages != null && !welcomeMessages.isEmpty()) {
            List<Map<String, Object>> attachmentsList = new ArrayList<>();
            StringBuilder textContent = new StringBuilder();
            
            for (Map<String, Object> msg : welcomeMessages) {
                // A message with no msgtype, or any type other than "text", goes into the
                // attachment list as it is.
                String msgType = (String) msg.get("msgtype");
                log.info("处理欢迎语消息: msgType={}, content={}", msgType, msg);
                
                if ("text".equals(msgType)) {
                    Map<String, Object> textData = (Map<String, Object>) msg.get("text");
                    // A text message without a text map or without content is dropped, and a
                    // newline is added only between kept pieces.
                    if (textData != null && textData.get("content") != null) {
                        if (textContent.length() > 0) {
                            textContent.append("\n");
                        }
                        textContent.append(textData.get("content"));
                    }
                } else {
                    // 非文本消息直接添加到附件列表
                    attachmentsList.add(msg);
                }
            }
            
            // 设置文本内容
            if (textContent.length() > 0) {
                Map<String, Object> text = new HashMap<>();
                text.put("content", textContent.toString());
                params.put("text", text);
                log.info("设置欢迎语文本内容: content={}", textContent.toString());
            }
            
            // 设置附件列表
            if (!attachmentsList.isEmpty()) {
                params.put("attachments", attachmentsList);
                log.info("设置欢迎语附件: attachmentCount={}", attachmentsList.size());
            }
        }
        
        log.info("调用企业微信发送欢迎语API: welcomeCode={}, finalParams={}", welcomeCode, params);
        // The result is logged by errcode and returned unchanged, so a null means an exception
        // inside callWechatWorkApi.
        Map<String, Object> result = callWechatWorkApi(accessToken, "/externalcontact/send_welcome_msg", params);
        
        if (result != null) {
            String errcode = String.valueOf(result.get("errcode"));
            if ("0".equals(errcode)) {
                log.info("企业微信欢迎语发送成功: welcomeCode={}", welcomeCode);
            } else {
                log.error("企业微信欢迎语发送失败: welcomeCode={}, errcode={}, errmsg={}", 
                        welcomeCode, errcode, result.get("errmsg"));
            }
        } else {
            log.error("企业微信欢迎语发送API调用失败: welcomeCode={}", welcomeCode);
        }
        
        return result;
    }
    
    /**
     * SHA1加密
     */
    private String sha1(String data) throws Exception {
        // Encodes with the platform default charset, then writes each digest byte as two lowercase
        // hex digits. The mask turns a negative byte such as -1 into 255, giving "ff", and a short
        // result such as "a" for 10 gets a leading zero to make "0a".
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(data.getBytes());
        
        StringBuilder hexStr = new StringBuilder();
        for (byte b : digest) {
            String shaHex = Integer.toHexString(b & 0xFF);
            if (shaHex.length() < 2) {
                hexStr.append(0);
            }
            hexStr.append(shaHex);
        }
        
        return hexStr.toString();
    }
}
