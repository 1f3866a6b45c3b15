// Stand-in for the native core's Java boundary (a record of the request the core makes); in the product this type comes from the
// core's interface definitions.
package com.microsoft.identity.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AuthParametersInternal {
    private final Authority mAuthority;
    private final String mClientId;
    private final String mRedirectUri;
    private final UUID mCorrelationId;
    private final AuthorizationType mAuthorizationType;
    private final HashSet<String> mRequestedScopes;
    private final Set<Integer> mActiveRequestOptions = new HashSet<>();
    private HashMap<String, String> mAdditionalQueryParametersForAuthorization;
    private AccountInternal mAccount;
    private String mUsername;
    private String mClaims;
    private PopParams mPopParams;
    private boolean mPromptLogin;
    private String mNestedClientId = "";
    private String mNestedRedirectUri = "";
    private int mUxContextHandle;

    public AuthParametersInternal(final Authority authority, final String clientId, final String redirectUri,
                                  final UUID correlationId, final AuthorizationType authorizationType,
                                  final HashSet<String> requestedScopes) {
        mAuthority = authority;
        mClientId = clientId;
        mRedirectUri = redirectUri;
        mCorrelationId = correlationId;
        mAuthorizationType = authorizationType;
        mRequestedScopes = requestedScopes;
    }

    public Authority getAuthority() {
        return mAuthority;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public UUID getCorrelationId() {
        return mCorrelationId;
    }

    public AuthorizationType getAuthorizationType() {
        return mAuthorizationType;
    }

    public HashSet<String> getRequestedScopes() {
        return mRequestedScopes;
    }

    public boolean isRequestOptionActive(final int option) {
        return mActiveRequestOptions.contains(option);
    }

    public void setRequestOptionActive(final int option) {
        mActiveRequestOptions.add(option);
    }

    public HashMap<String, String> getAdditionalQueryParametersForAuthorization() {
        return mAdditionalQueryParametersForAuthorization;
    }

    public void setAdditionalQueryParametersForAuthorization(final HashMap<String, String> parameters) {
        mAdditionalQueryParametersForAuthorization = parameters;
    }

    public AccountInternal getAccount() {
        return mAccount;
    }

    public void setAccount(final AccountInternal account) {
        mAccount = account;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(final String username) {
        mUsername = username;
    }

    public String getClaims() {
        return mClaims;
    }

    public void setClaims(final String claims) {
        mClaims = claims;
    }

    public PopParams getPopParams() {
        return mPopParams;
    }

    public void setPopParams(final PopParams popParams) {
        mPopParams = popParams;
    }

    public boolean isPromptLogin() {
        return mPromptLogin;
    }

    public void setPromptLogin(final boolean promptLogin) {
        mPromptLogin = promptLogin;
    }

    public String getNestedClientId() {
        return mNestedClientId;
    }

    public void setNestedClientId(final String nestedClientId) {
        mNestedClientId = nestedClientId;
    }

    public String getNestedRedirectUri() {
        return mNestedRedirectUri;
    }

    public void setNestedRedirectUri(final String nestedRedirectUri) {
        mNestedRedirectUri = nestedRedirectUri;
    }

    public int getUxContextHandle() {
        return mUxContextHandle;
    }

    public void setUxContextHandle(final int uxContextHandle) {
        mUxContextHandle = uxContextHandle;
    }
}
