// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.Date;
import java.util.HashMap;

public class BrokerTokenResponse {
    private final String mAccessToken;
    private final Date mExpiresOn;
    private final Date mExtendedExpiresOn;
    private final String mIdToken;
    private final String mClientInfo;
    private final HashMap<String, String> mExtraProperties;
    private final String mLocalAccountId;
    private final String mGrantedScopes;
    private final String mRefreshToken;
    private final String mTenantProfileId;
    private final String mAccountUpn;
    private final String mWamAccountId;
    private final boolean mIsPopAuthorization;
    private final ErrorInternal mError;
    private final String mSubError;
    private final AccountInternal mAccount;
    private String mFamilyId;

    private BrokerTokenResponse(final String accessToken, final Date expiresOn, final Date extendedExpiresOn, final String idToken, final String clientInfo, final HashMap<String, String> extraProperties, final String localAccountId, final String grantedScopes, final String refreshToken, final String tenantProfileId, final String accountUpn, final String wamAccountId, final boolean isPopAuthorization, final ErrorInternal error, final String subError, final AccountInternal account, final String familyId) {
        mAccessToken = accessToken;
        mExpiresOn = expiresOn;
        mExtendedExpiresOn = extendedExpiresOn;
        mIdToken = idToken;
        mClientInfo = clientInfo;
        mExtraProperties = extraProperties;
        mLocalAccountId = localAccountId;
        mGrantedScopes = grantedScopes;
        mRefreshToken = refreshToken;
        mTenantProfileId = tenantProfileId;
        mAccountUpn = accountUpn;
        mWamAccountId = wamAccountId;
        mIsPopAuthorization = isPopAuthorization;
        mError = error;
        mSubError = subError;
        mAccount = account;
        mFamilyId = familyId;
    }

    public static BrokerTokenResponse createSuccess(final String accessToken, final Date expiresOn,
            final Date extendedExpiresOn, final String idToken, final String clientInfo,
            final HashMap<String, String> extraProperties, final String localAccountId, final String grantedScopes,
            final String refreshToken, final String tenantProfileId, final String accountUpn,
            final String wamAccountId, final boolean isPopAuthorization) {
        return new BrokerTokenResponse(accessToken, expiresOn, extendedExpiresOn, idToken, clientInfo, extraProperties, localAccountId, grantedScopes, refreshToken, tenantProfileId, accountUpn, wamAccountId, isPopAuthorization, null, null, null, null);
    }

    public static BrokerTokenResponse createError(final ErrorInternal error) {
        return new BrokerTokenResponse(null, null, null, null, null, null, null, null, null, null, null, null, false, error, null, null, null);
    }

    public static BrokerTokenResponse createErrorAndSubError(final ErrorInternal error, final String subError) {
        return new BrokerTokenResponse(null, null, null, null, null, null, null, null, null, null, null, null, false, error, subError, null, null);
    }

    public static BrokerTokenResponse createErrorWithAccount(final ErrorInternal error, final String subError,
                                                             final AccountInternal account) {
        return new BrokerTokenResponse(null, null, null, null, null, null, null, null, null, null, null, null, false, error, subError, account, null);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Date getExpiresOn() {
        return mExpiresOn;
    }

    public Date getExtendedExpiresOn() {
        return mExtendedExpiresOn;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getClientInfo() {
        return mClientInfo;
    }

    public HashMap<String, String> getExtraProperties() {
        return mExtraProperties;
    }

    public String getLocalAccountId() {
        return mLocalAccountId;
    }

    public String getGrantedScopes() {
        return mGrantedScopes;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getTenantProfileId() {
        return mTenantProfileId;
    }

    public String getAccountUpn() {
        return mAccountUpn;
    }

    public String getWamAccountId() {
        return mWamAccountId;
    }

    public boolean isPopAuthorization() {
        return mIsPopAuthorization;
    }

    public ErrorInternal getError() {
        return mError;
    }

    public String getSubError() {
        return mSubError;
    }

    public AccountInternal getAccount() {
        return mAccount;
    }

    public String getFamilyId() {
        return mFamilyId;
    }

    public void setFamilyId(final String familyId) {
        mFamilyId = familyId;
    }
}
