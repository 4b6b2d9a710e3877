// Stand-in for the maker's Swing toolkit (torn), not served by any registry.
package torn.util;

import java.math.BigDecimal;

public class NumberRange {

    private final Number min;
    private final Number max;

    public NumberRange(Number min, Number max) {
        this.min = min;
        this.max = max;
    }

    public Number getMin() {
        return min;
    }

    public Number getMax() {
        return max;
    }

    public boolean contains(Number n) {
        if (n == null) {
            return true;
        }
        BigDecimal v = new BigDecimal(n.toString());
        return (min == null || v.compareTo(new BigDecimal(min.toString())) >= 0)
                && (max == null || v.compareTo(new BigDecimal(max.toString())) <= 0);
    }

    public String toString() {
        return "[" + (min == null ? "" : min) + ", " + (max == null ? "" : max) + "]";
    }
}
