package palio.modules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.Cookie;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.pelements.PSession;

import java.util.Base64;

/**
 * Is a class of Palio module that defines methods for producing WWW documents.
 * <p>
 * The module is registered under the name <code>page</code>.
 * </p>
 */
public final class Page extends Module implements Constants{
    
    private static final String VERSION = "1.1.0";
    
    static {
        // Runs once when the class is loaded, so the module is available under the name page from
        // then on.
        ModuleManager.registerModule("page",Page.class,2);
    }
    
    /**
     * Returns current version of this module.
     * <p>Some of Palio modules are kept outside of <code>Palio.jar</code> file.
     * <code>version</code> method should be overridden to return current
     * version.
     * @return current module version
     */
    public String getVersion() {
        return VERSION;
    }
    
    /**
     * Constructs a new Module loaded to executes PalioCodes in given Palio Instance.
     * @param instance instance in which PalioCodes will be executed
     */
    public Page(final Instance instance) {
        super(instance);
    }

    
    
   static void _hostURL(StringBuilder buf,Current current,final int secure,final String host) {
        // A scheme and host are written only when an explicit host is given or secure is non-zero.
        // Otherwise the result is the bare request URI, a relative URL.
        if ((host!=null) || (secure!=0))
            {
                // secure -1 forces http and 1 forces https. Any other non-zero value keeps the
                // protocol of the current request.
                switch(secure)
                    {
                    case -1:
                        {
                            buf.append("http");
                            break;
                        }
                    case 1:
                        {
                            buf.append("https");
                            break;
                        }
                    default:
                        {
                            buf.append(current.getQueryProtocol());
                            break;
                        }
                    }
                buf.append("://");

                if (host!=null)
                    buf.append(host);
                else
                    buf.append(current.getQueryHost());

            }

            // A null query URI becomes empty, so buf can end up empty when no scheme or host was
            // written.
            buf.append(current.getQueryURI()==null?"":current.getQueryURI());
    }



    public static void _hostURL(StringBuilder buf,
                                   String queryProtocol,String queryHost,String queryURI,
                                   final int secure,final String host) {
        // Same rules as the Current-based overload, but the protocol, host and URI are passed in
        // explicitly instead of read from the request.
        if ((host!=null) || (secure!=0))
            {
                switch(secure)
                    {
                    case -1:
                        {
                            buf.append("http");
                            break;
                        }
                    case 1:
                        {
                            buf.append("https");
                            break;
                        }
                    default:
                        {
                            // Reached for any secure value other than -1 and 1, including 0 when
                            // only the host forced the absolute form. This is how _pageURL injects
                            // a caller-chosen protocol.
                            buf.append(queryProtocol);
                            break;
                        }
                    }
                buf.append("://");

                if (host!=null)
                    buf.append(host);
                else
                    buf.append(queryHost);

            }

            buf.append(queryURI==null?"":queryURI);
    }



    /**
     * Builds the address of a script endpoint for a named file on the media host, with session id
     * and key appended when a session exists.
     */
    static String _jsURL(Object fileName) {
        Current current=Instance.getCurrent();
        Instance instance=current.getInstance();

        // Only html and scheduler client types get an address. Every other client type receives
        // null, and the same gate is repeated in every URL builder here.
        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
            return null;

        final StringBuilder buf=new StringBuilder(640);
        int offset;

        _hostURL(buf,current,instance.mediaSecure(),
                 instance.mediaHost());

        // Drops the last three characters of what _hostURL appended, so the script endpoint
        // replaces the tail of the request URI. This needs at least three characters in buf, or
        // delete gets a negative start and throws. That happens when host is null, secure is 0 and
        // the query URI is null or shorter than three characters.
        offset=buf.length();
        buf.delete(offset-3,offset);
        buf.append("script?");
        // Moves offset to just after the '?'. Before the delete, length is offset. Minus 3, plus
        // "script?" (7), gives offset+4. With a 20-character prefix, the query string starts at
        // index 24.
        offset+=4;
        buf.append("_Instance=").append(instance.getName());
        buf.append("&_fileName=").append(fileName);

        PSession session=current.getSession();
        if (session!=null)
            {
                buf.append("&_SessionID=").append(session.getID());
                buf.append("&_SessionKey=").append(session.getKey());
            }

        Utils.HTTPaddCheckSum(instance,buf,offset);

        return buf.toString();
    }



    /**
     * Builds the address of a buffered file on the run host. With forceAbsoluteURL the request
     * host replaces the run host, so the URL is absolute whenever the request host is known.
     */
    public static String bufURL(final String rowID,final boolean forceAbsoluteURL) {
        final Current current=Instance.getCurrent();
        final Instance instance=current.getInstance();

        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
            return null;

        String host=instance.runHost();

        if (forceAbsoluteURL)
            host=current.getQueryHost();

        final StringBuilder buf=new StringBuilder(640);
        int offset;
        
        _hostURL(buf,current,instance.runSecure(),
                 host);

        offset=buf.length();
        // Drops the last three characters of the host URL so that "imgbuff?" replaces them. It
        // needs at least three characters in buf, as in _jsURL.
        buf.delete(offset-3,offset);
        buf.append("imgbuff?");
        // "imgbuff?" is 8 characters, so the query string starts at offset-3+8 = offset+5. This
        // must change with the literal, or HTTPaddCheckSum gets the wrong start index.
        offset+=5;
        buf.append("_Instance=").append(instance.getName());
        buf.append("&_RowID=").append(rowID);
        
        PSession session=current.getSession();
        if (session!=null)
            {
                buf.append("&_SessionID=").append(session.getID());
                buf.append("&_SessionKey=").append(session.getKey());
            }

        Utils.HTTPaddCheckSum(instance,buf,offset);

        return buf.toString();
    }



    /**
     * Unlike the other builders, this one tolerates a missing Current or Instance and returns
     * null, so it can be called outside a request.
     */
    private static String _resourceURL(final String fileName,final String mimeType) {
        final Current current=Instance.getCurrent();
        if (current==null)
            return null;

        final Instance instance=current.getInstance();
        if (instance==null)
            return null;

        final StringBuilder buf=new StringBuilder(640);
        int offset;

        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
            return null;

        _hostURL(buf,current,instance.mediaSecure(),
                 instance.mediaHost());

        offset=buf.length();
        buf.delete(offset-3,offset);
        buf.append("resource?");
        // "resource?" is 9 characters, so the query string starts at offset-3+9 = offset+6.
        offset+=6;
        buf.append("_Instance=").append(instance.getName());
        buf.append("&_fileName=").append(fileName);
        // _mimeType is appended only when given.
        if (mimeType!=null)
            buf.append("&_mimeType=").append(mimeType);

        PSession session=current.getSession();
        if (session!=null)
            {
                buf.append("&_SessionID=").append(session.getID());
                buf.append("&_SessionKey=").append(session.getKey());
            }

        Utils.HTTPaddCheckSum(instance,buf,offset);

        return buf.toString();
    }



    /**
     * Common builder for page addresses. Every optional part (action, session, login id, rowID,
     * extra parameters) is appended only when non-null, in a fixed order. The additional
     * parameters are appended verbatim, so they must start with '&'.
     */
    static String _pageURL(final Object ID,final Object rowID,final String action,final PSession session,
                                final Object loginPageID,final String additionalParams,
                                final String protocol) {
        final Current current=Instance.getCurrent();
        final Instance instance=current.getInstance();

        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
            return null;

        final StringBuilder buf=new StringBuilder(640);
        int offset;

        // When a protocol is given, secure is forced to 0 so that _hostURL falls into its default
        // branch and writes this protocol. The host is the instance run host, or else the request
        // host. If both are null, the result is a relative URL without the protocol.
        if (protocol!=null)
            _hostURL(buf,protocol,current.getQueryHost(),current.getQueryURI(),0,
                     instance.runHost()!=null?instance.runHost():current.getQueryHost());
        else
        _hostURL(buf,current,instance.runSecure(),
                 instance.runHost());

        // Unlike the other builders, nothing is stripped here. The query string follows the full
        // request URI, so offset is simply the length after the '?'.
        buf.append('?');

        offset=buf.length();

        buf.append("_Instance=").append(instance.getName());
        buf.append("&_PageID=").append(ID);
        if (action!=null)
            buf.append("&_Action=").append(action);
        if (session!=null)
            {
                buf.append("&_SessionID=").append(session.getID());
                buf.append("&_SessionKey=").append(session.getKey());
            }
        if (loginPageID!=null)
            buf.append("&_LoginID=").append(loginPageID);
        if (rowID!=null)
            buf.append("&_RowID=").append(rowID);
        if (additionalParams!=null)
            buf.append(additionalParams);

        Utils.HTTPaddCheckSum(instance,buf,offset);

        return buf.toString();
    }



    /**
     * Builds a media address with the given option. The connector is appended only when non-null,
     * and _ID is always present, even when ID is null.
     */
    static String _mediaURL(final String connector,final String option,final Object ID) {
        final Current current=Instance.getCurrent();
        final Instance instance=current.getInstance();

        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
            return null;

        final StringBuilder buf=new StringBuilder(640);
        int offset;

        _hostURL(buf,current,instance.mediaSecure(),
                 instance.mediaHost());

        offset=buf.length();
        buf.delete(offset-3,offset);
        buf.append("media?");
        // "media?" is 6 characters, so the query string starts at offset-3+6 = offset+3.
        offset+=3;
        buf.append("_Instance=");
        buf.append(instance.getName());
        buf.append("&_Option=");
        buf.append(option);
        if (connector!=null)
            {
                buf.append("&_Connector=");
                buf.append(connector);
            }
        buf.append("&_ID=");
        buf.append(ID);

        Utils.HTTPaddCheckSum(instance,buf,offset);

        return buf.toString();
    }



    /**
     * Returns web address of <code>Palio temporary file</code>.
     * @param rowID row_id of a file in the buffer
     * @return web address of a file in the buffer
     */
    public static String bufURL(Object rowID) {
        Current current=Instance.getCurrent();
        Instance instance=current.getInstance();

        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
            return null;

        final StringBuilder buf=new StringBuilder(640);
        int offset;
        
        _hostURL(buf,current,instance.runSecure(),
                 instance.runHost());

        offset=buf.length();
        buf.delete(offset-3,offset);
        buf.append("imgbuff?");
        // Same arithmetic as the other bufURL: offset-3 plus the 8 characters of "imgbuff?" is
        // offset+5.
        offset+=5;
        buf.append("_Instance=").append(instance.getName());
        buf.append("&_RowID=").append(rowID);
        
        PSession session=current.getSession();
        if (session!=null)
            {
                buf.append("&_SessionID=").append(session.getID());
                buf.append("&_SessionKey=").append(session.getKey());
            }

        Utils.HTTPaddCheckSum(instance,buf,offset);

        return buf.toString();
    }
    
    
    
    /**
     * Returns web address of multimedia file (original).
     *
     * @param connector     connector (may be null)
     * @param tableName     table name
     * @param colID         column contains ID
     * @param colFileName   column contains file name
     * @param colMimeType   column contains MIME type
     * @param colLastUpdated column contains last update time
     * @param colSize       column contains file size
     * @param colContent    column contains content
     * @param ID            file identification number
     * @return web address of an image
     */
    public static String mediaURL(String connector,String tableName,String colID,
            String colFileName,String colMimeType,
            String colLastUpdated,String colSize,String colContent,
            Object ID) {
        final Current current = Instance.getCurrent();
        final Instance instance=current.getInstance();
        
        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
            return null;
        
        final StringBuilder buf=new StringBuilder(640);
        int offset;
        
        _hostURL(buf,current,instance.mediaSecure(),
                 instance.mediaHost());
        
        offset=buf.length();
        buf.delete(offset-3,offset);
        buf.append("media?");
        // Same arithmetic as in _mediaURL: offset-3 plus the 6 characters of "media?" is offset+3,
        // the index just after '?'.
        offset+=3;
        buf.append("_Instance=");
        buf.append(instance.getName());
        buf.append("&_Option=Other");
        if (connector!=null)
            {
                buf.append("&_Connector=");
                buf.append(connector);
            }
        buf.append("&_tableName=").append(tableName);
        buf.append("&_colID=").append(colID);

        if (colFileName!=null)
            buf.append("&_colFileName=").append(colFileName);

        if (colMimeType!=null)
            buf.append("&_colMimeType=").append(colMimeType);

        if (colLastUpdated!=null)
            buf.append("&_colLastUpdated=").append(colLastUpdated);

        if (colSize!=null)
            buf.append("&_colSize=").append(colSize);

        buf.append("&_colContent=").append(colContent);

        buf.append("&_ID=");
        buf.append(ID);
        
        Utils.HTTPaddCheckSum(instance,buf,offset);
        
        return buf.toString();
    }
    
    
    
    /**
     * Returns web address of multimedia file (modified).
     * 
     * @param connector     connector (may be null)
     * @param tableName     table name
     * @param colID         column contains ID
     * @param colFileName   column contains file name
     * @param colMimeType   column contains MIME type
     * @param colLastUpdated column contains last update time
     * @param colSize       column contains file size
     * @param colContent    column contains content
     * @param ID            file identification number
     * @param width         width of an resultant image, mandatory
     * @param height        height of an resultant image, mandatory
     * @param quality       quality of an image (0-100), optional, default=100
     * @param interpolationType interpolation type, optional
     *                          <code>
     *                              1 - nearest neighbor
     *                              2 - bilinear (default)
     *                              3 - bicubic
     *                          </code>
     * @return web address of an image
     */
    public static String mediaURL(String connector,String tableName,String colID,
                    String colFileName,String colMimeType,
                    String colLastUpdated,String colSize,String colContent,
                    Object ID,Long width,Long height,Long quality,Long interpolationType) {
        final Current current = Instance.getCurrent();
        final Instance instance=current.getInstance();
        
        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
            return null;
        
        final StringBuilder buf=new StringBuilder(640);
        int offset;
        
        _hostURL(buf,current,instance.mediaSecure(),
                 instance.mediaHost());
        
        offset=buf.length();
        buf.delete(offset-3,offset);
        buf.append("media?");
        // Same arithmetic as in _mediaURL: offset-3 plus the 6 characters of "media?" is offset+3.
        offset+=3;
        buf.append("_Instance=");
        buf.append(instance.getName());
        buf.append("&_Option=Thumbnail");
        if (connector!=null)
            {
                buf.append("&_Connector=");
                buf.append(connector);
            }
        buf.append("&_tableName=").append(tableName);
        buf.append("&_colID=").append(colID);

        if (colFileName!=null)
            buf.append("&_colFileName=").append(colFileName);

        if (colMimeType!=null)
            buf.append("&_colMimeType=").append(colMimeType);

        if (colLastUpdated!=null)
            buf.append("&_colLastUpdated=").append(colLastUpdated);

        if (colSize!=null)
            buf.append("&_colSize=").append(colSize);

        buf.append("&_colContent=").append(colContent);

        buf.append("&_ID=");
        buf.append(ID);
        
        // The width and height checks come after most of the URL is built. On a throw, buf is
        // discarded, so nothing partial is returned.
        if (width==null)
            throw new IllegalArgumentException("width");
            
        buf.append("&_width=").append(width);

        if (height==null)
            throw new IllegalArgumentException("height");
        
        buf.append("&_height=").append(height);
        
        // A missing quality defaults to 100 and a missing interpolation type to 2. intValue
        // truncates Long values outside the int range.
        buf.append("&_quality=").append(quality==null?100:quality.intValue());
        
        buf.append("&_interpolationType=").append(interpolationType==null?2:interpolationType.intValue());
        
        Utils.HTTPaddCheckSum(instance,buf,offset);
        
        return buf.toString();
    }
    
    
    
    /**
     * Returns web address of multimedia file (modified).<p>
     * Calls <code>mediaURL(null,"p_media","id","file_name",null,"last_updated","doc_size","content",ID,width,height,quality,interpolationType)</code>
     * @param ID    file identification number
     * @param width width of an resultant image, mandatory
     * @param height height of an resultant image, mandatory
     * @param quality quality of an image (0-100), optional, default=100
     * @param interpolationType interpolation type, optional
     *                          <code>
     *                              1 - nearest neighbor
     *                              2 - bilinear (default)
     *                              3 - bicubic
     *                          </code>
     * @return web address of an image
     */
    public static String mediaURL(Object ID,Long width,Long height,Long quality,Long interpolationType) {
        // Fixed column set for the p_media table. The MIME type column is null, so _colMimeType is
        // omitted from the URL.
        return mediaURL(null,"p_media","id","file_name",null,
                    "last_updated","doc_size","content",ID,width,height,quality,interpolationType);
    }
    
    
    
    /**
     * Returns web address of multimedia file.
     * @param ID    file identification number
     * @return web address of an image
     */
    public static String mediaURL(Object ID) {
        // Uses option "Palio" with no connector and no table or column parameters.
        return _mediaURL(null,"Palio",ID);
    }
    
    
    
    /**
     * Returns web address of JavaScript file created
     * with <i>Palio Script</i> template.
     * @param fileName name of a file
     * @return web address of a file passed as parameter
     */
    public static String jsURL(Object fileName) {
        return _jsURL(fileName);
    }


    /**
    * Returns web address of resource (file) defined in some template (in Palio Editor).
    * @param fileName name of a file
    * @return web address of a file passed as parameter
    */
    public static String resourceURL(String fileName) {
        return _resourceURL(fileName,null);
    }


    /**
    * Returns web address of resource (file) defined in some template (in Palio Editor).
    * @param fileName name of a file
    * @param mimeType MIME Type of returned resource
    * @return web address of a file passed as parameter
    */
    public static String resourceURL(String fileName,String mimeType) {
        return _resourceURL(fileName,mimeType);
    }



    public static String jPalioLogo() {
        return _resourceURL("smedia/logo127x22.gif","image/gif");
    }


    
    /**
     * Returns web address of jPalio logo.
     * @param version into which logo file version is requested
     * @return logo file's URL
     */
    public static String jPalioLogo(Long version) 
    {
        // A null version means 1. Any version other than 1, 2 or 3 yields null rather than a
        // default logo.
        int v=(version!=null?version.intValue():1);
        
        switch (v) 
            {
            case 1:
                return _resourceURL("smedia/logo127x22.gif","image/gif");
            case 2:
                return _resourceURL("smedia/logo63x22.gif","image/gif");
            case 3:
                return _resourceURL("smedia/logo16x16.gif","image/gif");
            default:
                return null;
            }
    }
    
    
    
    /**
     * Returns web address of page designated by combination ID, rowID.
     * @param protocol requested protocol; the address uses the protocol settings of the instance
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @param rowID 'record number' of row in file p_doc_text
     * @param additionalParams page's parameters set
     *     (params set should look like &nbsp;&amp;pram=val.&nbsp;)
     * @param includeSessionInfo should URL contains session information
     * @return web address of page designated by combination ID, rowID
     */
    public static String pageURL(String protocol,Object ID,Object rowID,
                                 String additionalParams,Boolean includeSessionInfo) {
        // includeSessionInfo is unboxed, so it must not be null. When false, both the session and
        // _LoginID are left out.
        return _pageURL(
            ID,rowID,null,
            includeSessionInfo.booleanValue()?Instance.getCurrent().getSession():null,
            includeSessionInfo.booleanValue()?Palio.getParam("_LoginID"):null,
            additionalParams, protocol);
    }



    /**
     * Returns web address of page designated by combination ID, rowID.
     * @param protocol requested protocol; the address uses the protocol settings of the instance
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @param rowID 'record number' of row in file p_doc_text
     * @param additionalParams page's parameters set
     *     (params set should look like &nbsp;&amp;pram=val.&nbsp;)
     * @return web address of page designated by combination ID, rowID
     */
    public static String pageURL(String protocol,Object ID,Object rowID,
                                 String additionalParams) {
        return _pageURL(
            ID,rowID,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),
            additionalParams, protocol);
    }



    /**
     * Returns web address of page designated by combination ID.
     * @param protocol requested protocol; the address uses the protocol settings of the instance
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @param additionalParams page's parameters set
     *     (params set should look like &nbsp;&amp;param=val.&nbsp;)
     * @return web address of page designated by combination ID, rowID
     */
    public static String pageURL(String protocol,Object ID,
                                 String additionalParams) {
        return _pageURL(ID,null,null,
                        Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),
                        additionalParams, protocol);
    }



    /**
     * Returns web address of page designated by combination ID, rowID.
     * @param protocol requested protocol; the address uses the protocol settings of the instance
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @param rowID 'record number' of row in file p_doc_text
     * @return web address of page designated by combination ID, rowID
     */
    public static String pageURL(String protocol,Object ID,Object rowID) {
        return _pageURL(ID,rowID,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null,protocol);
    }



    /**
     * Returns web address of page designated by combination ID, rowID.
     * @param protocol requested protocol; the address uses the protocol settings of the instance
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @return web address of page designated by combination ID, rowID
     */
    public static String pageURL(String protocol,Object ID) {
        return _pageURL(ID,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null,protocol);
    }



    /**
     * Returns web address of page currently processed page
     * (using record no. rowID).
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @param rowID 'record number' of row in file p_doc_text.
     *     If is set to null then rowID is absent.
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;).
     *     If is set to null then is absent.
     * @param includeSessionInfo should URL contains session information
     * @return web address of page currently processed page
     *     (using record no. rowID)
     */
    public static String pageURL(Object ID,Object rowID,String additionalParams,Boolean includeSessionInfo) {
        // includeSessionInfo must not be null because it is unboxed. When false, the URL carries
        // no session id, key or login id.
        return _pageURL(
            ID,rowID,null,
            includeSessionInfo.booleanValue()?Instance.getCurrent().getSession():null,
            includeSessionInfo.booleanValue()?Palio.getParam("_LoginID"):null,
            additionalParams,null);
    }



    /**
     * Returns web address of page currently processed page
     * (using record no. rowID).
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @param rowID 'record number' of row in file p_doc_text.
     *     If is set to null then rowID is absent.
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;).
     *     If is set to null then is absent.
     * @return web address of page currently processed page
     *     (using record no. rowID)
     */
    public static String pageURL(Object ID,Object rowID,String additionalParams) {
        return _pageURL(ID,rowID,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),additionalParams,null);
    }



    /**
     * Returns web address of page currently processed page
     * (using additional parameters).
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;).
     *     If is set to null then is absent.
     * @return web address of page currently processed page
     *     (using additional parameters)
     */
    public static String pageURL(Object ID,String additionalParams) {
        return _pageURL(ID,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),additionalParams,null);
    }



    /**
     * Returns web address of page designated by combination ID, rowID.
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @param rowID 'record number' of row in file p_doc_text.
     *     If is set to null then rowID is absent.
     * @return web address of page designated by combination ID, rowID.
     */
    public static String pageURL(Object ID,Object rowID) {
        return _pageURL(ID,rowID,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null,null);
    }



    /**
     * Returns web address of page currently processed.
     * @return web address of page currently processed
     */
    public static String pageURL() {
        // Address of the page now being processed, with the current session and _LoginID but no
        // rowID or extra parameters.
        return _pageURL(Instance.getCurrent().getPageID(),
                        null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null,null);
    }



    /**
     * Returns web address of page designated by ID.
     * @param ID page's ID (or <b>name</b> of Page, Script, Transformer)
     * @return web address of page designated by ID
     */
    public static String pageURL(Object ID) {
        return _pageURL(ID,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null,null);
    }



    /**
     * Redirects page to some web address.
     * The given code is executed inside the body of the redirecting page.
     * @param URL web address to which page has to be redirected
     * @param title redirecting page's title
     * @param code compiled object which should be included
     *     in the pre-redirect page source code
     * @throws PalioException when errors occurs
     */
    public static void redirectObject(final String URL,final String title,
                                      final PalioCode code) throws PalioException {
        // Writes a complete HTML page whose meta refresh with delay 0 sends the browser to URL.
        // The head is written before code runs, so it always precedes any output of code.
        final PrintWriter out=Instance.getCurrent().getWriter();

        out.print("<html><head>");

        if (title!=null)
            {
                out.print("<title>");
                out.print(title);
                out.print("</title>");
            }

        out.print("<meta http-equiv=\"refresh\" content=\"0; url=");
        out.print(URL);
        out.print("\"/></head>");

        // The body is emitted only when there is code. The compiled code runs between the body
        // tags, so anything it prints lands inside the body.
        if (code!=null)
            {
                out.print("<body>");
                PalioCompiler.execute(code.code);
                out.print("</body>");
            }

        out.print("</html>");
    }



    /**
     * Redirects page to some web address.
     * @param URL web address to which page has to be redirected
     * @param title redirecting page's title
     * @throws PalioException when errors occurs
     */
    public static void redirectObject(final String URL,final String title)
    throws PalioException {
        redirectObject(URL,title,null);
    }



    /**
     * Redirects page to some web address.
     * @param URL web address to which page has to be redirected
     * @throws PalioException when errors occurs
     */
    public static void redirectObject(final String URL) throws PalioException {
        redirectObject(URL,null,null);
    }



    /**
     * Redirects page to some web address.
     * The given code is executed inside the body of the redirecting page.
     * @param URL web address to which page has to be redirected
     * @param title redirecting page's title
     * @param code compiled object which should be included
     *     in the pre-redirect page source code
     * @throws PalioException when errors occurs
     */
    public static void redirect(final String URL,final String title,final PalioCode code) throws PalioException {
        redirectObject(URL,title,code);
    }



    /**
     * Redirects page to some web address.
     * @param URL web address to which page has to be redirected
     * @param title redirecting page's title
     * @throws PalioException when errors occurs
     */
    public static void redirect(final String URL,final String title) throws PalioException {
        redirectObject(URL,title,null);
    }



    /**
     * Redirects page to some web address.
     * @param URL web address to which page has to be redirected
     * @throws PalioException when errors occurs
     */
    public static void redirect(final String URL) throws PalioException {
        redirectObject(URL,null,null);
    }



    /**
      * Flushes page buffer.<p>
      * After this, buffer is immediately sent.<p>
      * <font color="#ff0000"><b>Warning:</b></font> use it carefully.
     * @throws IOException when input/output error occurs
      */
    public static void flush() throws IOException{
        // The writer takes precedence. The raw output stream is flushed only when no writer is
        // present, and neither is flushed when both are null.
        final Current current=Instance.getCurrent();
        final PrintWriter writer=current.getWriter();
        if (writer!=null)
            {
                writer.flush();
            }
        else
            {
                final OutputStream ostream=current.getOutputStream();
                if (ostream!=null)
                    ostream.flush();
            }
    }



    public static String getHeader(final String name) {
        return Instance.getCurrent().getRequest().getHeader(name);
    }



    public static Enumeration getHeaders(final String name) {
        return Instance.getCurrent().getRequest().getHeaders(name);
    }



    public static void setHeader(final String name,final String value) {
        Instance.getCurrent().getResponse().setHeader(name,value);
    }



    public static void setDateHeader(final String name,final Date value) {
        // value must not be null; it is converted to epoch milliseconds.
        Instance.getCurrent().getResponse().setDateHeader(name,value.getTime());
    }



    public static void setLongHeader(final String name,final Long value) {
        // intValue narrows the Long, so values outside the int range wrap around.
        Instance.getCurrent().getResponse().setIntHeader(name,value.intValue());
    }



    public static void addHeader(final String name,final String value) {
        Instance.getCurrent().getResponse().addHeader(name,value);
    }



    public static void addDateHeader(final String name,final Date value) {
        Instance.getCurrent().getResponse().addDateHeader(name,value.getTime());
    }



    public static void addLongHeader(final String name,final Long value) {
        // intValue narrows the Long, so values outside the int range wrap around.
        Instance.getCurrent().getResponse().addIntHeader(name,value.intValue());
    }



    /**
     * Returns login URL.
     * After entering data and login, same session will be redirected to
     * <code>pageID</code>.
     * @param pageID page's ID or code
     * @param rowID 'record number' of row in file p_doc_text
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;)
     * @return login URL
     * @throws PalioException when errors occurs
     */
    public static String login(Object pageID,Object rowID,String additionalParams)
    throws PalioException {
        // login passes the current page id as _LoginID, so that page is carried in the login URL.
        return _login(pageID,rowID,"Login",Instance.getCurrent().getPageID(),additionalParams,null);
    }



    /**
      * @see #login(Object,Object,String)
     * @param pageID pageID
     * @param additionalParams additionalParams
     * @return login address
     * @throws PalioException when errors occur                                                            
     */
    public static String login(Object pageID,String additionalParams)
    throws PalioException {
        return _login(pageID,null,"Login",Instance.getCurrent().getPageID(),additionalParams,null);
    }



    /**
      * @see #login(Object,Object,String)
     * @param pageID pageID
     * @param rowID rowID
     * @return login address
     * @throws PalioException when errors occur                                                           
     */
    public static String login(Object pageID,Object rowID) throws PalioException {
        return _login(pageID,rowID,"Login",Instance.getCurrent().getPageID(),null,null);
    }



    /**
      * @see #login(Object,Object,String)
     * @param pageID pageID
     * @return login address
     * @throws PalioException when errors occur 
     */
    public static String login(Object pageID) throws PalioException {
        return _login(pageID,null,"Login",Instance.getCurrent().getPageID(),null,null);
    }



    private static String _login(Object ID,Object rowID,String action,Object loginPageID,String additionalParams,String protocol)
    throws PalioException {
        // Numbers and strings that parse as a long are used directly as page ids. Anything else is
        // resolved as a page code through the instance's code cache. A null ID throws on toString.
        if (ID instanceof Number)
            {
                return _pageURL(ID,rowID,action,Instance.getCurrent().getSession(),loginPageID,additionalParams,protocol);
            }
        else
            {
                // a non-numeric ID is treated as a page code
                try
                    {
                        // Parsed only to test that it is numeric; the parsed value is discarded
                        // and the original ID is passed on.
                        Long.parseLong(ID.toString());
                        return _pageURL(ID,rowID,action,Instance.getCurrent().getSession(),loginPageID,additionalParams,protocol);
                    }
                catch (NumberFormatException e)
                    {
                        return _pageURL(
                            Instance.getCurrent().getInstance().getElementByCodeCache().getPage(ID.toString()),
                            rowID,action,Instance.getCurrent().getSession(),loginPageID,additionalParams,protocol);
                    }
            }
    }



    /**
     * Returns logout URL pointing at <code>pageID</code>.
     * @param pageID page's ID or code
     * @param rowID 'record number' of row in file p_doc_text
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;)
     * @return logout URL
     * @throws PalioException when errors occur
     */
    public static String logout(Object pageID,Object rowID,String additionalParams)
    throws PalioException {
        // logout passes no login page id, so _LoginID is never added to logout URLs built here.
        return _login(pageID,rowID,"Logout",null,additionalParams,null);
    }



    /**
      * @see #logout(Object,Object,String)
     * @param pageID pageID
     * @param additionalParams additionalParams
     * @return logout address
     * @throws PalioException when errors occur                                                            
     */
    public static String logout(Object pageID,String additionalParams)
    throws PalioException {
        return _login(pageID,null,"Logout",null,additionalParams,null);
    }



    /**
      * @see #logout(Object,Object,String)
     * @param pageID pageID
     * @param rowID rowID
     * @return logout address
     * @throws PalioException when errors occur                                                           
     */
    public static String logout(Object pageID,Object rowID) throws PalioException {
        return _login(pageID,rowID,"Logout",null,null,null);
    }



    /**
      * @see #logout(Object,Object,String)
     * @param pageID pageID
     * @return logout address
     * @throws PalioException when errors occur 
     */
    public static String logout(Object pageID) throws PalioException {
        return _login(pageID,null,"Logout",null,null,null);
    }



    public static String logout() {
        // The first _LoginID value becomes the page id. It is cast to String and parsed as a Long,
        // so a non-numeric value throws. When the parameter is absent, the page id is null and
        // "&_PageID=null" is written.
        Object[] param=Instance.getCurrent().getParam("_LoginID");
        return _pageURL(param!=null?new Long((String)param[0]):null,null,"Logout",Instance.getCurrent().getSession(),
                        null,null,null);
    }



    /**
    * Writes binary data to response. Remember that this binary data will be
    * written <em>instead</em> of any other output from page.
    * @param data binary data to be written to response
    * @throws IOException when writing error occurs
    */
    public static void writeBinary(final byte[] data) throws IOException {
        // A null array is ignored and nothing is written.
        if (data==null)
            return;

        Instance.getCurrent().getOutputStream().write(data);
    }



    /**
    * Writes binary data from input stream to response. Remember that this binary
    * data will be written <em>instead</em> of any other output from page.
    * @param data binary data to be written to response
    * @throws IOException when writing error occurs
    */
    public static void writeBinary(final InputStream data) throws IOException {
        // A null stream is ignored. The stream is read to its end but not closed, so the caller
        // still owns it.
        if (data==null)
            return;

        final OutputStream out=Instance.getCurrent().getOutputStream();
        final byte[] buf = new byte[1024*10];
        int result;

        // Copies in 10 KB chunks until read returns -1. Each write uses only the bytes actually
        // read.
        while ((result=data.read(buf)) != -1) {
            out.write(buf, 0, result);
        }
    }



    /**
    * Indicates whether this request is of a <i>file upload</i> type.
    * @return <code>true</code> if this request is a <i>file upload</i>,
    *     <code>false</code> otherwise
    */
    public static Boolean isUploadRequest() {
        // True only for multipart request content as recognized by ServletFileUpload.
        return Boolean.valueOf(ServletFileUpload.isMultipartContent(Instance.getCurrent().getRequest()));
    }

    
    
    /**
     * Returns url content.
     * @param url url
     * @return url content
     * @throws palio.PalioException when something goes wrong
     */    
    public static String urlContent(String url) throws PalioException {
        return urlContent(url,null,null,null );
    }
    
    
    
    /**
     * Returns url content.
     * @param url url
     * @param charset charset
     * @return url content
     * @throws palio.PalioException when something goes wrong
     */    
    public static String urlContent(String url, String charset) throws PalioException {
        return urlContent(url,null,null, charset );
    }

    
    
    /**
     * Returns url content.
     * @param url url
     * @param user user
     * @param password password
     * @param charset charset
     * @return url content
     * @throws palio.PalioException when something goes wrong
     */    
    public static String urlContent(String url,String user,String password, String charset) throws PalioException 
    {
        // Reads the whole response into memory before returning.
        StringBuffer content=new StringBuffer();
        BufferedReader in=null;
        
        try
            {
                URL _url=new URL(url);
                URLConnection urlConnection=_url.openConnection();
                
                /* Basic authentication support */
                
                if (user!=null && !"".equals(user))
                    {
                        String authorizationString=user+":"+password;
                        String encoding = Base64.getEncoder().encodeToString(authorizationString.getBytes());
                        urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
                    }
                
                // Without an explicit charset, the body is decoded as ISO-8859-2.
                in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset==null?"ISO-8859-2":charset));
                char[] buffer=new char[4096];
                int length;
                
                while ((length=in.read(buffer))!=-1)
                    content.append(buffer,0,length);
            }
        catch (IOException ex)
            {
                // Any I/O failure, including a malformed URL, reaches the caller wrapped in a
                // PalioException.
                throw new PalioException(ex);
            }
        finally
            {
                // Close failures are swallowed so they cannot replace the result or an exception
                // already being thrown.
                try
                    {
                        if (in!=null)
                            in.close();
                    }
                catch (IOException ex) {}
            }
        return content.toString();
    }
    
    
    
    /**
     * Returns url content.
     * @param url url
     * @param user user
     * @param password password
     * @return url content
     * @throws palio.PalioException when something goes wrong
     */
    public static String urlContent(String url,String user,String password) throws PalioException {
        return urlContent(url,user, password,null);
    }
    
    

    public Boolean isProtected(Long pageId) throws PalioException
    {
        Object[] row=instance.getDataConnector().readLine("select is_protected from p_pages where id = ?", new Object[] { pageId });
        // Only the exact value "Y" counts as protected. Anything else, including null, gives
        // FALSE.
        return "Y".equals(row[0])?Boolean.TRUE:Boolean.FALSE;
    }

    
    
    /**
     * Redirects browser to another url by sending a redirect response.
     * @param URL     url used for redirection
     * @exception IOException I/O exception
     */
    public static void redirectHeader(String URL) throws IOException {
        Instance.getCurrent().getResponse().sendRedirect(URL);
    }


    
    public static void addCookie(String name,String value) {
        Instance.getCurrent().getResponse().addCookie(new Cookie(name,value));
    }
    
    
    
    /**
     * Returns all cookies of current request.
     * @return all cookies of current request, or null if there are none
     */
    public static HashMap getCookies() {
        Cookie[] _cookies=Instance.getCurrent().getRequest().getCookies();
        // Returns null, not an empty map, when the request has no cookies. Callers such as
        // getCookie must check for it.
        if (_cookies==null || _cookies.length==0)
            return null;
        
        HashMap cookies=new HashMap(_cookies.length);
        
        // When two cookies share a name, the one later in the array overwrites the earlier.
        for (int i=0;i<_cookies.length;i++)
            cookies.put(_cookies[i].getName(),_cookies[i].getValue());
        
        return cookies;
    }
   

    
    /**
     * Returns cookie (specified by name) of current request.
     * @param name name (identification) of a cookie
     * @return value of the cookie
     */
    public static String getCookie(String name) {
        // Returns null both when there are no cookies and when the named one is missing.
        HashMap cookies=getCookies();
        if (cookies!=null)
            return (String)cookies.get(name);
        else
            return null;
    }
    
    
    
    /**
     * Returns Web address of page designated by code.
     * @param code Page code
     * @param rowID 'record number' of row in file p_doc_text.
     *     If it is set to null then rowID is absent.
     * @param action action parameter, may be null
     * @param session session whose information is included, may be null
     * @param loginPageID login page ID, may be null
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;).
     *     If is set to null then is absent.
     * @return web address of a page designated by given code
     * @throws PalioException when errors occur
     */
    static String _url(String code,Object rowID,String action,PSession session,Object loginPageID,String additionalParams)
    throws PalioException {
        // The page is resolved by code through the instance's code cache. The address always uses
        // the instance's run protocol settings, because no protocol is passed.
        return _pageURL(
                Instance.getCurrent().getInstance().getElementByCodeCache().getPage(code),
                rowID,action,session,loginPageID,additionalParams,null);
    }
    
    
    
    /**
     * Returns Web address of page designated by code.
     * @param code Page code
     * @param rowID 'record number' of row in file p_doc_text.
     *     If is set to null then rowID is absent.
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;).
     *     If is set to null then is absent.
     * @param includeSessionInfo should URL contains session information
     * @return web address of a page designated by given code
     * @throws PalioException when errors occur
     */
    public static String url(String code,Object rowID,String additionalParams,Boolean includeSessionInfo)
    throws PalioException {
        // includeSessionInfo must not be null because it is unboxed. When false, no session or
        // _LoginID is added.
        return _url(code,
                rowID,null,
                includeSessionInfo.booleanValue()?Instance.getCurrent().getSession():null,
                includeSessionInfo.booleanValue()?Palio.getParam("_LoginID"):null,
                additionalParams);
    }
    
    
    
    /**
     * Returns Web address of page designated by code.
     * @param code Page code
     * @param rowID 'record number' of row in file p_doc_text.
     *     If is set to null then rowID is absent.
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;).
     *     If is set to null then is absent.
     * @return web address of a page designated by given code
     * @throws PalioException when errors occur
     */
    public static String url(String code,Object rowID,String additionalParams) throws PalioException {
        return _url(code,rowID,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),additionalParams);
    }
    
    
    
    /**
     * Returns Web address of page designated by code.
     * @param code Page code
     * @param additionalParams page's parameters set
     *     (params set should look like &amp;pram=val&amp;).
     *     If is set to null then is absent.
     * @return web address of a page designated by given code
     * @throws PalioException when errors occur
     */
    public static String url(String code,String additionalParams) throws PalioException {
        return _url(code,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),additionalParams);
    }
    
    
    
    /**
     * Returns Web address of page designated by code.
     * @param code Page code
     * @param rowID 'record number' of row in file p_doc_text.
     *     If is set to null then rowID is absent.
     * @return web address of a page designated by given code
     * @throws PalioException when errors occur
     */
    public static String url(String code,Object rowID) throws PalioException {
        return _url(code,rowID,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null);
    }
    
    
    
    /**
     * Returns Web address of page designated by code.
     * @param code Page code
     * @return web address of a page designated by given code
     * @throws PalioException when errors occur
     */    
    public static String url(String code) throws PalioException {
        return _url(code,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null);
    }
}
