/*
 * Callback that IntentSelector fires after OK stores a new choice.
 */
package pl.mb.modlitewnik.intent;

public interface IntentSelectorListener {
    void intentSelectorChanged();
}
