// Stand-in for the identity common library's base credential record: the fields every cached
// credential has. Times are strings of epoch seconds.
package com.microsoft.identity.common.java.dto;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Credential {
    @SerializedName("credential_type")
    private String credentialType;
    @SerializedName("home_account_id")
    private String homeAccountId;
    @SerializedName("environment")
    private String environment;
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("secret")
    private String secret;
    @SerializedName("cached_at")
    private String cachedAt;
    @SerializedName("expires_on")
    private String expiresOn;
    @SerializedName("additional_fields")
    private Map<String, JsonElement> additionalFields = new HashMap<>();

    public String getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(final String credentialType) {
        this.credentialType = credentialType;
    }

    public String getHomeAccountId() {
        return homeAccountId;
    }

    public void setHomeAccountId(final String homeAccountId) {
        this.homeAccountId = homeAccountId;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(final String environment) {
        this.environment = environment;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(final String secret) {
        this.secret = secret;
    }

    public String getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(final String cachedAt) {
        this.cachedAt = cachedAt;
    }

    public String getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(final String expiresOn) {
        this.expiresOn = expiresOn;
    }

    public Map<String, JsonElement> getAdditionalFields() {
        return additionalFields;
    }

    public void setAdditionalFields(final Map<String, JsonElement> additionalFields) {
        this.additionalFields = additionalFields;
    }

    /**
     * The fields that tell one cached credential from another of the same class; subclasses add
     * their own. equals, hashCode and the cache key are built from them.
     */
    public List<String> identifyingFields() {
        return Arrays.asList(credentialType, homeAccountId, environment, clientId);
    }

    @Override
    public boolean equals(final Object other) {
        return other != null && other.getClass() == getClass()
                && identifyingFields().equals(((Credential) other).identifyingFields());
    }

    @Override
    public int hashCode() {
        return identifyingFields().hashCode();
    }
}
