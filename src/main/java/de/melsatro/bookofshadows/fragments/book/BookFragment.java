/*
 * Shows the book reader screen: a ViewPager of page fragments with a book-flip animation, a seek
 * bar and a page label kept in step with it, toolbar buttons that open popup menus for book and
 * page actions, and a moon-phase and festival banner. newInstance must create the fragment,
 * because it sets the book, the activity and the empty page history that onViewCreated and
 * openPage rely on. The pageNumber field is shared state: pager scrolling, seek-bar dragging and
 * openPage all write it, and dialogs, export and back navigation read it. Persistent values such
 * as the final page number and the last opened page go through Book's static methods. Adding,
 * importing or moving pages rebuilds the adapter through refreshAdapter and then opens a page with
 * openPage.
 */
package de.melsatro.bookofshadows.fragments.book;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.wajahatkarim3.easyflipviewpager.BookFlipPageTransformer;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.activities.BookActivity;
import de.melsatro.bookofshadows.adapter.PagerAdapter;
import de.melsatro.bookofshadows.calendar.MoonphaseCalculator;
import de.melsatro.bookofshadows.fragments.ExtendedFragment;
import de.melsatro.bookofshadows.fragments.calendar.MoonCalendarFragment;
import de.melsatro.bookofshadows.helper.Ads;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Backup;
import de.melsatro.bookofshadows.helper.Layout;
import de.melsatro.bookofshadows.helper.QustomDialogBuilder;
import de.melsatro.bookofshadows.helper.TextToSpeechHelper;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;
import de.melsatro.bookofshadows.receiver.DailyNotificationReceiver;
import de.melsatro.bookofshadows.views.MoonDayView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class BookFragment extends ExtendedFragment {
    /**
     * Passed as the picker title in pageImportDialog.
     */
    public static final String EXTRA_IMPORT_PAGE = "#EXTRA_IMPORT_PAGE";
    /**
     * Keys switched on by showPopupWindow to choose which popup or screen to show.
     */
    private static final String POPUP_TOOLBOX_BOOK = "#POPUP_BOOK";
    private static final String POPUP_TOOLBOX_PAGE = "#POPUP_PAGE";
    private static final String POPUP_CHAT = "#POPUP_CHAT";
    private static final String POPUP_COVEN = "#POPUP_COVEN";
    private static final String POPUP_MOON = "#POPUP_MOON";
    private static final String POPUP_OTHER = "#POPUP_OTHER";
    private static final String TAG = "BookFragment";
    private Book book;
    /**
     * Zero-based index of the page in view. The pager scroll listener, the seek bar while dragging
     * and openPage write it, and onPause and onStop resync it from the pager.
     */
    private int pageNumber;
    /**
     * Set by showPopupWindow and cleared by closePopupWindow; backButtonPress checks it before
     * anything else.
     */
    private boolean popupViewOpen = false;
    private PopupWindow mPopupWindow;
    private LayoutInflater layoutInflater;
    private PagerAdapter pagerAdapter;
    private TextToSpeechHelper ttsHelper;

    /**
     * Page numbers in the order they were opened. openPage appends to it, or drops the last entry
     * when called with remove set, and backButtonPress walks it backwards. It is created only in
     * newInstance.
     */
    private ArrayList<Integer> recentPages;
    /**
     * A strong reference to the off-screen WebView used by print, released in its onPageFinished
     * callback.
     */
    private WebView printWebView;
    private ConstraintLayout fragmentRootView;
    private ConstraintLayout clTopNavigation;
    private ConstraintLayout clPageContainer;
    private SeekBar sbPageSelect;
    private ViewPager vpPage;
    private TextView txtPageNumber;
    private ImageView ivContents;
    private ImageView ivToolboxBook;
    private ImageView ivToolboxPage;
    private ImageView ivEditPage;
    private MoonDayView moonDayView;
    private TextView txtFestival;
    private LinearLayout llFestival;
    private View popupView;


    /**
     * The most recently created or started instance, returned by getInstance so other code can
     * reach the live book screen. newInstance and onStart both overwrite it.
     */
    private static BookFragment fragment;

    /**
     * Opens at the page last stored by Book.setLastOpenedPage, which onPause, onStop and the edit
     * button write.
     */
    public static final BookFragment newInstance(BookActivity bookActivity) {
        return newInstance(bookActivity, Book.getLastOpenedPage(bookActivity));
    }

    /**
     * The history starts with the opening page, which onViewCreated opens and records.
     */
    public static final BookFragment newInstance(BookActivity bookActivity, int pageNumber) {
        BookFragment fragment = new BookFragment();
        fragment.book = bookActivity.getBook();
        fragment.setPageNumber(pageNumber);
        // Every new instance starts with an empty history, so its first openPage call becomes the
        // bottom entry that back navigation stops at.
        fragment.recentPages = new ArrayList<>();
        fragment.setBookActivity(bookActivity);
        // Registers the new instance before it is attached, so getInstance already returns it
        // while the fragment transaction is pending.
        BookFragment.fragment = fragment;
        return fragment;
    }

    public static BookFragment getInstance() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and looks up the views. Listeners and content come in
        // onViewCreated, so every view field is non-null from there on.
        View view = inflater.inflate(R.layout.fragment_book, container, false);

        fragmentRootView = view.findViewById(R.id.fragmentRootView);
        clTopNavigation = view.findViewById(R.id.clTopNavigation);
        moonDayView = view.findViewById(R.id.moonCalendar);
        llFestival = view.findViewById(R.id.llFestival);
        txtFestival = view.findViewById(R.id.txtFestival);
        ivEditPage = view.findViewById(R.id.ivEditPage);
        sbPageSelect = view.findViewById(R.id.sbPageSelect);
        clPageContainer = view.findViewById(R.id.clPageContainer);
        vpPage = view.findViewById(R.id.viewPager_page);
        txtPageNumber = view.findViewById(R.id.txtPageNumber);
        ivToolboxBook = view.findViewById(R.id.ivToolboxBook);
        ivToolboxPage = view.findViewById(R.id.ivToolboxPage);
        ivContents = view.findViewById(R.id.ivContents);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tints the container with the starting page's background before the pager is built, so
        // the first frame matches the page shown.
        reloadPageBackground(new Page(getContext(), pageNumber));
        loadFestivalText();
        // Tapping the moon view opens no popup: the POPUP_MOON branch replaces this fragment with
        // the moon calendar.
        moonDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                showPopupWindow(view, POPUP_MOON);
            }
        });

        ivEditPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupWindow();
                Layout.popAnimation(ivEditPage);
                // Saves the current page before the editor replaces this fragment, so the
                // one-argument newInstance can reopen the book at the edited page.
                Book.setLastOpenedPage(getContext(), pageNumber);
                bookActivity.setFragment(PageEditorFragment.newInstance(BookFragment.this));
            }
        });
        ivToolboxBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                Layout.popAnimation(ivToolboxBook);
                showPopupWindow(view, POPUP_TOOLBOX_BOOK);
            }
        });
        ivToolboxPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                Layout.popAnimation(ivToolboxPage);
                showPopupWindow(view, POPUP_TOOLBOX_PAGE);
            }
        });
        ivContents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                Layout.popAnimation(ivContents);
                ContentsFragment contentsFragment = ContentsFragment.newInstance(bookActivity);
                bookActivity.setFragment(contentsFragment);
            }
        });
        // Making the container clickable lets taps on the area around the pages dismiss an open
        // popup.
        clPageContainer.setClickable(true);
        clPageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
            }
        });
        // Only onPageScrolled acts. During a swipe it reports the left visible position, so
        // pageNumber and the seek bar follow the drag; swiping from index 3 to 4 reports 3 until
        // the scroll settles at 4. setProgress here fires the seek bar listener with fromUser
        // false, which only refreshes the label.
        vpPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageNumber = position;
                sbPageSelect.setProgress(pageNumber);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The order matters. The seek bar listener is installed first, changeMoonState fills year
        // and month for the moon screen, the adapter must exist before openPage moves the pager,
        // and openPage records the starting page as the first history entry.
        addSeekBar();
        changeMoonState();
        refreshAdapter(pageNumber);
        openPage(pageNumber);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-registers this instance and reapplies the current colors each time the fragment
        // becomes visible. It also clears the editor fragments' static instances.
        fragment =this;
        setLayoutColors();
        PageEditorFragment.clearInstance();
        PageHTMLEditorFragment.clearInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The request code is the one pageImportDialog uses, and only a successfully picked
        // document is imported. Any failure while reading or importing is caught and only
        // printed, so the book stays unchanged and the user sees no message.
        if (requestCode == BookActivity.REQUESTCODE_IMPORT_PAGE && resultCode == Activity.RESULT_OK) {
            try {
                // Reads the whole picked document into a string and closes the stream before
                // importPage stores it.
                Uri pageUri = intent.getData();
                InputStream inputStream = getActivity().getContentResolver().openInputStream(pageUri);
                String pageString = AppHelper.convertStreamToString(inputStream);
                inputStream.close();
                importPage(getContext(),pageString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Appends the HTML as a new page after the current last one. The stored final page number is
     * raised first, and the page is written with the imported-page title, its default background
     * and HTML passed through AppHelper.cleanHtml. The adapter is then rebuilt, the page opened
     * and a backup run. Example: a final page of 7 gives new page 8, and the label shows "Page
     * 9/9".
     */
    public void importPage(Context context,String html) {
        int newPage = Book.getFinalPageNumber(getContext()) + 1;
        Book.setFinalPageNumber(context, newPage);
        Page p1 = new Page(context,newPage);
        p1.write(p1.getUid(),context.getString(R.string.imported_page),p1.getBackground(),AppHelper.cleanHtml(html),false);
        book.movePage(newPage,p1.getNumber(),this);
        refreshAdapter(p1.getNumber());
        openPage(p1.getNumber());
        new Backup(getActivity()).doBackup();
    }
    

    /**
     * Recomputes the festival dates and checks them against today in a fixed order, and the first
     * match supplies the banner text. If none is today, the whole banner row is hidden, though the
     * text still gets its click listener.
     */
    private void loadFestivalText() {
        DailyNotificationReceiver.setFestivalTime();
        if( DateUtils.isToday(  DailyNotificationReceiver.getCalendarSamhain().getTimeInMillis())){
            txtFestival.setText(getResources().getString(R.string.Samhain));
        }else if( DateUtils.isToday(  DailyNotificationReceiver.getCalendarJul().getTimeInMillis())){
            txtFestival.setText(getResources().getString(R.string.Jul));
        }else if( DateUtils.isToday(  DailyNotificationReceiver.getCalendarImbolc().getTimeInMillis())){
            txtFestival.setText(getResources().getString(R.string.Imbolc));
        }else if( DateUtils.isToday(  DailyNotificationReceiver.getCalendarOstara().getTimeInMillis())){
            txtFestival.setText(getResources().getString(R.string.Ostara));
        }else if( DateUtils.isToday(  DailyNotificationReceiver.getCalendarBeltane().getTimeInMillis())){
            txtFestival.setText(getResources().getString(R.string.Beltane));
        }else if( DateUtils.isToday(  DailyNotificationReceiver.getCalendarLitha().getTimeInMillis())){
            txtFestival.setText(getResources().getString(R.string.Litha));
        }else if( DateUtils.isToday(  DailyNotificationReceiver.getCalendarLughnasadh().getTimeInMillis())){
            txtFestival.setText(getResources().getString(R.string.Lughnasadh));
        }else if( DateUtils.isToday(  DailyNotificationReceiver.getCalendarMabon().getTimeInMillis())){
            txtFestival.setText(getResources().getString(R.string.Mabon));
        }else{
            llFestival.setVisibility(View.GONE);
        }
        txtFestival.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                showPopupWindow(view, POPUP_MOON);
            }
        });
    }


    @Override
    protected void setLayoutColors() {
        super.setLayoutColors();
        color_primary = Layout.getColor(getContext(),"COLOR_PRIMARY");
        color_accent = Layout.getColor(getContext(),"COLOR_ACCENT");
        fragmentRootView.setBackgroundColor(colorBackground);
        clTopNavigation.setBackgroundColor(color_primary);
        // SRC_IN replaces the drawable's colors with the accent color and keeps its alpha, so
        // track and thumb take the theme color.
        sbPageSelect.getProgressDrawable().setColorFilter(color_accent, PorterDuff.Mode.SRC_IN);
        sbPageSelect.getThumb().setColorFilter(color_accent, PorterDuff.Mode.SRC_IN);
        ivContents.setColorFilter(color_accent);
        ivToolboxBook.setColorFilter(color_accent);
        ivToolboxPage.setColorFilter(color_accent);
        ivEditPage.setColorFilter(color_accent);
        txtPageNumber.setTextColor(color_accent);
        txtFestival.setTextColor(color_primary);
        txtFestival.setBackgroundColor(color_accent);
        llFestival.setBackgroundColor(color_primary);
    }

    private int color_accent;
    private int color_primary;
    /**
     * Filled by changeMoonState. month keeps Calendar's zero-based value and goes unchanged to
     * MoonCalendarFragment.newInstance.
     */
    private int year;
    private int month;
    private int day;

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Set in newInstance before attachment; navigation, ads, settings and fragment switching all
     * go through it.
     */
    private BookActivity bookActivity;

    /**
     * Builds a dialog with a slider from 0 to the final page number that starts at the current
     * page. As it moves, the label shows the one-based target and that page's headline. OK
     * requests a backup and then moves the current page to the chosen index. Example: on index 2
     * ("Page 3"), sliding to 5 shows "Page 6", and OK calls book.movePage(2, 5, this).
     */
    private void showPageMoveDialog() {
        LinearLayout llPageMove = new LinearLayout(getContext());
        llPageMove.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        llPageMove.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp_ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView txtHeadline = new TextView(getContext());
        final TextView textView = new TextView(getContext());
        txtHeadline.setTextColor(colorAccent);
        txtHeadline.setText(book.getPage(pageNumber).getHeadline());
        txtHeadline.setLayoutParams(lp_ll);
        txtHeadline.setGravity(Gravity.CENTER_HORIZONTAL  | Gravity.CENTER_VERTICAL );
        final SeekBar pageSeek = new SeekBar(getContext());
        pageSeek.getProgressDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
        pageSeek.setMax(Book.getFinalPageNumber(getContext()));
        pageSeek.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pageSeek.setProgress(pageNumber);
        textView.setTextColor(colorAccent);
        textView.setText(getContext().getResources().getString(R.string.Page) + " " + (pageSeek.getProgress() + 1));
        textView.setLayoutParams(lp_ll);
        textView.setGravity(Gravity.CENTER_HORIZONTAL  | Gravity.CENTER_VERTICAL );
        pageSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This local shadows the field, so the field still names the page being moved when
                // OK is pressed.
                int pageNumber = seekBar.getProgress();
                textView.setText(getContext().getResources().getString(R.string.Page) + " " + (pageNumber + 1));
                txtHeadline.setText(book.getPage(pageNumber).getHeadline());
            }
        });
        llPageMove.addView(txtHeadline);
        llPageMove.addView(pageSeek);
        llPageMove.addView(textView);
        QustomDialogBuilder alert = new QustomDialogBuilder(getContext())
                .setTitle(getResources().getString(R.string.book_move_page))
                .setCustomView(llPageMove);

        alert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new Backup(getActivity()).doBackup();
                book.movePage(pageNumber, pageSeek.getProgress(),BookFragment.this);
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    @Override
    public void onPause() {
        // Takes the pager's current item as the page to save, so the one-argument newInstance
        // reopens the book here.
        pageNumber = vpPage.getCurrentItem();
        Book.setLastOpenedPage(getContext(), pageNumber);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Saved again on stop from the same source, so the stored page also matches when the
        // fragment stops without pausing again.
        pageNumber = vpPage.getCurrentItem();
        Book.setLastOpenedPage(getContext(), pageNumber);
        super.onStop();
    }

    @Override
    public void backButtonPress() {
        // Back first closes an open popup. Otherwise it opens the page before the current one,
        // the last entry in recentPages, and removes the current one, so repeated presses walk
        // the history backwards. At the opening page the whole task is finished.
        if(popupViewOpen){
            closePopupWindow();
        }else if (recentPages.size() > 1) {
            // Example: a history of [0, 4, 7] opens page 4 and removes 7, leaving [0, 4].
            openPage(recentPages.get(recentPages.size() - 2), true);
        }else {
            // finishAffinity finishes this activity and those below it in the same task.
            bookActivity.finishAffinity();
        }
    }

    /**
     * Computes today's moon phase for the moon view. MoonphaseCalculator.calc takes a one-based
     * month, hence the +1, and its per-day arrays use zero-based days. Example: March 15 gives
     * Calendar.MONTH 2, then calc(year, 3), then index 14.
     */
    public void changeMoonState() {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        MoonphaseCalculator moonphaseCalculator = new MoonphaseCalculator();
        moonphaseCalculator.calc(year, month + 1);
        moonDayView.setPhaseLunation(moonphaseCalculator.phases[day - 1], moonphaseCalculator.lunations[day - 1]);
    }

    /**
     * Every progress change closes any popup and refreshes the label. Only a user drag sets
     * pageNumber and previews the target page's background, without moving the pager. Lifting the
     * finger calls openPage, which moves the pager and adds a history entry. Progress set in code
     * arrives with fromUser false and only updates the text.
     */
    private void addSeekBar() {

        int numPages = Book.getFinalPageNumber(getContext());
        if (numPages == 0) {
            sbPageSelect.setProgress(0);
            sbPageSelect.setMax(numPages);
        }
        sbPageSelect.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                closePopupWindow();
                if (fromUser) {
                    pageNumber = progress;
                    Page newPage = new Page(getContext(), progress);
                    reloadPageBackground(newPage);
                }
                setPageText();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                openPage(pageNumber);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Replaces the adapter with a new PagerAdapter, so page fragments are rebuilt after the page
     * list changes, and reapplies the flip transformer with a 10 percent scale. The pager's
     * current item is left alone; callers follow with openPage, and setProgress only syncs the
     * seek bar and label.
     */
    public void refreshAdapter(int selectedPage) {
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), this);
        vpPage.setAdapter(pagerAdapter);
        BookFlipPageTransformer bookFlipPageTransformer = new BookFlipPageTransformer();
        bookFlipPageTransformer.setEnableScale(true);
        bookFlipPageTransformer.setScaleAmountPercent(10f);
        vpPage.setPageTransformer(true, bookFlipPageTransformer);
        sbPageSelect.setProgress(selectedPage);
    }

    public void openPage(int pageNumber) {
        openPage(pageNumber, false);
    }

    /**
     * The seek bar maximum is refreshed on every open because the final page number may have
     * changed since the last call. The field is then set to the requested page and the label
     * updated.
     */
    public void openPage(int pageNumber, boolean remove) {

        int numPages = Book.getFinalPageNumber(getContext());
        sbPageSelect.setMax(numPages);

        if (remove) {
            // Opening with remove set drops the current, last history entry instead of appending
            // one, so back navigation never grows the list.
            recentPages.remove(recentPages.size() - 1);
        } else {
            recentPages.add(pageNumber);
        }
        vpPage.setCurrentItem(pageNumber);
        this.pageNumber = pageNumber;
        setPageText();
    }

    public void openPreview(Uri uri) {
        sbPageSelect.setVisibility(View.GONE);
        vpPage.setVisibility(View.GONE);
    }

    /**
     * Both numbers are one-based, and the stored final page number is the last page's zero-based
     * index. Example: index 4 with final page 9 shows "Page 5/10".
     */
    public void setPageText() {
        int numPages = Book.getFinalPageNumber(getContext());
        txtPageNumber.setText(getContext().getResources().getString(R.string.Page) + " " + (pageNumber + 1) + "/" + (numPages + 1));
    }

    /**
     * Loads the current pager page's HTML into an off-screen WebView, with a style rule that
     * scales images down to the page width. Once loading finishes, a print adapter from that view
     * goes to the system PrintManager with default attributes.
     */
    public void print() {
        WebView webView = new WebView(getContext());
        // Kept until the page has loaded and gone to the print manager.
        printWebView = webView;
        String htmlDocument = book.getPage(vpPage.getCurrentItem()).getText();

        String mime = "text/html";
        String encoding = "UTF-8";

        webView.getSettings().setJavaScriptEnabled(true);
        String styleSheet = "<style>" +
                "img{display: inline;height: auto;max-width: 100%;}" +
                "</style>";
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) getContext()
                        .getSystemService(Context.PRINT_SERVICE);

                PrintDocumentAdapter printAdapter =
                        view.createPrintDocumentAdapter("BoS page");

                String jobName = getString(R.string.app_name) + " print page";

                printManager.print(jobName, printAdapter,
                        new PrintAttributes.Builder().build());
                printWebView = null;
            }
        });
        // The style block goes in front of the page HTML so it applies to the whole document,
        // which is loaded with no base or history URL.
        webView.loadDataWithBaseURL("", styleSheet + htmlDocument, mime, encoding, "");
    }

    /**
     * Returns the pager's item rather than the field, so during a seek-bar drag it still reports
     * the page in view.
     */
    public int getPageNumber() {
        return vpPage.getCurrentItem();
    }

    /**
     * For the two toolbox tags, inflates the matching layout into a wrap-content PopupWindow 15
     * pixels below the tapped view and then wires its rows, which read popupView. POPUP_MOON makes
     * no popup: it may show an interstitial ad and then replaces this fragment with the moon
     * calendar for year and month. Callers close any open popup first because mPopupWindow is
     * overwritten here.
     */
    private void showPopupWindow(View view, String POPUP_TAG) {
        popupViewOpen = true;
        layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (POPUP_TAG) {
            case POPUP_TOOLBOX_BOOK:
                popupView = layoutInflater.inflate(R.layout.popup_toolbox_book, null);
                mPopupWindow = new PopupWindow(
                        popupView,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                mPopupWindow.setAnimationStyle(1);
                mPopupWindow.showAsDropDown(view,0,15);
                showBookPopupWindow();
                break;
            case POPUP_TOOLBOX_PAGE:
                popupView = layoutInflater.inflate(R.layout.popup_toolbox_page, null);
                mPopupWindow = new PopupWindow(
                        popupView,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                mPopupWindow.setAnimationStyle(1);
                mPopupWindow.showAsDropDown(view,0,15);
                showPagePopupWindow();
                break;
            case POPUP_MOON:
                Ads ads = bookActivity.getAds();
                if(ads!=null)ads.showInterstitial();
                MoonCalendarFragment moonCalendarFragment = MoonCalendarFragment.newInstance(bookActivity,year,month);
                bookActivity.setFragment(moonCalendarFragment);
                break;
        }

    }

    /**
     * Wires the book toolbox rows: new page, move dialog, document picker, export and settings.
     * Each row closes the popup before acting, and icons and labels take the primary color. It
     * must run after showPopupWindow has inflated popupView.
     */
    private void showBookPopupWindow(){
        LinearLayout llPageNew = popupView.findViewById(R.id.viewPageNew);
        LinearLayout llPageMove = popupView.findViewById(R.id.viewPageMove);
        LinearLayout llPageImport = popupView.findViewById(R.id.viewPageImport);
        LinearLayout llPageExport = popupView.findViewById(R.id.viewPageExport);
        LinearLayout llSettings = popupView.findViewById(R.id.viewSettings);
        LinearLayout llBackgroundPrimary = popupView.findViewById(R.id.llBackgroundPrimary);
        LinearLayout llBackgroundAccent = popupView.findViewById(R.id.llBackgroundAccent);
        ImageView ivPageNew = popupView.findViewById(R.id.ivPageNew);
        ImageView ivPageMove = popupView.findViewById(R.id.ivPageMove);
        ImageView ivPageImport = popupView.findViewById(R.id.ivPageImport);
        ImageView ivPageExport = popupView.findViewById(R.id.ivPageExport);
        ImageView ivSettings = popupView.findViewById(R.id.ivSettings);
        TextView txtPageNew = popupView.findViewById(R.id.txtPageNew);
        TextView txtPageMove = popupView.findViewById(R.id.txtPageMove);
        TextView txtPageImport = popupView.findViewById(R.id.txtPageImport);
        TextView txtPageExport = popupView.findViewById(R.id.txtPageExport);
        TextView txtSettings = popupView.findViewById(R.id.txtSettings);

        llBackgroundPrimary.setBackgroundColor(color_primary);
        llBackgroundAccent.setBackgroundColor(color_accent);
        ivPageNew.setColorFilter(color_primary);
        ivPageMove.setColorFilter(color_primary);
        ivPageImport.setColorFilter(color_primary);
        ivPageExport.setColorFilter(color_primary);
        ivSettings.setColorFilter(color_primary);
        txtPageNew.setTextColor(color_primary);
        txtPageMove.setTextColor(color_primary);
        txtPageImport.setTextColor(color_primary);
        txtPageExport.setTextColor(color_primary);
        txtSettings.setTextColor(color_primary);

        llPageNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupWindow();
                book.addPage(BookFragment.this);
            }
        });

        llPageMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                showPageMoveDialog();
            }
        });

        llPageImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                pageImportDialog();
            }
        });
        llPageExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                // Export asks for a name and, on OK, passes it with the pageNumber field to
                // Book.sharePage.
                final EditText pageNameEditText = new EditText(getContext());
                Layout.colorEditText(getContext(), pageNameEditText);
                pageNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);

                QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(getContext())
                        .setTitle(getResources().getString(R.string.set_page_name))
                        .setCustomView(pageNameEditText);
                qustomDialogBuilder.setPositiveButton(getContext().getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Book.sharePage(getActivity(), pageNameEditText.getText().toString(), pageNumber);

                    }
                });
                qustomDialogBuilder.setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                qustomDialogBuilder.show();
            }
        });
        llSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupWindow();
                bookActivity.openSettings();
            }
        });

    }

    /**
     * Shows exactly one speech row: stop when a shared helper exists and is speaking, otherwise
     * start. Start reads the current pager page, strips the HTML with Html.fromHtml, stops any
     * earlier speech and stores a new helper in AppHelper, so later popups and other screens see
     * it. Print closes the popup and calls print.
     */
    private void showPagePopupWindow(){
        LinearLayout llSpeechStart = popupView.findViewById(R.id.viewSpeechStart);
        LinearLayout llSpeechStop = popupView.findViewById(R.id.viewSpeechStop);
        LinearLayout llPrint = popupView.findViewById(R.id.viewPrint);
        LinearLayout llBackgroundPrimary = popupView.findViewById(R.id.llBackgroundPrimary);
        LinearLayout llBackgroundAccent = popupView.findViewById(R.id.llBackgroundAccent);
        ImageView ivSpeechStart = popupView.findViewById(R.id.ivSpeechStart);
        ImageView ivSpeechStop = popupView.findViewById(R.id.ivSpeechStop);
        ImageView ivPrint = popupView.findViewById(R.id.ivPrint);
        TextView txtSpeechStart = popupView.findViewById(R.id.txtSpeechStart);
        TextView txtSpeechStop = popupView.findViewById(R.id.txtSpeechStop);
        TextView txtPrint = popupView.findViewById(R.id.txtPrint);

        llBackgroundPrimary.setBackgroundColor(color_primary);
        llBackgroundAccent.setBackgroundColor(color_accent);
        ivSpeechStart.setColorFilter(color_primary);
        ivSpeechStop.setColorFilter(color_primary);
        ivPrint.setColorFilter(color_primary);
        txtSpeechStart.setTextColor(color_primary);
        txtSpeechStop.setTextColor(color_primary);
        txtPrint.setTextColor(color_primary);

        llSpeechStart.setVisibility(View.GONE);
        llSpeechStop.setVisibility(View.GONE);
        ttsHelper = AppHelper.getTextToSpeechHelper();
       if(ttsHelper!=null) {
            if(ttsHelper.isSpeaking()){
                llSpeechStop.setVisibility(View.VISIBLE);
            }else {
                llSpeechStart.setVisibility(View.VISIBLE);
            }
        }else {
            llSpeechStart.setVisibility(View.VISIBLE);
        }

        llSpeechStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                String htmlAsString = book.getPage(vpPage.getCurrentItem()).getText();
                ttsHelper = AppHelper.getTextToSpeechHelper();
                if(ttsHelper!=null){
                    ttsHelper.stop();
                }
                AppHelper.setTextToSpeechHelper(new TextToSpeechHelper(getContext(),Html.fromHtml( htmlAsString).toString()));
                AppHelper.getTextToSpeechHelper().start();
            }
        });
        llSpeechStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
                ttsHelper = AppHelper.getTextToSpeechHelper();
                if(ttsHelper!=null){
                    ttsHelper.stop();
                }
            }
        });

        llPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupWindow();
                print();
            }
        });


    }

    private void showMoonPopupWindow(View view){
        LinearLayout llPageNew = popupView.findViewById(R.id.viewPageNew);
        LinearLayout llPageImport = popupView.findViewById(R.id.viewPageImport);
        LinearLayout llBackgroundPrimary = popupView.findViewById(R.id.llBackgroundPrimary);
        LinearLayout llBackgroundAccent = popupView.findViewById(R.id.llBackgroundAccent);
        ImageView ivPageNew = popupView.findViewById(R.id.ivPageNew);
        ImageView ivPageImport = popupView.findViewById(R.id.ivPageImport);
        TextView txtPageNew = popupView.findViewById(R.id.txtPageNew);
        TextView txtPageImport = popupView.findViewById(R.id.txtPageImport);

        llBackgroundPrimary.setBackgroundColor(color_primary);
        llBackgroundAccent.setBackgroundColor(color_accent);
        ivPageNew.setColorFilter(color_primary);
        ivPageImport.setColorFilter(color_primary);
        txtPageNew.setTextColor(color_primary);
        txtPageImport.setTextColor(color_primary);

        llPageNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupWindow();
                MoonCalendarFragment moonCalendarFragment = MoonCalendarFragment.newInstance(bookActivity,year,month);
                bookActivity.setFragment(moonCalendarFragment);
            }
        });

        llPageImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindow();
            }
        });

    }


    /**
     * Clears the flag in every case and dismisses only a popup that is shown, so click handlers
     * call it unconditionally. Setting the reference to null lets the next call skip the dismiss.
     */
    public void closePopupWindow(){
        popupViewOpen=false;
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }
    /**
     * Opens the system document picker limited to openable items.
     */
    private void pageImportDialog() {
        Intent importPageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        importPageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only HTML documents can be picked, and REQUESTCODE_IMPORT_PAGE routes the result to
        // onActivityResult.
        importPageIntent.setType("text/html");
        importPageIntent.putExtra(Intent.EXTRA_TITLE, EXTRA_IMPORT_PAGE);
        startActivityForResult(importPageIntent, BookActivity.REQUESTCODE_IMPORT_PAGE);
    }

    /**
     * Changes only the container's background tint to the page's stored color, so the drawable's
     * shape is kept.
     */
    private void reloadPageBackground(Page page) {
        ColorStateList newCsl = ColorStateList.valueOf(page.getBackground());
        ViewCompat.setBackgroundTintList(clPageContainer, newCsl);
    }

    public BookActivity getBookActivity() {
        return bookActivity;
    }

    public void setBookActivity(BookActivity bookActivity) {
        this.bookActivity = bookActivity;
    }

    public Book getBook() {
        return book;
    }
}
