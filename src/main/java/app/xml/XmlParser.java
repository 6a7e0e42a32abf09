package app.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pull parser driven by a declared element tree: each handler runs on its element's opening tag,
 * before the children; elements that aren't declared are skipped with their subtrees.
 */
public abstract class XmlParser<T> implements ParserSpec<T> {

    public abstract T newResult();

    public abstract Handlers<T> createHandlers();

    @Override
    public T parse(String xml) throws XmlParseException {
        if (xml == null || xml.length() == 0) {
            throw new XmlParseException("Empty response");
        }
        T result = newResult();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            PullNode tag = new PullNode(parser);
            Element element = createHandlers().root;
            int skipped = 0;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    Element child = skipped == 0 ? element.children.get(parser.getName()) : null;
                    if (child == null) {
                        skipped++;
                        continue;
                    }
                    element = child;
                    int depth = parser.getDepth();
                    for (TagHandler<? super T> handler : child.handlers) {
                        handler.handle(tag, result);
                    }
                    // A handler that read the text has moved on to the closing tag.
                    if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                        element = element.parent;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (skipped > 0) {
                        skipped--;
                    } else {
                        element = element.parent;
                    }
                }
            }
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            throw new XmlParseException("Failed to parse response", e);
        }
        return result;
    }

    static class Element {
        final Element parent;
        final Map<String, Element> children = new HashMap<>();
        final List<TagHandler> handlers = new ArrayList<>();

        Element(Element parent) {
            this.parent = parent;
        }
    }

    /** The declared element tree with its handlers. */
    public static class Handlers<T> {
        final Element root;

        Handlers(Element root) {
            this.root = root;
        }
    }

    /**
     * Declares the elements in document order: "<name>" opens one, "</name>" closes it and
     * "<name />" is a leaf; a handler belongs to the element declared just before it.
     */
    public static class TagBuilder<T> {
        private final Element root = new Element(null);
        private Element open = root;
        private Element last;

        public TagBuilder<T> tag(String spec) {
            String s = spec.trim();
            if (s.startsWith("</")) {
                open = open.parent;
                return this;
            }
            boolean leaf = s.endsWith("/>");
            String name = s.substring(1, s.length() - (leaf ? 2 : 1)).trim();
            last = open.children.get(name);
            if (last == null) {
                last = new Element(open);
                open.children.put(name, last);
            }
            if (!leaf) {
                open = last;
            }
            return this;
        }

        public TagBuilder<T> handler(TagHandler<? super T> handler) {
            last.handlers.add(handler);
            return this;
        }

        public Handlers<T> build() {
            return new Handlers<>(root);
        }
    }

    public static class HandlersBuilder<T> extends TagBuilder<T> {
    }

    public interface TagHandler<T> {
        boolean handle(PullTag tag, T result);
    }

    public interface PullTag {
    }

    /** The current element: the parser stands on its opening tag. */
    public static class ParserTag implements PullTag {
        public final XmlPullParser parser;

        ParserTag(XmlPullParser parser) {
            this.parser = parser;
        }

        /** Reads the element's text, leaving the parser on its closing tag. */
        public String readText() {
            try {
                return parser.nextText();
            } catch (XmlPullParserException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class PullParserTag extends ParserTag {
        PullParserTag(XmlPullParser parser) {
            super(parser);
        }
    }

    public static class PullNode extends PullParserTag {
        PullNode(XmlPullParser parser) {
            super(parser);
        }
    }
}
