/*
 * Holds one order as an ORMLite row in the bookings table and as an Android Parcelable, so the
 * same object can be stored locally and passed between components. Lists, stations, dates and the
 * ticket file are stored through custom persister classes, and the two enums through
 * EnumIntegerType. Date fields start as the shared NO_DATE marker instead of null. writeToParcel
 * and CREATOR.createFromParcel must keep exactly the same field order, because a Parcel carries no
 * field names.
 */
package ua.com.telbevio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Lists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.types.EnumIntegerType;
import com.j256.ormlite.table.DatabaseTable;

import app.booking2.BaseModel;
import app.booking2.CoachClass;
import app.booking2.Session;
import app.booking2.Station;
import app.booking2.TicketType;
import app.passenger.Passenger;
import app.ui.text.date.ParcelableDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ua.com.telbevio.R;
import ua.com.telbevio.app.TelbevioApplication;
import ua.com.telbevio.booking.PassengersPersister;
import ua.com.telbevio.booking.SeatsPersister;
import ua.com.telbevio.booking.StationPersister;
import ua.com.telbevio.db.FilePersister;
import ua.com.telbevio.db.ImmDatePersister;

/**
 * ORM для информации о забронированном, купленном или возвращенном заказе.
 */
@DatabaseTable(tableName = "bookings")
public class BookingInfo extends BaseModel implements Parcelable {

    /**
     * Специальное значение для даты, указывающее на отсутствие даты.
     */
    public static final ParcelableDate NO_DATE = new ParcelableDate(0L);

    /**
     * Возможные статусы удаленного заказа.
     */
    public static enum BookingStatus implements Parcelable {
        /**
         * Codes are not contiguous (2, 5, 6 and 9 are skipped), so they differ from ordinals:
         * REFUNDED has code 8 but ordinal 6. ORMLite's EnumIntegerType also persists the ordinal,
         * so inserting or reordering constants changes how stored rows and parcels read back.
         */
        UNKNOWN(-1, R.string.sts_unknown),
        NOT_PURCHASED(0, R.string.sts_not_purchased),
        PURCHASED(1, R.string.sts_purchased),
        CANCELLED_PURCHASED(3, R.string.sts_cancelled_purchased),
        CANCELLED_NOT_PURCHASED(4, R.string.sts_cancelled_not_purchased),
        PURCHASED_AFTER_CANCEL(7, R.string.sts_purchased_after_cancel),
        REFUNDED(8, R.string.sts_refunded),
        REFUNDING(10, R.string.sts_refunding);

        /**
         * The Parcel and database forms used here are based on the ordinal, not on this value.
         */
        public final int code;

        /**
         * String resource that getStatusText resolves for display.
         */
        public final int textResId;

        BookingStatus(int code, int textResId) {
            this.code = code;
            this.textResId = textResId;
        }

        public int getTextResId() {
            return textResId;
        }

        // Статус передается через Parcel по порядковому номеру
        public static final Creator<BookingStatus> CREATOR = new Creator<BookingStatus>() {

            @Override
            public BookingStatus createFromParcel(Parcel parcel) {
                // Indexes values() with the ordinal written by writeToParcel; a number outside 0
                // to 7 throws ArrayIndexOutOfBoundsException.
                return BookingStatus.values()[parcel.readInt()];
            }

            @Override
            public BookingStatus[] newArray(int i) {
                return new BookingStatus[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(ordinal());
        }
    }

    /**
     * Уникальный идентификатор заказа.
     */
    @DatabaseField(id = true)
    public String reservationId;

    /**
     * Номер ticketcode.
     */
    @DatabaseField
    public String ticketCode;

    /**
     * Стоимость заказа.
     */
    @DatabaseField
    public String price;

    /**
     * Валюта заказа.
     */
    @DatabaseField
    public String currency;

    /**
     * Номера выбранных мест.
     */
    @DatabaseField(persisterClass = SeatsPersister.class)
    public List<String> seats = new ArrayList<String>();

    /**
     * Данные пассажиров.
     */
    @DatabaseField(persisterClass = PassengersPersister.class)
    public List<Passenger> passengers = new ArrayList<Passenger>();

    /**
     * Номер поезда.
     */
    @DatabaseField
    public String trainNumber;

    /**
     * Класс вагона.
     */
    @DatabaseField(persisterClass = EnumIntegerType.class)
    public CoachClass coachClass;

    /**
     * Номер вагона.
     */
    @DatabaseField
    public String coachNumber;

    /**
     * Станция отправления.
     */
    @DatabaseField(persisterClass = StationPersister.class)
    public Station departureStation;

    /**
     * Станция прибытия.
     */
    @DatabaseField(persisterClass = StationPersister.class)
    public Station arrivalStation;

    /**
     * Дата и время отправления поезда.
     */
    @DatabaseField(persisterClass = ImmDatePersister.class)
    public ParcelableDate departureDate = NO_DATE;

    /**
     * Дата и время прибытия поезда.
     */
    @DatabaseField(persisterClass = ImmDatePersister.class)
    public ParcelableDate arrivalDate = NO_DATE;

    /**
     * Дата создания заказа.
     */
    @DatabaseField(persisterClass = ImmDatePersister.class)
    public ParcelableDate creationDate = NO_DATE;

    /**
     * Дата и время окончания брони.
     */
    @DatabaseField(persisterClass = ImmDatePersister.class)
    public ParcelableDate expirationDate = NO_DATE;

    /**
     * Дата покупки (печати) e-ticket.
     */
    @DatabaseField(persisterClass = ImmDatePersister.class)
    public ParcelableDate purchaseDate = NO_DATE;

    /**
     * Статус заказа
     */
    @DatabaseField(persisterClass = EnumIntegerType.class)
    public BookingStatus status = BookingStatus.UNKNOWN;

    /**
     * Тип операции с билетом.
     */
    @DatabaseField(persisterClass = EnumIntegerType.class)
    public TicketType ticketOperation = TicketType.BUY;

    /**
     * Файл e-билета.
     */
    @DatabaseField(persisterClass = FilePersister.class)
    public File eTicket;


    public ParcelableDate getArrivalDate() {
        return arrivalDate;
    }

    public Station getArrivalStation() {
        return arrivalStation;
    }

    public CoachClass getCoachClass() {
        return coachClass;
    }

    public String getCoachNumber() {
        return coachNumber;
    }

    public ParcelableDate getCreationDate() {
        return creationDate;
    }

    public String getCurrency() {
        return currency;
    }

    public ParcelableDate getDepartureDate() {
        return departureDate;
    }

    public Station getDepartureStation() {
        return departureStation;
    }

    public File getETicket() {
        return eTicket;
    }

    public ParcelableDate getExpirationDate() {
        return expirationDate;
    }

    public Collection<Passenger> getPassengers() {
        // The passenger list is copied by Lists.newArrayList before being returned; the seats
        // getter, by contrast, returns a read-only view.
        return Lists.newArrayList(passengers);
    }

    public String getPrice() {
        return price;
    }

    public ParcelableDate getPurchaseDate() {
        return purchaseDate;
    }

    public String getReservationId() {
        return reservationId;
    }

    /**
     * Read-only view backed by seats, so it reflects later changes to the list, but callers cannot
     * modify the list through it.
     */
    public Collection<String> getSeats() {
        return Collections.unmodifiableCollection(seats);
    }

    /**
     * Возвращает количество выбранных пассажиром мест.
     */
    public int getSeatsCount() {
        return seats.size();
    }

    public BookingStatus getStatus() {
        return status;
    }

    /**
     * A null status yields an empty string rather than an exception; otherwise the text comes from
     * the application instance, which must already be set.
     */
    public String getStatusText() {
        return status == null ? "" :
                TelbevioApplication.instance.getString(status.textResId);
    }

    public String getTicketCode() {
        return ticketCode;
    }

    public TicketType getTicketOperation() {
        return ticketOperation;
    }

    public String getTrainNumber() {
        return trainNumber;
    }

    public void setArrivalDate(ParcelableDate arrivalDate) {
        // An argument equal to NO_DATE is swapped for the shared NO_DATE object, so the field
        // holds the constant itself; a null argument throws NullPointerException from equals.
        this.arrivalDate = arrivalDate.equals(NO_DATE) ? NO_DATE : arrivalDate;
    }

    public void setArrivalStation(Station arrivalStation) {
        this.arrivalStation = arrivalStation;
    }

    public void setCoachClass(CoachClass coachClass) {
        this.coachClass = coachClass;
    }

    public void setCoachNumber(String coachNumber) {
        this.coachNumber = coachNumber;
    }

    public void setCreationDate(ParcelableDate creationDate) {
        // Same NO_DATE normalization as setArrivalDate.
        this.creationDate = creationDate.equals(NO_DATE) ? NO_DATE : creationDate;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDepartureDate(ParcelableDate departureDate) {
        // Same NO_DATE normalization as setArrivalDate.
        this.departureDate = departureDate.equals(NO_DATE) ? NO_DATE : departureDate;
    }

    public void setDepartureStation(Station departureStation) {
        this.departureStation = departureStation;
    }

    public void setETicket(File eTicket) {
        this.eTicket = eTicket;
    }

    public void setExpirationDate(ParcelableDate expirationDate) {
        // Same NO_DATE normalization as setArrivalDate.
        this.expirationDate = expirationDate.equals(NO_DATE) ? NO_DATE : expirationDate;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPurchaseDate(ParcelableDate purchaseDate) {
        // Same NO_DATE normalization as setArrivalDate.
        this.purchaseDate = purchaseDate.equals(NO_DATE) ? NO_DATE : purchaseDate;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public void setSeats(List<String> seats) {
        // Refusing null keeps seats usable by getSeats, getSeatsCount and writeToParcel; the given
        // list is stored as is, so the caller's later changes show through.
        if (seats == null) {
            throw new NullPointerException();
        }
        this.seats = seats;
    }

    public void setStatus(BookingStatus status) {
        this.status = status;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public void setTicketOperation(TicketType ticketOperation) {
        this.ticketOperation = ticketOperation;
    }

    public void setTrainNumber(String trainNumber) {
        this.trainNumber = trainNumber;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is matched one to one by createFromParcel, so adding, removing or moving a
        // field here needs the same change there.
        parcel.writeString(reservationId);
        parcel.writeString(ticketCode);
        parcel.writeString(price);
        parcel.writeString(currency);
        // writeList tags each element with its type, and createFromParcel appends the elements
        // into the new instance's empty lists.
        parcel.writeList(seats);
        parcel.writeList(passengers);
        parcel.writeString(trainNumber);
        parcel.writeParcelable(coachClass, flags);
        parcel.writeString(coachNumber);
        parcel.writeParcelable(departureStation, flags);
        parcel.writeParcelable(arrivalStation, flags);
        parcel.writeParcelable(departureDate, flags);
        parcel.writeParcelable(arrivalDate, flags);
        parcel.writeParcelable(creationDate, flags);
        parcel.writeParcelable(expirationDate, flags);
        parcel.writeParcelable(purchaseDate, flags);
        // writeParcelable writes the class name and then the enum's own writeToParcel output, the
        // ordinal; a null status is written as null.
        parcel.writeParcelable(status, flags);
        // ticketOperation is sent as its code and must not be null here, or .code throws.
        parcel.writeInt(ticketOperation.code);
        // The file travels as its absolute path; null stays null.
        parcel.writeString(eTicket == null ? null : eTicket.getAbsolutePath());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the same CREATOR instance the Parcelable framework uses.
     */
    public static Creator<BookingInfo> getCreator() {
        return CREATOR;
    }

    public static final Creator<BookingInfo> CREATOR
            = new Creator<BookingInfo>() {

        @Override
        public BookingInfo createFromParcel(Parcel parcel) {
            // The new instance already has empty seats and passengers lists, NO_DATE dates and
            // default enums; the reads below fill in or overwrite them.
            final BookingInfo instance = new BookingInfo();
            instance.reservationId = parcel.readString();
            instance.ticketCode = parcel.readString();
            instance.price = parcel.readString();
            instance.currency = parcel.readString();
            // Seats hold Strings and need no class loader, while passengers are read with
            // Passenger's loader.
            parcel.readList(instance.seats, null);
            parcel.readList(instance.passengers, Passenger.class.getClassLoader());
            instance.trainNumber = parcel.readString();
            instance.coachClass = parcel.readParcelable(CoachClass.class.getClassLoader());
            instance.coachNumber = parcel.readString();
            instance.departureStation = parcel.readParcelable(Station.class.getClassLoader());
            instance.arrivalStation = parcel.readParcelable(Station.class.getClassLoader());
            // Dates are assigned directly rather than through the setters, so the setters' NO_DATE
            // substitution does not apply here.
            instance.departureDate = parcel.readParcelable(ParcelableDate.class.getClassLoader());
            instance.arrivalDate = parcel.readParcelable(ParcelableDate.class.getClassLoader());
            instance.creationDate = parcel.readParcelable(ParcelableDate.class.getClassLoader());
            instance.expirationDate = parcel.readParcelable(ParcelableDate.class.getClassLoader());
            instance.purchaseDate = parcel.readParcelable(ParcelableDate.class.getClassLoader());
            instance.status = parcel.readParcelable(Session.class.getClassLoader());
            // The int written from ticketOperation.code becomes its decimal string for the byCode
            // lookup, for example a code of 1 is looked up as "1".
            instance.ticketOperation = TicketType.byCode.get(Integer.toString(parcel.readInt()));
            final String eTicketPath = parcel.readString();
            // A null path restores a null file; otherwise a File for that path is built without
            // checking that it exists.
            instance.eTicket = eTicketPath != null ? new File(eTicketPath) : null;
            return instance;
        }

        @Override
        public BookingInfo[] newArray(int size) {
            return new BookingInfo[size];
        }
    };
}
