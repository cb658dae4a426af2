/*
 * Static facade whose methods each pass their arguments unchanged to FileIo, FileStreams or
 * FileUtilsBase and return the result, adding no checks of their own.
 */
package app.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public final class FileUtils extends FileUtilsBase {

    public static List readLines(File file, Charset charset, int flags, Object extra) {
        return FileIo.readLines(file, charset, flags, extra);
    }

    public static String readToString(File file, Charset charset, int flags, Object extra) {
        return FileIo.readToString(file, charset, flags, extra);
    }

    public static void writeString(File file, String text, Charset charset) throws IOException {
        FileIo.writeString(file, text, charset);
    }

    public static PlatformState openStream(File file) {
        return FileStreams.openStream(file);
    }

    /**
     * The FileUtilsBase qualifier is required here. This static method hides the inherited one
     * with the same signature, so an unqualified call would call itself forever. getExtension and
     * resolveChild rely on the same qualifier.
     */
    public static File copyFile(File file, File target, boolean overwrite, int size, int flags, Object extra) throws IOException {
        return FileUtilsBase.copyFile(file, target, overwrite, size, flags, extra);
    }

    public static String getExtension(File file) {
        return FileUtilsBase.getExtension(file);
    }

    public static File resolveChild(File file, String child) {
        return FileUtilsBase.resolveChild(file, child);
    }

}
