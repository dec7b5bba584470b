/*
 * Shows an HTML document that another app hands over with a VIEW intent, then lets the user either
 * import it or discard it. onCreate reads the content URI into a string, shows it in a WebView
 * with an added style block, and wires two buttons: Add passes the unstyled HTML to
 * AuthenticationActivity, and Discard finishes this activity. Any other intent action, or any
 * exception while the document is read or shown, starts AuthenticationActivity instead.
 */
package de.melsatro.bookofshadows.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.fragments.book.BookFragment;
import de.melsatro.bookofshadows.helper.AppHelper;
import de.melsatro.bookofshadows.helper.Layout;

import java.io.InputStream;

public class PreviewActivity extends AppCompatActivity {

    private static final String TAG = PreviewActivity.class.getSimpleName();

    private BookFragment bookFragment = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        Intent intent = getIntent();
        String action = intent.getAction();

        ConstraintLayout clPreview = findViewById(R.id.clPreview);
        Layout.setBackground(this, clPreview);

        // Only VIEW intents carry a content URI to preview; launches with any other action fall
        // through to the else branch.
        if (Intent.ACTION_VIEW.equals(action)) {

            Uri contentUri = intent.getData();
            final WebView webView = findViewById(R.id.preview_webView);

            try {
                InputStream inputStream = this.getContentResolver().openInputStream(contentUri);
                // Kept final because the Add listener captures it, and that listener forwards this
                // exact text, without the style block below.
                final String html = AppHelper.convertStreamToString(inputStream);
                inputStream.close();

                // Display-only CSS: images scale down to the WebView width and keep their aspect
                // ratio through height auto, so large pictures do not force horizontal scrolling.
                String style = "<style>" +
                        "img{" +
                            "display: inline;" +
                            "height: auto;" +
                            "max-width: 100%;" +
                        "}" +
                        "</style>";

                webView.loadDataWithBaseURL("", style + html, "text/html", "UTF-8", "");

                final Button button = findViewById(R.id.btnAdd);
                Layout.setDefault(this,button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent innerIntent = new Intent(PreviewActivity.this, AuthenticationActivity.class);
                        // With CLEAR_TOP, a running AuthenticationActivity in this task is brought
                        // forward and the activities above it are closed, instead of a second copy
                        // being stacked.
                        innerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        innerIntent.putExtra("INTENT_IMPORT_HTML", html);
                        startActivity(innerIntent);
                    }
                });
                final Button button2 = findViewById(R.id.btnDiscard);
                Layout.setDefault(this,button2);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            } catch (Exception e) {
                // Opening, reading or closing the stream and the button setup all throw into this
                // block, so a failure hides the WebView and moves on to AuthenticationActivity.
                e.printStackTrace();
                this.startActivity(new Intent(this, AuthenticationActivity.class));
                webView.setVisibility(View.GONE);
            }
        } else {
            this.startActivity(new Intent(this, AuthenticationActivity.class));
            Log.d(TAG,"intent was something else: " + action);
        }
    }

}
