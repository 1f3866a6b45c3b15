// Stand-in for the identity common library's refresh token record (family refresh token when the
// family id is set).
package com.microsoft.identity.common.java.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RefreshTokenRecord extends Credential {
    @SerializedName("family_id")
    private String familyId;
    @SerializedName("target")
    private String target;

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(final String familyId) {
        this.familyId = familyId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(final String target) {
        this.target = target;
    }

    @Override
    public List<String> identifyingFields() {
        final List<String> fields = new ArrayList<>(super.identifyingFields());
        fields.add(target);
        return fields;
    }
}
