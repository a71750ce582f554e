package com.obrera.library.activity.helper.auth.googleplus;

/**
 * A Google account that signed in: its id, an id token for the server, and the display name.
 */
public class GooglePlusAuthResult {

    /**
     * From GooglePlusAuthAppAuth, this is the token's sub claim.
     */
    public final String id;
    public final String token;
    /**
     * Null when the token carries no name.
     */
    public final String name;

    public GooglePlusAuthResult(String id, String token, String name) {
        this.id = id;
        this.token = token;
        this.name = name;
    }
}
