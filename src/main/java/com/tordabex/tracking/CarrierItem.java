package com.tordabex.tracking;

/**
 * One carrier of the tracking dialog. Id 0 is the "choose a carrier" entry, which has no page.
 */
public class CarrierItem {

    private final int id;
    private final String name;

    public CarrierItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // Shown by the spinner's ArrayAdapter
    @Override
    public String toString() {
        return name;
    }
}
