// Stand-in for the identity common library's cache record: an account and, optionally, its
// access, refresh and ID token records.
package com.microsoft.identity.common.java.cache;

import com.microsoft.identity.common.java.dto.AccessTokenRecord;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.dto.IdTokenRecord;
import com.microsoft.identity.common.java.dto.RefreshTokenRecord;

/**
 * Each getter returns its constructor argument unchanged; nothing is checked, so a null passed in
 * comes back as null.
 */
public class CacheRecord implements ICacheRecord {
    private final AccountRecord mAccount;
    private final AccessTokenRecord mAccessToken;
    private final RefreshTokenRecord mRefreshToken;
    private final IdTokenRecord mIdToken;

    public CacheRecord(
            final AccountRecord account,
            final AccessTokenRecord accessToken,
            final RefreshTokenRecord refreshToken,
            final IdTokenRecord idToken) {
        mAccount = account;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mIdToken = idToken;
    }

    @Override
    public AccountRecord getAccount() {
        return mAccount;
    }

    @Override
    public AccessTokenRecord getAccessToken() {
        return mAccessToken;
    }

    @Override
    public RefreshTokenRecord getRefreshToken() {
        return mRefreshToken;
    }

    @Override
    public IdTokenRecord getIdToken() {
        return mIdToken;
    }
}
