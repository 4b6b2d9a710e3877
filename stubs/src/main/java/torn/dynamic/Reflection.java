// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.dynamic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** Run-time argument matching (with boxing) and unchecked reflective calls. */
final class Reflection {

    private static final Map<Class<?>, Class<?>> BOXES = Map.of(boolean.class, Boolean.class, byte.class, Byte.class,
            char.class, Character.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            float.class, Float.class, double.class, Double.class);

    private Reflection() {
    }

    static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!BOXES.getOrDefault(params[i], params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static Object call(Executable e, Object target, Object[] args) {
        e.trySetAccessible();
        try {
            if (e instanceof Method) {
                return ((Method) e).invoke(target, args);
            }
            return ((Constructor<?>) e).newInstance(args);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Cannot call " + e, ex);
        }
    }

    static Object construct(String className, Class<?> expectedType, Object[] args) {
        if (args == null) {
            args = new Object[0];
        }
        Class<?> c;
        try {
            c = Class.forName(className, true, Reflection.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("Class not found: " + className, ex);
        }
        if (expectedType != null && !expectedType.isAssignableFrom(c)) {
            throw new ClassCastException(className + " is not a " + expectedType.getName());
        }
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            if (fits(k.getParameterTypes(), args)) {
                return call(k, null, args);
            }
        }
        throw new IllegalArgumentException("No constructor of " + className + " fits " + args.length + " argument(s)");
    }
}
