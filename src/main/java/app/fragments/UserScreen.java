/*
 * Lists the user account screens, each with its title string resource, and lets a screen travel in
 * a Parcel as its ordinal.
 */
package app.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import ua.com.telbevio.R;

public enum UserScreen implements Parcelable {
  REGISTER(R.string.title_registration),
  LOGIN(R.string.title_login),
  PROFILE(R.string.title_account),
  PASSWORD(R.string.title_change_password);

  public static final Parcelable.Creator<UserScreen> CREATOR = new Parcelable.Creator<>() {
    @Override
    public UserScreen createFromParcel(Parcel in) {
      // Reads back the ordinal written by writeToParcel. Reordering the constants therefore
      // changes what previously written values decode to.
      return values()[in.readInt()];
    }

    @Override
    public UserScreen[] newArray(int size) {
      return new UserScreen[size];
    }
  };

  public final int titleRes;

  UserScreen(int titleRes) {
    this.titleRes = titleRes;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(ordinal());
  }
}
