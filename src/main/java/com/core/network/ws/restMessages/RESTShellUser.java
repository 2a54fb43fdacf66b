/*
 * Holds a user account record read from a REST service through Gson, with exposed fields mapped to
 * JSON keys and plain getters and setters. clearForSending nulls email, emailVerified,
 * hasUsablePassword, installCommand, installToken and verifiedUid, so afterwards only name,
 * proAccount, paidAccount, uid and eventsUrl still hold values. Code that serializes this object
 * after calling clearForSending therefore sends only those remaining fields.
 */
package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RESTShellUser extends AbstractMessage {


    @Expose
    @SerializedName("email")
    private String email;

    public String getEmail() {
        return email;
    }

    /**
     * Stored as a String, not a Boolean, so callers have to interpret the text themselves;
     * hasUsablePassword below works the same way.
     */
    @Expose
    @SerializedName("email_verified")
    private String emailVerified;

    public String getEmailVerified() {
        return emailVerified;
    }

    @Expose
    @SerializedName("events_url")
    private String eventsUrl;

    @Expose
    @SerializedName("has_usable_password")
    private String hasUsablePassword;

    public String getHasUsablePassword() {
        return hasUsablePassword;
    }

    @Expose
    @SerializedName("install_command")
    private String installCommand;

    public String getInstallCommand() {
        return installCommand;
    }

    @Expose
    @SerializedName("install_token")
    private String installToken;

    public String getInstallToken() {
        return installToken;
    }

    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Boxed Boolean, so a missing key leaves null rather than false; paidAccount works the same
     * way.
     */
    @Expose
    @SerializedName("pro_account")
    private Boolean proAccount;

    public Boolean getProAccount() {
        return proAccount;
    }

    public void setProAccount(Boolean proAccount) {
        this.proAccount = proAccount;
    }

    @Expose
    @SerializedName("verified_uid")
    private String verifiedUid;

    public String getVerifiedUid() {
        return verifiedUid;
    }

    public void setVerifiedUid(String verifiedUid) {
        this.verifiedUid = verifiedUid;
    }

    @Expose
    @SerializedName("paid_account")
    private Boolean paidAccount;

    public Boolean getPaidAccount() {
        return paidAccount;
    }

    public void setPaidAccount(Boolean paidAccount) {
        this.paidAccount = paidAccount;
    }

    @Expose
    @SerializedName("uid")
    private String uid;

    /**
     * Clears the fields listed here and leaves uid, name, eventsUrl and both account flags
     * untouched; the values cannot be restored from this object afterwards.
     */
    public void clearForSending() {
        this.email = null;
        this.emailVerified = null;
        this.hasUsablePassword = null;
        this.installCommand = null;
        this.installToken = null;
        this.verifiedUid = null;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEventsUrl() {
        return eventsUrl;
    }

    public void setEventsUrl(String eventsUrl) {
        this.eventsUrl = eventsUrl;
    }

    public static final String CREDENTIAL_NAME = "https://www.devicehub.example";
}
