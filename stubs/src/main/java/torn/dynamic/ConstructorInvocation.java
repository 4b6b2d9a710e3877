// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.dynamic;

import torn.util.Function;

/** Creates an instance of a named class with the constructor that fits the arguments. */
public class ConstructorInvocation extends Function {

    private final String className;

    public ConstructorInvocation(String className) {
        super(-1);
        if (className == null) {
            throw new IllegalArgumentException("class name is required");
        }
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public Object invoke() {
        return invokeWith(new Object[0]);
    }

    public Object invoke(Object arg) {
        return invokeWith(new Object[] {arg});
    }

    public Object invokeWith(Object[] args) {
        return Reflection.construct(className, null, args);
    }
}
