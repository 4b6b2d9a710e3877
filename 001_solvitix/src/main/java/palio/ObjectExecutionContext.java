package palio;

/** Jedno wywołanie obiektu zapisanego w repozytorium. */
public class ObjectExecutionContext {

    private String code;

    public String getCode() {
        return code;
    }
}
