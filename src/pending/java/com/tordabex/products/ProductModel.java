package com.tordabex.products;

import android.text.Html;

/**
 * Fields are filled from within the package. name, price and wholesale_price may hold HTML
 * entities and are returned decoded as plain text.
 */
public class ProductModel {

	String order_id = null;
	int product_id = 0;
	String quantity = null;
	String price = null;
	String wholesale_price = null;
	String sku = null;
	String name = null;
	String type_id = null;
	String model = null;

	public String getName() {

		return String.valueOf(Html.fromHtml(name));
	}

	public String getOrder_id() {

		return order_id;
	}

	public String getPrice() {

		return String.valueOf(Html.fromHtml(price));
	}

	public int getProduct_id() {

		return product_id;
	}

	public String getQuantity() {

		return quantity;
	}

	public String getSku() {

		return sku;
	}

	public String getWholesale_price() {

		// A null wholesale price becomes an empty string instead of being decoded.
		return wholesale_price != null ? String.valueOf(Html.fromHtml(wholesale_price)) : "";
	}
}
