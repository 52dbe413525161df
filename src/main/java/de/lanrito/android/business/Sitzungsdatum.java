/*
 * Formats the start and end of a session as display and speech strings. A time of exactly midnight
 * counts as "open", meaning no time was given. The plain date strings use only the start; the time
 * strings leave out whichever end is open. Each method builds a new SimpleDateFormat with the
 * default locale, so no formatter state is shared between calls.
 */
package de.lanrito.android.business;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Container für Datum und Zeit von Anfang und eventuellem Ende einer Sitzung. Das Ende wird
 * ignoriert, wenn keine Uhrzeit definiert ist (übliche Kodierung für eine fehlende Uhrzeit)
 */

public class Sitzungsdatum {
    public static final String DATE_FORMAT = "dd.MM.yyyy";
    public static final String TIME_FORMAT = "HH:mm";
    public static final String SHORT_FULL_FORMAT = "EEE dd. MMM yyyy";
    public static final String LONG_FULL_FORMAT = "EEEE dd. MMM yyyy";
    public static final String LONG_SPEECH_FORMAT = "EEEE d MMMM yyyy";
    
    private Date beginn;
    private Date ende;

    public Sitzungsdatum(Date beginn, Date ende) {
        this.beginn = beginn;
        this.ende = ende;
    }

    public Date getBeginn() {
        return beginn;
    }

    public void setBeginn(Date beginn) {
        this.beginn = beginn;
    }

    public boolean isBeginnOpen() {
        return isOpen(beginn);
    }

    public Date getEnde() {
        return ende;
    }

    public void setEnde(Date ende) {
        this.ende = ende;
    }

    public boolean isEndeOpen() {
        return isOpen(ende);
    }

    public String getDatum() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        return format.format(beginn);
    }

    public String getDatumKurz() {
        SimpleDateFormat format = new SimpleDateFormat(SHORT_FULL_FORMAT);
        return format.format(beginn);
    }

    public String getDatumLang() {
        SimpleDateFormat format = new SimpleDateFormat(LONG_FULL_FORMAT);
        return format.format(beginn);
    }

    public String getVon() {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        return format.format(beginn);
    }

    public String getBis() {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        return format.format(ende);
    }

    /**
     * Joins the times that are not open, so the result takes one of four forms. With 10:00 and
     * 12:00 it gives "10:00 - 12:00". With an open start it gives "bis 12:00". With an open end it
     * gives "10:00". With both open it gives an empty string.
     */
    public String getVonBis() {
        StringBuilder zeit = new StringBuilder();
        boolean beginnOpen = isOpen(beginn);
        boolean endeOpen = isOpen(ende);
        if (!beginnOpen) {
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
            zeit.append(format.format(beginn));
            if (!endeOpen) {
                zeit.append(" - ");
            } 
        }
        if (!endeOpen) {
            if (beginnOpen) {
                zeit.append("bis ");
            }
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
            zeit.append(format.format(ende));
        }
        return zeit.toString();
    }

    /**
     * Gives the short weekday and date. When the start time is not midnight, two spaces and that
     * time follow.
     */
    @Override
    public String toString() {
        String von = isBeginnOpen() ? "" : getVon();
        StringBuilder days = new StringBuilder();
        days.append(getDatumKurz());
        if (von.length() > 0) {
            days.append("  ");
        }
        days.append(von);
        return days.toString();

    }

    public String getDatumSprache() {
        SimpleDateFormat format = new SimpleDateFormat(LONG_SPEECH_FORMAT);
        return format.format(beginn);
    }

    /**
     * Turns the dash separator into "bis", so "10:00 - 12:00" is spoken as "10:00 bis 12:00".
     */
    public String getZeitSprache() {
        return getVonBis().replace("-", "bis");
    }

    /**
     * The separating space is added only when there is a time to append, so a session without
     * times yields just the spoken date.
     */
    public String toSpeakableString() {
        String von = getVonBis();
        StringBuilder wochentag = new StringBuilder();
        wochentag.append(getDatumSprache());
        if (von.length() > 0) {
            wochentag.append(" ");
        }
        wochentag.append(getZeitSprache());
        return wochentag.toString();
    }
    
    /**
     * Checks hour and minute in the default time zone, so seconds are ignored. A value of 00:00:30
     * still counts as open.
     */
    private boolean isOpen(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0;
    }
    

}
