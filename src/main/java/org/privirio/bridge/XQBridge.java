/*
 * Hands out JDBC connections from a DataSource found through JNDI and registers mappings under
 * their root names. It also opens XML connections whose document resolver answers doc(name) by
 * building the named mapping's table as a tree on that connection. The mappings table is shared by
 * every XML connection, including ones opened before a mapping was added.
 */
package org.privirio.bridge;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.trans.XPathException;

import org.privirio.xml.xdbc.XMLConnection;
import org.privirio.xml.xdbc.XMLDBCException;

public class XQBridge {
    private Processor processor = new Processor(false);
    private String source;
    private Hashtable mappings = new Hashtable(); // root->mapping

    public XQBridge(String source) {
        // Drops the first five characters, the length of the jndi: prefix, without checking that
        // the prefix is there.
        this.source = source.substring("jndi:".length());
    }

    Connection getConnection() throws XMLDBCException {
        try {
            return ((DataSource)new InitialContext().lookup(source)).getConnection();
        } catch (Exception e) {
            throw new XMLDBCException("Cannot connect to "+source, e);
        }
    }

    public XMLConnection getXMLConnection() throws XMLDBCException {
        Connection conn = getConnection();
        return new XMLConnection(conn, processor, request -> {
            // The requested name, such as books in doc('books'), is the key under which getMapping
            // stored the mapping.
            Mapping mapping = (Mapping)mappings.get(request.relativeUri);
            if (mapping == null)
                throw new XPathException("Unknown document: "+request.relativeUri);
            try {
                return mapping.getDocument(conn);
            } catch (Exception e) {
                throw new XPathException(e);
            }
        });
    }

    public Mapping getMapping(String url) throws XMLDBCException {
        Mapping mapping = new Mapping(this, url);
        // A later mapping with the same root replaces the earlier one in this table.
        mappings.put(mapping.root, mapping);
        return mapping;
    }
}
