// Stand-in for the identity common library's exception for an account whose organisation
// requires an app protection policy: it names the account and its tenant.
package com.microsoft.identity.common.java.exception;

public class IntuneAppProtectionPolicyRequiredException extends ServiceException {
    private final String mAccountUpn;
    private final String mAccountUserId;
    private final String mTenantId;
    private final String mAuthorityUrl;

    public IntuneAppProtectionPolicyRequiredException(final String errorCode, final String message,
                                                      final String accountUpn, final String accountUserId,
                                                      final String tenantId, final String authorityUrl) {
        super(errorCode, message);
        mAccountUpn = accountUpn;
        mAccountUserId = accountUserId;
        mTenantId = tenantId;
        mAuthorityUrl = authorityUrl;
    }

    public String getAccountUpn() {
        return mAccountUpn;
    }

    public String getAccountUserId() {
        return mAccountUserId;
    }

    public String getTenantId() {
        return mTenantId;
    }

    public String getAuthorityUrl() {
        return mAuthorityUrl;
    }
}
