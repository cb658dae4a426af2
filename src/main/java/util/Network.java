/*
 * Eager singleton that passes ContextService's stored context to NetworkUtils; ContextService.init
 * must run first, or a null context is passed.
 */
package util;

import com.zenratra.utils.NetworkUtils;

/** Network state for the uploader, on the context ContextService holds. */
public class Network {
    private static final Network instance = new Network();

    public static Network getInstance() {
        return instance;
    }

    public boolean isAvailable() {
        return NetworkUtils.isConnected(ContextService.getInstance().getContext());
    }
}
