/*
 * Static factories that build the function models in this package. They cover identity, conversion
 * from Omea objects, string conversion, formatting, constant values and compound functions. Each
 * call creates a new instance and caches nothing.
 */
package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;

public class Functions {
    /**
     * Zwraca funkcję, która zwraca dla podanego obiektu ten sam obiekt
     */
    public static <K> ObjectFunctionModel<K,K> same(final Class clazz) {
        // The parameter space is the Java class given, and K is not checked against it.
        return new ThisFunction<K>(Spaces.javaClass(clazz));
    }

    /**
     * Zwraca konverter obiektów Omea na obiekty javy.
     */
    public static OmeaToObjectFunctionConverter converter(final OmeaObjectSetModel base, final OmeaContext context) {
        return new OmeaToObjectFunctionConverter(base, context);
    }

    public static <K> ObjectFunctionModel<K,String> toString(final ObjectFunctionModel<K, ?> master) {
        return new ToStringFunction<K>(master);
    }

    public static <K> ObjectFunctionModel<K,String> format(final ObjectFunctionModel<K, ?> source, final Format format) {
        return new FormatFunction<K>(source, format);
    }

    public static <V> ObjectFunctionModel<Object,V> fixed(final V value) {
        return new FixedFunction<V>(value);
    }

    public static ObjectFunctionModel<Object,?> fixedNull() {
        // The result space accepts only null, so this constant function can be combined with ones
        // producing any type.
        return new FixedFunction(null, Spaces.onlyNull);
    }

    public static ObjectFunctionModel<?,?> fixedNull(final ObjectSpace resultSpace) {
        // The caller chooses which result space the null constant claims to belong to.
        return new FixedFunction(null, resultSpace);
    }

    public static <X,Y> ObjectFunctionModel<X, Y> compound(final ObjectFunctionModel<? super X, ? extends Y>... functions) {
        // Argument order sets priority, because the earliest function whose parameter space
        // accepts an object produces its result.
        return new CompoundFunction<X,Y>(functions);
    }
}
