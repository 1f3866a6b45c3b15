// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.HashMap;

public class AccountInternal {
    private final String mHomeAccountId;
    private final String mEnvironment;
    private final String mRealm;
    private final String mLocalAccountId;
    private final AuthorityType mAuthorityType;
    private final String mUsername;
    private final String mGivenName;
    private final String mFamilyName;
    private final String mMiddleName;
    private final String mName;
    private final String mAlternativeAccountId;
    private final String mClientInfo;
    private final HashMap<String, String> mAdditionalProperties;
    private final long mPasswordExpiresOn;
    private final String mPasswordChangeUrl;
    private final String mAccountIdpHint;
    private final String mAdditionalFieldsJson;

    private AccountInternal(final String homeAccountId, final String environment, final String realm, final String localAccountId, final AuthorityType authorityType, final String username, final String givenName, final String familyName, final String middleName, final String name, final String alternativeAccountId, final String clientInfo, final HashMap<String, String> additionalProperties, final long passwordExpiresOn, final String passwordChangeUrl, final String accountIdpHint, final String additionalFieldsJson) {
        mHomeAccountId = homeAccountId;
        mEnvironment = environment;
        mRealm = realm;
        mLocalAccountId = localAccountId;
        mAuthorityType = authorityType;
        mUsername = username;
        mGivenName = givenName;
        mFamilyName = familyName;
        mMiddleName = middleName;
        mName = name;
        mAlternativeAccountId = alternativeAccountId;
        mClientInfo = clientInfo;
        mAdditionalProperties = additionalProperties;
        mPasswordExpiresOn = passwordExpiresOn;
        mPasswordChangeUrl = passwordChangeUrl;
        mAccountIdpHint = accountIdpHint;
        mAdditionalFieldsJson = additionalFieldsJson;
    }

    public static AccountInternal create(final String homeAccountId, final String environment, final String realm, final String localAccountId, final AuthorityType authorityType, final String username, final String givenName, final String familyName, final String middleName, final String name, final String alternativeAccountId, final String clientInfo, final HashMap<String, String> additionalProperties, final long passwordExpiresOn, final String passwordChangeUrl, final String accountIdpHint, final String additionalFieldsJson) {
        return new AccountInternal(homeAccountId, environment, realm, localAccountId, authorityType, username, givenName, familyName, middleName, name, alternativeAccountId, clientInfo, additionalProperties, passwordExpiresOn, passwordChangeUrl, accountIdpHint, additionalFieldsJson);
    }

    public String getHomeAccountId() {
        return mHomeAccountId;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    public String getRealm() {
        return mRealm;
    }

    public String getLocalAccountId() {
        return mLocalAccountId;
    }

    public AuthorityType getAuthorityType() {
        return mAuthorityType;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getName() {
        return mName;
    }

    public String getAlternativeAccountId() {
        return mAlternativeAccountId;
    }

    public String getClientInfo() {
        return mClientInfo;
    }

    public HashMap<String, String> getAdditionalProperties() {
        return mAdditionalProperties;
    }

    public long getPasswordExpiresOn() {
        return mPasswordExpiresOn;
    }

    public String getPasswordChangeUrl() {
        return mPasswordChangeUrl;
    }

    public String getAccountIdpHint() {
        return mAccountIdpHint;
    }

    public String getAdditionalFieldsJson() {
        return mAdditionalFieldsJson;
    }
}
