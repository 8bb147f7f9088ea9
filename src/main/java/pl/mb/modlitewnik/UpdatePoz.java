/*
 * Holds one pending change: either a like added or removed for prayer id in group gid, or a whole
 * Modlitwa.
 */
package pl.mb.modlitewnik;

class UpdatePoz
{
	public static final int TYP_ADD_LIKE=1;
	public static final int TYP_REMOVE_LIKE=2;

	public Modlitwa m=null;
	public int gid;
	public long id;
	public int typ;

	public UpdatePoz(int gid, long id, int typ)
	{
		this.gid=gid;
		this.id=id;
		this.typ=typ;
	}
	/**
	 * This form leaves typ at 0, which matches neither like constant.
	 */
	public UpdatePoz(Modlitwa m)
	{
		this.m=m;
	}
}
