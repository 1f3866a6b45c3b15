// Stand-in for the identity common library's authentication result: the tokens and account that
// a token request produced.
package com.microsoft.identity.common.java.result;

import com.microsoft.identity.common.java.dto.AccessTokenRecord;
import com.microsoft.identity.common.java.dto.AccountRecord;

import java.util.Date;

public interface ILocalAuthenticationResult {
    String getAccessToken();

    Date getExpiresOn();

    AccessTokenRecord getAccessTokenRecord();

    String getIdToken();

    AccountRecord getAccountRecord();

    String getRefreshToken();

    String getFamilyId();
}
