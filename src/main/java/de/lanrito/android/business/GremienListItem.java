/*
 * Common interface for list entries that report a name, a lfdnr and a Parlament or Gremium type.
 */
package de.lanrito.android.business;

public interface GremienListItem
{
	public abstract String getName();

	public abstract int getLfdnr();
	
	public abstract GremienListTyp getListTyp();

	public enum GremienListTyp
	{
		Parlament,
		Gremium
	}
}
