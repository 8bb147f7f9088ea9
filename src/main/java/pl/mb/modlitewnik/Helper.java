/*
 * Loads prayer text for page fragments on a background thread. add pushes a task with a fragment
 * and a prayer id onto a stack and wakes the thread. run takes tasks newest first, fills in the
 * prayer and its text, and posts each task to the activity's UI thread. exit clears the run flag
 * and wakes the thread so the loop ends after the current batch.
 */
package pl.mb.modlitewnik;

import android.app.Activity;

import java.util.Stack;

public class Helper implements Runnable {
	Activity activity;
	
	Stack<Zadanie> stos;
	Thread thread=null;
	/**
	 * Changed only under lock; once it is false, the outer loop does not start another round.
	 */
	boolean run=true;
	Object lock=new Object();
	
	public Helper(Activity a) {
		activity=a;
		stos=new Stack<Zadanie>();
		
		thread=new Thread(this);
		thread.start();
	}
	
	public void add(MyFragment f, long id) {
		synchronized (lock) {
			Zadanie z=new Zadanie(f, id);
			// A stack, so the most recently requested page is loaded first.
			stos.push(z);

			lock.notifyAll();
		}		
	}
	
	public void exit() {
		synchronized (lock) {
			run=false;
			lock.notifyAll();
		}
	}	
	
	@Override
	public void run() {
		while (run) {
			synchronized (lock) {
				try {
					// a task pushed while the last ones were loaded is not waited for
					if (stos.isEmpty() && run) lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			while (!stos.isEmpty()) {
				Zadanie z=stos.pop();
				System.out.println("HELPER: zadanie "+z.id);
				try {
					// A task whose loading throws is dropped after its trace is printed and is not
					// posted.
					z.m=Modlitwy.getInstance().dane.getModlitwa(z.id,-1);
					z.tresc=AMainList.getTrescModlitwy(z.f.getActivity(), z.id, true);
					// The task itself is the Runnable, so handing the result to the fragment
					// happens on the UI thread.
					activity.runOnUiThread(z);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("HELPER: stop");
		
	}

}
