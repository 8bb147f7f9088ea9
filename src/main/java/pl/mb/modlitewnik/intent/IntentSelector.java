/*
 * Keeps three integer choices (sort order, owner filter and read filter) and stores them in the
 * private "MAIN" preferences under the keys "sorttype", "ownertype" and "readtype". read() loads
 * all three, save() writes all three, and setType() changes one and writes only that key. dialog()
 * shows a single-choice list for one key and remembers the tapped row. OK applies it through
 * setType() and then notifies the listener; Cancel drops it.
 */
package pl.mb.modlitewnik.intent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * Serves as the click listener for the list rows and both buttons of every dialog it opens, so one
 * instance handles one open dialog at a time.
 */
public class IntentSelector implements DialogInterface.OnClickListener {

    /**
     * Each value doubles as a row index in the matching resource array, so sort_PRAYERS=2 is the
     * third row of the sort list.
     */
    public static final int owner_All=0,owner_My=1,owner_Other=2;
    public static final String OwnerType="ownertype";
    public int ownerType;
    public static final int read_All=0,read_True=1,read_False=2;
    public static final String ReadType="readtype";
    public int readType;
    public static final int sort_DC=0,sort_DM=1,sort_PRAYERS=2;
    public static final String SortType="sorttype";
    public int sortType;

    private Context cnt;

    public IntentSelector(Context cnt,IntentSelectorListener isl)
    {
        this.cnt=cnt;
        this.isl=isl;
    }

    public void read()
    {
        final SharedPreferences setpr = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
        // Missing keys read as sort_DC, owner_All and read_All.
        sortType =setpr.getInt(SortType,sort_DC);
        ownerType =setpr.getInt(OwnerType,owner_All);
        readType =setpr.getInt(ReadType,read_All);
    }

    public void save()
    {
        final SharedPreferences.Editor editor = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE).edit();
        editor.putInt(SortType, sortType);
        editor.putInt(OwnerType, ownerType);
        editor.putInt(ReadType, readType);
        // commit() writes synchronously, so the values are on disk when save() returns.
        editor.commit();
    }

    private IntentSelectorListener isl;

    public void setType(String typ,int value)
    {
        // An unknown key changes nothing and writes nothing.
        boolean ok=false;
        if(typ.equals(SortType)) {sortType=value; ok=true;}
        else if(typ.equals(OwnerType)) {ownerType=value; ok=true;}
        else if(typ.equals(ReadType)) {readType=value; ok=true;}

        if(ok)
        {
            final SharedPreferences.Editor editor = cnt.getSharedPreferences("MAIN", Context.MODE_PRIVATE).edit();
            editor.putInt(typ, value);
            editor.commit();
        }
    }

    public int getType(String typ)
    {
        if(typ.equals(SortType)) return sortType;
        else if(typ.equals(OwnerType)) return ownerType;
        else if(typ.equals(ReadType)) return readType;
        // -1 for an unknown key; passed as the checked item in dialog(), it leaves no row
        // preselected.
        return -1;
    }

    private String dialogTyp;
    private int dialogValue;

    public void dialog(Context cnt,String typ)
    {
        dialogTyp=typ;
        // start from the current choice so OK without a selection keeps it
        dialogValue=getType(typ);
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(cnt);
        // Resources are found by name built from the key: "readtype" looks up the string
        // dialog_title_readtype and the array dialog_readtype, so each key needs both resources.
        int text=cnt.getResources().getIdentifier("dialog_title_"+typ,"string",cnt.getPackageName());
        builderSingle.setTitle(cnt.getString(text));

        int list=cnt.getResources().getIdentifier("dialog_"+typ,"array",cnt.getPackageName());
        builderSingle.setSingleChoiceItems(cnt.getResources().getStringArray(list),getType(typ), this);
        builderSingle.setPositiveButton(android.R.string.ok, this);
        builderSingle.setNegativeButton(android.R.string.cancel, this);
        builderSingle.create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which)
        {
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            case DialogInterface.BUTTON_POSITIVE:
                setType(dialogTyp,dialogValue);
                if(isl!=null) isl.intentSelectorChanged();
                break;
            default:
                // List taps arrive with which equal to the row index (0 or more), while the button
                // constants are negative, so every row tap lands here.
                dialogValue=which;
                break;
        }
    }

}
