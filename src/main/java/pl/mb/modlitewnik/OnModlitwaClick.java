/*
 * Callback receiving a GrupaModlitw and a Modlitwa on a click.
 */
package pl.mb.modlitewnik;

interface OnModlitwaClick
{
    public void onModlitwaClick(GrupaModlitw g,Modlitwa m);
}
