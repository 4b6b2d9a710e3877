package palio;

import palio.pelements.PSession;

/** Stan bieżącego wykonania w wątku: sesja, strona i wykonywany obiekt. */
public class Current {

    private PSession session;
    private Long pageID;
    private String pageCode;
    private ObjectExecutionContext objectExecutionContext;

    public PSession getSession() {
        return session;
    }

    public Long getPageID() {
        return pageID;
    }

    public String getPageCode() {
        return pageCode;
    }

    public ObjectExecutionContext getObjectExecutionContext() {
        return objectExecutionContext;
    }
}
