/**
 * Stand-in for the app's account server, not the real one: keeps accounts in memory. Sign-up
 * makes an account (email, password) and answers its uid and a new token; sign-in checks the
 * password, or signs in the account of a social provider's token, making it the first time;
 * subscription status answers unpaid; a purchase link is accepted.
 */
package example.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AccountServer implements HttpHandler {
    private static final String[] SOCIAL_TOKEN_PARAMS =
            {"google-access-token", "facebook-access-token", "apple-sign-in-token"};

    private final Map<String, String[]> emailToUidAndPassword = new ConcurrentHashMap<>();
    private final Map<String, String> socialTokenToUid = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServers.form(exchange);
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/auth/sign-up":
                signUp(exchange, form);
                break;
            case "/auth/sign-in":
                signIn(exchange, form);
                break;
            case "/auth/subscription-status":
                StubServers.answer(exchange, 200, Map.of("hasValidSubscription", false));
                break;
            case "/auth/link-purchase":
                StubServers.answer(exchange, 200, Map.of("linked", true));
                break;
            default:
                StubServers.answer(exchange, 404, Map.of("message", "Not found: " + path));
        }
    }

    private void signUp(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            StubServers.answer(exchange, 400, Map.of("message", "Please enter an email and a password."));
            return;
        }
        String uid = UUID.randomUUID().toString();
        if (emailToUidAndPassword.putIfAbsent(email, new String[] {uid, password}) != null) {
            StubServers.answer(exchange, 409, Map.of("message", "An account with this email already exists."));
            return;
        }
        signedIn(exchange, uid);
    }

    private void signIn(HttpExchange exchange, Map<String, String> form) throws IOException {
        for (String param : SOCIAL_TOKEN_PARAMS) {
            String token = form.get(param);
            if (token != null && !token.isEmpty()) {
                signedIn(exchange, socialTokenToUid.computeIfAbsent(param + ":" + token,
                        key -> UUID.randomUUID().toString()));
                return;
            }
        }
        String[] account = emailToUidAndPassword.get(String.valueOf(form.get("email")));
        if (account == null || !account[1].equals(form.get("password"))) {
            StubServers.answer(exchange, 401, Map.of("message", "The email or password is wrong."));
            return;
        }
        signedIn(exchange, account[0]);
    }

    private void signedIn(HttpExchange exchange, String uid) throws IOException {
        StubServers.answer(exchange, 200, Map.of("uid", uid, "token", UUID.randomUUID().toString()));
    }
}
