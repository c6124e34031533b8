/*
 * Mutable pairing of an int id and a name, set through setters; the id defaults to 0 and the name
 * to null.
 */
package com.tordabex.model;

public class IdName {

    private int id;

    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
