/*
 * Shows a coach plan: it loads the coach bitmap, places one TextView per seat at positions from
 * the seat map, and lets the user pick up to four seats, which are mirrored in a row of slot
 * views. newInstance packs the arguments that onCreateView and the done handler read back. The
 * current selection lives in seatSlots.selectedSeats, an insertion-ordered map from each seat to
 * its plan view, which SeatSlots and SeatClickListener both change. The done button copies the
 * selection into userSelection and opens the prebooking summary. The selection is saved in
 * onSaveInstanceState and restored on the next onCreateView.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;

import ua.com.telbevio.R;
import ua.com.telbevio.ui.PrebookingSummaryActivity;

import app.booking2.Seat;
import app.booking2.Session;
import app.booking2.UserSelection;
import app.util.DensityUtils;
import app.seatmap.SeatMap;
import app.seatmap.SeatImage;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

public class SeatSelectionFragment extends Fragment implements View.OnClickListener {
    /**
     * Seat numbers are upper-cased with this locale before being looked up in scheme.seatsById, so
     * case mapping follows Ukrainian rules.
     */
    public static final Locale LOCALE = new Locale("uk", "UA");
    public List<Seat> seats;
    public SeatMap scheme;
    public Button doneButton;
    public UserSelection userSelection;
    public SeatSlots seatSlots;

    /**
     * Slot i shows the i-th selected seat in selection order, so the slots stay packed from the
     * left.
     */
    class SeatSlots {
        public final int[] seatIds = {R.id.img_user_seat_1, R.id.img_user_seat_2, R.id.img_user_seat_3, R.id.img_user_seat_4};
        public final int seatCount = seatIds.length;
        public final View[] seatViews = new View[seatCount];
        /**
         * Insertion order lets the slots be repacked in selection order after a removal; the
         * values are the plan views, which are cleared when their seat is removed.
         */
        public final Map<Seat, View> selectedSeats = Maps.newLinkedHashMap();

        public SeatSlots(View rootView) {
            for (int i = 0; i < seatIds.length; ++i) {
                seatViews[i] = rootView.findViewById(seatIds[i]);
            }
        }

        /**
         * The next free slot is the one at the index equal to the current count, so with two seats
         * chosen the new seat goes into seatViews[2]. When all four slots are full, the call does
         * nothing and the tapped seat stays unselected.
         */
        public void selectSeat(Seat seat, View seatView) {
            if (selectedSeats.size() >= seatCount) {
                return;
            }
            TextView selectedSeatView = (TextView) seatViews[selectedSeats.size()];
            // The slot gets a listener for the same seat and plan view, so tapping the slot
            // deselects the seat just as tapping it on the plan would.
            selectedSeatView.setOnClickListener(new SeatClickListener(seat, seatView));
            selectedSeatView.setSelected(true);
            selectedSeatView.setText(String.valueOf(seat.number));
            selectedSeats.put(seat, seatView);
            seatView.setSelected(true);
        }
    }

    /**
     * Both plan seat views and slot views use this listener. It toggles on the plan view's
     * selected state, not on the view that was clicked.
     */
    class SeatClickListener implements View.OnClickListener {
        public final Seat seat;
        public final View seatView;

        public SeatClickListener(Seat seat, View seatView) {
            this.seat = seat;
            this.seatView = seatView;
        }

        @Override
        public void onClick(View view) {
            if (seatView.isSelected()) {
                // The plan view is selected only through selectSeat, which also put the seat in
                // the map, so remove returns that plan view and it is cleared here.
                seatSlots.selectedSeats.remove(seat).setSelected(false);
                int i = 0;
                // The remaining seats are repacked into slots 0..n-1, and each listener is rebound
                // because the seat at a given index may have shifted. For example, with A, B and C
                // selected and B removed, C moves from slot 2 to slot 1.
                for (Seat selectedSeat : seatSlots.selectedSeats.keySet()) {
                    TextView selectedSeatView = (TextView) seatSlots.seatViews[i];
                    selectedSeatView.setOnClickListener(new SeatClickListener(selectedSeat, seatSlots.selectedSeats.get(selectedSeat)));
                    selectedSeatView.setSelected(true);
                    selectedSeatView.setText(String.valueOf(selectedSeat.number));
                    i++;
                }
                // Trailing slots are emptied and lose their listener, so tapping an empty slot
                // does nothing; in the example above, slot 2 is cleared.
                for (int j = seatSlots.selectedSeats.size(); j < seatSlots.seatCount; j++) {
                    TextView selectedSeatView = (TextView) seatSlots.seatViews[j];
                    selectedSeatView.setOnClickListener(null);
                    selectedSeatView.setSelected(false);
                    selectedSeatView.setText("");
                }
            } else {
                seatSlots.selectSeat(seat, seatView);
            }
            // The done button is enabled only while at least one seat is chosen.
            doneButton.setEnabled(!seatSlots.selectedSeats.isEmpty());
        }
    }

    /**
     * In onCreateView only the done button registers this fragment as its listener; any other id
     * is just logged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done: {
                Bundle params = getArguments();
                // The seats in userSelection are replaced by the chosen seats in selection order.
                userSelection.seats.clear();
                userSelection.seats.addAll(seatSlots.selectedSeats.keySet());
                Session session = params.getParcelable("session");
                // The selection is attached to ACRA crash reports as custom data.
                ACRA.getErrorReporter().putCustomData("userSelection", String.valueOf(userSelection));
                Intent i = new Intent(getActivity(), PrebookingSummaryActivity.class);
                // The session is put in the intent only when it is not the EMPTY instance, which
                // is compared by reference.
                if (session != Session.EMPTY) i.putExtra("Session", session);
                i.putExtra("UserSelection", userSelection);
                startActivity(i);
                break;
            }
            default:
                Log.e("UI", "Can't find onClick() handler for " + getResources().getResourceName(v.getId()));
        }
    }

    /**
     * Arguments are stored under the keys that onCreateView and the done handler read. The seats
     * are copied into an ArrayList because the bundle stores parcelable lists as ArrayList.
     */
    public static SeatSelectionFragment newInstance(Session session, UserSelection userSelection, Collection<Seat> seats, SeatMap scheme) {
        SeatSelectionFragment seatSelectFragment = new SeatSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("session", session);
        args.putParcelable("user_selection", userSelection);
        args.putParcelableArrayList("seats", Lists.newArrayList(seats));
        args.putParcelable("scheme", scheme);
        seatSelectFragment.setArguments(args);
        return seatSelectFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seat_selection, container, false);
        Context context = inflater.getContext();
        doneButton = (Button) view.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        Bundle params = getArguments();
        seats = params.getParcelableArrayList("seats");
        scheme = params.getParcelable("scheme");
        seatSlots = new SeatSlots(view);
        userSelection = params.getParcelable("user_selection");
        view.findViewById(R.id.lay_coach_seats).getBackground().setDither(true);
        SeatImage image = scheme.image;
        ImageView coach = (ImageView) view.findViewById(R.id.img_coach);
        DisplayMetrics screenMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(screenMetrics);
        // These options scale the decoded bitmap from the image's density to the screen density.
        // For example, an image made for 240 dpi, shown on a 480 dpi screen, decodes at twice its
        // width and height.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = image.density.dpi;
        options.inTargetDensity = screenMetrics.densityDpi;
        options.inScaled = true;
        // Look for the car image in external files first, then in the cache, then in the bundled assets
        File carsDir = context.getExternalFilesDir("cars");
        File file;
        if (carsDir != null) {
            file = new File(carsDir, image.fileName + ".png");
        } else {
            file = null;
        }
        // The cache directory is used when external storage is unavailable or has no file for this
        // car.
        if (file == null || !file.exists()) {
            file = new File(context.getCacheDir(), image.fileName + ".png");
        }
        Bitmap bitmap;
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } else {
            bitmap = null;
        }
        // The bundled asset is used both when no file was found and when decoding the file failed.
        if (bitmap == null) {
            AssetManager assets = context.getAssets();
            try (InputStream asset = assets.open("cars/" + image.pngName)) {
                bitmap = BitmapFactory.decodeStream(asset, null, options);
            } catch (IOException e) {
                // If the asset also fails, the bitmap stays null and the coach ImageView shows no
                // image.
                Log.w("CAR", "Can't read car image from assets: " + image.pngName, e);
            }
        }
        coach.setImageBitmap(bitmap);

        // Seats are restored from saved state when it exists. Without saved state nothing is
        // preselected and the done button keeps its state from the layout.
        List<Seat> selectedSeats = savedInstanceState != null ? savedInstanceState.getParcelableArrayList("selected") : null;
        if (selectedSeats == null) {
            selectedSeats = Collections.emptyList();
        } else {
            doneButton.setEnabled(!selectedSeats.isEmpty());
        }
        ViewGroup seatsView = (ViewGroup) view.findViewById(R.id.lay_coach);
        FragmentActivity activity = getActivity();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int carNumber = userSelection.coach.number;
        // The keys mark the seats to restore and the values are filled in as views are created, so
        // a seat missing from the scheme stays null and is skipped.
        Map<Seat, View> seatViews = new HashMap<>();
        for (Seat seat : selectedSeats) {
            seatViews.put(seat, null);
        }
        for (Seat seat : seats) {
            app.seatmap.Seat place = scheme.seatsById.get(seat.number.toUpperCase(LOCALE));
            // A seat with no placement in the scheme is not drawn; this is logged as an error if
            // the seat is selectable and as a warning otherwise.
            if (place == null) {
                String error = "No placement for seat #" + seat.number + " (" + carNumber + ") defined in scheme. Car #"
                        + carNumber + ", " + userSelection.coachClass.name() + " class";
                if (seat.selectable) {
                    Log.e("SEAT", error);
                } else {
                    Log.w("SEAT", error);
                }
            } else {
                TextView seatView = new TextView(activity);
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Scheme coordinates are in dp, so they are converted to pixels and applied as
                // margins inside the RelativeLayout.
                layoutParams.leftMargin = DensityUtils.dpToPx(place.x, metrics);
                layoutParams.topMargin = DensityUtils.dpToPx(place.y, metrics);
                seatView.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
                seatView.setText(place.text);
                seatView.setTextColor(getResources().getColorStateList(R.color.invertable_disableable_bw));
                seatView.setBackgroundResource(R.drawable.bg_coachseat);
                if (seat.selectable) {
                    seatView.setOnClickListener(new SeatClickListener(seat, seatView));
                } else {
                    // Unselectable seats get no listener and are disabled, so the colour state
                    // list draws them in its disabled colour.
                    seatView.setEnabled(false);
                }
                seatView.setGravity(Gravity.CENTER);
                seatsView.addView(seatView);
                if (seatViews.containsKey(seat)) {
                    seatViews.put(seat, seatView);
                }
            }
        }
        // Restored seats are reselected only after all seat views exist, so the slots refill in
        // the saved order.
        for (Seat seat : selectedSeats) {
            View seatView = seatViews.get(seat);
            if (seatView != null) {
                seatSlots.selectSeat(seat, seatView);
            }
        }
        // 18 dp in pixels, for example 36 px at a density of 2.0.
        float carNumberSizeDefaultPx = getActivity().getResources().getDisplayMetrics().density * 18.0f;
        // Each coach-number position in the scheme shows the number of the coach from
        // userSelection.
        for (app.seatmap.Seat number : scheme.coachNumbers) {
            TextView carNumberView = new TextView(activity);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = DensityUtils.dpToPx(number.x, metrics);
            layoutParams.topMargin = DensityUtils.dpToPx(number.y, metrics);
            carNumberView.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
            float textSize = number.textSize;
            // A zero text size or colour in the scheme means unset: defaults are 18 dp in pixels
            // and opaque white.
            if (textSize == 0.0f) {
                textSize = carNumberSizeDefaultPx;
            }
            int color = number.color;
            if (color == 0) {
                color = Color.WHITE;
            }
            carNumberView.setText(String.valueOf(carNumber));
            // Raw pixels, matching the pixel default computed above.
            carNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            carNumberView.setTextColor(color);
            seatsView.addView(carNumberView);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("selected", Lists.newArrayList(seatSlots.selectedSeats.keySet()));
    }
}
