/*
 * End-to-end test that starts the web application in an embedded Jetty server and drives it over
 * HTTP. It inserts documents under the books mapping, as form fields or as multipart uploads, then
 * runs exec queries and compares the serialized results. Success and error outcomes are checked
 * through redirect targets.
 */
package org.privirio.servlet.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class XQBridgeServletTest {
    private final static String INSERTED = "info.jsp?url=insert.jsp&message=Document+inserted";
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back below.
        Server server = new Server(0);
        // Adds the Jetty Plus configurations after fragment handling, so the webapp's JNDI
        // environment entries are bound.
        Configuration.ClassList.setServerDefault(server).addAfter(
            "org.eclipse.jetty.webapp.FragmentConfiguration",
            "org.eclipse.jetty.plus.webapp.EnvConfiguration",
            "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        url = "http://localhost:"+((ServerConnector)server.getConnectors()[0]).getLocalPort()+"/xqbridge";
    }

    // a redirect's Location, else the body less its XML declaration
    private static String send(String query, String type, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)new URL(url+query).openConnection();
        // Redirects are not followed, so the Location of a 302 can be returned and checked.
        conn.setInstanceFollowRedirects(false);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            conn.getOutputStream().write(body.getBytes("UTF-8"));
        }
        if (conn.getResponseCode() == 302)
            return conn.getHeaderField("Location");
        // Strips the first line that starts with an XML declaration, so results compare without
        // it.
        return new String(conn.getInputStream().readAllBytes()).replaceFirst("<\\?xml.*\n", "");
    }

    private static String query(String query) throws Exception {
        return send("?exec="+URLEncoder.encode(query, "UTF-8"), null, null);
    }

    private static String insert(String fields) throws Exception {
        return send("", "application/x-www-form-urlencoded", "mapping=books"+fields);
    }

    @Test
    public void insertsAndQueries() throws Exception {
        // The escaped ampersand is stored as A & B and must come back escaped.
        String book = "<book><title>A &amp; B</title><author>Ann</author><price>12</price></book>";
        assertTrue(insert("&file="+URLEncoder.encode("<books>"+book+"<book><title>C</title><author>Ann"+
            "</author><price>30</price></book><book><title>D</title><author>Ann</author></book></books>", "UTF-8"))
            .contains(INSERTED));
        // Only the first book matches: the second costs 30, and the third has no price, so its
        // comparison is false.
        assertEquals("<results>"+book+"</results>", query("doc('books')//book[author = 'Ann' and price < 20]"));
        // The count and the title are consecutive atomic values, so they arrive joined by one
        // space.
        assertEquals("<results>3 D</results>", query("count(doc('books')//book[author = 'Ann']), "+
                                                     "doc('books')//book[author = 'Ann'][not(price)]/title/string()"));
    }

    @Test
    public void insertsMultipartUpload() throws Exception {
        String boundary = "AaB03x";
        String part = "--"+boundary+"\r\nContent-Disposition: form-data; name=";
        // Hand-built multipart body; the non-ASCII author checks that the upload's characters
        // survive storage and query.
        assertTrue(send("", "multipart/form-data; boundary="+boundary, part+"\"mapping\"\r\n\r\nbooks\r\n"+part+
                        "\"file\"; filename=\"b.xml\"\r\nContent-Type: text/xml\r\n\r\n<?xml version=\"1.0\"?>\n"+
                        "<books><book><author>Um\u00e9</author></book></books>\r\n--"+boundary+"--\r\n")
                   .contains(INSERTED));
        assertEquals("<results>1</results>", query("count(doc('books')//book[author = 'Um\u00e9'])"));
    }

    @Test
    public void reportsErrors() throws Exception {
        assertTrue(send("", null, null).contains("error.jsp?url=query.jsp&message=Unrecognized+command"));
        // A query syntax error comes back in the response body, naming the exception class.
        assertTrue(query("1 +").contains("org.privirio.xml.xdbc.XMLDBCException"));
        assertTrue(insert("").contains("error.jsp?url=insert.jsp&message=Missing+parameters"));
        assertTrue(send("", "text/plain", "x").contains("error.jsp?url=insert.jsp&message=Unknown+content+type"));
        // The unclosed books element fails only at the end of input, after the book row was
        // already inserted.
        assertTrue(insert("&file=<books><book><author>Bo</author></book>").contains("SAXParseException"));
        // Zero rows show that the rollback removed the row of the failed document.
        assertEquals("<results>0</results>", query("count(doc('books')//book[author = 'Bo'])"));
    }
}
