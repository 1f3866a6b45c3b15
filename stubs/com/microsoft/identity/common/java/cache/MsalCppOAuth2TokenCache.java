// Stand-in for the identity common library's token cache for the native SDK: saves, finds and
// removes accounts and credentials through a SharedPreferences-backed account credential cache.
// The five type parameters stand for the library's strategy, request, response, account and
// refresh token types, which nothing here uses.
package com.microsoft.identity.common.java.cache;

import com.microsoft.identity.common.crypto.AndroidAuthSdkStorageEncryptionManager;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.dto.Credential;
import com.microsoft.identity.common.java.exception.BaseException;
import com.microsoft.identity.common.java.exception.ClientException;
import com.microsoft.identity.common.java.interfaces.IPlatformComponents;
import com.microsoft.identity.common.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class MsalCppOAuth2TokenCache<GenericOAuth2Strategy, GenericAuthorizationRequest,
        GenericTokenResponse, GenericAccount, GenericRefreshToken> {
    private static final String TAG = MsalCppOAuth2TokenCache.class.getSimpleName();

    private final IAccountCredentialCache mAccountCredentialCache;

    private MsalCppOAuth2TokenCache(final IAccountCredentialCache accountCredentialCache) {
        mAccountCredentialCache = accountCredentialCache;
    }

    /**
     * A cache over the components' context. With useEncryption the file is opened with an
     * encryption manager, which this stand-in accepts but does not apply.
     */
    public static MsalCppOAuth2TokenCache<?, ?, ?, ?, ?> create(
            final IPlatformComponents components,
            final boolean useEncryption) {
        final AndroidAuthSdkStorageEncryptionManager encryptionManager = useEncryption
                ? new AndroidAuthSdkStorageEncryptionManager(components.getContext()) : null;
        return new MsalCppOAuth2TokenCache<Object, Object, Object, Object, Object>(
                new SharedPreferencesAccountCredentialCache(components.getContext(), encryptionManager));
    }

    public IAccountCredentialCache getAccountCredentialCache() {
        return mAccountCredentialCache;
    }

    /**
     * Stores each credential, replacing one with the same identifying fields; null entries are
     * skipped. The flag is accepted for the caller's call shape and changes nothing here.
     */
    public synchronized void saveCredentials(final boolean flag, final Credential... credentials) {
        for (final Credential credential : credentials) {
            if (credential == null) {
                Logger.warn(TAG, "Skipping a null credential");
                continue;
            }
            mAccountCredentialCache.saveCredential(credential);
        }
    }

    public List<AccountRecord> getAllAccounts() {
        return mAccountCredentialCache.getAccounts();
    }

    /**
     * The stored account with this home account id, environment and realm (a null realm matches
     * any), or null. Throws when the home account id or environment is missing.
     */
    public AccountRecord getAccount(
            final String homeAccountId,
            final String environment,
            final String realm) throws BaseException {
        if (homeAccountId == null || homeAccountId.isEmpty() || environment == null || environment.isEmpty()) {
            throw new ClientException("invalid_parameter",
                    "An account is looked up by home account id and environment, which cannot be empty");
        }
        for (final AccountRecord account : mAccountCredentialCache.getAccounts()) {
            if (matches(account, homeAccountId, environment, realm)) {
                return account;
            }
        }
        return null;
    }

    public synchronized void saveAccountRecord(final AccountRecord account) {
        mAccountCredentialCache.saveAccount(account);
    }

    /** Removes the accounts matching all three (null matches any) and returns them. */
    public synchronized AccountDeletionRecord removeAccount(
            final String homeAccountId,
            final String environment,
            final String realm) {
        final List<AccountRecord> removed = new ArrayList<>();
        for (final AccountRecord account : mAccountCredentialCache.getAccounts()) {
            if (matches(account, homeAccountId, environment, realm)
                    && mAccountCredentialCache.removeAccount(account)) {
                removed.add(account);
            }
        }
        return new AccountDeletionRecord(removed);
    }

    public synchronized void clearCache() {
        mAccountCredentialCache.clearAll();
    }

    private static boolean matches(
            final AccountRecord account,
            final String homeAccountId,
            final String environment,
            final String realm) {
        return (homeAccountId == null || homeAccountId.equalsIgnoreCase(account.getHomeAccountId()))
                && (environment == null || environment.equalsIgnoreCase(account.getEnvironment()))
                && (realm == null || realm.equalsIgnoreCase(account.getRealm()));
    }
}
