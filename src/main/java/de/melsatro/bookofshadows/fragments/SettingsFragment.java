/*
 * Builds the app's settings screen from an XML preference resource and handles taps on its
 * entries. The lock, backup and layout entries all go to onPreferenceClick. That method inflates a
 * matching layout into an AlertDialog, connects its switches and buttons to the Settings, Backup
 * and Layout helpers, and tints the views with the theme colors. The beta, ads, support and
 * privacy entries get their own listeners, which open a dialog, start an ACTION_VIEW intent or
 * swap the host BookActivity's fragment. The BookActivity must be set through newInstance before
 * onCreatePreferences runs, because billing setup and several listeners use it.
 */
package de.melsatro.bookofshadows.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.Settings;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Backup;
import de.melsatro.bookofshadows.helper.BillingHelper;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.helper.QustomDialogBuilder;

import java.util.ArrayList;

/**
 * The fragment is its own click listener, so one method serves the lock, backup and layout
 * entries. Every listener here returns false, which leaves the click unconsumed so the
 * preference's default handling can still run.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
    /**
     * Each key must match a preference key in the settings XML resource. findPreference returns
     * null for a missing key, and the listener call that follows would then throw a
     * NullPointerException.
     */
    private static final String KEY_BACKUP = "KEY_BACKUP";
    private static final String KEY_LOCK = "KEY_LOCK";
    private static final String KEY_LAYOUT = "KEY_LAYOUT";
    private static final String KEY_BETA = "KEY_BETA";
    private static final String KEY_NOTIFICATIONS = "KEY_NOTIFICATIONS";
    private static final String KEY_SUPPORT = "KEY_SUPPORT";
    private static final String KEY_PRIVACY_POLICIES = "KEY_PRIVACY_POLICIES";
    private static final String KEY_ADS_DISABLE = "KEY_ADS_DISABLE";

    /**
     * Preference handles found once in onCreatePreferences; they are used to attach listeners and,
     * for the ads entry, to change visibility from the billing callbacks.
     */
    private Preference prefBackup;
    private Preference prefLock;
    private Preference prefLayout;
    private Preference prefBeta;
    private Preference prefSupport;
    private Preference prefPrivacyPolicies;
    private Preference prefDisableAds;

    /**
     * Views from the dialogs are kept in fields so that reloadColors, onStart and the save button
     * can reach them after the dialog was built. Each stays null until its dialog has been opened
     * at least once.
     */
    private Button btnColorPrimary;
    private Button btnColorBackground;
    private Button btnColorAccent;
    private Button btnSaveCss;
    private TextView txtBackupUri;
    private TextView txtAutoBackup;
    private EditText etxtCSS;
    /**
     * Host activity used for fragment swaps, billing, the permission request and backups. It is
     * set only through newInstance or setBookActivity.
     */
    private BookActivity bookActivity;

    /**
     * Use this factory instead of the constructor, because onCreatePreferences reads bookActivity
     * at once and would fail if it were still null.
     */
    public static final SettingsFragment newInstance(BookActivity bookActivity){
        SettingsFragment f = new SettingsFragment();
        f.setBookActivity(bookActivity);
        return f;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference hierarchy must be inflated first; every findPreference call below depends
        // on it.
        addPreferencesFromResource(R.xml.settings);
        prefLock = findPreference(KEY_LOCK);
        prefLock.setOnPreferenceClickListener(this);
        prefBackup = findPreference(KEY_BACKUP);
        prefBackup.setOnPreferenceClickListener(this);
        prefLayout = findPreference(KEY_LAYOUT);
        prefLayout.setOnPreferenceClickListener(this);


        prefBeta = findPreference(KEY_BETA);
        // The beta entry first shows a confirmation dialog. Only its OK button opens the testing
        // page through an external ACTION_VIEW intent, while Cancel just closes the dialog.
        prefBeta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(getContext())
                        .setTitle(getContext().getResources().getString(R.string.beta_dialog_title))
                        .setMessage(getContext().getResources().getString(R.string.beta_dialog_text));
                qustomDialogBuilder.setPositiveButton(getContext().getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("https://play.google.com/apps/testing/de.melsatro.bookofshadows");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                qustomDialogBuilder.setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                qustomDialogBuilder.show();
                return false;
            }
        });
        prefDisableAds = findPreference(KEY_ADS_DISABLE);
        // Opens the billing screen inside the host activity instead of in a dialog.
        prefDisableAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                bookActivity.setFragment(BillingFragment.newInstance(bookActivity));
                return false;
            }
        });

        // The ads entry can be hidden on two separate paths. It is hidden right away when the
        // helper already reports a subscription, and later from the asynchronous billing callback
        // when setup ends with a response code other than OK. No code here shows the entry again
        // once it is hidden.
        BillingHelper ah = bookActivity.getAds().getBillingHelper();
        ah.getClient().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                BillingHelper.logBilling(responseCode);
                // Any result other than OK hides the entry, for example when the billing service
                // is unavailable on the device. The response code is logged before this check in
                // every case.
                if(responseCode != BillingClient.BillingResponseCode.OK) {
                    prefDisableAds.setVisible(false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });

        // Checked synchronously after startConnection returns, so it does not wait for the billing
        // setup callback.
        if(ah.hastSubscription())
            prefDisableAds.setVisible(false);

        prefSupport = findPreference(KEY_SUPPORT);
        // Like the ads entry, this replaces the current fragment in the host activity instead of
        // opening a dialog.
        prefSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                bookActivity.setFragment(SupportFragment.newInstance(bookActivity));
                return false;
            }
        });
        prefPrivacyPolicies = findPreference(KEY_PRIVACY_POLICIES);
        // Opens the privacy policy page in an external app through an ACTION_VIEW intent.
        prefPrivacyPolicies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("https://www.privacy-publisher.example/datenschutz.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return false;
            }
        });

        // Tells the host that this fragment adds items to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // txtBackupUri is non-null only after the backup dialog has been opened. In that case the
        // label is rebuilt when the fragment starts again, so a backup folder that changed while
        // the fragment was stopped is shown.
        if(txtBackupUri != null)
            reloadBackupUriText(txtBackupUri);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //Reaktion auf die Auswhal einer Einstellung
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // One builder is shared by all cases. For a key the switch does not handle, v stays null,
        // no dialog is shown and the final background tint is skipped.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View v = null;

        //Je nachdem welches Objekt ausgewählt wurde...
        switch (preference.getKey()){
            case KEY_NOTIFICATIONS: {
                //Erstelle einen neuen Dialog mit der Settings_notification-TableLayout als Inhalt
                v = getActivity().getLayoutInflater().inflate(R.layout.settings_notifications, null);

                /*  Steuert den Switch, welcher die Benachrichtigungen zum Vollmond und
                *   Neumond aktiviert oder deaktiviert. */
                Switch switchMoonNotifications = v.findViewById(R.id.switchMoonNotifications);
                switchMoonNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        //TODO
                        //Noch keine Funktion implementiert
                    }
                });

                //Zeige den Dialog an
                builder.setView(v);
                builder.create().show();
                builder.setTitle(R.string.settings_notifications);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            }
            case KEY_BACKUP: {
                //Ab SDK 23 müssen fehlende Speicher-Berechtigungen zur Laufzeit angefragt werden
                if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The SDK check limits the runtime request to API 23 and newer, and both
                    // permissions are requested if either one is missing. The request returns at
                    // once, so the dialog below is built whether or not access is granted. The
                    // answer, with request code 1, goes to bookActivity because the request is
                    // made on it.
                    ActivityCompat.requestPermissions(bookActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                //Erstelle eine neue Instanz von Backup mit der zugehörigen Activity.

                final Backup backup = new Backup(bookActivity);
                //Erstelle einen neuen Dialog mit der Settings_backup-TableLayout als Inhalt
                v = getActivity().getLayoutInflater().inflate(R.layout.settings_backup, null);

                //Suche und verknüpfe alle Steuerungselemente
                Switch switchAutoBackup = v.findViewById(R.id.switchSettingsAutoBackup);
                //globale LinearLayouts
                LinearLayout llBackupUri = v.findViewById(R.id.llBackupUri);
                // These rows, together with the backup URI row, are shown or hidden as a group by
                // the auto backup switch.
                LinearLayout llImport = v.findViewById(R.id.llImport);
                LinearLayout llExport = v.findViewById(R.id.llExport);
                LinearLayout llClearUnused = v.findViewById(R.id.llClearUnused);
                //globale Buttons
                Button btnImport = v.findViewById(R.id.btnSettingsImportBook);
                Button btnExport = v.findViewById(R.id.btnSettingsExportBook);
                Button btnClearUnused = v.findViewById(R.id.btnClearUnused);

                //ganz globale TextViews :'D
                txtBackupUri = v.findViewById(R.id.txtBackupUri);
                txtAutoBackup = v.findViewById(R.id.txtSettingsAutoBackup);

                //Setze die Anzeige des Switches auf "Aktiviert/ Deaktiviert" und den Wert auf den gespeicherten Backup-Status
                switchAutoBackup.setText(AppHelper.convertBoolean(getContext(), backup.isBackupEnabled()));
                // The switch gets its initial state before its listener is attached, so this
                // setChecked neither rewrites the stored flag nor clears the stored folder.
                switchAutoBackup.setChecked(backup.isBackupEnabled());

                //Helperlisten, welche alle Elemente enthalten, die im folgenden bei Bedarf ein- oder ausgeblendet werden
                final ArrayList<View> autoBackupViews = new ArrayList<View>();
                // The list holds the four rows whose visibility follows the auto backup state; the
                // switch itself stays visible.
                autoBackupViews.add(llBackupUri);
                autoBackupViews.add(llImport);
                autoBackupViews.add(llExport);
                autoBackupViews.add(llClearUnused);
                //Helpervariable für die setVisibility()-Funktion, "View.GONE" entspricht 8
                final int autoBackupVisibility = backup.isBackupEnabled() ? View.VISIBLE : View.GONE;

                //Wenn der Switch gedrückt wird...
                switchAutoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Runs on every toggle after setup. It shows or hides the four rows, updates
                    // the switch label and the stored flag, and resets the folder to Uri.EMPTY
                    // when backup is turned off. It then rebuilds the folder label.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        //Dann je nach Wert von isChecked, blende alle Auswahlelemente ein oder aus
                        if(isChecked)
                            setVisibility(autoBackupViews, View.VISIBLE);
                        else
                            setVisibility(autoBackupViews, View.GONE);

                        //Setze TextAnzeige auf "Aktiviert/ Deaktiviert" und speichere den Backup-Status
                        switchAutoBackup.setText(AppHelper.convertBoolean(getContext(), isChecked));
                        // The flag is stored before the folder is cleared. The label refresh
                        // afterwards reads the folder back through a new Backup instance.
                        backup.setBackupEnabled(isChecked);
                        //Vor allen Dingen, setze auch den Backup-Ordner auf keinen Ordner
                        if(!isChecked)
                            backup.setBackupFolderUri(Uri.EMPTY);
                        //reloadBackupUriText(...) ist lediglich ein Helper, welcher nötig ist, wenn sich das ausgewählte
                        //Backupverzeichnis ändert, dies tut es in allen Fällen außer dem direkten Verlassen des Dialogs, auch
                        //dient die Funktion zum starten anzeigen der aktuellen Einstellungen
                        reloadBackupUriText(txtBackupUri);
                    }
                });

                //Setze alle Aktionen für die Buttons
                btnExport.setOnClickListener(new View.OnClickListener() {
                    // Export passes mode 1 and import passes mode 2 to the same Backup dialog
                    // method, which reads the number. Both buttons share the single Backup
                    // instance created for this dialog.
                    @Override
                    public void onClick(View v) {
                        backup.showBackupDialog(1);
                    }
                });
                btnImport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backup.showBackupDialog(2);
                    }
                });
                btnClearUnused.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is deleted here; the removal runs only after the confirmation
                        // dialog's OK button.
                        showRemoveUnusedDialog(backup);
                    }
                });

                //Setze die aktuelle URI-Quelle und blende eventuell mit Helpervariable aus
                reloadBackupUriText(txtBackupUri);
                // The starting visibility comes from the flag read when the dialog was built, so
                // the four rows start hidden when auto backup is off.
                setVisibility(autoBackupViews, autoBackupVisibility);

                //Setze die Farben des Layouts
                llBackupUri.setBackgroundColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                // Colors are looked up through Layout.getColor each time the dialog is built. A
                // color changed in the layout dialog therefore takes effect the next time this
                // dialog opens.
                txtBackupUri.setTextColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                txtBackupUri.setBackgroundColor(Layout.getColor(getContext(), "COLOR_ACCENT"));
                btnImport.setBackgroundColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                btnImport.setTextColor(Layout.getColor(getContext(), "COLOR_ACCENT"));
                btnExport.setBackgroundColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                btnExport.setTextColor(Layout.getColor(getContext(), "COLOR_ACCENT"));
                btnClearUnused.setBackgroundColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                btnClearUnused.setTextColor(Layout.getColor(getContext(), "COLOR_ACCENT"));
                txtAutoBackup.setTextColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));

                // Applies the theme colors to the switch, as is done for every switch in these
                // dialogs.
                Layout.colorSwitch(getContext(),switchAutoBackup);

                //Zeige den Dialog an
                builder.setView(v);
                builder.create().show();
                break;
            }
            // The layout dialog combines the cover switch, the CSS editor and three color buttons,
            // with each control writing its setting directly.
            case KEY_LAYOUT:
                v = getActivity().getLayoutInflater().inflate(R.layout.settings_layout, null);

                Switch switchSkipCover = v.findViewById(R.id.switchSkipCover);
                etxtCSS = v.findViewById(R.id.etxtCSS);
                // Filled with the stored CSS. Edits are saved only by the save button, so closing
                // the dialog without tapping it drops them.
                etxtCSS.setText(Settings.getCss(getContext()));
                btnSaveCss = v.findViewById(R.id.btnSaveCss);
                btnSaveCss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the editor's text when tapped, not when the dialog was built, and
                        // confirms the save with a short green toast.
                        Settings.setCss(getContext(), etxtCSS.getText().toString());
                        AppHelper.customToast(getActivity(), getString(R.string.Saved), Toast.LENGTH_SHORT, getResources().getColor(R.color.darkgreen), getResources().getColor(R.color.white));
                    }
                });
                btnSaveCss.setBackgroundColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                btnSaveCss.setTextColor(Layout.getColor(getContext(), "COLOR_ACCENT"));
                btnColorPrimary = v.findViewById(R.id.btnColorPrimary);
                btnColorPrimary.setTextColor(Layout.getColor(getContext(), "COLOR_ACCENT"));

                btnColorBackground = v.findViewById(R.id.btnColorCover);
                btnColorBackground.setTextColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));

                btnColorAccent = v.findViewById(R.id.btnColorSecondary);
                btnColorAccent.setTextColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                switchSkipCover.setTextColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                // setChecked runs before the listener is attached, so the initial value is not
                // written back to the settings.
                switchSkipCover.setChecked(Settings.skipCover(getContext()));

                switchSkipCover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Settings.setSkipCover(getContext(), isChecked);
                    }
                });
                // Paints the three color buttons with their current colors before the dialog
                // appears.
                reloadColors();


                btnColorPrimary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each color button passes its own key and this fragment to the picker;
                        // the three buttons differ only in that key.
                        Layout.openColorPicker(getActivity(), "COLOR_PRIMARY", SettingsFragment.this);
                    }
                });

                btnColorBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Layout.openColorPicker(getActivity(), "COLOR_BACKGROUND", SettingsFragment.this);
                    }
                });

                btnColorAccent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Layout.openColorPicker(getActivity(), "COLOR_ACCENT", SettingsFragment.this);
                    }
                });

                // Styles the cover switch with the theme colors after all its other settings are
                // applied.
                Layout.colorSwitch(getContext(), switchSkipCover);


                //Zeige den Dialog an
                builder.setView(v);
                builder.create().show();
                break;
            case KEY_LOCK:
                v = getActivity().getLayoutInflater().inflate(R.layout.settings_authentication, null);
                // Read once to set the switch's starting position and label. After that, the
                // listener keeps the stored setting and the label in step.
                boolean authenticationEnabled = Settings.isAuthenticationEnabled(getContext());

                TextView txtAuthenticationInfo = v.findViewById(R.id.txtAuthenticationInfo);
                Switch switchAuthenticationEnabled = v.findViewById(R.id.switchAuthenticationEnabled);
                // Set before the listener is attached, so this first setChecked does not write the
                // setting back.
                switchAuthenticationEnabled.setChecked(authenticationEnabled);
                switchAuthenticationEnabled.setText(convertToEnabledDisabledString(authenticationEnabled));
                switchAuthenticationEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle stores the new value at once; there is no confirm step.
                        Settings.setAuthenticationEnabled(getContext(), isChecked);
                        switchAuthenticationEnabled.setText(convertToEnabledDisabledString(isChecked));
                    }
                });

                txtAuthenticationInfo.setTextColor(Layout.getColor(getContext(), "COLOR_PRIMARY"));
                Layout.colorSwitch(getContext(), switchAuthenticationEnabled);

                //Zeige den Dialog an
                builder.setView(v);
                builder.create().show();
                break;
        }
        // Applied after the dialog is shown, which still takes effect because the dialog shows
        // this same view object. Each handled case gets the accent color as its background.
        if(v != null)
            v.setBackgroundColor(Layout.getColor(getContext(), "COLOR_ACCENT"));
        return false;
    }

    /**
     * Public; the backup dialog's clean-up button calls it with that dialog's Backup instance. The
     * warning title and message are built in code rather than inflated from a layout.
     */
    public void showRemoveUnusedDialog(final Backup backup){
        TextView txtWarning = new TextView(bookActivity);
        txtWarning.setTextColor(Layout.getColor(bookActivity, "COLOR_ACCENT"));
        txtWarning.setText("Warning!");
        txtWarning.setTypeface(null, Typeface.BOLD);

        TextView txtMessage = new TextView(bookActivity);
        txtMessage.setText("Do you want to remove all images that are not used in your book from backup folder?");
        txtMessage.setTextColor(Layout.getColor(bookActivity, "COLOR_ACCENT"));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // setMargins takes pixels, so the 8 is not scaled for screen density.
        params.setMargins(8, 0, 8, 0);

        LinearLayout llContainer = new LinearLayout(bookActivity);
        llContainer.setOrientation(LinearLayout.VERTICAL);
        llContainer.addView(txtWarning);
        llContainer.addView(txtMessage);
        llContainer.setLayoutParams(params);

        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(bookActivity).setCustomView(llContainer);
        qustomDialogBuilder.setPositiveButton(bookActivity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK starts the removal. It passes the book the activity currently holds, so
                // Backup can tell which images are still used.
                backup.removeUnusedBackupFiles(bookActivity.getBook());
            }
        });
        qustomDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        qustomDialogBuilder.show();
    }

    /**
     * Builds the folder label from the stored folder's path. A path with a colon shows only the
     * text after the first colon: /tree/primary:Books shows Books, and a/b:c:d shows only c. A
     * non-empty path without a colon is shown whole, and otherwise the empty-folder text from the
     * resources is used.
     */
    private void reloadBackupUriText(TextView txtUri){
        // A new Backup is created on each call, so the label shows the folder as it is stored at
        // that moment.
        Backup backup = new Backup(getActivity());
        String backupUri = backup.getBackupFolderUri().getPath();
        String[] paths = backupUri.split(":");
        if(paths != null && paths.length > 1)
            txtUri.setText("Backup URI\n" + paths[1]);
        else if (backup.getBackupFolderUri() != Uri.EMPTY && !backupUri.matches(""))
            txtUri.setText("Backup URI\n" + backupUri);
        else
            txtUri.setText(getResources().getString(R.string.backup_uri_empty));
    }

    /**
     * Returns the enabled string for true and the disabled string for false, both read from the
     * resources.
     */
    private String convertToEnabledDisabledString(boolean value){
        String text = getResources().getString(R.string.disabled);
        if(value)
            text = getResources().getString(R.string.enabled);
        return text;
    }

    /**
     * Public and null-checked because the color buttons exist only after the layout dialog has
     * been opened; before that, the call does nothing.
     */
    public void reloadColors() {
        if(btnColorPrimary != null)
            btnColorPrimary.setBackgroundColor(Layout.getColor(getActivity(), "COLOR_PRIMARY"));
        if(btnColorBackground != null)
            btnColorBackground.setBackgroundColor(Layout.getColor(getActivity(), "COLOR_BACKGROUND"));
        if(btnColorAccent != null)
            btnColorAccent.setBackgroundColor(Layout.getColor(getActivity(), "COLOR_ACCENT"));
    }

    /**
     * Applies one visibility value to every view in the list; it is used for the four auto backup
     * rows.
     */
    private void setVisibility(ArrayList<View> views, int visibility){
        for(View view : views) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public BookActivity getBookActivity() {
        return bookActivity;
    }

    /**
     * Must be called before onCreatePreferences runs; newInstance does this.
     */
    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }
}
