// Stand-in for the app's backend (written from the client's calls): logging in, password reset
// and expiry, the identity provider's sign-in page and the terms page.
package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class LoginRoutes {
    static final String SSO_HOST = "sso.lotpass.example";

    private LoginRoutes() {
    }

    static void register() {
        Backend.route("GET", "/api/parking/UserParkings", LoginRoutes::userParkings);
        Backend.route("GET", "/api/parking/IdentityProviderForDomain", c -> provider(c, c.q("domain")));
        Backend.route("GET", "/api/parking/IdentityProviderRedirectURL", LoginRoutes::providerUrl);
        Backend.route("GET", "/api/parking/ResetGlobalUserPassword", LoginRoutes::resetPassword);
        Backend.route("PUT", "/api/parking/SetExpiredPassword", LoginRoutes::setExpiredPassword);
    }

    static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The customers where this e-mail and password hash (the token header) are known. */
    static List<String> customersOf(State state, String email, String hash) {
        return state.users.stream()
                .filter(u -> u.email.equalsIgnoreCase(email) && u.passwordHash.equalsIgnoreCase(hash))
                .map(u -> state.customer(u.customer).name).distinct().collect(Collectors.toList());
    }

    private static Object userParkings(Backend.Call c) {
        String email = c.q("email"), hash = c.header("token");
        return email == null || hash == null ? List.of() : customersOf(c.state, email, hash);
    }

    private static String provider(Backend.Call c, String domain) {
        return c.state.identityProviders.stream().filter(p -> p.domain.equalsIgnoreCase(String.valueOf(domain)))
                .map(p -> p.name).findFirst().orElse("");
    }

    private static Object providerUrl(Backend.Call c) {
        String name = c.q("identityProvider");
        if (c.state.identityProviders.stream().noneMatch(p -> p.name.equalsIgnoreCase(String.valueOf(name)))) {
            throw new Backend.Reply(404);
        }
        return "https://" + SSO_HOST + "/signin?idp=" + name + "&mobile=" + c.flag("mobile");
    }

    /** A reset link is mailed; the answer is exactly true when the e-mail is known. */
    private static Object resetPassword(Backend.Call c) {
        String email = c.q("email");
        State.User user = email == null ? null : c.state.user(email.trim());
        if (user == null) return false;
        String token = UUID.randomUUID().toString();
        c.state.resetTokens.add(token);
        Backend.mail(user.email, "reset", "Reset your password",
                "Open this link to choose a new password: https://app.parkingservice.example/ResetPassword?email="
                        + user.email + "&token=" + token);
        return true;
    }

    /** Expired password: token is the hash of the expired password; the new one (a JSON string body) must differ and meet the policy. */
    private static Object setExpiredPassword(Backend.Call c) {
        State.User user = c.auth(true);
        String password = c.body(String.class);
        if (password == null) throw new Backend.Reply(400);
        String hash = sha1(password);
        if (hash.equalsIgnoreCase(user.passwordHash)) throw new Backend.Reply(403);
        if (!meetsPolicy(c.customer.subscription, password)) throw new Backend.Reply(400);
        setPassword(c.state, user.email, hash);
        return 1;
    }

    static boolean meetsPolicy(State.Subscription policy, String password) {
        return password.length() >= policy.requiredPasswordLength
                && password.chars().filter(Character::isUpperCase).count() >= policy.requiredPasswordUppercases
                && password.chars().filter(Character::isDigit).count() >= policy.requiredPasswordDigits
                && password.chars().filter(ch -> !Character.isLetterOrDigit(ch)).count() >= policy.requiredPasswordSpecialCharacters;
    }

    /** A password belongs to the person: every customer's record of this e-mail takes it. */
    static void setPassword(State state, String email, String hash) {
        for (State.User user : state.users) {
            if (user.email.equalsIgnoreCase(email)) {
                user.passwordHash = hash;
                if (user.status.equals("expired")) user.status = "active";
            }
        }
    }

    /** The identity provider's page: a form, then a page carrying the signed-in user as the app reads it. */
    static Object signInPage(Backend.Call c) {
        if (!c.method.equals("POST")) return Backend.Reply.html(form(""));
        Map<String, String> fields = new HashMap<>();
        for (String pair : c.body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String email = fields.getOrDefault("email", "").trim();
        String domain = email.contains("@") ? email.substring(email.indexOf('@') + 1) : "";
        State.User user = c.state.users.stream()
                .filter(u -> u.email.equalsIgnoreCase(email) && u.passwordHash.equalsIgnoreCase(sha1(fields.getOrDefault("password", ""))))
                .findFirst().orElse(null);
        if (user == null || provider(c, domain).isEmpty()) return Backend.Reply.html(form("Unknown e-mail or wrong password."));
        String json = Backend.GSON.toJson(Backend.m("Id", user.id, "customerName", c.state.customer(user.customer).name,
                "email", user.email, "passwordHash", user.passwordHash, "name", user.name, "language", user.language));
        return Backend.Reply.html("<html><head><title>Signed in</title></head><body><p>Signed in as " + escape(user.name)
                + "</p><input type=\"hidden\" id=\"user\" value=\"" + escape(json) + "\"></body></html>");
    }

    private static String form(String message) {
        return "<html><head><title>Sign in</title></head><body><h1>Sign in</h1><p>" + message + "</p>"
                + "<form method=\"post\" action=\"/signin\"><input name=\"email\" type=\"email\">"
                + "<input name=\"password\" type=\"password\"><button type=\"submit\">Sign in</button></form></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The map page of a card's Map button: https://host/Map/{token}, a parking or desk map token of ConsolidatedData's. */
    static Object mapPage(Backend.Call c) {
        String token = URLDecoder.decode(c.path.substring("/map/".length()), StandardCharsets.UTF_8);
        for (State.Customer customer : c.state.customers) {
            String map = token.isEmpty() ? null : token.equals(customer.mapToken) ? "parking" : token.equals(customer.deskMapToken) ? "office" : null;
            if (map != null) {
                return Backend.Reply.html("<html><head><title>Map</title></head><body><h1>" + escape(customer.name) + " " + map
                        + " map</h1></body></html>");
            }
        }
        throw new Backend.Reply(404);
    }

    /** The terms of use page the app links to: https://host/{customer}/ParkingCgu. */
    static Object termsPage(Backend.Call c) {
        String name = c.path.split("/")[1];
        State.Customer customer = c.state.customer(URLDecoder.decode(name, StandardCharsets.UTF_8));
        if (customer == null) throw new Backend.Reply(404);
        return Backend.Reply.html("<html><head><title>Terms of use</title></head><body><h1>" + escape(customer.name)
                + " parking: terms of use</h1><p>Spaces are booked per half-day and released when not needed.</p></body></html>");
    }
}
