package pl.mb.modlitewnik.intent;

import android.database.Cursor;

/**
 * IntentDB's callbacks, all on the UI thread.
 */
public interface IntentDBListener {
    void onStartDBUpdate();

    void onIntentDBUpdate(Cursor c);

    void onIntentUpdateInServer();

    void onIntentUpdateInServerProgress(int max, int i);
}
