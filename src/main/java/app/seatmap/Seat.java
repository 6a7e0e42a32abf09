/*
 * Map item, a seat, coach number or label, with a fixed id, type and position, plus display fields
 * set after construction. It goes into a Parcel as type ordinal, id, x, y, color, angle, text
 * size, extra text and text. CREATOR reads the fields back in exactly that order, so the two lists
 * must change together.
 */
package app.seatmap;

import android.os.Parcel;
import android.os.Parcelable;

public class Seat implements Parcelable {
    /**
     * Ordinals are written to parcels, so reordering the constants changes how a parcel written
     * with the old order decodes.
     */
    public enum SeatItemType {SEAT, COACH_NUMBER, LABEL,}

    public final String id;
    public final SeatItemType type;
    public final int x, y;
    public int color;

    public String extraText;
    public int angle;
    /**
     * Text size in pixels.
     */
    public float textSize;

    public String text;


    /**
     * This form leaves text null; the five-argument constructor sets it.
     */
    public Seat(String id, SeatItemType type, int x, int y) {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.text = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type.ordinal());
        out.writeString(id);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(color);
        out.writeInt(angle);
        out.writeFloat(textSize);
        out.writeString(extraText);
        out.writeString(text);
    }

    public final static Creator<Seat> CREATOR = new Creator<Seat>() {
        @Override
        public Seat createFromParcel(Parcel source) {
            // The ordinal indexes values(), so an out-of-range int throws
            // ArrayIndexOutOfBoundsException.
            final SeatItemType seatItemtype = SeatItemType.values()[source.readInt()];
            final String id = source.readString();
            final int x = source.readInt();
            final int y = source.readInt();
            final int color = source.readInt();
            final int angle = source.readInt();
            final float textSize = source.readFloat();
            final String extraText = source.readString();
            final String text = source.readString();

            final Seat re = new Seat(id, seatItemtype, x, y, text);
            re.color = color;
            re.angle = angle;
            re.textSize = textSize;
            re.extraText = extraText;
            re.text = text;
            return re;
        }

        @Override
        public Seat[] newArray(int size) {
            return new Seat[size];
        }
    };

    public Seat(String id, SeatItemType type, int x, int y, String text) {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.text = text;
    }
}
