/*
 * Plain holder pairing a long id with an int lp value.
 */
package pl.mb.modlitewnik.ad;

public class AdInfo{

    public long id;
    public int lp;

}
