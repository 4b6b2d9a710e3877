/*
 * Carries everything one page or task execution needs: the instance, the HTTP request and response
 * (null for scheduler runs), the writer and raw stream, request parameters, page-level local
 * parameters, the session, the current page, the object call in progress and the last exception.
 * While an ObjectExecutionContext is set, local and object parameters are read through it, so
 * setting a context changes which map the @name variables live in. The copy constructor gives a
 * background thread its own parameter maps. It shares the session and object context, and leaves
 * both outputs empty until the caller sets a writer.
 */
package palio;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.pelements.PSession;

/**
 * Stan bieżącego wykonania w wątku: instancja, żądanie HTTP i odpowiedź, wyjście,
 * parametry, sesja, strona i wykonywany obiekt.
 */
public class Current {

    private final Instance instance;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private PrintWriter writer;
    private final OutputStream outputStream;
    private final String clientType;
    /**
     * Maps each request parameter name to its values; PalioServlet stores the servlet's String[]
     * arrays here unchanged.
     */
    private final HashMap params;
    /** Parametry lokalne (@nazwa) poziomu strony; obiekty mają własne w ObjectExecutionContext. */
    private final HashMap localParams = new HashMap();
    private PSession session;
    private Long pageID;
    private String pageCode;
    private ObjectExecutionContext objectExecutionContext;
    private Throwable lastException;

    /** @param clientType html (żądanie WWW) lub scheduler */
    public Current(final Instance instance, final HttpServletRequest request, final HttpServletResponse response,
            final PrintWriter writer, final OutputStream outputStream, final String clientType) {
        this.instance = instance;
        this.request = request;
        this.response = response;
        this.writer = writer;
        this.outputStream = outputStream;
        this.clientType = clientType;
        this.params = new HashMap();
    }

    /** Kopia dla wątku w tle ($executeThread); wyjście ustawia wykonujący kod. */
    public Current(final Current other) {
        this.instance = other.instance;
        this.request = other.request;
        this.response = other.response;
        // The copy starts with no stream, no last exception and no writer, so getWriter returns
        // null until setWriter is called.
        this.outputStream = null;
        this.clientType = other.clientType;
        // The maps are copied, so names added in either thread stay apart, but the value arrays
        // and the objects in them are shared.
        this.params = new HashMap(other.params);
        this.localParams.putAll(other.localParams);
        this.session = other.session;
        this.pageID = other.pageID;
        this.pageCode = other.pageCode;
        // The context object itself is shared, so while it is set, setLocalParam in either thread
        // writes into the same map.
        this.objectExecutionContext = other.objectExecutionContext;
    }

    public Instance getInstance() {
        return instance;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public void setWriter(final PrintWriter writer) {
        this.writer = writer;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public String getClientType() {
        return clientType;
    }

    public String getQueryProtocol() {
        // Scheduler runs have no request, so these three query getters return null there.
        return request != null ? request.getScheme() : null;
    }

    public String getQueryHost() {
        return request != null ? request.getHeader("Host") : null;
    }

    public String getQueryURI() {
        return request != null ? request.getRequestURI() : null;
    }

    public Object[] getParam(final String name) {
        return (Object[]) params.get(name);
    }

    public void setParam(final String name, final Object[] values) {
        params.put(name, values);
    }

    public Object getLocalParam(final String name) {
        // With an object context set, @name lookups see only that call's map; e.g. a page-level @x
        // is invisible inside an object call and is seen again once the context is set back to
        // null.
        return (objectExecutionContext != null ? objectExecutionContext.getLocalParams() : localParams).get(name);
    }

    public void setLocalParam(final String name, final Object value) {
        (objectExecutionContext != null ? objectExecutionContext.getLocalParams() : localParams).put(name, value);
    }

    public PSession getSession() {
        return session;
    }

    public void setSession(final PSession session) {
        this.session = session;
    }

    public Long getPageID() {
        return pageID;
    }

    public String getPageCode() {
        return pageCode;
    }

    public void setPage(final Long pageID, final String pageCode) {
        this.pageID = pageID;
        this.pageCode = pageCode;
    }

    public ObjectExecutionContext getObjectExecutionContext() {
        return objectExecutionContext;
    }

    public void setObjectExecutionContext(final ObjectExecutionContext context) {
        this.objectExecutionContext = context;
    }

    /** ID wykonywanego obiektu: ten sam obiekt Long dla danego obiektu (służy do synchronizacji). */
    public Long getObjectID() {
        return objectExecutionContext != null ? objectExecutionContext.getID() : null;
    }

    /** @param nr numer parametru wywołania obiektu, od 0 */
    public Object getObjectParam(final Long nr) {
        final Object[] objectParams = objectExecutionContext != null ? objectExecutionContext.getParams() : null;
        // nr must be non-null and not negative. An index at or past the argument count gives null,
        // e.g. nr 3 with two arguments, and so does having no context.
        return objectParams != null && nr.intValue() < objectParams.length ? objectParams[nr.intValue()] : null;
    }

    public Long getObjectParamsCount() {
        final Object[] objectParams = objectExecutionContext != null ? objectExecutionContext.getParams() : null;
        // Returns 0 when no object call is active or the call was given a null argument array.
        return Long.valueOf(objectParams != null ? objectParams.length : 0);
    }

    public Throwable getLastException() {
        return lastException;
    }

    public void setLastException(final Throwable lastException) {
        this.lastException = lastException;
    }
}
