/*
 * Callback fired after a page's prayer text and title are set.
 */
package pl.mb.modlitewnik;

interface MyFragmentListener
{
    public void onMyFragmentReady(MyFragment fragment);
}
