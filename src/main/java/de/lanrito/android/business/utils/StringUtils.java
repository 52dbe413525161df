/*
 * Collects string helpers for search and display: joining Gremium names, marking hits in styled
 * text, building regexes from search words, filtering German filler words, hex hashing, and device
 * checks. The search path runs getSearchTerm, which turns each word into a quoted alternative
 * through getWordPattern, then getSearchPattern, which wraps that in context groups. The only
 * shared state is the SecureRandom used by hashFallback and the noise list used by removeNoise.
 */
package de.lanrito.android.business.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import de.lanrito.android.Logger;
import de.lanrito.android.business.Gremium;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static SecureRandom random = new SecureRandom();

    /**
     * Names are joined with ", " only between entries, so A, B, C give "A, B, C". A null or empty
     * list gives "".
     */
    public static String getGremienList(List<Gremium> gremien) {
        if (gremien != null && gremien.size() > 0) {
            StringBuilder txt = new StringBuilder();
            Iterator<Gremium> i = gremien.iterator();
            while (i.hasNext()) {
                Gremium gremium = i.next();
                txt.append(gremium.getName());
                if (i.hasNext()) {
                    txt.append(", ");
                }
            }
            return txt.toString();
        }
        else {
            return "";
        }
    }

    /** Markiert Substrings mit einem oder mehreren Styles. */
    public static CharSequence mark(CharSequence src, String mark, CharacterStyle... styles) {
        return mark(src, null, mark, styles);
    }

    /** Markiert Substrings mit einem oder mehreren Styles, speziellen Keyword aber Bold. */
    public static CharSequence mark(CharSequence src, String key, String mark, CharacterStyle... styles) {
        // Spans are set on a copy of src, so the shown text keeps its case. The search itself runs
        // on lowered copies of both the text and the mark.
        SpannableStringBuilder txt = new SpannableStringBuilder(src);
        String srcStr = src.toString().toLowerCase();
        mark = mark.toLowerCase();

        // keyword
        int start = 0;
        // The first key.length() characters are made bold, and the mark search starts after them.
        // For example, key "Top 1: " bolds 0 to 7 and searching begins at 7.
        if (key != null && key.length() > 0) {
            start = key.length();
            txt.setSpan(new StyleSpan(Typeface.BOLD), 0, start, 0);
        }

        // markierung
        int pos;
        // An empty mark is skipped, since it would match at the same position forever.
        while (mark.length() > 0 && (pos = srcStr.indexOf(mark, start)) >= 0) {
            // Searching resumes after the match, so hits never overlap: in "aaa", mark "aa" styles
            // only the first two letters.
            start = pos + mark.length();
            for (CharacterStyle style : styles) {
                // Each match gets its own wrapper of the style, so every occurrence keeps the
                // styles.
                txt.setSpan(CharacterStyle.wrap(style), pos, start, 0);
            }
        }

        return txt;
    }

    /** Entfernt Füllwörter aus klein geschriebenen RegEx. **/
    public static String removeNoise(String terms) {
        // Whitespace is collapsed so that split yields one term per word. Terms of one or two
        // characters are dropped, and terms with * or ? are kept. Other terms are kept only if
        // they are missing from the noise list. For example, "der  Rat tagt" gives "Rat tagt".
        String[] termsA = terms.replaceAll("\\s+", " ").split(" ");
        String result = "";
        for (String term : termsA) {
            if (term.length() > 2) {
                // Keine Platzhalter-Zeichen
                if (!term.contains("*") && !term.contains("?")) {
                    // The @ delimiters match only a whole noise entry, and the \Q…\E quoting takes
                    // regex characters in the term literally. Matching is case-sensitive, so "Der"
                    // is kept.
                    Pattern p = Pattern.compile("@\\Q"+term+"\\E@");
                    Matcher m = p.matcher(noise);
                    if (!m.find()) {
                        result += " " + term;
                    }
                }
                else {
                    result += " " + term;
                }
            }
        }
        return result.trim();
    }

    /** Gibt Suchbegriff zurück. */
    public static String getSearchTerm(String terms, boolean firstWordsOnly, boolean phraseSearch) {
        // In a phrase search the whole input becomes one literal, so spaces must match exactly.
        if (phraseSearch) {
            return "\\Q" + terms + "\\E";
        }

        // Each word becomes its own group joined with |, so any one word matches. For example,
        // "rat haus" gives "(\Qrat\E)|(\Qhaus\E)".
        String[] termsA = terms.trim().replaceAll("\\s+", " ").split(" ");
        String result = getWordPattern(termsA[0], firstWordsOnly);

        for (int i = 1; i < termsA.length; i++) {
            result += "|" + getWordPattern(termsA[i], firstWordsOnly);
        }

        return result;
    }

    public static String getWordPattern(String term, boolean firstWordsOnly) {
        String wb = firstWordsOnly ? "\\b" : "";
        // Wildcards end the quote, insert regex and reopen it: "ra?" with firstWordsOnly gives
        // "(\b\Qra\E.\Q\E\b)". With firstWordsOnly, a star spans only word characters; otherwise
        // it spans any characters lazily.
        term = term.replaceAll("\\?", "\\\\E.\\\\Q");
        term = term.replaceAll("\\*", firstWordsOnly ? "\\\\E\\\\w*\\\\Q" : "\\\\E.*?\\\\Q");
        return "(" + wb + "\\Q" + term + "\\E" + wb + ")";
    }

    public static Pattern getSearchPattern(String term, boolean caseSensitive) {
        final int OPT = caseSensitive ? Pattern.DOTALL : Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
        // Group 1 is up to one preceding word plus the partial word before the hit, and group 3 is
        // the whole term. The trailing 100-character context is the last group, and its number
        // shifts by the groups the term brings in, which is at least one per word.
        return Pattern.compile("((\\w+\\W+){0,1}\\w*)(" + term + ")(.{0,100})", OPT);
    }

    /**
     * Gibt StackTrace eines Fehlers als String zurück.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result, true);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        result.flush();
        return result.toString();
    }

    /**
     * Liefert HASH-Code eines Strings zurück.
     */
    public static String md5(String txt) {
        // The text is hashed as UTF-8 and returned as 32 lowercase hex characters. Any exception
        // returns a random fallback instead.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(txt.getBytes("UTF-8"));
            byte[] md5 = md.digest();
            return hexEncode(md5);
        }
        catch (Exception e) {
            Logger.log(StringUtils.class.getName(), "FEHLER", e);
            return hashFallback();
        }
    }

    public static String sha1(String txt) {
        // This gives 40 hex characters. If it fails, it returns md5 of the text, which can itself
        // fall back to a random string.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(txt.getBytes("UTF-8"));
            byte[] sha1 = md.digest();
            return hexEncode(sha1);
        }
        catch (Exception e) {
            Logger.log(StringUtils.class.getName(), "FEHLER", e);
            return md5(txt);
        }
    }

    /**
     * 130 random bits in base 32 give up to 26 characters, and the "???" frame can never occur in
     * a hex digest. Each call returns a new value.
     */
    public static String hashFallback() {
        // Fallback
        return "???" + new BigInteger(130, random).toString(32) + "???";
    }

    /**
     * Text that is not hex gives null instead of an exception, and so does any value above
     * 7fffffff.
     */
    public static Integer hexToInt(String hex) {
        try {
            return Integer.parseInt(hex, 16);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    public static String hexEncode(byte[] aInput) {
        StringBuffer result = new StringBuffer();
        for (int idx = 0; idx < aInput.length; ++idx) {
            byte b = aInput[idx];
            // Masking with 0xff maps a signed byte to 0..255, and padding gives two characters per
            // byte: -1 becomes "ff" and 10 becomes "0a".
            String ss = Integer.toHexString(b & 0xff);
            if (ss.length() == 1) result.append("0");
            result.append(ss);
        }
        return result.toString();
    }

    public static boolean isEmpty(String s) {
        if (s == null) {
            return true;
        }
        else if (s.isEmpty()) {
            return true;
        }
        else if (s.trim().isEmpty()) {
            return true;
        }
        else {
            return false;
        }
    }

    /** Ersetzt nacheinander jeweils das erste Auftreten von @ durch die Ersetzungen. */
    public static String replace(String source, String... replacements) {
        String result = source;
        for (String replacement : replacements) {
            // The replacement is handled as a regex replacement, so "$" or "\" in it is
            // interpreted rather than copied. For example, replace("@ von @", "1", "5") gives "1
            // von 5".
            result = result.replaceFirst("@", replacement);
        }
        return result;
    }

    public static String truncate(String text, int length, String postfix) {
        // The cut leaves room for the postfix so the result is exactly length characters long:
        // "Sitzungsvorlage", 10, "..." gives "Sitzung...".
        if (text.length() > length) {
            text = text.substring(0, length - postfix.length());
            text = text + postfix;
        }
        return text;
    }

    public static String concatUrls(String documentUrl, String link) {
        // No slash is inserted, so "base/" plus "./a.pdf" gives "base/a.pdf".
        if (link.startsWith("http")) {
            return link;
        }
        else {
            return  documentUrl + (link.startsWith("./") ? link.substring(2) : link);
        }
    }

    /**
     * Returns "androidId_serial", where the serial is read by reflection and either part becomes
     * "unknown" if it is unavailable.
     */
    public String getRegNr(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "unknown";
        androidId += "_";

        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class, String.class);
            String ro = (String)method.invoke(cls, "ro.serialno", "unknown");
            androidId += ro;
        }
        catch (Exception e) {
            androidId += "unknown";
        }
        return androidId;
    }

    /**
     * Gibt API Level der Version zurück.
     */
    public static int getApiLevel() {
        int ret = 0;
        try {
            ret = android.os.Build.VERSION.SDK_INT;
        }
        catch (Exception e) {
        }
        return ret;
    }

    /** Prüfe auf gerootetes Gerät. */
    public static boolean isRooted(Context ctx) {
        // Checks are short-circuited in order, so the process spawn in findsSuWithWhich only runs
        // if the cheaper checks fail.
        return hasTestKeys() || hasSuBinary() || findsSuWithWhich() || hasSuperSu(ctx);
    }

    /** Prüfe, ob USB-Debugging aktiviert ist. */
    public static boolean isUsbDebuggingEnabled(Context ctx) {
        // From API 17 the Global key name is used. A missing setting counts as off.
        if (getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        }
        else {
            return Settings.System.getInt(ctx.getContentResolver(), Settings.System.ADB_ENABLED, 0) == 1;
        }
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        for (String path : paths) {
            if ((new File(path)).exists()) return true;
        }
        return false;
    }

    private static boolean findsSuWithWhich() {
        Process process = null;
        try {
            // Any first output line counts as found, and merged error output counts too. Any
            // failure gives false, and the process is always destroyed.
            process = new ProcessBuilder().command("/system/xbin/which", "su").redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            return (line != null);
        }
        catch (Throwable t) {
            return false;
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static boolean hasSuperSu(Context ctx) {
        return isPackageInstalled("eu.chainfire.supersu", ctx);
    }

    private static boolean isPackageInstalled(String packageName, Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getOstName(int public_privacy) {
        // The values 1, 2 and 4 map to the öffentlich, nichtöffentlich and combined labels; any
        // other value gives "???".
        switch (public_privacy) {
            case 1:
                return "öffentlich";
            case 2:
                return "nicht\u00F6ffentlich";
            case 4:
                return "öffentlich/nicht\u00F6ffentlich";
        }
        return "???";
    }

    /** Keine Relevanz beimfinden von Suchtreffern. */
    private static String noise = "" +
            "@aber@alle@allem@allen@aller@alles@als@also@ander@andere@anderem@anderen" +
            "@anderer@anderes@anderm@andern@anderr@anders@auch@auf@aus@bei@bin" +
            "@bis@bist@damit@dann@der@den@des@dem@die@das@daß@derselbe@derselben" +
            "@denselben@desselben@demselben@dieselbe@dieselben@dasselbe@dazu@dein" +
            "@deine@deinem@deinen@deiner@deines@denn@derer@dessen@dich@dir" +
            "@dies@diese@diesem@diesen@dieser@dieses@doch@dort@durch@ein" +
            "@eine@einem@einen@einer@eines@einig@einige@einigem@einigen@einiger" +
            "@einiges@einmal@ihn@ihm@etwas@euer@eure@eurem@euren@eurer@eures" +
            "@für@gegen@gewesen@hab@habe@haben@hat@hatte@hatten@hier@hin" +
            "@hinter@ich@mich@mir@ihr@ihre@ihrem@ihren@ihrer@ihres" +
            "@euch@indem@ins@ist@jede@jedem@jeden@jeder@jedes@jene" +
            "@jenem@jenen@jener@jenes@jetzt@kann@kein@keine@keinem@keinen" +
            "@keiner@keines@können@könnte@machen@man@manche@manchem@manchen" +
            "@mancher@manches@mein@meine@meinem@meinen@meiner@meines" +
            "@mit@muss@musste@nach@nicht@nichts@noch@nun@nur@oder@ohne" +
            "@sehr@sein@seine@seinem@seinen@seiner@seines@selbst@sich@sie" +
            "@ihnen@sind@solche@solchem@solchen@solcher@solches" +
            "@soll@sollte@sondern@sonst@über@und@uns@unse@unsem@unsen@unser@unses" +
            "@unter@viel@vom@von@vor@während@war@waren@warst@was@weg@weil@weiter" +
            "@welche@welchem@welchen@welcher@welches@wenn@werde@werden@wie@wieder" +
            "@will@wir@wird@wirst@wollen@wollte@würde@würden@zum@zur@zwar" +
            "@zwischen@" +
            "";

}
