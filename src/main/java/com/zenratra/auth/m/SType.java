/*
 * Social account types, each with a lowercase name.
 */
package com.zenratra.auth.m;

/**
 * The social account types a user can log in with or bind.
 */
public enum SType {
    FACEBOOK("facebook"),
    GOOGLE("google"),
    QQ("qq"),
    WECHAT("wechat");

    /**
     * getName returns this, for example "facebook", while name() still gives "FACEBOOK".
     */
    private final String name;

    SType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
