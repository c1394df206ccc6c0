package com.melnelor.dasc.fieldValidate.api;

import com.melnelor.bdf.base.common.exception.BusinessException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.persistence.Column;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * The field definitions are the entity's own column mappings: a getter mapped
 * Column(nullable = false) needs a value that is not blank, and a text value must fit the column
 * length.
 */
@Service
public class FieldValidateDefinitionDmnImpl implements FieldValidateDefinitionDmn {

    @Override
    public void validate(Object entity, String entityName) {
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(entity.getClass())) {
            Method getter = property.getReadMethod();
            // Only getter annotations are read. A property with no getter, or whose getter has no
            // Column, is not checked.
            Column column = getter == null ? null : getter.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            Object value = ReflectionUtils.invokeMethod(getter, entity);
            // Any non-null value is checked through its trimmed toString, so a value of only
            // spaces counts as empty.
            if (!column.nullable() && (value == null || value.toString().trim().isEmpty())) {
                throw new BusinessException("{0}的字段[{1}]不能为空", entityName, property.getName());
            }
            // Only String values are length-checked, counting chars. Column length defaults to 255
            // when the mapping gives none.
            if (value instanceof String && ((String) value).length() > column.length()) {
                throw new BusinessException("{0}的字段[{1}]长度不能超过{2}", entityName, property.getName(), column.length());
            }
        }
    }
}
