// Stand-in for the identity common library's cache record interface: an account with the tokens
// found for it.
package com.microsoft.identity.common.java.cache;

import com.microsoft.identity.common.java.dto.AccessTokenRecord;
import com.microsoft.identity.common.java.dto.AccountRecord;
import com.microsoft.identity.common.java.dto.IdTokenRecord;
import com.microsoft.identity.common.java.dto.RefreshTokenRecord;

public interface ICacheRecord {
    AccountRecord getAccount();

    AccessTokenRecord getAccessToken();

    RefreshTokenRecord getRefreshToken();

    IdTokenRecord getIdToken();
}
