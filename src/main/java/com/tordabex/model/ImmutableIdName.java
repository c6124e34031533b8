/*
 * Holds an int id and a name fixed by the constructor; there are no setters, so the pair never
 * changes afterward.
 */
package com.tordabex.model;

public class ImmutableIdName {

    private int id;

    private String name;

    public ImmutableIdName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
