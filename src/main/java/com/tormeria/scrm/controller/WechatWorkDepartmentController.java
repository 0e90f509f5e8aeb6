/*
 * Exposes read and sync endpoints for departments under /api/scrm/departments, scoped by
 * hospitalId and an appcode that defaults to YCRMYY on GET requests. Each handler logs its inputs,
 * delegates to WechatWorkDepartmentService and wraps the result in a ResponseResult. The
 * controller keeps no state of its own. The two single-department lookups turn a null result into
 * a not-found response. The list, tree, children and statistics endpoints return whatever the
 * service gives as a success. The sync endpoint reads its arguments from a JSON map instead of
 * request parameters.
 */
package com.tormeria.scrm.controller;

import com.tormeria.scrm.domain.dto.DepartmentDTO;
import com.tormeria.scrm.domain.vo.ResponseResult;
import com.tormeria.scrm.service.WechatWorkDepartmentService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信部门 Controller
 */
@RestController
@RequestMapping("/api/scrm/departments")
public class WechatWorkDepartmentController {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkDepartmentController.class);

    /**
     * Field-injected by Spring; every handler below goes through this one service, so lookup rules
     * such as filtering and tree building live there, not here.
     */
    @Autowired
    private WechatWorkDepartmentService wechatWorkDepartmentService;

    /**
     * 获取部门列表
     */
    @GetMapping
    public ResponseResult<List<DepartmentDTO>> getDepartmentList(
            @RequestParam String hospitalId,
            @RequestParam(required = false, defaultValue = "YCRMYY") String appcode) {

        // When appcode is omitted, the default YCRMYY is what gets logged and forwarded, so log
        // lines show the value the service actually received.
        log.info("获取部门列表: hospitalId={}, appcode={}", hospitalId, appcode);

        // No null or empty check here: an empty list from the service is still reported as
        // success.
        List<DepartmentDTO> departments = wechatWorkDepartmentService.getDepartmentList(hospitalId, appcode);
        return ResponseResult.success(departments);
    }

    /**
     * 获取部门树形结构
     */
    @GetMapping("/tree")
    public ResponseResult<List<DepartmentDTO>> getDepartmentTree(
            @RequestParam String hospitalId,
            @RequestParam(required = false, defaultValue = "YCRMYY") String appcode) {

        log.info("获取部门树形结构: hospitalId={}, appcode={}", hospitalId, appcode);

        // The nesting is built by the service; this endpoint only wraps it, so an empty tree is
        // also a success.
        List<DepartmentDTO> departmentTree = wechatWorkDepartmentService.getDepartmentTree(hospitalId, appcode);
        return ResponseResult.success(departmentTree);
    }

    /**
     * 获取部门详情
     */
    @GetMapping("/{id}")
    public ResponseResult<DepartmentDTO> getDepartmentDetail(@PathVariable Long id) {

        // Spring ranks literal paths such as /tree, /children and /statistics above this /{id}
        // pattern, so those requests are not captured here.
        log.info("获取部门详情: id={}", id);

        // Uses getDepartmentById with the path id, a different lookup from
        // getDepartmentByDepartmentId below; a null result becomes notFound rather than a success
        // with empty data.
        DepartmentDTO department = wechatWorkDepartmentService.getDepartmentById(id);
        if (department == null) {
            return ResponseResult.notFound("部门不存在");
        }
        return ResponseResult.success(department);
    }


    /**
     * 根据企业微信部门ID获取部门详情
     */
    @GetMapping("/byDepartmentId/{departmentId}")
    public ResponseResult<DepartmentDTO> getDepartmentByDepartmentId(
            @PathVariable Long departmentId,
            @RequestParam String hospitalId,
            @RequestParam(required = false, defaultValue = "YCRMYY") String appcode) {

        log.info("根据企业微信部门ID获取部门详情: departmentId={}, hospitalId={}, appcode={}",
                departmentId, hospitalId, appcode);

        // The department id from the path is resolved together with hospitalId and appcode; as
        // with the id lookup, null maps to notFound.
        DepartmentDTO department = wechatWorkDepartmentService.getDepartmentByDepartmentId(
                departmentId, hospitalId, appcode);

        if (department == null) {
            return ResponseResult.notFound("部门不存在");
        }

        return ResponseResult.success(department);
    }

    /**
     * 获取子部门列表
     */
    @GetMapping("/children")
    public ResponseResult<List<DepartmentDTO>> getChildDepartments(
            @RequestParam Long parentId,
            @RequestParam String hospitalId,
            @RequestParam(required = false, defaultValue = "YCRMYY") String appcode) {

        log.info("获取子部门列表: parentId={}, hospitalId={}, appcode={}", parentId, hospitalId, appcode);

        // An empty child list is returned as success, not as notFound.
        List<DepartmentDTO> childDepartments = wechatWorkDepartmentService.getChildDepartments(
                parentId, hospitalId, appcode);
        return ResponseResult.success(childDepartments);
    }

    /**
     * 同步企业微信部门信息
     */
    @PostMapping("/sync")
    public ResponseResult<Map<String, Object>> syncDepartments(
            @RequestBody Map<String, Object> params) {

        // The body uses snake_case keys. A missing hospital_id or appcode is passed on as null
        // because, unlike the GET endpoints, there is no YCRMYY default here. A non-string value
        // throws ClassCastException.
        String hospitalId = (String) params.get("hospital_id");
        String appcode = (String) params.get("appcode");
        Long configId = null;
        if (params.get("config_id") != null) {
            // Casting to Number before calling longValue accepts whichever integer type the JSON
            // mapper produced, e.g. 7 read as Integer becomes 7L; an absent key leaves configId
            // null.
            configId = ((Number) params.get("config_id")).longValue();
        }

        log.info("同步企业微信部门信息: hospitalId={}, appcode={}, configId={}", hospitalId, appcode, configId);

        Map<String, Object> result = wechatWorkDepartmentService.syncWechatDepartments(
                hospitalId, appcode, configId);
        // Always answers 同步成功 with the service's result map; a failure can only surface as an
        // exception thrown by the service.
        return ResponseResult.success("同步成功", result);
    }

    /**
     * 获取部门统计信息
     */
    @GetMapping("/statistics")
    public ResponseResult<Map<String, Object>> getDepartmentStatistics(
            @RequestParam String hospitalId,
            @RequestParam(required = false, defaultValue = "YCRMYY") String appcode) {

        log.info("获取部门统计数据: hospitalId={}, appcode={}", hospitalId, appcode);

        Map<String, Object> statistics = wechatWorkDepartmentService.getDepartmentStatistics(
                hospitalId, appcode);
        return ResponseResult.success(statistics);
    }
}
