/*
 * Looks up methods and fields by name through a class's supertypes and wraps each result in Found,
 * already accessible, so private members can be used; finding nothing throws with the start class
 * and member name.
 */
package com.zendeno.agent.util.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds declared members up the class hierarchy, interfaces included, and makes them accessible.
 * A member that can't be found throws.
 */
public class ReflectionUtil {
    public static final Object[] NO_ARGS = new Object[0];

    public static Found<Method> findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = findDeclaredMethod(clazz, name, parameterTypes);
        if (method == null) {
            throw new NoSuchMethodException(clazz.getName() + "." + name);
        }
        return new Found<>(method);
    }

    public static Found<Field> findField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Only the superclass chain is walked, starting at the class itself; the first declaring
        // class wins, so a subclass field hides one of the same name higher up.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return new Found<>(c.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(clazz.getName() + "." + name);
    }

    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
        if (clazz == null) {
            return null;
        }
        try {
            // Search order: the class, then its whole superclass chain (each level checking its
            // own interfaces), then this class's interfaces in declaration order; parameter types
            // must match exactly.
            return clazz.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            Method method = findDeclaredMethod(clazz.getSuperclass(), name, parameterTypes);
            for (int i = 0; method == null && i < clazz.getInterfaces().length; i++) {
                method = findDeclaredMethod(clazz.getInterfaces()[i], name, parameterTypes);
            }
            return method;
        }
    }

    /**
     * A found member, already made accessible.
     */
    public static class Found<T extends AccessibleObject> {
        public final T value;

        Found(T value) {
            // setAccessible can throw at run time when the member's module does not open its
            // package to this code.
            value.setAccessible(true);
            this.value = value;
        }
    }
}
