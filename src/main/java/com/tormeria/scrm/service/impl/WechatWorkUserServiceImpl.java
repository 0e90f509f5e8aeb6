/*
 * Keeps a local copy of WeCom members and departments, scoped by hospitalId and appcode, and
 * serves paged queries, lookups, counts and edits over that copy. A full sync first upserts
 * departments from the department/list API. It then walks the locally stored departments, lists
 * each one's direct members and fetches every member's detail, upserting by userid. Single-user
 * sync and delete work from an already-parsed detail map or a userid. Reads go through
 * convertToDTO, which turns the comma-joined department IDs into department records; writes turn
 * the same IDs into comma-joined names.
 */
package com.tormeria.scrm.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.scrm.domain.dto.DepartmentDTO;
import com.tormeria.scrm.domain.dto.WechatWorkUserDTO;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.WechatWorkDepartment;
import com.tormeria.scrm.domain.entity.WechatWorkUser;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.mapper.WechatWorkDepartmentMapper;
import com.tormeria.scrm.mapper.WechatWorkUserMapper;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 企业微信用户Service实现
 */
@Service
public class WechatWorkUserServiceImpl implements WechatWorkUserService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkUserServiceImpl.class);

    @Autowired
    private WechatWorkUserMapper wechatWorkUserMapper;

    @Autowired
    private WechatWorkDepartmentMapper wechatWorkDepartmentMapper;

    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    /**
     * Supplies access tokens and raw HTTP GET bodies; this class builds the API URLs and parses
     * every response itself with fastjson.
     */
    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    /**
     * Offset comes from a 1-based pageIndex, so page 3 with pageSize 20 starts at row 40.
     * pageIndex and pageSize are unboxed, so both must be non-null. The count runs first with the
     * same filters as the list query.
     */
    @Override
    public PageResponse<WechatWorkUserDTO> getUserList(String hospitalId, String appcode, Integer pageIndex,
                                                     Integer pageSize, String keyword, Long departmentId, Integer status) {

        // 计算分页参数
        int offset = (pageIndex - 1) * pageSize;

        // 查询总数（与列表相同的查询条件）
        int total = wechatWorkUserMapper.countUserList(hospitalId, appcode, keyword, departmentId, status);

        // An empty match returns before the list query and DTO conversion run.
        if (total == 0) {
            return PageResponse.empty();
        }

        // 查询数据（使用hospitalId查询）
        List<WechatWorkUser> users = wechatWorkUserMapper.selectUserList(hospitalId, appcode, keyword,
                                                                       departmentId, status, offset, pageSize);

        // 转换为DTO
        List<WechatWorkUserDTO> userDTOs = users.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());

        // Each DTO conversion queries one department per stored ID, so 20 users with 3 departments
        // each cost 60 department lookups.
        return PageResponse.success(userDTOs, total, pageIndex, pageSize);
    }

    /**
     * Returns null when no row has this primary key; otherwise a DTO with its departments
     * resolved.
     */
    @Override
    public WechatWorkUserDTO getUserById(Long id) {
        WechatWorkUser user = wechatWorkUserMapper.selectById(id);
        if (user == null) {
            return null;
        }
        return convertToDTO(user);
    }

    /**
     * Looks up by userid plus hospitalId and appcode, the same key the sync methods use to choose
     * between insert and update.
     */
    @Override
    public WechatWorkUserDTO getUserByUserId(String userId, String hospitalId, String appcode) {
        WechatWorkUser user = wechatWorkUserMapper.selectByUserId(userId, hospitalId, appcode);
        if (user == null) {
            return null;
        }
        return convertToDTO(user);
    }

    /**
     * success counts each member detail that was saved. failed counts each member whose detail
     * call or save failed, each department whose member list came back with an error, and one more
     * if the whole run aborts. The result map carries success, failed and message.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> syncWechatWorkUsers(String hospitalId, String appcode, Long configId, Long departmentId) {
        Map<String, Object> result = new HashMap<>(4);
        int success = 0;
        int failed = 0;

        try {
            // 获取企业授权配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
            // With no authorization row, no API call is made and both counts are zero.
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", success);
                result.put("failed", failed);
                result.put("message", "未找到企业微信授权配置");
                return result;
            }

            // When several authorization rows match, only the first is used for the token and
            // stored as each user's configId.
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);

            // 先同步部门
            syncDepartments(hospitalId, appcode, suiteAuthorizedCorp);

            // 从本地数据库获取部门列表
            log.info("开始获取部门列表,hospitalId={},appcode={}", hospitalId, appcode);
            // Departments are read back after syncDepartments so newly inserted ones are walked
            // too. syncDepartments logs and swallows its own errors, so a failed department fetch
            // still proceeds with the departments already stored.
            List<WechatWorkDepartment> departments = wechatWorkDepartmentMapper.selectByHospitalId(hospitalId, appcode);
            // One token is fetched for the whole run and reused for every list and detail call.
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());

            // 遍历每个部门获取成员
            for (WechatWorkDepartment dept : departments) {
                // With a departmentId, only the members of that one department are synced.
                if (departmentId != null && !departmentId.equals(dept.getDepartmentId())) {
                    continue;
                }
                // fetch_child=0 lists only direct members. Because every department is visited, a
                // member of departments 1 and 2 is fetched and saved twice, adding 2 to success.
                String url = "https://qyapi.weixin.qq.com/cgi-bin/user/list?access_token=" + accessToken + "&department_id=" + dept.getDepartmentId() + "&fetch_child=0";
                String response = wechatWorkApiService.get(url);
                log.info("获取部门成员响应: {}", response);

                JSONObject jsonObject = JSON.parseObject(response);
                // errcode 0 marks success; any other code logs errmsg and counts the whole
                // department as one failure.
                if (jsonObject.getInteger("errcode") == 0) {
                    JSONArray userList = jsonObject.getJSONArray("userlist");
                    for (int i = 0; i < userList.size(); i++) {
                        JSONObject userJson = userList.getJSONObject(i);
                        String userId = userJson.getString("userid");

                        // The per-member try lets one bad member fail without stopping the rest of
                        // the department or the run.
                        try {
                            // 获取用户详细信息
                            String detailUrl = "https://qyapi.weixin.qq.com/cgi-bin/user/get?access_token=" + accessToken + "&userid=" + userId;
                            String detailResponse = wechatWorkApiService.get(detailUrl);
                            log.info("获取用户详情响应: userId={}, response={}", userId, detailResponse);

                            JSONObject userDetailJson = JSON.parseObject(detailResponse);
                            // A non-zero errcode in the detail response counts as a failure and
                            // writes nothing.
                            if (userDetailJson.getInteger("errcode") == 0) {
                                // 先查询数据库中是否已存在该用户
                                WechatWorkUser existUser = wechatWorkUserMapper.selectByUserId(userId, hospitalId, appcode);

                                // 构建用户对象
                                WechatWorkUser user = buildUserFromDetailJson(userDetailJson, hospitalId, appcode, suiteAuthorizedCorp.getId());

                                // 设置部门名称信息
                                setUserDepartmentNames(user, hospitalId, appcode);

                                // The row found before building decides between insert and update.
                                // Unlike syncSingleUser, the update branch does not copy the
                                // existing createTime onto the new object.
                                if (existUser == null) {
                                    // 新增
                                    user.setCreateTime(new Date());
                                    user.setUpdateTime(new Date());
                                    wechatWorkUserMapper.insert(user);
                                    log.info("新增用户成功: userId={}, name={}", userId, user.getName());
                                } else {
                                    // 更新 - 保留原有ID
                                    user.setId(existUser.getId());
                                    // Reusing the existing id makes the update overwrite the same
                                    // row instead of adding a duplicate.
                                    user.setUpdateTime(new Date());
                                    wechatWorkUserMapper.update(user);
                                    log.info("更新用户成功: userId={}, name={}", userId, user.getName());
                                }
                                success++;
                            } else {
                                log.error("获取用户详情失败: userId={}, errcode={}, errmsg={}", userId,
                                         userDetailJson.getInteger("errcode"), userDetailJson.getString("errmsg"));
                                failed++;
                            }
                        } catch (Exception e) {
                            log.error("同步成员失败: userId={}", userId, e);
                            failed++;
                        }
                    }
                } else {
                    log.error("获取部门成员失败: {}", jsonObject.getString("errmsg"));
                    failed++;
                }
            }

        } catch (Exception e) {
            log.error("同步企业成员异常", e);
            // An abort counts as a single failure however many departments were still pending;
            // counts gathered before it are kept.
            failed++;
        }

        // The message reads the same whether the loop finished or was cut short by the outer
        // catch.
        result.put("success", success);
        result.put("failed", failed);
        result.put("message", "同步完成");
        return result;
    }

    /**
     * The counts filter by hospitalId only, so rows from every appcode of the hospital are
     * included. Rows whose status is none of 1, 4 or 2 appear only in totalCount, so the three
     * status counts need not add up to it.
     */
    @Override
    public Map<String, Object> getUserStatistics(String hospitalId) {
        Map<String, Object> statistics = new HashMap<>(4);

        // 总用户数
        int totalCount = wechatWorkUserMapper.countByHospitalId(hospitalId);
        statistics.put("totalCount", totalCount);

        // 激活用户数
        int activeCount = wechatWorkUserMapper.countByStatus(hospitalId, 1);
        statistics.put("activeCount", activeCount);

        // 未激活用户数
        int inactiveCount = wechatWorkUserMapper.countByStatus(hospitalId, 4);
        statistics.put("inactiveCount", inactiveCount);

        // 禁用用户数
        int disabledCount = wechatWorkUserMapper.countByStatus(hospitalId, 2);
        statistics.put("disabledCount", disabledCount);

        return statistics;
    }

    @Override
    public boolean updateUserDepartments(Long userId, String departmentIds) {
        // Returns false for a null id, an empty ID string or a missing user, without writing
        // anything.
        if (userId == null || StringUtils.isEmpty(departmentIds)) {
            return false;
        }

        WechatWorkUser user = wechatWorkUserMapper.selectById(userId);
        if (user == null) {
            return false;
        }

        // 更新部门ID
        user.setDepartmentIds(departmentIds);
        user.setUpdateTime(new Date());

        // 同时更新部门名称
        List<String> deptNames = new ArrayList<>();
        // The string is split on commas with no trimming, so every piece must parse as a Long. A
        // piece that does not parse throws out of this method, since nothing catches it here.
        for (String deptId : departmentIds.split(",")) {
            WechatWorkDepartment department = wechatWorkDepartmentMapper.selectByDepartmentId(
                Long.valueOf(deptId), user.getHospitalId(), user.getAppcode());
            // IDs with no local department are skipped, unlike setUserDepartmentNames, which
            // inserts a placeholder name for them.
            if (department != null) {
                deptNames.add(department.getName());
            }
        }
        // If no ID matched, the names become an empty string while departmentIds still holds the
        // given IDs.
        user.setDepartmentNames(StringUtils.join(deptNames, ","));

        // Returns true only when the mapper reports at least one updated row.
        return wechatWorkUserMapper.update(user) > 0;
    }

    @Override
    public boolean updateUserStatus(Long userId, Integer status) {
        // The status is stored as given, with no check against the values counted in
        // getUserStatistics.
        if (userId == null || status == null) {
            return false;
        }

        WechatWorkUser user = wechatWorkUserMapper.selectById(userId);
        if (user == null) {
            return false;
        }

        user.setStatus(status);
        user.setUpdateTime(new Date());

        return wechatWorkUserMapper.update(user) > 0;
    }

    /**
     * 同步部门列表
     */
    private void syncDepartments(String hospitalId, String appcode, SuiteAuthorizedCorp suiteAuthorizedCorp) {
        // Every error is caught and logged here, so the caller's member sync always continues.
        // Departments missing from the response are left in the table unchanged.
        try {
            String accessToken = this.wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            String url = "https://qyapi.weixin.qq.com/cgi-bin/department/list?access_token=" + accessToken;
            String response = this.wechatWorkApiService.get(url);
            JSONObject jsonObject = JSON.parseObject(response);

            // A non-zero errcode logs errmsg and leaves the table as it was.
            if (jsonObject.getInteger("errcode") == 0) {
                JSONArray deptList = jsonObject.getJSONArray("department");
                for (int i = 0; i < deptList.size(); i++) {
                    JSONObject deptJson = deptList.getJSONObject(i);

                    // The existing row is found by WeCom department id plus hospitalId and
                    // appcode, the key that decides between insert and update.
                    WechatWorkDepartment existDept = this.wechatWorkDepartmentMapper.selectByDepartmentId(deptJson.getLong("id"), hospitalId, appcode);

                    WechatWorkDepartment dept = new WechatWorkDepartment();
                    dept.setHospitalId(hospitalId);
                    dept.setAppcode(appcode);
                    dept.setDepartmentId(deptJson.getLong("id"));
                    dept.setName(deptJson.getString("name"));
                    dept.setParentId(deptJson.getLong("parentid"));
                    dept.setOrder(deptJson.getLong("order"));
                    // configId holds the primary key of the authorization row used for this sync.
                    dept.setConfigId(suiteAuthorizedCorp.getId());

                    if (existDept == null) {
                        dept.setCreateTime(new Date());
                        dept.setUpdateTime(new Date());
                        this.wechatWorkDepartmentMapper.insert(dept);
                    } else {
                        // Carrying over the existing primary key makes the update overwrite the
                        // matching row in place.
                        dept.setId(existDept.getId());
                        dept.setUpdateTime(new Date());
                        this.wechatWorkDepartmentMapper.update(dept);
                    }
                }
            } else {
                log.error("获取部门列表失败: {}", jsonObject.getString("errmsg"));
            }
        } catch (Exception e) {
            log.error("同步企业微信部门异常", e);
        }
    }


    /**
     * 从用户详情JSON构建用户对象
     */
    private WechatWorkUser buildUserFromDetailJson(JSONObject userDetailJson, String hospitalId, String appcode, Long configId) {
        // Fields are copied by API key; any key absent from the response leaves that field null.
        WechatWorkUser user = new WechatWorkUser();
        user.setHospitalId(hospitalId);
        user.setAppcode(appcode);
        user.setConfigId(configId);
        user.setUserId(userDetailJson.getString("userid"));
        user.setName(userDetailJson.getString("name"));
        user.setMobile(userDetailJson.getString("mobile"));
        user.setPosition(userDetailJson.getString("position"));
        user.setGender(userDetailJson.getInteger("gender"));
        user.setEmail(userDetailJson.getString("email"));
        user.setAvatar(userDetailJson.getString("avatar"));
        user.setStatus(userDetailJson.getInteger("status"));
        user.setQrCode(userDetailJson.getString("qr_code"));
        user.setExternalPosition(userDetailJson.getString("external_position"));
        user.setAddress(userDetailJson.getString("address"));
        user.setEnableCustomerContact(userDetailJson.getInteger("enable_customer_contact"));

        // 部门信息
        JSONArray deptIds = userDetailJson.getJSONArray("department");
        // A department array [3,7] is stored as "3,7", and 3 is set as a provisional main
        // department.
        if (deptIds != null && !deptIds.isEmpty()) {
            List<Long> deptIdList = new ArrayList<>();
            for (int j = 0; j < deptIds.size(); j++) {
                deptIdList.add(deptIds.getLong(j));
            }
            user.setDepartmentIds(StringUtils.join(deptIdList, ","));
            // 设置主部门ID（取第一个部门）
            user.setMainDepartmentId(deptIdList.get(0));
        }

        // 主部门ID
        Long mainDept = userDetailJson.getLong("main_department");
        // A main_department value overrides the provisional one, so [3,7] with main_department 7
        // ends with mainDepartmentId 7.
        if (mainDept != null) {
            user.setMainDepartmentId(mainDept);
        }

        log.info("构建用户对象成功: userId={}, name={}, departments={}",
                user.getUserId(), user.getName(), user.getDepartmentIds());

        return user;
    }

    /**
     * 设置用户所在部门名称信息
     */
    private void setUserDepartmentNames(WechatWorkUser user, String hospitalId, String appcode) {
        // With no department IDs, the names are left as they were, which is null on a freshly
        // built user.
        if (StringUtils.isNotEmpty(user.getDepartmentIds())) {
            List<String> deptNames = new ArrayList<>();
            // 根据部门ID列表查询部门名称
            for (String deptId : user.getDepartmentIds().split(",")) {
                try {
                    WechatWorkDepartment department = wechatWorkDepartmentMapper.selectByDepartmentId(
                        Long.valueOf(deptId), hospitalId, appcode);
                    // Missing departments get a placeholder holding their ID, so the names stay
                    // one-to-one with the IDs: "3,9" with 9 unknown gives "<name of 3>,未知部门(9)".
                    if (department != null) {
                        deptNames.add(department.getName());
                    } else {
                        // 如果未找到部门名称，记录警告日志
                        log.warn("未找到部门信息: deptId={}, hospitalId={}, appcode={}", deptId, hospitalId, appcode);
                        // 使用默认部门名称
                        deptNames.add("未知部门(" + deptId + ")");
                    }
                } catch (Exception e) {
                    // A parse or query failure also yields the placeholder, so one bad ID never
                    // stops the others from being named.
                    log.error("获取部门名称失败: deptId={}", deptId, e);
                    deptNames.add("未知部门(" + deptId + ")");
                }
            }
            user.setDepartmentNames(StringUtils.join(deptNames, ","));
        }
    }

    /**
     * 转换为DTO
     */
    private WechatWorkUserDTO convertToDTO(WechatWorkUser user) {
        // Matching properties are copied by name. departments stays unset when the user has no
        // IDs. It lists only departments found locally, so unknown IDs are dropped rather than
        // given placeholders. A non-numeric ID throws to the caller.
        if (user == null) {
            return null;
        }

        WechatWorkUserDTO dto = new WechatWorkUserDTO();
        BeanUtils.copyProperties(user, dto);

        // 设置部门信息
        if (StringUtils.isNotEmpty(user.getDepartmentIds())) {
            List<DepartmentDTO> departmentList = new ArrayList<>();
            // 根据部门ID列表查询部门详细信息
            for (String deptId : user.getDepartmentIds().split(",")) {
                WechatWorkDepartment department = wechatWorkDepartmentMapper.selectByDepartmentId(
                    Long.valueOf(deptId), user.getHospitalId(), user.getAppcode());
                if (department != null) {
                    DepartmentDTO deptDTO = new DepartmentDTO();
                    BeanUtils.copyProperties(department, deptDTO);
                    departmentList.add(deptDTO);
                }
            }
            dto.setDepartments(departmentList);
        }

        return dto;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> syncSingleUser(Map<String, Object> userDetailResult, String hospitalId, String appcode, Long configId) {
        // The result map holds success as a boolean; on success it adds operation (create or
        // update), a message and userId, which is the local row id rather than the WeCom userid.
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("开始同步单个用户: hospitalId={}, appcode={}, configId={}", hospitalId, appcode, configId);

            // 1. 从Map中直接获取用户信息
            String userId = (String) userDetailResult.get("userid");
            // A missing or empty userid fails before any database access. A non-String value fails
            // the cast and is reported through the catch below.
            if (StringUtils.isEmpty(userId)) {
                result.put("success", false);
                result.put("message", "用户ID为空");
                return result;
            }

            // 2. 检查用户是否已存在
            WechatWorkUser existUser = wechatWorkUserMapper.selectByUserId(userId, hospitalId, appcode);

            // 3. 构建用户对象，直接从Map中获取字段
            WechatWorkUser user = buildUserFromApiResponse(userDetailResult, hospitalId, appcode, configId);

            // 4. 保存或更新用户
            if (existUser == null) {
                // 新增
                user.setCreateTime(new Date());
                user.setUpdateTime(new Date());
                int rows = wechatWorkUserMapper.insert(user);

                // Zero inserted rows is reported as a failure without throwing.
                if (rows > 0) {
                    result.put("success", true);
                    result.put("operation", "create");
                    result.put("message", "用户创建成功");
                    result.put("userId", user.getId());
                    log.info("新增企业微信用户成功: userId={}, name={}", userId, user.getName());
                } else {
                    result.put("success", false);
                    result.put("message", "用户创建失败");
                }
            } else {
                // 更新 - 保留原有ID和创建时间
                user.setId(existUser.getId());
                // The existing id and createTime are carried over, so an update keeps the row's
                // identity and original creation time.
                user.setCreateTime(existUser.getCreateTime());
                user.setUpdateTime(new Date());
                int rows = wechatWorkUserMapper.update(user);

                if (rows > 0) {
                    result.put("success", true);
                    result.put("operation", "update");
                    result.put("message", "用户更新成功");
                    result.put("userId", user.getId());
                    log.info("更新企业微信用户成功: userId={}, name={}", userId, user.getName());
                } else {
                    result.put("success", false);
                    result.put("message", "用户更新失败");
                }
            }

        } catch (Exception e) {
            // Any exception becomes success=false with the exception message, so callers must
            // check the map rather than expect a throw.
            log.error("同步单个用户失败: hospitalId={}, appcode={}", hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "同步用户异常: " + e.getMessage());
        }

        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteUserByWechatUserId(String userId, String hospitalId, String appcode) {
        try {
            log.info("开始删除企业微信用户: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode);

            // 1. 根据企业微信用户ID查询数据库记录
            WechatWorkUser user = wechatWorkUserMapper.selectByUserId(userId, hospitalId, appcode);

            // A user that is already absent counts as deleted, so deleting the same userid twice
            // returns true both times.
            if (user == null) {
                log.warn("要删除的用户不存在: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode);
                return true; // 用户不存在，视为删除成功
            }

            // 2. 删除用户记录
            int rows = wechatWorkUserMapper.deleteById(user.getId());

            // true only when the mapper reports a deleted row.
            boolean success = rows > 0;
            if (success) {
                log.info("删除企业微信用户成功: userId={}, name={}", userId, user.getName());
            } else {
                log.error("删除企业微信用户失败: userId={}", userId);
            }

            return success;

        } catch (Exception e) {
            log.error("删除企业微信用户异常: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode, e);
            // Exceptions are logged and reported as false rather than rethrown.
            return false;
        }
    }

    /**
     * 从API响应构建用户对象
     */
    private WechatWorkUser buildUserFromApiResponse(Map<String, Object> apiResponse, String hospitalId, String appcode, Long configId) {
        // gender, status and enable_customer_contact are cast straight to Integer, so any other
        // numeric type in the map throws ClassCastException; syncSingleUser reports that as a
        // failure.
        WechatWorkUser user = new WechatWorkUser();
        user.setHospitalId(hospitalId);
        user.setAppcode(appcode);
        user.setConfigId(configId);

        // 直接从Map中获取字段
        user.setUserId((String) apiResponse.get("userid"));
        user.setName((String) apiResponse.get("name"));
        user.setMobile((String) apiResponse.get("mobile"));
        user.setPosition((String) apiResponse.get("position"));
        user.setGender((Integer) apiResponse.get("gender"));
        user.setEmail((String) apiResponse.get("email"));
        user.setAvatar((String) apiResponse.get("avatar"));
        user.setStatus((Integer) apiResponse.get("status"));
        user.setQrCode((String) apiResponse.get("qr_code"));
        user.setExternalPosition((String) apiResponse.get("external_position"));
        user.setAddress((String) apiResponse.get("address"));
        user.setEnableCustomerContact((Integer) apiResponse.get("enable_customer_contact"));

        // 部门信息处理
        List<Number> deptIds = (List<Number>) apiResponse.get("department");
        // Department IDs of any Number type are joined through their string forms: [3,7] gives
        // "3,7", and 3 becomes the provisional main department.
        if (deptIds != null && !deptIds.isEmpty()) {
            user.setDepartmentIds(StringUtils.join(deptIds, ","));
            // 设置主部门ID（取第一个部门）
            user.setMainDepartmentId(deptIds.get(0).longValue());
        }

        // 主部门ID
        Number mainDept = (Number) apiResponse.get("main_department");
        // main_department, when present, replaces the provisional main department taken from the
        // first listed ID.
        if (mainDept != null) {
            user.setMainDepartmentId(mainDept.longValue());
        }

        // 设置部门名称信息
        setUserDepartmentNames(user, hospitalId, appcode);

        // Names are already resolved here, unlike buildUserFromDetailJson, whose caller resolves
        // them, so syncSingleUser can save the returned user directly.
        return user;
    }
}
