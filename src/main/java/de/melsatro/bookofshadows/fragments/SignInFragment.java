package de.melsatro.bookofshadows.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.activities.RequestActivity;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.model.user.User;

/**
 * Sign-in screen. The instance created last is kept in a static field so other code can reach it
 * through getInstance.
 */
public class SignInFragment extends Fragment{
    //Tag für spätere Ausgaben im Log
    protected static final String TAG = "SignInFragment";

    //Buttons etc.
    private Button btnSignIn;

    private BookActivity bookActivity;

    //Instanz der Klasse für die Wiederverwendung
    private static SignInFragment fragment;

    /**
     * Each call replaces the stored instance. The activity is held in a field; the arguments
     * bundle stays empty.
     */
    public static final SignInFragment newInstance(BookActivity bookActivity){
        SignInFragment.fragment = new SignInFragment();
        SignInFragment.fragment.setBookActivity(bookActivity);
        Bundle arg = new Bundle(0);
        SignInFragment.fragment.setArguments(arg);
        return SignInFragment.fragment;
    }

    public static SignInFragment getInstance() {
        return SignInFragment.fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Zeige das Layout des Fragments an
        View v = inflater.inflate(R.layout.fragment_signin, container, false);
        //Sorge dafür, dass alle Steuerungselemente nutzbar sind
        btnSignIn = v.findViewById(R.id.btnSingIn_SignInActicity);

        //Wenn nutzer auf einen Anmelde-Button tippt
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Nur wenn der Nutzer noch nicht angemeldet ist
                if(GoogleSignIn.getLastSignedInAccount(getActivity()) == null){
                    //Erfrage die Intent-Daten um die Anmelde-Activity anzuzeigen
                    Intent signInIntent = User.getSignInIntent();
                    //Zeigt sie an
                    startActivityForResult(signInIntent, RequestActivity.REQUEST_CODE_SIGNIN);
                }
            }
        });

        //Zeige diese Ansicht des Fragments der Activity dann wieder an
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
    }

    //Wenn eine andere Activity, in diesem Fall die Anmelde-Activity, zurück zu diesem Fragment kehrt
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Prüft ob die Activity mit ergebnis zurückkehrt und ob die RQUEST_CODE passt
        if (resultCode == Activity.RESULT_OK && requestCode == RequestActivity.REQUEST_CODE_SIGNIN) {
            //Wenn beides zutrifft, wird das Anmeldeergebnis an die User-Klasse übergeben
             User.onLoginResult(getContext(), data);
        }
    }

    /**
     * Returns to the book and clears the static instance, so getInstance yields null afterwards.
     */
    public void backButtonPress(){
        BookActivity bookActivity = (BookActivity) getActivity();
        bookActivity.setFragment(BookFragment.newInstance(bookActivity));
        SignInFragment.fragment = null;
    }

    public BookActivity getBookActivity() {
        return bookActivity;
    }

    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }
}
