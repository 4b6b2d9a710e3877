// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.dynamic;

import torn.util.Function;

public final class Dynamic {

    private Dynamic() {
    }

    public static Factory factory(final String className, final Class expectedType, final Object[] args) {
        return new Factory() {
            public Object createObject() {
                return Reflection.construct(className, expectedType, args);
            }
        };
    }

    public static Factory factory(final Function f, final Object... args) {
        return new Factory() {
            public Object createObject() {
                return f.invokeWith(args);
            }
        };
    }

    public static Runnable runnable(final Function f, final Object... args) {
        return new Runnable() {
            public void run() {
                f.invokeWith(args);
            }
        };
    }

    public static Object instantiate(String className, Class expectedType, Object[] args) {
        return Reflection.construct(className, expectedType, args);
    }
}
