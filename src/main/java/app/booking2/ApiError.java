/*
 * Immutable error value with a code, a sub-code, an optional description and an optional
 * exception, which can be passed through a Parcel. Equality and hashing use only the code, the
 * sub-code and the exception, so the description never affects either.
 */
package app.booking2;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiError implements Parcelable {
    /**
     * Fields are read in the same order writeToParcel writes them: code, subCode, description,
     * then the serialized exception. Changing one side without the other shifts every later field.
     */
    public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
        public ApiError createFromParcel(Parcel src) {
            String code = src.readString();
            String subCode = src.readString();
            String description = src.readString();
            // The exception is restored by Java deserialization, so it is a new object and not the
            // instance that was written.
            Exception exception = (Exception) src.readSerializable();

            return new ApiError(code, subCode, exception, description);
        }

        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };
    
    public final String code;
    public final String subCode;
    public final String description;
    public final Exception error;

    /**
     * Leaves description and error null, so toString prints "null" for both.
     */
    public ApiError(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;

        description = null;
        error = null;
    }
    
    public ApiError(String code, String subCode, Exception exception, String description) {
        this.code = code;
        this.subCode = subCode;
        this.description = description;

        this.error = exception;
    }

    /**
     * Description is not compared, so two errors that differ only in their text are equal;
     * hashCode uses the same three fields so the two methods agree.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (ApiError.class != obj.getClass())
            return false;
        ApiError other = (ApiError) obj;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        // Exception does not override equals, so this is an identity check; an ApiError read back
        // from a Parcel with a non-null exception will not equal the one that was written.
        if (error == null) {
            if (other.error != null)
                return false;
        } else if (!error.equals(other.error))
            return false;
        if (subCode == null) {
            if (other.subCode != null)
                return false;
        } else if (!subCode.equals(other.subCode))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-based combination: with code "5", subCode null and no exception the result
        // is 31*(31*(31+ "5".hashCode()))+0+0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((subCode == null) ? 0 : subCode.hashCode());
        result = prime * result + ((error == null) ? 0 : error.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder("ApiError [mCode=").append(code).append(", mSubCode=").append(subCode).append
                (", mDescription=").append(description).
                append(", mException=").append(error).append("]").toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with CREATOR.createFromParcel; writeSerializable also accepts a null
        // exception.
        dest.writeString(code);
        dest.writeString(subCode);
        dest.writeString(description);
        dest.writeSerializable(error);
    }
}
