/*
 * Connects the SDK's internal credential, account and app-metadata types to the Android common
 * cache, converting in both directions through one shared StorageAdapter. Writes turn
 * CredentialInternal and AccountInternal objects into common records and save them in an
 * MsalCppOAuth2TokenCache. Reads filter a snapshot of the stored credentials once per requested
 * credential type and map each match back through ADAPTER_MAP. The constructor builds every cache
 * from the given Context: the token cache, an app-metadata cache keyed with a fixed uid of -1, and
 * caches for authority validation data and app-metadata additional fields. Most storage methods
 * catch exceptions and return an ErrorInternal or an error response instead of throwing;
 * readAllAdalAccounts is the exception and always throws.
 */
package com.microsoft.identity.internal.storage;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import androidx.arch.core.util.Function;

import com.microsoft.identity.common.components.AndroidPlatformComponentsFactory;
import com.microsoft.identity.common.crypto.AndroidAuthSdkStorageEncryptionManager;
import com.microsoft.identity.common.crypto.AndroidWrappedKeyLoader;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;
import com.microsoft.identity.common.java.cache.AccountDeletionRecord;
import com.microsoft.identity.common.java.cache.BrokerApplicationMetadata;
import com.microsoft.identity.common.java.cache.IAccountCredentialCache;
import com.microsoft.identity.common.java.cache.IBrokerApplicationMetadataCache;
import com.microsoft.identity.common.java.cache.MsalCppOAuth2TokenCache;
import com.microsoft.identity.common.java.cache.NameValueStorageBrokerApplicationMetadataCache;
import com.microsoft.identity.common.java.dto.AccessTokenRecord;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.dto.Credential;
import com.microsoft.identity.common.java.dto.CredentialType;
import com.microsoft.identity.common.java.dto.IdTokenRecord;
import com.microsoft.identity.common.java.dto.PrimaryRefreshTokenRecord;
import com.microsoft.identity.common.java.dto.RefreshTokenRecord;
import com.microsoft.identity.common.java.exception.BaseException;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;
import com.microsoft.identity.common.logging.Logger;
import com.microsoft.identity.internal.AccountInternal;
import com.microsoft.identity.internal.AppMetadata;
import com.microsoft.identity.internal.CredentialInternal;
import com.microsoft.identity.internal.CredentialTypeInternal;
import com.microsoft.identity.internal.EnvironmentInfo;
import com.microsoft.identity.internal.EnvironmentInfoFactory;
import com.microsoft.identity.internal.ErrorInternal;
import com.microsoft.identity.internal.ReadAccountResponse;
import com.microsoft.identity.internal.ReadAccountsResponse;
import com.microsoft.identity.internal.ReadCredentialsResponse;
import com.microsoft.identity.internal.StatusInternal;
import com.microsoft.identity.internal.TelemetryInternal;
import com.microsoft.identity.internal.utils.DiagnosticContextGuard;
import com.microsoft.identity.internal.utils.ExceptionUtils;
import com.microsoft.identity.internal.utils.TelemetryInternalUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Point of entry for authentication SDK to read and write cache entries.
 */
public class StorageManager extends com.microsoft.identity.internal.StorageManager {
    /**
     * Prefix for every log tag in this class; methods append a ":methodName" suffix to it.
     */
    private static final String TAG = StorageManager.class.getName();
    /**
     * Shared by the static converter functions in ADAPTER_MAP and by the instance methods. It is
     * declared before the static block, so it is initialized before those functions can run.
     */
    private static final StorageAdapter STORAGE_ADAPTER = new StorageAdapter();
    /**
     * Bundle key that readTrustedAuthority looks up in the app's managed restrictions; its value
     * is read as a string ArrayList.
     */
    private static final String APP_RESTRICTIONS_KEY = "setAuthorityValidationPreferences";
    /**
     * Key checked in an account's additional fields after the account is saved in writeAccount;
     * when it is present, the credential shared-preferences file is flushed.
     */
    private static final String FORCE_PROMPT_KEY = "fpcid";
    /**
     * Maps each loadable common CredentialType to a converter that produces a CredentialInternal.
     * It is filled once by the static block and only read afterwards. A type with no entry goes
     * through the logging fallback in adaptCredential and yields null. It must stay declared above
     * the static block, because static initializers run in textual order and the block writes into
     * this map.
     */
    private static final EnumMap<CredentialType, Function<Credential, CredentialInternal>> ADAPTER_MAP = new EnumMap<>(CredentialType.class);

    private final Context mContext;
    /**
     * Holds the accounts and credentials; every credential read, write and delete goes through its
     * account credential cache.
     */
    private final MsalCppOAuth2TokenCache<?,?,?,?,?> mMsalCppOAuth2TokenCache;
    /**
     * App metadata store. Entries are read and written with mDummyUid, so every entry written by
     * this class shares the same uid.
     */
    private final IBrokerApplicationMetadataCache mBrokerApplicationMetadataCache;
    /**
     * Stores authority-validation JSON strings keyed by host, used by the three
     * AuthorityValidationEnvironment methods.
     */
    private final AuthorityValidationCache mAuthorityValidationCloudInfoCache;
    /**
     * Stores the additional-fields JSON of app metadata separately from the metadata cache, keyed
     * by environment and client id.
     */
    private final AppMetadataAdditionalFieldsCache mAppMetadataAdditionalFieldsCache;
    /**
     * Uid written for every app metadata entry; always -1.
     */
    private final int mDummyUid = -1;

    static {
        // Fills ADAPTER_MAP once, when the class is initialized, before any instance can call
        // adaptCredential.
        initializeCredentialAdapterMap();
    }

    /**
     * Constructor for StorageManager.
     */
    public StorageManager(final Context context) {
        // Kept for later use: writeAccount needs it to open the shared-preferences file, and
        // readTrustedAuthority needs it for the restrictions service.
        mContext = context;

        // A single components instance backs both the token cache and the app metadata cache, so
        // both use the same platform storage.
        final IPlatformComponents components = AndroidPlatformComponentsFactory.createFromContext(context);
        mMsalCppOAuth2TokenCache = MsalCppOAuth2TokenCache.create(components, true);

        mBrokerApplicationMetadataCache = new NameValueStorageBrokerApplicationMetadataCache(
                components
        );

        mAuthorityValidationCloudInfoCache = new AuthorityValidationCache(context);
        mAppMetadataAdditionalFieldsCache = new AppMetadataAdditionalFieldsCache(context);
    }

    /**
     * Sets a static flag on AndroidWrappedKeyLoader, so it affects the whole process and not just
     * this instance. Nothing here sets it back to false.
     */
    public void updateFlights() {
        AndroidWrappedKeyLoader.sSkipKeyInvalidationCheck = true;
    }

    /**
     * For each access token in the input, finds stored access tokens with the same home account,
     * environment, client id and realm, and removes the ones whose records report expiry. Inputs
     * of any other credential type are ignored. The type filter is fixed to
     * CredentialType.AccessToken, so tokens stored under AccessToken_With_AuthScheme are not
     * matched here.
     */
    private void DeleteExpiredAccessTokens(
            ArrayList<CredentialInternal> credentialInternals) {
        IAccountCredentialCache accountCache = mMsalCppOAuth2TokenCache.getAccountCredentialCache();
        for (CredentialInternal credentialInternal :
                credentialInternals) {
            if (credentialInternal.getCredentialType() == CredentialTypeInternal.OAUTH2_ACCESS_TOKEN) {

                final String homeAccountId = credentialInternal.getHomeAccountId();
                final String environment = credentialInternal.getEnvironment();
                final String realm = credentialInternal.getRealm();
                final String clientId = credentialInternal.getClientId();

                // Reloaded for each input token, so credentials removed in an earlier pass are not
                // matched again. The cost is one full read of the store per input access token.
                List<Credential> allCredentials = accountCache.getCredentials();

                List<Credential> atsWithMatchingFilter = accountCache.getCredentialsFilteredBy(
                        homeAccountId,
                        environment,
                        CredentialType.AccessToken,
                        clientId,
                        null,
                        null,
                        realm,
                        null,
                        null,
                        null,
                        allCredentials
                );

                for (Credential credential : atsWithMatchingFilter) {
                    // The instanceof check keeps the cast from failing on a record of another
                    // class, and only records whose isExpired returns true are removed.
                    if (credential instanceof AccessTokenRecord && ((AccessTokenRecord)credential).isExpired()) {
                        accountCache.removeCredential(credential);
                    }
                }
            }
        }
    }

    /**
     * Registers one converter per loadable credential type. Each converter casts the record to the
     * class its type implies, so a record whose type string disagrees with its class throws
     * ClassCastException. In readCredentials that exception is caught and becomes an error
     * response.
     */
    private static void initializeCredentialAdapterMap() {

        final Function<Credential, CredentialInternal> accessTokenAdapter =
                new Function<Credential, CredentialInternal>() {
                    @Override
                    public CredentialInternal apply(Credential input) {
                        return STORAGE_ADAPTER.credentialInternalFromAccessToken(
                                (AccessTokenRecord) input
                        );
                    }
                };

        // AccessToken and AccessToken_With_AuthScheme share one converter, because both are stored
        // as AccessTokenRecord.
        ADAPTER_MAP.put(
                CredentialType.AccessToken,
                accessTokenAdapter
        );

        ADAPTER_MAP.put(
                CredentialType.AccessToken_With_AuthScheme,
                accessTokenAdapter
        );

        // Refresh tokens, including family refresh tokens found by the fallback in
        // readCredentials, are converted as RefreshTokenRecord.
        ADAPTER_MAP.put(
                CredentialType.RefreshToken,
                new Function<Credential, CredentialInternal>() {
                    @Override
                    public CredentialInternal apply(Credential input) {
                        return STORAGE_ADAPTER.credentialInternalFromRefreshToken(
                                (RefreshTokenRecord) input
                        );
                    }
                }
        );

        // Primary refresh tokens use their own record class and converter.
        ADAPTER_MAP.put(
                CredentialType.PrimaryRefreshToken,
                new Function<Credential, CredentialInternal>() {
                    @Override
                    public CredentialInternal apply(Credential input) {
                        return STORAGE_ADAPTER.credentialInternalFromPrimaryRefreshToken(
                                (PrimaryRefreshTokenRecord) input
                        );
                    }
                }
        );

        // ID tokens are converted from IdTokenRecord.
        ADAPTER_MAP.put(
                CredentialType.IdToken,
                new Function<Credential, CredentialInternal>() {
                    @Override
                    public CredentialInternal apply(Credential input) {
                        return STORAGE_ADAPTER.credentialInternalFromIdToken(
                                (IdTokenRecord) input
                        );
                    }
                }
        );
    }

    /**
     * Chooses the client id filter for one credential type on reads. For example, with
     * clientIdToUse "B" and accountClientId "A": PrimaryRefreshToken gets null, IdToken and both
     * access-token types get "A", and RefreshToken gets "B". With an empty accountClientId, every
     * type except PrimaryRefreshToken gets "B". accountClientId must be non-null, because isEmpty
     * is called on it.
     */
    private static String computeClientIdForRead(
            final String clientIdToUse,
            final String accountClientId,
            final CredentialType credentialType) {
        // Client Id is not used for PRTs
        if (credentialType == CredentialType.PrimaryRefreshToken) {
            return null;
        }

        // Load id tokens and access tokens from the accounts that the caller provided
        if (!accountClientId.isEmpty() && (
                credentialType == CredentialType.IdToken ||
                        credentialType == CredentialType.AccessToken ||
                        credentialType == CredentialType.AccessToken_With_AuthScheme
        )) {
            return accountClientId;
        }

        return clientIdToUse;
    }

    /**
     * Chooses the client id filter for one credential type on deletes. For example, with
     * clientIdToUse "B", accountClientId "A" and familyId "1": RefreshToken gets null, IdToken and
     * both access-token types get "A". With familyId empty, RefreshToken gets "B". Unlike the read
     * rule, PrimaryRefreshToken is not special-cased here, so it gets "B". familyId and
     * accountClientId must be non-null.
     */
    private static String computeClientIdForDelete(
            final String clientIdToUse,
            final String accountClientId,
            final String familyId,
            final CredentialType credentialType) {
        // Refresh tokens of a family are matched without a client id
        if (credentialType == CredentialType.RefreshToken && !familyId.isEmpty()) {
            return null;
        }

        // Delete id tokens and access tokens from the accounts that the caller provided
        if (!accountClientId.isEmpty() && (
                credentialType == CredentialType.IdToken ||
                        credentialType == CredentialType.AccessToken ||
                        credentialType == CredentialType.AccessToken_With_AuthScheme
        )) {
            return accountClientId;
        }

        return clientIdToUse;
    }

    @Override
    public ReadCredentialsResponse readCredentials(
            final String correlationId,
            final String homeAccountId,
            final String environment,
            final String realm,
            final String clientId,
            final String accountClientId,
            final String familyId,
            final String scope,
            final String claimsRequest,
            final HashSet<CredentialTypeInternal> credentialTypes,
            final TelemetryInternal telemetry
    ) {
        final String METHOD_TAG = TAG + ":readCredentials";

        // The guard is opened with the correlation id and closed by try-with-resources on every
        // return and exception path.
        try (final DiagnosticContextGuard guard = new DiagnosticContextGuard(correlationId)) {
            guard.initialize();

            final IAccountCredentialCache accountCache =
                    mMsalCppOAuth2TokenCache.getAccountCredentialCache();

            // Types that cannot be mapped are dropped with a warning. If none remain, the loop
            // below does not run and an empty success is returned.
            final Set<CredentialType> credentialTypesToLoad =
                    adaptCredentialTypes(
                            correlationId,
                            credentialTypes
                    );

            final ArrayList<CredentialInternal> results = new ArrayList<>();

            // Loaded once and shared by every per-type query and by the family fallback, so all of
            // them see the same snapshot of the store.
            List<Credential> allCredentials = accountCache.getCredentials();

            for (CredentialType credentialType : credentialTypesToLoad) {
                // Gives "PoP" for AccessToken_With_AuthScheme, "Bearer" for AccessToken, and null
                // for the other types.
                final String authenticationScheme = getAuthSchemeForCredentialType(credentialType);

                // For refresh and primary refresh tokens, both realm and scope are passed as null
                // instead of the caller's values.
                final boolean isTargetNullAsTheNormalizedFormOfTarget_DoNotSetToNull =
                        credentialType == CredentialType.RefreshToken ||
                                credentialType == CredentialType.PrimaryRefreshToken;

                List<Credential> credentialsForType = accountCache.getCredentialsFilteredBy(
                        homeAccountId,
                        environment,
                        credentialType,
                        computeClientIdForRead(clientId, accountClientId, credentialType),
                        null,
                        null,
                        isTargetNullAsTheNormalizedFormOfTarget_DoNotSetToNull ? null : realm,
                        isTargetNullAsTheNormalizedFormOfTarget_DoNotSetToNull ? null : scope,
                        authenticationScheme,
                        claimsRequest,
                        true,
                        allCredentials
                );

                // Family fallback. It runs only when no refresh token matched under the computed
                // client id and familyId is non-empty. The second query drops the client id, realm
                // and scope, and each result is kept only if its family id equals familyId.
                // Example: the caller's client "B" has no refresh token, familyId is "1", and the
                // store holds a refresh token for client "C" with family id "1"; that token is
                // added to the results for "B".
                if (credentialType == CredentialType.RefreshToken &&
                        credentialsForType.isEmpty() && !familyId.isEmpty()) {
                    // check for any matching frt
                    final List<Credential> frts = accountCache.getCredentialsFilteredBy(
                            homeAccountId,
                            environment,
                            credentialType,
                            null,
                            null,
                            null,
                            null,
                            null,
                            authenticationScheme,
                            claimsRequest,
                            true,
                            allCredentials
                    );

                    for (Credential credential : frts) {
                        if (credential instanceof RefreshTokenRecord
                                && familyId.equals(((RefreshTokenRecord) credential).getFamilyId())) {
                            Logger.info(
                                    METHOD_TAG,
                                    correlationId,
                                    "Found FRT"
                            );
                            credentialsForType.add(credential);
                        }
                    }
                }

                // Converts each match. A null result, from an unknown type string or a type with
                // no converter, is skipped instead of failing the whole read.
                for (final Credential credential : credentialsForType) {
                    final CredentialInternal adapted = adaptCredential(
                            correlationId,
                            credential
                    );

                    if (adapted != null) {
                        results.add(adapted);
                    }
                }
            }

            return ReadCredentialsResponse.createSuccess(results);
        } catch (final Exception e) {
            Logger.warn(
                    METHOD_TAG,
                    correlationId,
                    "Exception thrown while reading credentials"
            );

            // Any failure during the read, including a failed cast inside a converter, returns an
            // error response and no partial results.
            return ReadCredentialsResponse.createError(
                    ExceptionUtils.createErrorFromException(
                            559710664,
                            StatusInternal.UNEXPECTED,
                            e,
                            "Exception thrown while reading credentials"
                    )
            );
        }
    }

    /**
     * Maps the two access-token types to the scheme strings stored with the tokens; every other
     * type returns null.
     */
    private String getAuthSchemeForCredentialType(CredentialType credentialType) {
        String authenticationScheme;

        switch (credentialType) {
            case AccessToken_With_AuthScheme:
                authenticationScheme = "PoP";
                break;
            case AccessToken:
                authenticationScheme = "Bearer";
                break;
            default:
                authenticationScheme = null;
                break;
        }

        return authenticationScheme;
    }

    /**
     * Parses the record's stored type string. A string that CredentialType does not recognize
     * gives null right away. A recognized type with no entry in ADAPTER_MAP goes to a fallback
     * that logs the raw type and also returns null.
     */
    private CredentialInternal adaptCredential(
            final String correlationId,
            final Credential credential) {
        final CredentialType credentialType = CredentialType.fromString(
                credential.getCredentialType()
        );

        if (credentialType == null) {
            return null;
        }

        Function<Credential, CredentialInternal> adapter = ADAPTER_MAP.get(credentialType);

        if (adapter == null) {
            adapter = new Function<Credential, CredentialInternal>() {
                @Override
                public CredentialInternal apply(Credential input) {
                    Logger.warn(TAG,
                            correlationId,
                            "Unrecognized credential type: " +
                                    input.getCredentialType());
                    return null;
                }
            };
        }

        return adapter.apply(
                credential
        );
    }

    /**
     * Translates the internal credential types into the common enum. Duplicates collapse because
     * the result is a set. Any value not handled by the switch is logged and left out instead of
     * causing a failure.
     */
    private Set<CredentialType> adaptCredentialTypes(
            final String correlationId,
            final HashSet<CredentialTypeInternal> credentialTypes) {

        final Set<CredentialType> credentialTypesToLoad = new HashSet<>();

        for (final CredentialTypeInternal credentialTypeInternal : credentialTypes) {
            switch (credentialTypeInternal) {
                case OAUTH2_PRIMARY_REFRESH_TOKEN:
                    credentialTypesToLoad.add(CredentialType.PrimaryRefreshToken);
                    break;
                case OIDC_ID_TOKEN:
                    credentialTypesToLoad.add(CredentialType.IdToken);
                    break;
                case OAUTH2_REFRESH_TOKEN:
                    credentialTypesToLoad.add(CredentialType.RefreshToken);
                    break;
                case OAUTH2_ACCESS_TOKEN:
                    credentialTypesToLoad.add(CredentialType.AccessToken);
                    break;
                case OAUTH2_POP_ACCESS_TOKEN:
                    credentialTypesToLoad.add(CredentialType.AccessToken_With_AuthScheme);
                    break;
                default:
                    final String errorMessage =
                            "Unrecognized input credential type, " +
                                    "or cannot be loaded from this data store: " +
                                    credentialTypeInternal;
                    Logger.warn(
                            TAG,
                            correlationId,
                            errorMessage
                    );
            }
        }

        return credentialTypesToLoad;
    }

    @Override
    public ErrorInternal writeCredentials(
            final String correlationId,
            final ArrayList<CredentialInternal> credentialInternals,
            final boolean deleteExpired,
            final TelemetryInternal telemetry
    ) {
        final String METHOD_TAG = TAG + ":writeCredentials";

        try (final DiagnosticContextGuard guard = new DiagnosticContextGuard(correlationId)) {
            guard.initialize();

            // A null or empty list is rejected before anything is written, and the method returns
            // an error instead of treating it as a no-op.
            if (credentialInternals == null || credentialInternals.isEmpty()) {
                Logger.warn(METHOD_TAG, correlationId, "Input credentials is null or empty");
                return ErrorInternal.create(
                        590874077,
                        StatusInternal.UNEXPECTED,
                        0L,
                        "Input credentials is null or empty"
                );
            }

            try {
                // Every input is converted before the save call, so a conversion that throws
                // leaves the cache unchanged and returns the outer error.
                final List<Credential> commonCredentials = new ArrayList<>();

                for (final CredentialInternal credentialInternal : credentialInternals) {
                    commonCredentials.add(
                            STORAGE_ADAPTER.credentialFromCredentialInternal(
                                    credentialInternal
                            )
                    );
                }

                mMsalCppOAuth2TokenCache.saveCredentials(
                        true,
                        commonCredentials.toArray(new Credential[]{})
                );

                // Expired-token cleanup has its own try block. If it fails, the failure is logged
                // and recorded in telemetry, but the write still counts as successful and the
                // method returns null.
                if (deleteExpired) {
                    try {
                        // Records the total number of stored credentials in telemetry before
                        // cleanup starts.
                        TelemetryInternalUtils.AddTelemetryExecutionFlowWithStatus(
                                507328398,
                                mMsalCppOAuth2TokenCache
                                        .getAccountCredentialCache()
                                        .getCredentials().size(),
                                telemetry
                        );

                        DeleteExpiredAccessTokens(credentialInternals);

                        TelemetryInternalUtils.AddTelemetryExecutionFlow(
                                507328513,
                                telemetry
                        );
                    } catch (final Exception e) {
                        Logger.warn(
                                METHOD_TAG,
                                correlationId,
                                "Exception thrown while removing expired Access Tokens"
                        );
                        TelemetryInternalUtils.AddTelemetryExecutionFlow(
                                507328512,
                                telemetry
                        );
                    }
                }
            } catch (final Exception e) {
                return ExceptionUtils.createErrorFromException(
                        590874078,
                        StatusInternal.UNEXPECTED,
                        e,
                        "Exception thrown while saving credentials"
                );
            }
        }

        // A null return means the credentials were saved.
        return null;
    }

    @Override
    public ErrorInternal deleteCredentials(
            final String correlationId,
            final String homeAccountId,
            final String environment,
            final String realm,
            final String clientId,
            final String accountClientId,
            final String familyId,
            final String scopeToDelete,
            final String claimsRequestToDelete,
            final HashSet<CredentialTypeInternal> credentialTypes,
            final TelemetryInternal telemetry
    ) {
        final String METHOD_TAG = TAG + ":deleteCredentials";

        try (final DiagnosticContextGuard guard = new DiagnosticContextGuard(correlationId)) {
            guard.initialize();
            // The same type mapping as readCredentials, so unmapped types are ignored with a
            // warning instead of failing the delete.
            final Set<CredentialType> credentialTypesToLoad =
                    adaptCredentialTypes(
                            correlationId,
                            credentialTypes
                    );

            // Matches from every type are collected first, and a record matched by more than one
            // type is queued once.
            final Set<Credential> credentialsToDelete = new HashSet<>();
            final IAccountCredentialCache accountCache =
                    mMsalCppOAuth2TokenCache.getAccountCredentialCache();

            // One snapshot serves all per-type queries. Removal happens only after all matching is
            // done, so the queries do not see a store that changes partway through.
            List<Credential> allCredentials = accountCache.getCredentials();

            for (CredentialType credentialType : credentialTypesToLoad) {
                // Only refresh tokens have realm and scope set to null here, whereas
                // readCredentials does the same for primary refresh tokens too.
                final boolean isTargetNullAsTheNormalizedFormOfTarget_DoNotSetToNull =
                        credentialType == CredentialType.RefreshToken;

                final List<Credential> credentialsForType =
                        accountCache.getCredentialsFilteredBy(
                                homeAccountId,
                                environment,
                                credentialType,
                                computeClientIdForDelete(clientId, accountClientId, familyId, credentialType),
                                null,
                                null,
                                isTargetNullAsTheNormalizedFormOfTarget_DoNotSetToNull ? null : realm,
                                isTargetNullAsTheNormalizedFormOfTarget_DoNotSetToNull ? null : scopeToDelete,
                                getAuthSchemeForCredentialType(credentialType),
                                claimsRequestToDelete,
                                allCredentials
                        );

                credentialsToDelete.addAll(credentialsForType);
            }

            // Removes each collected record. An exception partway through leaves the earlier
            // removals in place and returns an error.
            for (final Credential credential : credentialsToDelete) {
                accountCache.removeCredential(credential);
            }
        } catch (Exception e) {
            Logger.warn(
                    METHOD_TAG,
                    correlationId,
                    "Exception thrown while deleting credentials"
            );
            return ExceptionUtils.createErrorFromException(
                    559710665,
                    StatusInternal.UNEXPECTED,
                    e,
                    "Exception thrown while deleting credentials"
            );
        }

        // A null return means the delete ran without an exception, even if no record matched.
        return null;
    }

    @Override
    public ReadAccountsResponse readAllAccounts(
            final String correlationId,
            final TelemetryInternal telemetry
    ) {
        final String METHOD_TAG = TAG + ":readAllAccounts";

        try (final DiagnosticContextGuard guard = new DiagnosticContextGuard(correlationId)) {
            guard.initialize();

            final ArrayList<AccountInternal> results = new ArrayList<>();

            // Every cached account record is converted. A record the adapter turns into null is
            // logged and skipped, so one bad record does not fail the listing.
            final List<AccountRecord> cachedAccountRecords =
                    mMsalCppOAuth2TokenCache.getAllAccounts();

            for (final AccountRecord record : cachedAccountRecords) {
                AccountInternal adaptedAccountInternal =
                        STORAGE_ADAPTER.accountInternalFromAccountRecord(record);

                if (adaptedAccountInternal == null) {
                    Logger.warn(TAG + ":readAllAccounts", correlationId, "Invalid account found");
                } else {
                    results.add(adaptedAccountInternal);
                }
            }

            return ReadAccountsResponse.createSuccess(results);
        } catch (final Exception e) {
            Logger.warn(
                    METHOD_TAG,
                    correlationId,
                    "Exception thrown while reading all accounts"
            );

            return ReadAccountsResponse.createError(
                    ExceptionUtils.createErrorFromException(
                            524874114,
                            StatusInternal.UNEXPECTED,
                            e,
                            "Exception thrown while reading all accounts"
                    )
            );
        }
    }

    /**
     * Always throws; callers on Android are expected not to reach it.
     */
    @Override
    public ReadAccountsResponse readAllAdalAccounts(final String correlationId) {
        // Android platform does not have extra ADAL accounts
        throw new UnsupportedOperationException("readAllAdalAccounts should never be called in Android platform");
    }

    @Override
    public ReadAccountResponse readAccount(
            final String correlationId,
            final String homeAccountId,
            final String environment,
            final String realm,
            final TelemetryInternal telemetry
    ) {
        final String METHOD_TAG = TAG + ":readAccount";

        try (final DiagnosticContextGuard guard = new DiagnosticContextGuard(correlationId)) {
            guard.initialize();

            // Looks up a single account by home account id, environment and realm.
            AccountRecord accountRecord = mMsalCppOAuth2TokenCache.getAccount(
                    homeAccountId,
                    environment,
                    realm
            );

            // A missing account is not an error: the method returns success with a null account
            // and logs the lookup keys under the PII logger.
            if (accountRecord == null) {
                Logger.infoPII(
                        TAG + ":readAccount",
                        correlationId,
                        "No account found for passed input parameters" +
                                " environment: " + environment +
                                " homeAccountId: " + homeAccountId +
                                " realm: " + realm
                );
                return ReadAccountResponse.createSuccess(null);
            }

            AccountInternal accountInternal = STORAGE_ADAPTER
                    .accountInternalFromAccountRecord(accountRecord);

            // A record that cannot be converted is also reported as success with a null account,
            // after a warning.
            if (accountInternal == null) {
                Logger.warn(TAG + ":readAccount" , correlationId, "Invalid Account");
                return ReadAccountResponse.createSuccess(null);
            }

            return ReadAccountResponse.createSuccess(accountInternal);
        } catch (final BaseException e) {
            Logger.warn(
                    TAG + ":readAccount",
                    correlationId,
                    "BaseException thrown while getting account"
            );

            return ReadAccountResponse.createError(
                    ExceptionUtils.createErrorFromException(
                            590874080,
                            StatusInternal.UNEXPECTED,
                            e,
                            "BaseException thrown while getting account"
                    )
            );
        } catch (final Exception e) {
            Logger.warn(
                    METHOD_TAG,
                    correlationId,
                    "Exception thrown while getting account"
            );

            return ReadAccountResponse.createError(
                    ExceptionUtils.createErrorFromException(
                            521204293,
                            StatusInternal.UNEXPECTED,
                            e,
                            "Exception thrown while getting account"
                    )
            );
        }
    }

    @Override
    public ErrorInternal writeAccount(
            final String correlationId,
            final AccountInternal accountInternal,
            final TelemetryInternal telemetry
    ) {
        final String METHOD_TAG = TAG + ":writeAccount";

        try (final DiagnosticContextGuard guard = new DiagnosticContextGuard(correlationId)) {
            guard.initialize();

            // A null account is rejected with an error before any storage call.
            if (accountInternal == null) {
                Logger.warn(TAG + ":writeAccount", correlationId, "Account passed in is null");
                return ErrorInternal.create(
                        590874081,
                        StatusInternal.UNEXPECTED,
                        0L,
                        "Account passed in is null"
                );
            }

            try {
                AccountRecord commonAccount = STORAGE_ADAPTER
                        .accountRecordFromAccountInternal(accountInternal);

                // The account record is saved first; the flush below runs only after a successful
                // save.
                mMsalCppOAuth2TokenCache.saveAccountRecord(commonAccount);

                // When the account's additional fields contain FORCE_PROMPT_KEY, the credential
                // shared-preferences file is opened with an encryption manager and flushed right
                // after the save.
                if (commonAccount.getAdditionalFields().containsKey(FORCE_PROMPT_KEY)) {
                    SharedPreferencesFileManager sharedPreferencesFileManager = SharedPreferencesFileManager
                            .getSharedPreferences(
                                    mContext,
                                    "com.microsoft.identity.client.account_credential_cache",
                                    new AndroidAuthSdkStorageEncryptionManager(mContext)
                            );
                    sharedPreferencesFileManager.flushSharedPreference();
                }

                Logger.verbose(TAG + "Successfully save Account to the cache",
                        "Successfully save Account to the cache");
            } catch (final Exception e) {
                Logger.warn(
                        METHOD_TAG,
                        correlationId,
                        "Exception thrown while writing account"
                );

                return ExceptionUtils.createErrorFromException(
                        559710666,
                        StatusInternal.UNEXPECTED,
                        e,
                        "Exception thrown while writing account"
                );
            }
        }

        return null;
    }

    @Override
    public ErrorInternal writeAccountMergeStringArraysUnion(
            final String correlationId,
            final AccountInternal accountInternal,
            final TelemetryInternal telemetry
    ) {
        // Returns an error without reading or writing any storage.
        Logger.warn(TAG + ":writeAccountMergeProperties", "Not implemented");
        return ErrorInternal.create(522303713, StatusInternal.UNEXPECTED, 0L, "Not implemented");
    }

    @Override
    public ErrorInternal writeAccountStringArraysDifference(
            final String correlationId,
            final AccountInternal accountInternal,
            final TelemetryInternal telemetry
    ) {
        // Returns an error without reading or writing any storage.
        Logger.warn(TAG + ":writeAccountRemoveProperties", "Not implemented");
        return ErrorInternal.create(
                507318682,
                StatusInternal.UNEXPECTED,
                0L,
                "Not implemented"
        );
    }

    @Override
    public ErrorInternal deleteAccount(
            final String correlationId,
            final String homeAccountId,
            final String environment,
            final String realm,
            final TelemetryInternal telemetry
    ) {

        try (final DiagnosticContextGuard guard = new DiagnosticContextGuard(correlationId)) {
            guard.initialize();
            // Removes accounts that match all three keys, and the size of the returned record is
            // the number removed.
            AccountDeletionRecord delRecord =
                    mMsalCppOAuth2TokenCache.removeAccount(homeAccountId, environment, realm);
            Logger.info(
                    TAG + ":deleteAccount",
                    "Accounts deleted: " + delRecord.size()
            );

            // Finding nothing to delete only logs a warning; the method still returns null,
            // meaning success.
            if (delRecord.size() == 0) {
              Logger.warn(
                  TAG + ":deleteAccount",
                  correlationId,
                  "Account with input parameters not found to delete"
              );
            }

            return null;
        } catch (Exception e) {
            Logger.warn(TAG + ":deleteAccount", correlationId, "Exception thrown while deleting account");
            return ExceptionUtils.createErrorFromException(
                    590874082,
                    StatusInternal.UNEXPECTED,
                    e,
                    "Exception thrown while deleting account"
            );
        }
    }

    @Override
    public AppMetadata readAppMetadata(
            final String environment,
            final String clientId,
            final TelemetryInternal telemetry
    ) {
        try {
            // Looked up with mDummyUid, the same uid that writeAppMetadata stores, so entries
            // written by this class can be found again.
            final BrokerApplicationMetadata brokerMetadata = mBrokerApplicationMetadataCache.getMetadata(
                    clientId,
                    environment,
                    mDummyUid
            );

            // The additional fields come from a separate cache and default to an empty string when
            // none were stored.
            if (brokerMetadata != null) {
                final String additionalFields = mAppMetadataAdditionalFieldsCache
                        .readAppMetadataAdditionalFields(environment, clientId);

                return AppMetadata.create(
                        brokerMetadata.getEnvironment(),
                        brokerMetadata.getClientId(),
                        brokerMetadata.getFoci(),
                        additionalFields != null ? additionalFields : ""
                );
            }
            // Null means no metadata exists for this environment and client id; exceptions also
            // end in null after a warning.
            return null;

        } catch (final Exception e) {
            Logger.warn(
                    TAG + ":readAppMetadata",
                    "Exception thrown while reading appMetadata"
            );

            ErrorInternal.create(
                    507318681,
                    StatusInternal.UNEXPECTED,
                    0L,
                    "Exception thrown while reading appMetadata"
            );
        }

        return null;
    }

    /**
     * Writes the metadata entry first and the additional fields second. If the first write throws,
     * the second is skipped. Any exception is logged and not passed back to the caller.
     */
    @Override
    public void writeAppMetadata(AppMetadata appMetadata, TelemetryInternal telemetry) {
        try {
            final BrokerApplicationMetadata brokerMetadata = new BrokerApplicationMetadata();
            brokerMetadata.setClientId(appMetadata.getClientId());
            // The family id is stored in the metadata's foci field, which readAppMetadata returns
            // as the family id.
            brokerMetadata.setFoci(appMetadata.getFamilyId());
            brokerMetadata.setEnvironment(appMetadata.getEnvironment());
            brokerMetadata.setUid(mDummyUid);

            mBrokerApplicationMetadataCache.insert(brokerMetadata);

            mAppMetadataAdditionalFieldsCache.writeAppMetadataAdditionalFields(
                    appMetadata.getEnvironment(),
                    appMetadata.getClientId(),
                    appMetadata.getAdditionalFieldsJson()
            );
        } catch (final Exception e) {
            Logger.warn(
                    TAG + ":writeAppMetadata",
                    "Exception thrown while writing appMetadata"
            );

            ErrorInternal.create(
                    522303714,
                    StatusInternal.UNEXPECTED,
                    0L,
                    "Exception thrown while writing appMetadata"
            );
        }
    }

    /**
     * Clears only the token cache and the app metadata cache. The authority-validation and
     * additional-fields caches are left unchanged.
     */
    @Override
    public void clearStorageForTest() {
        mMsalCppOAuth2TokenCache.clearCache();

        mBrokerApplicationMetadataCache.clear();
    }

    /**
     * Reads the app's managed restrictions. A missing key and an empty list both produce an empty
     * set, and only the log tells the two cases apart.
     */
    @Override
    public HashSet<String> readTrustedAuthority() {
        final RestrictionsManager restrictionsManager = (RestrictionsManager)
                mContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        final Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        if (appRestrictions.containsKey(APP_RESTRICTIONS_KEY)) {
            Logger.info(TAG + "readTrustedAuthority", "authority urls set by admin");
            // Copying the list into a HashSet removes duplicate authority entries.
            final HashSet<String> trustedAuthorities = new HashSet<>(appRestrictions.getStringArrayList(APP_RESTRICTIONS_KEY));
            if (trustedAuthorities.isEmpty()) {
                Logger.warn(TAG + "readTrustedAuthority", "authority urls are empty");
            }
            return trustedAuthorities;
        }
        return new HashSet<>();
    }

    @Override
    public EnvironmentInfo readAuthorityValidationEnvironment(
            final String host,
            final TelemetryInternal telemetry
    ) {
        // A null or empty cache entry becomes an empty EnvironmentInfo instead of a parse attempt,
        // so callers always get a non-null object.
        final String info = mAuthorityValidationCloudInfoCache.readAuthorityValidationEnvironment(host);
        if (info != null && !info.isEmpty()) {
            return EnvironmentInfoFactory.createFromJsonString(info);
        }
        return EnvironmentInfoFactory.createEmpty();
    }

    @Override
    public ErrorInternal writeAuthorityValidationEnvironment(
            final String host,
            final EnvironmentInfo environmentInfo,
            final TelemetryInternal telemetry
    ) {
        try {
            // The host is used as the cache key, and the value is the EnvironmentInfo serialized
            // to JSON, which readAuthorityValidationEnvironment parses back.
            mAuthorityValidationCloudInfoCache.writeAuthorityValidationEnvironment(
                    /* environment = */ host,
                    /* value = */ environmentInfo.getJsonString()
            );
            return null;
        } catch (Exception e) {
            // A failed write is returned as an error instead of thrown.
            return ExceptionUtils.createErrorFromException(
                    544289185,
                    StatusInternal.UNEXPECTED,
                    e,
                    "Write authority validation cache failed"
            );
        }
    }

    @Override
    public ErrorInternal deleteAuthorityValidationEnvironment(
            final String host,
            final TelemetryInternal telemetry
    ) {
        try {
            // Removes the entry stored under this host; a failure is returned as an error.
            mAuthorityValidationCloudInfoCache.deleteAuthorityValidationEnvironment(
                    /* environment = */ host
            );
            return null;
        } catch (Exception e) {
            return ExceptionUtils.createErrorFromException(
                    544289186,
                    StatusInternal.UNEXPECTED,
                    e,
                    "Delete authority validation cache failed"
            );
        }
    }

    @Override
    public String getTelemetryPrefix() {
        // An empty prefix, so telemetry names are used without any prefix.
        return "";
    }

    /**
     * Always returns an empty string, whatever username is passed.
     */
    @Override
    public String readEnrollmentIdForUsername(
            final String correlationId,
            final String username
    ) {
        // Not used on Android
        return "";
    }

    @Override
    public void updateAccountSignInState(
            final String homeAccountId,
            final String correlationId
    ) {
        // No-op on Android
    }

    @Override
    public void setFileLockTimeoutMs(
            final int timeoutMs
    ) {
        // No-op on Android
    }
}
