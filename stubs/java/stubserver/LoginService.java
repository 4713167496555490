/*
 * Stand-in for the login service (OAuth2 sign-in with PKCE), not the real one. Preflight hands
 * out an authorization URL on this server; fetching it signs in (the account named by the
 * optional "username" parameter, else the first account, else a new "user") and redirects to
 * capture-app://oauth2callback?code=...&state=...; postflight exchanges the code, checking
 * base64url(SHA-256(code_verifier)) against the code_challenge, for a token and the hosts.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each pending sign-in in two in-memory maps. Preflight files one under a random state.
 * Authorize gives it a single code and redirects. Postflight takes the code out of byCode before
 * any other check, then drops the state, so each code and state pair can be redeemed once, and a
 * replay gets INVALID_GRANT.
 */
final class LoginService {
    private static final class Pending {
        String challenge;
        String redirectUri;
        String code;
        String accountUuid;
        boolean created;
    }

    private final Model model;
    private final String host;
    private final Map<String, Pending> byState = new LinkedHashMap<>();
    private final Map<String, Pending> byCode = new LinkedHashMap<>();

    LoginService(Model model, String host) {
        this.model = model;
        this.host = host;
    }

    StubServer.Resp handle(StubServer.Req req, String call) throws Exception {
        switch (call) {
            case "preflight_oauth2login":
                return preflight(req);
            case "authorize":
                return authorize(req);
            case "postflight_oauth2callback":
                return postflight(req);
            default:
                throw new StubServer.HttpError(404, "no such login call: " + call);
        }
    }

    private StubServer.Resp preflight(StubServer.Req req) {
        Pending p = new Pending();
        p.redirectUri = req.require("oauth_redirect_uri");
        p.challenge = req.require("code_challenge");
        String state = Model.hex(Model.random(16));
        byState.put(state, p);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("response_type", "code");
        params.put("client_id", "capture-app");
        params.put("redirect_uri", p.redirectUri);
        params.put("state", state);
        params.put("code_challenge", p.challenge);
        params.put("code_challenge_method", "S256");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("authorization_url", "https://" + host + "/st/4/telenorid/authorize");
        out.put("authorization_params", params);
        return StubServer.Resp.json(out);
    }

    private StubServer.Resp authorize(StubServer.Req req) {
        String state = req.require("state");
        Pending p = byState.get(state);
        if (p == null) {
            throw new StubServer.HttpError(400, "unknown login state");
        }
        // No credential is asked for, unlike an OAuth2 authorization server. The username
        // parameter alone picks or creates the account. A repeated authorize for the same state
        // reuses the first code and account.
        if (p.code == null) {
            signIn(p, req.param("username"));
        }
        StubServer.Resp r = new StubServer.Resp();
        r.code = 302;
        r.type = null;
        r.header("Location", p.redirectUri + "?code=" + p.code + "&state="
                + URLEncoder.encode(state, StandardCharsets.UTF_8));
        return r;
    }

    private void signIn(Pending p, String username) {
        Model.Account a = username != null ? model.accountByName(username)
                : model.state.accounts.values().stream().findFirst().orElse(null);
        if (a == null) {
            a = model.createAccount(username != null ? username : "user");
            p.created = true;
            model.save();
        }
        p.accountUuid = a.uuid;
        p.code = Model.hex(Model.random(16));
        byCode.put(p.code, p);
    }

    private StubServer.Resp postflight(StubServer.Req req) throws Exception {
        Pending p = byCode.remove(req.require("code"));
        String verifier = req.param("code_verifier");
        Map<String, Object> out = new LinkedHashMap<>();
        if (p == null || byState.get(req.param("state")) != p) {
            out.put("status", "error");
            out.put("reason", "INVALID_GRANT");
            return StubServer.Resp.json(out);
        }
        byState.values().remove(p);
        String computed = verifier == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        if (computed == null || !computed.equals(p.challenge)) {
            out.put("status", "error");
            out.put("reason", "INVALID_CODE_VERIFIER");
            return StubServer.Resp.json(out);
        }
        Model.Account a = model.account(p.accountUuid);
        Map<String, Object> service = new LinkedHashMap<>();
        for (String k : new String[]{"app-host", "thumb-host", "video-host", "search-host", "download-host"}) {
            service.put(k, host);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("auth", model.issueToken(a));
        data.put("service", service);
        data.put("user_creation", p.created);
        data.put("country_code", 47);
        data.put("use_cellular", false);
        model.save();
        out.put("status", "success");
        out.put("data", data);
        return StubServer.Resp.json(out);
    }
}
