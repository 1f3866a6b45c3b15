// Stand-in for the identity common library's authentication result built from a cache record.
package com.microsoft.identity.common.java.result;

import com.microsoft.identity.common.java.cache.ICacheRecord;
import com.microsoft.identity.common.java.dto.AccessTokenRecord;
import com.microsoft.identity.common.java.dto.AccountRecord;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LocalAuthenticationResult implements ILocalAuthenticationResult {
    private final ICacheRecord mCacheRecord;

    public LocalAuthenticationResult(final ICacheRecord cacheRecord) {
        mCacheRecord = cacheRecord;
    }

    @Override
    public String getAccessToken() {
        return mCacheRecord.getAccessToken().getSecret();
    }

    @Override
    public Date getExpiresOn() {
        return new Date(TimeUnit.SECONDS.toMillis(Long.parseLong(mCacheRecord.getAccessToken().getExpiresOn())));
    }

    @Override
    public AccessTokenRecord getAccessTokenRecord() {
        return mCacheRecord.getAccessToken();
    }

    @Override
    public String getIdToken() {
        return mCacheRecord.getIdToken() == null ? null : mCacheRecord.getIdToken().getSecret();
    }

    @Override
    public AccountRecord getAccountRecord() {
        return mCacheRecord.getAccount();
    }

    @Override
    public String getRefreshToken() {
        return mCacheRecord.getRefreshToken() == null ? null : mCacheRecord.getRefreshToken().getSecret();
    }

    @Override
    public String getFamilyId() {
        return mCacheRecord.getRefreshToken() == null ? null : mCacheRecord.getRefreshToken().getFamilyId();
    }
}
