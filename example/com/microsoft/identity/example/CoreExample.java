/*
 * Plays the native core: creates the library's classes on an Android context (Robolectric is the
 * Android host here), calls each job on the inputs given as system properties and prints the
 * results. Run with: mvn -q -Pexample test [-Dexample.user=... -Dexample.clientId=...
 * -Dexample.scopes="a b" -Dexample.authority=... -Dexample.keyAlias=... -Dexample.text=...]
 */
package com.microsoft.identity.example;

import android.content.Context;
import android.util.Base64;

import com.microsoft.identity.internal.AccountInternal;
import com.microsoft.identity.internal.AndroidKeyStoreProvider;
import com.microsoft.identity.internal.AuthParametersInternal;
import com.microsoft.identity.internal.Authority;
import com.microsoft.identity.internal.AuthorityType;
import com.microsoft.identity.internal.AuthorizationType;
import com.microsoft.identity.internal.BrokerEventSink;
import com.microsoft.identity.internal.BrokerSignOutEventSink;
import com.microsoft.identity.internal.BrokerSignOutResponse;
import com.microsoft.identity.internal.BrokerTokenResponse;
import com.microsoft.identity.internal.CredentialInternal;
import com.microsoft.identity.internal.CredentialTypeInternal;
import com.microsoft.identity.internal.EccKey;
import com.microsoft.identity.internal.SessionKey;
import com.microsoft.identity.internal.SsoTokenEventSink;
import com.microsoft.identity.internal.SsoTokenResultInternal;
import com.microsoft.identity.internal.TelemetryInternal;
import com.microsoft.identity.internal.broker.BrokerClient;
import com.microsoft.identity.internal.certificate.RawClientCertificateImpl;
import com.microsoft.identity.internal.crypto.SP800108;
import com.microsoft.identity.internal.device.ClockSkewStoreImpl;
import com.microsoft.identity.internal.device.EccKeyFactoryImpl;
import com.microsoft.identity.internal.session.SessionKeyFactory;
import com.microsoft.identity.internal.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RobolectricTestRunner gives this JUnit run an Android application, so
 * RuntimeEnvironment.getApplication() returns a usable Context, and Android classes such as
 * Base64, Bundle and RestrictionsManager work on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExample {
    /**
     * Each constant reads its system property once, when the class loads, and otherwise uses the
     * default shown; passing -Dexample.user=... replaces only this value, which becomes the
     * username of the interactive request.
     */
    private static final String USER = System.getProperty("example.user", "alice@contoso.com");
    private static final String CLIENT_ID = System.getProperty("example.clientId", "4b0db8c2-9f26-4417-8bde-3f0e3656f8e0");
    /**
     * SCOPES is one space-separated string: request() splits it on single spaces into a scope set,
     * so "a b" gives {"a", "b"}, while storage() passes the string unsplit to the credential
     * calls.
     */
    private static final String SCOPES = System.getProperty("example.scopes", "user.read");
    private static final String AUTHORITY = System.getProperty("example.authority", "https://login.example.com/common");
    /**
     * The alias names the one ECC key that device() generates, loads back and then deletes, in
     * that order.
     */
    private static final String KEY_ALIAS = System.getProperty("example.keyAlias", "device-key");
    private static final String TEXT = System.getProperty("example.text", "hello from the core");

    @Test
    public void run() throws Exception {
        // The keystore provider is installed first, before any of the library's classes are
        // created on the context.
        AndroidKeyStoreProvider.install();
        final Context context = RuntimeEnvironment.getApplication();
        // The steps run one after another with no catch, so an exception in any step ends the run
        // and skips the steps after it.
        broker(context);
        storage(context);
        device(context);
        session();
        certificate();
    }

    /**
     * Each telemetry object carries the name of the API it goes with and a fresh random UUID
     * string, so no two calls share one.
     */
    private static TelemetryInternal telemetry(final String api) {
        return TelemetryInternal.create(api, CLIENT_ID, UUID.randomUUID().toString());
    }

    private static AuthParametersInternal request(final AuthorizationType type) {
        return new AuthParametersInternal(new Authority(URI.create(AUTHORITY), AuthorityType.MS_STS), CLIENT_ID,
                "msauth://" + RuntimeEnvironment.getApplication().getPackageName(), UUID.randomUUID(), type,
                new HashSet<>(Arrays.asList(SCOPES.split(" "))));
    }

    private static void broker(final Context context) throws Exception {
        final BrokerClient broker = BrokerClient.CreateInstance(context);
        final AuthParametersInternal interactive = request(AuthorizationType.INTERACTIVE);
        interactive.setUsername(USER);
        // Eligibility is only printed: the interactive call below is made whatever it says.
        System.out.println("broker eligible: " + broker.isAuthorizationTypeSupported(interactive).isEligible());

        // A one-slot queue carries the result from whatever thread calls onComplete back to this
        // thread, and poll below waits for it.
        final BlockingQueue<BrokerTokenResponse> tokens = new ArrayBlockingQueue<>(1);
        broker.getTokenInteractively(interactive, null, telemetry("getTokenInteractively"), new BrokerEventSink() {
            @Override
            public void onComplete(final BrokerTokenResponse result) {
                tokens.add(result);
            }
        });
        // poll waits at most 30 seconds and gives null if no result has come by then.
        final BrokerTokenResponse token = tokens.poll(30, TimeUnit.SECONDS);
        System.out.println("interactive token: error=" + token.getError() + " scopes=" + token.getGrantedScopes()
                + " expires=" + token.getExpiresOn());

        // The account list is asked for with this client id, a fresh UUID and true as the third
        // argument.
        final List<AccountInternal> accounts = broker.getAllAccounts(CLIENT_ID, UUID.randomUUID(), true,
                telemetry("getAllAccounts")).getAccounts();
        System.out.println("accounts: " + accounts.size());
        // The steps that follow need at least one account: get(0) throws IndexOutOfBoundsException
        // on an empty list.
        final AccountInternal account = accounts.get(0);
        System.out.println("account: " + account.getUsername() + " " + account.getHomeAccountId());

        // The silent request names the account taken from the list, where the interactive one
        // named only the username.
        final AuthParametersInternal silent = request(AuthorizationType.CACHED_REFRESH_TOKEN);
        silent.setAccount(account);
        System.out.println("silent token: error=" + broker.getTokenSilently(silent, telemetry("getTokenSilently")).getError());
        System.out.println("device mode: " + broker.getDeviceInfo(UUID.randomUUID(), telemetry("getDeviceInfo")).getMode());
        // Only the first 24 characters of the authorization header are printed, so the header must
        // be at least that long or substring throws.
        System.out.println("signed request header: " + broker.generateSignedHttpRequest("GET", "graph.example.com",
                "/v1.0/me", "nonce", CLIENT_ID, UUID.randomUUID().toString(), "{}", null)
                .getAuthorizationHeaderResponse().getHeader().substring(0, 24) + "...");

        final BlockingQueue<SsoTokenResultInternal> cookies = new ArrayBlockingQueue<>(1);
        broker.acquireSsoCookies(interactive, UUID.randomUUID(), account, "device-nonce", false, new SsoTokenEventSink() {
            @Override
            public void onComplete(final SsoTokenResultInternal result) {
                cookies.add(result);
            }
        }, telemetry("acquireSsoCookies"));
        // Unlike the two timed polls, this poll does not wait: it expects the sink to have been
        // called before acquireSsoCookies returned, and prints the name of the first SSO token.
        System.out.println("sso cookie: " + cookies.poll().getSsoTokens().get(0).getName());

        // Sign-out uses its own SIGN_OUT_INTERACTIVE request, carrying the same account as the
        // silent request.
        final AuthParametersInternal signOut = request(AuthorizationType.SIGN_OUT_INTERACTIVE);
        signOut.setAccount(account);
        final BlockingQueue<BrokerSignOutResponse> signedOut = new ArrayBlockingQueue<>(1);
        broker.signOutInteractively(signOut, null, telemetry("signOutInteractively"), new BrokerSignOutEventSink() {
            @Override
            public void onComplete(final BrokerSignOutResponse result) {
                signedOut.add(result);
            }
        });
        System.out.println("sign out: error=" + signedOut.poll(30, TimeUnit.SECONDS).getError());
        // The earlier silent request is sent again after sign-out; only its error status is
        // printed, so this line expects getTokenSilently to return an error at this point.
        System.out.println("silent after sign out: " + broker.getTokenSilently(silent, telemetry("getTokenSilently"))
                .getError().getStatus());
    }

    private static void storage(final Context context) {
        final StorageManager storage = new StorageManager(context);
        // Times are in whole seconds: the access token's two time arguments are now and now +
        // 3600, one hour apart.
        final long now = System.currentTimeMillis() / 1000L;
        // The same home id, environment, realm value and client id are used in both the write and
        // the read below, so the read finds the token just written.
        final String home = "uid.utid";
        final ArrayList<CredentialInternal> credentials = new ArrayList<>();
        credentials.add(CredentialInternal.createAccessToken(home, "login.example.com", "utid", CLIENT_ID,
                "app://redirect", SCOPES, now, now + 3600, 0L, 0L, "access-token", false, "", "", "", "", "{}"));
        // writeCredentials' return value is printed as the error of the write.
        System.out.println("write credentials: error=" + storage.writeCredentials("cid", credentials, false, null));
        // The read is filtered to OAUTH2_ACCESS_TOKEN credentials, and only the number that match
        // is printed.
        System.out.println("read credentials: " + storage.readCredentials("cid", home, "login.example.com", "utid",
                CLIENT_ID, "", "", SCOPES, null, new HashSet<>(Arrays.asList(CredentialTypeInternal.OAUTH2_ACCESS_TOKEN)),
                null).getCredentials().size());
        // The device's management profile hands the app its restrictions; Robolectric stands in for it.
        final android.os.Bundle restrictions = new android.os.Bundle();
        // The restriction bundle holds one list under setAuthorityValidationPreferences,
        // containing AUTHORITY.
        restrictions.putStringArrayList("setAuthorityValidationPreferences", new ArrayList<>(Arrays.asList(AUTHORITY)));
        // The restrictions are set through Robolectric's shadow of RestrictionsManager before
        // readTrustedAuthority is called, so that call runs with this bundle in place.
        org.robolectric.Shadows.shadowOf((android.content.RestrictionsManager) context
                .getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        System.out.println("trusted authorities: " + storage.readTrustedAuthority());
    }

    private static void device(final Context context) {
        final EccKeyFactoryImpl factory = new EccKeyFactoryImpl(context);
        // The key is generated with true as the second argument; its public key length is printed
        // before it is used for signing.
        final EccKey key = factory.generateEccKey(KEY_ALIAS, true).getKey();
        System.out.println("ecc public key: " + key.getPublicKey().length + " bytes");
        // The signature comes from the key loaded back by alias rather than the generated object,
        // so this step goes through lookup by KEY_ALIAS; the delete has to come after it.
        System.out.println("ecc signature: " + factory.loadEccKey(KEY_ALIAS).getKey()
                .sign(TEXT.getBytes(StandardCharsets.UTF_8)).length + " bytes");
        System.out.println("ecc delete: error=" + factory.deleteEccKey(KEY_ALIAS));

        final ClockSkewStoreImpl skew = new ClockSkewStoreImpl(context);
        // 42 is stored and then read back through load, and what load returns is printed.
        skew.store(42L);
        System.out.println("clock skew: " + skew.load());
    }

    private static void session() throws Exception {
        // The same 32 random bytes are the session key material and the key of the SP800108
        // derivation below.
        final byte[] raw = new byte[32];
        new java.security.SecureRandom().nextBytes(raw);
        final SessionKeyFactory factory = new SessionKeyFactory();
        System.out.println("transport key jwk: " + factory.generateSessionTransportKey().getSessionTransportKey().getStkJwk()
                .substring(0, 20) + "...");
        // NO_WRAP leaves out line breaks and URL_SAFE uses '-' and '_' in place of '+' and '/';
        // padding is kept, so the 32 bytes encode to 44 characters ending in one '=' (ten full
        // 3-byte groups plus 2 leftover bytes).
        final SessionKey key = factory.generateSessionKeyFromString(
                Base64.encodeToString(raw, Base64.NO_WRAP | Base64.URL_SAFE)).getSessionKey();
        System.out.println("session key signature: error=" + key.createVerifySignature(
                TEXT.getBytes(StandardCharsets.UTF_8), TEXT, null).getError());
        // The derivation is keyed with raw and applied to TEXT's UTF-8 bytes; only the length of
        // its output is printed.
        System.out.println("kdf: " + new SP800108(raw).computeKDFInCounterMode(TEXT.getBytes(StandardCharsets.UTF_8)).length
                + " bytes");
    }

    private static void certificate() throws Exception {
        final X509Certificate certificate;
        // The PEM file is read from the classpath root; getResourceAsStream gives null when it is
        // absent, so both files must be present for this step.
        try (InputStream in = CoreExample.class.getResourceAsStream("/client-cert.pem")) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        final PrivateKey privateKey;
        try (InputStream in = CoreExample.class.getResourceAsStream("/client-key.pem")) {
            // The two regexes remove the "-----BEGIN ...-----" and "-----END ...-----" lines and
            // all whitespace, leaving only the Base64 body, which is decoded with flag 0
            // (Base64.DEFAULT).
            final String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            // PKCS8EncodedKeySpec accepts only a PKCS#8 key, the "BEGIN PRIVATE KEY" form; a
            // PKCS#1 "BEGIN RSA PRIVATE KEY" body makes generatePrivate throw.
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, 0)));
        }
        final RawClientCertificateImpl client = new RawClientCertificateImpl(certificate, privateKey);
        System.out.println("certificate issuer: " + client.getCertIssuer());
        System.out.println("certificate thumbprint: " + client.getSha1Thumbprint().length + " bytes");
        System.out.println("certificate signature: error=" + client.signStringData(TEXT).getError());
    }
}
