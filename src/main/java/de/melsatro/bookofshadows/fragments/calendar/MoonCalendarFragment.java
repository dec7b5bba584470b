/*
 * Shows one month of moon phases. The fragment is created through newInstance with its activity,
 * year and zero-based month, and it inflates a toolbar and a container. On each onStart it colours
 * the layout and rebuilds rows of seven day cells. Each cell shows the day number and a
 * MoonDayView fed with the phase and lunation that MoonphaseCalculator computed for that day. Both
 * the back arrow and the back button replace the fragment with a new BookFragment through the same
 * BookActivity.
 */
package de.melsatro.bookofshadows.fragments.calendar;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.calendar.MoonphaseCalculator;
import de.melsatro.bookofshadows.fragments.ExtendedFragment;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.views.MoonDayView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows the moon phase of every day of one month, seven days to a row.
 */
public class MoonCalendarFragment extends ExtendedFragment {

    private static final String TAG = "MoonCalendarFragment";
    private static final int DAYS_PER_ROW = 7;
    /**
     * Edge length of each moon in dp, converted to pixels for every cell.
     */
    private static final int MOON_SIZE_DP = 40;

    private BookActivity bookActivity;
    /**
     * The month is zero-based like Calendar.MONTH, for example 0 for January.
     */
    private int year;
    private int month;

    private ConstraintLayout rootLayout;
    private ConstraintLayout clToolbar;
    private TextView txtTitle;
    private ImageView ivBack;
    private LinearLayout llMoonCalendarDays;

    /**
     * This is the only place the activity, year and month are set; the default constructor leaves
     * them null and 0.
     */
    public static MoonCalendarFragment newInstance(BookActivity bookActivity, int year, int month) {
        MoonCalendarFragment fragment = new MoonCalendarFragment();
        fragment.bookActivity = bookActivity;
        fragment.year = year;
        fragment.month = month;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moon_calendar, container, false);
        this.rootLayout = view.findViewById(R.id.rootLayout);
        this.clToolbar = view.findViewById(R.id.clToolbar);
        this.txtTitle = view.findViewById(R.id.txtTitle);
        this.ivBack = view.findViewById(R.id.ivBack);
        this.llMoonCalendarDays = view.findViewById(R.id.llMoonCalendarDays);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // clear() zeroes every field first, so the date becomes midnight on day 1 and not the
        // current time; with the zero-based month, (year, 1) means February.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(this.year, this.month, 1);
        // The pattern gives the full month name and a four-digit year, in the default locale's
        // language.
        this.txtTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                .format(calendar.getTime()));

        this.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Layout.popAnimation(MoonCalendarFragment.this.ivBack);
                backButtonPress();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cells take their colours from the fields set here, so they are rebuilt afterwards.
        setLayoutColors();
        refreshCalendar();
    }

    @Override
    public void backButtonPress() {
        // A new BookFragment is built on each press and shown through the activity passed to
        // newInstance.
        BookFragment fragment = BookFragment.newInstance(this.bookActivity);
        this.bookActivity.setFragment(fragment);
    }

    @Override
    protected void setLayoutColors() {
        super.setLayoutColors();

        // Uses the colour fields inherited from ExtendedFragment, read after
        // super.setLayoutColors() has run.
        this.rootLayout.setBackgroundColor(this.colorBackground);
        this.clToolbar.setBackgroundColor(this.colorPrimary);
        this.txtTitle.setTextColor(this.colorPrimary);
        this.ivBack.setColorFilter(this.colorAccent);
    }

    private void refreshCalendar() {
        // Clearing first keeps repeated onStart calls from stacking duplicate rows.
        this.llMoonCalendarDays.removeAllViews();

        // The calculator takes months 1 to 12 and fills index day - 1.
        MoonphaseCalculator calc = new MoonphaseCalculator();
        calc.calc(this.year, this.month + 1);

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(this.year, this.month, 1);
        // getActualMaximum gives this month's real length, for example 28 or 29 for February
        // depending on the year, so the loop stops at the month's last day.
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        LinearLayout row = null;
        for (int day = 1; day <= days; day++) {
            // A new row starts on days 1, 8, 15, 22 and 29, so a 31-day month ends with a row of 3
            // cells; row is assigned on day 1 and is never null when addView runs.
            if ((day - 1) % DAYS_PER_ROW == 0) {
                row = new LinearLayout(this.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                // The weight sum keeps the cells of a short last row as wide as the others.
                row.setWeightSum(DAYS_PER_ROW);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                this.llMoonCalendarDays.addView(row);
            }
            // Index day - 1 maps day 1 to index 0 of the calculator's arrays.
            row.addView(getDayCell(day, calc.phases[day - 1], calc.lunations[day - 1]));
        }
    }

    private LinearLayout getDayCell(int day, double phase, int lunation) {
        LinearLayout cell = new LinearLayout(this.getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is given in raw pixels, not dp.
        cell.setPadding(0, 8, 0, 8);
        // Width 0 with weight 1 shares the row's width equally among the cells, seven to the
        // weight sum.
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        TextView txtDay = new TextView(this.getContext());
        txtDay.setText(String.valueOf(day));
        txtDay.setTextColor(this.colorPrimary);
        txtDay.setGravity(Gravity.CENTER);
        cell.addView(txtDay, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Converts dp to pixels with the screen density; at density 2.0, 40 dp becomes 80 px, and
        // rounding yields whole pixels.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOON_SIZE_DP,
                getResources().getDisplayMetrics()));
        MoonDayView moonDayView = new MoonDayView(this.getContext());
        moonDayView.setPhaseLunation(phase, lunation);
        cell.addView(moonDayView, new LinearLayout.LayoutParams(size, size));

        return cell;
    }
}
