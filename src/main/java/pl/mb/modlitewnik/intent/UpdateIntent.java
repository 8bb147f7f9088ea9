/*
 * Describes one change to prayer intentions, either as bit flags with an id and a check flag, or
 * as a wrapped IntentPrayer.
 */
package pl.mb.modlitewnik.intent;

public class UpdateIntent {
    /**
     * Single-bit flags that can be combined, so TYP_VOTE|TYP_READ is 5.
     */
    public static final int TYP_VOTE=1,TYP_UPDATE=2,TYP_READ =4,TYP_DEL=8,TYP_SPAM=16,TYP_FROMSERVER=32;
    public int typ;
    public long id;
    public boolean check;
    public IntentPrayer i=null;
    public boolean updateView=false;

    public UpdateIntent(int typ)
    {
        this.typ=typ;
    }

    public UpdateIntent(long id,int typ,boolean check)
    {
        this.id=id;
        this.typ=typ;
        this.check=check;
    }

    public UpdateIntent(IntentPrayer intentPrayer)
    {
        // This form leaves typ at 0.
        i=intentPrayer;
    }

    /**
     * Shared instances created lazily by the two getters, so repeated calls return the same
     * object.
     */
    public static UpdateIntent update,cursor;

    static public UpdateIntent getUpdate()
    {
        if(update==null)
        {
            update=new UpdateIntent(TYP_UPDATE);
            update.updateView=true;
        }
        return update;

    }

    static public UpdateIntent getCursor()
    {
        if(cursor==null)
        {
            // Type 0 with updateView set marks a view refresh with no flag bits.
            cursor=new UpdateIntent(0);
            cursor.updateView=true;
        }
        return cursor;

    }

}
