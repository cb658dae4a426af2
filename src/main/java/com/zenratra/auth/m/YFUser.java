/*
 * A serializable user record: id, display name, icon, country code, bundle id, social account type
 * and account, plus a last-seen time in milliseconds.
 */
package com.zenratra.auth.m;

import java.io.Serializable;

/**
 * The signed-in user as the auth SDK keeps and caches it.
 */
public class YFUser implements Serializable {
    /**
     * Fixed, so cached users still deserialize after compatible field changes; changing it makes
     * old cached users unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String userid;
    private String userName;
    private String userIcon;
    private String countryCode;
    /**
     * Has a setter and no getter here; it is kept in the serialized form.
     */
    private String bundleid;
    private SType stype;
    private String saccount;
    /**
     * Zero until setLastAliveTime is called; it has no getter.
     */
    private long lastAliveTime;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setBundleid(String bundleid) {
        this.bundleid = bundleid;
    }

    public SType getStype() {
        return stype;
    }

    public void setStype(SType stype) {
        this.stype = stype;
    }

    public String getSaccount() {
        return saccount;
    }

    public void setSaccount(String saccount) {
        this.saccount = saccount;
    }

    /** Stamps the current time. */
    public void setLastAliveTime() {
        // Wall-clock milliseconds, so it moves if the device clock is changed.
        this.lastAliveTime = System.currentTimeMillis();
    }
}
