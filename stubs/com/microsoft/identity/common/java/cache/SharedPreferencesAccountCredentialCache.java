// Stand-in for the identity common library's SharedPreferences-backed account and credential
// store: each account and credential is kept as gson JSON under a key built from its identifying
// fields, and read back into the record class its credential type names.
package com.microsoft.identity.common.java.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.identity.common.crypto.AndroidAuthSdkStorageEncryptionManager;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;
import com.microsoft.identity.common.java.dto.AccessTokenRecord;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.dto.Credential;
import com.microsoft.identity.common.java.dto.CredentialType;
import com.microsoft.identity.common.java.dto.IdTokenRecord;
import com.microsoft.identity.common.java.dto.PrimaryRefreshTokenRecord;
import com.microsoft.identity.common.java.dto.RefreshTokenRecord;
import com.microsoft.identity.common.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Saves each record as gson JSON under a prefixed key whose parts are lowercased and
 * hyphen-joined, with a null part becoming empty, so an account ("Abc", "Env", null) lands at
 * "account|abc-env-" and a later save with the same identifying fields overwrites it. Reads scan
 * every stored entry, keep those with the account or credential prefix, and skip unreadable JSON
 * or an unreadable type with a warning rather than failing. Filtering works only on the list it is
 * handed, not on the file, and compares text case-insensitively. Scopes are split on whitespace
 * and compared as lowercase sets, so a stored "User.Read Mail.Read" satisfies a request for
 * "mail.read". An empty claims request matches any stored claims unless exact matching is asked,
 * which then needs empty stored claims; otherwise the claims must be equal, case included.
 * Removals report whether the key was present before deleting it.
 */
public class SharedPreferencesAccountCredentialCache implements IAccountCredentialCache {
    private static final String TAG = SharedPreferencesAccountCredentialCache.class.getSimpleName();
    public static final String DEFAULT_ACCOUNT_CREDENTIAL_SHARED_PREFERENCES =
            "com.microsoft.identity.client.account_credential_cache";
    private static final String ACCOUNT_KEY_PREFIX = "account|";
    private static final String CREDENTIAL_KEY_PREFIX = "credential|";
    private static final String CREDENTIAL_TYPE_FIELD = "credential_type";

    private final Gson mGson = new Gson();
    private final SharedPreferencesFileManager mFileManager;

    public SharedPreferencesAccountCredentialCache(
            final Context context,
            final AndroidAuthSdkStorageEncryptionManager encryptionManager) {
        mFileManager = SharedPreferencesFileManager.getSharedPreferences(
                context, DEFAULT_ACCOUNT_CREDENTIAL_SHARED_PREFERENCES, encryptionManager);
    }

    private static String join(final List<String> parts) {
        final StringBuilder key = new StringBuilder();
        for (final String part : parts) {
            if (key.length() > 0) {
                key.append('-');
            }
            key.append(part == null ? "" : part.toLowerCase(Locale.ROOT));
        }
        return key.toString();
    }

    static String accountKey(final AccountRecord account) {
        return ACCOUNT_KEY_PREFIX + join(Arrays.asList(
                account.getHomeAccountId(), account.getEnvironment(), account.getRealm()));
    }

    static String credentialKey(final Credential credential) {
        return CREDENTIAL_KEY_PREFIX + join(credential.identifyingFields());
    }

    @Override
    public synchronized void saveAccount(final AccountRecord account) {
        mFileManager.putString(accountKey(account), mGson.toJson(account));
    }

    @Override
    public synchronized void saveCredential(final Credential credential) {
        mFileManager.putString(credentialKey(credential), mGson.toJson(credential));
    }

    @Override
    public synchronized List<AccountRecord> getAccounts() {
        final List<AccountRecord> accounts = new ArrayList<>();
        for (final Map.Entry<String, String> entry : mFileManager.getAll().entrySet()) {
            if (entry.getKey().startsWith(ACCOUNT_KEY_PREFIX)) {
                try {
                    accounts.add(mGson.fromJson(entry.getValue(), AccountRecord.class));
                } catch (final RuntimeException e) {
                    Logger.warn(TAG, "Skipping an unreadable account entry");
                }
            }
        }
        return accounts;
    }

    @Override
    public synchronized List<Credential> getCredentials() {
        final List<Credential> credentials = new ArrayList<>();
        for (final Map.Entry<String, String> entry : mFileManager.getAll().entrySet()) {
            if (entry.getKey().startsWith(CREDENTIAL_KEY_PREFIX)) {
                final Credential credential = parseCredential(entry.getValue());
                if (credential != null) {
                    credentials.add(credential);
                }
            }
        }
        return credentials;
    }

    /** The record of the class its credential type names, or null for unreadable JSON or type. */
    private Credential parseCredential(final String json) {
        try {
            final JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            final JsonElement typeElement = object.get(CREDENTIAL_TYPE_FIELD);
            final CredentialType type = typeElement == null || typeElement.isJsonNull()
                    ? null : CredentialType.fromString(typeElement.getAsString());
            if (type == null) {
                Logger.warn(TAG, "Skipping a credential entry of unknown type");
                return null;
            }
            switch (type) {
                case AccessToken:
                case AccessToken_With_AuthScheme:
                    return mGson.fromJson(object, AccessTokenRecord.class);
                case RefreshToken:
                    return mGson.fromJson(object, RefreshTokenRecord.class);
                case IdToken:
                    return mGson.fromJson(object, IdTokenRecord.class);
                case PrimaryRefreshToken:
                    return mGson.fromJson(object, PrimaryRefreshTokenRecord.class);
                default:
                    return null;
            }
        } catch (final RuntimeException e) {
            Logger.warn(TAG, "Skipping an unreadable credential entry");
            return null;
        }
    }

    @Override
    public List<Credential> getCredentialsFilteredBy(
            final String homeAccountId,
            final String environment,
            final CredentialType credentialType,
            final String clientId,
            final String applicationIdentifier,
            final String mamEnrollmentIdentifier,
            final String realm,
            final String target,
            final String authScheme,
            final String requestedClaims,
            final List<Credential> inputCredentials) {
        return getCredentialsFilteredBy(homeAccountId, environment, credentialType, clientId,
                applicationIdentifier, mamEnrollmentIdentifier, realm, target, authScheme,
                requestedClaims, false, inputCredentials);
    }

    /**
     * A null filter matches anything. Realm applies to access and ID tokens, target to access and
     * refresh tokens (the stored scopes must contain every requested scope), auth scheme and
     * claims to access tokens only. No record here carries an application or MAM enrollment
     * identifier, so those two filters select nothing out.
     */
    @Override
    public List<Credential> getCredentialsFilteredBy(
            final String homeAccountId,
            final String environment,
            final CredentialType credentialType,
            final String clientId,
            final String applicationIdentifier,
            final String mamEnrollmentIdentifier,
            final String realm,
            final String target,
            final String authScheme,
            final String requestedClaims,
            final boolean mustMatchExactClaims,
            final List<Credential> inputCredentials) {
        final List<Credential> matches = new ArrayList<>();
        for (final Credential credential : inputCredentials) {
            if (!matchesText(homeAccountId, credential.getHomeAccountId())
                    || !matchesText(environment, credential.getEnvironment())
                    || !matchesText(clientId, credential.getClientId())) {
                continue;
            }
            if (credentialType != null
                    && credentialType != CredentialType.fromString(credential.getCredentialType())) {
                continue;
            }
            if (realm != null) {
                if (credential instanceof AccessTokenRecord
                        && !matchesText(realm, ((AccessTokenRecord) credential).getRealm())) {
                    continue;
                }
                if (credential instanceof IdTokenRecord
                        && !matchesText(realm, ((IdTokenRecord) credential).getRealm())) {
                    continue;
                }
            }
            if (target != null) {
                if (credential instanceof AccessTokenRecord
                        && !containsScopes(((AccessTokenRecord) credential).getTarget(), target)) {
                    continue;
                }
                if (credential instanceof RefreshTokenRecord
                        && !containsScopes(((RefreshTokenRecord) credential).getTarget(), target)) {
                    continue;
                }
            }
            if (credential instanceof AccessTokenRecord) {
                final AccessTokenRecord accessToken = (AccessTokenRecord) credential;
                if (!matchesText(authScheme, accessToken.getAccessTokenType())) {
                    continue;
                }
                if (!matchesClaims(requestedClaims, accessToken.getRequestedClaims(), mustMatchExactClaims)) {
                    continue;
                }
            }
            matches.add(credential);
        }
        return matches;
    }

    private static boolean matchesText(final String filter, final String value) {
        return filter == null || filter.equalsIgnoreCase(value);
    }

    private static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    private static boolean matchesClaims(final String requested, final String stored, final boolean exact) {
        if (isEmpty(requested)) {
            return !exact || isEmpty(stored);
        }
        return requested.equals(stored);
    }

    private static Set<String> scopes(final String target) {
        final Set<String> scopes = new HashSet<>();
        if (target != null) {
            for (final String scope : target.trim().split("\\s+")) {
                if (!scope.isEmpty()) {
                    scopes.add(scope.toLowerCase(Locale.ROOT));
                }
            }
        }
        return scopes;
    }

    private static boolean containsScopes(final String storedTarget, final String requestedTarget) {
        return scopes(storedTarget).containsAll(scopes(requestedTarget));
    }

    @Override
    public synchronized boolean removeAccount(final AccountRecord account) {
        final String key = accountKey(account);
        final boolean present = mFileManager.getString(key) != null;
        mFileManager.remove(key);
        return present;
    }

    @Override
    public synchronized boolean removeCredential(final Credential credential) {
        final String key = credentialKey(credential);
        final boolean present = mFileManager.getString(key) != null;
        mFileManager.remove(key);
        return present;
    }

    @Override
    public synchronized void clearAll() {
        mFileManager.clear();
    }
}
