package com.obrera.library.model;

import java.util.Date;

/**
 * Signed-in account with its paid state; the id is the server's user id and 0 means none.
 */
public class User {

    public final long id;
    public String hash = null;
    public String name = null;
    public String email = null;
    public String image = null;
    public int paidDays = 0;
    public Date paidFrom = null;
    public int paidSnapshots = 0;
    /**
     * Starts as an empty array rather than null, so it can be iterated without a null check.
     */
    public String[] freeModels = new String[0];

    public User(long id) {
        this.id = id;
    }
}
