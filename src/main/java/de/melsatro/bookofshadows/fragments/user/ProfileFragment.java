/*
 * Shows a user's profile with an avatar and a display name. newInstance puts the uid into the
 * arguments, onCreate loads the matching User through SQLiteHandler, and onCreateView only looks
 * up the views. onStart applies colors, fills in the avatar and name, and wires the back button,
 * which replaces this screen with a BookFragment for the activity given through setBookActivity,
 * so that activity has to be set before back is pressed.
 */
package de.melsatro.bookofshadows.fragments.user;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.ExtendedFragment;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.helper.SQLiteHandler;
import de.melsatro.bookofshadows.model.user.User;

public class ProfileFragment extends ExtendedFragment {
    private static final String TAG = "ProfileFragment";
    private static final String PROFILE_ID = "PROFILE_ID";
    /**
     * Most recently created instance, returned by getInstance and overwritten by each newInstance.
     */
    private static ProfileFragment fragment;

    private BookActivity bookActivity;
    private User user;

    private ImageView ivAvatar;
    private TextView txtWitchName;
    private TextView txtRealName;
    private ConstraintLayout clToolbar;
    private ConstraintLayout fragmentRootView;
    private ImageView ivBack;


    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance(String uid) {

        fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // The uid goes into the arguments Bundle, which the framework keeps when it recreates the
        // fragment.
        args.putString(PROFILE_ID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    public static ProfileFragment getInstance() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is loaded only when arguments exist, so the fragment needs the uid from
        // newInstance before onStart fills the views.
        if (getArguments() != null) {
            SQLiteHandler db = new SQLiteHandler(getContext());
            this.user = db.getUser(getArguments().getString(PROFILE_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);


        fragmentRootView = view.findViewById(R.id.fragmentRootView);
        clToolbar = view.findViewById(R.id.clToolbar);

        ivAvatar = view.findViewById(R.id.ivUserImage);
        txtWitchName = view.findViewById(R.id.txtWitchName);
        txtRealName = view.findViewById(R.id.txtRealName);

        ivBack = view.findViewById(R.id.ivBack);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the colors, profile info and back
        // listener are applied again each time.
        setLayoutColors();

        addInfo();


        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Layout.popAnimation(ivBack);
                backButtonPress();
            }
        });
    }

    @Override
    public void backButtonPress() {
        BookFragment fragment = BookFragment.newInstance(bookActivity);
        bookActivity.setFragment(fragment);
    }

    @Override
    protected void setLayoutColors() {
        super.setLayoutColors();

        // The root and the toolbar both take the primary color, so the toolbar blends into the
        // screen.
        fragmentRootView.setBackgroundColor(colorPrimary);
        clToolbar.setBackgroundColor(colorPrimary);
        ivBack.setColorFilter(colorAccent);
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void addInfo() {
        addAvatar();

        String witchName = this.user.getWitchName();
        // Falls back to the account name when no witch name is stored.
        if (witchName != null) {
            txtWitchName.setText(witchName);
        } else {
            txtWitchName.setText(this.user.getName());
        }
    }

    /**
     * Uses a cat icon tinted with the background color as the placeholder and a circle tinted with
     * the accent color as the frame; AppHelper receives the photo URL together with that
     * placeholder.
     */
    private void addAvatar() {
        String url = this.user.getPhotoUrl();

        Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_icon_cat);
        Drawable circle = getContext().getResources().getDrawable(R.drawable.circle);

        drawable.setTint(Layout.getColor(getActivity(), "COLOR_BACKGROUND"));
        circle.setTint(Layout.getColor(getActivity(), "COLOR_ACCENT"));

        ivAvatar.setBackground(circle);
        AppHelper.addUrlToCircleImageView(ivAvatar, url, drawable);

    }

    public BookActivity getBookActivity() {
        return bookActivity;
    }

    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }

}
