package de.lanrito.android.business.utils;

public class MtanUtils {

    /**
     * Berechnet die mTan
     *
     * @param serverString Inhalt der Server-Challenge (optional)
     * @param tanString    Inhalt der Transaktions-Challenge
     * @return mTan-Code
     */
    public static String calculateTan(String serverString, String tanString) {
        String tan;

        if ((tanString != null) && (tanString.length() > 0)) {
            // The server string surrounds the challenge on both sides. A null serverString enters
            // the hash as the text "null".
            String hash = StringUtils.md5(serverString + tanString + serverString);

            if (hash.length() == 32) {
                // each hex digit of the hash is added to one of six decimal positions
                int[] code = new int[6];

                for (int i = 0; i < 32; i++) {
                    int value = Integer.parseInt(hash.substring(i, i + 1), 16);
                    // Digits 0 and 1 each sum six hex digits and the rest five, because 32 = 5*6 +
                    // 2.
                    code[i % 6] = (code[i % 6] + value) % 10;
                }

                tan = "";
                for (int i = 0; i < 6; i++) {
                    tan += String.valueOf(code[i]);
                }
            } else {
                tan = "";
            }
        } else {
            tan = "";
        }

        return tan;
    }

}
