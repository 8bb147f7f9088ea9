package pl.mb.modlitewnik.intent;

import android.content.Context;

/**
 * How many more intentions the user may add.
 */
public class IntentCount {
    /** intentions of one's own that can be kept at once */
    public static final int MAX = 5;

    private int left = MAX;

    public IntentCount(Context cnt) {
    }

    public synchronized int get() {
        return left;
    }

    /**
     * own is the number of the user's own intentions.
     */
    public synchronized void set(int own) {
        left = MAX - own;
    }

    public synchronized void add(int i) {
        left += i;
    }
}
