// Stand-in for the native core's Java boundary (implemented in Java, called by the core); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.UUID;

public abstract class Broker {
    public abstract BrokerEligibilityResponse isAuthorizationTypeSupported(AuthParametersInternal authParameters);

    public abstract BrokerTokenResponse getTokenSilently(AuthParametersInternal authParameters,
            TelemetryInternal telemetry);

    public abstract void getTokenInteractively(AuthParametersInternal authParameters, ContextSwitcher contextSwitcher,
            TelemetryInternal telemetry, BrokerEventSink eventSink);

    public abstract void signOutInteractively(AuthParametersInternal authParameters, ContextSwitcher contextSwitcher,
            TelemetryInternal telemetry, BrokerSignOutEventSink eventSink);

    public abstract void signOutSilently(AuthParametersInternal authParameters, TelemetryInternal telemetry,
            BrokerSignOutEventSink eventSink);

    public abstract ReadAccountResponse getAccountById(String localAccountId, String clientId, UUID correlationId,
            TelemetryInternal telemetry);

    public abstract ReadAccountsResponse getAllAccounts(String clientId, UUID correlationId, boolean checkSdm,
            TelemetryInternal telemetry);

    public abstract DeviceInfoResponse getDeviceInfo(UUID correlationId, TelemetryInternal telemetry);

    public abstract void setParentWindowHandle(long handle);

    public abstract void cancelInteractiveFlow(ErrorInternal error);

    public abstract ShrResultInternal generateSignedHttpRequest(String httpMethod, String uriHost, String uriPath,
            String nonce, String clientId, String correlationId, String clientClaims, String additionalClaims);

    public abstract void acquireSsoCookies(AuthParametersInternal authParameters, UUID correlationId,
            AccountInternal account, String deviceNonce, boolean addSsoPop, SsoTokenEventSink eventSink,
            TelemetryInternal telemetry);

    public abstract void getBrowserSupportedNativeContracts(UUID correlationId, BrowserNativeEventSink eventSink);

    public abstract void executeBrowserNativeRequest(String nativeMethod, String nativeRequest, int brokerVersion,
            boolean isBrokerAccount, UUID correlationId, BrowserNativeEventSink eventSink);
}
