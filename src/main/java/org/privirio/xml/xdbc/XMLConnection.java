/*
 * Pairs a JDBC connection with a Saxon processor and a resolver for doc() calls. Statements
 * created here read processor and documents directly to compile and run queries. Closing it closes
 * the JDBC connection and wraps any SQL error.
 */
package org.privirio.xml.xdbc;

import java.sql.Connection;
import java.sql.SQLException;

import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.s9api.Processor;

public class XMLConnection {
    private Connection conn;
    Processor processor;
    ResourceResolver documents;

    public XMLConnection(Connection conn, Processor processor,
                         ResourceResolver documents) {
        this.conn = conn;
        this.processor = processor;
        this.documents = documents;
    }

    public XMLStatement createStatement() {
        return new XMLStatement(this);
    }

    public void close() throws XMLDBCException {
        try {
            conn.close();
        } catch (SQLException e) {
            throw new XMLDBCException("Error while closing connection", e);
        }
    }
}
