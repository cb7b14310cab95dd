/*
 * Maps strings to enum constants and back using Gson's @SerializedName on each constant's field as
 * an alternative spelling. Lookup tries the Java constant name first, then scans the constants for
 * a matching annotation value or alternate. The reverse direction prefers the annotation value
 * over the name. Both directions read the annotation by reflection through one private helper.
 */
package com.albenex.pss.licence.util;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.Stream;

public class EnumUtil {
    /**
     * An exact constant-name match wins. Otherwise the first constant in declaration order whose
     * annotation value or any alternate equals name is returned. If nothing matches, the original
     * exception from Enum.valueOf is rethrown.
     */
    public static <T extends Enum<T>> T valueOfWithSerializedName(Class<T> enumType, String name) throws IllegalArgumentException {
        try {
            return Enum.valueOf(enumType, name);
        } catch (IllegalArgumentException e) {
            return Stream.of(enumType.getEnumConstants())
                    .filter(enumValue -> {
                        try {
                            SerializedName annotation = getSerializedNameAnnotation(enumType, enumValue.name());
                            return annotation != null && (annotation.value().equals(name) || isAlternateValue(name, annotation.alternate()));
                        } catch (NoSuchFieldException ex) {
                            return false;
                        }
                    })
                    .findFirst()
                    .orElseThrow(() -> e);
        }
    }

    public static <T extends Enum<T>> String  serializedNameOrName(T enumValue) {
        try {
            // getDeclaringClass() is used so the field lookup runs on the declaring enum type; a
            // constant with a body would otherwise report its own anonymous subclass from
            // getClass().
            SerializedName annotationName = getSerializedNameAnnotation(enumValue.getDeclaringClass(), enumValue.name());
            // For example, constant FOO annotated "foo" yields "foo", and an unannotated FOO
            // yields "FOO".
            return annotationName != null ? annotationName.value() : enumValue.name();
        } catch (NoSuchFieldException e) {
            return enumValue.name();
        }
    }

    private static <T extends Enum<T>> SerializedName getSerializedNameAnnotation(Class<T> enumType, String name) throws NoSuchFieldException {
        // getField finds only public fields, which is enough here because enum constants are
        // public static fields named after the constant.
        Field field = enumType.getField(name);
        return field.getAnnotation(SerializedName.class);
    }

    private static boolean isAlternateValue(String name, String[] alternates) {
        // An annotation without alternates has an empty array, so this returns false.
        return Arrays.asList(alternates).contains(name);
    }

}
