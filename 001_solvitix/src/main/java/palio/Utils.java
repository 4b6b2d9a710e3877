package palio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.HexFormat;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.pelements.PSession;

/** Class with fast utility methods
 */
public final class Utils {

    //
    // static memebers - date formats
    //

    /** Date format string for dates */
    public static final String palioDateFormat = "dd-MM-yyyy";


    /** Date format object for dates */
    public static final DateFormat dateFormat = new java.text.SimpleDateFormat(palioDateFormat);

    /** Date format object for time stamps */
    public static final DateFormat timeStampFormat1 = new java.text.SimpleDateFormat(palioDateFormat + " H:mm:ss");

    /** Date format object for time stamps */
    public static final DateFormat timeStampFormat2 = new java.text.SimpleDateFormat(palioDateFormat + " H:mm");

    static {
        // Strict parsing rejects an out-of-range day, month or hour instead of rolling it over
        // into the next unit.
        dateFormat.setLenient(false);
        timeStampFormat1.setLenient(false);
        timeStampFormat2.setLenient(false);
    }

    //
    // static memebers - constants
    //

    private static final String stringY = "Y";
    private static final Character charY = new Character('Y');


    //
    // public utility methods
    //

    /** Tranforms string to boolean
     */
    public static boolean getBoolean(final String value) {
        // Only the exact string "Y" is true; "y", "yes" and null all give false.
        if (value == null)
            return false;
        else
            return value.equals(stringY);
    }

    /** Tranforms character to boolean
     */
    public static boolean getBoolean(final Character value) {
        if (value == null)
            return false;
        else
            return value.equals(charY);
    }

    /** Adds checkSum to paramaeter string
     * @param instance for which operation is performed
     * @param query parameter string to add checksum to
     * @param offset offset from string start to read from
     */
    public static void HTTPaddCheckSum (final Instance instance, final StringBuilder query, final int offset) {
        // The '#' fragment is cut off before summing and put back last, because verification stops
        // reading the sum at '#'. For example, "a=1#top" becomes "a=1&_CheckSum=<hex>#top". Only
        // text from offset onward is summed, so offset must point where the verifying side's query
        // will begin.
        String anchor = null;
        final int hashPos = query.lastIndexOf("#");
        if (hashPos >= 0) {
            anchor = query.substring (hashPos);
            query.delete (hashPos, query.length());
        }
        final String checkSum = checkSum (instance, query.substring(offset));
        query.append("&_CheckSum=").append(checkSum);
        if (anchor != null)
            query.append (anchor);
    }

    /** Adds checkSum to paramaeter string
     * @param instance for which operation is performed
     * @param query parameter string to add checksum to
     * @param offset offset from string start to read from
     */
    public static void HTTPaddCheckSum (final Instance instance, final StringBuffer query, final int offset) {
        // Same steps as the StringBuilder overload; both must stay identical or sums will
        // disagree.
        String anchor = null;
        final int hashPos = query.lastIndexOf("#");
        if (hashPos >= 0) {
            anchor = query.substring (hashPos);
            query.delete (hashPos, query.length());
        }
        final String checkSum = checkSum (instance, query.substring(offset));
        query.append("&_CheckSum=").append(checkSum);
        if (anchor != null)
            query.append (anchor);
    }

    /** Verifies checkSum in parameters
     * @param instance for which operation is performed
     * @param query query part of the address
     */
    public static void HTTPverifyCheckSum (final Instance instance, String query) throws PalioException {
        if (query == null) return;
        // Percent-encoded spaces are turned back into spaces before summing, so the text compared
        // matches the text that was summed when the address was built.
        query = replaceAll (query, "%20", ' ');
        final int sumPos = query.indexOf("&_CheckSum=");
        if (sumPos >= 0) {
            final int hashPos = query.indexOf('#',sumPos+11);
            final String checksum = (hashPos>0) ? query.substring (sumPos+11,hashPos) : query.substring (sumPos+11);
            // The sum covers everything before "&_CheckSum=". The expected value is read from just
            // past those 11 characters up to the next '#' or the end of the text.
            // MessageDigest.isEqual compares the whole array rather than stopping at the first
            // differing byte. Any missing or mismatched sum throws.
            if (MessageDigest.isEqual (checkSum (instance, query.substring (0, sumPos)).getBytes(), checksum.getBytes())) {
                return;
            }
        }
        throw new palio.PalioException (Messages.getLabel("Error.WrongAddress"));
    }

    /** Klasy, które serwer czyta z sieci (klaster, wywołania zdalne, projektant); inne są odrzucane przed ich odtworzeniem. */
    public static final ObjectInputFilter NETWORK_CLASSES =
            ObjectInputFilter.Config.createFilter ("java.lang.*;java.util.*;java.math.*;java.sql.*;palio.**;torn.**;!*");

    /** Suma kontrolna adresu: HMAC-SHA256 tekstu z kluczem SID instancji, szesnastkowo. */
    private static String checkSum (final Instance instance, final String text) {
        try {
            // A new Mac is created on every call because a Mac holds state between init and
            // doFinal. The key is the SID's text in UTF-8, so changing the SID invalidates every
            // address issued earlier. The result is 32 bytes, which is 64 hex characters.
            final Mac mac = Mac.getInstance ("HmacSHA256");
            mac.init (new SecretKeySpec (String.valueOf (instance.getSID()).getBytes (StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex (mac.doFinal (text.getBytes (StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException (e);
        }
    }

    /** Writes header for HTTP response text wihout cache
     * @param response HTTP response
     */
    public static void HttpNoCache (final HttpServletResponse response) {
        response.setHeader("Pragma","no-cache");
        response.setHeader("Cache-Control", "no-cache");
    }

    /** Writes header for HTTP response text wihout cache
     * @param response HTTP response
     */
    public static void HttpTextHeader (final HttpServletResponse response) {
        HttpNoCache(response);
        response.setCharacterEncoding(PalioConfig.getCharset());
        response.setContentType("text/html; charset="+PalioConfig.getCharset());
    }

    /** Creates cookies for login session
     * @param response HTTP response
     * @param instanceName name of instance
     * @param session session object
     */
    public static void loginCookies (final HttpServletResponse response, final String instanceName, final PSession session) {
        // The cookie name joins the instance name and session ID, so each instance gets its own
        // cookie. The value is the session key.
        response.addCookie (new Cookie (instanceName+session.getID().toString(), session.getKey()));
    }

    public static Properties readJARManifest( File jarFile ) throws IOException {
        // Returns null for a null or missing file and for a jar without a manifest. The jar is
        // opened without signature verification.
        if( jarFile == null || !jarFile.exists() ) {
            return null;
        }

        JarFile jar = new JarFile( jarFile, false, JarFile.OPEN_READ );
        try {
            ZipEntry entry = jar.getEntry( "META-INF/MANIFEST.MF" );
            if( entry == null ) {
                jar.close( );
                return null;
            }

            Properties p = new Properties( );

            InputStream in = jar.getInputStream( entry );
            try {
                // Properties parsing splits each "Name: value" manifest line at the colon.
                p.load( in );
            } finally {
                in.close( );
            }
            jar.close( );

            return p;
        } finally {
            jar.close( );
        }
    }

    //
    // private methods
    //

    /**
     * Replaces each substring of this string that matches the literal oldSting with the specified character.
     * @param string to replace substring in
     * @param oldString to replace all matching substrings
     * @param newChar to replace old string with
     */
    private static String replaceAll (final String string, final String oldString, final char newChar) {
        // Matches are literal, non-overlapping and scanned left to right. oldString must be
        // non-empty, since an empty match never advances posStart.
        int posStart = 0;
        final int oldLen = oldString.length();
        final StringBuffer buf = new StringBuffer(string.length());
        int posEnd;
        while ((posEnd = string.indexOf(oldString, posStart)) != -1) {
            buf.append(string.substring(posStart, posEnd));
            buf.append(newChar);
            posStart = posEnd + oldLen;
        }
        buf.append(string.substring(posStart));
        return buf.toString();
    }
}
