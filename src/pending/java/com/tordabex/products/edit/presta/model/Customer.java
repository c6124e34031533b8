package com.tordabex.products.edit.presta.model;

import b.c.e.x.a_2;
import b.c.e.x.c_2;

/**
 * No constructor or setter fills these fields in this class.
 */
public class Customer {

    @c_2("id_customer")
    @a_2
    private String idCustomer;

    @c_2("value")
    @a_2
    private String value;

    public String getIdCustomer() {
        return idCustomer;
    }

    public String getValue() {
        return value;
    }
}
