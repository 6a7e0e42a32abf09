/*
 * The search criteria for an agent: route, date range, seat count, train filters, class filters
 * and contact fields. ORMLite persists them, and Gson maps them under snake_case names where
 * @SerializedName is given and under the field name otherwise. Each station is kept as two string
 * fields, a numeric id and a display name. The Station getters and setters convert between that
 * pair and a Station object. The class flags and the Hyundai flag start with fixed defaults, and
 * AgentImpl's status logic reads date and count.
 */
package ua.com.telbevio.agent;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import app.booking2.Station;
import app.ui.text.date.ParcelableDate;

import java.io.Serializable;
import java.util.Date;

import ua.com.telbevio.db.ImmDatePersister;

public class AgentQuery implements Serializable {

    @DatabaseField(persisterClass = ImmDatePersister.class)
    public ParcelableDate date;

    @SerializedName("date_by")
    @DatabaseField(persisterClass = ImmDatePersister.class)
    public ParcelableDate dateBy;

    /**
     * The seat threshold: AgentImpl reports FOUND when the last check saw at least this many
     * seats.
     */
    @DatabaseField
    public int count;

    /**
     * The departure station id, stored as a decimal string. It must parse as an int for
     * getDepartureStation to work.
     */
    @DatabaseField
    public String from;

    @SerializedName("from_name")
    @DatabaseField
    public String fromName;

    @DatabaseField
    public String to;

    @SerializedName("to_name")
    @DatabaseField
    public String toName;

    @SerializedName("train")
    @DatabaseField
    public String trains;

    @SerializedName("exclude_trains")
    @DatabaseField
    public String excludeTrains;

    /**
     * Gson builds this class through its no-arg constructor, so when a key is missing from the
     * JSON these initial values remain. A new query includes Hyundai trains and every class except
     * first class.
     */
    @SerializedName("is_include_hyundai")
    @DatabaseField
    public boolean includeHyundai = true;

    @SerializedName("class_first")
    @DatabaseField
    public boolean class1;

    @SerializedName("class_second")
    @DatabaseField
    public boolean class2 = true;

    @SerializedName("class_third")
    @DatabaseField
    public boolean class3 = true;

    @SerializedName("class_reserved")
    @DatabaseField
    public boolean classReserved = true;

    @SerializedName("class_non_reserved")
    @DatabaseField
    public boolean classNonReserved = true;

    /**
     * AgentsBackgroundService rewrites this token on agents that are still searching when the
     * device token changes.
     */
    @SerializedName("device_token")
    @DatabaseField
    public String deviceToken;

    @DatabaseField
    public String language;

    @DatabaseField
    public String email;

    @SerializedName("phone_id")
    @DatabaseField
    public String phoneId;

    @SerializedName("is_run_immediately")
    @DatabaseField
    public boolean runImmediately;

    public Station getArrivalStation() {
        // Returns null only when the id is unset. A non-numeric id makes Integer.parseInt throw
        // NumberFormatException.
        if (to == null) return null;
        return new Station(Integer.parseInt(to), toName);
    }

    public int getCount() {
        return count;
    }

    public ParcelableDate getDate() {
        return date;
    }

    public ParcelableDate getDateBy() {
        return dateBy;
    }

    public Station getDepartureStation() {
        // Follows the same rule as getArrivalStation: a null id gives null, and an id such as
        // "2200001" becomes a Station with id 2200001 and the stored name.
        if (from == null) return null;
        return new Station(Integer.parseInt(from), fromName);
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getEmail() {
        return email;
    }

    public String getExcludeTrains() {
        return excludeTrains;
    }

    public String getFrom() {
        return from;
    }

    public String getFromName() {
        return fromName;
    }

    public String getLanguage() {
        return language;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public String getTo() {
        return to;
    }

    public String getToName() {
        return toName;
    }

    public String getTrains() {
        return trains;
    }

    public boolean isClass1() {
        return class1;
    }

    public boolean isClass2() {
        return class2;
    }

    public boolean isClass3() {
        return class3;
    }

    public boolean isClassNonReserved() {
        return classNonReserved;
    }

    public boolean isClassReserved() {
        return classReserved;
    }

    public boolean isIncludeHyundai() {
        return includeHyundai;
    }

    public boolean isRunImmediately() {
        return runImmediately;
    }

    public void setArrivalStation(final Station station) {
        // The id and the name are written together, so getArrivalStation rebuilds an equivalent
        // Station. The station must not be null.
        this.to = String.valueOf(station.id);
        this.toName = station.getName();
    }

    public void setClass1(boolean class1) {
        this.class1 = class1;
    }

    public void setClass2(boolean class2) {
        this.class2 = class2;
    }

    public void setClass3(boolean class3) {
        this.class3 = class3;
    }

    public void setClassNonReserved(boolean classNonReserved) {
        this.classNonReserved = classNonReserved;
    }

    public void setClassReserved(boolean classReserved) {
        this.classReserved = classReserved;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDate(Date date) {
        // Stored as a ParcelableDate so that the ImmDatePersister field mapping applies.
        this.date = ParcelableDate.fromDate(date);
    }

    public void setDateBy(Date dateBy) {
        this.dateBy = ParcelableDate.fromDate(dateBy);
    }

    public void setDepartureStation(final Station station) {
        // Keeps from and fromName paired, in the same way setArrivalStation does for the arrival
        // side.
        this.from = String.valueOf(station.id);
        this.fromName = station.getName();
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExcludeTrains(String excludeTrains) {
        this.excludeTrains = excludeTrains;
    }

    /**
     * Sets only the id. The caller must keep fromName in step and the value parseable as an int.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setIncludeHyundai(boolean includeHyundai) {
        this.includeHyundai = includeHyundai;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setRunImmediately(boolean runImmediately) {
        this.runImmediately = runImmediately;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public void setTrains(String trains) {
        this.trains = trains;
    }

    @Override
    public String toString() {
        // Shows station names rather than ids, and leaves out the filters and contact fields.
        return "AgentQuery [from=" + fromName + ", to=" + toName + ", date=" + date + ", count=" + count + "]";
    }
}
