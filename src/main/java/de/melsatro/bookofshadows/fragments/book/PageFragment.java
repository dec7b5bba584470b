/*
 * Shows one book page as HTML in a WebView and turns taps into navigation. newInstance stores the
 * owning BookFragment, a Book and the Page; onCreateView renders the page text behind a style
 * block built from the page background and the user CSS, or shows an example page when the text is
 * empty. Links with the "bos:" scheme are matched against page uids, and a match makes the book
 * activity show a BookFragment at that page number. A touch schedules a delayed message that
 * closes the book's popup, and a link click cancels that message through the same Handler.
 */
package de.melsatro.bookofshadows.fragments.book;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.Settings;
import de.melsatro.bookofshadows.model.editor.Book;
import de.melsatro.bookofshadows.model.editor.Page;

public class PageFragment extends Fragment implements View.OnTouchListener, Handler.Callback {
    private static final String TAG = "PageFragment";

    private static final int CLICK_ON_WEBVIEW = 1;
    private static final int CLICK_ON_URL = 2;

    private static final String URL_BOS_PRE = "bos:";

    private OnFragmentInteractionListener mListener;
    private final Handler handler = new Handler(this);
    private WebView webView;
    private BookFragment bookFragment;
    /**
     * Holds the most recently created instance for getFragment; each newInstance call overwrites
     * it.
     */
    private static PageFragment fragment;
    private Book book;
    private Page page;

    public static final PageFragment newInstance(BookFragment bookFragment, Page page) {
        fragment = new PageFragment();
        fragment.bookFragment = bookFragment;
        fragment.book = new Book(bookFragment.getContext());
        fragment.page = page;

        return fragment;
    }

    public static PageFragment getFragment() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);

        webView = view.findViewById(R.id.webView);
        webView.setOnTouchListener(this);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String[] parts = url.split("//");

                if (parts[0].matches(URL_BOS_PRE)) {
                    // Posted before navigating so that handleMessage removes the pending 500 ms
                    // touch message and the popup is not closed for a link tap.
                    handler.sendEmptyMessage(CLICK_ON_URL);
                    // Scans pages 0 through the final page number inclusive; the loop does not
                    // stop at a match, so every matching page triggers a fragment swap.
                    for (int i = 0; i <= Book.getFinalPageNumber(getContext()); i++) {

                        Page page = book.getPage(i);

                        if (parts[1].matches(page.getUid())) {
                            BookFragment fragment = BookFragment.newInstance(bookFragment.getBookActivity(), page.getNumber());

                            bookFragment.getBookActivity().setFragment(fragment);
                        }

                    }
                    // Returning true keeps the WebView from loading the bos: URL itself; other
                    // schemes get the default handling.
                    return true;
                } else
                    return super.shouldOverrideUrlLoading(view, url);
            }

        });

        reloadPageOutput(webView);

        return view;
    }

    private void reloadPageOutput(WebView webView) {
        String content;
        // A null page is treated as empty content, which leads to the example page below.
        if (page != null) {
            content = page.getText();
        } else {
            content = "";
        }

        webView.getSettings().setJavaScriptEnabled(true);
        if (content.matches("")) {
            Page.showExamplePage(getContext(), webView);
        } else {
            // Masks off the alpha byte, so 0xFF112233 becomes "#112233"; this rule is placed first
            // so the user CSS appended after it can override it.
            final String defaultStyle = "* {background-color: " + String.format("#%06X", (0xFFFFFF & page.getBackground())) + " }";
            String style = Settings.getCss(getContext());

            style = defaultStyle + style;
            style = "<style>" + style + "</style>";
            // The page HTML follows the style block; the base URL and the history URL are both
            // empty.
            webView.loadDataWithBaseURL("", style + content, "text/html", "UTF-8", "");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutColors();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setLayoutColors() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CLICK_ON_URL) {
            handler.removeMessages(CLICK_ON_WEBVIEW);
            return true;
        }

        if (msg.what == CLICK_ON_WEBVIEW) {
            bookFragment.closePopupWindow();

            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (view.getId() == R.id.webView) {
            // Only ACTION_DOWN schedules the popup close; returning false lets the WebView still
            // handle the touch for scrolling and links.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 500);
        }

        return false;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
