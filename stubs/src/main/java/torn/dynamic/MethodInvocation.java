// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.dynamic;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import torn.util.Function;

public class MethodInvocation extends Function {

    private final Object target;
    private final String methodName;

    public MethodInvocation(Object target, String methodName) {
        super(-1);
        if (target == null || methodName == null) {
            throw new IllegalArgumentException("target and method name are required");
        }
        this.target = target;
        this.methodName = methodName;
    }

    public Object getTarget() {
        return target;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object invoke() {
        return invokeWith(new Object[0]);
    }

    public Object invoke(Object arg) {
        return invokeWith(new Object[] {arg});
    }

    public Object invokeWith(Object[] args) {
        if (args == null) {
            args = new Object[0];
        }
        Method m = find(args);
        if (m == null) {
            throw new IllegalArgumentException("No method " + target.getClass().getName() + "." + methodName
                    + " for " + args.length + " argument(s) of the given types");
        }
        return Reflection.call(m, target, args);
    }

    /** Whether a method of this name accepts these arguments. */
    public boolean accepts(Object... args) {
        return find(args) != null;
    }

    private Method find(Object[] args) {
        List<Method> candidates = new ArrayList<>();
        for (Method m : target.getClass().getMethods()) {
            candidates.add(m);
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isPublic(m.getModifiers())) {
                    candidates.add(m);
                }
            }
        }
        for (Method m : candidates) {
            if (m.getName().equals(methodName) && !Modifier.isStatic(m.getModifiers())
                    && Reflection.fits(m.getParameterTypes(), args)) {
                return m;
            }
        }
        return null;
    }
}
