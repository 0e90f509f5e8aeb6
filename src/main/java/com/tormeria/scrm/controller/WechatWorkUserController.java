/*
 * Serves /api/wework/user endpoints that query, search, sync and update WeChat Work users through
 * WechatWorkUserService. The department-members endpoint also calls WechatWorkDepartmentService,
 * and a recursive helper walks child departments depth-first, adding each user once. Paged
 * listing, sync and statistics return the service's objects directly with no exception handling.
 * Most other endpoints build a map with a success flag plus either data or a message, and catch
 * every exception into that map. Both services are injected fields, and no request state is kept
 * between calls.
 */
package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.dto.DepartmentDTO;
import com.tormeria.scrm.domain.dto.WechatWorkUserDTO;
import com.tormeria.scrm.domain.vo.PageResponse;
import com.tormeria.scrm.service.WechatWorkDepartmentService;
import com.tormeria.scrm.service.WechatWorkUserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信用户 Controller
 */
@RestController
@RequestMapping("/api/wework/user")
public class WechatWorkUserController {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkUserController.class);

    @Autowired
    private WechatWorkUserService wechatWorkUserService;

    /**
     * Used only by addChildDepartmentMembers to walk child departments.
     */
    @Autowired
    private WechatWorkDepartmentService wechatWorkDepartmentService;

    /**
     * 分页查询用户列表
     */
    @GetMapping("/list")
    public PageResponse<WechatWorkUserDTO> getUserList(
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize,
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) Long departmentId,
            @RequestParam(required = false) Integer status) {
        // Not wrapped in try/catch, so service exceptions propagate; paging defaults to page 1 and
        // size 10, and omitted keyword, departmentId and status are forwarded as null.
        return wechatWorkUserService.getUserList(hospitalId, appcode, pageNum, pageSize, keyword, departmentId, status);
    }

    /**
     * 根据ID查询用户
     */
    @GetMapping("/detail")
    public Map<String, Object> getUserById(@RequestParam Long id) {
        // Map-style response: success=true with data, or success=false with message. A missing
        // user and a thrown exception both yield success=false and differ only in the message
        // text.
        Map<String, Object> result = new HashMap<>();
        
        try {
            WechatWorkUserDTO user = wechatWorkUserService.getUserById(id);
            if (user != null) {
                result.put("success", true);
                result.put("data", user);
            } else {
                result.put("success", false);
                result.put("message", "未找到指定用户");
            }
        } catch (Exception e) {
            // The exception comes last after the placeholders, so SLF4J logs its stack trace
            // instead of formatting it into the message.
            log.error("查询用户失败: id={}", id, e);
            result.put("success", false);
            result.put("message", "查询用户失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 根据userId查询用户
     */
    @GetMapping("/userid")
    public Map<String, Object> getUserByUserId(
            @RequestParam String userId,
            @RequestParam String hospitalId,
            @RequestParam String appcode) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            WechatWorkUserDTO user = wechatWorkUserService.getUserByUserId(userId, hospitalId, appcode);
            if (user != null) {
                result.put("success", true);
                result.put("data", user);
            } else {
                result.put("success", false);
                result.put("message", "未找到指定用户");
            }
        } catch (Exception e) {
            log.error("查询用户失败: userId={}, hospitalId={}, appcode={}", userId, hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "查询用户失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 同步企业微信用户
     */
    @PostMapping("/sync")
    public Map<String, Object> syncUsers(
            @RequestParam String hospitalId,
            @RequestParam String appcode) {
        // The third and fourth service arguments are both null here; the department variant below
        // passes departmentId as the fourth.
        return wechatWorkUserService.syncWechatWorkUsers(hospitalId, appcode, null, null);
    }

    /**
     * 同步指定部门的用户
     */
    @PostMapping("/sync/department")
    public Map<String, Object> syncUsersByDepartment(
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam Long departmentId) {
        return wechatWorkUserService.syncWechatWorkUsers(hospitalId, appcode, null, departmentId);
    }

    /**
     * 查询用户统计信息
     */
    @GetMapping("/statistics")
    public Map<String, Object> getUserStatistics(
            @RequestParam String hospitalId,
            @RequestParam String appcode) {
        // Only hospitalId reaches the service; appcode is required by the request but not
        // forwarded.
        return wechatWorkUserService.getUserStatistics(hospitalId);
    }

    /**
     * 获取部门成员列表
     */
    @GetMapping("/department")
    public Map<String, Object> getUsersByDepartment(
            @RequestParam Long departmentId,
            @RequestParam String hospitalId,
            @RequestParam String appcode,
            @RequestParam(defaultValue = "false") boolean fetchChild) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // Integer.MAX_VALUE as the page size asks for every member of the department in a
            // single page 1.
            PageResponse<WechatWorkUserDTO> users =
                wechatWorkUserService.getUserList(hospitalId, appcode, 1, Integer.MAX_VALUE, null, departmentId, null);
            // Copied into a new ArrayList because the recursive helper appends to it, which leaves
            // the service's own list untouched.
            List<WechatWorkUserDTO> members = new ArrayList<>(users.getList());
            if (fetchChild) {
                // With fetchChild=false only direct members of departmentId are returned; with
                // true, members of all descendant departments are appended after them.
                addChildDepartmentMembers(departmentId, hospitalId, appcode, members);
            }
            result.put("success", true);
            result.put("data", members);
        } catch (Exception e) {
            log.error("获取部门成员失败: departmentId={}, hospitalId={}, appcode={}", 
                departmentId, hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "获取部门成员失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 逐级加入子部门的成员，每个成员只加入一次
     */
    private void addChildDepartmentMembers(Long departmentId, String hospitalId, String appcode,
                                           List<WechatWorkUserDTO> members) {
        // Depth-first order: if department 1 has children 2 and 3, and 2 has child 4, members are
        // appended for 2, then 4, then 3. Each child costs one getChildDepartments call and one
        // full-size getUserList call.
        for (DepartmentDTO child : wechatWorkDepartmentService.getChildDepartments(departmentId, hospitalId, appcode)) {
            for (WechatWorkUserDTO user : wechatWorkUserService.getUserList(hospitalId, appcode, 1, Integer.MAX_VALUE,
                    null, child.getDepartmentId(), null).getList()) {
                // Deduplicates by user id with a linear scan of members. A user in both department
                // 1 and department 4 keeps the position from department 1 and is skipped at
                // department 4.
                if (members.stream().noneMatch(m -> m.getId().equals(user.getId()))) {
                    members.add(user);
                }
            }
            // Recursion stops only at departments with no children, so the service's department
            // hierarchy must contain no cycle for this to return.
            addChildDepartmentMembers(child.getDepartmentId(), hospitalId, appcode, members);
        }
    }

    /**
     * 搜索企业微信成员
     */
    @GetMapping("/search")
    public Map<String, Object> searchUsers(
            @RequestParam String keyword,
            @RequestParam String hospitalId,
            @RequestParam String appcode) {
        Map<String, Object> result = new HashMap<>();

        try {
            // 使用现有的 getUserList 方法进行搜索
            PageResponse<WechatWorkUserDTO> searchResult =
                wechatWorkUserService.getUserList(hospitalId, appcode, 1, 100, keyword, null, null);
            result.put("success", true);
            result.put("data", searchResult.getList());
            // count comes from getTotal while data holds only the requested page, so with more
            // matches than the page size count exceeds the size of data.
            result.put("count", searchResult.getTotal());
        } catch (Exception e) {
            log.error("搜索企业微信成员失败: keyword={}, hospitalId={}, appcode={}",
                keyword, hospitalId, appcode, e);
            result.put("success", false);
            result.put("message", "搜索失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * 更新用户部门
     */
    @PostMapping("/update-departments")
    public Map<String, Object> updateUserDepartments(
            @RequestParam Long userId,
            @RequestParam String departmentIds) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // departmentIds is forwarded as the raw string; a false return gives 更新失败 without any
            // exception or log entry.
            boolean success = wechatWorkUserService.updateUserDepartments(userId, departmentIds);
            result.put("success", success);
            result.put("message", success ? "更新成功" : "更新失败");
        } catch (Exception e) {
            log.error("更新用户部门失败: userId={}, departmentIds={}", userId, departmentIds, e);
            result.put("success", false);
            result.put("message", "更新失败: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * 更新用户状态
     */
    @PostMapping("/update-status")
    public Map<String, Object> updateUserStatus(
            @RequestParam Long userId,
            @RequestParam Integer status) {
        Map<String, Object> result = new HashMap<>();
        
        try {
            // Same pattern as updateUserDepartments: the service's boolean becomes the success
            // flag, and exceptions are logged and turned into a failure message.
            boolean success = wechatWorkUserService.updateUserStatus(userId, status);
            result.put("success", success);
            result.put("message", success ? "更新成功" : "更新失败");
        } catch (Exception e) {
            log.error("更新用户状态失败: userId={}, status={}", userId, status, e);
            result.put("success", false);
            result.put("message", "更新失败: " + e.getMessage());
        }
        
        return result;
    }
}
