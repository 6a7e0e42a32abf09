/*
 * Names a seat map image file and the density bucket it was chosen for, and maps a display's
 * density to a bucket. pngName is always the file name plus ".png". It is derived again when the
 * object is read from a Parcel, which carries only the file name and the bucket ordinal.
 */
package app.seatmap;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

@SuppressLint("InlinedApi")
public class SeatImage implements Parcelable {
    /**
     * Dpi values roughly matching {@link android.util.DisplayMetrics#DENSITY_LOW},
     * {@link android.util.DisplayMetrics#DENSITY_MEDIUM} etc.
     */
    public enum DensityBucket {
        /**
         * RETINA has the same dpi as XHDPI, but forDisplay never returns it; it exists as its own
         * image key and as a position in values(), which SchemeParser scans from last to first.
         */
        LDPI(120), MDPI(160), HDPI(240), XHDPI(320), RETINA(320), XXHDPI(480),;

        public final int dpi;

        private DensityBucket(int dpi) {
            this.dpi = dpi;
        }

        /**
         * Only the five standard densities listed map to their own bucket; any other value, e.g.
         * 213 or 400, falls to XHDPI.
         */
        public static DensityBucket forDisplay(DisplayMetrics metrics) {
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW: return LDPI;
                case DisplayMetrics.DENSITY_MEDIUM: return MDPI;
                case DisplayMetrics.DENSITY_HIGH: return HDPI;
                case DisplayMetrics.DENSITY_XHIGH: return XHDPI;
                case DisplayMetrics.DENSITY_XXHIGH: return XXHDPI;
                default: return XHDPI;
            }
        }

    }

    public final String fileName;
    public final String pngName;
    public final DensityBucket density;

    public SeatImage(String fileName, DensityBucket density) {
        this.fileName = fileName;
        this.pngName = fileName + ".png";
        this.density = density;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fileName);
        // The ordinal ties the parcel to this enum order, because the Parcel constructor indexes
        // values() with it.
        out.writeInt(density.ordinal());
    }

    public final static Creator<SeatImage> CREATOR = new Creator<SeatImage>() {
        @Override
        public SeatImage createFromParcel(Parcel source) {
            return new SeatImage(source);
        }

        @Override
        public SeatImage[] newArray(int size) {
            return new SeatImage[size];
        }
    };


    public SeatImage(Parcel in) {
        this.fileName = in.readString();
        this.pngName = fileName + ".png";
        this.density = DensityBucket.values()[in.readInt()];
    }
}
