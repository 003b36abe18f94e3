/*
 * Null-or-empty checks that delegate to the platform's ObjectUtils.isEmpty, with isNotEmpty as its
 * negation.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 判空工具：null、空字符串、空集合/映射/数组以及数值0均视为空
 */
public class EmptyUtils {

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
