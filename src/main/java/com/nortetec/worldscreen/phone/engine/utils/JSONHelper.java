/*
 * Classifies a field's declared type as string, number or collection using plain class checks,
 * with no instance needed.
 */
package com.nortetec.worldscreen.phone.engine.utils;

import java.util.Collection;

/**
 * Field type tests used by DBManager to map object fields to columns.
 */
public class JSONHelper {

    public static boolean isString(Class<?> type) {
        return type == String.class;
    }

    /**
     * True for the numeric primitives and for Number and its subclasses.
     */
    public static boolean isNumber(Class<?> type) {
        // Primitive classes are not subclasses of Number, so they are listed one by one; boolean
        // and char give false. Wrappers such as Integer pass through isAssignableFrom.
        return type == int.class || type == long.class || type == double.class
                || type == float.class || type == short.class || type == byte.class
                || Number.class.isAssignableFrom(type);
    }

    public static boolean isCollection(Class<?> type) {
        return Collection.class.isAssignableFrom(type);
    }
}
