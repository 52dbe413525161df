/*
 * Contract for a document shown in the lists: its name, status, Mandant, guid, type, page count
 * and annotation flags.
 */
package de.lanrito.android.business;

public interface IDokument {
	
	/**
	 * The annotation constants are single bits that combine in one int, with 0 meaning no bit set.
	 * For example, ANNOTS_EXIST | ANNOTS_CHANGED gives 3.
	 */
	public static final int NO_ANNOTS = 0;
	public static final int ANNOTS_EXIST = 1;
	public static final int ANNOTS_CHANGED = 2;
	public static final int ANNOTS_OUTDATED = 4;
	public static final int ANNOTS_IN_SYNC = 8;
	public static final int ANNOTS_RETRIEVABLE = 16;
	
	
	public String getName();
	
	public String getStatusIndicator();
	
	public ContentStatus getContentStatus();

	public Mandant getMandant(); 
	
	public int getGuid();
	
	public int getTyp();
	
	public int getPageCount();
	
	public void setPageCount(int pageCount);
	
	public boolean isSitzungsdokument();
	
	public boolean hasLink();
	
	public boolean annotsExist();
	
	public void setAnnotsExist(boolean annotsExist);
	
	public boolean annotsChanged();
	
	public void setAnnotsChanged(boolean annotsChanged);
	
	public boolean annotsOutdated();
	
	public void setNoAnnots();
	
	public enum ContentStatus { NO_CONTENT, HAS_CONTENT }
}
