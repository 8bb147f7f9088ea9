/*
 * Runs a background thread that syncs prayer intentions with the server on request. update()
 * queues an integer bit mask and wakes the thread. run() takes masks off the front of the queue,
 * calls intentDB.updateFromServer() for each nonzero one, and posts change notices back through
 * intentDB.toUpdate(). It then sleeps on the lock until woken. start() launches the thread; stop()
 * clears the run flag and wakes it, so the loop ends after its current pass.
 */
package pl.mb.modlitewnik.intent;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntentToServer implements Runnable{
    private IntentDB intentDB;
    private Context cnt;
    private boolean runupdate;
    private Object lock=new Object();

    public IntentToServer(Context cnt,IntentDB intentDB)
    {
        this.cnt=cnt;
        this.intentDB=intentDB;
        // Wrapped as synchronized because run() reads and removes entries outside the lock.
        lista=Collections.synchronizedList(new ArrayList<Integer>());
    }

    public void start()
    {
        Thread t=new Thread(this);
        t.setName("PRAYER INTENT TO SERVER");
        t.start();

    }

    public void stop()
    {
        synchronized(lock)
        {
            runupdate=false;
            lock.notifyAll();
        }
    }

    private List<Integer> lista;

    public void update(int typ)
    {
        synchronized (lock) {
            // Duplicates are dropped by value: two update(2) calls before the thread gets to them
            // give one sync.
            if(!lista.contains(typ)) {
                lista.add(typ);
                lock.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        System.out.println("START INTENT TO SERVER");
        runupdate=true;
        while (runupdate) {
            try {
                while(!lista.isEmpty()) {
                    int typ = lista.remove(0);
                    // A zero mask carries no request and is skipped.
                    if (typ==0) continue;
                    if (intentDB != null) {
                        System.out.println("INTENT START UPDATE FROM SERVER");
                        // Only the TYP_UPDATE bit selects a download: a mask of 2 or 3 gives true,
                        // and a mask of 1 gives false.
                        final boolean download=(typ & UpdateIntent.TYP_UPDATE)!=0;
                        if (intentDB.updateFromServer(download))
                            intentDB.toUpdate(UpdateIntent.getCursor());
                        intentDB.toUpdate(new UpdateIntent(UpdateIntent.TYP_FROMSERVER));
                        System.out.println("INTENT STOP UPDATE FROM SERVER");
                    }
                }
                synchronized (lock) {
                    // a mask queued during the sync is not waited for
                    if (lista.isEmpty() && runupdate) lock.wait();
                }
            } catch (Exception e) {
                // Any exception, including an interrupted wait, is printed, and the loop carries
                // on while runupdate stays true.
                e.printStackTrace();
            }
        }
        System.out.println("STOP INTENT TO SERVER");
    }
}
