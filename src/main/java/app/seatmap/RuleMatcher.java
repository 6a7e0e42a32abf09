/*
 * Tests an Attributes against a map from attribute names to sets of allowed values, as built by
 * RulesParser.
 */
package app.seatmap;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class RuleMatcher {
    public final Map<String, Set<Object>> requiredAttributes = Maps.newHashMap();

    public RuleMatcher(Map<String, Set<Object>> definition) {
        requiredAttributes.putAll(definition);
    }

    /**
     * Returns false as soon as a present attribute has a value outside its allowed set.
     * Set.contains uses equals, so the type must match too: an Integer 5 is not found in a set
     * holding the String "5".
     */
    public boolean matches(Attributes attrs) {
        for (final String attrName : requiredAttributes.keySet()) {
            final Object value = attrs.values.get(attrName);
            // A null "value" means this rule does not take into
            // account this attribute
            if (value == null) {
                continue;
            }
            if (!requiredAttributes.get(attrName).contains(value)) {
                return false;
            }
        }
        return true;
    }
}
