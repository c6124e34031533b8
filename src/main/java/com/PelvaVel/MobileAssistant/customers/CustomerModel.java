/*
 * Holds one customer record as string fields that start null; having no setters, the fields can
 * only be written by code in this package.
 */
package com.PelvaVel.MobileAssistant.customers;

public class CustomerModel {

	String id_customer = null;
	String entity_id = null;
	String email = null;
	String date_add = null;
	String firstname = null;
	String lastname = null;
	String total_orders = null;

	public String getDate_add() {
		return date_add;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getId_customer() {
		return id_customer;
	}

	public String getLastname() {
		return lastname;
	}

	public String getTotal_orders() {
		return total_orders;
	}

}
