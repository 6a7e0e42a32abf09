/*
 * A name-to-value map built from Android Pairs, optionally starting from a copy of another
 * Attributes' entries; RuleMatcher reads its values map.
 */
package app.seatmap;

import android.util.Pair;

import com.google.common.base.Preconditions;

import com.google.common.collect.Maps;

import java.util.Map;

public class Attributes {
    public final Map<String, Object> values = Maps.newHashMap();

    /**
     * A null name or value throws NullPointerException; a later pair with the same name replaces
     * an earlier one.
     */
    public Attributes(Pair<String, ?>... pairs) {
        for (Pair<String, ?> pair : pairs) {
            Preconditions.checkNotNull(pair.first);
            Preconditions.checkNotNull(pair.second);
            values.put(pair.first, pair.second);
        }
    }

    /**
     * Copies the base entries first so the given pairs override them; the base object is not
     * changed.
     */
    public Attributes(Attributes attrs, Pair<String, ?>... pairs) {
        values.putAll(attrs.values);
        for (Pair<String, ?> pair : pairs) {
            Preconditions.checkNotNull(pair.first);
            Preconditions.checkNotNull(pair.second);
            values.put(pair.first, pair.second);
        }
    }
}
