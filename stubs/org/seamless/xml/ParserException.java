// Replacement for seamless-xml's ParserException (not served by any registry): thrown by the DIDL parser
// org.a.a.b.a.a_2 when the XML cannot be read.
package org.seamless.xml;

public class ParserException extends Exception {
    public ParserException(Throwable cause) {
        super(cause);
    }
}
