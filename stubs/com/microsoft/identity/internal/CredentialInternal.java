// Stand-in for the native core's Java boundary (a record); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

public class CredentialInternal {
    private final CredentialTypeInternal mCredentialType;
    private final String mHomeAccountId;
    private final String mEnvironment;
    private final String mRealm;
    private final String mClientId;
    private final String mFamilyId;
    private final String mRedirectUri;
    private final String mTarget;
    private final long mCachedAt;
    private final long mExpiresOn;
    private final long mRefreshOn;
    private final long mExtendedExpiresOn;
    private final String mSecret;
    private final String mPopKeyId;
    private final String mRequestedClaims;
    private final String mSessionKey;
    private final long mSessionKeyRollingDate;
    private final String mPrtProtocolVersion;
    private final String mAdditionalFieldsJson;

    private CredentialInternal(final CredentialTypeInternal credentialType, final String homeAccountId, final String environment, final String realm, final String clientId, final String familyId, final String redirectUri, final String target, final long cachedAt, final long expiresOn, final long refreshOn, final long extendedExpiresOn, final String secret, final String popKeyId, final String requestedClaims, final String sessionKey, final long sessionKeyRollingDate, final String prtProtocolVersion, final String additionalFieldsJson) {
        mCredentialType = credentialType;
        mHomeAccountId = homeAccountId;
        mEnvironment = environment;
        mRealm = realm;
        mClientId = clientId;
        mFamilyId = familyId;
        mRedirectUri = redirectUri;
        mTarget = target;
        mCachedAt = cachedAt;
        mExpiresOn = expiresOn;
        mRefreshOn = refreshOn;
        mExtendedExpiresOn = extendedExpiresOn;
        mSecret = secret;
        mPopKeyId = popKeyId;
        mRequestedClaims = requestedClaims;
        mSessionKey = sessionKey;
        mSessionKeyRollingDate = sessionKeyRollingDate;
        mPrtProtocolVersion = prtProtocolVersion;
        mAdditionalFieldsJson = additionalFieldsJson;
    }

    public static CredentialInternal createAccessToken(final String homeAccountId, final String environment,
            final String realm, final String clientId, final String redirectUri, final String target,
            final long cachedAt, final long expiresOn, final long refreshOn, final long extendedExpiresOn,
            final String secret, final boolean isPop, final String popKeyId, final String requestedClaims,
            final String tokenType, final String appKey, final String additionalFieldsJson) {
        return new CredentialInternal(isPop ? CredentialTypeInternal.OAUTH2_POP_ACCESS_TOKEN : CredentialTypeInternal.OAUTH2_ACCESS_TOKEN, homeAccountId, environment, realm, clientId, "", redirectUri, target, cachedAt, expiresOn, refreshOn, extendedExpiresOn, secret, popKeyId, requestedClaims, "", 0L, "", additionalFieldsJson);
    }

    public static CredentialInternal createRefreshToken(final String homeAccountId, final String environment,
            final String clientId, final long cachedAt, final String secret, final String additionalFieldsJson,
            final String target, final long expiresOn) {
        return new CredentialInternal(CredentialTypeInternal.OAUTH2_REFRESH_TOKEN, homeAccountId, environment, "", clientId, "", "", target, cachedAt, expiresOn, 0L, 0L, secret, "", "", "", 0L, "", additionalFieldsJson);
    }

    public static CredentialInternal createFamilyRefreshToken(final String homeAccountId, final String environment,
            final String clientId, final String familyId, final long cachedAt, final String secret,
            final String additionalFieldsJson, final String target, final long expiresOn) {
        return new CredentialInternal(CredentialTypeInternal.OAUTH2_REFRESH_TOKEN, homeAccountId, environment, "", clientId, familyId, "", target, cachedAt, expiresOn, 0L, 0L, secret, "", "", "", 0L, "", additionalFieldsJson);
    }

    public static CredentialInternal createPrimaryRefreshToken(final String homeAccountId, final String environment,
            final String clientId, final String familyId, final long cachedAt, final long expiresOn,
            final String sessionKey, final String deviceId, final long sessionKeyRollingDate,
            final String prtProtocolVersion, final String tenantId, final String secret,
            final String additionalFieldsJson) {
        return new CredentialInternal(CredentialTypeInternal.OAUTH2_PRIMARY_REFRESH_TOKEN, homeAccountId, environment, "", clientId, familyId, "", "", cachedAt, expiresOn, 0L, 0L, secret, "", "", sessionKey, sessionKeyRollingDate, prtProtocolVersion, additionalFieldsJson);
    }

    public static CredentialInternal createIdToken(final String homeAccountId, final String environment,
            final String realm, final String clientId, final String redirectUri, final long cachedAt,
            final String secret, final String additionalFieldsJson) {
        return new CredentialInternal(CredentialTypeInternal.OIDC_ID_TOKEN, homeAccountId, environment, realm, clientId, "", redirectUri, "", cachedAt, 0L, 0L, 0L, secret, "", "", "", 0L, "", additionalFieldsJson);
    }

    public CredentialTypeInternal getCredentialType() {
        return mCredentialType;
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

    public String getClientId() {
        return mClientId;
    }

    public String getFamilyId() {
        return mFamilyId;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getTarget() {
        return mTarget;
    }

    public long getCachedAt() {
        return mCachedAt;
    }

    public long getExpiresOn() {
        return mExpiresOn;
    }

    public long getRefreshOn() {
        return mRefreshOn;
    }

    public long getExtendedExpiresOn() {
        return mExtendedExpiresOn;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getPopKeyId() {
        return mPopKeyId;
    }

    public String getRequestedClaims() {
        return mRequestedClaims;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public long getSessionKeyRollingDate() {
        return mSessionKeyRollingDate;
    }

    public String getPrtProtocolVersion() {
        return mPrtProtocolVersion;
    }

    public String getAdditionalFieldsJson() {
        return mAdditionalFieldsJson;
    }
}
