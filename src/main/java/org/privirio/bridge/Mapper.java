/*
 * Loads XML documents into the mapped table by streaming them through a SAX parser. insertDocument
 * prepares one INSERT and parses the text with this handler as listener. The callbacks then gather
 * the text of each record's column children into values and run the insert when the record closes,
 * all inside one transaction. Per-parse state lives in the values, depth and column fields, shared
 * by every callback.
 */
package org.privirio.bridge;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.privirio.xml.xdbc.XMLDBCException;

public class Mapper extends DefaultHandler {
    private Mapping mapping;
    private Connection conn;
    private PreparedStatement insert;
    private String documentBase;
    /**
     * One slot per mapped column, in the mapping's column order; null while the parser is outside
     * a record element.
     */
    private String[] values;
    /**
     * Nesting below the current record element: 0 at the record level, 1 inside a direct child.
     */
    private int depth;
    private int column;

    Mapper(Mapping mapping, Connection conn) {
        this.mapping = mapping;
        this.conn = conn;
    }

    public void setDocumentBase(String documentBase) {
        this.documentBase = documentBase;
    }

    public void insertDocument(String xml) throws SAXException, XMLDBCException {
        try {
            conn.setAutoCommit(false);
            // One placeholder per column: with three columns the text ends in VALUES (?, ?, ?);
            // with one, repeat(0) adds nothing.
            insert = conn.prepareStatement("INSERT INTO "+mapping.element+
                " VALUES (?"+", ?".repeat(mapping.columns.size()-1)+")");
            InputSource source = new InputSource(new StringReader(xml));
            source.setSystemId(documentBase);
            SAXParserFactory.newInstance().newSAXParser().parse(source, this);
            conn.commit();
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLDBCException("Cannot insert document", e);
        } finally {
            // Runs on every exit, so a failed parse undoes the rows already inserted for this
            // document.
            try {conn.rollback();} catch (SQLException e) {} // none after a commit
        }
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts) {
        if (values == null) {
            if (qName.equals(mapping.element))
                values = new String[mapping.columns.size()];
        } else if (++depth == 1 && (column = mapping.columns.indexOf(qName)) >= 0) {
            values[column] = "";
        }
    }

    public void characters(char[] ch, int start, int length) {
        if (depth > 0 && column >= 0) values[column] += new String(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        if (depth > 0) {
            depth--;
        } else if (values != null) {
            try {
                // A column whose child never appeared is still null here and is bound as null.
                for (int i=0;i<values.length;i++)
                    insert.setString(i+1, values[i]);
                insert.executeUpdate();
            } catch (SQLException e) {
                throw new SAXException(e);
            }
            values = null;
        }
    }

    public void close() throws XMLDBCException {
        try {
            conn.close();
        } catch (SQLException e) {
            throw new XMLDBCException("Error while closing connection", e);
        }
    }
}
