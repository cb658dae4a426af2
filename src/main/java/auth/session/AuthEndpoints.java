/*
 * Supplies the fixed values sent with each auth request: the API version, the platform code, and
 * endpoint URLs built from an action's path segment.
 */
package auth.session;

public class AuthEndpoints {
    protected static String getApiVersion() {
        return "2.0";
    }

    protected static String buildUrl(AuthAction action) {
        final String API_PREFIX = "https://auth.service.example";

        // Example: LOGIN yields the prefix followed by "/users/login", and UNBIND maps to
        // "/users/sociallogout".
        return API_PREFIX + "/users/" + action.getPath();
    }

    protected static String getPlatform() {
        return "1";
    }

    public enum AuthAction {
        REGISTER("register"),
        LOGIN("login"),
        SOCIAL_LOGIN("sociallogin"),
        BIND("bind"),
        UNBIND("sociallogout"),
        UPDATE_USER_INFO("update"),
        FETCH("fetch");

        private final String path;

        AuthAction(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
