package com.melnelor.bdf.base.common.helper;

import com.melnelor.bdf.base.common.vo.BaseVo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Stand-in for the framework's bean copy helper, on Spring's BeanUtils.
 */
public class BeanHelper {

    /**
     * A BaseVo target fills itself through its copyProperties; any other target gets the matching
     * bean properties.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T copyProperties(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        T target = BeanUtils.instantiateClass(targetClass);
        if (target instanceof BaseVo) {
            ((BaseVo) target).copyProperties(source);
        } else {
            BeanUtils.copyProperties(source, target);
        }
        return target;
    }

    public static <T> List<T> copyProperties(List<?> sources, Class<T> targetClass) {
        List<T> targets = new ArrayList<>();
        for (Object source : sources) {
            targets.add(copyProperties(source, targetClass));
        }
        return targets;
    }

    /**
     * Copies every matching property except the ignored ones.
     */
    public static <T> T copyProperties(Object source, Class<T> targetClass, String[] ignoreProperties) {
        T target = BeanUtils.instantiateClass(targetClass);
        BeanUtils.copyProperties(source, target, ignoreProperties);
        return target;
    }

    /**
     * Copies only the named properties; a name the source cannot read or the target cannot write
     * is skipped.
     */
    public static void copyProperties(Object source, Object target, String[] names) {
        BeanWrapper from = PropertyAccessorFactory.forBeanPropertyAccess(source);
        BeanWrapper to = PropertyAccessorFactory.forBeanPropertyAccess(target);
        for (String name : names) {
            if (from.isReadableProperty(name) && to.isWritableProperty(name)) {
                to.setPropertyValue(name, from.getPropertyValue(name));
            }
        }
    }

    public static <T> List<T> copyPropertyToList(List<?> sources, Class<T> valueClass, String property) {
        List<T> values = new ArrayList<>();
        for (Object source : sources) {
            values.add(valueClass.cast(PropertyAccessorFactory.forBeanPropertyAccess(source).getPropertyValue(property)));
        }
        return values;
    }
}
