/*
 * Callback receiving the MyFragment that became the current page.
 */
package pl.mb.modlitewnik;

interface MyPagesListener
{
    public void onCurrentPageChange(MyFragment fragment);
}
