package app.ui.text;

/**
 * Marks the owner that a UriSpan reports its clicks to.
 */
public interface SpanTarget {
}
