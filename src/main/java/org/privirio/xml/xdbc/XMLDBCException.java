/*
 * Checked exception carrying a message and its underlying cause.
 */
package org.privirio.xml.xdbc;

public class XMLDBCException extends Exception {
    public XMLDBCException(String message, Throwable cause) {
        super(message, cause);
    }
}
