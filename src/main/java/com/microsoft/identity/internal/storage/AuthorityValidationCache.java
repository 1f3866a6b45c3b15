/*
 * Caches cloud info strings per environment in a dedicated Android shared-preferences file. A
 * private helper builds every key by putting a fixed tag in front of the environment. Read, write
 * and delete all go through that helper, so a null or empty environment throws before storage is
 * touched. Writing also refuses an empty value, and clearCache empties the whole file.
 */
package com.microsoft.identity.internal.storage;

import android.content.Context;

import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;
import com.microsoft.identity.common.internal.util.StringUtil;

public class AuthorityValidationCache {
    /**
     * Starts every key, so entries are named "authority_validation-" followed by the environment.
     */
    private static final String AUTHORITY_VALIDATION_CLOUD_INFO_CACHE_GUID = "authority_validation";
    /**
     * Name of the shared-preferences file; entries written under any other name are not seen.
     */
    private static final String DEFAULT_CPP_AUTHORITY_VALIDATION_CLOUD_INFO_SHARED_PREFERENCES = "com.microsoft.identity.client.cpp_authority_validation_cloud_info";
    private static final String CACHE_VALUE_SEPARATOR = "-";
    public static final String ENVIRONMENT_CANNOT_BE_NULL_AS_A_AUTHORITY_VALIDATION_CLOUD_INFO_KEY = "When using the environment as the key of authority validation cloud info, it cannot be null";
    public static final String VALUE_CANNOT_BE_NULL_AS_A_AUTHORITY_VALIDATION_CLOUD_INFO_VALUE = "When writing authority validation cloud info, the value cannot be null";
    /**
     * One manager, opened in the constructor, serves all reads, writes, deletes and clears.
     */
    private final SharedPreferencesFileManager mAuthorityValidationCloudInfoSharedPreferencesFileManager;

    public AuthorityValidationCache(final Context context) {
        mAuthorityValidationCloudInfoSharedPreferencesFileManager =
                SharedPreferencesFileManager.getSharedPreferences(
                        context,
                        DEFAULT_CPP_AUTHORITY_VALIDATION_CLOUD_INFO_SHARED_PREFERENCES,
                        null
                );
    }

    /**
     * Serialize the environment to generate a key used to read from or
     * write into the {@link AuthorityValidationCache}
     *
     * @param environment the environment
     * @return the authority validation cloud info key
     */
    private static String generateAuthorityValidationCloudInfoKey(final String environment) {
        // StringUtil.isEmpty rejects both null and empty, and the IllegalArgumentException goes to
        // the caller.
        if (StringUtil.isEmpty(environment)) {
            throw new IllegalArgumentException(ENVIRONMENT_CANNOT_BE_NULL_AS_A_AUTHORITY_VALIDATION_CLOUD_INFO_KEY);
        }

        // For environment "env1", the key is "authority_validation-env1".
        return AUTHORITY_VALIDATION_CLOUD_INFO_CACHE_GUID + CACHE_VALUE_SEPARATOR + environment;
    }

    /**
     * Read the corresponding cloud info from {@link AuthorityValidationCache} based on the environment.
     *
     * @param environment The environment
     * @return the corresponding cloud info.
     */
    public String readAuthorityValidationEnvironment(final String environment) {
        final String authorityValidationCloudInfoKey = generateAuthorityValidationCloudInfoKey(environment);
        // What a missing key returns is up to the manager's getString.
        return mAuthorityValidationCloudInfoSharedPreferencesFileManager.getString(authorityValidationCloudInfoKey);
    }

    /**
     * Write the authority validation's cloud info into {@link AuthorityValidationCache}.
     * The environment will be the
     * key and the cloud info will be the value.
     *
     * @param environment        The environment
     * @param authorityValidationCloudInfo The cloud info need to be cached.
     */
    public void writeAuthorityValidationEnvironment(
            final String environment,
            final String authorityValidationCloudInfo
    ) {
        // The value is checked before the key, so an empty value throws even when the environment
        // is valid, and null cloud info never reaches storage.
        if (StringUtil.isEmpty(authorityValidationCloudInfo)) {
            throw new IllegalArgumentException(VALUE_CANNOT_BE_NULL_AS_A_AUTHORITY_VALIDATION_CLOUD_INFO_VALUE);
        }

        final String authorityValidationCloudInfoKey = generateAuthorityValidationCloudInfoKey(environment);
        mAuthorityValidationCloudInfoSharedPreferencesFileManager.putString(authorityValidationCloudInfoKey, authorityValidationCloudInfo);
    }

    /**
     * Delete the cloud info for an environment from {@link AuthorityValidationCache}.
     *
     * @param environment The environment.
     */
    public void deleteAuthorityValidationEnvironment(final String environment) {
        final String authorityValidationCloudInfoKey = generateAuthorityValidationCloudInfoKey(environment);
        // Only this environment's entry is removed, and other environments stay cached.
        mAuthorityValidationCloudInfoSharedPreferencesFileManager.remove(authorityValidationCloudInfoKey);
    }

    /**
     * Delete all cloud info from {@link AuthorityValidationCache}.
     */
    public synchronized void clearCache() {
        // Holds this instance's lock while the manager clears the whole file, including the
        // entries for every environment.
        mAuthorityValidationCloudInfoSharedPreferencesFileManager.clear();
    }
}
