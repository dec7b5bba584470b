/*
 * Builds the screen where a user types a support message and hands it to an email app. newInstance
 * keeps one shared instance in a static field and points it at the calling activity. onCreateView
 * inflates the view and caches its widgets, and onViewCreated colours them and wires the send
 * icon. Tapping send builds a subject from the stored user record, opens an email chooser with the
 * typed text and clears the input. Pressing back returns to the book screen and drops the shared
 * instance.
 */
package de.melsatro.bookofshadows.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.helper.SQLiteHandler;
import de.melsatro.bookofshadows.model.user.User;

/**
 * Support fragment that inflates message fragment to send a technical report to the Book of Shadows support email address.
 */
public class SupportFragment extends ExtendedFragment {
    protected static final String TAG = "SupportFragment";
    private BookActivity bookActivity;

    /**
     * Shared instance that newInstance reuses until backButtonPress sets it to null. getInstance
     * returns null before the first newInstance call and after back was pressed.
     */
    private static SupportFragment fragment;
    private TextView txtSupportText;
    private TextView txtSendInfo;
    private EditText etxtSupportInput;

    private ImageView ivSend;

    private ConstraintLayout fragmentRootView;

    /**
     * If an instance already exists it is reused. A second call therefore returns the same object,
     * with its bookActivity replaced by the new activity.
     */
    public static final SupportFragment newInstance(BookActivity activity)
    {
        if(SupportFragment.fragment == null) {
            SupportFragment.fragment = new SupportFragment();
        }

        SupportFragment.fragment.setBookActivity(activity);

        return SupportFragment.fragment;
    }

    public static SupportFragment getInstance() {
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_support, container, false);

        this.fragmentRootView = view.findViewById(R.id.fragmentRootView);
        this.txtSupportText = view.findViewById(R.id.txtSupportText);
        this.txtSendInfo = view.findViewById(R.id.txtSendInfo);
        this.etxtSupportInput = view.findViewById(R.id.etxtSupportInput);
        this.ivSend = view.findViewById(R.id.ivSend);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutColors();

        this.ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSupportMail();
            }
        });
    }

    @Override
    public void backButtonPress() {
        this.bookActivity.setFragment(BookFragment.newInstance(this.bookActivity));
        // The shared instance is cleared only after the screen is switched. The next newInstance
        // call then builds a fresh fragment instead of returning this one.
        SupportFragment.fragment = null;
    }

    @Override
    protected void setLayoutColors() {
        super.setLayoutColors();

        this.fragmentRootView.setBackgroundColor(this.colorPrimary);

        this.txtSupportText.setTextColor(this.colorAccent);
        this.txtSendInfo.setTextColor(this.colorAccent);

        // The input box reverses the label scheme, using an accent background with
        // primary-coloured text.
        this.etxtSupportInput.setBackgroundColor(this.colorAccent);
        this.etxtSupportInput.setTextColor(this.colorPrimary);

        this.ivSend.setColorFilter(this.colorAccent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Names the sender in the subject from the locally stored user record. It then launches a
     * chooser that the ACTION_SENDTO mailto intent limits to apps that handle mail.
     */
    private void sendSupportMail()
    {
        String username = this.getContext().getResources().getString(R.string.signed_out_user);

        SQLiteHandler dbHandler = new SQLiteHandler(this.getContext());
        String selfGid = User.loadSelfGid(this.getContext());
        User user = null;
        // A stored gid of exactly "0" skips the database lookup, so the signed-out name stays in
        // place.
        if(!selfGid.matches("0")) {
            user = dbHandler.getUser(selfGid);
        }


        // Example: witch name Ash and gid 42 give "Ash@42", and a null witch name gives just "42".
        // A null user, a null gid or an empty gid keeps the signed-out name.
        if(user != null && user.getGid() != null && !user.getGid().matches("")) {
            username = (user.getWitchName() != null ? user.getWitchName() + "@" : "") + user.getGid();
        }

        String extra_subject = this.getContext().getResources().getString(R.string.support_ticket_subject_prefix) + " " + username;


        // The recipient comes from the mailto URI. Subject and body travel as extras.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@helpdesk.example", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, extra_subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, this.etxtSupportInput.getText().toString());

        this.startActivity(Intent.createChooser(sendIntent, this.getContext().getResources().getString(R.string.choose_email)));

        // The input is cleared and its hint changed as soon as the chooser is started, whether or
        // not the user finishes sending in the mail app.
        this.etxtSupportInput.setText("");
        this.etxtSupportInput.setHint(this.getResources().getString(R.string.support_message_forwarded));
    }

    public BookActivity getBookActivity() {
        return this.bookActivity;
    }

    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }

}
