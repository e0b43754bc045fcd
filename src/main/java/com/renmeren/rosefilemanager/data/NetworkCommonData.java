/*
 * A plain mutable holder for one saved network server. Each field has a getter and setter pair
 * with no checks, so any string may be null until it is set.
 */
package com.renmeren.rosefilemanager.data;

/**
 * A saved network server: its name, credentials and the public (guest) flag.
 */
public class NetworkCommonData {
    private String name;
    private String id;
    private String password;
    /**
     * This is the flag the class comment calls public (guest); it starts false.
     */
    private boolean check;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
