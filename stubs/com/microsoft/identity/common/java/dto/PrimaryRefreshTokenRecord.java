// Stand-in for the identity common library's primary refresh token record.
package com.microsoft.identity.common.java.dto;

import com.google.gson.annotations.SerializedName;

public class PrimaryRefreshTokenRecord extends Credential {
    @SerializedName("family_id")
    private String familyId;
    @SerializedName("session_key")
    private String sessionKey;
    @SerializedName("prt_protocol_version")
    private String prtProtocolVersion;
    @SerializedName("session_key_rolling_date")
    private String sessionKeyRollingDate;

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(final String familyId) {
        this.familyId = familyId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(final String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getPrtProtocolVersion() {
        return prtProtocolVersion;
    }

    public void setPrtProtocolVersion(final String prtProtocolVersion) {
        this.prtProtocolVersion = prtProtocolVersion;
    }

    public String getSessionKeyRollingDate() {
        return sessionKeyRollingDate;
    }

    public void setSessionKeyRollingDate(final String sessionKeyRollingDate) {
        this.sessionKeyRollingDate = sessionKeyRollingDate;
    }
}
