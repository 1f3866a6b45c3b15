// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class AppMetadata {
    private final String mEnvironment;
    private final String mClientId;
    private final String mFamilyId;
    private final String mAdditionalFieldsJson;

    private AppMetadata(final String environment, final String clientId, final String familyId, final String additionalFieldsJson) {
        mEnvironment = environment;
        mClientId = clientId;
        mFamilyId = familyId;
        mAdditionalFieldsJson = additionalFieldsJson;
    }

    public static AppMetadata create(final String environment, final String clientId, final String familyId,
                                     final String additionalFieldsJson) {
        return new AppMetadata(environment, clientId, familyId, additionalFieldsJson);
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getFamilyId() {
        return mFamilyId;
    }

    public String getAdditionalFieldsJson() {
        return mAdditionalFieldsJson;
    }
}
