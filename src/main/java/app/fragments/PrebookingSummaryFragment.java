/*
 * Shows the booking choice read from the "UserSelection" argument and hands every user action to
 * the host activity. onAttach casts the activity to PrebookingListener and wraps its
 * onQrCodeClicked in a LinkListener. onCreateView fills in the train, coach, seats, price,
 * passengers, e-ticket box and offer link. Ticking or unticking the box writes the mode back into
 * userSelection before the host is told.
 */
package app.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.booking2.Session;
import app.booking2.TicketType;
import app.booking2.UserSelection;
import app.passenger.Passenger;
import app.ui.text.SpanTarget;
import app.ui.text.UriSpan;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbevio.R;

/**
 * The booking before payment: train, coach, seats, passengers and price, the e-ticket choice and
 * the public offer link.
 */
public class PrebookingSummaryFragment extends Fragment implements SpanTarget, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public interface PrebookingListener {
        void onStartPaymentClicked();

        void onQrCodeClicked();

        void onPassengersClicked();

        void onCheckedChanged(boolean electronicRegistration);
    }

    public interface LinkListener {
        void onLinkClicked();
    }

    public LinkListener listener;
    public PrebookingListener host;
    public UserSelection userSelection;

    /**
     * Both objects are stored as arguments, but this class only reads "UserSelection" back.
     */
    public static PrebookingSummaryFragment newInstance(Session session, UserSelection userSelection) {
        PrebookingSummaryFragment f = new PrebookingSummaryFragment();
        Bundle args = new Bundle();
        args.putParcelable("Session", session);
        args.putParcelable("UserSelection", userSelection);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement PrebookingListener throws ClassCastException here.
        host = (PrebookingListener) activity;
        // The link listener only forwards to the host's onQrCodeClicked.
        listener = new LinkListener() {
            @Override
            public void onLinkClicked() {
                host.onQrCodeClicked();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // userSelection is first set here, so onCheckedChanged depends on a view having been
        // created.
        userSelection = getArguments().getParcelable("UserSelection");
        View view = inflater.inflate(R.layout.fragment_prebooking_summary, container, false);
        ((TextView) view.findViewById(R.id.txt_train)).setText(TicketFormatter.formatTrip(userSelection.train));
        ((TextView) view.findViewById(R.id.txt_coach)).setText(getString(R.string.txt_coach_number,
                userSelection.coach.number, userSelection.coachClass.getLabel()));
        ((TextView) view.findViewById(R.id.txt_seats)).setText(TicketFormatter.joinSeatNumbers(userSelection.seats));
        ((TextView) view.findViewById(R.id.txt_price)).setText(
                userSelection.price.getAmount() + " " + userSelection.price.getCurrencyName(getActivity()));

        List<String> names = new ArrayList<>();
        for (Passenger passenger : userSelection.getPassengers()) {
            names.add(TicketFormatter.formatLabel(passenger));
        }
        TextView passengers = (TextView) view.findViewById(R.id.txt_passengers);
        // With no passengers, the prompt string is shown. Otherwise there is one formatted name
        // per line, so two passengers give two lines.
        passengers.setText(names.isEmpty() ? getString(R.string.txt_choose_passengers) : TextUtils.join("\n", names));
        // The passengers label and the payment button share onClick, which tells them apart by
        // view id.
        passengers.setOnClickListener(this);

        CheckBox eticket = (CheckBox) view.findViewById(R.id.chk_eticket);
        // The box is set before its listener is attached, so this initial state does not call
        // onCheckedChanged or the host.
        eticket.setChecked(userSelection.mode == TicketType.ETICKET);
        eticket.setOnCheckedChangeListener(this);

        SpannableString offer = new SpannableString(getString(R.string.txt_public_offer));
        // The span covers the whole offer text and gets this fragment as its SpanTarget.
        offer.setSpan(new UriSpan(this, Uri.parse(getString(R.string.url_public_offer))), 0, offer.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView offerView = (TextView) view.findViewById(R.id.txt_public_offer);
        offerView.setText(offer);
        // LinkMovementMethod lets taps on the TextView reach the span.
        offerView.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.btn_start_payment).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Every other clicked view is treated as the passengers label.
        if (view.getId() == R.id.btn_start_payment) {
            host.onStartPaymentClicked();
        } else {
            host.onPassengersClicked();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Unticking always gives BUY, whatever mode the selection held before.
        userSelection.mode = checked ? TicketType.ETICKET : TicketType.BUY;
        host.onCheckedChanged(checked);
    }
}
