/*
 * Exposes an XQBridge over HTTP: a GET runs the query passed in the "exec" parameter and streams
 * its results as XML, and a POST inserts a document through a named mapping. During init, each
 * subdirectory of /WEB-INF/mappings that holds a .map file is registered under the subdirectory's
 * name, but only after the bridge has accepted that mapping. POST looks the mapping up by that
 * name, so init must have run first. Outcomes go back as redirects to info.jsp or error.jsp,
 * carrying the page to return to, or as an HTML page showing a stack trace.
 */
package org.privirio.servlet.bridge;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.privirio.bridge.Mapper;
import org.privirio.bridge.Mapping;
import org.privirio.bridge.XQBridge;
import org.privirio.serialize.XMLSerializer;
import org.privirio.servlet.util.FileExtensionFilter;
import org.privirio.servlet.util.PostDataParser;
import org.privirio.xml.xdbc.XMLConnection;
import org.privirio.xml.xdbc.XMLDBCException;
import org.privirio.xml.xdbc.XMLResultSet;
import org.privirio.xml.xdbc.XMLStatement;

public class XQBridgeServlet extends HttpServlet {
    private final static String JNDI_SOURCE = "java:comp/env/jdbc/TestDB";

    private XQBridge bridge;
    private SAXParserFactory factory;
    /**
     * Keys are subdirectory names under /WEB-INF/mappings and values are URL strings of a .map
     * file inside each one; init fills the map once and the request methods only read it.
     */
    private HashMap mappings; // id->mapping file url

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        // The bridge has to exist before loadMappingsFromFiles runs, because that method checks
        // each mapping file through it.
        bridge = new XQBridge("jndi:"+JNDI_SOURCE);
        mappings = loadMappingsFromFiles(
                config.getServletContext().getRealPath("/WEB-INF/mappings"));
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        PrintWriter out = response.getWriter();
        XMLConnection conn = null;

        try {
            String query = request.getParameter("exec");

            // The only GET command recognized is "exec"; any other request is redirected to the
            // error page, which shows the context path, servlet path and query string in bold.
            if (query != null) {
                conn = bridge.getXMLConnection();
                execQuery(conn, query, out);
            } else {
                reportError(response, 
                            "Unrecognized command: "+
                            "<B>"+request.getContextPath()+
                            request.getServletPath()+request.getQueryString()+
                            "</B>.",
                            "query.jsp");
            }
        } catch (XMLDBCException e) {
            reportException(response, e, "query.jsp");
        } finally {
            out.close();
            // Closing happens in finally so the connection is released on both success and
            // failure; a failure to close is swallowed so it cannot replace the real outcome.
            if (conn!=null) try {conn.close();} catch (XMLDBCException e1) {}
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        response.getWriter();
        String mapping = null;
        String file = null;

        // Multipart bodies go through PostDataParser, where "file" is the content of an uploaded
        // file part; in a url-encoded form the "file" parameter is the document text itself.
        if (request.getContentType().startsWith("multipart/form-data;")) {
            PostDataParser poster  = new PostDataParser(request);
            mapping = poster.getParameter("mapping");
            file = poster.getFileContent("file");
        } else if (request.getContentType().equals(
                        "application/x-www-form-urlencoded")) {
            mapping = request.getParameter("mapping");
            file = request.getParameter("file");
        } else {
            reportError(response, "Unknown content type: "+
                        request.getContentType(),
                        "insert.jsp");
            return;
        }

        if (mapping != null && file != null) {
            Mapping map = null;
            Mapper mapper = null;
            try {
                // The posted mapping name is resolved to the URL stored at init; a name that was
                // never registered yields null, which is passed on unchanged.
                String mapFile = (String)mappings.get(mapping);
                map = bridge.getMapping(mapFile);
                mapper = map.getMapper();
                mapper.setDocumentBase("file:/c:/");
                mapper.insertDocument(file);
                reportMessage(response, "Document inserted successfully.",
                              "insert.jsp");
            } catch (SAXException ex) {
                // When a SAXException wraps another exception, the wrapped one is reported so the
                // page shows the underlying cause.
                if (ex.getException()!=null)
                    reportException(response, ex.getException(), "insert.jsp");
                else
                    reportException(response, ex, "insert.jsp");
            } catch (Exception ex) {
                reportException(response, ex, "insert.jsp");
            } finally {
                // The mapper is closed before the mapping it came from, and each close has its own
                // try so one failing close does not skip the other.
                try {if (mapper!=null) mapper.close();
                } catch (XMLDBCException e) {}
                try {if (map!=null) map.close();
                } catch (XMLDBCException e) {}
            }
        } else {
            reportError(response, "Missing parameters for file insertion",
                    "insert.jsp");
        }
    }

    /**
     * Scans only the immediate subdirectories of realPath and ignores loose files at the top
     * level; a failing mapping is logged and left out rather than stopping init. For example,
     * mappings/orders/orders.map is registered under the key "orders".
     */
    private HashMap loadMappingsFromFiles(String realPath) {
        HashMap result = new HashMap();
        FileFilter mapFilter = new FileExtensionFilter(".map");
        File mappingsDir = new File(realPath);
        File[] mapDirs = mappingsDir.listFiles();

        for (int i=0;i<mapDirs.length;i++) {
            File mapDir = mapDirs[i];

            if (mapDir.isDirectory()) {
                File[] mapFiles = mapDir.listFiles(mapFilter);

                if (mapFiles.length>0) {
                    String mapFile = null;
                    try {
                        // When a directory holds several .map files, only the first one returned
                        // by listFiles is used.
                        mapFile = mapFiles[0].toURL().toString();
                        // The mapping returned here is discarded; the call only confirms that the
                        // bridge can load it.
                        bridge.getMapping(mapFile); // make sure mapping is ok
                        result.put(mapDir.getName(), mapFile);
                    } catch (MalformedURLException ex) {
                        log("Error while loading mapping file: "+mapFile, ex);
                    } catch (XMLDBCException ex) {
                        log("Error while loading mapping file: "+mapFile, ex);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Wraps every result item in a single "results" root element and writes it as ISO-8859-1 to
     * the response writer; each nextAsSAX call pushes one item's SAX events into the serializer.
     */
    private void execQuery(XMLConnection conn, String query, PrintWriter out)
        throws ServletException, XMLDBCException {
        XMLStatement stmt = null;
        XMLResultSet xrs = null;

        try {
            stmt = conn.createStatement();
            xrs = stmt.executeQuery(query);

            XMLSerializer serializer =
                new XMLSerializer(out,"iso-8859-1");
            // The handlers have to be attached before the loop, or the items' events would not
            // reach the output.
            xrs.setContentHandler(serializer);
            xrs.setLexicalHandler(serializer);
            serializer.startDocument();
            serializer.startElement("","results","results", new AttributesImpl());

            while (xrs.hasNext()) {
                xrs.nextAsSAX();
            }

            serializer.endElement("","results","results");
            serializer.endDocument();
        } catch (SAXException e) {
            throw new ServletException("Error while producing document result", e);
        } finally {
            // The result set is closed before the statement that produced it.
            if (xrs!=null) xrs.close();
            if (stmt!=null) stmt.close();
        }
    }

    private void reportMessage(HttpServletResponse response,
                               String message, String url)
        throws IOException {
        // The message is URL-encoded as UTF-8 while url is appended as given, so "Document
        // inserted successfully." becomes message=Document+inserted+successfully.
        response.sendRedirect(response.
                              encodeRedirectURL("info.jsp?url="+url+"&message="+URLEncoder.encode(message, "UTF-8")));
    }

    private void reportError(HttpServletResponse response, String error, String url)
        throws IOException {
        response.sendRedirect(response.
                              encodeRedirectURL("error.jsp?url="+url+"&message="+URLEncoder.encode(error, "UTF-8")));
    }

    /**
     * Unlike the other report methods this one does not redirect; it writes the stack trace inside
     * a pre block on the current response.
     */
    private void reportException(HttpServletResponse response, Exception e,
                                 String url)
        throws IOException {
        PrintWriter out = response.getWriter();

        out.println("<html><body><pre>");
        e.printStackTrace(out);
        out.println("</pre></body></html>");
    }
}
