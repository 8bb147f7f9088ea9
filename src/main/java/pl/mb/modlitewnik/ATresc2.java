/*
 * Shows the prayers of one group as swipeable pages and offers reading aloud, sharing, liking and
 * uploading of the current prayer. It can also keep the screen bright while the screen is visible.
 * The pager's adapter builds one page fragment per prayer id. It reports the visible page through
 * onCurrentPageChange once that page has its title, and only then are the like and upload menu
 * items refreshed. Menu actions work on the last reported page held in cur, so before the first
 * report they do nothing. The Helper worker thread starts with the activity object and is stopped
 * in onDestroy, together with the shared text-to-speech engine.
 */
package pl.mb.modlitewnik;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ATresc2 extends AppCompatActivity implements ViewPager.OnPageChangeListener, MyPagesListener {
    /**
     * Last page reported by the adapter, and null until the first report; this is separate from
     * the adapter's own cur field.
     */
    MyFragment cur;
    MyZoom zoom;

    MenuItem miLike;
    MenuItem mUpload;

    ViewPager vp = null;
    float ts = 0;
    /**
     * Held only between onStart and onStop; null whenever no lock is held.
     */
    private PowerManager.WakeLock wl = null;
    /**
     * Building Helper starts its worker thread, so the thread runs as soon as the activity object
     * exists, before onCreate.
     */
    public Helper helper = new Helper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        if (isLightTheme()) setTheme(R.style.AppTheme);
        else setTheme(R.style.Theme2);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tresc2);

        if (vp == null) {
            vp = findViewById(R.id.vp);
            // The group id and the start position come from the launching intent; a missing group
            // id falls back to 0 and a missing position to the first page.
            vp.setAdapter(new MyPages(getSupportFragmentManager(), getIntent().getLongExtra("grupid", 0), this));

            vp.setOnPageChangeListener(this);
            vp.setCurrentItem(getIntent().getIntExtra("pos", 0));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The header colour is read from a static field of the main list screen.
        toolbar.setBackgroundColor(AMainList.cHeader);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.abc_ic_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Pager adapter that turns the group's array of prayer ids into one fragment per page and
     * decides when the visible page is ready to be reported to the listener.
     */
    class MyPages extends FragmentStatePagerAdapter  implements MyFragmentListener {
        long[] lista;
        MyFragment cur = null;
        MyFragment pending = null;

        MyPagesListener listener = null;

        public MyPages(FragmentManager fm, long grupid, MyPagesListener l) {
            super(fm);
            // The ids are fetched once here; a null array gives an empty pager through getCount.
            lista = Modlitwy.getArray(getApplication(), grupid);
            // Resets the static bmp field shared by the page fragments before any page of this
            // pager is created.
            MyFragment.bmp = null;
            listener = l;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment carrying the prayer id (ID) and its position (NR),
            // and hooks this adapter in as its ready listener.
            MyFragment f = new MyFragment();
            f.setMyFragmentListener(this);
            Bundle args = new Bundle();
            args.putLong("ID", lista[position]);
            args.putInt("NR", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            if (lista == null) return 0;
            else return lista.length;
        }

        public MyFragment getCurent() {
            return cur;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // A page whose title is still null is kept in pending and reported later from
            // onMyFragmentReady. A page that already has its title is reported at once.
            if (cur != object) {
                cur = (MyFragment) object;

                if (cur.tytul != null) {
                    if (listener != null) listener.onCurrentPageChange(cur);
                    pending = null;
                } else pending = cur;
            }

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void onMyFragmentReady(MyFragment fragment) {
            // Fires only for the page kept in pending, so other fragments that finish loading
            // never change the current page.
            if (pending != null && pending == fragment) {
                // mamy tytul pierwszego tekstu - czyli pierwszy widoczny fragment jest gotowy

                if (listener != null) listener.onCurrentPageChange(cur);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // BLOKADA defaults to true, so without a stored preference the screen stays bright while
        // this screen is visible.
        if (pref.getBoolean("BLOKADA", true)) {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "modlitewnik");
            // Released in onStop, so the lock lives only while the activity is started.
            wl.acquire();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (wl != null) {
            wl.release();
            // Cleared so that a later onStop finds nothing to release.
            wl = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (helper != null) {
            // Ends the worker loop; the speech engine is a static shared with the main list, and
            // it is stopped, shut down and set to null so the shut-down object is not reused.
            helper.exit();
        }
        if (AMainList.tts != null) {
            AMainList.tts.stop();
            AMainList.tts.shutdown();
            AMainList.tts = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tresc, menu);
        miLike = menu.findItem(R.id.itemLike);
        mUpload = menu.findItem(R.id.itemUpload);
        // Hidden until onCurrentPageChange learns that the current prayer has not been sent yet.
        mUpload.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemSpeek) {
            // A tap while the engine is speaking is ignored; reading starts only when there is no
            // engine or it is idle.
            if (AMainList.tts == null || !AMainList.tts.isSpeaking()) {
                if (cur != null) {
                    String t = cur.getTresc();
                    if (t != null) AMainList.speech(this, t);
                }
            }
        } else if (item.getItemId() == R.id.itemShare) {
            if (cur != null) {
                // Loads the prayer off the UI thread after a 100 ms pause. publishProgress(1)
                // moves the share call back to the UI thread, and sharing is skipped when loading
                // failed and m stayed null.
                new AsyncTask<Context, Integer, Integer>() {
                    Context cnt;
                    Modlitwa m;

                    @Override
                    protected Integer doInBackground(Context... params) {
                        try {
                            cnt = params[0];
                            Thread.sleep(100);
                            try {
                                m = Modlitwy.getInstance().dane.getModlitwa(cur.modid, -1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            publishProgress(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        if (values[0] == 1 && m != null) AMainList.share(cnt, m);
                    }
                }.execute(this);
            }
        } else if (item.getItemId() == R.id.itemLike) {
            if (cur != null) {
                // The stored like is updated through AMainList, then the page's own flag is
                // flipped and the icon redrawn to match, without reloading the page.
                AMainList.updateLike(cur.modid);
                cur.like = !cur.like;
                updateLike(cur.like);
            }
        } else if (item.getItemId() == R.id.itemUpload) {
            if (cur != null) Sender.shareDialog(this, cur.modid);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 100 uploads the current prayer, under the account
        // name returned in the result intent.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Sender.upload(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), cur.modid);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public boolean isLightTheme() {
        SharedPreferences pref = getSharedPreferences("MAIN", Context.MODE_PRIVATE);
        // Read from the MAIN preferences; the light theme is used when THEME was never stored.
        return pref.getBoolean("THEME", true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Any page switch stops reading aloud, so speech does not go on for the previous prayer.
        AMainList.speechStop();
    }

    @Override
    public void onCurrentPageChange(MyFragment f) {
        // A null page is ignored and the previous one stays current.
        if (f != null) {
            cur = f;
            updateLike(cur.like);
            updateUpload(cur.send);
        }
    }

    public void updateLike(boolean like) {
        // miLike is null until the options menu is created, and until then these calls change
        // nothing.
        if (miLike != null) {
            if (like) miLike.setIcon(R.drawable.star_on);
            else miLike.setIcon(R.drawable.star_off);
        }
    }

    public void updateUpload(boolean send) {
        if (mUpload != null) {
            // The upload item is shown only for a prayer that has not been sent yet.
            mUpload.setVisible(!send);
        }
    }
}
