package de.lanrito.android.business.utils;

import de.lanrito.android.R;

/**
 * Utility methods for dealing with file names.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class FileUtils {

    /**
     * The extension separator character.
     */
    public static final char EXTENSION_SEPARATOR = '.';
    
    /**
     * The path separator characters.
     */
    private static final char UNIX_SEPARATOR = '/';
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * Extracts the file extension from the address.
     *
     * @param address the address, null returns {@code null}
     * @return the file extension, an empty String if no extension
     */
    public static String getExtension(String address) {
        if (address == null)
            return null;
        int index = indexOfExtension(address);
        if (index == -1)
            return "";
        // Only the last extension is returned: "a.tar.gz" gives "gz", and "file." gives "".
        return address.substring(index + 1);
    }

    /**
     * Returns the index of the last path separator character, either a slash or a backslash.
     *
     * @param address the address, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfLastSeparator(String address) {
        if (address == null)
            return -1;
        int lastUnixPos = address.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = address.lastIndexOf(WINDOWS_SEPARATOR);

        // Mixed separators are allowed, and the later one wins. If neither exists, both are -1 and
        // so is the result.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * Returns the index of the last extension separator character, which is a dot.
     *
     * @param address the address, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfExtension(String address) {
        if (address == null)
            return -1;
        int extensionPos = address.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(address);
        // A dot before the last separator belongs to a directory name. For "a.b/c", the dot is at
        // 1 and the separator at 3, so -1.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * Determine correct icon for given file extension
     *
     * @param fileName Filename with extension
     * @return Drawable-id of icon
     */
    public static int getFiletypeIcon(final String fileName) {
        // Used for a null name, a missing extension and any extension not listed.
        int icon = R.drawable.filelist_file;

        String extension = getExtension(fileName);
        if (!StringUtils.isEmpty(extension)) {
            // Lower-casing lets "PDF" and "pdf" match the same icon.
            extension = extension.toLowerCase();
            if (extension.equals("pdf")) {
                icon = R.drawable.filelist_pdf;
            } else if (extension.equals("doc") ||
                    extension.equals("docx") ||
                    extension.equals("odf")) {
                icon = R.drawable.filelist_doc;
            } else if (extension.equals("jpg") ||
                    extension.equals("png") ||
                    extension.equals("jpeg") ||
                    extension.equals("tif")) {
                icon = R.drawable.filelist_image;
            } else if (extension.equals("txt")) {
                icon = R.drawable.filelist_txt;
            } else if (extension.equals("mp3")) {
                icon = R.drawable.filelist_sound;
            } else if (extension.equals("mp4")) {
                icon = R.drawable.filelist_movie;
            } else if (extension.equals("zip") ||
                    extension.equals("rar")) {
                icon = R.drawable.filelist_zip;
            }
        }

        return icon;
    }

    /**
     * Determines most appropriate size unit.
     * Formatted filesize : 0-999 byte, >= 1000 byte, >= 1000 kb, >=1000 mb
     *
     * @param filesize size in bytes
     * @return String
     */
    public static String getFormattedFilesize(final long filesize) {

        String formatted = "";

        // Negative sizes also land here and print as bytes.
        if (filesize < 1000) {
            //format 0-999 
            formatted = String.valueOf(filesize) + " B";

        } else if (filesize < 999500) {
            //compute in KBytes

            if (filesize < 100000) {
                //two decimals below 100 KB
                formatted = (Math.round(filesize / 10.0f) / 100.0f) + " KB";
                // Float.toString always uses a dot, which is replaced by a comma for display.
                formatted = formatted.replace(".", ",");
            } else {
                //no decimals from 100 KB
                formatted = Math.round(filesize / 1000.0f) + " KB";
            }


        } else if (filesize < 999500000) {
            //compute in MBytes

            if (filesize < 100000000) {
                //two decimals below 100 MB
                formatted = (Math.round(filesize / 10000.0f) / 100.0f) + " MB";
                formatted = formatted.replace(".", ",");
            } else {
                //no decimals from 100 MB
                formatted = Math.round(filesize / 1000000.0f) + " MB";
            }

        } else if (filesize < 999500000000L) {
            //compute in GBytes

            if (filesize < 100000000000L) {
                //two decimals below 100 GB
                formatted = (Math.round(filesize / 10000000.0f) / 100.0f) + " GB";
                formatted = formatted.replace(".", ",");
            } else {
                //no decimals from 100 GB
                formatted = Math.round(filesize / 1000000000.0f) + " GB";
            }

        } else {
            //compute in TBytes
            formatted = Math.round(filesize / 1000000000000.0f) + " TB";
        }

        return formatted;
    }

}
