/*
 * Drives the payment step for the BookingInfo passed as "booking_info". Two runnables share one
 * Handler. expiry fires when the hold ends, and tick redraws the countdown while a view exists.
 * onDestroy removes both. A tap on pay tells the host and restarts loader 0, which posts the order
 * to GATEWAY_URI. When the loader finishes, the host gets either an error or a WebViewFragment to
 * show.
 */
package app.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.request.ApiUrls;
import app.request.GatewayLoader;
import app.request.GatewayResponse;
import app.util.AppContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ua.com.telbevio.R;
import ua.com.telbevio.data.BookingInfo;

/**
 * The payment form of a reserved booking: pay posts the order to the payment gateway, whose page
 * then runs in a WebViewFragment until it reaches the success or failure URL. When the booking's
 * hold runs out first, the host is told.
 */
public class PaymentFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {

    /**
     * onAttach casts the host activity to this interface, so a host that does not implement it
     * throws ClassCastException.
     */
    public interface OnPaymentListener {
        void showFragment(Fragment f);

        void showError(Exception e);

        void onSubmitStarted();

        void onPaymentExpired(boolean showDialog);

        void onPaymentSuccess();

        void onPaymentFailure();
    }

    /**
     * The path segment "pay" is appended to ApiUrls.paymentApi. The same URI is also passed as the
     * page domain when the gateway answers with inline content.
     */
    public static final Uri GATEWAY_URI = ApiUrls.paymentApi.buildUpon().appendPath("pay").build();

    /**
     * The handler is bound to the looper of the thread that creates the fragment. Both runnables
     * are posted to it.
     */
    public final Handler handler = new Handler();
    public final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            // isResumed tells the host whether a dialog can be shown now. It is false when the
            // hold expires while the fragment is paused or stopped.
            listener.onPaymentExpired(isResumed());
        }
    };
    /** Shows the time left on the booking's hold, once a second. */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = millisLeft();
            // The chain stops once the view is gone or the hold has passed. For example, 65000 ms
            // left shows "01:05", and the next run comes a second later with about 64000.
            if (getView() != null && left >= 0) {
                ((TextView) getView().findViewById(R.id.txt_timer)).setText(TicketFormatter.formatTimer(left));
                handler.postDelayed(this, 1000);
            }
        }
    };
    public BookingInfo bookingInfo;
    public OnPaymentListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set once here and used by expiry, onClick and onLoadFinished.
        listener = (OnPaymentListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookingInfo = getArguments().getParcelable("booking_info");
        // Math.max turns a hold that has already passed into an immediate post, so the host still
        // hears of the expiry.
        handler.postDelayed(expiry, Math.max(0, millisLeft()));
    }

    /** The time left on the booking's hold, by the server's clock. */
    public final long millisLeft() {
        // The result is negative once the hold has passed. tick uses that to stop.
        return bookingInfo.getExpirationDate().getTime() - AppContainer.serverTimeMillis();
    }

    @Override
    public void onDestroy() {
        // Both runnables are removed so neither can reach the listener or views after the fragment
        // is destroyed.
        handler.removeCallbacks(expiry);
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment, container, false);
        ((TextView) view.findViewById(R.id.txt_payment_amount))
                .setText(bookingInfo.getPrice() + " " + bookingInfo.getCurrency());
        view.findViewById(R.id.btn_pay).setOnClickListener(this);
        // The old callback is removed before posting, so a recreated view does not start a second
        // tick chain beside the first.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return view;
    }

    @Override
    public void onClick(View view) {
        listener.onSubmitStarted();
        // restartLoader drops any earlier result, so each tap sends a new request. Id 0 matches
        // destroyLoader in onLoadFinished.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The order id, amount and currency are read from bookingInfo and sent as the form. No
        // extra headers are given.
        List<NameValuePair> form = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("order_id", bookingInfo.getReservationId()),
                new BasicNameValuePair("amount", bookingInfo.getPrice()),
                new BasicNameValuePair("currency", bookingInfo.getCurrency()));
        return new GatewayLoader(getActivity(), GATEWAY_URI, form, Collections.<String, List<String>>emptyMap());
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        GatewayResponse response = (GatewayResponse) data;
        // The loader is destroyed as soon as its result is read, so the same response is not
        // delivered again.
        getLoaderManager().destroyLoader(0);
        if (response.exception != null) {
            listener.showError(response.exception);
            return;
        }
        // A redirect is followed in the page; otherwise the gateway's own page is shown.
        WebViewFragment page;
        if (response.location != null) {
            page = WebViewFragment.newInstance(Uri.parse(response.location), null, Color.WHITE);
        } else {
            page = WebViewFragment.newInstance(null, null, Color.WHITE);
            // The gateway's response body and the gateway URI are handed to the page as its data
            // and domain.
            page.getArguments().putString("data", response.data);
            page.getArguments().putString("domain", GATEWAY_URI.toString());
        }
        // Both branches get the same pair of URLs to catch.
        page.getArguments().putStringArrayList("catch_urls",
                new ArrayList<>(Arrays.asList("http://success.com/", "http://failure.com/")));
        listener.showFragment(page);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
