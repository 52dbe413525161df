/*
 * Holds the parts of an agenda item number: main number, two sub-levels and knum. toString renders
 * them as dotted text, for example num 3, unum 2 and uunum 0 give "3.2". Sub-levels that are zero
 * or negative are left out, while num is always printed, even when it is 0.
 */
package de.lanrito.android.business;

public class Topnummer {
    private int num;
    private int unum;
    private int uunum;
    private int knum;

    public Topnummer () {}

    public Topnummer(int num, int unum, int uunum, int knum) {
        this.num = num;
        this.unum = unum;
        this.uunum = uunum;
        this.knum = knum;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getUnum() {
        return unum;
    }

    public void setUnum(int unum) {
        this.unum = unum;
    }

    public int getUunum() {
        return uunum;
    }

    public void setUunum(int uunum) {
        this.uunum = uunum;
    }

    public int getKnum() {
        return knum;
    }

    public void setKnum(int knum) {
        this.knum = knum;
    }

    /**
     * Returns an empty string if knum is set.
     */
    @Override
    public String toString() {
        String result = "";
        if (knum == 0) {
            result = String.valueOf(num);
            if (unum > 0) {
                result += "." + String.valueOf(unum);
            }
            if (uunum > 0) {
                result += "." + String.valueOf(uunum);
            }
        }
        return result;
    }
}
