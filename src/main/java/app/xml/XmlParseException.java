/*
 * Checked exception for a response that is empty or can't be parsed, carrying a message, a cause,
 * or both.
 */
package app.xml;

public class XmlParseException extends Exception {
    public XmlParseException(String message) {
        super(message);
    }

    public XmlParseException(Throwable cause) {
        super(cause);
    }

    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
