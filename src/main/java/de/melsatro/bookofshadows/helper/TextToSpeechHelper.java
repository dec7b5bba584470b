/*
 * Reads text aloud through the platform text-to-speech engine and holds the text until the engine
 * is ready. The constructor stores the text, start() creates the engine with this object as its
 * init listener, and onInit speaks the held text once initialization succeeds. speak() lowers
 * pitch and rate, and it cuts long text at spaces into pieces that are queued one after another.
 */
package de.melsatro.bookofshadows.helper;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechHelper implements TextToSpeech.OnInitListener {
    // Longest piece of text handed to the engine in one call
    private static final int MAX_SPEECH_INPUT_LENGTH = 3900;

    private Context context;
    private TextToSpeech tts;
    private HashMap<String, String> textToSpeechMap;
    private String textToSpeechQueuedText;
    private boolean textToSpeechInitialized;

    /**
     * The text is only kept here. Nothing plays until start() has run and the engine has reported
     * success.
     */
    public TextToSpeechHelper(Context context, String textToSpeechQueuedText) {
        this.context = context;
        this.textToSpeechQueuedText = textToSpeechQueuedText;
    }

    @Override
    public void onInit(int status) {
        // On any other status the engine stays uninitialized, and the held text is never spoken.
        if (status == TextToSpeech.SUCCESS) {
            textToSpeechInitialized = true;
            tts.setLanguage(Locale.getDefault());
            if (textToSpeechQueuedText != null) {
                speak(textToSpeechQueuedText);
            }
        }
    }

    public void start() {
        // Must run before isSpeaking or stop, which use tts without a null check. onInit arrives
        // later as a callback, not within this call.
        tts = new TextToSpeech(context, this, "com.google.android.tts");
    }

    private void speak(String text) {
        if (!textToSpeechInitialized) {
            textToSpeechQueuedText = text;
            return;
        } else {
            textToSpeechQueuedText = null;
        }
        
        textToSpeechMap = new HashMap<>();
        
        textToSpeechMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        
        // Both values are below the normal 1.0, so speech comes out lower and slower than the
        // engine default.
        tts.setPitch(0.75f);
        tts.setSpeechRate(0.9f);
        
        if (text.length() >= MAX_SPEECH_INPUT_LENGTH) {
            int strLen = text.length();
            ArrayList<String> speechQueue = new ArrayList<>();
            String break_string = "";
            // The piece count is rounded up. For 8000 characters, 8000 / 3900 = 2, plus 1 for the
            // remainder of 200, gives 3.
            int max = strLen / MAX_SPEECH_INPUT_LENGTH + ((strLen % MAX_SPEECH_INPUT_LENGTH == 0) ? 0 : 1);
            
            // Split the text at spaces into pieces the engine accepts
            int index = 0;
            int index2 = text.indexOf(" ", MAX_SPEECH_INPUT_LENGTH);
            if (index2 == -1)
                index2 = strLen;
            
            for (int i = 1; i <= max; i++) {
                break_string = text.substring(index, index2);
                speechQueue.add(break_string);
                index = index2;
                int tmp = index2 + MAX_SPEECH_INPUT_LENGTH;
                // The next cut is the first space at least 3900 characters past the previous cut.
                // Once that point passes the end, the rest is taken whole; any passes left after
                // index2 reaches strLen add empty strings.
                index2 = (tmp < strLen) ? text.indexOf(" ", tmp) : strLen;
                if (index2 == -1)
                    index2 = strLen;
            }
            for (int i = 0; i < speechQueue.size(); i++) {
                // QUEUE_ADD lines the pieces up in order, while short text uses QUEUE_FLUSH and
                // replaces whatever is playing.
                tts.speak(speechQueue.get(i), TextToSpeech.QUEUE_ADD, null, null);
            }
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
        
    }

    public boolean isSpeaking() {
        return tts.isSpeaking();
    }

    public void stop() {
        tts.stop();
    }
    
}
