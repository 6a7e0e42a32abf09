/*
 * Turns a JSON rules document into an ordered map from RuleMatcher to scheme name. The optional
 * "aliases" array is read first, so train names inside rules can be expanded into the trains each
 * alias lists. Each entry of the required "rules" array then becomes one matcher built from its
 * attribute sets. Any JSON error is rethrown as RulesException, so a partly parsed document never
 * produces a parser.
 */
package app.seatmap;

import com.google.common.collect.Sets;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesParser {
    /**
     * The linked map keeps rules in document order for anyone iterating it. RuleMatcher does not
     * override equals, so identical rules remain separate entries.
     */
    public final Map<RuleMatcher, String> schemeByRule;

    public RulesParser(String rulesDef) throws RulesException {
        if (rulesDef == null) {
            throw new RulesException("rules definition is null", new NullPointerException());
        }
        schemeByRule = Maps.newLinkedHashMap();

        final Map<String, Set<Object>> aliases = new HashMap<>();

        try {
            final JSONObject root = new JSONObject(rulesDef);

            final JSONArray aliasesArray = root.optJSONArray("aliases");
            if (aliasesArray != null) {
                for (int i = 0, e = aliasesArray.length(); i < e; i++) {
                    final JSONObject def = aliasesArray.getJSONObject(i);
                    final String name = def.getString("name");
                    final JSONArray trainsArray = def.getJSONArray("trains");
                    // All aliases are collected before any rule is read, so a rule may refer to
                    // any alias; a repeated name keeps its last definition.
                    aliases.put(name, parseValues(trainsArray));
                }
            }

            // "rules" is required: if the array is missing, a JSONException is thrown and reported
            // as RulesException.
            final JSONArray rulesArray = root.getJSONArray("rules");
            for (int i = 0, e = rulesArray.length(); i < e; i++) {
                final JSONObject def = rulesArray.getJSONObject(i);
                final JSONObject ruleDef = def.getJSONObject("rule");
                final Map<String, Set<Object>> requiredAttributes = new HashMap<>();
                for (Iterator<String> keysIt = ruleDef.keys(); keysIt.hasNext(); ) {
                    final String attrName = keysIt.next();
                    final Object attrValue = ruleDef.get(attrName);
                    Set<Object> expectedValues;
                    // A JSON array gives a set of allowed values, and any single value becomes a
                    // one-element set; e.g. "seat": "window" allows only "window".
                    if (attrValue instanceof JSONArray) {
                        expectedValues = parseValues((JSONArray) attrValue);
                    } else {
                        expectedValues = Collections.singleton(attrValue);
                    }

                    // Only the "train" attribute is expanded through aliases. A listed value that
                    // names an alias is replaced by that alias's trains, and any other value is
                    // kept; e.g. with alias X = [101, 102], "train": ["X", 200] becomes {101, 102,
                    // 200}.
                    if (attrName.equals("train")) {
                        final Set<Object> tmpSet = Sets.newHashSet();
                        for (Object trainOrAlias : expectedValues) {
                            final Set<Object> trains = aliases.get(trainOrAlias);
                            if (trains != null) {
                                tmpSet.addAll(trains);
                            } else {
                                tmpSet.add(trainOrAlias);
                            }
                        }
                        expectedValues = tmpSet;
                    }

                    requiredAttributes.put(attrName, expectedValues);
                }
                // "scheme" is read after the attributes; if it is missing, a JSONException is
                // thrown and the whole parse is aborted.
                final String scheme = def.getString("scheme");
                schemeByRule.put(new RuleMatcher(requiredAttributes), scheme);
            }
        } catch (JSONException e) {
            throw new RulesException(e);
        }
    }

    /**
     * Stores each element as its raw JSON value, so numbers and strings keep their own types and
     * duplicates collapse into one.
     */
    public final Set<Object> parseValues(JSONArray arr) throws JSONException {
        int length = arr.length();

        final Set<Object> re = Sets.newHashSetWithExpectedSize(length);
        for (int i = 0, e = arr.length(); i < e; i++) {
            re.add(arr.get(i));
        }
        return re;
    }
}
