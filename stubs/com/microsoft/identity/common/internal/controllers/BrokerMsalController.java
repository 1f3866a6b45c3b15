// Stand-in for the identity common library's broker controller. The authenticator broker app is
// a sign-in service that is not rebuilt: this plain stand-in plays it in process. It signs in the
// account named by an interactive request's login hint, keeps the accounts it signed in per
// client id, issues random tokens built from each request, and throws UiRequiredException where a
// silent request names an account it does not hold. The device is never in shared mode.
package com.microsoft.identity.common.internal.controllers;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.microsoft.identity.common.internal.broker.ipc.IIpcStrategy;
import com.microsoft.identity.common.internal.commands.parameters.AndroidInteractiveTokenCommandParameters;
import com.microsoft.identity.common.java.authscheme.AbstractAuthenticationScheme;
import com.microsoft.identity.common.java.authscheme.BearerAuthenticationSchemeInternal;
import com.microsoft.identity.common.java.authscheme.PopAuthenticationSchemeWithClientKeyInternal;
import com.microsoft.identity.common.java.cache.CacheRecord;
import com.microsoft.identity.common.java.cache.ICacheRecord;
import com.microsoft.identity.common.java.commands.AcquirePrtSsoTokenResult;
import com.microsoft.identity.common.java.commands.parameters.AcquirePrtSsoTokenCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.CommandParameters;
import com.microsoft.identity.common.java.commands.parameters.GenerateShrCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.RemoveAccountCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.SilentTokenCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.TokenCommandParameters;
import com.microsoft.identity.common.java.dto.AccessTokenRecord;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.dto.Credential;
import com.microsoft.identity.common.java.dto.CredentialType;
import com.microsoft.identity.common.java.dto.IdTokenRecord;
import com.microsoft.identity.common.java.dto.RefreshTokenRecord;
import com.microsoft.identity.common.java.exception.BaseException;
import com.microsoft.identity.common.java.exception.ClientException;
import com.microsoft.identity.common.java.exception.UiRequiredException;
import com.microsoft.identity.common.java.exception.UserCancelException;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;
import com.microsoft.identity.common.java.providers.oauth2.TokenResponse;
import com.microsoft.identity.common.java.providers.oauth2.TokenResult;
import com.microsoft.identity.common.java.result.AcquireTokenResult;
import com.microsoft.identity.common.java.result.GenerateShrResult;
import com.microsoft.identity.common.java.result.LocalAuthenticationResult;
import com.microsoft.identity.common.java.ui.PreferredAuthMethod;
import com.microsoft.identity.common.java.util.ported.LocalBroadcaster;
import com.microsoft.identity.common.java.util.ported.PropertyBag;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps sign-ins in a static map shared by all instances. acquireToken must come first: silent
 * token and SSO cookie calls only find accounts it stored for the same client id, and token calls
 * first check the request's required protocol version against the negotiated one.
 */
public class BrokerMsalController {
    /** The protocol version the stand-in broker speaks. */
    private static final String BROKER_PROTOCOL_VERSION = "17.0";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    /** Signed-in accounts with their refresh and ID tokens, by client id, then home account id. */
    private static final Map<String, Map<String, ICacheRecord>> sSignedIn = new ConcurrentHashMap<>();
    private static final SecureRandom sRandom = new SecureRandom();

    private final String mNegotiatedVersion;

    public BrokerMsalController(final Context context, final IPlatformComponents components,
                                final String brokerPackageName, final String maxProtocolVersion) {
        // The library asks the broker app; here the version is the lower of the client's maximum
        // and 17.0, so 16.0 gives 16.0 and 18.1 gives 17.0.
        mNegotiatedVersion = compareVersions(maxProtocolVersion, BROKER_PROTOCOL_VERSION) < 0
                ? maxProtocolVersion : BROKER_PROTOCOL_VERSION;
    }

    /** The negotiated protocol version, when the broker speaks at least minVersion. */
    public String hello(final IIpcStrategy strategy, final String minVersion) throws BaseException {
        checkVersion(minVersion);
        return mNegotiatedVersion;
    }

    /** Signs in the account named by the login hint; with no hint no one can be signed in. */
    public AcquireTokenResult acquireToken(final AndroidInteractiveTokenCommandParameters parameters)
            throws BaseException {
        checkVersion(parameters.getRequiredBrokerProtocolVersion());
        final String username = parameters.getLoginHint();
        // With no login hint the stub fails as a cancel, where the broker app would show its
        // sign-in screen.
        if (username == null || username.isEmpty()) {
            throw new UserCancelException();
        }
        final ICacheRecord signedIn = signIn(parameters, username);
        final PropertyBag bag = new PropertyBag();
        bag.put("com.microsoft.identity.client.request.code", 1001);
        bag.put("com.microsoft.identity.client.result.code", Activity.RESULT_OK);
        LocalBroadcaster.INSTANCE.broadcast("return_authorization_request_result", bag);
        return issueToken(parameters, signedIn);
    }

    /** A new access token for a signed-in account. */
    public AcquireTokenResult acquireTokenSilent(final SilentTokenCommandParameters parameters) throws BaseException {
        checkVersion(parameters.getRequiredBrokerProtocolVersion());
        final ICacheRecord signedIn = parameters.getAccount() == null ? null
                : accountsOf(parameters.getClientId()).get(parameters.getAccount().getHomeAccountId());
        if (signedIn == null) {
            throw new UiRequiredException("no_account_found", "No signed-in account matches the request.");
        }
        // Each silent call mints a new access token; none is cached or refreshed with the stored
        // refresh token.
        return issueToken(parameters, signedIn);
    }

    public List<ICacheRecord> getAccounts(final CommandParameters parameters) throws BaseException {
        return new ArrayList<>(accountsOf(parameters.getClientId()).values());
    }

    public List<ICacheRecord> getCurrentAccount(final CommandParameters parameters) throws BaseException {
        return getAccounts(parameters);
    }

    public boolean removeCurrentAccount(final RemoveAccountCommandParameters parameters) throws BaseException {
        return accountsOf(parameters.getClientId()).remove(parameters.getAccount().getHomeAccountId()) != null;
    }

    /** True in shared device mode, which the stand-in device never is. */
    public boolean getDeviceMode(final CommandParameters parameters) throws BaseException {
        return false;
    }

    public PreferredAuthMethod getPreferredAuthMethod() throws BaseException {
        // A fixed value; the library asks the broker app.
        return PreferredAuthMethod.NONE;
    }

    /** Signs the request with the device PoP key. */
    public GenerateShrResult generateSignedHttpRequest(final GenerateShrCommandParameters parameters)
            throws BaseException {
        try {
            return new GenerateShrResult(parameters.getPopParameters().mintSignedHttpRequest(), null, null);
        } catch (final Exception e) {
            return new GenerateShrResult(null, "shr_generation_failed", e.getMessage());
        }
    }

    /** An SSO cookie carrying the account's refresh token and the request's SSO URL. */
    public AcquirePrtSsoTokenResult getSsoToken(final AcquirePrtSsoTokenCommandParameters parameters)
            throws BaseException {
        final ICacheRecord signedIn = accountsOf(parameters.getClientId()).get(parameters.getHomeAccountId());
        if (signedIn == null) {
            return new AcquirePrtSsoTokenResult(null, null, "No signed-in account for " + parameters.getHomeAccountId());
        }
        final JsonObject content = new JsonObject();
        // The cookie is unsigned Base64 JSON holding the refresh token in clear, not the signed
        // cookie the broker issues.
        content.addProperty("refresh_token", signedIn.getRefreshToken().getSecret());
        content.addProperty("request_nonce", parameters.getSsoUrl());
        return new AcquirePrtSsoTokenResult("x-ms-RefreshTokenCredential",
                encode(content.toString().getBytes(StandardCharsets.UTF_8)), null);
    }

    /** The stand-in has no browser session to finish. */
    public void onFinishAuthorizationSession(final int requestCode, final int resultCode, final PropertyBag data) {
    }

    private void checkVersion(final String minVersion) throws ClientException {
        if (minVersion != null && compareVersions(minVersion, mNegotiatedVersion) > 0) {
            throw new ClientException("unsupported_broker_version",
                    "Broker protocol " + mNegotiatedVersion + " is below the required " + minVersion);
        }
    }

    private static int compareVersions(final String first, final String second) {
        final String[] a = first.split("\\.");
        final String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int difference = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static Map<String, ICacheRecord> accountsOf(final String clientId) {
        return sSignedIn.computeIfAbsent(clientId, id -> new ConcurrentHashMap<>());
    }

    private static ICacheRecord signIn(final TokenCommandParameters parameters, final String username) {
        final String environment = parameters.getAuthority().getAuthorityUri().getHost();
        final String domain = username.substring(username.indexOf('@') + 1).toLowerCase(Locale.ROOT);
        // Ids are name-based UUIDs of the lower-cased username and of the text after its '@' (the
        // whole name when there is none), so signing the same user in again gives the same home
        // account id and replaces its record.
        final String uid = UUID.nameUUIDFromBytes(username.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
        final String utid = UUID.nameUUIDFromBytes(domain.getBytes(StandardCharsets.UTF_8)).toString();
        final JsonObject clientInfo = new JsonObject();
        clientInfo.addProperty("uid", uid);
        clientInfo.addProperty("utid", utid);

        final AccountRecord account = new AccountRecord();
        account.setHomeAccountId(uid + "." + utid);
        account.setEnvironment(environment);
        account.setRealm(utid);
        account.setLocalAccountId(uid);
        account.setUsername(username);
        account.setAuthorityType("MSSTS");
        account.setClientInfo(encode(clientInfo.toString().getBytes(StandardCharsets.UTF_8)));

        final JsonObject header = new JsonObject();
        // The ID token is unsigned, with an empty signature part, unlike issued ID tokens, which
        // are signed.
        header.addProperty("alg", "none");
        final JsonObject claims = new JsonObject();
        claims.addProperty("aud", parameters.getClientId());
        claims.addProperty("iss", "https://" + environment + "/" + utid + "/v2.0");
        claims.addProperty("oid", uid);
        claims.addProperty("tid", utid);
        claims.addProperty("preferred_username", username);
        final IdTokenRecord idToken = new IdTokenRecord();
        fill(idToken, CredentialType.IdToken, account, parameters.getClientId(),
                encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                        + encode(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".");
        idToken.setRealm(utid);

        final RefreshTokenRecord refreshToken = new RefreshTokenRecord();
        fill(refreshToken, CredentialType.RefreshToken, account, parameters.getClientId(), randomToken());

        final ICacheRecord record = new CacheRecord(account, null, refreshToken, idToken);
        accountsOf(parameters.getClientId()).put(account.getHomeAccountId(), record);
        return record;
    }

    private static AcquireTokenResult issueToken(final TokenCommandParameters parameters, final ICacheRecord signedIn) {
        final AbstractAuthenticationScheme scheme = parameters.getAuthenticationScheme();
        final long now = System.currentTimeMillis() / 1000L;
        final AccessTokenRecord accessToken = new AccessTokenRecord();
        fill(accessToken, CredentialType.AccessToken, signedIn.getAccount(), parameters.getClientId(), randomToken());
        accessToken.setRealm(signedIn.getAccount().getRealm());
        accessToken.setTarget(parameters.getScopes() == null ? "" : String.join(" ", parameters.getScopes()));
        accessToken.setAccessTokenType(scheme == null || scheme instanceof BearerAuthenticationSchemeInternal ? "Bearer" : "pop");
        if (scheme instanceof PopAuthenticationSchemeWithClientKeyInternal) {
            accessToken.setKid(((PopAuthenticationSchemeWithClientKeyInternal) scheme).getKid());
        }
        accessToken.setCachedAt(String.valueOf(now));
        // Lifetimes are fixed: with now at 1000 seconds, expiry is 4600 and extended expiry 8200.
        accessToken.setExpiresOn(String.valueOf(now + TOKEN_LIFETIME_SECONDS));
        accessToken.setExtendedExpiresOn(String.valueOf(now + 2 * TOKEN_LIFETIME_SECONDS));
        final ICacheRecord record = new CacheRecord(signedIn.getAccount(), accessToken,
                signedIn.getRefreshToken(), signedIn.getIdToken());
        return new AcquireTokenResult(new LocalAuthenticationResult(record),
                new TokenResult(new TokenResponse(new ArrayList<>())));
    }

    private static void fill(final Credential credential,
                             final CredentialType type, final AccountRecord account,
                             final String clientId, final String secret) {
        credential.setCredentialType(type.name());
        credential.setHomeAccountId(account.getHomeAccountId());
        credential.setEnvironment(account.getEnvironment());
        credential.setClientId(clientId);
        credential.setSecret(secret);
    }

    private static String randomToken() {
        final byte[] bytes = new byte[32];
        sRandom.nextBytes(bytes);
        return encode(bytes);
    }

    private static String encode(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
