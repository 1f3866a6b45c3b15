/*
 * Drives BrokerClient on Robolectric's Android application through the broker flows: interactive
 * and silent token requests, account listing, sign-out, eligibility checks, device info, signed
 * HTTP requests, SSO cookies, and calls the client answers as unsupported. Asynchronous calls
 * report to sink callbacks; the helpers put each result into a one-slot queue and poll it, waiting
 * up to 20 seconds for token and sign-out results. setUp builds a new client and a random client
 * id before each test, and each request uses that id. Tests that set flights write the
 * identity.flights system property and clear it in a finally block, so later tests run with no
 * flight set.
 */
package com.microsoft.identity.internal.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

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
import com.microsoft.identity.internal.BrowserNativeEventSink;
import com.microsoft.identity.internal.BrowserNativeResultInternal;
import com.microsoft.identity.internal.DeviceMode;
import com.microsoft.identity.internal.PreferredAuthMethodInternal;
import com.microsoft.identity.internal.SsoTokenEventSink;
import com.microsoft.identity.internal.SsoTokenResultInternal;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.TelemetryInternal;
import com.microsoft.identity.internal.ui.UxContext;
import com.microsoft.identity.internal.ui.UxContextManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrokerClientTest {
    private static final String USER = "alice@contoso.com";

    private BrokerClient mClient;
    private String mClientId;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        mClient = BrokerClient.CreateInstance(RuntimeEnvironment.getApplication());
        // The stand-in broker keeps its accounts for the whole process, so each test has its own client.
        mClientId = UUID.randomUUID().toString();
    }

    private AuthParametersInternal parameters(final String authority, final AuthorityType type,
                                              final AuthorizationType authorizationType) {
        return new AuthParametersInternal(new Authority(URI.create(authority), type), mClientId,
                "msauth://app", UUID.randomUUID(), authorizationType, new HashSet<>(List.of("user.read")));
    }

    private AuthParametersInternal interactive() {
        return parameters("https://login.example.com/common", AuthorityType.MS_STS, AuthorizationType.INTERACTIVE);
    }

    private TelemetryInternal telemetry() {
        return TelemetryInternal.create("test", mClientId, UUID.randomUUID().toString());
    }

    /**
     * Eligibility is asserted first, so a request the client rejects fails the test at once
     * instead of waiting; poll gives null if no result comes within 20 seconds.
     */
    private BrokerTokenResponse getTokenInteractively(final AuthParametersInternal parameters) throws Exception {
        assertTrue(mClient.isAuthorizationTypeSupported(parameters).isEligible());
        final BlockingQueue<BrokerTokenResponse> result = new ArrayBlockingQueue<>(1);
        mClient.getTokenInteractively(parameters, null, telemetry(), new BrokerEventSink() {
            @Override
            public void onComplete(final BrokerTokenResponse response) {
                result.add(response);
            }
        });
        return result.poll(20, TimeUnit.SECONDS);
    }

    /**
     * Sign-out always sends an INTERACTIVE-type request carrying the given account, which may be
     * null; one test relies on that to check the null case.
     */
    private BrokerSignOutResponse signOut(final AccountInternal account) throws Exception {
        final AuthParametersInternal parameters = interactive();
        parameters.setAccount(account);
        final BlockingQueue<BrokerSignOutResponse> result = new ArrayBlockingQueue<>(1);
        mClient.signOutInteractively(parameters, null, telemetry(), new BrokerSignOutEventSink() {
            @Override
            public void onComplete(final BrokerSignOutResponse response) {
                result.add(response);
            }
        });
        return result.poll(20, TimeUnit.SECONDS);
    }

    /**
     * signIn requires an access token and then returns the first listed account; since the client
     * id is new in each test, that is the account just signed in.
     */
    private AccountInternal signIn() throws Exception {
        final AuthParametersInternal parameters = interactive();
        parameters.setUsername(USER);
        assertNotNull(getTokenInteractively(parameters).getAccessToken());
        return mClient.getAllAccounts(mClientId, UUID.randomUUID(), true, telemetry()).getAccounts().get(0);
    }

    @Test
    public void signsInGetsTokensSilentlyAndSignsOut() throws Exception {
        final AuthParametersInternal request = interactive();
        request.setUsername(USER);
        final BrokerTokenResponse first = getTokenInteractively(request);
        assertNull(first.getError());
        assertEquals("user.read", first.getGrantedScopes());

        final List<AccountInternal> accounts = mClient.getAllAccounts(mClientId, UUID.randomUUID(), false, telemetry()).getAccounts();
        assertEquals(1, accounts.size());
        assertEquals(USER, accounts.get(0).getUsername());

        final AuthParametersInternal silent = parameters("https://login.example.com/common", AuthorityType.MS_STS,
                AuthorizationType.CACHED_REFRESH_TOKEN);
        silent.setAccount(accounts.get(0));
        final BrokerTokenResponse second = mClient.getTokenSilently(silent, telemetry());
        assertNull(second.getError());
        // The silent response must carry a different access token from the interactive one, so a
        // silent call is expected to issue a new token.
        assertNotEquals(first.getAccessToken(), second.getAccessToken());

        assertNull(signOut(accounts.get(0)).getError());
        // After sign-out the same silent request must fail with INTERACTION_REQUIRED, and the
        // account list for this client id must be empty.
        assertEquals(StatusInternal.INTERACTION_REQUIRED, mClient.getTokenSilently(silent, telemetry()).getError().getStatus());
        assertTrue(mClient.getAllAccounts(mClientId, UUID.randomUUID(), false, telemetry()).getAccounts().isEmpty());
    }

    @Test
    public void interactiveFailuresReachTheSink() throws Exception {
        // No login hint: the stand-in broker's user cancels.
        assertEquals(StatusInternal.USER_CANCELED, getTokenInteractively(interactive()).getError().getStatus());

        // Google credential sign-in needs an activity; option 221 turns its failure into a cancel.
        final AuthParametersInternal google = interactive();
        google.setUsername(USER);
        google.setRequestOptionActive(219);
        google.setRequestOptionActive(221);
        // The extra query parameter fidp-google-clientId, with the value google-client, goes with
        // the two request options set above.
        google.setAdditionalQueryParametersForAuthorization(new HashMap<>(java.util.Map.of("fidp-google-clientId", "google-client")));
        // This failure is identified by its error tag rather than its status.
        assertEquals(505550018, getTokenInteractively(google).getError().getTag());

        // With an activity registered for the request, the credential goes to the broker.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // registerUxContext hands out handles counting up from 1 in the process-wide registry;
        // setting the handle on the same request ties it to this activity, and now the request
        // must succeed.
        google.setUxContextHandle(UxContextManager.getInstance().registerUxContext(new UxContext(activity)));
        assertNull(getTokenInteractively(google).getError());
    }

    @Test
    public void signOutNeedsTheSignedInAccount() throws Exception {
        final AccountInternal account = signIn();
        // Four outcomes in order: a null account gives API_CONTRACT_VIOLATION, an account that was
        // never signed in gives tag 541184788, the signed-in account succeeds, and signing it out
        // a second time gives ACCOUNT_UNUSABLE.
        assertEquals(StatusInternal.API_CONTRACT_VIOLATION, signOut(null).getError().getStatus());
        final AccountInternal other = AccountInternal.create("other.tenant", "login.example.com", "tenant", "other",
                AuthorityType.MS_STS, "bob@contoso.com", "", "", "", "", "", "", new HashMap<>(), 0, "", "", "");
        assertEquals(541184788, signOut(other).getError().getTag());
        assertNull(signOut(account).getError());
        assertEquals(StatusInternal.ACCOUNT_UNUSABLE, signOut(account).getError().getStatus());

        final BlockingQueue<BrokerSignOutResponse> silent = new ArrayBlockingQueue<>(1);
        // The silent sign-out request carries no account and must report UNEXPECTED; poll without
        // a timeout expects the sink to have been called before signOutSilently returned.
        mClient.signOutSilently(interactive(), telemetry(), new BrokerSignOutEventSink() {
            @Override
            public void onComplete(final BrokerSignOutResponse response) {
                silent.add(response);
            }
        });
        assertEquals(StatusInternal.UNEXPECTED, silent.poll().getError().getStatus());
    }

    @Test
    public void eligibilityRejectsWhatTheBrokerCannotServe() {
        final AuthParametersInternal external = interactive();
        // Request option 218 alone makes the request ineligible, with rejection reason
        // "ExternalIdentityRequest".
        external.setRequestOptionActive(218);
        assertEquals("ExternalIdentityRequest", mClient.isAuthorizationTypeSupported(external).getRejectionReason());
        // Each rejection reason is matched exactly: a consumers authority without the flight, an
        // ADFS authority, and a null authorization type on an otherwise valid request.
        assertEquals("MSA via Broker on Android flight not set.", mClient.isAuthorizationTypeSupported(
                parameters("https://login.example.com/consumers", AuthorityType.MS_STS, AuthorizationType.INTERACTIVE)).getRejectionReason());
        assertEquals("Broker does not support ADFS requests.", mClient.isAuthorizationTypeSupported(
                parameters("https://adfs.example.com/adfs", AuthorityType.ADFS, AuthorizationType.INTERACTIVE)).getRejectionReason());
        assertEquals("AuthTypeNotSup", mClient.isAuthorizationTypeSupported(
                parameters("https://login.example.com/common", AuthorityType.MS_STS, null)).getRejectionReason());

        // With identity.flights set to "126", the same consumers request that was rejected above
        // becomes eligible; finally clears the property even when the assert fails.
        System.setProperty("identity.flights", "126");
        try {
            assertTrue(mClient.isAuthorizationTypeSupported(
                    parameters("https://login.example.com/consumers", AuthorityType.MS_STS, AuthorizationType.INTERACTIVE)).isEligible());
        } finally {
            System.clearProperty("identity.flights");
        }
    }

    @Test
    public void reportsDeviceInfoFromTheBrokerOrTheMockFlight() {
        // With no flight set, the device mode is EXCLUSIVE; with identity.flights set to "9003",
        // the preferred auth method must be QR_PIN.
        assertEquals(DeviceMode.EXCLUSIVE, mClient.getDeviceInfo(UUID.randomUUID(), telemetry()).getMode());
        System.setProperty("identity.flights", "9003");
        try {
            assertEquals(PreferredAuthMethodInternal.QR_PIN, mClient.getDeviceInfo(UUID.randomUUID(), telemetry()).getPreferredAuthMethod());
        } finally {
            System.clearProperty("identity.flights");
        }
    }

    @Test
    public void signsHttpRequestsWithTheDeviceKey() {
        assertTrue(mClient.isAuthorizationTypeSupported(interactive()).isEligible());
        final String header = mClient.generateSignedHttpRequest("GET", "api.example.com", "/items", "nonce-1",
                mClientId, UUID.randomUUID().toString(), "{}", null).getAuthorizationHeaderResponse().getHeader();
        // The header must be "pop " followed by three dot-separated parts; for example "pop a.b.c"
        // gives "a.b.c" after substring(4), which splits into 3. split drops trailing empty
        // strings, so "a.b." would give 2.
        assertTrue(header.startsWith("pop "));
        assertEquals(3, header.substring(4).split("\\.").length);
    }

    @Test
    public void acquiresSsoCookiesForSignedInAccountsOnly() throws Exception {
        final AccountInternal account = signIn();
        // Capacity 2 because the same sink serves both calls; each poll takes one result without
        // waiting, so each call must have delivered before it returned.
        final BlockingQueue<SsoTokenResultInternal> result = new ArrayBlockingQueue<>(2);
        final SsoTokenEventSink sink = new SsoTokenEventSink() {
            @Override
            public void onComplete(final SsoTokenResultInternal response) {
                result.add(response);
            }
        };
        mClient.acquireSsoCookies(interactive(), UUID.randomUUID(), account, "device-nonce", false, sink, telemetry());
        // While the account is signed in, the first SSO token is named
        // x-ms-RefreshTokenCredential; after sign-out the same call must report
        // INTERACTION_REQUIRED.
        assertEquals("x-ms-RefreshTokenCredential", result.poll().getSsoTokens().get(0).getName());

        assertNull(signOut(account).getError());
        mClient.acquireSsoCookies(interactive(), UUID.randomUUID(), account, "device-nonce", false, sink, telemetry());
        assertEquals(StatusInternal.INTERACTION_REQUIRED, result.poll().getError().getStatus());
    }

    @Test
    public void unsupportedCallsAnswerAtOnce() {
        // getAccountById returns an error with this tag straight away; setParentWindowHandle must
        // throw UnsupportedOperationException; cancelInteractiveFlow(null) must return without
        // throwing.
        assertEquals(506857408, mClient.getAccountById("local", mClientId, UUID.randomUUID(), telemetry()).getError().getTag());
        try {
            mClient.setParentWindowHandle(1L);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        mClient.cancelInteractiveFlow(null);

        // Results come off the shared queue in call order: the contracts call must give "{}", and
        // the native request must give a result containing "NoSupport". Both calls must complete
        // before they return, since poll does not wait.
        final BlockingQueue<BrowserNativeResultInternal> result = new ArrayBlockingQueue<>(2);
        final BrowserNativeEventSink sink = new BrowserNativeEventSink() {
            @Override
            public void onComplete(final BrowserNativeResultInternal response) {
                result.add(response);
            }
        };
        mClient.getBrowserSupportedNativeContracts(UUID.randomUUID(), sink);
        mClient.executeBrowserNativeRequest("GetToken", "{}", 1, false, UUID.randomUUID(), sink);
        assertEquals("{}", result.poll().getResult());
        assertTrue(result.poll().getResult().contains("NoSupport"));
    }
}
