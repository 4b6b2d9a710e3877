// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

public abstract class Function {

    private final int argumentCount;

    protected Function(int argumentCount) {
        this.argumentCount = argumentCount;
    }

    /** Number of arguments, or -1 when any count is accepted. */
    public int getArgumentCount() {
        return argumentCount;
    }

    public Object invoke() {
        throw new IllegalArgumentException(getClass().getName() + " does not take 0 arguments");
    }

    public Object invoke(Object arg) {
        throw new IllegalArgumentException(getClass().getName() + " does not take 1 argument");
    }

    public Object invokeWith(Object[] args) {
        int n = args == null ? 0 : args.length;
        switch (n) {
            case 0:
                return invoke();
            case 1:
                return invoke(args[0]);
            default:
                throw new IllegalArgumentException(getClass().getName() + " does not take " + n + " arguments");
        }
    }
}
