/*
 * Adapts the platform-neutral Broker contract to an Android authentication broker by passing every
 * broker call through one BrokerMsalController. Requests go out through BrokerRequestConverter,
 * and results and exceptions come back through BrokerResultConverter and the error factories. The
 * controller and the IPC strategy list are shared state that only getActiveBrokerName fills, so
 * the methods that use mController directly need an earlier call that ran discovery
 * (isAuthorizationTypeSupported, getAllAccounts or getDeviceInfo). Interactive token and
 * interactive sign-out work runs on a ThreadManager thread and reports through an event sink,
 * while the other methods answer on the caller's thread.
 */
package com.microsoft.identity.internal.broker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.identity.common.components.AndroidPlatformComponentsFactory;
import com.microsoft.identity.common.exception.BrokerCommunicationException;
import com.microsoft.identity.common.internal.activebrokerdiscovery.BrokerDiscoveryClientFactory;
import com.microsoft.identity.common.internal.activebrokerdiscovery.IBrokerDiscoveryClient;
import com.microsoft.identity.common.internal.broker.BrokerData;
import com.microsoft.identity.common.internal.broker.ipc.IIpcStrategy;
import com.microsoft.identity.common.internal.commands.parameters.AndroidInteractiveTokenCommandParameters;
import com.microsoft.identity.common.internal.controllers.BrokerMsalController;
import com.microsoft.identity.common.internal.msafederation.google.SignInWithGoogleCredential;
import com.microsoft.identity.common.java.authscheme.PopAuthenticationSchemeInternal;
import com.microsoft.identity.common.java.cache.ICacheRecord;
import com.microsoft.identity.common.java.commands.AcquirePrtSsoTokenResult;
import com.microsoft.identity.common.java.commands.parameters.AcquirePrtSsoTokenCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.GenerateShrCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.SilentTokenCommandParameters;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.exception.BaseException;
import com.microsoft.identity.common.java.exception.IntuneAppProtectionPolicyRequiredException;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;
import com.microsoft.identity.common.java.result.AcquireTokenResult;
import com.microsoft.identity.common.java.result.GenerateShrResult;
import com.microsoft.identity.common.java.ui.PreferredAuthMethod;
import com.microsoft.identity.common.java.util.StringUtil;
import com.microsoft.identity.common.java.util.ported.LocalBroadcaster;
import com.microsoft.identity.common.java.util.ported.ObjectUtils;
import com.microsoft.identity.common.java.util.ported.PropertyBag;
import com.microsoft.identity.common.logging.Logger;
import com.microsoft.identity.common.sharedwithoneauth.OneAuthSharedFunctions;
import com.microsoft.identity.internal.AccountInternal;
import com.microsoft.identity.internal.AsyncTask;
import com.microsoft.identity.internal.AuthParametersInternal;
import com.microsoft.identity.internal.AuthenticatorFactoryInternal;
import com.microsoft.identity.internal.Authority;
import com.microsoft.identity.internal.AuthorityType;
import com.microsoft.identity.internal.AuthorizationHeaderResponse;
import com.microsoft.identity.internal.AuthorizationType;
import com.microsoft.identity.internal.Broker;
import com.microsoft.identity.internal.BrokerEligibilityResponse;
import com.microsoft.identity.internal.BrokerEligibilityResponseFactory;
import com.microsoft.identity.internal.BrokerEventSink;
import com.microsoft.identity.internal.BrokerSignOutEventSink;
import com.microsoft.identity.internal.BrokerSignOutResponse;
import com.microsoft.identity.internal.BrokerTokenResponse;
import com.microsoft.identity.internal.BrowserNativeEventSink;
import com.microsoft.identity.internal.BrowserNativeResultInternal;
import com.microsoft.identity.internal.ContextSwitcher;
import com.microsoft.identity.internal.DeviceInfoAccessor;
import com.microsoft.identity.internal.DeviceInfoResponse;
import com.microsoft.identity.internal.DeviceInfoResponseFactory;
import com.microsoft.identity.internal.DeviceMode;
import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.PreferredAuthMethodInternal;
import com.microsoft.identity.internal.ReadAccountResponse;
import com.microsoft.identity.internal.ReadAccountsResponse;
import com.microsoft.identity.internal.ShrResultInternal;
import com.microsoft.identity.internal.SsoTokenEventSink;
import com.microsoft.identity.internal.SsoTokenItemInternal;
import com.microsoft.identity.internal.SsoTokenResultInternal;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.SubStatusInternal;
import com.microsoft.identity.internal.TelemetryInternal;
import com.microsoft.identity.internal.TempErrorFactory;
import com.microsoft.identity.internal.msafederartion.GoogleCredentialSignIn;
import com.microsoft.identity.internal.storage.StorageAdapter;
import com.microsoft.identity.internal.threading.ThreadManager;
import com.microsoft.identity.internal.ui.UxContext;
import com.microsoft.identity.internal.ui.UxContextManager;
import com.microsoft.identity.internal.utils.AndroidLoggingUtils;
import com.microsoft.identity.internal.utils.AndroidSystemUtils;
import com.microsoft.identity.internal.utils.ExceptionUtils;
import com.microsoft.identity.internal.utils.TempErrorFactoryImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BrokerClient extends Broker {

    /**
     * Used as a prefix to build log tags of the form "fully.qualified.ClassName:methodName".
     */
    private static final String CLASS_NAME = BrokerClient.class.getName();

    /**
     * The default minimum version that the client expects the broker to have.
     */
    private static final String DEFAULT_MINIMUM_BROKER_PROTOCOL_VERSION = "8.0";

    /**
     * The minimum version that the client expects the broker to have. This is checked when the user
     * requests to sign into an MSA account.
     */
    private static final String MINIMUM_BROKER_PROTOCOL_VERSION_FOR_MSA = "14.0";

    /**
     * The minimum broker version for nested app auth.
     */
    private static final String MINIMUM_BROKER_PROTOCOL_VERSION_FOR_NESTED_APP_AUTH = "15.0";

    /**
     * The minimum version that the client expects the broker to have. This is checked when the user
     * requests req_cnf
     */
    private static final String MINIMUM_BROKER_PROTOCOL_VERSION_FOR_REQ_CNF = "11.0";

    /**
     * The minimum version that the client expects the broker to have. This is checked when the user
     * requests SWAG
     */
    private static final String MINIMUM_BROKER_PROTOCOL_VERSION_FOR_SWAG= "17.0";

    /**
     * The maximum broker protocol version that MSAL has tested with:
     */
    private static final String MAXIMUM_BROKER_PROTOCOL_VERSION_TESTED = "17.0";

    /**
     * Factory that absorbs any Exception thrown while constructing the client and returns null
     * instead, so callers must test the result before use rather than rely on a thrown error.
     */
    @Nullable
    public static BrokerClient CreateInstance(@NonNull final Context context) {
        try {
            return new BrokerClient(context);
        } catch (Exception ignore) {
        }
        return null;
    }

    private final Context mContext;
    private final BrokerRequestConverter mRequestAdapter;
    private final BrokerResultConverter mResultAdapter;
    private final ThreadManager mThreadManager;
    private BroadcastReceiver mResultReceiver;
    /**
     * Filled once, on the first discovery that yields a non-empty package name, and then kept;
     * isMinimumBrokerVersionInstalled walks this list and assumes it is already set.
     */
    private List<IIpcStrategy> mStrategies;
    /**
     * Built lazily by getActiveBrokerName for the first broker package found and never replaced
     * afterwards, even if later discovery reports a different package. Most public methods
     * dereference it directly.
     */
    private BrokerMsalController mController;
    private final IPlatformComponents mComponents;
    /**
     * Created once in the constructor; every broker lookup in getActiveBrokerName goes through it.
     */
    private final IBrokerDiscoveryClient mBrokerDiscoveryClient;

    /**
     * Builds the converters, the thread manager and the platform components from the given
     * context. The static discovery flag on BrokerDiscoveryClientFactory is set before the
     * discovery client is requested. Any exception here escapes to the caller, and CreateInstance
     * turns that into null.
     */
    public BrokerClient(@NonNull final Context context) {
        mContext = context;
        mRequestAdapter = new BrokerRequestConverter(
                context,
                DEFAULT_MINIMUM_BROKER_PROTOCOL_VERSION
        );
        mResultAdapter = new BrokerResultConverter();
        mThreadManager = new ThreadManager();
        // TODO: Can just re-use the platform component from MSAL?
        mComponents = AndroidPlatformComponentsFactory.createFromContext(context);
        BrokerDiscoveryClientFactory.setNewBrokerDiscoveryEnabled(true); // Enable new broker discovery API in OneAuth
        mBrokerDiscoveryClient = BrokerDiscoveryClientFactory.getInstanceForClientSdk(context, mComponents);
    }

    /**
     * Asks the discovery client for the active broker and returns its package name, or null when
     * there is no broker data or the package name is null or empty. As a side effect, the first
     * successful lookup creates mStrategies and mController for that package. For example, a first
     * call finding "pkgA" binds the controller to pkgA; a later call finding "pkgB" returns "pkgB"
     * but leaves the pkgA controller in place.
     */
    private String getActiveBrokerName() {
        final BrokerData brokerData = mBrokerDiscoveryClient.getActiveBroker(false);
        if (brokerData == null) {
            return null;
        }

        final String brokerPackageName = brokerData.getPackageName();
        if (StringUtil.isNullOrEmpty(brokerPackageName)) {
            return null;
        }
        // The null checks make initialisation one-time: existing strategy and controller objects
        // are reused rather than rebuilt on each discovery.
        mStrategies = mStrategies == null ? OneAuthSharedFunctions.getIpcStrategies(mContext, brokerPackageName) : mStrategies;
        mController = mController == null ? new BrokerMsalController(mContext, mComponents, brokerPackageName, MAXIMUM_BROKER_PROTOCOL_VERSION_TESTED) : mController;
        return brokerPackageName;
    }

    /**
     * True only when discovery produced a non-empty package name; calling it also primes
     * mStrategies and mController through getActiveBrokerName.
     */
    private boolean isValidBrokerPresent() {
        return !StringUtil.isNullOrEmpty(getActiveBrokerName());
    }

    /**
     * Used as the sub-error text when account lookup during Intune handling fails with error code
     * "unsupported_broker_version".
     */
    public static final String ERR_INCOMPATIBLE_BROKER = "Request cannot be processed due to incompatible broker.";

    /**
     * Runs a fixed chain of gates and returns the first rejection met, each with its own reason
     * string, or success at the end. The broker-presence gate must come first because it fills
     * mStrategies and mController, which the later version checks in
     * isMinimumBrokerVersionInstalled and the getDeviceInfo call need.
     */
    @Override
    public BrokerEligibilityResponse isAuthorizationTypeSupported(@NonNull AuthParametersInternal authParameters) {
        // With flight 9003 active this returns success before any discovery, so mController and
        // mStrategies stay unset by this call.
        if (AuthenticatorFactoryInternal.isFlightActive(9003)) {
            return BrokerEligibilityResponseFactory.createSuccess();
        }

        // Any exception thrown during discovery becomes a rejection that carries the formatted
        // exception message, instead of propagating to the caller.
        try {
            // Is a valid broker installed?
            if (!isValidBrokerPresent()) {
                return BrokerEligibilityResponseFactory.createRejection("ValidBrokerNotPresent");

            }
        } catch (Exception e) {
            Logger.error(CLASS_NAME + ":isAuthorizationTypeSupported", "Exception during isValidBrokerPresent: ", e);
            return BrokerEligibilityResponseFactory.createRejection("Exception during isValidBrokerPresent: " + ExceptionUtils.formatExceptionMessage(e));
        }

        // Is the request an external identity request?
        if (authParameters.isRequestOptionActive(218)) {
            // Request option 218 rejects the request whatever the authority or authorization type.
            return BrokerEligibilityResponseFactory.createRejection("ExternalIdentityRequest");
        }

        // If the user is signing in with an MSA Account
        final Authority authority = authParameters.getAuthority();
        // A consumer-realm authority needs both flight 126 and a broker that answers hello at the
        // MSA minimum version; failing either one gives its own rejection reason.
        if (authority != null && authority.hasConsumerRealm()) {
            // Flight gating for MSA via broker on android
            if (!AuthenticatorFactoryInternal.isFlightActive(126)) {
                return BrokerEligibilityResponseFactory.createRejection("MSA via Broker on Android flight not set.");
            }
            if (!isMinimumBrokerVersionInstalled(MINIMUM_BROKER_PROTOCOL_VERSION_FOR_MSA)) {
                return BrokerEligibilityResponseFactory.createRejection("Broker version does not support MSA.");
            }
        }

        // Does the broker support ADFS federation?
        if (authority != null && authority.getType() == AuthorityType.ADFS) {
            // For now we are not supoprting ADFS
            return BrokerEligibilityResponseFactory.createRejection("Broker does not support ADFS requests."); // Hardcoded
        }

        // Request option 219 makes the SWAG minimum version mandatory.
        if (authParameters.isRequestOptionActive(219)) {
            if (!isMinimumBrokerVersionInstalled(MINIMUM_BROKER_PROTOCOL_VERSION_FOR_SWAG)) {
                return BrokerEligibilityResponseFactory.createRejection("Broker does not support SWAG requests.");
            }
        }

        // Is request_cnf scheme being used?
        final HashMap<String, String> extraQueryParamsAuthentication = authParameters.getAdditionalQueryParametersForAuthorization();
        // For req_cnf, device info is fetched first, which also refreshes the device-info cache.
        // Only an error-free response in SHARED mode rejects here. An errored or UNKNOWN response
        // falls through to the version check, so for example a missing controller does not by
        // itself reject at this step.
        if (extraQueryParamsAuthentication != null && extraQueryParamsAuthentication.containsKey("req_cnf")) {
            //Are we in SDM?
            final TelemetryInternal telemetry = TelemetryInternal.create("getDeviceInfo", authParameters.getClientId(), authParameters.getCorrelationId().toString());
            final DeviceInfoResponse deviceInfoResponse = getDeviceInfo(authParameters.getCorrelationId(), telemetry);
            if (deviceInfoResponse.getError() == null && deviceInfoResponse.getMode() == DeviceMode.SHARED) {
                return BrokerEligibilityResponseFactory.createRejection("ReqCnfNotSupInSDM");
            }

            // Does the version of the broker support req_cnf?
            if (!isMinimumBrokerVersionInstalled(MINIMUM_BROKER_PROTOCOL_VERSION_FOR_REQ_CNF)) {
                return BrokerEligibilityResponseFactory.createRejection("ReqCnfNotSup");
            }
        }

        // Whitelist of six authorization types. Any other type, or a null type, gets the rejection
        // "AuthTypeNotSup" even when every earlier gate passed.
        final AuthorizationType authorizationType = authParameters.getAuthorizationType();
        final boolean isSupportedAuthorizationType = authorizationType == AuthorizationType.INTERACTIVE
                || authorizationType == AuthorizationType.CACHED_REFRESH_TOKEN
                || authorizationType == AuthorizationType.DEVICE_INFO_REQUEST
                || authorizationType == AuthorizationType.SIGN_OUT_INTERACTIVE
                || authorizationType == AuthorizationType.PRT_SSO_COOKIE
                || authorizationType == AuthorizationType.IMPORTED_REFRESH_TOKEN;

        return isSupportedAuthorizationType
                ? BrokerEligibilityResponseFactory.createSuccess()
                : BrokerEligibilityResponseFactory.createRejection("AuthTypeNotSup");
    }

    /**
     * Synchronous silent acquisition: the converter builds silent command parameters, the
     * controller fetches the token, and the result converter maps the outcome. Catch clauses are
     * tried in order, so the Intune policy exception gets account-aware handling before the
     * general BaseException mapping. Runtime and checked exceptions get separate error codes and
     * sub-error texts. mController is used as is, so discovery must already have run.
     */
    @Override
    public BrokerTokenResponse getTokenSilently(
            @NonNull final AuthParametersInternal authParameters,
            @NonNull final TelemetryInternal telemetry) {

        BrokerTokenResponse brokerTokenResponse;

        try {
            final SilentTokenCommandParameters silentTokenCommandParameters = mRequestAdapter.silentParametersFromAuthParameters(
                    authParameters,
                    telemetry
            );
            final AcquireTokenResult acquireTokenSilentResult = mController.acquireTokenSilent(silentTokenCommandParameters);
            brokerTokenResponse = mResultAdapter.brokerTokenResponseFromAcquireTokenResult(acquireTokenSilentResult, silentTokenCommandParameters, telemetry);
        } catch (final IntuneAppProtectionPolicyRequiredException exception) {
            // The Intune path may make further broker calls (device info and account queries) to
            // attach an account to the error.
            brokerTokenResponse = brokerTokenResponseFromIntuneException(
                    exception,
                    authParameters
            );
        } catch (final BaseException exception) {
            brokerTokenResponse = mResultAdapter.brokerTokenResponseFromBaseException(exception, telemetry);
        } catch (final RuntimeException exception) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    mResultAdapter.UnexpectedErrorFromRuntimeException(
                    545077267,
                    exception
                    ),
                    "Unexpected runtime exception thrown while obtaining token silently");
        } catch (final Exception exception) {
            brokerTokenResponse = BrokerTokenResponse.createErrorAndSubError(
                    mResultAdapter.errorInternalFromException(
                    576582549,
                    exception
                    ),
                    "Unexpected exception thrown while obtaining token silently");
        }
        return brokerTokenResponse;
    }

    /**
     * Resolves the Activity from the UxContext registered under the request's handle; with no
     * context the activity is null. When request option 219 is active, a Google credential is
     * fetched asynchronously first and the broker call continues from the callback. Otherwise the
     * broker call starts at once. In every branch the eventSink is completed exactly once, either
     * by getTokenInteractivelyInternal or directly here.
     */
    @Override
    public void getTokenInteractively(
            @NonNull final AuthParametersInternal authParameters,
            @NonNull final ContextSwitcher contextSwitcher,
            @NonNull final TelemetryInternal telemetry,
            @NonNull final BrokerEventSink eventSink) {

        //get Activity from UxContext
        final UxContext uxContext = UxContextManager.getInstance()
                .getUxContext(authParameters.getUxContextHandle());

        final Activity activity = uxContext != null ? uxContext.getActivity() : null;
        final String methodName = CLASS_NAME + ":getTokenInteractively";

        if (authParameters.isRequestOptionActive(219)) {
            // The Google client id is read from the "fidp-google-clientId" authorization query
            // parameter and stays null when that key or the whole map is absent.
            final HashMap<String, String> extraQueryParamsAuthentication = authParameters.getAdditionalQueryParametersForAuthorization();
            String clientId = null;
            if (extraQueryParamsAuthentication != null && extraQueryParamsAuthentication.containsKey("fidp-google-clientId"))
                clientId = extraQueryParamsAuthentication.get("fidp-google-clientId");

            // Triggered SWAG
            GoogleCredentialSignIn.getSignInWithGoogleCredntialAsync(activity, clientId, new GoogleCredentialSignIn.SignInCallBack() {
                @Override
                public void onSignInResult(SignInWithGoogleCredential idTokenResult, Exception ex) {
                    // A returned credential is forwarded to the broker request, so the broker can
                    // use it in the interactive flow.
                    if (idTokenResult != null) {
                        // If id token is retrieved then pass it to broker
                        getTokenInteractivelyInternal(authParameters, telemetry, eventSink, activity, idTokenResult);
                    } else {
                        // Handle failure scenario
                        if (ex != null) {
                            Logger.error(methodName, "Exception thrown while getting ID token for SWAG flow in brokered case ", ex);
                            // With request option 221 active, send back user cancel error
                            if (authParameters.isRequestOptionActive(221)) {
                                eventSink.onComplete(
                                        BrokerTokenResponse.createError(ExceptionUtils.createErrorFromException(
                                                505550018,
                                                StatusInternal.USER_CANCELED,
                                                ex,
                                                "Exception thrown while getting ID token for SWAG flow in brokered case"
                                        )));
                            } else {
                                // Proceed without the Google credential
                                telemetry.appendExecutionFlow(505546186);
                                getTokenInteractivelyInternal(authParameters, telemetry, eventSink, activity, null);
                            }
                        } else {
                            // A null result with no exception is logged and treated like a
                            // recoverable failure: a different execution-flow marker is appended,
                            // then the broker flow continues without a credential.
                            Logger.error(methodName, "Failed to get ID token for SWAG flow ", null);
                            // No credential and no exception: proceed without the Google credential
                            telemetry.appendExecutionFlow(505546185);
                            getTokenInteractivelyInternal(authParameters, telemetry, eventSink, activity, null);
                        }
                    }
                }
            });
        } else {
            getTokenInteractivelyInternal(authParameters, telemetry, eventSink, activity, null);
        }
    }

    /**
     * Runs the interactive broker call on a ThreadManager thread and returns at once. The result
     * receiver is live only while acquireToken runs, so authorization results broadcast during the
     * session reach the controller. Every exception is mapped to a BrokerTokenResponse, and the
     * sink is notified after the receiver is removed.
     */
    public void getTokenInteractivelyInternal(
            @NonNull final AuthParametersInternal authParameters,
            @NonNull final TelemetryInternal telemetry,
            @NonNull final BrokerEventSink eventSink,
            @Nullable final Activity activity,
            @Nullable final SignInWithGoogleCredential signInWithGoogleCredential) {
        mThreadManager.startThread(new AsyncTask() {
            @Override
            public void execute() {
                BrokerTokenResponse res;
                try {
                    // Registration sits inside the try so the finally block unregisters the
                    // callback even if conversion or the controller call throws.
                    registerResultReceiver();
                    final AndroidInteractiveTokenCommandParameters interactiveTokenCommandParameters = mRequestAdapter.interactiveParametersFromAuthParameters(
                            authParameters,
                            activity,
                            telemetry,
                            signInWithGoogleCredential
                    );

                    // This blocking call is why the work runs off the caller's thread; the
                    // registered callback forwards session results to this same controller.
                    final AcquireTokenResult acquireTokenResult = mController.acquireToken(interactiveTokenCommandParameters);
                    res = mResultAdapter.brokerTokenResponseFromAcquireTokenResult(acquireTokenResult, interactiveTokenCommandParameters, telemetry);
                } catch (final IntuneAppProtectionPolicyRequiredException exception) {
                    res = brokerTokenResponseFromIntuneException(
                            exception,
                            authParameters
                    );
                } catch (BaseException exception) {
                    res = mResultAdapter.brokerTokenResponseFromBaseException(exception, telemetry);
                } catch (Exception exception) {
                    res = BrokerTokenResponse.createErrorAndSubError(mResultAdapter.errorInternalFromException(
                            576582550,
                            exception
                    ), "Unexpected exception thrown while obtaining token interactively");
                } finally {
                    unregisterResultReceiver();
                }

                // Reached on every handled path, because each catch assigns res; the caller is
                // notified only after the callback has been unregistered.
                eventSink.onComplete(res);
            }
        });
    }

    /**
     * On a background thread: clears the cached current account, asks the broker for the current
     * account of this client and the broker redirect URI, requires exactly one account whose home
     * account id matches the caller's, removes it, and clears the cache again. The response's
     * first argument is always true, and the second is null on success. Expected failures are
     * thrown as ThrowableTempError and unwrapped; anything else becomes an UNEXPECTED error with
     * no message.
     */
    @Override
    public void signOutInteractively(
            @NonNull final AuthParametersInternal authParameters,
            @NonNull final ContextSwitcher contextSwitcher,
            @NonNull final TelemetryInternal telemetry,
            @NonNull final BrokerSignOutEventSink eventSink) {
        mThreadManager.startThread(new AsyncTask() {
            @Override
            public void execute() {
                BrokerSignOutResponse response;
                try {
                    // The accessor may be null, in which case both cache clears are skipped and
                    // the sign-out still proceeds.
                    DeviceInfoAccessor deviceInfoAccessor = AuthenticatorFactoryInternal.getDeviceInfoAccessor();
                    if (deviceInfoAccessor != null) {
                        // Clear the account cache, reload from the active broker instance.
                        deviceInfoAccessor.updateCurrentAccountCache(null, telemetry);
                    }

                    final AccountInternal accountToRemove = authParameters.getAccount();

                    // A missing account is an API contract violation and is reported before any
                    // broker call is made.
                    if (accountToRemove == null) {
                        throw TempErrorFactoryImpl.createThrowable(541184785,
                                StatusInternal.API_CONTRACT_VIOLATION,
                                SubStatusInternal.NONE,
                                "Provided account is null");
                    }

                    final String clientId = authParameters.getClientId();
                    final String redirectUri = AndroidSystemUtils.getRedirectUriForBroker(mContext);

                    // Uses the current-account query rather than the all-accounts query, which is
                    // why a result of other than one account is treated as an error below.
                    final List<ICacheRecord> accountLocalList = mController.getCurrentAccount(mRequestAdapter.getGetCurrentAccountCommandParams(
                            authParameters.getCorrelationId(),
                            clientId,
                            redirectUri
                    ));

                    // An empty list maps to ACCOUNT_UNUSABLE with sub-status ACCOUNT_REMOVED; two
                    // or more accounts map to UNEXPECTED with code 541184787.
                    if (accountLocalList.isEmpty()) {
                        throw TempErrorFactoryImpl.createThrowable(541184786,
                                StatusInternal.ACCOUNT_UNUSABLE,
                                SubStatusInternal.ACCOUNT_REMOVED,
                                "No accounts found on the device");
                    }
                    if (accountLocalList.size() > 1) {
                        throw TempErrorFactoryImpl.createThrowable(541184787,
                                StatusInternal.UNEXPECTED,
                                SubStatusInternal.NONE,
                                "More than one account was found");
                    }

                    final AccountRecord accountBrokerResult = accountLocalList.get(0).getAccount();

                    //sanity check to make sure we delete the account the caller originally passed in
                    if (!accountBrokerResult.getHomeAccountId().equalsIgnoreCase(accountToRemove.getHomeAccountId())) {
                        throw TempErrorFactoryImpl.createThrowable(541184788,
                                StatusInternal.ACCOUNT_UNUSABLE,
                                SubStatusInternal.ACCOUNT_REMOVED,
                                "Account returned by broker does not match account in parameters"
                        );
                    }

                    mController.removeCurrentAccount(mRequestAdapter.getRemoveCurrentAccountCommandParameters(
                            accountBrokerResult,
                            clientId,
                            redirectUri,
                            telemetry
                    ));
                    // Success is recorded before the second cache clear; if that clear throws, the
                    // generic catch replaces this with an UNEXPECTED error even though the account
                    // was already removed.
                    response = new BrokerSignOutResponse(true, null);

                    // Clear the account cache, reload from the active broker instance - will result in a cache miss.
                    if (deviceInfoAccessor != null) {
                        deviceInfoAccessor.updateCurrentAccountCache(null, telemetry);
                    }
                } catch (TempErrorFactoryImpl.ThrowableTempError e) {
                    // ThrowableTempError carries the ErrorInternal built at the throw site, so its
                    // status and sub-status reach the caller unchanged.
                    response = new BrokerSignOutResponse(true, e.getError());
                } catch (Exception e) {
                    Logger.error(CLASS_NAME + ":signOutInteractively", "Exception during signOutInteractively: ", e);
                    response = new BrokerSignOutResponse(
                            true,
                            TempErrorFactory.create(
                                    541184789,
                                    StatusInternal.UNEXPECTED,
                                    SubStatusInternal.NONE,
                                    null
                            )
                    );
                }
                eventSink.onComplete(response);
            }
        });
    }

    /**
     * Never contacts the broker: it logs an error built only for the log entry, then completes the
     * sink at once, on the caller's thread, with an UNEXPECTED error whose message is null.
     */
    @Override
    public void signOutSilently(
            @NonNull final AuthParametersInternal authParameters,
            @NonNull final TelemetryInternal telemetry,
            @NonNull final BrokerSignOutEventSink eventSink) {
        final String methodName = CLASS_NAME + ":signOutSilently";
        Logger.error(methodName,
                "signOutInteractively is not supported on android",
                TempErrorFactoryImpl.createThrowable(529289806,
                        StatusInternal.UNEXPECTED,
                        SubStatusInternal.NONE,
                        "signOutSilently is not supported in android broker"));
        eventSink.onComplete(new BrokerSignOutResponse(
                true,
                TempErrorFactory.create(529290375,
                        StatusInternal.UNEXPECTED,
                        SubStatusInternal.NONE,
                        null)));
    }

    /**
     * Always returns an UNEXPECTED error without looking at its arguments or calling the broker.
     */
    @Override
    public ReadAccountResponse getAccountById(
            @NonNull String localAccountId,
            @NonNull String clientId,
            @NonNull UUID correlationId,
            @NonNull TelemetryInternal telemetry) {
        return ReadAccountResponse.createError(ErrorInternal.create(
                506857408,
                StatusInternal.UNEXPECTED,
                0,
                "getAccountById is not implemented on Android platform"
        ));
    }

    /**
     * Lazily runs discovery when no controller exists; if there is still none, it returns success
     * with an empty list rather than an error. With checkSdm set and an error-free SHARED device,
     * only the current account is returned, and the shared caches are refreshed. In every other
     * case (checkSdm false, device not shared, or device info errored) all accounts for the client
     * are returned. Any exception becomes error 541450467.
     */
    @Override
    public ReadAccountsResponse getAllAccounts(
            @NonNull final String clientId,
            @NonNull final UUID correlationId,
            final boolean checkSdm,
            @NonNull final TelemetryInternal telemetry) {
        final String methodName = CLASS_NAME + ":getAllAccounts";
        try {
            if (mController == null) {
                getActiveBrokerName();
            }

            if (mController == null) {
                Logger.warn(methodName, "mController is null. Returning ");
                return ReadAccountsResponse.createSuccess(new ArrayList<>());
            } else {
                final String redirectUri = AndroidSystemUtils.getRedirectUriForBroker(mContext);

                if (checkSdm) {
                    final DeviceInfoResponse deviceInfoResponse = getDeviceInfo(correlationId, telemetry);
                    // The shared-mode branch is entered only when getDeviceInfo produced no error;
                    // otherwise control drops to the all-accounts query further down.
                    if (deviceInfoResponse.getError() == null && deviceInfoResponse.getMode() == DeviceMode.SHARED) {
                        final List<ICacheRecord> currentAccounts = mController.getCurrentAccount(mRequestAdapter.getGetCurrentAccountCommandParams(
                                correlationId,
                                clientId,
                                redirectUri
                        ));

                        // Shared mode allows zero or one current account; for example, two records
                        // return error 541450496 without touching the caches.
                        if (currentAccounts.size() > 1) {
                            return ReadAccountsResponse.createError(
                                    ErrorInternal.create(
                                            541450496,
                                            StatusInternal.UNEXPECTED,
                                            0,
                                            "Unexpected number of accounts in shared mode"
                                    )
                            );
                        } else {
                            // With an accessor present, one account is converted and cached as
                            // current, and zero accounts clears the current-account cache; the
                            // device-info cache is then updated too. A null accessor skips all
                            // caching but still returns the list.
                            DeviceInfoAccessor deviceInfoAccessor = AuthenticatorFactoryInternal.getDeviceInfoAccessor();

                            if (deviceInfoAccessor != null) {
                                if (currentAccounts.size() == 1) {
                                    final AccountInternal currentAccount = new StorageAdapter().accountInternalFromAccountRecord(currentAccounts.get(0).getAccount());
                                    // A record the StorageAdapter cannot convert fails the whole
                                    // call with "Invalid shared account", and the caches are left
                                    // unchanged.
                                    if (currentAccount == null) {
                                        return ReadAccountsResponse.createError(
                                                ErrorInternal.create(
                                                        509167635,
                                                        StatusInternal.UNEXPECTED,
                                                        0,
                                                        "Invalid shared account"
                                                )
                                        );
                                    }
                                    deviceInfoAccessor.updateCurrentAccountCache(currentAccount, telemetry);
                                } else {
                                    deviceInfoAccessor.updateCurrentAccountCache(null, telemetry);
                                }
                                deviceInfoAccessor.updateDeviceInfoCache(deviceInfoResponse, telemetry);
                            }

                            return ReadAccountsResponse.createSuccess(mResultAdapter.accountsFromCacheRecords(currentAccounts));
                        }
                    }
                }

                // Reached when checkSdm is false, the device is not shared, or device info came
                // back with an error.
                final List<ICacheRecord> accountList = mController.getAccounts(mRequestAdapter.getGetAllAccountsCommandParams(
                        correlationId,
                        clientId,
                        redirectUri
                ));

                return ReadAccountsResponse.createSuccess(mResultAdapter.accountsFromCacheRecords(accountList));
            }
        } catch (Exception e) {
            return ReadAccountsResponse.createError(mResultAdapter.errorInternalFromException(
                    541450467,
                    e
            ));
        }
    }

    /**
     * With flight 9003 active it returns the fixed mock and never contacts the broker. Otherwise
     * it lazily runs discovery; with no controller it returns UNKNOWN mode with no error, which
     * callers that test for SHARED treat as not shared. Broker failures are returned as an error
     * response instead of being thrown.
     */
    @Override
    public DeviceInfoResponse getDeviceInfo(@NonNull UUID correlationId, @NonNull TelemetryInternal telemetry) {
        final String methodName = CLASS_NAME + ":getDeviceInfo";
        if (AuthenticatorFactoryInternal.isFlightActive(9003)) {
            return getDeviceInfoMock();
        }

        final DeviceInfoResponse error;
        try {
            if (mController == null) {
                getActiveBrokerName();
            }

            if (mController == null) {
                Logger.warn(methodName, "mController is null. Returning DeviceMode.UNKNOWN");
                // The UNKNOWN response carries no error and is not written to the device-info
                // cache.
                return new DeviceInfoResponse(DeviceMode.UNKNOWN, "", new HashMap<>(), PreferredAuthMethodInternal.NONE, null);
            } else {
                // Controller is not null
                final boolean isSharedDevice = mController.getDeviceMode(mRequestAdapter.getGetDeviceModeCommandParams(
                        correlationId
                ));
                PreferredAuthMethodInternal preferredAuthMethodInternal = PreferredAuthMethodInternal.NONE;

                // Failing to read the preferred auth method does not fail the request: a
                // BaseException leaves the value at NONE and only logs a warning.
                try {
                    PreferredAuthMethod preferredAuthMethod = mController.getPreferredAuthMethod();

                    // Only QR is mapped, to QR_PIN; any other preferred method stays NONE.
                    if (preferredAuthMethod == PreferredAuthMethod.QR) {
                        preferredAuthMethodInternal = PreferredAuthMethodInternal.QR_PIN;
                    }
                } catch (BaseException e) {
                    Logger.warn(methodName, "Authenticator is not present. " +
                            "Set the preferredAuthConfig to NONE");
                }

                // The broker returns a boolean, so true becomes SHARED and false becomes
                // EXCLUSIVE; UNKNOWN is produced only by the no-controller branch above.
                final DeviceMode deviceMode = isSharedDevice ? DeviceMode.SHARED : DeviceMode.EXCLUSIVE;
                DeviceInfoResponse deviceInfo = new DeviceInfoResponse(deviceMode, "", new HashMap<>(), preferredAuthMethodInternal, null);
                DeviceInfoAccessor deviceInfoAccessor = AuthenticatorFactoryInternal.getDeviceInfoAccessor();
                if (deviceInfoAccessor != null) {
                    // Each successful broker lookup refreshes the device-info cache when an
                    // accessor is available, before the result is returned.
                    deviceInfoAccessor.updateDeviceInfoCache(deviceInfo, telemetry);
                }

                return deviceInfo;
            }
        } catch (final BaseException baseException) {
            Logger.error(methodName, "BaseException thrown by Broker for getDeviceInfo ", baseException);
            // error is final and assigned exactly once, in whichever catch runs, so the single
            // return below covers both failure kinds.
            error = DeviceInfoResponseFactory.createFromError(
                    TempErrorFactoryImpl.create(
                            541331743,
                            StatusInternal.UNEXPECTED,
                            baseException
                    ));
        } catch (final Exception e) {
            Logger.error(methodName, "Exception thrown by Broker for getDeviceInfo ", e);
            error = DeviceInfoResponseFactory.createFromError(
                    TempErrorFactoryImpl.create(
                            521458206,
                            StatusInternal.UNEXPECTED,
                            e
                    ));
        }
        return error;
    }

    /**
     * Fixed SHARED mode with QR_PIN, built without any broker call or cache update; used when
     * flight 9003 is active.
     */
    public DeviceInfoResponse getDeviceInfoMock() {
        return new DeviceInfoResponse(DeviceMode.SHARED, "", new HashMap<>(), PreferredAuthMethodInternal.QR_PIN, null);
    }

    @Override
    public void setParentWindowHandle(long handle) {
        // Every call throws UnsupportedOperationException; nothing is stored.
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelInteractiveFlow(@NonNull ErrorInternal error) {
        // Only logs a warning; the error argument is not used and no running flow is stopped.
        Logger.warn(CLASS_NAME + ":cancelInteractiveFlow", "Cancellation is not applicable for android applications, ignoring");
    }

    @Override
    public ShrResultInternal generateSignedHttpRequest(
            @NonNull String httpMethod,
            @NonNull String uriHost,
            @NonNull String uriPath,
            @NonNull String nonce,
            @NonNull String clientId,
            @NonNull String correlationId,
            @NonNull String clientClaims,
            @Nullable String additionalClaims) {

        final String methodName = CLASS_NAME + ":generateSignedHttpRequest";
        AuthorizationHeaderResponse authorizationHeaderResponse;
        final TelemetryInternal telemetry = TelemetryInternal.create("generateSignedHttpRequest", clientId, correlationId);
        try {
            final URL uriToSign = new URL("https", uriHost, uriPath);
            // A fresh set of platform components is created from the context here, instead of
            // using mComponents; its clock skew and device PoP managers back the scheme.
            final IPlatformComponents iPlatformComponents = AndroidPlatformComponentsFactory.createFromContext(mContext);

            PopAuthenticationSchemeInternal popAuthenticationSchemeInternal = new PopAuthenticationSchemeInternal(
                    iPlatformComponents.getClockSkewManager(),
                    iPlatformComponents.getDefaultDevicePopManager(),
                    httpMethod,
                    uriToSign,
                    nonce,
                    clientClaims
            );

            // Call broker to generate SHR
            GenerateShrCommandParameters generateShrCommandParams = mRequestAdapter.getGenerateShrCommandParams(
                    clientId,
                    additionalClaims,
                    popAuthenticationSchemeInternal
            );
            final GenerateShrResult result = mController.generateSignedHttpRequest(generateShrCommandParams);

            // An empty or null SHR counts as failure even without an exception, and the broker's
            // own error message is passed back in the error.
            if (!TextUtils.isEmpty(result.getShr())) {
                // SHR generated with success
                authorizationHeaderResponse = AuthorizationHeaderResponse.createSuccess("pop " + result.getShr(), telemetry);
            } else {
                // Failed to get proper SHR. Send back error received from the broker
                Logger.error(methodName, "Failed to generate SHR result. " + result.getErrorMessage() + "\nError Code" + result.getErrorCode(), null);

                authorizationHeaderResponse = AuthorizationHeaderResponse.createError(ErrorInternal.create(
                        575949019,
                        StatusInternal.UNEXPECTED,
                        0,
                        result.getErrorMessage()
                ));
            }
        } catch (final MalformedURLException exception) {
            // A URL the constructor rejects is reported as an API contract violation that points
            // the caller at UriHost and UriPath.
            Logger.error(methodName, "Exception thrown for invalid url by Broker for generateSignedHttpRequest ", exception);
            authorizationHeaderResponse = AuthorizationHeaderResponse.createError(
                    ErrorInternal.create(
                            575949020,
                            StatusInternal.API_CONTRACT_VIOLATION,
                            0,
                            "Please check the values of UriHost and UriPath"
                    )
            );
        } catch (final BaseException baseException) {
            // An "unsupported_broker_version" code maps to INTERACTION_REQUIRED with sub-status
            // INCOMPATIBLE_BROKER_VERSION, so the caller can prompt an upgrade; any other
            // BaseException becomes a generic UNEXPECTED error.
            Logger.error(methodName, "BaseException thrown by Broker for generateSignedHttpRequest ", baseException);
            // Failed to get proper SHR. An unsupported broker version maps to interaction required
            authorizationHeaderResponse = "unsupported_broker_version".equals(baseException.getErrorCode())
                    ? AuthorizationHeaderResponse.createError(ErrorInternal.createWithSubStatus(
                    572844237,
                    StatusInternal.INTERACTION_REQUIRED,
                    SubStatusInternal.INCOMPATIBLE_BROKER_VERSION,
                    0,
                    baseException.getMessage()
            ))
                    : AuthorizationHeaderResponse.createError(
                    ErrorInternal.create(
                            573176018,
                            StatusInternal.UNEXPECTED,
                            0,
                            "BaseException thrown while processing request to broker."
                    ));
        } catch (final Exception exception) {
            Logger.error(methodName, "Exception thrown by Broker for generateSignedHttpRequest ", exception);
            authorizationHeaderResponse = AuthorizationHeaderResponse.createError(ErrorInternal.create(
                    575949021,
                    StatusInternal.UNEXPECTED,
                    0,
                    "Exception thrown by Broker for generateSignedHttpRequest"
            ));
        }
        return ShrResultInternal.create(authorizationHeaderResponse, telemetry);
    }

    /**
     * Synchronous: converts the parameters, including the device nonce and optional account, and
     * asks the controller for a PRT SSO token. Every path completes the sink exactly once and then
     * returns. Thrown failures become UNEXPECTED errors carrying the exception message, a null
     * result becomes UNEXPECTED, and an error string in the result becomes INTERACTION_REQUIRED.
     * On success the sink receives a list holding one cookie built from the result's cookie name
     * and content.
     */
    @Override
    public void acquireSsoCookies(@NonNull final AuthParametersInternal authParameters,
                                  @NonNull final UUID correlationId,
                                  @Nullable final AccountInternal account,
                                  @NonNull final String deviceNonce,
                                  final boolean addSsoPop,
                                  @NonNull final SsoTokenEventSink eventSink,
                                  @NonNull final TelemetryInternal telemetry) {
        AcquirePrtSsoTokenResult acquirePrtSsoTokenResult;
        try {
            final AcquirePrtSsoTokenCommandParameters parameters = mRequestAdapter.ssoParametersFromAuthParameter(
                    authParameters,
                    correlationId,
                    telemetry,
                    account,
                    deviceNonce
            );
            acquirePrtSsoTokenResult = mController.getSsoToken(parameters);
        } catch (BaseException e) {
            eventSink.onComplete(SsoTokenResultInternal.createError(ErrorInternal.create(
                    573159189,
                    StatusInternal.UNEXPECTED,
                    0,
                    e.getMessage()
            )));
            return;
        } catch (Throwable e) {
            eventSink.onComplete(SsoTokenResultInternal.createError(ErrorInternal.create(
                    506857379,
                    StatusInternal.UNEXPECTED,
                    0,
                    e.getMessage()
            )));
            return;
        }

        if (acquirePrtSsoTokenResult == null) {
            eventSink.onComplete(SsoTokenResultInternal.createError(ErrorInternal.create(
                    508682523,
                    StatusInternal.UNEXPECTED,
                    0,
                    "Empty result from getSsoToken"
            )));
            return;
        }

        // An error string in the result takes priority over any cookie fields, so a partial result
        // is never turned into a cookie.
        if (acquirePrtSsoTokenResult.getError() != null) {
            eventSink.onComplete(SsoTokenResultInternal.createError(ErrorInternal.create(
                    506857378,
                    StatusInternal.INTERACTION_REQUIRED,
                    0,
                    acquirePrtSsoTokenResult.getError()
            )));
            return;
        }

        final SsoTokenItemInternal ssoCookie = new SsoTokenItemInternal(acquirePrtSsoTokenResult.getCookieName(),
                acquirePrtSsoTokenResult.getCookieContent());
        final ArrayList<SsoTokenItemInternal> ssoCookies = new ArrayList<>();
        ssoCookies.add(ssoCookie);

        eventSink.onComplete(SsoTokenResultInternal.createSuccess(ssoCookies));
    }

    /**
     * Not Implemented on android
     */
    @Override
    public void getBrowserSupportedNativeContracts(@NonNull UUID correlationId, @NonNull BrowserNativeEventSink eventSink) {
        // Completes the sink at once, on the caller's thread, with an empty JSON object.
        eventSink.onComplete(BrowserNativeResultInternal.create("{}"));
    }

    /**
     * Not Implemented on android
     */
    @Override
    public void executeBrowserNativeRequest(@NonNull String nativeMethod, @NonNull String nativeRequest, int brokerVersion, boolean isBrokerAccount, @NonNull UUID correlationId, @NonNull BrowserNativeEventSink eventSink) {
        // Completes the sink at once with a fixed JSON error whose code is "NoSupport", whatever
        // the request contains.
        eventSink.onComplete(BrowserNativeResultInternal.create("{\"code\":\"NoSupport\", \"description\":\"not implemented\"}"));
    }

    /**
     * Registers a LocalBroadcaster callback under the "return_authorization_request_result" key.
     * It reads the request and result codes from the bag, defaulting each to 0 when missing, and
     * hands them with the whole bag to the controller to finish the authorization session.
     */
    private void registerResultReceiver() {
        LocalBroadcaster.INSTANCE.registerCallback("return_authorization_request_result", new LocalBroadcaster.IReceiverCallback() {
            @Override
            public void onReceive(@NonNull PropertyBag bag) {
                final int requestCode = bag.getOrDefault("com.microsoft.identity.client.request.code", 0);
                final int resultCode = bag.getOrDefault("com.microsoft.identity.client.result.code", 0);
                mController.onFinishAuthorizationSession(requestCode, resultCode, bag);
            }
        });
    }

    /**
     * The key must match the one used in registerResultReceiver, or the callback would stay
     * registered after the interactive call ends.
     */
    private void unregisterResultReceiver() {
        LocalBroadcaster.INSTANCE.unregisterCallback("return_authorization_request_result");
    }

    /**
     * Turns an Intune app-protection exception into an INTERACTION_REQUIRED /
     * PROTECTION_POLICY_REQUIRED response and tries to attach the affected account. It looks
     * through broker accounts (only the current one on a shared device), then falls back to a
     * synthetic account built from the exception's fields, and otherwise returns the error with no
     * account. wpjInfo stays an empty string throughout and serves as the default sub-error.
     */
    private BrokerTokenResponse brokerTokenResponseFromIntuneException(@NonNull final IntuneAppProtectionPolicyRequiredException exception,
                                                                       @NonNull final AuthParametersInternal authParameters) {
        final String methodName = CLASS_NAME + ":brokerTokenResponseFromIntuneException";
        List<ICacheRecord> accounts = new ArrayList<>();
        String wpjInfo = "";
        String tenantEndpoint = null;

        try {
            if (exception.getAuthorityUrl() != null) {
                tenantEndpoint = new URL(exception.getAuthorityUrl()).getHost();
            }
            final TelemetryInternal telemetry = TelemetryInternal.create("brokerTokenResponseFromIntuneException", authParameters.getClientId(), authParameters.getCorrelationId().toString());
            final DeviceInfoResponse deviceInfoResponse = getDeviceInfo(authParameters.getCorrelationId(), telemetry);

            // If we're in shared mode, use get current account instead of get accounts
            if (deviceInfoResponse.getError() == null && deviceInfoResponse.getMode() == DeviceMode.SHARED) {
                List<ICacheRecord> sharedAccounts = mController.getCurrentAccount(mRequestAdapter.getGetCurrentAccountCommandParams(
                        authParameters.getCorrelationId(),
                        authParameters.getClientId(),
                        authParameters.getRedirectUri()
                ));

                if (sharedAccounts.size() > 1) {
                    return BrokerTokenResponse.createErrorAndSubError(
                            ErrorInternal.create(
                                    506857377,
                                    StatusInternal.UNEXPECTED,
                                    0,
                                    "Unexpected number of accounts in shared mode."
                            ), wpjInfo);
                } else {
                    DeviceInfoAccessor deviceInfoAccessor = AuthenticatorFactoryInternal.getDeviceInfoAccessor();
                    if (deviceInfoAccessor != null) {
                        if (sharedAccounts.size() == 1) {
                            final AccountInternal currentAccount = new StorageAdapter().accountInternalFromAccountRecord(sharedAccounts.get(0).getAccount());
                            if (currentAccount == null) {
                                return BrokerTokenResponse.createErrorAndSubError(
                                        ErrorInternal.create(
                                                506857376,
                                                StatusInternal.UNEXPECTED,
                                                0,
                                                "Invalid shared account."
                                        ), wpjInfo);
                            }
                            deviceInfoAccessor.updateCurrentAccountCache(currentAccount, telemetry);
                        } else {
                            deviceInfoAccessor.updateCurrentAccountCache(null, telemetry);
                        }
                        deviceInfoAccessor.updateDeviceInfoCache(deviceInfoResponse, telemetry);
                    }
                    accounts.addAll(sharedAccounts);
                }
            } else {
                // In non-shared mode, or when device info errored, every broker account for the
                // client is collected for matching.
                accounts.addAll(mController.getAccounts(mRequestAdapter.getGetAllAccountsCommandParams(
                        authParameters.getCorrelationId(),
                        authParameters.getClientId(),
                        authParameters.getRedirectUri()
                )));
            }
        } catch (BaseException baseException) {
            // Handle upgrade scenario
            return "unsupported_broker_version".equals(baseException.getErrorCode())
                    ? BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            572844238,
                            StatusInternal.INTERACTION_REQUIRED,
                            SubStatusInternal.INCOMPATIBLE_BROKER_VERSION,
                            0,
                            AndroidLoggingUtils.PII(baseException.getMessage())
                    ), ERR_INCOMPATIBLE_BROKER)
                    : BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.create(
                            506857375,
                            StatusInternal.UNEXPECTED,
                            0,
                            baseException.getMessage()
                    ), "Unexpected error thrown while querying broker accounts.");
        } catch (final Exception e) {
            Logger.error(methodName, "Exception thrown by Broker for getAccounts ", e);
            return BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.create(
                            573159190,
                            StatusInternal.UNEXPECTED,
                            0,
                            AndroidLoggingUtils.PII(e.getMessage())
                    ), "Unexpected error thrown while querying broker accounts.");
        }
        // The first account whose local account id equals the exception's account user id is
        // returned; the sub-error is the exception's sub-error code when present, or the empty
        // wpjInfo otherwise.
        final List<AccountInternal> internalAccounts = mResultAdapter.accountsFromCacheRecords(accounts);
        for (AccountInternal account :
                internalAccounts) {
            if (ObjectUtils.equals(account.getLocalAccountId(), exception.getAccountUserId())) {
                return BrokerTokenResponse.createErrorWithAccount(
                        ErrorInternal.createWithSubStatus(
                                587298003,
                                StatusInternal.INTERACTION_REQUIRED,
                                SubStatusInternal.PROTECTION_POLICY_REQUIRED,
                                0,
                                ExceptionUtils.formatExceptionMessage(exception)
                        ),
                        exception.getSubErrorCode() != null ? exception.getSubErrorCode() : wpjInfo,
                        account
                );
            }
        }

        Logger.warn(methodName, "Unexpected: Unable to get WPJ account from broker" +
                "using information from IntuneAppProtectionPolicyRequiredException for account");

        final String userId = exception.getAccountUserId();
        final String utid = exception.getTenantId();
        final String displayableId = exception.getAccountUpn();

        // If you have enough fields to construct a synthetic account, send it to the client
        if (userId != null && utid != null && displayableId != null && tenantEndpoint != null) {
            final String localId = userId + "." + utid;
            AccountInternal account = AccountInternal.create(
                    localId,
                    tenantEndpoint,
                    utid,
                    userId,
                    AuthorityType.MS_STS,
                    displayableId,
                    "",
                    "",
                    "",
                    "",
                    "",
                    localId,
                    new HashMap<>(),
                    0,
                    "",
                    "",
                    ""
            );
            return BrokerTokenResponse.createErrorWithAccount(
                    ErrorInternal.createWithSubStatus(
                            526775321,
                            StatusInternal.INTERACTION_REQUIRED,
                            SubStatusInternal.PROTECTION_POLICY_REQUIRED,
                            0,
                            ExceptionUtils.formatExceptionMessage(exception)
                    ),
                    exception.getSubErrorCode() != null ? exception.getSubErrorCode() : wpjInfo,
                    account
            );
        } else {
            // When any field is missing, the policy error is still returned, but without an
            // account and with an explanatory sub-error.
            return BrokerTokenResponse.createErrorAndSubError(
                    ErrorInternal.createWithSubStatus(
                            526775320,
                            StatusInternal.INTERACTION_REQUIRED,
                            SubStatusInternal.PROTECTION_POLICY_REQUIRED,
                            0,
                            ExceptionUtils.formatExceptionMessage(exception)
                    ),
                    "IntuneAppProtectionPolicyRequiredException did not return all account fields because the user could not be signed in."
            );
        }
    }

    /**
     * Tries the broker's hello on each IPC strategy in list order and returns true at the first
     * non-null answer. A BrokerCommunicationException or a non-BaseException moves on to the next
     * strategy, while any other BaseException stops the search and gives false. For example, with
     * strategies [A, B], A failing to communicate and B answering gives true. An empty list gives
     * false. mStrategies and mController must already be set by discovery.
     */
    private boolean isMinimumBrokerVersionInstalled(final String minVersion) {
        // Check each IPC strategy to see if the version is installed.
        for (IIpcStrategy strategy : mStrategies) {
            try {
                // If returns non-null - we can assume its installed and is generally healthy.
                if (mController.hello(strategy, minVersion) != null) {
                    return true;
                }
            } catch (BrokerCommunicationException e) {
                continue;
            } catch (BaseException exception) {
                break;
            } catch (Exception e) {
                continue;
            }
        }
        return false;
    }
}
