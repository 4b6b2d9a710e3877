/*
 * Compiles page text into an array of literal strings and evaluation nodes, then runs that array
 * by printing each element to the current writer. Parser moves one shared position through the
 * source and turns each $name(...) or $module.name(...) into a Call node. The arguments of a call
 * are Const, Array, Arith or nested Call nodes. Evaluation works bottom-up: Array, Arith and Call
 * evaluate their child nodes first. Call then picks a public method of the module object by name
 * and by the classes of the argument values, and invokes it by reflection. The execute variants
 * differ only in how they handle exceptions and a ReturnException, and in where the output goes.
 */
package palio.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.Palio;

/**
 * Kompilator i interpreter skryptów jPALIO. Skrypt to tekst strony, w którym
 * $funkcja(argumenty) wywołuje funkcję modułu palio, a $moduł.funkcja(argumenty)
 * funkcję innego modułu; niepusty wynik wywołania jest wypisywany. Argumenty to napisy "...",
 * liczby całkowite (Long) i dziesiętne (BigDecimal), bloki kodu {...} (PalioCode),
 * tablice [a, b] (Object[]), true, false, null, wywołania oraz działania + - * / na liczbach.
 * Kod skompilowany to tablica elementów: tekstu (String) i węzłów wywołań (Node).
 */
public final class PalioCompiler {

    /**
     * The whole source is parsed as top-level text, so a stray '}' stays literal. With compress,
     * every whitespace run in text segments, including those inside {...} blocks, becomes one
     * space; argument expressions are not changed.
     */
    public static Object[] compileTag(final String source, final boolean compress) throws PalioException {
        return new Parser(source, compress).template(false);
    }

    public static void execute(final Object[] code) throws PalioException {
        // Every exception, checked or not, is handed to PalioException.putException, and whatever
        // that returns is thrown.
        try {
            run(code);
        } catch (Exception e) {
            throw PalioException.putException(e);
        }
    }

    /** Jak execute, ale wyjątki czasu wykonania przechodzą bez opakowania (dla $try). */
    public static void tryExecute(final Object[] code) throws PalioException {
        try {
            run(code);
        } catch (RuntimeException e) {
            // RuntimeExceptions skip putException, so the caller can catch the original runtime
            // type.
            throw e;
        } catch (Exception e) {
            throw PalioException.putException(e);
        }
    }

    /**
     * A ReturnException that reaches this catch ends the rest of the code, and its value becomes
     * the result. Code that finishes without one yields null.
     */
    public static Object executeWithReturn(final Object[] code) throws PalioException {
        try {
            execute(code);
            return null;
        } catch (ReturnException e) {
            return e.getValue();
        }
    }

    public static String executeToBuffer(final Object[] code) throws PalioException {
        final Current current = Instance.getCurrent();
        final PrintWriter previous = current.getWriter();
        final StringWriter buffer = new StringWriter();
        // Output is redirected into a string. The finally restores the previous writer even when
        // execution fails, so later output does not end up in the buffer.
        current.setWriter(new PrintWriter(buffer));
        try {
            execute(code);
        } finally {
            current.setWriter(previous);
        }
        return buffer.toString();
    }

    private static void run(final Object[] code) throws Exception {
        for (int i = 0; i < code.length; i++) {
            // Text elements are printed as they are. A Node is evaluated, and a null result prints
            // nothing; for example, a call to a void method contributes no output.
            final Object value = code[i] instanceof Node ? ((Node) code[i]).eval() : code[i];
            // The writer is read again for every element, so a call that swaps the current writer
            // redirects the text after it. When there is no writer, calls still run but nothing is
            // printed.
            final PrintWriter out = Instance.getCurrent().getWriter();
            if (value != null && out != null) {
                out.print(Palio.toString(value));
            }
        }
    }

    /**
     * Nodes are evaluated left to right, so side effects of the arguments happen in source order.
     */
    private static Object[] evalAll(final Node[] nodes) throws Exception {
        final Object[] values = new Object[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            values[i] = nodes[i].eval();
        }
        return values;
    }

    private abstract static class Node {
        abstract Object eval() throws Exception;
    }

    private static final class Const extends Node {
        private final Object value;

        Const(final Object value) {
            this.value = value;
        }

        Object eval() {
            return value;
        }
    }

    /**
     * Each eval builds a fresh Object[], so the array built from [a, b] is never shared between
     * runs.
     */
    private static final class Array extends Node {
        private final Node[] items;

        Array(final Node[] items) {
            this.items = items;
        }

        Object eval() throws Exception {
            return evalAll(items);
        }
    }

    /** Działanie + - (dodawanie) albo * / (mnożenie) wykonywane funkcjami modułu palio. */
    private static final class Arith extends Node {
        private final Node[] operands;
        private final boolean[] signs;
        private final boolean multiply;

        /**
         * signs holds one entry per operand, and the first entry is always '+'. true marks '+' or
         * '*', and false marks '-' or '/'.
         */
        Arith(final Node[] operands, final String signs, final boolean multiply) {
            this.operands = operands;
            this.signs = new boolean[signs.length()];
            for (int i = 0; i < this.signs.length; i++) {
                this.signs[i] = signs.charAt(i) == '+';
            }
            this.multiply = multiply;
        }

        /**
         * Example: 6/3 gives values [6, 3] and signs [true, false]. Both values are Long, but the
         * division sends it to _multiplyBigDecimal. 2*3 stays on _multiplyLong, and 1+2.5 goes to
         * _addBigDecimal because one of its values is not a Long.
         */
        Object eval() throws Exception {
            final Object[] values = evalAll(operands);
            boolean longs = true;
            boolean divide = false;
            for (int i = 0; i < values.length; i++) {
                longs &= values[i] instanceof Long;
                divide |= !signs[i];
            }
            if (!multiply) {
                return longs ? (Object) Palio._addLong(values, signs) : Palio._addBigDecimal(values, signs);
            }
            return longs && !divide ? (Object) Palio._multiplyLong(values) : Palio._multiplyBigDecimal(values, signs);
        }
    }

    /**
     * Wywołuje funkcję modułu bieżącej instancji z podanymi wartościami, jak $moduł.funkcja(...).
     * @param line wiersz wywołania w kodzie (do komunikatu błędu)
     */
    public static Object call(final String module, final String name, final Object[] values, final int line)
            throws Exception {
        // The module object is looked up on every call from the current instance. The method is
        // then chosen by the runtime classes of the arguments, which are already evaluated.
        final Object target = ModuleManager.getModule(Instance.getCurrent().getInstance(), module);
        try {
            return Call.find(target.getClass(), module, name, values, line).invoke(target, values);
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the module function throws. The cause is rethrown
            // unwrapped, so callers see the function's own exception or error.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    /** Wywołanie funkcji modułu; przeciążenie wybierane według klas argumentów. */
    private static final class Call extends Node {
        private final String module;
        private final String name;
        private final Node[] args;
        private final int line;

        Call(final String module, final String name, final Node[] args, final int line) {
            this.module = module;
            this.name = name;
            this.args = args;
            this.line = line;
        }

        Object eval() throws Exception {
            return call(module, name, evalAll(args), line);
        }

        /**
         * A method matches if its name equals name or equals name with a leading underscore. Among
         * the methods whose parameters accept the values, a candidate replaces best only when its
         * parameter types are assignable to best's, so the most specific overload wins. For
         * example, with a String argument f(String) beats f(Object) in either order of getMethods.
         * When two applicable overloads are unrelated, the one found first is kept.
         */
        private static Method find(final Class c, final String module, final String name, final Object[] values,
                final int line) throws PalioException {
            Method best = null;
            boolean named = false;
            final Method[] methods = c.getMethods();
            for (int i = 0; i < methods.length; i++) {
                final Method m = methods[i];
                if (m.getName().equals(name) || m.getName().equals("_" + name)) {
                    named = true;
                    if (applies(m.getParameterTypes(), values)
                            && (best == null || applies(best.getParameterTypes(), m.getParameterTypes()))) {
                        best = m;
                    }
                }
            }
            // named tells a wrong argument list apart from a name that no public method has.
            if (best == null) {
                throw new PalioException((named ? Messages.getLabel("Error.WrongArgumentType") : "Unknown function")
                        + ": $" + module + "." + name + " (line " + line + ")");
            }
            return best;
        }

        /** Czy typy (Class) lub wartości dadzą się przekazać jako parametry o podanych typach. */
        private static boolean applies(final Class[] types, final Object[] values) {
            // The check works on argument values, and in find also on a second parameter list
            // given as Class objects. A null value fits any non-primitive parameter. A primitive
            // parameter matches no value at all, because isInstance is false for primitive classes
            // and null is rejected for them.
            if (types.length != values.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                if (values[i] instanceof Class ? !types[i].isAssignableFrom((Class) values[i])
                        : values[i] == null ? types[i].isPrimitive() : !types[i].isInstance(values[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class Parser {
        private final String src;
        private final boolean compress;
        /**
         * This single cursor is shared by all parsing methods. Each method consumes what it
         * recognises and leaves pos on the next unread character.
         */
        private int pos;

        Parser(final String src, final boolean compress) {
            this.src = src;
            this.compress = compress;
        }

        /** Tekst z wywołaniami; w bloku kończy się na niesparowanym '}'. */
        Object[] template(final boolean block) throws PalioException {
            final ArrayList parts = new ArrayList();
            final StringBuilder text = new StringBuilder();
            int depth = 0;
            while (pos < src.length()) {
                final char c = src.charAt(pos);
                // '$' starts a call only when an identifier start follows it, so '$5' or a '$' at
                // the end of the source stays as text.
                if (c == '$' && pos + 1 < src.length() && Character.isJavaIdentifierStart(src.charAt(pos + 1))) {
                    final int start = pos;
                    final Node call = call();
                    if (call != null) {
                        flush(text, parts);
                        parts.add(call);
                    } else {
                        // When no '(' follows, the scanned '$name' or '$module.name' is kept in
                        // the text exactly as written.
                        text.append(src, start, pos);
                    }
                    continue;
                }
                if (c == '}' && block && depth == 0) {
                    break;
                }
                // depth counts the braces of plain text inside a block, so for "a{b}c}" depth goes
                // to 1 and back to 0, and only the last '}' stops the loop. That brace is not
                // consumed; it is left for primary's expect.
                depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                text.append(c);
                pos++;
            }
            flush(text, parts);
            return parts.toArray();
        }

        private void flush(final StringBuilder text, final ArrayList parts) {
            // With compress, "a \n\t b" becomes "a b". Empty segments are not stored, so two
            // adjacent calls leave no empty string between them.
            final String s = compress ? text.toString().replaceAll("\\s+", " ") : text.toString();
            if (s.length() > 0) {
                parts.add(s);
            }
            text.setLength(0);
        }

        /** $nazwa(...) lub $moduł.nazwa(...); null, gdy po nazwie nie ma nawiasu. */
        private Node call() throws PalioException {
            pos++;
            // pos has already moved past '$' when the line number is taken.
            final int line = line();
            String module = "palio";
            String name = ident();
            // A dot counts as a module separator only when an identifier follows it. "$x.y(1)"
            // calls y of module x, while "$f(1)" calls f of module palio.
            if (pos + 1 < src.length() && src.charAt(pos) == '.' && Character.isJavaIdentifierStart(src.charAt(pos + 1))) {
                pos++;
                module = name;
                name = ident();
            }
            if (pos >= src.length() || src.charAt(pos) != '(') {
                return null;
            }
            pos++;
            return new Call(module, name, list(')'), line);
        }

        /** Wyrażenia rozdzielone przecinkami, do znaku zamykającego. */
        private Node[] list(final char close) throws PalioException {
            final ArrayList items = new ArrayList();
            // An empty list such as "()" yields no nodes. A trailing comma, as in "f(1,)", fails
            // in primary with "unexpected ')'".
            if (!accept(close)) {
                do {
                    items.add(operation(false));
                } while (accept(','));
                expect(close);
            }
            return (Node[]) items.toArray(new Node[items.size()]);
        }

        /** Ciąg składników rozdzielonych + - albo czynników rozdzielonych * /. */
        private Node operation(final boolean multiply) throws PalioException {
            // Two levels give precedence: the additive level parses each term with
            // operation(true), and the multiplicative level parses primaries. So "1+2*3" becomes
            // an additive Arith over [1, multiplicative Arith over [2, 3]].
            final String operators = multiply ? "*/" : "+-";
            final ArrayList operands = new ArrayList();
            final StringBuilder signs = new StringBuilder("+");
            operands.add(multiply ? primary() : operation(true));
            for (skip(); pos < src.length() && operators.indexOf(src.charAt(pos)) >= 0; skip()) {
                signs.append(src.charAt(pos++) == operators.charAt(0) ? '+' : '-');
                operands.add(multiply ? primary() : operation(true));
            }
            // A single operand is returned as it is, so a plain argument creates no Arith node.
            return operands.size() == 1 ? (Node) operands.get(0)
                    : new Arith((Node[]) operands.toArray(new Node[operands.size()]), signs.toString(), multiply);
        }

        private Node primary() throws PalioException {
            skip();
            final char c = pos < src.length() ? src.charAt(pos) : 0;
            if (c == '"') {
                return new Const(string());
            } else if (c == '-' || Character.isDigit(c)) {
                return new Const(number());
            } else if (c == '{') {
                pos++;
                // The block body is parsed as a nested template and kept unevaluated inside a
                // constant PalioCode, so the called function decides when to run it.
                final Object[] body = template(true);
                expect('}');
                return new Const(new PalioCode(body));
            } else if (c == '[') {
                pos++;
                return new Array(list(']'));
            } else if (c == '(') {
                pos++;
                final Node node = operation(false);
                expect(')');
                return node;
            } else if (c == '$' && pos + 1 < src.length() && Character.isJavaIdentifierStart(src.charAt(pos + 1))) {
                final Node call = call();
                if (call != null) {
                    return call;
                }
                // Inside arguments, a $name without '(' is a syntax error, while in text it stays
                // literal.
                throw error("expected '('");
            }
            // Keywords are matched by prefix only.
            final String[] words = {"true", "false", "null"};
            final Object[] values = {Boolean.TRUE, Boolean.FALSE, null};
            for (int i = 0; i < words.length; i++) {
                if (src.startsWith(words[i], pos)) {
                    pos += words[i].length();
                    return new Const(values[i]);
                }
            }
            // c is 0 when the source has ended, which selects the "unexpected end" message.
            throw error(c == 0 ? "unexpected end" : "unexpected '" + c + "'");
        }

        private String string() throws PalioException {
            final StringBuilder s = new StringBuilder();
            for (pos++; pos < src.length() && src.charAt(pos) != '"'; pos++) {
                char c = src.charAt(pos);
                // \n, \t and \r are translated, and any other escaped character is taken
                // literally, so \" gives a quote. A string without a closing quote runs to the end
                // of the source and fails in expect.
                if (c == '\\' && ++pos < src.length()) {
                    c = src.charAt(pos);
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
                }
                s.append(c);
            }
            expect('"');
            return s.toString();
        }

        private Object number() throws PalioException {
            final int start = pos;
            if (src.charAt(pos) == '-') {
                pos++;
            }
            boolean decimal = false;
            // A '.' is taken only once, and only when a digit follows it. "1.5" gives a
            // BigDecimal, "1." stops at Long 1 and leaves the dot, and "1.2.3" stops after "1.2".
            while (pos < src.length() && (Character.isDigit(src.charAt(pos))
                    || !decimal && src.charAt(pos) == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
                decimal |= src.charAt(pos++) == '.';
            }
            final String number = src.substring(start, pos);
            if (number.length() == 0 || number.equals("-")) {
                throw error("expected a number");
            }
            // A literal beyond the long range makes Long.valueOf throw NumberFormatException.
            return decimal ? (Object) new BigDecimal(number) : Long.valueOf(number);
        }

        private String ident() throws PalioException {
            final int start = pos;
            while (pos < src.length() && Character.isJavaIdentifierPart(src.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw error("expected a name");
            }
            return src.substring(start, pos);
        }

        private void skip() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        private boolean accept(final char c) {
            skip();
            if (pos < src.length() && src.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(final char c) throws PalioException {
            if (!accept(c)) {
                throw error("expected '" + c + "'");
            }
        }

        private int line() {
            // Counts the '\n' characters before pos, so the first line is 1. The source is
            // rescanned from the start on every call.
            int line = 1;
            for (int i = 0; i < pos && i < src.length(); i++) {
                line += src.charAt(i) == '\n' ? 1 : 0;
            }
            return line;
        }

        private PalioException error(final String message) {
            return new PalioException("Syntax error at line " + line() + ": " + message);
        }
    }
}
