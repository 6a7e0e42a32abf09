/*
 * HTTP reply or failure passed through a Parcel: the body as data, the status, the Location value
 * and a multi-valued header map. When an exception was written, the restored object holds only the
 * exception and an empty header map.
 */
package app.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GatewayResponse extends ApiResult<String> {
    public static final Creator<GatewayResponse> CREATOR = new Creator<GatewayResponse>() {
        // Order is data, status, location, exception, then the header Bundle, as writeToParcel
        // writes them.
        public GatewayResponse createFromParcel(Parcel src) {
            String data = src.readString();
            int responseCode = src.readInt();
            String location = src.readString();
            Exception ex = (Exception) src.readSerializable();

            Bundle headers = src.readBundle();

            Map<String, List<String>> headersMap = Maps.newHashMap();

            // Each Bundle key restores one header name with its list of values.
            for(String key : headers.keySet()) {
                headersMap.put(key, headers.getStringArrayList(key));
            }

            // A non-null exception takes priority, and the status, location and data read above
            // are dropped.
            if (ex == null) {
                return new GatewayResponse(data, responseCode, location, headersMap);
            } else {
                return new GatewayResponse(ex);
            }
        }

        public GatewayResponse[] newArray(int size) {
            return new GatewayResponse[size];
        }
    };

    public final int statusCode;
    public final String location;
    public final Map<String, List<String>> headers;

    /**
     * Keeps the caller's map reference.
     */
    public GatewayResponse(String data, int statusCode, String location, Map<String, List<String>> headers) {
        super(data);
        this.statusCode = statusCode;
        this.location = location;
        this.headers = headers;
    }

    public GatewayResponse(Exception ex) {
        super(ex);
        this.statusCode = 0;
        this.location = null;
        // Empty rather than null, so writeToParcel can always iterate it.
        this.headers = Maps.newHashMap();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
        dest.writeInt(statusCode);
        dest.writeString(location);
        dest.writeSerializable(exception);

        Bundle headers = new Bundle();

        for (String key : this.headers.keySet()) {
            // Values are copied into an ArrayList because Bundle stores only ArrayList, while the
            // header lists may be Guava transform views.
            ArrayList<String> list = Lists.newArrayList(this.headers.get(key));
            headers.putStringArrayList(key, list);
        }

        dest.writeBundle(headers);
    }
}
