/*
 * Converts the native layer's AuthParametersInternal and account data into the command-parameter
 * objects that brokered Android calls consume. Each builder method attaches Android platform
 * components made from the stored Context, and most also attach the package name, app version and
 * the MSAL_CPP SDK type. Each also sets a required broker protocol version, either the minimum
 * given to the constructor or a higher fixed one that a requested feature needs. Private helpers
 * are shared by the token paths: they pick the authentication scheme, filter extra query
 * parameters, detect a req_cnf request and pull out a transfer token. The only state is the
 * context and minimum version fixed at construction, so the methods need no call order.
 */
package com.microsoft.identity.internal.broker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParser;
import com.microsoft.identity.common.components.AndroidPlatformComponentsFactory;
import com.microsoft.identity.common.internal.commands.parameters.AndroidInteractiveTokenCommandParameters;
import com.microsoft.identity.common.internal.msafederation.google.SignInWithGoogleCredential;
import com.microsoft.identity.common.java.authorities.Authority;
import com.microsoft.identity.common.java.authscheme.AbstractAuthenticationScheme;
import com.microsoft.identity.common.java.authscheme.AuthenticationSchemeFactory;
import com.microsoft.identity.common.java.authscheme.BearerAuthenticationSchemeInternal;
import com.microsoft.identity.common.java.authscheme.PopAuthenticationSchemeInternal;
import com.microsoft.identity.common.java.authscheme.PopAuthenticationSchemeWithClientKeyInternal;
import com.microsoft.identity.common.java.commands.parameters.AcquirePrtSsoTokenCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.CommandParameters;
import com.microsoft.identity.common.java.commands.parameters.GenerateShrCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.RemoveAccountCommandParameters;
import com.microsoft.identity.common.java.commands.parameters.SilentTokenCommandParameters;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.exception.ClientException;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;
import com.microsoft.identity.common.java.providers.oauth2.OpenIdConnectPromptParameter;
import com.microsoft.identity.common.java.request.SdkType;
import com.microsoft.identity.internal.AccountInternal;
import com.microsoft.identity.internal.AuthParametersInternal;
import com.microsoft.identity.internal.PopParams;
import com.microsoft.identity.internal.TelemetryInternal;
import com.microsoft.identity.internal.storage.StorageAdapter;
import com.microsoft.identity.internal.utils.AndroidSystemUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Utility class for translating the MSAL C external into information that can be used to generate
 * calls to brokered auth.
 */
class BrokerRequestConverter {
    /**
     * Fixed broker protocol versions: the SSO cookie one is always used by
     * ssoParametersFromAuthParameter. The other three replace the configured minimum when a token
     * request carries a req_cnf query parameter, a nested client id, or a Google credential.
     */
    private final static String MINIMUM_BROKER_PROTOCOL_VERSION_FOR_SSO_COOKIE = "7.0";
    private final static String MINIMUM_BROKER_PROTOCOL_VERSION_FOR_REQ_CNF ="11.0";
    private final static String MINIMUM_BROKER_PROTOCOL_VERSION_FOR_NESTED_APP_AUTH = "15.0";
    private final static String MINIMUM_BROKER_PROTOCOL_VERSION_FOR_SWAG = "17.0";

    /**
     * Used for the package name, app version and platform components in every built parameter set,
     * and for PoP components in getAuthenticationScheme.
     */
    private final Context mContext;
    /**
     * Default required broker protocol version, used whenever no feature-specific version
     * overrides it.
     */
    private final String mMinBrokerProtocolVersion;

    BrokerRequestConverter(@NonNull final Context context,
                           @NonNull final String minBrokerProtocolVersion) {
        mContext = context;
        mMinBrokerProtocolVersion = minBrokerProtocolVersion;
    }

    AndroidInteractiveTokenCommandParameters interactiveParametersFromAuthParameters(@NonNull final AuthParametersInternal authParameters,
                                                                                    @NonNull final Activity activity,
                                                                                    @NonNull final TelemetryInternal telemetry,
                                                                                    @Nullable final SignInWithGoogleCredential googleCredential) {
        // The overrides are plain assignments in sequence, so the last matching check wins. If a
        // request has both req_cnf and a nested client id, the version ends as "15.0". A Google
        // credential always ends at "17.0", whatever else is set.
        String brokerMinVersion = mMinBrokerProtocolVersion;

        if(isReqCnfRequest(authParameters.getAdditionalQueryParametersForAuthorization())) {
            brokerMinVersion = MINIMUM_BROKER_PROTOCOL_VERSION_FOR_REQ_CNF;
        }

        if (!authParameters.getNestedClientId().isEmpty()) {
            brokerMinVersion = MINIMUM_BROKER_PROTOCOL_VERSION_FOR_NESTED_APP_AUTH;
        }

        if (null != googleCredential) {
            brokerMinVersion = MINIMUM_BROKER_PROTOCOL_VERSION_FOR_SWAG;
        }

        // The transfer token comes from the "slk" query parameter. Its presence is only recorded
        // as an execution-flow marker in telemetry; the token itself is passed on through
        // accountTransferToken below.
        final String transferToken = getTransferToken(authParameters);
        if (null != transferToken) {
            telemetry.appendExecutionFlow(506791820);
        }

        // Realms "common" and "organizations" are compared case-insensitively; a null realm counts
        // as neither.
        final String realm = authParameters.getAuthority().getRealm();
            final boolean isCommonOrOrganizationsRealm = realm != null &&
                    (realm.equalsIgnoreCase("common") ||
                     realm.equalsIgnoreCase("organizations"));
        // The broker account picker is suppressed only when request option 220 is inactive and
        // either the realm is common/organizations or a non-empty username is given. For example,
        // realm "Organizations" with no username and option 220 off gives true. With option 220
        // active it is false whatever the realm or username.
        final boolean suppressUserInteractivePrompts = !authParameters.isRequestOptionActive(220)
                        && (isCommonOrOrganizationsRealm
                            || (authParameters.getUsername() != null
                            && !authParameters.getUsername().isEmpty()));

        // Any non-null claims string forces a refresh. The prompt is LOGIN only when isPromptLogin
        // is set, else UNSET. Extra query parameters go through getExtraQP, so req_cnf and
        // IgnoreSignOut never reach the authorization request. Empty nested client id or redirect
        // URI strings become null, so the broker sees them as absent.
        return AndroidInteractiveTokenCommandParameters.builder()
                .platformComponents(AndroidPlatformComponentsFactory.createFromActivity(
                        activity,
                        null)
                )
                .requiredBrokerProtocolVersion(brokerMinVersion)
                .applicationName(mContext.getPackageName())
                .applicationVersion(AndroidSystemUtils.getApplicationVersion(mContext))
                .clientId(authParameters.getClientId())
                .redirectUri(authParameters.getRedirectUri())
                .sdkType(SdkType.MSAL_CPP)
                .sdkVersion(telemetry.getMsalVersion())
                .authority(Authority.getAuthorityFromAuthorityUrl(authParameters.getAuthority().getAuthorityUri().toString()))
                .claimsRequestJson(authParameters.getClaims())
                .forceRefresh(authParameters.getClaims() != null)
                .scopes(authParameters.getRequestedScopes())
                .extraQueryStringParameters(getExtraQP(authParameters.getAdditionalQueryParametersForAuthorization()))
                .loginHint(authParameters.getUsername())
                .authenticationScheme(getAuthenticationScheme(authParameters, mContext))
                .prompt(authParameters.isPromptLogin() ?
                        OpenIdConnectPromptParameter.LOGIN : OpenIdConnectPromptParameter.UNSET)
                .suppressBrokerAccountPicker(suppressUserInteractivePrompts)
                .correlationId(authParameters.getCorrelationId().toString())
                .childClientId(authParameters.getNestedClientId().isEmpty() ? null : authParameters.getNestedClientId())
                .childRedirectUri(!authParameters.getNestedRedirectUri().isEmpty() ? authParameters.getNestedRedirectUri() : null)
                .accountTransferToken(transferToken)
                .activity(activity)
                .signInWithGoogleCredential(googleCredential)
                .build();
    }

    /**
     * Silent counterpart of the interactive builder. It applies the same req_cnf and nested-app
     * version overrides but has no Google credential case. It converts the account through
     * StorageAdapter and sets no extra query parameters, login hint, prompt or transfer token.
     */
    SilentTokenCommandParameters silentParametersFromAuthParameters(@NonNull final AuthParametersInternal authParameters,
                                                                    @NonNull final TelemetryInternal telemetry) {
        String brokerMinVersionOverride = mMinBrokerProtocolVersion;

        if(isReqCnfRequest(authParameters.getAdditionalQueryParametersForAuthorization())) {
            brokerMinVersionOverride = MINIMUM_BROKER_PROTOCOL_VERSION_FOR_REQ_CNF;
        }

        if (!authParameters.getNestedClientId().isEmpty()) {
            brokerMinVersionOverride = MINIMUM_BROKER_PROTOCOL_VERSION_FOR_NESTED_APP_AUTH;
        }

        return SilentTokenCommandParameters.builder()
                .platformComponents(AndroidPlatformComponentsFactory.createFromContext(mContext))
                .requiredBrokerProtocolVersion(brokerMinVersionOverride)
                .applicationName(mContext.getPackageName())
                .applicationVersion(AndroidSystemUtils.getApplicationVersion(mContext))
                .clientId(authParameters.getClientId())
                .redirectUri(authParameters.getRedirectUri())
                .sdkType(SdkType.MSAL_CPP)
                .sdkVersion(telemetry.getMsalVersion())
                .authority(Authority.getAuthorityFromAuthorityUrl(authParameters.getAuthority().getAuthorityUri().toString()))
                .account(new StorageAdapter().accountRecordFromAccountInternal(authParameters.getAccount()))
                .authenticationScheme(getAuthenticationScheme(authParameters, mContext))
                .claimsRequestJson(authParameters.getClaims())
                .forceRefresh(authParameters.getClaims() != null)
                .scopes(authParameters.getRequestedScopes())
                .correlationId(authParameters.getCorrelationId().toString())
                .childClientId(authParameters.getNestedClientId().isEmpty() ? null : authParameters.getNestedClientId())
                .childRedirectUri(!authParameters.getNestedRedirectUri().isEmpty() ? authParameters.getNestedRedirectUri() : null)
                .build();
    }

    /**
     * Ignores the configured minimum and always requires the SSO cookie version. Account
     * identifiers and the username come from the separate AccountInternal rather than from
     * authParameters, and the correlation id is the one passed in, not the one in authParameters.
     */
    AcquirePrtSsoTokenCommandParameters ssoParametersFromAuthParameter(@NonNull final AuthParametersInternal authParameters,
                                                                       @NonNull final UUID correlationId,
                                                                       @NonNull final TelemetryInternal telemetry,
                                                                       @NonNull final AccountInternal account,
                                                                       @NonNull final String ssoUrl) {

        return AcquirePrtSsoTokenCommandParameters.builder()
                .requestAuthority(authParameters.getAuthority().getAuthorityUri().toString())
                .platformComponents(AndroidPlatformComponentsFactory.createFromContext(mContext))
                .requiredBrokerProtocolVersion(MINIMUM_BROKER_PROTOCOL_VERSION_FOR_SSO_COOKIE)
                .applicationName(mContext.getPackageName())
                .applicationVersion(AndroidSystemUtils.getApplicationVersion(mContext))
                .sdkType(SdkType.MSAL_CPP)
                .sdkVersion(telemetry.getMsalVersion())
                .ssoUrl(ssoUrl)
                .homeAccountId(account.getHomeAccountId())
                .localAccountId(account.getLocalAccountId())
                .accountName(account.getUsername())
                .correlationId(correlationId.toString())
                .clientId(authParameters.getClientId())
                .build();
    }

    /**
     * Minimal parameter set: client id, redirect URI, correlation id and the configured minimum
     * version, with no app name, SDK type or account.
     */
    CommandParameters getGetAllAccountsCommandParams(@NonNull final UUID correlationId,
                                                     @NonNull final String clientId,
                                                     @NonNull final String redirectUriOverride) {
        return CommandParameters.builder()
                .clientId(clientId)
                .platformComponents(AndroidPlatformComponentsFactory.createFromContext(mContext))
                .requiredBrokerProtocolVersion(mMinBrokerProtocolVersion)
                .redirectUri(redirectUriOverride)
                .correlationId(correlationId.toString())
                .build();
    }

    /**
     * Same fields as getGetAllAccountsCommandParams, plus the shared-device flag set to true.
     */
    CommandParameters getGetCurrentAccountCommandParams(@NonNull final UUID correlationId,
                                                        @NonNull final String clientId,
                                                        @NonNull final String redirectUriOverride) {
        return CommandParameters.builder()
                .clientId(clientId)
                .platformComponents(AndroidPlatformComponentsFactory.createFromContext(mContext))
                .requiredBrokerProtocolVersion(mMinBrokerProtocolVersion)
                .redirectUri(redirectUriOverride)
                .isSharedDevice(true)
                .correlationId(correlationId.toString())
                .build();
    }

    /**
     * Always marks the device as shared and passes a new empty browser safe list. No correlation
     * id is set here, unlike the account lookup builders.
     */
    RemoveAccountCommandParameters getRemoveCurrentAccountCommandParameters(@NonNull final AccountRecord account,
                                                                            @NonNull final String clientId,
                                                                            @NonNull final String redirectUri,
                                                                            @NonNull final TelemetryInternal telemetry) {
        return RemoveAccountCommandParameters.builder()
                .platformComponents(AndroidPlatformComponentsFactory.createFromContext(mContext))
                .applicationName(mContext.getPackageName())
                .applicationVersion(AndroidSystemUtils.getApplicationVersion(mContext))
                .clientId(clientId)
                .isSharedDevice(true)
                .redirectUri(redirectUri)
                .requiredBrokerProtocolVersion(mMinBrokerProtocolVersion)
                .sdkType(SdkType.MSAL_CPP)
                .sdkVersion(telemetry.getMsalVersion())
                .account(account)
                .browserSafeList(new ArrayList<>())
                .build();
    }

    /**
     * Carries only platform components, the configured minimum version and the correlation id.
     */
    CommandParameters getGetDeviceModeCommandParams(@NonNull final UUID correlationId) {
        return CommandParameters.builder()
                .platformComponents(AndroidPlatformComponentsFactory.createFromContext(mContext))
                .requiredBrokerProtocolVersion(mMinBrokerProtocolVersion)
                .correlationId(correlationId.toString())
                .build();
    }

    /**
     * The PoP scheme is supplied ready-made by the caller instead of being derived through
     * getAuthenticationScheme.
     */
    GenerateShrCommandParameters getGenerateShrCommandParams(@NonNull final String clientId,
                                                             @NonNull final String homeAccountId,
                                                             @NonNull final PopAuthenticationSchemeInternal popParameters) {
        return GenerateShrCommandParameters.builder()
                .platformComponents(AndroidPlatformComponentsFactory.createFromContext(mContext))
                .applicationName(mContext.getPackageName())
                .applicationVersion(AndroidSystemUtils.getApplicationVersion(mContext))
                .requiredBrokerProtocolVersion(mMinBrokerProtocolVersion)
                .clientId(clientId)
                .homeAccountId(homeAccountId)
                .popParameters(popParameters)
                .build();
    }

    /**
     * Chooses the scheme in a fixed order. A req_cnf query parameter wins over PoP params. With no
     * PoP params the result is bearer. Otherwise an HTTPS PoP scheme is built, falling back to
     * bearer if creation fails.
     */
    private AbstractAuthenticationScheme getAuthenticationScheme(@NonNull final AuthParametersInternal authParameters,
                                                                 @NonNull final Context context) {
        final PopParams popParams = authParameters.getPopParams();

        //It's req_cnf based pop request
        HashMap<String, String> additionalQueryParams = authParameters.getAdditionalQueryParametersForAuthorization();
        // The req_cnf value must be JSON with a string "kid". Only that key id is kept, and this
        // branch catches nothing, so a malformed value throws from the JSON parser.
        if (isReqCnfRequest(additionalQueryParams)) {
            String req_cnf = additionalQueryParams.get("req_cnf");
            final String kId = JsonParser.parseString(req_cnf).getAsJsonObject().get("kid").getAsString();
            return new PopAuthenticationSchemeWithClientKeyInternal(kId);
        }
        if (popParams == null) {
            return new BearerAuthenticationSchemeInternal();
        } else {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority(popParams.getUriHost())
                    .path(popParams.getUriPath());
            final Uri url = builder.build();

            // Supplies the clock skew manager and device PoP manager that the PoP scheme uses, and
            // is also passed to the factory.
            final IPlatformComponents components = AndroidPlatformComponentsFactory.createFromContext(mContext);

            try {
                return AuthenticationSchemeFactory.createScheme(
                        components,
                        new PopAuthenticationSchemeInternal(
                                components.getClockSkewManager(),
                                components.getDefaultDevicePopManager(),
                                popParams.getHttpMethod(),
                                new URL(url.toString()),
                                popParams.getNonce(),
                                null
                        )
                );
            } catch (final ClientException | MalformedURLException ex) {
                // Both a ClientException from scheme creation and a URL that java.net.URL rejects
                // silently downgrade the request to a bearer token.
                return new BearerAuthenticationSchemeInternal();
            }
        }
    }

    /**
     * Builds a fresh list on every call, so a null or empty map yields an empty list. The
     * IgnoreSignOut and req_cnf keys are dropped case-insensitively, and every other key,
     * including "slk", is passed through. Order follows HashMap iteration, which is not defined.
     */
    private List<Map.Entry<String, String>> getExtraQP(@Nullable final HashMap<String, String> extraParams) {
        final List<Map.Entry<String, String>> extraQP = new ArrayList<>();
        if (null != extraParams && !extraParams.isEmpty()) {
            for (final Map.Entry<String, String> entry : extraParams.entrySet()) {
                if (!entry.getKey().equalsIgnoreCase("IgnoreSignOut")
                        && !entry.getKey().equalsIgnoreCase("req_cnf")) {
                    extraQP.add(entry);
                }
            }
        }

        return extraQP;
    }

    /**
     * The key match here is exact and case-sensitive, unlike the filter in getExtraQP. A key
     * spelled "REQ_CNF" is therefore not treated as a req_cnf request, yet it is still removed
     * from the extra query parameters.
     */
    private boolean isReqCnfRequest(HashMap<String, String> additionalQueryParams) {
        return null != additionalQueryParams && additionalQueryParams.containsKey("req_cnf");
    }

    /**
     * Returns null when the map is null or has no "slk" key. It also returns null when "slk" maps
     * to null, so callers cannot tell these cases apart.
     */
    private @Nullable String getTransferToken(@NonNull final AuthParametersInternal authParameters) {
        final HashMap<String, String> additionalQueryParametersForAuthorization =
                authParameters.getAdditionalQueryParametersForAuthorization();
        if(additionalQueryParametersForAuthorization == null){
           return null;
        }else if(additionalQueryParametersForAuthorization.containsKey("slk")) {
            return additionalQueryParametersForAuthorization.get("slk");
        } else {
            return null;
        }
    }
}
