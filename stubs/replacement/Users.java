/*
 * Part of the replacement server (see ReplacementServer): user accounts, log-in tokens and
 * password restore keys, in memory. One account exists from the start: user@example.org with the
 * password "secret".
 */
package replacement;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts by email and maps log-in tokens to emails; signup and signin both issue a new
 * random token through signedIn, which emailOf resolves for the rail calls. Signup gives the
 * account a random eight-character password instead of one from the request. A restore key lasts
 * one day and is cleared once a password is restored with it.
 */
public class Users {
    static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    public static class User {
        public String email, name, phone, password, restoreKey;
        LocalDateTime restoreExpiry;
    }

    public final Map<String, User> byEmail = new HashMap<>();
    final Map<String, String> emailByToken = new HashMap<>();

    Users() {
        User user = new User();
        user.email = "user@example.org";
        user.name = "* Test User";
        user.phone = "+380501234567";
        user.password = "secret";
        byEmail.put(user.email, user);
    }

    public synchronized String emailOf(String token) {
        return token == null ? null : emailByToken.get(token);
    }

    synchronized String handle(String action, Map<String, String> p) {
        User user = byEmail.get(p.get("email"));
        switch (action) {
            case "signup":
                if (user != null) {
                    return Rail.result(408, "The email is taken");
                }
                user = new User();
                user.email = p.get("email");
                user.name = p.get("name");
                user.phone = p.get("phone");
                user.password = UUID.randomUUID().toString().substring(0, 8);
                byEmail.put(user.email, user);
                return signedIn(user);
            case "signin":
                if (user == null || !user.password.equals(p.get("password"))) {
                    return Rail.result(404, "Wrong credentials");
                }
                return signedIn(user);
            case "signout":
                boolean known = emailByToken.remove(p.get("auth_key")) != null;
                return "<response><result code=\"0\"/><auth deauthorized=\"" + known + "\"/></response>";
            case "remind":
                if (user == null) {
                    return Rail.result(116, "No such login");
                }
                if (user.restoreKey != null && user.restoreExpiry.isAfter(LocalDateTime.now(Rail.KYIV))) {
                    return Rail.result(117, "A key was sent already");
                }
                user.restoreKey = UUID.randomUUID().toString().substring(0, 6);
                user.restoreExpiry = LocalDateTime.now(Rail.KYIV).plusDays(1);
                return "<response><result code=\"0\"/><reminder" + Rail.attr("email", user.email)
                        + Rail.attr("expiration", user.restoreExpiry.format(EXPIRY)) + "/></response>";
            case "restore":
                for (User u : byEmail.values()) {
                    if (u.restoreKey != null && u.restoreKey.equals(p.get("restoration_key"))) {
                        if (u.restoreExpiry.isBefore(LocalDateTime.now(Rail.KYIV))) {
                            return Rail.result(119, "The key has expired");
                        }
                        u.password = p.get("password");
                        u.restoreKey = null;
                        return "<response><result code=\"0\"/><password changed=\"true\"/></response>";
                    }
                }
                return Rail.result(118, "Wrong key");
            default:
                return Rail.result(400, "Unknown action");
        }
    }

    private String signedIn(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        emailByToken.put(token, user.email);
        return "<response><result code=\"0\"/><auth_key>" + token + "</auth_key><card><email>" + user.email
                + "</email><phone>" + user.phone + "</phone><name>" + user.name + "</name></card></response>";
    }

    /** user.php?action=password answers errors in the upper-case RESULTS form. */
    synchronized String changePassword(Map<String, String> p) {
        User user = byEmail.get(emailOf(p.get("auth_key")));
        if (user == null || !user.password.equals(p.get("password"))) {
            return "<RESULTS><ERRORS><ERROR code=\"" + (user == null ? 401 : 408) + "\" extended_code=\"0\">"
                    + (user == null ? "Not logged in" : "Wrong old password") + "</ERROR></ERRORS></RESULTS>";
        }
        user.password = p.get("new_password");
        return "<response><password changed=\"true\"/></response>";
    }
}
