/*
 * Checks that the stub server's sample data, fetched through the app, end up in
 * PersistanceManager's objects and in the database, and that a new PersistanceManager reads the
 * same data back. The test widens the account's time span to take in a past meeting, loads that
 * meeting a second time to check that the link tables gain no duplicate rows, then runs the checks
 * in pruefe against both the live and the rebuilt manager.
 */
package de.lanrito.android.business.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import de.lanrito.android.AppTest;
import de.lanrito.android.business.Beschluss;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Sitzung;
import de.lanrito.android.business.Top;
import de.lanrito.android.business.Vorlage;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.junit.Test;

/** J5 im Modell: die Beispieldaten des Servers landen über die App in PersistanceManager und Datenbank. */
public class ModellTest extends AppTest {

	@Test
	public void sitzungsdatenWerdenGespeichertUndNachNeustartGelesen() throws Exception {
		this.richteEin("emuster", "Rathaus-2025");
		Mandant m = this.pm().getMandanten().get(0);
		// vergangene Sitzungen: der Zeitraum beginnt, wie im Dialog gewählt, 30 Tage zurück
		DatePickerDialog d = (DatePickerDialog)this.main.get().createTimeSpanDialog(m, (v, j, mo, t) -> this.app().reloadSiList(m, false));
		// It must be shown first, since an AlertDialog's buttons exist only after show and klicke
		// looks one up.
		d.show();
		Calendar c = Calendar.getInstance();
		// Calendar.add carries across month and year ends; 30 days back includes meeting 100,
		// which pruefe expects 14 days before today.
		c.add(Calendar.DATE, -30);
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		this.klicke(d, DialogInterface.BUTTON_POSITIVE);
		this.warte("vergangene Sitzung geladen", () -> (this.pm().getSitzung(m, 100) != null) && !this.app().isLoading());
		// dieselbe Sitzung ein zweites Mal aktualisiert: je Verknüpfung bleibt eine Zeile
		this.app().addSitzungToQueue(this.pm().getSitzung(m, 100), true, false);
		this.warte("Sitzung erneut geladen", () -> !this.app().isLoading());
		pruefe(this.pm(), m);
		// For each link table the count of distinct key pairs must equal the count of all rows; a
		// repeated pair, say 4 rows over 3 distinct pairs, would fail.
		for (String[] t : new String[][] { { "r_gs", "gssinr, gsgrnr" }, { "r_vbes", "vbesvonr, vbestonr" }, { "r_ds", "dssinr, dsdonr" } }) {
			assertEquals(t[0], this.zahl("SELECT count(*) FROM (SELECT DISTINCT " + t[1] + " FROM " + t[0] + ")"), this.zahl("SELECT count(*) FROM " + t[0]));
		}
		assertEquals(3, this.zahl("SELECT count(*) FROM r_gs"));
		// ein neuer PersistanceManager liest dieselben Daten aus der Datenbank
		this.vergissPersistanceManager();
		PersistanceManager.createInstance(this.app());
		this.warte("Datenbank gelesen", () -> this.pm().isDataLoaded());
		// The new manager holds its own Mandant objects, so the account is taken from its list,
		// not the old one.
		pruefe(this.pm(), this.pm().getMandanten().get(0));
	}

	/** Was stubs/server/data hält: zwei Gremien, Sitzungen vergangen und kommend, Tops, Vorlagen, Beschlüsse, Dokumente. */
	private static void pruefe(PersistanceManager p, Mandant m) {
		assertEquals("Stadtrat Musterstadt", p.getParlament(m, 1).getName());
		assertEquals("Hauptausschuss", p.getGremium(m, 10).getName());
		assertEquals("BA", p.getGremium(m, 11).getKurz());
		assertTrue(p.getGremium(m, 11).isMeineGremien());
		assertEquals("Niederschrift", p.getSitzungsstatus(m, 3).getName());
		assertEquals("Entscheidung", p.getZustaendigkeit(m, 2).getName());
		assertEquals("mehrheitlich", p.getBeschlussart(m, 2).getName());
		assertEquals(1, m.getUserLfdnr());
		assertTrue(m.showSiname() && m.showVoFreig() && m.hasOnlineNotes() && m.hasOnlineTextsearch() && (m.getMaxZurueck() == 10));

		Sitzung s = p.getSitzung(m, 100);
		assertEquals(3, p.getSitzungen(m).size());
		assertTrue(s.startsInPast() && p.getSitzung(m, 101).startsInFuture() && p.getSitzung(m, 102).startsInFuture());
		assertEquals("11. Sitzung des Hauptausschusses", s.getName());
		// The expected date is computed from today, so the check holds on any day the test runs.
		assertEquals(LocalDate.now().minusDays(14).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), s.getDatum().getDatum());
		assertEquals("18:00-20:15", s.getDatum().getVon() + "-" + s.getDatum().getBis());
		assertEquals("Sitzungssaal, Rathaus, Markt 1", s.getRaum().getName() + ", " + s.getRaum().getGebaeude() + ", " + s.getRaum().getAdresse());
		assertEquals("Hauptausschuss", s.getGremienList());
		assertEquals("Bauausschuss", p.getSitzung(m, 102).getGremienList());
		assertEquals("https://konferenz.example/bauausschuss-7", p.getSitzung(m, 102).getKonferenz());
		assertEquals(2, s.getDokumente().size());
		assertEquals("Niederschrift", s.getDokumente().get(1).getName());
		assertEquals(5004, s.getDokumente().get(1).getGuid());

		// Tagesordnung mit nichtöffentlichem Top (das Konto ist Mitglied), Vorlage, Beschluss und Verweis
		assertEquals(3, s.getTops().size());
		assertEquals(3, p.getSitzung(m, 101).getTops().size());
		Top t = p.getTop(m, 2001);
		assertEquals("Haushaltssatzung 2026", t.getBetreff());
		assertEquals(5002, t.getDokument().getGuid());
		assertEquals(2, p.getTop(m, 2003).getOst());
		Vorlage v = t.getVorlage();
		assertEquals("VO/2025/041", v.getName());
		assertEquals(2, v.getTops().size());
		// The two Tops share one Vorlage object, not two equal copies.
		assertSame(v, p.getTop(m, 2012).getVorlage());
		assertEquals(1, v.getBeschluesse().size());
		Beschluss b = v.getBeschluesse().get(0);
		// The Beschluss reached from the Vorlage and the one reached from the Top are the same
		// object.
		assertSame(b, t.getBeschluss());
		assertEquals(5003, b.getDokument().getGuid());
		assertEquals("Hauptausschuss", b.getGremien().get(0).getName());
		assertTrue(p.getTop(m, 2021).getVorlage().getBeschluesse().isEmpty());
		assertEquals("doctyp110si100", p.getTop(m, 2011).getVerweise().get(0).getKey());

		// noch ist kein PDF geladen: jede Sitzung zeigt veraltete Dokumente
		for (Sitzung si : p.getSitzungen(m)) {
			assertEquals(Sitzung.DisplayStatus.OUTDATED, si.getDisplayStatus());
		}
	}
}
