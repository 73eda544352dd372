package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A user's login at a third party (its name and token), for which the account server opens a session.
 */
public class ThirdPartyLogin {
    public final String provider;
    public final String token;

    public ThirdPartyLogin(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
