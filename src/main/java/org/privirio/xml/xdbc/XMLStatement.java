/*
 * Compiles and evaluates an XQuery with the owning connection's processor and returns the whole
 * result as an XMLResultSet. The query is compiled anew on each call.
 */
package org.privirio.xml.xdbc;

import java.net.URI;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;

public class XMLStatement {
    private XMLConnection connection;

    XMLStatement(XMLConnection connection) {
        this.connection = connection;
    }

    public XMLResultSet executeQuery(String query) throws XMLDBCException {
        try {
            XQueryCompiler compiler = connection.processor.newXQueryCompiler();
            compiler.setBaseURI(URI.create("xdbc:/")); // doc(root) resolves in it
            XQueryEvaluator evaluator = compiler.compile(query).load();
            // Routes doc() lookups to the connection's resolver, which builds mapped tables as
            // documents.
            evaluator.setResourceResolver(connection.documents);
            return new XMLResultSet(evaluator.evaluate(), connection.processor);
        } catch (SaxonApiException e) {
            // Saxon's own message becomes this exception's message.
            throw new XMLDBCException(e.getMessage(), e);
        }
    }

    public void close() {
        // holds nothing to release
    }
}
