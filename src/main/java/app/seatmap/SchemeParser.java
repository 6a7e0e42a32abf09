/*
 * Builds a SeatMap from a JSON scheme. Seats come from the required "seats" object, coach numbers
 * and labels from the optional "numbers" and "labels" arrays, and the background image is chosen
 * by screen density. parseScheme calls the collection parsers, which pass each entry to addSeat.
 * addSeat accepts either a bare [x, y] pair or an object with position, text, color, size and
 * angle, and resolves values starting with '.' as app resources. An item that throws JSONException
 * is logged and skipped, while a top-level JSON error fails the whole parse as SchemeException.
 */
package app.seatmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import app.seatmap.Seat.SeatItemType;
import app.seatmap.SeatImage.DensityBucket;

import com.google.common.collect.Lists;

import app.ui.text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemeParser {

    public SchemeParser() {
    }

    /**
     * scheme is the JSON text; image is the base file name used under "mdpi/" when the JSON names
     * no image for any density.
     */
    public SeatMap parseScheme(Context context, String scheme, String image)
            throws SchemeException {
        if (scheme == null) {
            throw new SchemeException("scheme definition is null", new NullPointerException());
        }
        try {
            final JSONObject root = new JSONObject(scheme);
            // Only "seats" is required: if it is missing, a JSONException is thrown and the parse
            // fails. Missing optional parts become empty lists or the fallback image.
            final JSONObject seatsJSON = root.getJSONObject("seats");
            final JSONArray coachesJSON = root.optJSONArray("numbers");
            final JSONArray labelsJSON = root.optJSONArray("labels");
            final JSONObject imageJSON = root.optJSONObject("image");

            final Collection<Seat> seats = parseSeatsObject(seatsJSON, SeatItemType.SEAT, context);
            final Collection<Seat> coaches = parseSeatsArray(coachesJSON, SeatItemType.COACH_NUMBER, context);
            final Collection<Seat> labels = parseSeatsArray(labelsJSON, SeatItemType.LABEL, context);
            final SeatImage seatImage = parseImage(imageJSON, image, context);
            return new SeatMap(seatImage, seats, coaches, labels);
        } catch (JSONException e) {
            throw new SchemeException(e);
        }
    }

    /**
     * Picks the image path for the device density. If the JSON has no entry for that density, it
     * takes the densest bucket that has one, and otherwise the mdpi file. E.g. on an hdpi screen
     * whose JSON has only "xhdpi" and "mdpi" keys, the loop tries XXHDPI, then RETINA, then XHDPI,
     * and stops there.
     */
    public final SeatImage parseImage(JSONObject imagesRoot, String imageFileName, Context context) {
        // No entry for images in JSON: fall back to the mdpi image
        if (imagesRoot == null) {
            return new SeatImage("mdpi/" + imageFileName, DensityBucket.MDPI);
        }

        final Resources r = context.getResources();
        final DisplayMetrics dm = r.getDisplayMetrics();

        DensityBucket bucket = DensityBucket.forDisplay(dm);
        // Keys are lowercase bucket names such as "hdpi", and a missing key yields null through
        // the null fallback.
        String re = imagesRoot.optString(bucket.name().toLowerCase(Locale.US), null);
        if (re == null) {
            // Try the other buckets, from the highest density down
            final DensityBucket[] buckets = DensityBucket.values();
            // The scan follows enum order backwards and may check the display's own bucket again.
            // It stops at the first key found; RETINA has its own key even though it shares 320
            // dpi with XHDPI.
            for (int i = buckets.length - 1; i >= 0 && re == null; i--) {
                bucket = buckets[i];
                re = imagesRoot.optString(bucket.name().toLowerCase(Locale.US), null);
            }
            // Reached only when none of the bucket keys is present.
            if (re == null) {
                re = "mdpi/" + imageFileName;
                bucket = DensityBucket.MDPI;
            }
        }
        return new SeatImage(re, bucket);
    }

    /**
     * Each key is passed to addSeat as the item id. Only bare [x, y] values use it, because object
     * items take their id from their own "id" attribute.
     */
    public final Collection<Seat> parseSeatsObject(JSONObject object, SeatItemType type,
                                                   Context context) {
        if (object == null) {
            return Collections.emptyList();
        }

        final ArrayList<Seat> re = new ArrayList<>();

        int i = 0;
        for (Iterator<String> it = object.keys(); it.hasNext(); i++) {
            final String id = it.next();
            try {
                addSeat(re, object.get(id), id, type, context);
            } catch (JSONException e) {
                // i counts items in key iteration order and only labels the log line; a bad entry
                // does not stop the remaining ones.
                Log.w("SCHEME", "can't add item " + type + " @ " + i, e);
            }
        }
        return re;
    }

    /**
     * Array items get their index as id; e.g. the third label gets id "2".
     */
    public final Collection<Seat> parseSeatsArray(JSONArray array, SeatItemType type, Context context) {
        if (array == null) {
            return Collections.emptyList();
        }

        final ArrayList<Seat> re = new ArrayList<>();

        for (int i = 0, e = array.length(); i < e; i++) {
            try {
                // A JSONException here skips only this item.
                addSeat(re, array.get(i), String.valueOf(i), type, context);
            } catch (JSONException e1) {
                Log.w("SCHEME", "can't add item " + type + " @ " + i, e1);
            }
        }
        return re;
    }

    /**
     * Appends zero or more Seats to dest from one JSON item. It throws JSONException only for a
     * bare array without two ints at its start, or an object without a "position" array. Position,
     * text, color and size problems instead drop the item or keep defaults, and a value that is
     * neither array nor object adds nothing.
     */
    public final void addSeat(Collection<Seat> dest, Object obj, String id, SeatItemType type,
                              Context context) throws JSONException {
        if (obj instanceof JSONArray) {
            final JSONArray arr = (JSONArray) obj;
            final int x = arr.getInt(0);
            final int y = arr.getInt(1);
            if (id == null) {
                dest.add(new Seat("", type, x, y));
            } else {
                // A bare pair uses its id as both id and text; e.g. key "12" at [40, 80] gives a
                // seat showing "12".
                dest.add(new Seat(id, type, x, y, id));
            }
        } else if (obj instanceof JSONObject) {
            final JSONObject locationDef = (JSONObject) obj;
            // If "position" is missing or not an array, a JSONException is thrown and the caller
            // skips the item.
            final JSONArray positionArray = locationDef.getJSONArray("position");

            Collection<Point> positions = null;

            // A two-element position holding two ints, such as [10, 20], is one point.
            // Integer.MIN_VALUE marks a coordinate that is missing or not a number, which sends
            // the item to the localized form.
            if (positionArray.length() == 2) {
                final int x = positionArray.optInt(0, Integer.MIN_VALUE);
                final int y = positionArray.optInt(1, Integer.MIN_VALUE);
                if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
                    positions = Collections.singleton(new Point(x, y));
                }
            }

            // Otherwise position is a list of objects with "lang" and "values", where values holds
            // [x, y] pairs. An entry without lang applies to any locale, and an entry matching the
            // device language wins.
            if (positions == null) {
                final String lang = context.getResources().getConfiguration().locale
                        .getLanguage();

                for (int i = 0, e = positionArray.length(); i < e; i++) {
                    final JSONObject position = positionArray.optJSONObject(i);
                    if (position == null) {
                        continue;
                    }
                    final String posLang = position.optString("lang", null);
                    final JSONArray posArray = position.optJSONArray("values");

                    // A matching entry rebuilds positions from scratch, so among language-free
                    // entries the last one wins unless an exact language match ends the loop
                    // first. E.g. entries [no lang, "fr"] on a French device give the "fr" points.
                    // Invalid pairs are dropped one by one.
                    if (posArray != null && (posLang == null || posLang.equals(lang))) {
                        positions = Lists.newArrayListWithCapacity(posArray.length());
                        for (int j = 0, a = posArray.length(); j < a; j++) {
                            final JSONArray pos = posArray.optJSONArray(j);
                            if (pos != null) {
                                final int x = pos.optInt(0, Integer.MIN_VALUE);
                                final int y = pos.optInt(1, Integer.MIN_VALUE);
                                if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
                                    positions.add(new Point(x, y));
                                }
                            }
                        }
                        // Exact value for current locale found
                        if (posLang != null) {
                            break;
                        }
                    }
                }
            }

            // No usable position form means the item adds nothing and raises no error.
            if (positions == null) {
                return;
            }

            // Every point of a multi-position item gets the same id, which is empty when "id" is
            // absent.
            final String idAttr = locationDef.optString("id", "");
            final int angle = locationDef.optInt("angle");

            final String rawColor = locationDef.optString("text_color");
            final String rawTextSize = locationDef.optString("text_size");
            final String text = locationDef.optString("text");

            // Text starting with '.' names a string resource; e.g. ".seat_label" looks up the
            // string named seat_label. An unknown name leaves the text empty, and any other text
            // is used as is.
            String parsedText = "";
            if (!StringUtils.isEmpty(text)) {
                try {
                    if (text.charAt(0) == '.') {
                        Resources r = context.getResources();
                        int stringId = r.getIdentifier(text.substring(1), "string",
                                context.getPackageName());
                        if (stringId != 0) {
                            parsedText = r.getString(stringId);
                        }
                    } else {
                        parsedText = text;
                    }
                } catch (RuntimeException e) {
                    // Malformed value: keep the default
                }
            }

            // The default color is 0, which is fully transparent. A leading '.' names a color
            // resource; otherwise an optional '#' is dropped and the rest is read as hex.
            int textColor = 0;
            if (!StringUtils.isEmpty(rawColor)) {
                try {
                    Resources r = context.getResources();
                    if (rawColor.charAt(0) == '.') {
                        int colorId = r.getIdentifier(rawColor.substring(1), "color",
                                context.getPackageName());
                        if (colorId != 0) {
                            textColor = r.getColor(colorId);
                        }
                    } else {
                        String colorbody;
                        if (rawColor.charAt(0) == '#') {
                            colorbody = rawColor.substring(1);
                        } else {
                            colorbody = rawColor;
                        }
                        // Six hex digits get full alpha: "ff0000" gives 0xffff0000. Eight digits
                        // keep their own alpha: "80ff0000" gives 0x80ff0000.
                        textColor = (int) Long.parseLong(colorbody, 16);
                        // Values from 0 up to 0xffffff are treated as RGB without alpha.
                        if (textColor >= 0 && textColor <= 0x00ffffff) {
                            textColor |= 0xff000000;
                        }
                    }
                } catch (Exception e) {
                    // Malformed value: keep the default
                }
            }

            // The size defaults to 0. A '.'-prefixed value reads a dimension resource in pixels,
            // and a plain number is taken as sp and converted to pixels; e.g. "14" with a scaled
            // density of 2.0 gives 28.
            float parsedTextSize = 0f;
            if (!StringUtils.isEmpty(rawTextSize)) {
                try {
                    Resources r = context.getResources();
                    if (rawTextSize.charAt(0) == '.') {
                        int dimenId = r.getIdentifier(rawTextSize.substring(1), "dimen",
                                context.getPackageName());
                        if (dimenId != 0) {
                            parsedTextSize = r.getDimension(dimenId);
                        }
                    } else {
                        parsedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                                Float.parseFloat(rawTextSize), r.getDisplayMetrics());
                    }
                } catch (Exception e) {
                    // Malformed value: keep the default
                }
            }

            // Creates one Seat per resolved point, all sharing the same text, angle, size and
            // color; angle is 0 when absent.
            for (Point location : positions) {
                final Seat seat = new Seat(idAttr, type, location.x, location.y, parsedText);
                seat.angle = angle;
                seat.textSize = parsedTextSize;
                seat.color = textColor;
                dest.add(seat);
            }
        }
    }
}
