/*
 * Hosts the book and its editor fragments in one content frame, together with banner ads, image
 * insertion and backup handling. onCreate builds the Book and Ads, requests access to the backup
 * folder, and shows a page editor if a static editor instance is still set, otherwise the book
 * fragment. It then offers either a rating dialog or a prompt to set up backup. onStart imports
 * HTML passed in the intent once and shows the bottom banner. onActivityResult routes picked
 * images into the open page editor and passes backup import or export results to Backup. Static
 * fields let other code reach the running activity and its current fragment.
 */
package de.melsatro.bookofshadows.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.shurajcodx.appratingdialog.AppRatingDialog;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.fragments.ExtendedFragment;
import de.melsatro.bookofshadows.fragments.SettingsFragment;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.fragments.book.PageEditorFragment;
import de.melsatro.bookofshadows.fragments.book.PageHTMLEditorFragment;
import de.melsatro.bookofshadows.helper.Ads;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Backup;
import de.melsatro.bookofshadows.model.editor.Book;

import java.util.List;

/**
 * Book activity
 * This is the main activity for all other fragments. Returns back to the home or book overview, if
 * no fragment is stored.
 *
 * @see BookFragment
 * @see Book
 */
public class BookActivity extends RequestActivity {

    /**
     * Request codes checked in onActivityResult; codes 1 and 2 are passed to Backup.
     */
    public static final int REQUESTCODE_BACKUP_IMPORT = 2;
    public static final int REQUESTCODE_IMPORT_PAGE = 4;
    public static final int REQUESTCODE_BACKUP_EXPORT = 1;
    /**
     * Used as the rating dialog's trigger count.
     */
    public static final int RATE_DAY = 16;
    private static final String TAG = BookActivity.class.getSimpleName();
    /**
     * Set by setFragment and cleared by openSettings; when it is null, Back shows a new
     * BookFragment instead of delegating to a fragment.
     */
    private static ExtendedFragment currentFragment = null;
    /**
     * Created in every onCreate; onStart sends intent imports to it.
     */
    private static BookFragment defaultBookFragment = null;
    /**
     * Set in onCreate and onStart and returned by getActivity; it stays null until the first
     * onCreate.
     */
    private static BookActivity activity = null;
    private Ads ads;
    private ConstraintLayout rootView;
    private LinearLayout adViewBottom;
    private LinearLayout adViewTop;
    private Book book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments below are built from the book, so none is restored from the saved state:
        // a restored one would lack what only its newInstance sets.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        activity = this;
        book = new Book(this);
        ads = new Ads(this);

        Backup backup = new Backup(this);
        // Requests access to the folder where backups and stored images live.
        backup.getUriPermissions(backup.getBackupFolderUri());

        rootView = findViewById(R.id.rootView);
        adViewTop = findViewById(R.id.adViewContainerTop);
        adViewBottom = findViewById(R.id.adViewContainerBottom);

        defaultBookFragment = BookFragment.newInstance(this);
        // A page editor whose static instance is still set is shown again in place of the book.
        if (PageEditorFragment.getInstance() != null) {
            setFragment(PageEditorFragment.getInstance());
        }
        else if (PageHTMLEditorFragment.getInstance() != null ) {
            setFragment(PageHTMLEditorFragment.getInstance());
        }
        else {
            setFragment(defaultBookFragment);
        }

        /* Rating dialog */
        AppRatingDialog appRatingDialog = new AppRatingDialog.Builder(this)
                .setTriggerCount(RATE_DAY)
                .setRepeatCount(1)
                .setLayoutBackgroundColor(android.R.color.white)
                .setIconDrawable(true, ContextCompat.getDrawable(this, R.drawable.app_icon))
                .setTitleText(getResources().getString(R.string.rating_dialog_custom_title) + " " + getResources().getString(R.string.app_name) + "!")
                .setMessageText(R.string.rating_dialog_custom_message)
                .setRateButtonText(R.string.rate_app, null)
                .setRateButtonBackground(R.color.rateBackground)
                .setNeverRateButtonText(getResources().getString(R.string.ask_never), null)
                .setRateLaterButtonText(getResources().getString(R.string.ask_later), null)
                .build();


        /* Backup check */
        if (backup.isBackupEnabled()) {
            appRatingDialog.show();
        }
        else {
            backup.showBackupNotSetDialog(this);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        activity = this;

        Intent intent = getIntent();
        String importHtml = intent.getStringExtra(AuthenticationActivity.INTENT_IMPORT_HTML);
        if (importHtml != null && !importHtml.equals("")) {
            // After importing, the extra is overwritten with "", so a later onStart, for example
            // after returning from another activity, fails the check above and does not import the
            // page a second time.
            defaultBookFragment.importPage(this, importHtml);
            intent.putExtra(AuthenticationActivity.INTENT_IMPORT_HTML, "");
        }
        showBannerBottom();
        setBannerBottomGravity(android.view.Gravity.CENTER);
    }

    /**
     * Both containers are emptied first, so at most one banner shows; the same applies to
     * showBannerBottom.
     */
    private void showBannerTop() {
        // If any ad is loaded, the view group should be empty
        if (this.adViewBottom != null) {
            this.adViewBottom.removeAllViews();
        }
        if (this.adViewTop != null) {
            this.adViewTop.removeAllViews();
        }

        if (this.adViewTop != null && this.ads != null) {
            this.ads.initBanner(this.adViewTop);
        }
    }

    private void setBannerTopGravity(int gravity) {
        this.adViewTop.setGravity(gravity);
    }

    private void showBannerBottom() {
        // If any ad is loaded, the view group should be empty
        if (this.adViewBottom != null) {
            this.adViewBottom.removeAllViews();
        }
        if (this.adViewTop != null) {
            this.adViewTop.removeAllViews();
        }

        if (this.adViewBottom != null && this.ads != null) {
            this.ads.initBanner(this.adViewBottom);
        }
    }

    public void setBannerBottomGravity(int gravity) {
        this.adViewBottom.setGravity(gravity);
    }

    /**
     * Removes the banners from both containers without reloading either one.
     */
    public void hideBanner() {
        if (this.adViewTop != null) {
            this.adViewTop.removeAllViews();
        }
        if (this.adViewBottom != null) {
            this.adViewBottom.removeAllViews();
        }
    }

    @Override
    protected void onPause() {
        // Open editors are saved before the activity pauses, so edits survive leaving the app.
        if (PageEditorFragment.getInstance() != null) {
            PageEditorFragment.getInstance().save(false);
        }
        if (PageHTMLEditorFragment.getInstance() != null) {
            PageHTMLEditorFragment.getInstance().save(false);
        }
        super.onPause();
    }

    public void openSettings() {
        // Settings is not an ExtendedFragment, so this field is cleared; Back from settings then
        // shows a new BookFragment.
        this.currentFragment = null;
        SettingsFragment fragment = SettingsFragment.newInstance(this);
        getSupportFragmentManager().beginTransaction().addToBackStack(fragment.getTag()).replace(R.id.content_frame, fragment).commit();
    }

    public void setFragment(ExtendedFragment fragment) {
        this.currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().addToBackStack(fragment.getTag()).replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The current fragment decides what Back does; super is never called, so the system's
        // default Back handling does not run here.
        if (this.currentFragment != null) {
            this.currentFragment.backButtonPress();
        } else {
            setFragment(BookFragment.newInstance(this));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK shows a red "Cancelled" toast, whatever the request code.
        if (resultCode == RESULT_OK) {
            // Picture Picker
            if (PageEditorFragment.getInstance() != null) {
                if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                    List<Image> images = ImagePicker.getImages(data);

                    boolean imageStored = false;
                    Backup backup = new Backup(this);
                    // With backup enabled, images are copied into backup storage and their paths
                    // are replaced by the returned URI. If a copy returns null, the image keeps
                    // its original path as a file URI.
                    if (backup.isBackupEnabled()) {
                        // true tells insertImages that the paths are already URIs and need no
                        // prefix.
                        imageStored = true;
                        for (Image image : images) {
                            Uri uri = backup.storeImage(image);
                            if (uri != null) {
                                image.setPath(uri.toString());
                            } else {
                                image.setPath("file://" + image.getPath());
                            }
                        }

                    }
                    insertImages(images, imageStored);
                }
            }

            // Backup import and export
            if (requestCode == REQUESTCODE_BACKUP_IMPORT || requestCode == REQUESTCODE_BACKUP_EXPORT) {

                Backup backup = new Backup(this);
                Book book = null;
                // Uses the book held by the open BookFragment when there is one, otherwise a new
                // Book.
                if (BookFragment.getInstance() != null) {
                    book = BookFragment.getInstance().getBook();
                }
                else {
                    book = new Book(this);
                }

                if (requestCode == REQUESTCODE_BACKUP_IMPORT) {
                    backup.responseImport(data, book);
                }
                if (requestCode == REQUESTCODE_BACKUP_EXPORT) {
                    backup.responseExport(data, book);
                }
            }
        } else {
            AppHelper.customToast(this, "Cancelled", Toast.LENGTH_SHORT, Color.RED, Color.WHITE);
        }
    }

    private void insertImages(List<Image> images, boolean imageStored) {
        if (images == null)
            return;
        if (PageEditorFragment.getInstance() == null)
            return;

        int length = images.size();
        for (int i = 0; i < length; i++) {

            String uri = images.get(i).getPath();
            if (!imageStored) {
                uri = "file://" + uri;
            }
            PageEditorFragment.getInstance().getEditor().getContent().insertImage(uri, images.get(i).getName());
        }
    }

    /**
     * Null until the first onCreate; afterwards, the instance that most recently ran onCreate or
     * onStart.
     */
    public static BookActivity getActivity() {
        return activity;
    }

    /**
     * Creates the Ads instance on first use if onCreate has not set it yet.
     */
    public Ads getAds() {
        if (ads == null)
            ads = new Ads(this);
        return ads;
    }

    public Book getBook() {
        return book;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
