/*
 * Finds fields and methods by name through reflection. It searches the given class first and then
 * each superclass in turn, and marks the match accessible so private members can be used. A failed
 * search raises a coded ExceptionHelper.Exception.
 */
package com.galrovio.m68;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

@Keep
public class ReflectHelper {
    @Keep
    public static Field findField(Object target, String name) throws ExceptionHelper.Exception {
        // The search starts from the object's runtime class and continues through its
        // superclasses.
        return findField(target.getClass(), name);
    }

    @Keep
    public static Field findField(Class<?> theClass, String name) throws ExceptionHelper.Exception {
        Field field;
        Class<?> searchClass = theClass;
        while (searchClass != null) {
            try {
                // getDeclaredField sees only this class's own members, private ones included,
                // which is why the loop climbs the hierarchy. When names repeat, the nearest
                // declaration wins.
                field = searchClass.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                searchClass = searchClass.getSuperclass();
            }
        }
        // raiseException always throws, so the return below is never reached.
        ExceptionHelper.raiseException(ErrorCode.CLASS_FIELD_NOT_FOUND, "Field not found. class=" + theClass + ", field=" + name);
        return null;
    }

    @Keep
    public static Method findMethod(Object target, String name, Class<?>... parameterTypes) throws ExceptionHelper.Exception {
        return findMethod(target.getClass(), name, parameterTypes);
    }

    @Keep
    public static Method findMethod(Class<?> theClass, String name, Class<?>... parameterTypes) throws ExceptionHelper.Exception {

        Class<?> searchClass = theClass;
        while (searchClass != null) {
            try {
                // Parameter types must match the declaration exactly.
                Method method = searchClass.getDeclaredMethod(name, parameterTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return method;
            } catch (NoSuchMethodException e) {
                searchClass = searchClass.getSuperclass();
            }
        }
        ExceptionHelper.raiseException(ErrorCode.CLASS_METHOD_NOT_FOUND, "Method not found. class=" + theClass + ", method=" + name + ", with parameters "+Arrays.asList(parameterTypes));
        return null;
    }
}
