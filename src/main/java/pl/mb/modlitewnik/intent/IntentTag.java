/*
 * Plain holder pairing a numeric id with a user flag.
 */
package pl.mb.modlitewnik.intent;

 class IntentTag {
    public boolean user;
    public long id;
}
