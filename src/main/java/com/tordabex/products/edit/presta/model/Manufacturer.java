/*
 * A Gson model of a manufacturer read from "id_manufacturer" and "value". equals compares only the
 * id, and hashCode is always 0, which agrees with equals. EditObjectPresta puts an entry with id
 * "0" at the head of its list.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class Manufacturer {

    @SerializedName("id_manufacturer")
    protected String idManufavturer;

    @SerializedName("value")
    protected String value;

    public Manufacturer(String idManufavturer) {
        this.idManufavturer = idManufavturer;
    }

    public Manufacturer(String idManufavturer, String value) {
        this.idManufavturer = idManufavturer;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return idManufavturer.equals(((Manufacturer) obj).getIdManufavturer());
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public String getIdManufavturer() {
        return idManufavturer;
    }

    public String getValue() {
        return value;
    }
}
