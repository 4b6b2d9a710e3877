package palio.compiler;

/** Blok kodu skryptu ({...}) przekazywany funkcjom modułów i wykonywany przez PalioCompiler. */
public final class PalioCode {

    public final Object[] code;

    public PalioCode(final Object[] code) {
        this.code = code;
    }
}
