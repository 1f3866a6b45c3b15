/*
 * Stores one string of app metadata additional fields for each environment and client ID pair, in
 * a dedicated Android shared-preferences file. Reads and writes both build their key through one
 * private helper that rejects a missing part, so neither touches storage when the environment or
 * client ID is null or empty. clearCache empties the whole file.
 */
package com.microsoft.identity.internal.storage;

import android.content.Context;

import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;
import com.microsoft.identity.common.internal.util.StringUtil;

public class AppMetadataAdditionalFieldsCache {
    private static final String APP_METADATA_ADDITIONAL_FIELDS_CACHE_GUID = "app_metadata_additional_fields";
    /**
     * Name of the shared-preferences file; entries stored under any other name are not seen.
     */
    private static final String DEFAULT_CPP_APP_METADATA_ADDITIONAL_FIELDS_SHARED_PREFERENCES = "com.microsoft.identity.client.cpp_app_metadata_additional_fields";
    private static final String CACHE_VALUE_SEPARATOR = "-";
    public static final String PARAMETERS_CANNOT_BE_NULL_AS_APP_METADATA_ADDITIONAL_FIELDS_KEY = "When using the environment and clientId as the key of appMetadata's additional fields, they cannot be null";
    /**
     * Every read, write and clear goes through this one manager, opened once in the constructor.
     */
    private final SharedPreferencesFileManager mAppMetadataAdditionalFieldsSharedPreferencesFileManager;

    public AppMetadataAdditionalFieldsCache(final Context context) {
        mAppMetadataAdditionalFieldsSharedPreferencesFileManager =
                SharedPreferencesFileManager.getSharedPreferences(
                        context,
                        DEFAULT_CPP_APP_METADATA_ADDITIONAL_FIELDS_SHARED_PREFERENCES,
                        null
                );
    }

    /**
     * Serialize the environment and clientId to generate an app metadata's key additional field used to read from or
     * write into the {@link AppMetadataAdditionalFieldsCache}
     *
     * @param environment the environment
     * @param clientId    the clientId
     * @return the app metadata's additional field key
     */
    private static String generateAppMetadataAdditionalFieldsKey(final String environment, final String clientId) {
        // StringUtil.isEmpty refuses both null and "" with an IllegalArgumentException, which
        // reaches the caller of read or write.
        if (StringUtil.isEmpty(environment) || StringUtil.isEmpty(clientId)) {
            throw new IllegalArgumentException(PARAMETERS_CANNOT_BE_NULL_AS_APP_METADATA_ADDITIONAL_FIELDS_KEY);
        }

        // For environment "env1" and client ID "client1", the key is "env1-client1".
        return environment + CACHE_VALUE_SEPARATOR + clientId;
    }

    /**
     * Read the corresponding app metadata's additional fields from {@link AppMetadataAdditionalFieldsCache} based on the environment and clientId.
     *
     * @param environment The environment
     * @param clientId    The client ID
     * @return the corresponding app metadata's additional fields.
     */
    public String readAppMetadataAdditionalFields(final String environment, final String clientId) {
        final String appMetadataAdditionalFieldsKey = generateAppMetadataAdditionalFieldsKey(environment, clientId);
        // What comes back for a missing key is whatever the manager's getString returns.
        return mAppMetadataAdditionalFieldsSharedPreferencesFileManager.getString(appMetadataAdditionalFieldsKey);
    }

    /**
     * Write the app metadata's additional fields into {@link AppMetadataAdditionalFieldsCache}.
     * The environment and clientId will be the
     * key and the app metadata's additional fields will be the value.
     *
     * @param environment                The environment
     * @param clientId                   The clientId for the current application.
     * @param appMetadataAdditionalFields The app metadata's additional fields need to be cached.
     */
    public void writeAppMetadataAdditionalFields(
            final String environment,
            final String clientId,
            final String appMetadataAdditionalFields
    ) {
        final String appMetadataAdditionalFieldsKey = generateAppMetadataAdditionalFieldsKey(environment, clientId);
        // The value is not checked here, unlike in AuthorityValidationCache.
        mAppMetadataAdditionalFieldsSharedPreferencesFileManager.putString(appMetadataAdditionalFieldsKey, appMetadataAdditionalFields);
    }

    /**
     * Delete all app metadata's additional fields from {@link AppMetadataAdditionalFieldsCache}.
     */
    public synchronized void clearCache() {
        // Holds this instance's lock while the manager clears the whole preferences file.
        mAppMetadataAdditionalFieldsSharedPreferencesFileManager.clear();
    }
}
