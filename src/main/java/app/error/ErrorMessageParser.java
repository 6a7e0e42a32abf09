/*
 * Builds an ErrorMessageTable from JSON whose "errors" object maps each code either to a plain
 * string or to an object keyed by language code. Plain strings are used as they are. Per-language
 * objects give the entry for the device locale's language, and a code with no entry for that
 * language is skipped. Any other failure, such as bad JSON or a missing "errors" key, becomes a
 * ParseException with the original cause attached.
 */
package app.error;

import android.content.Context;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessageParser {
    @SneakyThrows
    public ErrorMessageTable parse(Context ctx, String msgTable) throws ParseException {
        try {
            Map<String, String> messages = Maps.newHashMap();
            JSONObject src = new JSONObject(msgTable);
            JSONObject errors = src.getJSONObject("errors");

            Locale locale = ctx.getResources().getConfiguration().locale;
            String lang = locale.getLanguage();

            // Example: {"errors":{"E1":{"en":"Oops"},"E2":"Fail"}} on an English device gives E1 =
            // Oops and E2 = Fail. On a "uk" device, getString throws for E1, so only E2 is kept.
            for (Iterator<String> it = errors.keys(); it.hasNext(); ) {
                try {
                    String code = it.next();
                    Object val = errors.get(code);
                    if (val instanceof JSONObject) {
                        String msg = ((JSONObject) val).getString(lang);
                        messages.put(code, msg);
                    }
                    else if (val instanceof String) {
                        messages.put(code, (String)val);
                    }
                }
                catch (JSONException e) {
                    //ignore single item
                }
            }
            return new ErrorMessageTable(messages);
        }
        catch (Exception e) {
            ParseException pe = new ParseException(e.getMessage(), 0);
            pe.initCause(e);
            throw pe;
        }
    }
}
