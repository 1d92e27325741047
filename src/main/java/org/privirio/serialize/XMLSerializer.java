/*
 * Turns a stream of SAX events back into XML text on a writer. It writes a declaration with the
 * given encoding first and flushes at the end of the document. Namespace declarations reported
 * before an element are buffered and written into that element's start tag. Elements are always
 * written as a start and an end tag, never as an empty tag.
 */
package org.privirio.serialize;

import java.io.PrintWriter;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

public class XMLSerializer extends DefaultHandler2 {
    private PrintWriter out;
    private String encoding;
    /**
     * Declarations pending for the next start tag.
     */
    private StringBuffer namespaces = new StringBuffer();

    public XMLSerializer(Writer out, String encoding) {
        this.out = new PrintWriter(out);
        this.encoding = encoding;
    }

    public void startDocument() {
        out.write("<?xml version=\"1.0\" encoding=\""+encoding+"\"?>\n");
    }

    public void endDocument() {
        out.flush();
    }

    public void startPrefixMapping(String prefix, String uri) {
        namespaces.append(prefix.isEmpty() ? " xmlns" : " xmlns:"+prefix)
            .append("=\"").append(escape(uri)).append('"');
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts) {
        StringBuffer tag = new StringBuffer("<").append(qName).append(namespaces);
        // Reset so the declarations are not repeated on later elements.
        namespaces.setLength(0);
        for (int i=0;i<atts.getLength();i++)
            tag.append(' ').append(atts.getQName(i)).append("=\"")
                .append(escape(atts.getValue(i))).append('"');
        out.write(tag.append('>').toString());
    }

    public void endElement(String uri, String localName, String qName) {
        out.write("</"+qName+">");
    }

    public void characters(char[] ch, int start, int length) {
        out.write(escape(new String(ch, start, length)));
    }

    public void processingInstruction(String target, String data) {
        // Target and data are written as they come, without escaping.
        out.write("<?"+target+" "+data+"?>");
    }

    public void comment(char[] ch, int start, int length) {
        out.write("<!--"+new String(ch, start, length)+"-->");
    }

    private static String escape(String s) {
        // The ampersand is replaced first, so the entities added afterwards are not escaped again:
        // a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
