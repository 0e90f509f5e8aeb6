/*
 * Reads departments stored under a hospital ID and appcode through the department mapper and turns
 * each entity into a DTO. From these it returns a flat list, a sorted tree, a single department or
 * summary statistics. syncWechatDepartments gets an access token from the first matching
 * authorization record and fetches the remote department list. It then inserts or updates one row
 * per remote department, keyed by department ID within the hospital and appcode. The tree builder
 * and the depth counter share one rule: a department whose parent ID is null or 1 is top level.
 */
package com.tormeria.scrm.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.scrm.domain.dto.DepartmentDTO;
import com.tormeria.scrm.domain.entity.SuiteAuthorizedCorp;
import com.tormeria.scrm.domain.entity.WechatWorkDepartment;
import com.tormeria.scrm.mapper.SuiteAuthorizedCorpMapper;
import com.tormeria.scrm.mapper.WechatWorkDepartmentMapper;
import com.tormeria.scrm.service.WechatWorkApiService;
import com.tormeria.scrm.service.WechatWorkDepartmentService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description 企业微信部门服务实现类
 */
@Service
public class WechatWorkDepartmentServiceImpl implements WechatWorkDepartmentService {

    private static final Logger log = LoggerFactory.getLogger(WechatWorkDepartmentServiceImpl.class);

    @Autowired
    private WechatWorkDepartmentMapper wechatWorkDepartmentMapper;

    @Autowired
    private SuiteAuthorizedCorpMapper suiteAuthorizedCorpMapper;

    @Autowired
    private WechatWorkApiService wechatWorkApiService;

    @Override
    public List<DepartmentDTO> getDepartmentList(String hospitalId, String appcode) {
        List<WechatWorkDepartment> departments = wechatWorkDepartmentMapper.selectByHospitalId(hospitalId, appcode);
        return departments.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    @Override
    public List<DepartmentDTO> getDepartmentTree(String hospitalId, String appcode) {
        List<WechatWorkDepartment> allDepartments = wechatWorkDepartmentMapper.selectByHospitalId(hospitalId, appcode);
        List<DepartmentDTO> departmentDTOs = allDepartments.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
        
        // The tree is built in place on these DTOs, so the returned roots reach every other
        // attached DTO through their children lists.
        return buildDepartmentTree(departmentDTOs);
    }

    @Override
    public DepartmentDTO getDepartmentById(Long id) {
        WechatWorkDepartment department = wechatWorkDepartmentMapper.selectById(id);
        if (department == null) {
            // Callers get null, not an exception, when no row has this primary key.
            return null;
        }
        return convertToDTO(department);
    }

    @Override
    public DepartmentDTO getDepartmentByDepartmentId(Long departmentId, String hospitalId, String appcode) {
        // Looks up by the remote department ID within the hospital and appcode, not by the table's
        // own primary key used in getDepartmentById.
        WechatWorkDepartment department = wechatWorkDepartmentMapper.selectByDepartmentId(departmentId, hospitalId, appcode);
        if (department == null) {
            return null;
        }
        return convertToDTO(department);
    }

    @Override
    public List<DepartmentDTO> getChildDepartments(Long parentId, String hospitalId, String appcode) {
        List<WechatWorkDepartment> childDepartments = wechatWorkDepartmentMapper.selectByParentId(parentId, hospitalId, appcode);
        return childDepartments.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> syncWechatDepartments(String hospitalId, String appcode, Long configId) {
        Map<String, Object> result = new HashMap<>(4);
        int success = 0;
        int failed = 0;
        
        try {
            // 1. 根据医院ID获取授权配置
            List<SuiteAuthorizedCorp> suiteAuthorizedCorpList = suiteAuthorizedCorpMapper.selectByHospitalIdAndAppcode(hospitalId, appcode);
            // Without an authorization record, it returns zero counts and a not-found message and
            // makes no remote call.
            if (suiteAuthorizedCorpList == null || suiteAuthorizedCorpList.isEmpty()) {
                result.put("success", success);
                result.put("failed", failed);
                result.put("message", "未找到企业微信授权配置");
                return result;
            }
            // When several records match, only the first in the mapper's order supplies the corp
            // ID, permanent code and config ID.
            SuiteAuthorizedCorp suiteAuthorizedCorp = suiteAuthorizedCorpList.get(0);
            
            // 2. 获取企业微信部门列表
            String accessToken = wechatWorkApiService.getAccessToken(suiteAuthorizedCorp.getCorpId(), suiteAuthorizedCorp.getPermanentCode());
            String url = "https://qyapi.weixin.qq.com/cgi-bin/department/list?access_token=" + accessToken;
            String response = wechatWorkApiService.get(url);
            JSONObject jsonObject = JSON.parseObject(response);
            
            // A non-zero errcode reports the whole sync as a single failure with zero successes,
            // since nothing has been written yet.
            if (jsonObject.getInteger("errcode") == 0) {
                // 3. 解析部门列表并同步到数据库
                JSONArray deptList = jsonObject.getJSONArray("department");
                for (int i = 0; i < deptList.size(); i++) {
                    JSONObject deptJson = deptList.getJSONObject(i);
                    
                    try {
                        // 检查部门是否已存在
                        WechatWorkDepartment existDept = wechatWorkDepartmentMapper.selectByDepartmentId(
                            deptJson.getLong("id"), hospitalId, appcode);
                        
                        // A fresh entity is filled from the JSON on both paths. For an update it
                        // takes the existing row's primary key so the mapper's update targets that
                        // row, and only an insert sets createTime.
                        WechatWorkDepartment dept = new WechatWorkDepartment();
                        dept.setHospitalId(hospitalId);
                        dept.setAppcode(appcode);
                        dept.setDepartmentId(deptJson.getLong("id"));
                        dept.setName(deptJson.getString("name"));
                        dept.setParentId(deptJson.getLong("parentid"));
                        dept.setOrder(deptJson.getLong("order"));
                        dept.setConfigId(suiteAuthorizedCorp.getId());
                        
                        if (existDept == null) {
                            // 新增部门
                            dept.setCreateTime(new Date());
                            dept.setUpdateTime(new Date());
                            wechatWorkDepartmentMapper.insert(dept);
                        } else {
                            // 更新部门
                            dept.setId(existDept.getId());
                            dept.setUpdateTime(new Date());
                            wechatWorkDepartmentMapper.update(dept);
                        }
                        success++;
                    } catch (Exception e) {
                        log.error("同步部门失败: {}", deptJson.getString("name"), e);
                        failed++;
                    }
                }
            } else {
                log.error("获取企业微信部门列表失败: {}", jsonObject.getString("errmsg"));
                failed = 1;
            }
        } catch (Exception e) {
            // Exceptions from getting the token, calling the API or parsing the response land here
            // and add one to failed. Departments saved before the exception keep their count in
            // success.
            log.error("同步企业微信部门异常", e);
            failed++;
        }
        
        result.put("success", success);
        result.put("failed", failed);
        // The message is the same whether or not anything failed, so callers must read the counts.
        result.put("message", "同步完成");
        return result;
    }

    @Override
    public Map<String, Object> getDepartmentStatistics(String hospitalId, String appcode) {
        Map<String, Object> statistics = new HashMap<>(4);
        
        // 获取所有部门
        List<WechatWorkDepartment> departments = wechatWorkDepartmentMapper.selectByHospitalId(hospitalId, appcode);
        // Only a parent ID of exactly 1 counts as top level in this count, while the depth
        // calculation below also treats a null parent as top level.
        int totalCount = departments.size();
        
        // 统计一级部门数量
        long topLevelCount = departments.stream()
                .filter(dept -> dept.getParentId() != null && dept.getParentId().equals(1L))
                .count();
        
        statistics.put("totalCount", totalCount);
        statistics.put("topLevelCount", topLevelCount);
        
        // 计算部门层级（最大深度）
        int maxDepth = calculateMaxDepth(departments);
        statistics.put("maxDepth", maxDepth);
        
        // 计算非一级部门占全部部门的比例，保留两位小数
        double avgChildrenCount = totalCount > 0 ? (double) (totalCount - topLevelCount) / totalCount : 0;
        // Rounds to two decimals. For example, 0.66666 becomes 66.666, rounds to 67, and ends as
        // 0.67.
        statistics.put("avgChildrenCount", Math.round(avgChildrenCount * 100.0) / 100.0);
        
        return statistics;
    }

    /**
     * 计算部门树的最大深度
     */
    private int calculateMaxDepth(List<WechatWorkDepartment> departments) {
        // Caches each department's depth by department ID, so walking up a shared parent chain
        // happens once for the whole list.
        Map<Long, Integer> depthMap = new HashMap<>();
        int maxDepth = 0;
        
        // 构建父子关系映射
        Map<Long, WechatWorkDepartment> deptMap = departments.stream()
                .collect(Collectors.toMap(WechatWorkDepartment::getDepartmentId, dept -> dept));
        
        // Collectors.toMap above throws IllegalStateException if two rows share a department ID,
        // so the statistics call fails on such data.
        for (WechatWorkDepartment dept : departments) {
            int depth = calculateDepartmentDepth(dept, deptMap, depthMap);
            maxDepth = Math.max(maxDepth, depth);
        }
        
        return maxDepth;
    }

    /**
     * 计算单个部门的深度
     */
    private int calculateDepartmentDepth(WechatWorkDepartment dept, Map<Long, WechatWorkDepartment> deptMap, Map<Long, Integer> depthMap) {
        // A cached depth is returned at once, which also covers parents already reached through an
        // earlier child.
        if (depthMap.containsKey(dept.getDepartmentId())) {
            return depthMap.get(dept.getDepartmentId());
        }
        
        if (dept.getParentId() == null || dept.getParentId().equals(1L)) {
            depthMap.put(dept.getDepartmentId(), 1);
            return 1;
        }
        
        // A parent missing from the list makes this department depth 1, the same as a top-level
        // one.
        WechatWorkDepartment parent = deptMap.get(dept.getParentId());
        if (parent == null) {
            depthMap.put(dept.getDepartmentId(), 1);
            return 1;
        }
        
        // The depth is one more than the parent's. For example, department 5 under 3 under 1 gives
        // 3 depth 1 and 5 depth 2, and both are cached.
        int parentDepth = calculateDepartmentDepth(parent, deptMap, depthMap);
        int depth = parentDepth + 1;
        depthMap.put(dept.getDepartmentId(), depth);
        return depth;
    }

    /**
     * 构建部门树结构
     */
    private List<DepartmentDTO> buildDepartmentTree(List<DepartmentDTO> departments) {
        // As in calculateMaxDepth, a duplicate department ID makes toMap throw.
        Map<Long, DepartmentDTO> deptMap = departments.stream()
                .collect(Collectors.toMap(DepartmentDTO::getDepartmentId, dept -> dept));
        
        List<DepartmentDTO> rootDepartments = new ArrayList<>();
        
        for (DepartmentDTO dept : departments) {
            if (dept.getParentId() == null || dept.getParentId().equals(1L)) {
                rootDepartments.add(dept);
            } else {
                DepartmentDTO parent = deptMap.get(dept.getParentId());
                // A department whose parent is not in the list is attached nowhere, so it is
                // missing from the returned tree along with its own subtree.
                if (parent != null) {
                    if (parent.getChildren() == null) {
                        parent.setChildren(new ArrayList<>());
                    }
                    parent.getChildren().add(dept);
                }
            }
        }
        
        // 对每个层级进行排序
        rootDepartments.forEach(this::sortChildren);
        
        // 对根部门也按order排序
        rootDepartments.sort(Comparator.comparing(DepartmentDTO::getOrder, Comparator.nullsLast(Comparator.naturalOrder())));
        
        // Only roots are returned, so callers reach every other department through the children
        // lists.
        return rootDepartments;
    }

    /**
     * 递归排序子部门
     */
    private void sortChildren(DepartmentDTO department) {
        if (department.getChildren() != null && !department.getChildren().isEmpty()) {
            // Orders by the order field with nulls last. List.sort is stable, so siblings with
            // equal order keep the mapper's order, and the recursion then sorts each child's own
            // children.
            department.getChildren().sort(Comparator.comparing(DepartmentDTO::getOrder, Comparator.nullsLast(Comparator.naturalOrder())));
            department.getChildren().forEach(this::sortChildren);
        }
    }

    /**
     * 实体转DTO
     */
    private DepartmentDTO convertToDTO(WechatWorkDepartment department) {
        // A null entity maps to null instead of an empty DTO.
        if (department == null) {
            return null;
        }
        DepartmentDTO dto = new DepartmentDTO();
        // Copies the properties that have the same name on the entity and the DTO, so DTO fields
        // the entity lacks, such as children, stay at their defaults.
        BeanUtils.copyProperties(department, dto);
        return dto;
    }
}
