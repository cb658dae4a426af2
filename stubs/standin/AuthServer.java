/*
 * Stand-in for the auth service at https://auth.service.example/users/<action> (auth.session
 * AuthManager): protobuf over HTTPS, mounted on /users/ by StandinServers. It keeps a registry of
 * users per bundle id and the social accounts bound to them, and answers register, login, fetch,
 * sociallogin, bind, sociallogout (unbind) and update. Requests without an X-AppKey header get
 * 401, unknown users 404, a social account bound to someone else 409, unreadable bodies 400.
 */
package standin;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zenratra.auth.r.Auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AuthServer implements HttpHandler {
    private static final class User {
        final String id;
        final String bundleId;
        String name = "";
        String icon = "";
        String country = "";

        User(String id, String bundleId) {
            this.id = id;
            this.bundleId = bundleId;
        }
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    /** bundle id, social type and account -> user id */
    private final Map<String, String> socials = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String appKey = exchange.getRequestHeaders().getFirst("X-AppKey");
            byte[] answer;
            int code = 200;
            try {
                if (appKey == null || appKey.isEmpty()) throw new Failure(401, "missing X-AppKey");
                String action = exchange.getRequestURI().getPath().substring("/users/".length());
                synchronized (this) {
                    answer = answer(action, body).toByteArray();
                }
            } catch (InvalidProtocolBufferException e) {
                code = 400;
                answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
            } catch (Failure e) {
                code = e.code;
                answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("[auth] " + exchange.getRequestURI().getPath() + " " + code);
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) exchange.getResponseBody().write(answer);
        } finally {
            exchange.close();
        }
    }

    private MessageLite answer(String action, byte[] body) throws InvalidProtocolBufferException, Failure {
        switch (action) {
            case "register": {
                Auth.AuthRegRequest req = Auth.AuthRegRequest.parseFrom(body);
                User user = newUser(req.getBundleId());
                user.country = req.getCountryCode();
                return Auth.AuthRegResponse.newBuilder().setUserId(user.id).build();
            }
            case "login":
            case "fetch": {
                Auth.AuthLoginRequest req = Auth.AuthLoginRequest.parseFrom(body);
                return info(user(req.getUserId(), req.getBundleId()));
            }
            case "sociallogin": {
                Auth.AuthSocialRequest req = Auth.AuthSocialRequest.parseFrom(body);
                String social = social(req.getBundleId(), req.getSocialType(), req.getSocialAccount());
                String boundId = socials.get(social);
                User user;
                if (boundId != null) {
                    user = users.get(boundId);
                } else {
                    // A first social login binds the account to the given user, or to a new one.
                    user = req.getUserId().isEmpty() ? newUser(req.getBundleId()) : user(req.getUserId(), req.getBundleId());
                    if (user.country.isEmpty()) user.country = req.getCountryCode();
                    socials.put(social, user.id);
                }
                return info(user);
            }
            case "bind": {
                Auth.AuthBindRequest req = Auth.AuthBindRequest.parseFrom(body);
                User user = user(req.getUserId(), req.getBundleId());
                String social = social(req.getBundleId(), req.getSocialType(), req.getSocialAccount());
                String boundId = socials.get(social);
                if (boundId != null && !boundId.equals(user.id)) throw new Failure(409, "account bound to another user");
                socials.put(social, user.id);
                return info(user);
            }
            case "sociallogout": {
                Auth.AuthSocialLogoutRequest req = Auth.AuthSocialLogoutRequest.parseFrom(body);
                String social = social(req.getBundleId(), req.getSocialType(), req.getSocialAccount());
                if (socials.remove(social) == null) throw new Failure(404, "account not bound");
                return Auth.AuthUserInfo.getDefaultInstance();
            }
            case "update": {
                Auth.AuthUpdateRequest req = Auth.AuthUpdateRequest.parseFrom(body);
                User user = user(req.getUserId(), req.getBundleId());
                if (!req.getUserName().isEmpty()) user.name = req.getUserName();
                if (!req.getUserIcon().isEmpty()) user.icon = req.getUserIcon();
                if (!req.getCountryCode().isEmpty()) user.country = req.getCountryCode();
                return info(user);
            }
            default:
                throw new Failure(404, "unknown action " + action);
        }
    }

    private User newUser(String bundleId) {
        User user = new User(UUID.randomUUID().toString().replace("-", ""), bundleId);
        users.put(user.id, user);
        return user;
    }

    private User user(String id, String bundleId) throws Failure {
        User user = users.get(id);
        if (user == null || !user.bundleId.equals(bundleId)) throw new Failure(404, "unknown user " + id);
        return user;
    }

    private static String social(String bundleId, String type, String account) throws Failure {
        if (type.isEmpty() || account.isEmpty()) throw new Failure(400, "social type and account required");
        return bundleId + '\n' + type + '\n' + account;
    }

    private static Auth.AuthUserInfo info(User user) {
        return Auth.AuthUserInfo.newBuilder().setUserId(user.id).setUserName(user.name)
                .setUserIcon(user.icon).setCountryCode(user.country).build();
    }
}
