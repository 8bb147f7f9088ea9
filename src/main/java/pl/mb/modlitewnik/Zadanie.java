/*
 * Passes a prayer and its text to a fragment's update when run. m and tresc are set after
 * construction; id is stored but not read by run.
 */
package pl.mb.modlitewnik;

class Zadanie implements Runnable
{
	public MyFragment f;
	public long id;
	public Modlitwa m;
	public String tresc;

	public Zadanie(MyFragment mf, long id)
	{
		f=mf;
		this.id=id;
	}

	public void run()
	{
		f.update(m,tresc);
	}
}
