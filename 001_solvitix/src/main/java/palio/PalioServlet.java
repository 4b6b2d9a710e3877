/*
 * Dispatches each HTTP request by its last path segment to one of five services for the instance
 * named by _Instance, replying 404 for an unknown instance or service. Every service except run,
 * and run only when its query carries &_CheckSum=, passes the checksum check before anything is
 * read. run builds a Current, resolves or changes the session, and executes the page body with
 * that Current set. media builds its select from fixed p_media columns or from request parameters,
 * and send writes the bytes or replies 404 when there are none. Any exception is logged and
 * answered with a 500 HTML page.
 */
package palio;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.compiler.PalioCompiler;
import palio.config.PalioConfig;
import palio.connectors.SQLPalioConnector;
import palio.pelements.PObject;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * Wejście HTTP serwera. Ostatni człon ścieżki wybiera usługę: run (strona instancji),
 * media (plik z tabeli repozytorium, także miniatura), script i resource (pliki serwera
 * z katalogów palio/script i palio/resource w classpath) oraz imgbuff (bufor p_imgbuff).
 * Adres strony z sumą kontrolną i adresy pozostałych usług są sprawdzane przez
 * Utils.HTTPverifyCheckSum. Strona widzi sesję z _SessionID i _SessionKey albo z ciasteczka
 * instancja+ID; _Action=Login z _Login i _Password loguje użytkownika, _Action=Logout kończy sesję.
 */
public final class PalioServlet extends HttpServlet {

    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String uri = request.getRequestURI();
        // This is the text after the last slash, e.g. /app/media gives media, and /app/ gives an
        // empty string, which falls through to 404.
        final String service = uri.substring(uri.lastIndexOf('/') + 1);
        final String query = request.getQueryString();
        final Instance instance = PalioServer.getInstance(request.getParameter("_Instance"));
        if (instance == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown instance");
            return;
        }
        try {
            // run requests are checked only when the query contains &_CheckSum=, i.e. when the
            // checksum follows at least one other parameter.
            if (!"run".equals(service) || query != null && query.indexOf("&_CheckSum=") >= 0) {
                Utils.HTTPverifyCheckSum(instance, query);
            }
            if ("run".equals(service)) {
                runPage(instance, request, response);
            } else if ("media".equals(service)) {
                media(instance, request, response);
            } else if ("script".equals(service) || "resource".equals(service)) {
                final String fileName = request.getParameter("_fileName");
                // The name is resolved relative to this class's package, e.g. script with
                // _fileName app.js reads palio/script/app.js from the classpath; a missing file
                // gives null and so 404.
                final InputStream in = PalioServlet.class.getResourceAsStream(service + "/" + fileName);
                final String mimeType = request.getParameter("_mimeType");
                // The type comes from _mimeType first, then text/javascript for scripts, then a
                // guess from the file name; a failed guess is null, which send turns into
                // application/octet-stream.
                send(response, in != null ? in.readAllBytes() : null, mimeType != null ? mimeType
                        : "script".equals(service) ? "text/javascript" : URLConnection.guessContentTypeFromName(fileName));
            } else if ("imgbuff".equals(service)) {
                final Object[] row = instance.getDataConnector().readLine(
                        "select mime_type, content from p_imgbuff where row_id = ?",
                        new Object[]{request.getParameter("_RowID")});
                send(response, row != null ? (byte[]) row[1] : null, row != null ? (String) row[0] : null);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            Logger.error(instance, "Error in " + uri + "?" + query, e);
            // reset drops the headers and buffered body only while nothing has been sent; once the
            // response is committed, the error page is appended to whatever already went out.
            if (!response.isCommitted()) {
                response.reset();
            }
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            Utils.HttpTextHeader(response);
            final PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),
                    PalioConfig.getCharset()));
            // String.valueOf turns a null message into the text null; & is replaced first so that
            // the &lt; entities added next are not escaped again.
            out.print("<html><body><h1>Error</h1><p>" + String.valueOf(e.getMessage()).replace("&", "&amp;")
                    .replace("<", "&lt;") + "</p></body></html>");
            out.flush();
        }
    }

    /** Wykonuje skrypt strony _PageID (domyślnie strony domyślnej instancji) z parametrami żądania. */
    private static void runPage(final Instance instance, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        final String pageID = request.getParameter("_PageID");
        // With no _PageID the instance's default page runs; a non-numeric value throws
        // NumberFormatException and ends in the 500 page.
        final PObject page = instance.getPage(pageID != null ? Long.valueOf(pageID) : instance.getDefaultPageID());
        final OutputStream out = response.getOutputStream();
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, PalioConfig.getCharset()));
        final Current current = new Current(instance, request, response, writer, out, "html");
        for (Iterator i = request.getParameterMap().entrySet().iterator(); i.hasNext();) {
            final Map.Entry param = (Map.Entry) i.next();
            current.setParam((String) param.getKey(), (Object[]) param.getValue());
        }
        PSession session = findSession(instance, request);
        final String action = request.getParameter("_Action");
        if ("Logout".equals(action) && session != null) {
            session.logout(true);
            session = null;
        } else if ("Login".equals(action)) {
            final PUser user = instance.getUser(request.getParameter("_Login"));
            if (user == null) {
                throw new PalioException("BadLogin");
            }
            final HashMap headers = new HashMap();
            // getSessionHeaders maps a request header name to the key it is stored under, e.g.
            // User-Agent to agent copies that header's value into headers under agent; a null map
            // stores none.
            for (Iterator i = instance.getSessionHeaders() != null ? instance.getSessionHeaders().entrySet().iterator()
                    : null; i != null && i.hasNext();) {
                final Map.Entry header = (Map.Entry) i.next();
                headers.put(header.getValue(), request.getHeader((String) header.getKey()));
            }
            session = user.login(request.getParameter("_Password"), request.getRemoteAddr(), headers, session);
            if (instance.isSessionCookies()) {
                Utils.loginCookies(response, instance.getName(), session);
            }
        }
        current.setSession(session);
        current.setPage(page.getID(), page.getCode());
        Utils.HttpTextHeader(response);
        // Current is set only around the page body and is cleared in finally, so it is gone even
        // when the page throws.
        Instance.setCurrent(current);
        try {
            PalioCompiler.executeWithReturn(page.getBody().code);
        } finally {
            Instance.setCurrent(null);
        }
        // The writer buffers through OutputStreamWriter, so without this flush the page's last
        // output would be lost; when the page throws, this line is not reached.
        writer.flush();
    }

    /**
     * Sesja z parametrów _SessionID i _SessionKey albo z ciasteczek instancji. Sesja z innym kluczem,
     * z innego adresu (&lt;session staticIP&gt;) lub bez ważnego czasu nie jest brana; ta ostatnia się zamyka.
     */
    private static PSession findSession(final Instance instance, final HttpServletRequest request)
            throws PalioException {
        // Parameters win: cookies are tried one by one only while no session has been found.
        PSession session = findSession(instance, request, request.getParameter("_SessionID"),
                request.getParameter("_SessionKey"));
        final Cookie[] cookies = request.getCookies();
        for (int i = 0; session == null && cookies != null && i < cookies.length; i++) {
            // The cookie name is the instance name followed by the session ID, e.g. instance shop
            // and cookie shop42 give ID 42, with the cookie value as the key.
            if (cookies[i].getName().startsWith(instance.getName())) {
                session = findSession(instance, request, cookies[i].getName().substring(instance.getName().length()),
                        cookies[i].getValue());
            }
        }
        return session;
    }

    private static PSession findSession(final Instance instance, final HttpServletRequest request, final String id,
            final String key) throws PalioException {
        // Only digit strings are parsed, so a missing or non-numeric ID yields no session; more
        // digits than a long holds make Long.valueOf throw.
        final PSession session = id != null && id.matches("\\d+") ? instance.getSession(Long.valueOf(id)) : null;
        // A null key fails the equals test; the client address is compared only when the instance
        // enables static IP.
        if (session == null || !session.getKey().equals(key) || instance.isSessionStaticIP()
                && !session.getClientIP().equals(request.getRemoteAddr())) {
            return null;
        }
        if (session.isExpired()) {
            session.logout(true);
            return null;
        }
        session.touch();
        return session;
    }

    /**
     * Plik z tabeli p_media (_Option=Palio) albo z tabeli i kolumn podanych w adresie
     * (_Option=Other), dla _Option=Thumbnail przeskalowany do miniatury JPEG.
     */
    private static void media(final Instance instance, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception {
        final boolean palio = "Palio".equals(request.getParameter("_Option"));
        // params and defaults are parallel by index: 0 file name, 1 MIME type, 2 last update, 3
        // size, 4 content; later code reads row by these positions.
        final String[] params = {"_colFileName", "_colMimeType", "_colLastUpdated", "_colSize", "_colContent"};
        final String[] defaults = {"file_name", null, "last_updated", "doc_size", "content"};
        final String idColumn = palio ? "id" : request.getParameter("_colID");
        final String[] columns = new String[params.length];
        final StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < params.length; i++) {
            columns[i] = palio ? defaults[i] : request.getParameter(params[i]);
            // A missing column name selects idColumn in its place, so row positions stay fixed;
            // e.g. for Palio: select file_name, id, last_updated, doc_size, content from p_media
            // where id = ?.
            sql.append(i > 0 ? ", " : "").append(columns[i] != null ? columns[i] : idColumn);
        }
        sql.append(" from ").append(palio ? "p_media" : request.getParameter("_tableName"));
        sql.append(" where ").append(idColumn).append(" = ?");
        final String connector = request.getParameter("_Connector");
        final String id = request.getParameter("_ID");
        // Palio without _Connector goes through instance.getMedia with a numeric ID. Otherwise the
        // named connector, which must be an SQLPalioConnector, or the data connector runs the
        // built select. _ID is passed as a Long when it is digits with an optional minus, else as
        // text.
        final Object[] row = palio && connector == null ? instance.getMedia(Long.valueOf(id))
                : (connector != null ? (SQLPalioConnector) instance.getConnector(connector)
                : instance.getDataConnector()).readLine(sql.toString(),
                new Object[]{id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id});
        if (row == null) {
            send(response, null, null);
            return;
        }
        // Skipped when no date column was named, since row[2] then holds the ID; the value must be
        // a Date.
        if (columns[2] != null && row[2] != null) {
            response.setDateHeader("Last-Modified", ((Date) row[2]).getTime());
        }
        // Thumbnail needs _width, _height, _quality and _interpolationType as integers; a missing
        // or bad one throws NumberFormatException and gives the 500 page.
        if ("Thumbnail".equals(request.getParameter("_Option"))) {
            send(response, thumbnail((byte[]) row[4], Integer.parseInt(request.getParameter("_width")),
                    Integer.parseInt(request.getParameter("_height")),
                    Integer.parseInt(request.getParameter("_quality")),
                    Integer.parseInt(request.getParameter("_interpolationType"))), "image/jpeg");
        } else {
            // Without a MIME column the type is guessed from the file name column, or from an
            // empty name when that column is missing too; a null result falls back in send.
            send(response, (byte[]) row[4], columns[1] != null ? (String) row[1]
                    : URLConnection.guessContentTypeFromName(columns[0] != null ? (String) row[0] : ""));
        }
    }

    /** Obraz zmniejszony do ramki width x height z zachowaniem proporcji, jako JPEG o jakości 0-100. */
    private static byte[] thumbnail(final byte[] content, final int width, final int height, final int quality,
            final int interpolationType) throws IOException {
        // ImageIO.read returns null for an unknown image format, which makes the next line throw.
        final BufferedImage source = ImageIO.read(new ByteArrayInputStream(content));
        // The scale fits the whole image in the frame and may enlarge it; e.g. 800x600 into
        // 200x200 gives min(0.25, 0.333) = 0.25 and so 200x150.
        final double scale = Math.min(width / (double) source.getWidth(), height / (double) source.getHeight());
        // Each side is at least 1 pixel, since a size of 0 is rejected; RGB without alpha matches
        // what JPEG stores.
        final BufferedImage image = new BufferedImage(Math.max(1, (int) Math.round(source.getWidth() * scale)),
                Math.max(1, (int) Math.round(source.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        // 1 selects nearest neighbour, 3 bicubic, and any other value bilinear.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationType == 1
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : interpolationType == 3
                ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, image.getWidth(), image.getHeight(), null);
        g.dispose();
        final ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality 0-100 maps to 0.0-1.0, e.g. 85 to 0.85; values outside that range are rejected
        // by setCompressionQuality.
        param.setCompressionQuality(quality / 100f);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(image, null, null), param);
        stream.close();
        writer.dispose();
        return out.toByteArray();
    }

    private static void send(final HttpServletResponse response, final byte[] content, final String mimeType)
            throws IOException {
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
    }
}
