/*
 * Maps document-type keys, such as "103", to display texts, and keeps a CustomizingEntry per key
 * so the pairs can be stored for the Mandant. The constructor seeds the standard types first.
 * addEntry, addEntries and addData, which loads from the database, then overwrite or add keys in
 * both maps. clear empties the text map and marks SAVED entries DELETED. saveToDB later removes
 * deleted entries from the database and from both maps and saves all others. The custom methods
 * read only the text map.
 */
package de.lanrito.android.business;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.xml.XmlCustomizingEntry;
import de.lanrito.android.business.xml.XmlDokumenttyp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Customizing {

    private Mandant mandant;

    /**
     * Fallback text that custom(int) returns for keys without a text.
     */
    public static final String NO_SUCH_TYPE = "Dokument";

    /**
     * Map der Texte (die vom lokalen Speicher rekonstruiert werden können)
     */
    private Map<String, String> map = new HashMap<>();

    /**
     * Liste der Einträge zum Speichern (die vom lokalen Speicher rekonstruiert werden können)
     */
    private Map<String, CustomizingEntry> entries = new HashMap<>();

    /**
     * Constructor
     */
    public Customizing(final Mandant pMandant) {
        mandant = pMandant;
        addDocTypesStandard();
    }

    /**
     * Leert die Texte und markiert gespeicherte Einträge als gelöscht
     */
    public void clear() {
        map.clear();

        // NEW entries are neither marked nor removed, so a later saveToDB still writes them even
        // though their text is gone.
        for (CustomizingEntry entry : entries.values()) {
            if (entry.getPersistStatus() == PersistanceManager.PersistStatus.SAVED) {
                entry.setPersistStatus(PersistanceManager.PersistStatus.DELETED);
            }
        }
    }

    private void addDocTypesStandard() {
        addEntry("103", "Tagesordnung");
        addEntry("114", "Nachtragstagesordnung");
        addEntry("105", "Einladung");
        addEntry("104", "pers. Einladung");
        addEntry("108", "Bekanntmachung");
        addEntry("109", "Pressemitteilung");
        addEntry("110", "Niederschrift ö");
        addEntry("116", "Niederschrift g");
        addEntry("117", "Niederschrift nö");
        addEntry("134", "Anlagen");
        addEntry("135", "Anlagen");
        addEntry("136", "Anlagen");
    }

    public void addEntry(final String pKey, final String pValue) {
        map.put(pKey, pValue);
        // Re-adding a key after clear revives a DELETED entry as SAVED, so saveToDB updates it
        // instead of deleting it. NEW entries stay NEW.
        if (entries.containsKey(pKey)) {
            CustomizingEntry entry = entries.get(pKey);
            entry.setValue(pValue);
            if(entry.getPersistStatus()==PersistanceManager.PersistStatus.DELETED)
                entry.setPersistStatus(PersistanceManager.PersistStatus.SAVED);
        } else {
            entries.put(pKey, new CustomizingEntry(mandant, pKey, pValue));
        }
    }

    public <E> void addEntries(final List<E> pEntries) {
        for (E e : pEntries) {
            // Elements that are not XmlCustomizingEntry are cast to XmlDokumenttyp, so any other
            // type throws ClassCastException. A Dokumenttyp with id 103 is stored under key "103".
            if (e instanceof XmlCustomizingEntry) {
                addEntry(((XmlCustomizingEntry) e).getKey(), ((XmlCustomizingEntry) e).getValue());
            } else {
                XmlDokumenttyp dokumenttyp = (XmlDokumenttyp) e;
                addEntry(String.valueOf(dokumenttyp.getId()), dokumenttyp.getName());
            }
        }
    }

    public String custom(final String pDokTyp) {
        String retval;
        // An unknown key falls back to the key itself. For example, an unmapped "999" returns
        // "999", whereas custom(999) returns NO_SUCH_TYPE.
        if ((retval = map.get(pDokTyp)) == null) {
            retval = pDokTyp;
        }
        return retval;
    }

    public String custom(final int pDokTyp) {
        String retval;
        if ((retval = map.get(String.valueOf(pDokTyp))) == null) {
            retval = NO_SUCH_TYPE;
        }
        return retval;
    }

    public boolean exists(final int pDokTyp) {
        return map.get(String.valueOf(pDokTyp)) != null;
    }


    /**
     * schreibt alle Dokumentarten in die interne DB
     *
     * @return true=erfolgreich gespeichert
     *         false=sonst
     */
    public boolean saveToDB(final SQLiteDatabase pDB) {
        boolean okay = true;

        // The explicit iterator allows it.remove() while looping. After the first failure no
        // further database calls are made, but DELETED entries are still dropped from both maps.
        for (Iterator<String> it = entries.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            CustomizingEntry entry = entries.get(key);
            if (entry.getPersistStatus() == PersistanceManager.PersistStatus.DELETED) {
                if (okay)
                    okay = entry.deletefromDB(pDB);
                it.remove();
                if (map.containsKey(key))
                    map.remove(key);
            } else {
                if (okay) {
                    okay = entry.saveToDB(pDB);
                }
            }
        }
        return okay;
    }

    /**
     * ergänzt einen Eintrag in die Liste der Customizing-Einträge
     */
    public void addData(final Cursor pCursor) {
        // Loaded rows replace any seeded entry with the same key in both maps.
        CustomizingEntry entry = new CustomizingEntry(mandant);
        entry.transferData(pCursor);
        map.put(entry.getKey(), entry.getValue());
        entries.put(entry.getKey(), entry);
    }
}
