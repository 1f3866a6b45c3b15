// Stand-in for the identity common library's access token record (Bearer or PoP).
package com.microsoft.identity.common.java.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccessTokenRecord extends Credential {
    @SerializedName("realm")
    private String realm;
    @SerializedName("target")
    private String target;
    @SerializedName("access_token_type")
    private String accessTokenType;
    @SerializedName("kid")
    private String kid;
    @SerializedName("requested_claims")
    private String requestedClaims;
    @SerializedName("extended_expires_on")
    private String extendedExpiresOn;
    @SerializedName("refresh_on")
    private String refreshOn;

    public String getRealm() {
        return realm;
    }

    public void setRealm(final String realm) {
        this.realm = realm;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(final String target) {
        this.target = target;
    }

    public String getAccessTokenType() {
        return accessTokenType;
    }

    public void setAccessTokenType(final String accessTokenType) {
        this.accessTokenType = accessTokenType;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(final String kid) {
        this.kid = kid;
    }

    public String getRequestedClaims() {
        return requestedClaims;
    }

    public void setRequestedClaims(final String requestedClaims) {
        this.requestedClaims = requestedClaims;
    }

    public String getExtendedExpiresOn() {
        return extendedExpiresOn;
    }

    public void setExtendedExpiresOn(final String extendedExpiresOn) {
        this.extendedExpiresOn = extendedExpiresOn;
    }

    public String getRefreshOn() {
        return refreshOn;
    }

    public void setRefreshOn(final String refreshOn) {
        this.refreshOn = refreshOn;
    }

    /**
     * True when the expiry (epoch seconds) is not after now; a missing or unreadable expiry counts
     * as expired.
     */
    public boolean isExpired() {
        try {
            return Long.parseLong(getExpiresOn()) <= System.currentTimeMillis() / 1000L;
        } catch (final NumberFormatException e) {
            return true;
        }
    }

    @Override
    public List<String> identifyingFields() {
        final List<String> fields = new ArrayList<>(super.identifyingFields());
        fields.add(realm);
        fields.add(target);
        fields.add(requestedClaims);
        return fields;
    }
}
