/*
 * Base result for parsed responses: it holds an optional exception, a list of errors filled by the
 * parsers, and the session, which starts as Session.EMPTY rather than null.
 */
package app.booking2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BaseModel {
    public Exception mException;
    /**
     * Final so the list object never changes; parsers append to it directly.
     */
    public final List<ApiError> mErrors = new ArrayList<>();

    public Session mSession = Session.EMPTY;

    public BaseModel() {
    }

    public BaseModel(Exception exception) {
        mException = exception;
    }

    public Collection<ApiError> getErrors() {
        // Callers get a read-only view, or the shared empty list when nothing was recorded, so
        // errors can be added only through mErrors.
        return mErrors.isEmpty() ? Collections.<ApiError>emptyList() : Collections.unmodifiableCollection(mErrors);
    }

    public Session getSession() {
        return mSession;
    }

    @Override
    public String toString() {
        return new StringBuilder("[mSession=").append(mSession).append(", mErrors=").append(mErrors).append("]").
                toString();
    }
}
