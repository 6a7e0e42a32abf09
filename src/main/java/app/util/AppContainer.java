/*
 * Static helpers shared across the app. They turn objects, streams and collections into text,
 * build the Intents that open the main screens, and read the stored clock offset. They also load
 * seat-map schemes and scheme rules with fallbacks, turn exceptions into error text and an icon
 * for the user, and cache the child views of inflated layouts. toText and join call each other, so
 * nested arrays and collections flatten into comma-separated text. The scheme and rule loaders try
 * the given string first, then a default saved in SharedPreferences, then a bundled asset, and any
 * failure leaves unchecked through sneakyThrow.
 */
package app.util;


import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Maps;

import app.ui.text.StringUtils;
import app.account.ProfileStorage;
import app.account.ProfileStore;
import app.agent.Agent;
import app.booking2.ApiError;
import app.booking2.Coach;
import app.booking2.CoachClass;
import app.booking2.Session;
import app.booking2.Train;
import app.booking2.UserSelection;
import app.error.ErrorMessageMapper;
import app.error.ErrorMessageParser;
import app.error.ErrorMessageTable;
import app.fragments.UserScreen;
import app.fragments.ViewCache;
import app.io.AssetUtils;
import app.locale.Language;
import app.request.HttpStatusException;
import app.seatmap.Attributes;
import app.seatmap.RuleMatcher;
import app.seatmap.RulesException;
import app.seatmap.RulesParser;
import app.seatmap.SchemeException;
import app.seatmap.SchemeParser;
import app.seatmap.SeatMap;
import app.settings.AppSettings;
import app.settings.PreferencesSettings;
import app.xml.XmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.acra.ACRA;

import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentQuery;
import ua.com.telbevio.app.TelbevioApplication;
import ua.com.telbevio.ui.AgentDetailsActivity;
import ua.com.telbevio.ui.AgentEditActivity;
import ua.com.telbevio.ui.BookingsListActivity;
import ua.com.telbevio.ui.CoachesListActivity;
import ua.com.telbevio.ui.HomeActivity;
import ua.com.telbevio.ui.UserActivity;

/**
 * App errors and exceptions handler & etc. tools
 */
public final class AppContainer {

    /**
     * Chooses by runtime type, and null gives "". Arrays must be caught before the final branch,
     * because an array's own toString prints only its type and hash, not its elements.
     */
    public final static String toText(Object contentOrError) {
		String content;
		if (contentOrError == null) {
			content = "";
		} else

        // Stream
		if (contentOrError instanceof InputStream) {
			Writer writer = new StringWriter();
            // Decodes the stream as UTF-8 whatever the platform default is. The stream is read to
            // its end but not closed here.
            copy(new InputStreamReader((InputStream)contentOrError, Charset.forName("UTF-8")), writer);
			content = writer.toString();
		} else

        // Reader
		if (contentOrError instanceof Reader) {
			Writer writer = new StringWriter();
            copy((Reader)contentOrError, writer);
			content = writer.toString();
		} else

        // Array
		if (contentOrError instanceof Object[]) {
			// Arrays are wrapped as a list so they share join's formatting. For example {"a", "",
			// "b"} becomes "a, b", because the blank middle item is skipped.
			content = join(", ", Arrays.asList((Object[]) contentOrError));
		} else

        // Collection
		if (contentOrError instanceof Collection<?>) {
			content = join(", ", (Collection<?>) contentOrError);
		} else

        // Object
        {
			content = contentOrError.toString();
		}

		return content;
	}



    /** Utils: "comma separated array string" */
    public static <T> String join(String sep, Collection<T> array) {
		String text;
		// A null collection and an empty collection both yield the empty string.
		if (array == null || array.isEmpty()) {
			text = "";
		} else {
			Iterator<T> iter = array.iterator();
			// The first element is always written, even when its text is blank, so no separator
			// goes before it. Later blank items are skipped, so ["", "x"] gives ", x".
			StringBuilder buffer = new StringBuilder(toText(iter.next()));

			while (iter.hasNext()) {
				T item = iter.next();

				// Blankness is tested on the trimmed text, but the untrimmed text is what gets
				// appended.
				if (toText(item).trim().length() != 0) {
					buffer.append(sep);
					buffer.append(toText(item));
				}
			}
			text = buffer.toString();
		}
		return text;
	}

    /**
     * Copies in 4096-char chunks until read returns -1 and neither closes nor flushes either side.
     * An IOException is rethrown wrapped in a RuntimeException, so toText needs no throws clause.
     */
    public static int copy(Reader input, Writer output) {
		long count = 0;
		try {
			char[] buffer = new char[4096];
			while (true) {
				int n = input.read(buffer);
				if (-1 == n) {
					break;
				} else {
					output.write(buffer, 0, n);
					count += n;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The long counter lets a copy past Integer.MAX_VALUE chars finish. Only the returned
		// value becomes -1 in that case.
		return count <= Integer.MAX_VALUE ? (int) count : -1;
	}



    /**
     * Each call creates a new ProfileStorage on the application singleton.
     */
    public static ProfileStore getProfileStorage() {
        return new ProfileStorage(TelbevioApplication.instance);
    }



    /** Получить интент [bookings] или [login] в зависимости от авторизации */
    public static Intent bookingsOrLoginIntent(Context context) {
        // The bookings Intent is built first because it is either returned as is or carried as the
        // login screen's ForwardIntent extra.
        Intent bookingsIntent = new Intent(context, BookingsListActivity.class);

        // The ProfileStore is downcast to ProfileStorage to reach isLoggedIn.
        if (((ProfileStorage) getProfileStorage()).isLoggedIn()) return bookingsIntent;

        // else: start login
        Intent intent = new Intent(context, UserActivity.class);

        // UserScreen.REGISTER is stored as a Parcelable under the plain key "UserScreen", so the
        // reading side must use that key and type.
        intent.putExtra("UserScreen", (Parcelable) UserScreen.REGISTER);
        intent.putExtra("ForwardIntent", bookingsIntent);

        return intent;
    }

    public static Intent coachesIntent(Context context, Session session, UserSelection userSelection) {
        // Records the selection as ACRA custom data so crash reports carry it. homeIntent
        // overwrites the same key.
        ACRA.getErrorReporter().putCustomData("userSelection", String.valueOf(userSelection));

        Intent resultIntent = new Intent(context, CoachesListActivity.class);
        resultIntent.putExtra("Session", session);
        resultIntent.putExtra("UserSelection", userSelection);

        return resultIntent;
    }

    /**
     * An Intent with no extras, unlike agentEditIntent, which passes the agent's query and id.
     */
    public static Intent newAgentEditIntent(Context context) {
        Intent result = new Intent(context, AgentEditActivity.class);
        return result;
    }

    public static Intent agentEditIntent(Context context, Agent agent) {

        // agent must be non-null. Its id and query become the AgentId and AgentQuery extras.
        String agentId     = agent.getId();
        AgentQuery query   = agent.getQuery();
        Intent result    = new Intent(context, AgentEditActivity.class);

        result.putExtra("AgentQuery", query)
                .putExtra("AgentId", agentId);

        return result;
    }

    public static Intent agentDetailsIntent(Context context, String agentId) {

        Intent result = new Intent(context, AgentDetailsActivity.class);

        result.putExtra("AgentId", agentId);
        // AgentRefresh is always set to true here.
        result.putExtra("AgentRefresh", true);

        return result;
    }


    /** Наивозможно домашний интент */
	public static Intent homeIntent(Context context) {
        // Writes the string "null" over the userSelection value set by coachesIntent instead of
        // removing the key.
        ACRA.getErrorReporter().putCustomData("userSelection", "null");

        Intent intent = new Intent(context, HomeActivity.class);
        return intent;
    }
	
	

	/**
	 * Mode 0 is private mode. serverTimeMillis reads the same "sntp_time" file.
	 */
	public static SharedPreferences getSntpPreferences() {
		return TelbevioApplication.instance.getSharedPreferences("sntp_time", 0);
	}
	public static long serverTimeMillis() {
		SharedPreferences prefs = TelbevioApplication.instance.getSharedPreferences("sntp_time", 0);
		// Adds the stored offset to the device clock. With no "time_offset" stored, the offset is
		// 0. For example, a clock at 1,000,000 ms with an offset of -2,500 gives 997,500.
		return nowMillis() + prefs.getLong("time_offset", 0);
	}
	
	/** Фактическое текущее время в эпохе */
	public static long nowMillis() {
		return System.currentTimeMillis();
	}



    /** Схема вагона: из строки, затем из сохранённой по умолчанию, затем из assets */
    public static SeatMap loadScheme(Context context, String schemeFor, String classType) throws SchemeException {
        // The outer catch takes any Throwable so sneakyThrow can rethrow it unchanged. A
        // SchemeException from the last fallback leaves as itself.
        try {
            SchemeParser schemeParser;
            schemeParser = new SchemeParser();
            SeatMap seatMap;

            try {
                seatMap = schemeParser.parseScheme(context, schemeFor, classType);
            } catch (SchemeException e) {
                // Second attempt: the "def" string in the "scheme_<classType>" preferences. When
                // nothing was saved this is null, and the null goes to the parser. The first
                // exception, e, is dropped.
                String schemeAsString = context.getApplicationContext().getSharedPreferences("scheme_" + classType, 0).getString("def", null);

                try {
                    seatMap = schemeParser.parseScheme(context, schemeAsString, classType);
                } catch (SchemeException e1) {
                    try {
                        // Last attempt: the bundled asset, for example classType "K" reads
                        // schemes/K.json. Any failure here, an asset read error included, becomes
                        // a SchemeException that wraps it.
                        seatMap = schemeParser.parseScheme(context,
                                AssetUtils.readAssetText(context, "schemes/" + classType + ".json"), classType);
                    } catch (Exception e2) {
                        throw new SchemeException(e2);
                    }
                }
            }
            return seatMap;
        } catch (Throwable t) {
            // Rethrows the original throwable as it is, SchemeException or unchecked.
            throw AppContainer.<RuntimeException>sneakyThrow(t);
        }
    }



    /** Правило схемы: из строки, затем из сохранённых по умолчанию, затем из assets */
    public static String resolveRule(Context context, String ruleSpec,
                                        Train train, Coach coach, CoachClass scheme, int passengers) {
        // Picks the scheme string for a train, coach, class and passenger count. It takes the
        // first rule source that parses, in the same order as loadScheme: the given spec, the
        // "def" value saved in "schemerules", then the rules.json asset.
        try {
            RulesParser rulesParser;

            try {
                rulesParser = new RulesParser(ruleSpec);
            } catch (RulesException e) {
                String schemeAsString = context.getApplicationContext().getSharedPreferences("schemerules", 0).getString("def", null);

                try {
                    rulesParser = new RulesParser(schemeAsString);
                } catch (RulesException e1) {
                    try {
                        // Only an IOException from reading the asset is wrapped. A RulesException
                        // from parsing the asset text passes on as is.
                        String assetRules = AssetUtils.readAssetText(context, "schemes/rules.json");
                        rulesParser = new RulesParser(assetRules);
                    } catch (IOException e2) {
                        throw new RulesException(e2);
                    }
                }
            }

            // The language comes from the app settings singleton, cast to PreferencesSettings.
            Language language = ((PreferencesSettings) AppSettings.getInstance().settings).language;
            String trainNumber = train.id;
            // The train id turned into a number by parseIntOrZero forms a second attribute set,
            // built from attributes plus a train pair holding that number. This lets a rule match
            // either the raw or the numeric form of the id.
            int numericTrain = StringUtils.parseIntOrZero(trainNumber);
            int coachNumber = coach.number;
            String classCode = scheme.code;
            Attributes attributes = new Attributes(Pair.create("train", trainNumber), Pair.create("class", classCode),
                    Pair.create("car", Integer.valueOf(coachNumber)), Pair.create("seat_count", Integer.valueOf(passengers)),
                    Pair.create("lang", language.languageCode), Pair.create("os", "android"));
            Attributes numericAttributes = new Attributes(attributes, Pair.create("train", "" + numericTrain));

            // The first matcher that accepts either attribute set wins, so the iteration order of
            // schemeByRule settles any overlap between rules.
            for (RuleMatcher matcher : rulesParser.schemeByRule.keySet()) {
                if (!matcher.matches(attributes) && !matcher.matches(numericAttributes)) {
                    continue;
                }
                return rulesParser.schemeByRule.get(matcher);
            }
            // A failed match is reported as a RulesException listing the attributes, and the catch
            // below rethrows it unchecked.
            throw new RulesException("Can't find rule which satisfy input: " + attributes);
        } catch (Throwable t) {
            throw AppContainer.<RuntimeException>sneakyThrow(t);
        }
    }



    /**
     * HttpStatusException gives code "-2" with the negated status as subcode, so 404 becomes
     * "-404". XmlParseException gives "-3"/"0", and anything else gives "-1"/"0". The exception
     * and its toString travel with the ApiError.
     */
    public static ApiError toErrorInfo(Exception e) {
        ApiError es = null;
        String errorCode, errorScript;

        if (e instanceof HttpStatusException) {
            errorCode = "-2"; errorScript = String.valueOf(-((HttpStatusException) e).statusCode);
        }
        else if (e instanceof XmlParseException) {
            errorCode = "-3"; errorScript = "0";
        }
        else {
            errorCode = "-1"; errorScript = "0";
        }

        es = new ApiError(errorCode, errorScript, e, e.toString());

        return es;
    }


    /** Получить текст ошибки для пользователя */
    public static CharSequence errorText(Context context, Exception e) {
        // Wraps a single exception so both overloads go through describeError.
        return errorText(context, Collections.singleton(toErrorInfo(e)));
    }

    /** Получить текст ошибки для пользователя */
    public static CharSequence errorText(Context context, Collection<ApiError> errors) {
        // Keeps only the text half of describeError's pair and drops the icon.
        return describeError(context, errors).first;
    }

    /**
     * Only the first ApiError is described. errors must be non-empty, or iterator().next() throws
     * NoSuchElementException.
     */
    public static Pair<CharSequence,Integer> describeError(Context context, Collection<ApiError> errors) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("error_messages", 0);
        // Only String values from "error_messages" are kept, and entries of any other type are
        // ignored.
        Map<String,?> saved = prefs.getAll();
        Map<String,String> messages = Maps.newHashMapWithExpectedSize(saved.size());
        for (String key : saved.keySet()) {
            Object value = saved.get(key);
            if (value instanceof String) {
                messages.put(key, (String) value);
            }
        }

        ErrorMessageTable errorsResolver = null;
        if (messages.size() != 0) {
            errorsResolver = new ErrorMessageTable(messages);
        }

        // The asset table is used only when the preferences held no string entries. If parsing
        // fails, the exception goes to AppLog.error and the resolver stays null.
        if (errorsResolver == null) try {
            ErrorMessageParser parser = new ErrorMessageParser();
            byte[] buffer = AssetUtils.readAssetBytes(context, "errors/error_messages.json");
            String content;
            try {
                // The JVM always supports UTF-8, so this AssertionError should not occur. Being an
                // Error, it would pass the catch below.
                content = new String(buffer, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                throw new AssertionError(uee);
            }
            errorsResolver = parser.parse(context, content);
        } catch (Exception e) {
            AppLog.error(e);
        }

        ErrorMessageMapper errorMessageMapper;
        errorMessageMapper = new ErrorMessageMapper(errorsResolver);

        CharSequence text = null;
        ApiError error = errors.iterator().next();

        // Exception message
        if (text == null && error.error != null) {
            // When an exception is present, the mapper picks its message resource, and
            // expandTemplate replaces ^1 and ^2 with the code and subcode.
            CharSequence msg = context.getText(errorMessageMapper.getMessageId(error.error));
            text = TextUtils.expandTemplate(msg, String.valueOf(error.code), String.valueOf(error.subCode));
        }

        // ErrorData text
        if (text == null) {
            // Otherwise the table lookup by code and subcode gives either literal text or, with a
            // leading '.', a resource name. For example ".foo" reads R.string.foo.
            String ref = errorMessageMapper.resolver.lookup(error.code, error.subCode);
            CharSequence data = ref;
            if (!StringUtils.isEmpty(ref)) {
                try {
                    // a leading '.' marks a string resource name
                    if (ref.charAt(0) == '.') {
                        String packageName = context.getPackageName();
                        int id = context.getResources().getIdentifier(ref.substring(1), "string", packageName);

                        // An unknown resource name (id 0) or a RuntimeException gives empty text,
                        // which then falls through to err_unknown.
                        data = id != 0 ? context.getText(id) : "";
                    }
                } catch (RuntimeException re) {
                    data = "";
                }
            } else {
                data = "";
            }

            text = TextUtils.expandTemplate(data, String.valueOf(error.code), String.valueOf(error.subCode));
        }

        // if Empty
        if (text == null || text.length() == 0) {
            // Both an empty lookup and an empty expanded template end here.
            text = context.getText(R.string.err_unknown);
        }


        // The icon is found in a separate pass keyed by the message resource id. That id comes
        // from the exception when there is one, and otherwise from the same table lookup resolved
        // as a string resource.
        int icon = 0;
        Exception exception = error.error;
        int message = 0;
        if (exception != null) {
            message = errorMessageMapper.getMessageId(exception);
            icon = ErrorMessageMapper.exceptionIcons.get(message);
        } else {
            String suffix = errorMessageMapper.resolver.lookup(error.code, error.subCode);
            // a leading '.' marks a string resource name, as in the text step
            if (!StringUtils.isEmpty(suffix) && suffix.charAt(0) == '.') {
                suffix = suffix.substring(1);
            }
            String packageName = context.getPackageName();
            message = context.getResources().getIdentifier(suffix, "string", packageName);
            icon = ErrorMessageMapper.exceptionIcons.get(message);
        }

        // 0 means no icon was found, and img_err_trains is then the default.
        icon = icon != 0 ? icon : R.drawable.img_err_trains;


        return Pair.create(text, icon);
    }


    /** Рекурсивно кэширует дочерние view по их id */
    public static void cacheViews(ViewCache cache, ViewGroup group) {
        // Walks the whole subtree depth-first and stores each descendant, but not the group
        // itself, under its id. Views without an id go under View.NO_ID.
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            int id = child.getId();
            cache.views.put(id, child);
            if (child instanceof ViewGroup) {
                cacheViews(cache, (ViewGroup) child);
            }
        }
    }

    /** Создаёт (или переиспользует) view и прикрепляет к нему кэш дочерних view */
    @SuppressWarnings("unchecked")
    public static <T extends ViewGroup> T inflateCached(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutId) {
        // Reuses convertView when given, otherwise inflates layoutId without attaching it to
        // parent. Either way the root must be a ViewGroup.
        ViewGroup view = (ViewGroup) (convertView == null ? inflater.inflate(layoutId, parent, false) : convertView);
        // Any non-null tag counts as an existing cache, so the subtree is scanned only the first
        // time. A recycled view keeps its earlier cache.
        if (view.getTag() == null) {
            ViewCache cache = new ViewCache();
            view.setTag(cache);
            cacheViews(cache, view);
        }
        // The cast to T is unchecked, so the caller's type must match the layout root.
        return (T) view;
    }


    /** Пробрасывает исключение без объявления в сигнатуре */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op, so any Throwable, checked ones included, is thrown
        // without being declared. The RuntimeException return type only lets callers write throw
        // sneakyThrow(t); the method never returns.
        throw (T) thrown;
    }
}
