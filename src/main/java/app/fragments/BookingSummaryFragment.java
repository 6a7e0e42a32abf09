/*
 * Builds the detail screen for one booking read from the fragment arguments under "booking_info".
 * onCreateView fills up to four passenger blocks and a ticket-code area. What that area shows and
 * what a tap on it does depend on the ticket type, the booking status, whether the ticket code is
 * usable and whether the booking has expired. Trip details come after that. The host must
 * implement Listener, which onAttach checks, and is also cast to BookingSummaryActivity to request
 * the e-ticket PDF and update the expiration timer. QR-code toggles are forwarded to the listener
 * only while it is attached.
 */
package app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import app.booking2.TicketType;
import app.passenger.Passenger;
import app.time.CalendarUtils;
import app.ui.text.StringUtils;
import ua.com.telbevio.R;
import ua.com.telbevio.data.BookingInfo;
import ua.com.telbevio.ui.BookingSummaryActivity;
import ua.com.telbevio.ui.PaymentActivity;

public class BookingSummaryFragment extends Fragment implements ToggleListener {

    /**
     * Joins seat numbers for display; seats 12 and 13 become "12, 13".
     */
    public static final com.google.common.base.Joiner separator = com.google.common.base.Joiner.on(", ");

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    public Listener listener;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the host cannot receive QR toggles, rather than later when one
        // happens.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        } else {
            throw new IllegalStateException(
                    activity.getClass().getName() + " must implement " + Listener.class.getName()
            );
        }
    }

    @SuppressWarnings({"LawOfDemeter", "deprecation"})
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_summary, container, false);

        Context context = inflater.getContext();
        // The booking must be present in the arguments; it is used below without a null check.
        BookingInfo bookingInfo = (BookingInfo) getArguments().getParcelable("booking_info");
        
        TextView lblTicketCode = (TextView) view.findViewById(R.id.lbl_ticket_code);
        TextView txtTicketCode = (TextView) view.findViewById(R.id.txt_ticket_code);
        TextView txtTicketCodeHint = (TextView) view.findViewById(R.id.txt_ticket_code_hint);
        TextView txtBookingStatus = (TextView) view.findViewById(R.id.txt_booking_status);
        TextView txtBookingTrain = (TextView) view.findViewById(R.id.txt_booking_train);
        TextView txtBookingFrom = (TextView) view.findViewById(R.id.txt_booking_from);
        TextView txtBookingTo = (TextView) view.findViewById(R.id.txt_booking_to);
        TextView txtBookingDeparture = (TextView) view.findViewById(R.id.txt_booking_departure);
        TextView txtBookingCar = (TextView) view.findViewById(R.id.txt_booking_car);
        TextView txtBookingSeat = (TextView) view.findViewById(R.id.txt_booking_seat);
        TextView txtBookingArrival = (TextView) view.findViewById(R.id.txt_booking_arrival);
        TextView txtBookingPurchasedAt = (TextView) view.findViewById(R.id.txt_booking_purchased_at);
        TextView txtBookingPrice = (TextView) view.findViewById(R.id.txt_booking_price);
        ImageView imgQrCode = (ImageView) view.findViewById(R.id.img_qr_code);
        // There are exactly four passenger blocks, so passengers beyond the fourth are not shown.
        View[] passengerBlocks = new View[] {
                view.findViewById(R.id.lay_passenger_1), view.findViewById(R.id.lay_passenger_2),
                view.findViewById(R.id.lay_passenger_3), view.findViewById(R.id.lay_passenger_4)
        };

        // Инициализация данных о пассажирах
        @SuppressWarnings("ObjectAllocationInLoop")
        Iterator<Passenger> passengersIttr = bookingInfo.getPassengers().iterator();
        // The numbered block heading is set only when there are two or more passengers; a single
        // passenger keeps the layout's heading.
        boolean multiplePassengers = bookingInfo.getPassengers().size() > 1;
        // With three passengers, blocks 1 to 3 get names and headings built from i+1 (1, 2, 3),
        // and block 4 is hidden.
        for (int i = 0; i < passengerBlocks.length; i++) {
            if (passengersIttr.hasNext()) {
                Passenger passenger = passengersIttr.next();
                // ФИО пассажира
                ((TextView)passengerBlocks[i].findViewById(R.id.txt_passenger))
                        .setText(TicketFormatter.formatLabel(passenger));
                // заголовок блока (если пассажиров больше одного)
                if (multiplePassengers) {
                    ((TextView)passengerBlocks[i].findViewById(R.id.lbl_passenger)).setText(
                            getString(R.string.lbl_passenger_num, i+1)
                    );
                }
            } else {
                passengerBlocks[i].setVisibility(View.GONE);
            }
        }

        // Форматируем статус бронирования
        BookingInfo.BookingStatus status = bookingInfo.getStatus();
        String ticketCode = bookingInfo.getTicketCode();
        boolean isEticket = (bookingInfo.getTicketOperation() == TicketType.ETICKET);
        // An expired booking can no longer be paid, which the branches below use to decide whether
        // to offer the payment button.
        boolean isExpired = CalendarUtils.isPast(bookingInfo.getExpirationDate());

        // E-ticket branch: a purchased ticket leads to its PDF, an unpaid and unexpired one offers
        // payment, and any other case leaves the code area blank.
        if (isEticket) {
            txtTicketCode.setBackgroundResource(R.drawable.btn_green);
            imgQrCode.setImageResource(R.drawable.img_qr_code);
            if (status == BookingInfo.BookingStatus.PURCHASED) {
                lblTicketCode.setText(R.string.lbl_eticket_code);
                String bookingNumber = bookingInfo.getReservationId();
                File eTicketFile = bookingInfo.getETicket();
                // If the PDF is already on disk, a tap opens it; otherwise a loading text is
                // shown, the activity is asked to fetch the PDF for this reservation, and the view
                // stays non-clickable.
                if (null != eTicketFile  &&  eTicketFile.exists()) {
                    txtTicketCodeHint.setText(R.string.txt_eticket_code_hint);
                    txtTicketCode.setText(R.string.txt_eticket_show);
                    txtTicketCode.setClickable(true);
                    txtTicketCode.setOnClickListener(new TicketPdfClickListener(eTicketFile));
                } else {
                    txtTicketCode.setText(R.string.txt_eticket_loading);
                    ((BookingSummaryActivity)getActivity()).requestETicketPdf(bookingNumber);
                    txtTicketCode.setClickable(false);
                }
            } else if (status == BookingInfo.BookingStatus.NOT_PURCHASED  &&  !isExpired) {
                txtTicketCode.setClickable(true);
                txtTicketCode.setOnClickListener(new PaymentClickListener());
                txtTicketCode.setText(R.string.btn_start_payment);
                txtTicketCodeHint.setVisibility(View.GONE);
            } else {
                txtTicketCode.setClickable(false);
                txtTicketCode.setText("");
                txtTicketCodeHint.setVisibility(View.GONE);
            }
        } else {
            // Non-e-ticket branch: the code counts as missing when it is empty or has fewer than 4
            // characters after trimming, so " 12 " counts as missing.
            txtTicketCode.setBackgroundResource(R.drawable.btn_yellow);
            imgQrCode.setImageResource(R.drawable.img_no_qr_code);
            if (StringUtils.isEmpty(ticketCode)  ||  ticketCode.trim().length() < 4) {
                // Purchased but without a usable code: shows a notice with the order number in
                // small type, a tap copies the reservation id, and the hint becomes a support
                // message with links.
                if (status == BookingInfo.BookingStatus.PURCHASED  ||
                        status == BookingInfo.BookingStatus.PURCHASED_AFTER_CANCEL) {
                    // Ошибочный код
                    String bookingNumber = bookingInfo.getReservationId();
                    txtTicketCode.setClickable(true);
                    txtTicketCode.setOnClickListener(new CopyClickListener(
                            bookingNumber, R.string.txt_order_number_copied
                    ));
                    CharSequence noCodeText = getText(R.string.txt_no_booking_code);
                    String orderNumber = getString(R.string.txt_order_number, bookingNumber);
                    SpannableStringBuilder smallOrderNumber = new SpannableStringBuilder(orderNumber);
                    // getDimension returns pixels, which are truncated to int for the pixel-sized
                    // span.
                    float smallSize = getResources().getDimension(R.dimen.text_size_tiny);
                    smallOrderNumber.setSpan(
                            new AbsoluteSizeSpan((int) smallSize), 0, orderNumber.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    );
                    // TextUtils.concat keeps the size span, so only the order-number line is
                    // shrunk.
                    CharSequence ticketCodeTxt = TextUtils.concat(
                            noCodeText, "\n", smallOrderNumber
                    );
                    txtTicketCode.setText(ticketCodeTxt);
                    // Resets the typeface to the default for this notice text.
                    txtTicketCode.setTypeface(Typeface.DEFAULT);
                    // Пояснение
                    SpannedString supportText = SpannedString.valueOf(
                            getText(R.string.txt_contact_support)
                    );
                    // The styled resource is turned into HTML so that String.format can insert the
                    // reservation id into it without losing styling or links, and the result is
                    // then parsed back into styled text.
                    CharSequence richContent = Html.fromHtml(String.format(
                            Html.toHtml(supportText), bookingNumber
                    ).trim());
                    // strip whitespace and control characters at both ends
                    int len = richContent.length();
                    int st = 0;
                    int en = len;
                    while ((st < len) && (richContent.charAt(st) <= ' ')) {
                        st++;
                    }
                    while ((st < en) && (richContent.charAt(en-1) <= ' ')) {
                        en--;
                    }
                    if (st != 0 || en != len) {
                        richContent = richContent.subSequence(st, en);
                    }
                    txtTicketCodeHint.setText(richContent);
                    txtTicketCodeHint.setLinksClickable(true);
                    // LinkMovementMethod makes the links in the support text respond to taps.
                    txtTicketCodeHint.setMovementMethod(LinkMovementMethod.getInstance());
                } else if (status == BookingInfo.BookingStatus.NOT_PURCHASED  &&  !isExpired) {
                    txtTicketCode.setClickable(true);
                    txtTicketCode.setOnClickListener(new PaymentClickListener());
                    txtTicketCode.setText(R.string.btn_start_payment);
                    txtTicketCodeHint.setVisibility(View.GONE);
                } else {
                    txtTicketCode.setClickable(false);
                    txtTicketCode.setText("");
                    txtTicketCodeHint.setVisibility(View.GONE);
                }
            } else {
                // With a usable code, a purchased booking gets a hint pluralised by seat count and
                // a tap copies the code; for other statuses only the hint is hidden, and the code
                // is shown in every case.
                if (status == BookingInfo.BookingStatus.PURCHASED  ||
                        status == BookingInfo.BookingStatus.PURCHASED_AFTER_CANCEL) {
                    final int quantity = bookingInfo.getSeatsCount();
                    txtTicketCodeHint.setText(
                            getResources().getQuantityString(R.plurals.txt_ticket_code_hint, quantity)
                    );
                    txtTicketCode.setClickable(true);
                    txtTicketCode.setOnClickListener(new CopyClickListener(
                            ticketCode, R.string.txt_code_copied
                    ));
                } else {
                    txtTicketCodeHint.setVisibility(View.GONE);
                }
                txtTicketCode.setText(ticketCode);
            }
        }

        // Tapping the QR image toggles through this fragment's onToggled, which passes the change
        // on to the listener.
        imgQrCode.setOnClickListener(new ToggleClickListener(this, isEticket));
        
        ((BookingSummaryActivity)getActivity()).updateExpirationTimer(view);

        // Форматируем вывод остальных данных
        txtBookingStatus.setText(status.textResId);
        txtBookingTrain.setText(TicketFormatter.formatString(bookingInfo.getTrainNumber()));
        txtBookingFrom.setText(bookingInfo.getDepartureStation().getName());
        txtBookingTo.setText(bookingInfo.getArrivalStation().getName());
        // formatDate gives an empty string for a missing date, so absent dates leave blank fields
        // instead of failing.
        txtBookingDeparture.setText(formatDate(bookingInfo.getDepartureDate()));
        txtBookingCar.setText(bookingInfo.getCoachNumber());
        txtBookingSeat.setText(separator.join(bookingInfo.getSeats()));
        txtBookingArrival.setText(formatDate(bookingInfo.getArrivalDate()));
        txtBookingPurchasedAt.setText(formatDate(bookingInfo.getPurchaseDate()));
        txtBookingPrice.setText(TicketFormatter.formatPrice(context, bookingInfo));
        
        return view; 
    }

    @Override public void onDetach() {
        // Cleared before the superclass call so a toggle arriving after detach is ignored.
        listener = null;
        super.onDetach();
    }

    @Override public void onToggled(boolean expand) {
        if (listener != null) {
            listener.onQrCodeToggled(expand);
        }
    }
    
    public final String formatDate(Date date) {
        // Both null and the BookingInfo.NO_DATE marker count as no date.
        if (date != null  &&  !date.equals(BookingInfo.NO_DATE)) {
            return TicketFormatter.formatDateTime(date);
        }
        
        return "";
    }
    
    /**
     * Reads the booking from the arguments again at tap time and starts PaymentActivity with it
     * under the "BookingInfo" extra.
     */
    class PaymentClickListener implements View.OnClickListener {

        @Override public void onClick(View view) {
            BookingInfo bookingInfo = (BookingInfo) getArguments().getParcelable("booking_info");
            FragmentActivity activity = getActivity();
            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra("BookingInfo", bookingInfo);
            startActivity(intent);
        }
    }
    
    /**
     * Copies a fixed text to the clipboard and shows the given confirmation message.
     */
    class CopyClickListener implements View.OnClickListener {

        public final String text;
        public final int messageId;

        public CopyClickListener(String text, int messageId) {
            this.text = text;
            this.messageId = messageId;
        }

        @SuppressWarnings({"deprecation", "LawOfDemeter"}) @Override public void onClick(View view) {
            copyToBuffer(text, messageId);
        }
    }
    
    /**
     * Opens the stored PDF in an external viewer through a content URI.
     */
    private class TicketPdfClickListener implements View.OnClickListener {

        public final File file;

        public TicketPdfClickListener(File file) {
            this.file = file;
        }

        @Override 
        public void onClick(View v) {
            // The authority is the package name plus ".pdf.provider" and must match a FileProvider
            // declared by the app.
            Uri fileUri = FileProvider.getUriForFile(
                    requireContext(), requireContext().getPackageName() + ".pdf.provider", file
            );
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/pdf");
            // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer
            // off the back stack.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            
            // If no app can handle PDFs, the exception is caught and nothing is shown.
            try {
                startActivity(intent);
                
            } catch (ActivityNotFoundException e) {
                // no application can open PDF files
            }
        }
    }

    @SuppressWarnings({"deprecation", "LawOfDemeter"})
    private void copyToBuffer(String text, int messageId) {
        final Activity activity = getActivity();
        final ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(
                Context.CLIPBOARD_SERVICE
        );
        clipboardManager.setText(text);
        Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Implemented by the host activity to learn when the QR code is expanded or collapsed.
     */
    public interface Listener {

        void onQrCodeToggled(boolean expand);
    }
}
