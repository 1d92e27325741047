/*
 * Walks the items of an evaluated query and replays each one as SAX events to a caller-supplied
 * content handler, through a Saxon proxy. Nodes are copied with all their namespaces; atomic
 * values become character events. Set the content handler before calling nextAsSAX, and call it
 * only while hasNext is true.
 */
package org.privirio.xml.xdbc;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class XMLResultSet {
    private XdmSequenceIterator items;
    private ContentHandlerProxy proxy = new ContentHandlerProxy(null);
    private boolean lastAtomic;

    XMLResultSet(XdmValue value, Processor processor) {
        items = value.iterator();
        // Allows several top-level items and bare text, since no single document wraps the
        // results.
        proxy.setRequireWellFormed(false);
        // The proxy needs a pipeline configuration before any node is copied into it.
        proxy.setPipelineConfiguration(
            processor.getUnderlyingConfiguration().makePipelineConfiguration());
    }

    public void setContentHandler(ContentHandler handler) {
        proxy.setUnderlyingContentHandler(handler);
    }

    public void setLexicalHandler(LexicalHandler lexicalHandler) {
        proxy.setLexicalHandler(lexicalHandler);
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    // a node without startDocument/endDocument; atomic values space-separated
    public void nextAsSAX() throws SAXException {
        XdmItem item = (XdmItem)items.next();
        if (item instanceof XdmNode) {
            try {
                ((XdmNode)item).getUnderlyingNode().copy(proxy, CopyOptions.ALL_NAMESPACES, Loc.NONE);
            } catch (XPathException e) {
                throw new SAXException(e);
            }
        } else {
            // A space separates only consecutive atomic values: items 3 and D give 3 D, while text
            // next to a node gets none.
            String text = (lastAtomic ? " " : "")+item.getStringValue();
            proxy.getUnderlyingContentHandler().characters(text.toCharArray(), 0, text.length());
        }
        lastAtomic = !(item instanceof XdmNode);
    }

    public void close() {
        items.close();
    }
}
