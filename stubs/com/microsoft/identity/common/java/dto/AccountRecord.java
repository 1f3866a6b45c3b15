// Stand-in for the identity common library's account record: one signed-in account in a realm.
package com.microsoft.identity.common.java.dto;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountRecord {
    @SerializedName("home_account_id")
    private String homeAccountId;
    @SerializedName("environment")
    private String environment;
    @SerializedName("realm")
    private String realm;
    @SerializedName("local_account_id")
    private String localAccountId;
    @SerializedName("authority_type")
    private String authorityType;
    @SerializedName("username")
    private String username;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("family_name")
    private String familyName;
    @SerializedName("middle_name")
    private String middleName;
    @SerializedName("name")
    private String name;
    @SerializedName("alternative_account_id")
    private String alternativeAccountId;
    @SerializedName("client_info")
    private String clientInfo;
    @SerializedName("additional_fields")
    private Map<String, JsonElement> additionalFields = new HashMap<>();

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

    public String getRealm() {
        return realm;
    }

    public void setRealm(final String realm) {
        this.realm = realm;
    }

    public String getLocalAccountId() {
        return localAccountId;
    }

    public void setLocalAccountId(final String localAccountId) {
        this.localAccountId = localAccountId;
    }

    public String getAuthorityType() {
        return authorityType;
    }

    public void setAuthorityType(final String authorityType) {
        this.authorityType = authorityType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(final String familyName) {
        this.familyName = familyName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(final String middleName) {
        this.middleName = middleName;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getAlternativeAccountId() {
        return alternativeAccountId;
    }

    public void setAlternativeAccountId(final String alternativeAccountId) {
        this.alternativeAccountId = alternativeAccountId;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(final String clientInfo) {
        this.clientInfo = clientInfo;
    }

    public Map<String, JsonElement> getAdditionalFields() {
        return additionalFields;
    }

    public void setAdditionalFields(final Map<String, JsonElement> additionalFields) {
        this.additionalFields = additionalFields;
    }

    /** Home account id, environment and realm tell accounts apart. */
    private List<String> identifyingFields() {
        return Arrays.asList(homeAccountId, environment, realm);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof AccountRecord
                && identifyingFields().equals(((AccountRecord) other).identifyingFields());
    }

    @Override
    public int hashCode() {
        return identifyingFields().hashCode();
    }
}
