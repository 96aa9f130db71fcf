/*
 * Returns the text after a file name's last dot, or an empty string when the name has no dot.
 */
package app.io.files;

import java.io.File;

abstract class FileExtensionsKt {
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For "archive.tar.gz" the last dot gives "gz", a name ending in a dot gives "", and a
        // name like ".profile" gives "profile".
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
