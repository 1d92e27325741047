/*
 * Reads a mapping file that names a root element, a record element and its columns, then creates a
 * matching table. Conversion runs both ways: Mapper objects from getMapper write documents into
 * the table, and getDocument rebuilds the whole table as a DOM tree for queries. Each Mapper gets
 * its own connection and is kept, so close can release them all.
 */
package org.privirio.bridge;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.privirio.xml.xdbc.XMLDBCException;

public class Mapping {
    private XQBridge bridge;
    private ArrayList mappers = new ArrayList();
    String root;
    String element;
    /**
     * Column names in file order; the table columns, insert placeholders and getDocument's
     * positional reads all follow this order.
     */
    ArrayList columns = new ArrayList();

    Mapping(XQBridge bridge, String url) throws XMLDBCException {
        this.bridge = bridge;
        try {
            Element map = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(url).getDocumentElement();
            root = map.getAttribute("root");
            element = map.getAttribute("element");
            NodeList list = map.getElementsByTagName("column");
            for (int i=0;i<list.getLength();i++)
                columns.add(((Element)list.item(i)).getAttribute("name"));
            // DOM getAttribute returns an empty string for an absent attribute, hence the isEmpty
            // checks.
            if (root.isEmpty() || element.isEmpty() || columns.isEmpty())
                throw new Exception("root, element or column missing");
        } catch (Exception e) {
            throw new XMLDBCException("Cannot read mapping file: "+url, e);
        }

        try (Connection conn = bridge.getConnection();
             Statement stmt = conn.createStatement()) {
            // Every column is VARCHAR(255): with element book and columns title, author, price
            // this runs CREATE TABLE IF NOT EXISTS book (title VARCHAR(255), author VARCHAR(255),
            // price VARCHAR(255)).
            stmt.execute("CREATE TABLE IF NOT EXISTS "+element+" ("+
                         String.join(" VARCHAR(255), ", columns)+" VARCHAR(255))");
        } catch (SQLException e) {
            throw new XMLDBCException("Cannot create table "+element, e);
        }
    }

    public Mapper getMapper() throws XMLDBCException {
        Mapper mapper = new Mapper(this, bridge.getConnection());
        mappers.add(mapper);
        return mapper;
    }

    public void close() throws XMLDBCException {
        for (int i=0;i<mappers.size();i++)
            ((Mapper)mappers.get(i)).close();
        mappers.clear();
    }

    /**
     * Builds root, then one element per row, then one child per non-null column; SELECT * columns
     * are read by position i+1.
     */
    Source getDocument(Connection conn) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Node top = doc.appendChild(doc.createElement(root));
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM "+element)) {
            while (rs.next()) {
                Node record = top.appendChild(doc.createElement(element));
                for (int i=0;i<columns.size();i++) {
                    String value = rs.getString(i+1);
                    // Null columns produce no child element, so a value missing from an inserted
                    // document stays missing on output.
                    if (value != null)
                        record.appendChild(doc.createElement((String)columns.get(i)))
                            .setTextContent(value);
                }
            }
        }
        return new DOMSource(doc);
    }
}
