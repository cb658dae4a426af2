/*
 * Exposes AdSdkInitializer.listPaths as a public static method of a final class, passing all
 * arguments through unchanged.
 */
package files;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public final class FileLister extends AdSdkInitializer {

    public static List listPaths(Path path, String pattern, int maxDepth, Object options) throws IOException {
        return AdSdkInitializer.listPaths(path, pattern, maxDepth, options);
    }
}
