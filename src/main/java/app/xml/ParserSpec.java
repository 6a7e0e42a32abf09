package app.xml;

/**
 * Something that turns a response text into its result.
 */
public interface ParserSpec<T> {
    T parse(String xml) throws XmlParseException;
}
