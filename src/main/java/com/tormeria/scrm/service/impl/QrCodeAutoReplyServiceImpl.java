/*
 * Keeps an auto-reply setting for each QR code and converts between the stored entity and the DTO
 * that callers use. Reads look up the setting by QR code id, turn its times into "HH:mm:ss"
 * strings and its timestamps into epoch millis at UTC+8, and then attach the material details and
 * the QR code's name. Saves convert the DTO back to an entity, then insert when no row exists for
 * that QR code id and otherwise update the existing row by its id. The batch method fills one DTO
 * template from a parameter map and runs that save path once for each id.
 */
package com.tormeria.scrm.service.impl;

import com.tormeria.scrm.domain.dto.QrCodeAutoReplyDTO;
import com.tormeria.scrm.domain.dto.ReplyMaterialDTO;
import com.tormeria.scrm.domain.entity.QrCode;
import com.tormeria.scrm.domain.entity.QrCodeAutoReply;
import com.tormeria.scrm.mapper.QrCodeAutoReplyMapper;
import com.tormeria.scrm.mapper.QrCodeMapper;
import com.tormeria.scrm.service.QrCodeAutoReplyService;
import com.tormeria.scrm.service.ReplyMaterialService;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QrCodeAutoReplyServiceImpl implements QrCodeAutoReplyService {

    private static final Logger log = LoggerFactory.getLogger(QrCodeAutoReplyServiceImpl.class);

    @Autowired
    private QrCodeAutoReplyMapper autoReplyMapper;
    
    @Autowired
    private QrCodeMapper qrCodeMapper;
    
    @Autowired
    private ReplyMaterialService replyMaterialService;
    
    @Override
    public QrCodeAutoReplyDTO getAutoReplyByQrCodeId(Long qrCodeId) {
        // Returns null when the QR code has no setting, so callers get null and not an empty DTO.
        QrCodeAutoReply autoReply = autoReplyMapper.selectByQrCodeId(qrCodeId);
        if (autoReply == null) {
            return null;
        }
        
        QrCodeAutoReplyDTO dto = convertToDto(autoReply);
        
        // 如果有关联的素材ID，查询素材详情
        if (autoReply.getMaterialId() != null && !"text".equals(autoReply.getReplyType())) {
            // Material is loaded for every reply that carries a materialId unless it is a text
            // reply; a reply stored without a replyType also gets its material.
            ReplyMaterialDTO material = replyMaterialService.getMaterialById(autoReply.getMaterialId());
            dto.setMaterial(material);
        }
        
        // 查询活码信息
        QrCode qrCode = qrCodeMapper.selectQrCodeById(qrCodeId);
        if (qrCode != null) {
            dto.setQrCodeName(qrCode.getName());
        }
        
        return dto;
    }
    
    @Override
    @Transactional
    public boolean saveOrUpdateAutoReply(QrCodeAutoReplyDTO autoReplyDTO) {
        // Conversion runs first, so a worktime string that does not match HH:mm:ss throws
        // DateTimeParseException before any database call.
        QrCodeAutoReply autoReply = convertToEntity(autoReplyDTO);
        
        // 检查是否已存在该活码的自动回复设置
        QrCodeAutoReply existAutoReply = autoReplyMapper.selectByQrCodeId(autoReply.getQrCodeId());
        
        if (existAutoReply == null) {
            // 新增
            autoReply.setCreateTime(LocalDateTime.now());
            autoReply.setUpdateTime(LocalDateTime.now());
            return autoReplyMapper.insert(autoReply) > 0;
        } else {
            // 更新
            autoReply.setId(existAutoReply.getId());
            autoReply.setUpdateTime(LocalDateTime.now());
            return autoReplyMapper.update(autoReply) > 0;
        }
    }
    
    @Override
    @Transactional
    public Map<String, Object> batchSetAutoReply(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        
        // 获取活码ID列表
        List<Long> qrCodeIds = (List<Long>) params.get("qrCodeIds");
        
        // 构建自动回复DTO模板
        QrCodeAutoReplyDTO autoReplyDTO = new QrCodeAutoReplyDTO();
        
        // Only keys present in params are copied, so absent fields stay null on the template.
        // These casts expect exactly Integer or String values and throw ClassCastException
        // otherwise.
        if (params.containsKey("enableAutoReply")) {
            autoReplyDTO.setEnableAutoReply((Integer) params.get("enableAutoReply"));
        }
        
        if (params.containsKey("replyType")) {
            autoReplyDTO.setReplyType((String) params.get("replyType"));
        }
        
        if (params.containsKey("replyContent")) {
            autoReplyDTO.setReplyContent((String) params.get("replyContent"));
        }
        
        if (params.containsKey("materialId")) {
            // Going through Number accepts Integer or Long, so 42 stored as an Integer becomes
            // 42L. A present key with a null value throws NullPointerException.
            autoReplyDTO.setMaterialId(((Number) params.get("materialId")).longValue());
        }
        
        if (params.containsKey("sendDelaySeconds")) {
            autoReplyDTO.setSendDelaySeconds((Integer) params.get("sendDelaySeconds"));
        }
        
        if (params.containsKey("replyCondition")) {
            autoReplyDTO.setReplyCondition((String) params.get("replyCondition"));
        }
        
        if (params.containsKey("worktimeStart")) {
            autoReplyDTO.setWorktimeStart((String) params.get("worktimeStart"));
        }
        
        if (params.containsKey("worktimeEnd")) {
            autoReplyDTO.setWorktimeEnd((String) params.get("worktimeEnd"));
        }
        
        if (params.containsKey("workdays")) {
            autoReplyDTO.setWorkdays((String) params.get("workdays"));
        }
        
        if (params.containsKey("hospitalId")) {
            autoReplyDTO.setHospitalId((String) params.get("hospitalId"));
        }
        
        if (params.containsKey("appcode")) {
            autoReplyDTO.setAppcode((String) params.get("appcode"));
        }
        
        // 批量设置
        int successCount = 0;
        List<Long> successQrCodeIds = new ArrayList<>();
        
        // The same DTO instance is reused and only qrCodeId changes, so every QR code gets
        // identical settings. saveOrUpdateAutoReply is called on this, so it runs inside the
        // batch's transaction; an exception for one id stops the loop, while a false return is
        // only counted as a failure.
        for (Long qrCodeId : qrCodeIds) {
            autoReplyDTO.setQrCodeId(qrCodeId);
            boolean success = saveOrUpdateAutoReply(autoReplyDTO);
            
            if (success) {
                successCount++;
                successQrCodeIds.add(qrCodeId);
            }
        }
        
        // 构建返回结果
        result.put("totalCount", qrCodeIds.size());
        result.put("successCount", successCount);
        result.put("failCount", qrCodeIds.size() - successCount);
        result.put("successQrCodeIds", successQrCodeIds);
        
        return result;
    }
    
    @Override
    @Transactional
    public boolean deleteAutoReply(Long id) {
        // Returns false when no row matched, for example an unknown id.
        return autoReplyMapper.deleteById(id) > 0;
    }
    
    @Override
    @Transactional
    public boolean deleteAutoReplyByQrCodeId(Long qrCodeId) {
        return autoReplyMapper.deleteByQrCodeId(qrCodeId) > 0;
    }
    
    /**
     * 将实体转换为DTO
     */
    private QrCodeAutoReplyDTO convertToDto(QrCodeAutoReply autoReply) {
        QrCodeAutoReplyDTO dto = new QrCodeAutoReplyDTO();
        // copyProperties copies only properties whose types are assignable, so the worktime and
        // timestamp fields, which differ in type between entity and DTO, are set explicitly below.
        BeanUtils.copyProperties(autoReply, dto);
        
        // 特殊处理LocalTime字段
        if (autoReply.getWorktimeStart() != null) {
            dto.setWorktimeStart(autoReply.getWorktimeStart().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        }
        
        if (autoReply.getWorktimeEnd() != null) {
            dto.setWorktimeEnd(autoReply.getWorktimeEnd().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        }
        
        // 时间戳转换
        if (autoReply.getCreateTime() != null) {
            // The stored wall-clock time is read as UTC+8, so 1970-01-01T08:00 becomes 0 ms.
            dto.setCreateTime(autoReply.getCreateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        
        if (autoReply.getUpdateTime() != null) {
            dto.setUpdateTime(autoReply.getUpdateTime().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        }
        
        return dto;
    }
    
    /**
     * 将DTO转换为实体
     */
    private QrCodeAutoReply convertToEntity(QrCodeAutoReplyDTO dto) {
        QrCodeAutoReply entity = new QrCodeAutoReply();
        // Empty or null worktime strings leave the entity's LocalTime null.
        BeanUtils.copyProperties(dto, entity);
        
        // 特殊处理LocalTime字段
        if (dto.getWorktimeStart() != null && !dto.getWorktimeStart().isEmpty()) {
            // The pattern requires seconds, so "09:00" fails while "09:00:00" parses.
            entity.setWorktimeStart(LocalTime.parse(dto.getWorktimeStart(), DateTimeFormatter.ofPattern("HH:mm:ss")));
        }
        
        if (dto.getWorktimeEnd() != null && !dto.getWorktimeEnd().isEmpty()) {
            entity.setWorktimeEnd(LocalTime.parse(dto.getWorktimeEnd(), DateTimeFormatter.ofPattern("HH:mm:ss")));
        }
        
        return entity;
    }
}
