// Stand-in for the identity common library's SSO cookie result: a cookie, or an error.
package com.microsoft.identity.common.java.commands;

public class AcquirePrtSsoTokenResult {
    private final String mCookieName;
    private final String mCookieContent;
    private final String mError;

    public AcquirePrtSsoTokenResult(final String cookieName, final String cookieContent, final String error) {
        mCookieName = cookieName;
        mCookieContent = cookieContent;
        mError = error;
    }

    public String getCookieName() {
        return mCookieName;
    }

    public String getCookieContent() {
        return mCookieContent;
    }

    public String getError() {
        return mError;
    }
}
