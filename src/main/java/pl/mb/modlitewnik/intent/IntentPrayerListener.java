package pl.mb.modlitewnik.intent;

public interface IntentPrayerListener {
    /**
     * Called when the pray toggle of a row is clicked, with its new state.
     */
    void onIntentVote(IntentTag tag, boolean b);
}
