/*
 * Runs one API request through a loader while showing an animated loader and, after 20 seconds, a
 * still-running hint. It then routes the parsed reply: errors go to the host activity's
 * ErrorHandler or to an on-screen message, and success goes to its ResultListener or else opens
 * the activity for that endpoint. The main loader id is the endpoint ordinal, and helper loaders
 * use negative ids, so they cannot collide with it. For CAR_SEATS a chain follows: loader -1
 * fetches scheme rules, -2 the chosen scheme and -3 the car image, and then seat selection opens.
 * The fragment is retained, so response, scheme and schemeKey outlive activity recreation while
 * the chain runs.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import org.acra.ACRA;

import com.google.common.collect.Lists;

import ua.com.telbevio.R;
import ua.com.telbevio.ui.BookingSummaryActivity;
import ua.com.telbevio.ui.BookingsListActivity;
import ua.com.telbevio.ui.CoachesListActivity;
import ua.com.telbevio.ui.PaymentActivity;
import ua.com.telbevio.ui.SeatSelectionActivity;
import ua.com.telbevio.ui.TrainsListActivity;

import app.booking2.BaseModel;
import app.booking2.ApiResponseParser;
import app.booking2.CarSeatParser;
import app.booking2.SeatsResult;
import app.booking2.ApiError;
import app.booking2.Session;
import app.booking2.UserSelection;
import app.util.AppContainer;
import app.error.ErrorMessageParser;
import app.error.ErrorMessageTable;
import app.request.ApiRequest;
import app.request.ApiRequest.ApiEndpoint;
import app.request.CarImageRequest;
import app.request.ErrorMessagesRequest;
import app.request.DefaultSchemeLoader;
import app.request.NamedSchemeLoader;
import app.request.StringResult;
import app.seatmap.SchemeException;
import app.seatmap.SeatMap;
import app.settings.AppSettings;
import app.settings.PreferencesSettings;
import app.time.CalendarUtils;
import app.xml.XmlParseException;

/**
 * The main request uses these raw callbacks; each helper loader gets its own typed callbacks
 * object.
 */
public class RequestFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Both come from the host activity in onAttach and are cleared in onDetach; while null,
     * onLoadFinished falls back to its own handling.
     */
    public ResultListener mResultListener;
    public ErrorHandler mErrorHandler;

    public static interface ResultListener {
        void onResult(ApiEndpoint action, StringResult result);
    }

    public static interface ErrorHandler {
        /**
         * Returns true when it dealt with the errors; false makes the fragment show them itself.
         */
        boolean handleErrors(ApiEndpoint action, Collection<ApiError> errors);
    }

    /**
     * All inputs travel in the arguments bundle so they survive recreation; a messageId of 0
     * leaves the loading text empty.
     */
    public static RequestFragment newInstance(Session session, UserSelection userSelection, ApiEndpoint action,
                                              Bundle params, int messageId) {
        Bundle args = new Bundle();
        args.putParcelable("session", session);
        args.putParcelable("user_selection", userSelection);
        args.putParcelable("action", action);
        args.putBundle("params", params);
        args.putInt("text_id", messageId);

        RequestFragment fragment = new RequestFragment();
        fragment.setRetainInstance(true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a user selection, any activity opened later receives a null UserSelection extra.
     */
    public static RequestFragment newInstance(ApiEndpoint action, Bundle params) {
        return newInstance(null, null, action, params, R.string.txt_loading);
    }

    /**
     * Carries only errors, so onCreateView starts no request and onActivityCreated shows the
     * errors once the view exists.
     */
    public static RequestFragment newErrorInstance(Collection<ApiError> errors) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("errors", Lists.newArrayList(errors));

        RequestFragment fragment = new RequestFragment();
        fragment.setRetainInstance(true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<ApiError> errors = getArguments().getParcelableArrayList("errors");
        if (errors != null) {
            hideLoader();
            showErrors(errors);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ResultListener) {
            mResultListener = (ResultListener) activity;
        }
        if (activity instanceof ErrorHandler) {
            mErrorHandler = (ErrorHandler) activity;
        }
    }

    @Override
    public Loader<StringResult> onCreateLoader(int id, Bundle args) {
        new StringBuilder("onCreateLoader: #").append(id)
                .append(", ").append(args)
                .toString();
        Activity activity = getActivity();
        // The loader id is the endpoint ordinal, so values()[id] recovers the endpoint; the
        // request language comes from the app settings, which must be a PreferencesSettings for
        // the cast.
        return new ApiRequest(activity, ApiEndpoint.values()[id],
                args, ((PreferencesSettings) AppSettings.getInstance().settings).language);
    }

    /**
     * Set when the main request finishes; volatile because SlowRequestTask reads it to decide on
     * its hint. The CAR_SEATS chain later parses seats from it and forwards it to seat selection.
     */
    public volatile StringResult response;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle params = getArguments().getBundle("params");
        ApiEndpoint action = getArguments().getParcelable("action");
        ArrayList<ApiError> errors = getArguments().getParcelableArrayList("errors");

        View v = inflater.inflate(R.layout.fragment_server_request, container, false);

        if (errors == null) {
            timeoutTask = new SlowRequestTask();
            timeoutHandler = new Handler(Looper.getMainLooper());
            // 20000 ms, so the hint appears after 20 seconds unless onLoadFinished removes the
            // task first.
            timeoutHandler.postDelayed(timeoutTask, 20000);

            // refresh the cached error messages at most once a day
            final String ERR_MSG_PREFS = "error_messages";
            SharedPreferences errPrefs = getActivity().getApplicationContext()
                    .getSharedPreferences(ERR_MSG_PREFS, Context.MODE_PRIVATE);
            long lastUpdate = errPrefs.getLong("_save_time", 0);
            // A day is 1000*60*60*24 = 86,400,000 ms. lastUpdate defaults to 0, so a first run, or
            // one after a refresh that saved no time, always reloads.
            long dayAgo = CalendarUtils.currentTimeMillis() - 1000 * 60 * 60 * 24;
            if (lastUpdate < dayAgo) {
                getLoaderManager().initLoader(-4,
                        null, new ErrorMessagesLoaderCallbacks());
            }

            // initLoader reuses a loader that already has this id, so after recreation the
            // finished result is delivered again instead of repeating the request.
            getLoaderManager().initLoader(action.ordinal(), params, this);
            startLoaderAnimation(v);

            int txtLoadingId = getArguments().getInt("text_id", R.string.txt_loading);
            TextView txt = (TextView) v.findViewById(R.id.txt_loader_message);
            if (txtLoadingId == 0) {
                txt.setText(null);
            } else {
                txt.setText(txtLoadingId);
            }

        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping them avoids calling an activity that is gone; onAttach sets them again for the
        // next one.
        mResultListener = null;
        mErrorHandler = null;
    }

    /**
     * Created only when a request starts, that is, when the arguments hold no errors.
     */
    public Handler timeoutHandler;
    public Runnable timeoutTask;

    // tells the user that the request is still running when no response came yet
    class SlowRequestTask implements Runnable {
        @Override
        public void run() {
            View v = getView();
            // The task may run after the request finished or after the view or activity went away;
            // in each of those cases the hint is skipped.
            if (response == null && v != null && getActivity() != null) {
                TextView txt = (TextView) v.findViewById(R.id.txt_loader_message_2);
                txt.setVisibility(View.VISIBLE);
                txt.setText(R.string.txt_request_still_running);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        StringResult result = (StringResult) data;
        new StringBuilder("onLoadFinished: #").append(loader.getId())
                .append(", ").append(result)
                .toString();

        // Attaches the raw reply and its exception to ACRA crash reports, so a later crash shows
        // what the server sent.
        ACRA.getErrorReporter().putCustomData("apiData", (String) result.data);
        ACRA.getErrorReporter().putCustomData("apiException", String.valueOf(result.exception));

        response = result;
        // Cancels the pending slow-request hint and hides the loader before routing the result.
        timeoutHandler.removeCallbacks(timeoutTask);
        hideLoader();

        int loaderId = loader.getId();
        ApiEndpoint action = ApiEndpoint.values()[loaderId];
        ApiResponseParser parsed = new ApiResponseParser(action, result);

        // Three cases: with no model and no exception, the raw data is parsed now and an XML
        // failure becomes an error model; an exception becomes a model holding that one error;
        // otherwise the model from ApiResponseParser is used as is.
        if (parsed.response == null && parsed.result.exception == null) {
            try {
                parsed.response = parsed.parser.parse(parsed.result.data);
            } catch (XmlParseException xe) {
                parsed.response = new BaseModel(xe);
                parsed.response.mErrors.add(parsed.toApiError(xe));
            }
        } else if (parsed.response == null) {
            Exception error = parsed.result.exception;
            parsed.response = new BaseModel(error);
            parsed.response.mErrors.add(parsed.toApiError(error));
        }

        // Errors go to the handler first; a missing handler, or one returning false, leads to the
        // on-screen message.
        if (!parsed.response.getErrors().isEmpty()) {
            if (mErrorHandler == null) {
                showErrors(parsed.getErrors());
            } else if (!mErrorHandler.handleErrors(action, parsed.getErrors())) {
                showErrors(parsed.getErrors());
            }

        } else if (mResultListener != null) {
            mResultListener.onResult(action, result);

        } else {
            // Endpoints not listed here do nothing. CAR_SEATS opens no screen yet but starts the
            // scheme chain with loader -1.
            switch (action) {
                case BOOK_TICKETS:
                    openActivity(result, PaymentActivity.class, null);
                    break;
                case SHOW_BOOKING:
                    openActivity(result, BookingSummaryActivity.class, null);
                    break;
                case TRAIN_CARS:
                    openActivity(result, CoachesListActivity.class, null);
                    break;
                case CAR_SEATS:
                    getLoaderManager().initLoader(-1, null, new RouteLoaderCallbacks());
                    break;
                case SEARCH_TRAINS:
                    openActivity(result, TrainsListActivity.class, null);
                    break;
                case LIST_BOOKINGS:
                    openActivity(result, BookingsListActivity.class, null);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Set by loadRoute and loadScheme during the CAR_SEATS chain and read by loadCarImage.
     */
    public volatile SeatMap scheme;
    public volatile String schemeKey;

    class ErrorMessagesLoaderCallbacks implements LoaderManager.LoaderCallbacks<StringResult> {
        @Override
        public Loader<StringResult> onCreateLoader(int id, Bundle args) {
            return new ErrorMessagesRequest(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<StringResult> loader, StringResult result) {
            Context context = loader.getContext();
            Context appContext = context.getApplicationContext();
            // On failure nothing is stored and _save_time stays unchanged, so the next request
            // tries again.
            if (result.data == null) {
                new StringBuilder("Can't load error messages: ")
                        .append(result.exception)
                        .toString();
            } else {
                try {
                    ErrorMessageParser errMsgParser = new ErrorMessageParser();
                    ErrorMessageTable msgTable = errMsgParser.parse(context, (String) result.data);
                    final String ERR_MSG_PREFS = "error_messages";
                    SharedPreferences errPrefs = appContext.getSharedPreferences(ERR_MSG_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = errPrefs.edit();
                    // Messages share one preferences file with _save_time and are keyed by message
                    // code; commit writes synchronously.
                    for (String msgCode : msgTable.messages.keySet()) {
                        prefsEditor.putString(msgCode, msgTable.messages.get(msgCode));
                    }
                    prefsEditor.putLong("_save_time", CalendarUtils.currentTimeMillis());
                    prefsEditor.commit();
                } catch (ParseException e) {
                    new StringBuilder("Can't parse error messages: ").append(e).toString();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<StringResult> loader) {
        }
    }

    class SchemeLoaderCallbacks implements LoaderManager.LoaderCallbacks<StringResult> {
        @Override
        public Loader<StringResult> onCreateLoader(int id, Bundle args) {
            String loadingScheme = args.getString("name");
            return new NamedSchemeLoader(getActivity(), loadingScheme);
        }

        @Override
        public void onLoadFinished(Loader<StringResult> loader, StringResult result) {
            // The scheme name is read back from the loader, which got it from the args given in
            // loadRoute.
            NamedSchemeLoader req = (NamedSchemeLoader) loader;
            String schemeName = req.schemeName;
            loadScheme(result, schemeName);
        }

        @Override
        public void onLoaderReset(Loader<StringResult> loader) {
        }
    }

    class SeatSchemeLoaderCallbacks implements LoaderManager.LoaderCallbacks<StringResult> {
        @Override
        public Loader<StringResult> onCreateLoader(int id, Bundle args) {
            String imageName = args.getString("name");
            return new CarImageRequest(getActivity(), imageName);
        }

        @Override
        public void onLoadFinished(Loader<StringResult> loader, StringResult result) {
            loadCarImage(result);
        }

        @Override
        public void onLoaderReset(Loader<StringResult> loader) {
        }
    }

    class RouteLoaderCallbacks implements LoaderManager.LoaderCallbacks<StringResult> {
        @Override
        public Loader<StringResult> onCreateLoader(int id, Bundle args) {
            return new DefaultSchemeLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<StringResult> loader, StringResult result) {
            loadRoute(result);
        }

        @Override
        public void onLoaderReset(Loader<StringResult> l) {
        }
    }

    /**
     * First chain step: stores downloaded rules in the schemerules preferences and picks a scheme
     * key from the rules, the selected train, coach and class, and the seat count of the main
     * reply. It then starts loader -2 for that scheme; any exception shows the generic error.
     */
    private void loadRoute(StringResult response) {
        response.toString();
        // Shows the loader again, since onLoadFinished hid it before the chain began.
        startLoaderAnimation(getView());
        Context activity = getActivity();

        if (response.data != null) {
            final String ROUTE_PREFS = "schemerules";
            SharedPreferences routePrefs = activity.getApplicationContext().getSharedPreferences(ROUTE_PREFS, Context.MODE_PRIVATE);
            routePrefs.edit().putString("def", (String) response.data).commit();
            routePrefs.edit().putLong("save_time",
                    CalendarUtils.currentTimeMillis()).commit();
        }

        try {
            UserSelection userSelection = getArguments().getParcelable("user_selection");
            // The parameter response holds the rules, while this.response is the seat reply,
            // parsed here to count seats.
            schemeKey = AppContainer.resolveRule(activity, response.data,
                    userSelection.train, userSelection.coach, userSelection.coachClass,
                    ((SeatsResult) new CarSeatParser().parse(this.response.data)).seats.size());

            Bundle args = new Bundle(1);
            args.putString("name", schemeKey);
            getLoaderManager().initLoader(-2, args, new SchemeLoaderCallbacks()
            );

        } catch (Exception e) {
            showException(e);
        }
    }

    /**
     * Second chain step: stores the downloaded scheme in a preferences file named after its key,
     * builds the SeatMap and starts loader -3 for the scheme's car image; a SchemeException shows
     * the generic error.
     */
    private void loadScheme(StringResult response, String schemeKey) {
        response.toString();
        Activity activity = getActivity();

        if (response.data != null) {
            final String SCHEME_PREFS = "scheme_" + schemeKey;
            SharedPreferences schemePrefs = activity.getApplicationContext().getSharedPreferences(SCHEME_PREFS, Context.MODE_PRIVATE);
            schemePrefs.edit().putString("def", (String) response.data).commit();
            schemePrefs.edit().putLong("save_time",
                    CalendarUtils.currentTimeMillis()).commit();
        }

        try {
            scheme = AppContainer.loadScheme(activity, (String) response.data, schemeKey);

            String imageName = scheme.getImage().fileName;
            Bundle args = new Bundle(1);
            args.putString("name", imageName);
            getLoaderManager().initLoader(-3, args, new SeatSchemeLoaderCallbacks()
            );

        } catch (SchemeException se) {
            showException(se);
        }
    }

    /**
     * Last chain step: hides the loader and opens seat selection with the seat reply and the built
     * scheme under CarScheme.
     */
    private void loadCarImage(StringResult response) {
        response.toString();
        hideLoader();
        Bundle extras = new Bundle();
        extras.putParcelable("CarScheme", scheme);
        openActivity(this.response, SeatSelectionActivity.class, extras);
    }

    public final void startLoaderAnimation(View v) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A missing argument falls back to left_to_right_slide; 0 leaves the loader hidden.
        int animation_id = getArguments().getInt("animation_id", R.anim.left_to_right_slide);

        if (animation_id != 0) {
            Context context = inflater.getContext();
            View layout = v.findViewById(R.id.lay_loader);
            Animation trainAnimation = AnimationUtils.loadAnimation(context, animation_id);
            View train = v.findViewById(R.id.img_request_loader_train);
            train.setAnimation(trainAnimation);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses getView(), so it works only once the view exists.
     */
    public final void hideLoader() {
        View v = getView();
        View layout = v.findViewById(R.id.lay_loader);
        layout.setVisibility(View.GONE);
        v.findViewById(R.id.img_request_loader_train).clearAnimation();
    }

    public final void showError(CharSequence message, int imageResId) {
        hideLoader();
        View v = getView();
        TextView txt = (TextView) v.findViewById(R.id.txt_error_msg);
        txt.setVisibility(View.VISIBLE);
        txt.setText(message);
        txt.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);
        // LinkMovementMethod makes links in the message clickable.
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void showErrors(Collection<ApiError> errors) {
        // describeError turns the errors into a message and an icon resource id.
        Pair<CharSequence, Integer> message = AppContainer.describeError(getActivity(), errors);
        showError(message.first, message.second);
    }

    public void showException(Exception e) {
        Log.e("REQ", "Exception during request processing", e);
        showError(getString(R.string.err_generic_error), R.drawable.img_err_server);
    }

    public final void openActivity(StringResult result, Class<? extends Activity> cls, Bundle data) {
        Intent intent = new Intent(getActivity(), cls);
        intent.putExtra("ServerResponse", result);
        intent.putExtra("UserSelection", (Parcelable) getArguments().getParcelable("user_selection"));
        if (data != null) {
            // Extras from data are copied through a temporary Intent and merged into the launch
            // intent.
            Intent i = new Intent();
            i.replaceExtras(data);
            intent.putExtras(i);
        }
        // The current activity finishes before the next one starts, so it is not left on the back
        // stack.
        getActivity().finish();
        startActivity(intent);
    }
}
