/*
 * Screen that lists prayer intentions from a shared static IntentDB, refreshes them from the
 * server and lets the user add new ones. onCreate builds the views and the database and queues a
 * download. onPostCreate starts the database, whose onStartDBUpdate asks for a cursor, and
 * onIntentDBUpdate installs or swaps the adapter's cursor. onIntentUpdateInServer re-enables
 * pull-to-refresh. Adding runs from onClick through an account choice (request 102) to addIntent's
 * edit screen (request 1), whose result is queued as a new IntentPrayer. onDestroy closes the
 * cursor and tears the database down.
 */
package pl.mb.modlitewnik.intent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.AccountPicker;

import pl.mb.modlitewnik.AMainList;
import pl.mb.modlitewnik.R;
import pl.mb.modlitewnik.ToolbarActivity;
import pl.mb.modlitewnik.UID;
import pl.mb.modlitewnik.config.Config;
import pl.mb.modlitewnik.menu.MenuElement;

public class AIntent extends AppCompatActivity implements IntentPrayerListener, IntentDBListener, AdapterView.OnItemClickListener,View.OnClickListener {

    /**
     * Shared across instances; it is created only when null and nulled in onDestroy, and most
     * callers check it for null first.
     */
    public static IntentDB intentDB;

    public static String uid;

    SwipeRefreshLayout sl;

    /**
     * Created lazily on the first progress callback and reused after that.
     */
    ProgressDialog pd = null;

    IntentPrayerAdapter ipa;

    final MenuElement[] menu = {
            new MenuElement(R.drawable.sun1, R.string.thema, 1),
            new MenuElement(R.drawable.sun1, R.string.thema, 2),
            new MenuElement(R.drawable.sun1, R.string.thema, 3)
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        System.out.println("CREATE INTENT");

        super.onCreate(savedInstanceState);

        uid = UID.id(this);
        System.out.println( uid );

        // Colours and language are set up only when no language is known yet. The language falls
        // back to the first two characters of the device locale's language, e.g. "pl".
        if( AMainList.lastlang == null ) {
            AMainList.updateColors(this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            AMainList.lastlang = preferences.getString( "LANG", null );
            if( AMainList.lastlang == null ) {
                AMainList.lastlang = getResources().getConfiguration().locale.getLanguage().substring(0, 2);
            }
        }

        setContentView(R.layout.intent);

        ToolbarActivity.install( this, R.string.menu_intent );

        Toolbar toolbar = findViewById(R.id.toolbar );
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sl = findViewById(R.id.swipe_container);
        // Pull-to-refresh calls download, which disables the gesture until onIntentUpdateInServer
        // turns it back on.
        sl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                download();
            }
        });

        sl.setColorScheme(android.R.color.white, android.R.color.black, android.R.color.white, android.R.color.black);

        // Builds the shared database only when none exists, passing this activity and the uid.
        if( intentDB == null ) intentDB = IntentDB.getInstance( this, this, uid );

        // Language and selector state are set here, before onPostCreate starts the database.
        intentDB.setLang(AMainList.lastlang);
        intentDB.selector.read();

        ListView lv = findViewById(R.id.listView1);
        lv.setBackgroundColor(AMainList.cTlo);
        lv.setOnItemClickListener(this);

        ShapeDrawable m;
        m = new ShapeDrawable( new OvalShape() );
        m.getPaint().setColor(AMainList.cIco );
        ImageButton b = findViewById(R.id.imageButton1);
        // The round button is tinted with the theme icon colour, and its clicks go to onClick.
        b.setBackgroundDrawable(m);
        b.setOnClickListener(this);

        updateCount();

        ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = con.getActiveNetworkInfo();
        // A download is attempted only when an active network reports itself connected; otherwise
        // a toast is shown. The Config fetch runs either way.
        if (i != null && i.isConnected()) {
            download();
        } else {
            Toast.makeText( this, R.string.no_internet, Toast.LENGTH_LONG ).show();
        }

        new Config(this).get();
    }

    public void download(){
        if( intentDB != null ) {
            // The swipe gesture is disabled while an update is queued, so it cannot start a second
            // one.
            sl.setEnabled(false);
            intentDB.toUpdate(UpdateIntent.getUpdate());
        }
    }

    public void updateCount(){
        if( intentDB != null ) {
            TextView t = findViewById(R.id.textView12);
            t.setText("" + intentDB.count.get());
        }
    }

    @Override
    protected void onPostCreate( Bundle b ){
        super.onPostCreate( b );
        // intentDB is non-null here because onCreate always assigns it.
        intentDB.start();
    }

    /**
     * Stores the filter text and class, then queues a cursor request; the result arrives in
     * onIntentDBUpdate.
     */
    public void requestCursor( String txt, int cl ){
        System.out.println("REQUEST CURSOR");
        intentDB.selector.setType( txt, cl );
        intentDB.toUpdate( UpdateIntent.getCursor() );
    }

    @Override
    protected void onDestroy(){

        System.out.println("DESTROY");

        if( ipa != null ){
            ListView lv = findViewById(R.id.listView1);
            // The adapter is detached before its cursor is closed, so the list never reads a
            // closed cursor.
            lv.setAdapter(null);
            Cursor c = ipa.getCursor();
            ipa = null;
            if( c != null ) c.close();
        }

        if( intentDB != null ){
            // Stop, final close and static teardown run in this order, then the field is cleared
            // so the next onCreate builds a fresh instance.
            intentDB.stop();
            intentDB.lastClose();
            IntentDB.koniec();
            intentDB = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.intent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each item opens the selector's dialog under its own key.
        if( id == R.id.itemIntentSort ){
            intentDB.selector.dialog( this, "sorttype" );
            return true;
        }

        if( id == R.id.itemIntentOwner ){
            intentDB.selector.dialog( this, "ownertype" );
            return true;
        }

        if( id == R.id.itemIntentRead ){
            intentDB.selector.dialog( this, "readtype" );
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ){
        // Request 1 is the edit screen from addIntent. The new prayer gets ids of -1 because it
        // has no stored or server id yet. It is marked as the user's own and read, and bit 1 of
        // send is set.
        if( requestCode == 1 ){
            if( resultCode == Activity.RESULT_OK ){
                //teraz nowa inte
                IntentPrayer p = new IntentPrayer();
                p.id = -1l;
                p.ids = -1l;
                p.title = data.getStringExtra("title");
                p.content = data.getStringExtra("content");
                p.user = true;
                p.read = true;
                p.send |= 1;
                UpdateIntent u = new UpdateIntent( p );
                u.updateView = true;
                intentDB.toUpdate( u );
            }
        }
        // Request 102 is the account picker. The chosen account name is saved under "email" in
        // default preferences, and adding continues.
        if( requestCode == 102 ){
            if( resultCode == Activity.RESULT_OK ){
                AMainList.email = data.getStringExtra("authAccount");
                SharedPreferences c = PreferenceManager.getDefaultSharedPreferences(getApplication());
                SharedPreferences.Editor edit = c.edit();
                edit.putString("email",AMainList.email);
                edit.commit();
                addIntent();
            }
        }
    }

    @Override
    public void onIntentVote(IntentTag tag, boolean b) {
        if( intentDB != null ) {
            // The vote is queued against the tag's id, with updateView set so the list refreshes.
            UpdateIntent up = new UpdateIntent(tag.id, UpdateIntent.TYP_VOTE, b);
            up.updateView = true;
            intentDB.toUpdate(up);
        }
    }

    @Override
    public void onStartDBUpdate() {
        // The empty text and -1 request the unfiltered list.
        requestCursor( "", -1 );
    }

    @Override
    public void onIntentDBUpdate(Cursor c) {
        System.out.println( "CURSOR UPDATE "+c.getCount() );
        if( intentDB != null ) {
            updateCount();
            // The first cursor creates the adapter. Later cursors go through changeCursor, which
            // closes the previous cursor.
            if( ipa == null ){
                ipa = new IntentPrayerAdapter( this, c , this );
                ListView lv = findViewById(R.id.listView1);
                lv.setAdapter(ipa);
            } else {
                ipa.changeCursor(c);
            }
        }
    }

    @Override
    public void onIntentUpdateInServer() {
        // The view is looked up again if sl is still unset.
        if( sl == null ) sl = findViewById(R.id.swipe_container);
        if( sl != null ) {
            sl.setEnabled(true);
            sl.setRefreshing(false);
        }
    }

    @Override
    public void onIntentUpdateInServerProgress( int max, int i ){

        if( pd == null ){
            // API 11 and above get the holo light theme.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            } else {
                pd = new ProgressDialog(this );
            }
            pd.setTitle( getResources().getString(R.string.update) );
            pd.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(true);

            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
        // The dialog closes when the work is complete, e.g. max 5 and i 5. For i 3 it shows
        // progress 3 of 5, but it is not shown while the activity is finishing.
        if( max == i ){
            pd.dismiss();
        } else {
            pd.setMax(max);
            pd.setProgress(i);
            if (!pd.isShowing() && !isFinishing()) {
                pd.show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        System.out.println( "CLICK:"+position+", "+id );
        // Opens the item screen in "view" mode for the clicked row.
        Intent i = new Intent( this, AIntentItem.class );
        i.setAction("view");
        // id is the adapter's row id, which the item screen uses to load the entry.
        i.putExtra( "id" , id );
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        if( intentDB != null ) {
            // Adding is offered only when the count is above zero; otherwise an explanatory dialog
            // is shown. A known email goes straight to addIntent. Without one, the picker offers
            // only "com.google" accounts, and if no picker exists the email becomes "none" and
            // adding proceeds.
            if( intentDB.count.get() > 0 ){
                if (AMainList.email != null) {
                    addIntent();
                } else {
                    //wybierz email
                    try {
                        Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                        startActivityForResult(i, 102);
                    } catch (ActivityNotFoundException e) {
                        AMainList.email = "none";
                        addIntent();
                    }
                }
            } else {
                DialogInterface.OnClickListener p = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                };
                AlertDialog.Builder builder = new AlertDialog.Builder(AMainList.getThemeContext(this));
                builder.setMessage( getString(R.string.ask_intent_big) ).setPositiveButton(android.R.string.ok,p);
                builder.setTitle( R.string.menu_intent );
                builder.show();
            }
        }
    }

    public void addIntent(){
        // The "edit" action opens an empty item screen, whose result comes back as request 1 in
        // onActivityResult.
        Intent i = new Intent( this, AIntentItem.class );
        i.setAction( "edit" );
        startActivityForResult(i,1);
    }
}
