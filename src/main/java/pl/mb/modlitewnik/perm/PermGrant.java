/*
 * Callback receiving the tag that was passed to Perm.sd() once the permission is held.
 */
package pl.mb.modlitewnik.perm;

public interface PermGrant {
    void onPermGranted(int tag);
}
