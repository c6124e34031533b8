package com.tordabex.products;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;

/**
 * A product as the shop sends it in product lists, order products, cart products and barcode
 * search results (read with Gson, keys as the field names). name, price and wholesale_price may
 * hold HTML entities; getName, getPrice and getWholesale_price return them decoded as plain text.
 * barcode (the scanned code it was searched by) and qtyTake (how many are still to be picked up,
 * "0" once all are taken) are kept by the app only.
 */
public class ProductModel implements Parcelable {

	@SerializedName(value = "order_id", alternate = {"id_order"})
	String order_id = null;
	long product_id = 0;
	String quantity = null;
	@SerializedName(value = "price", alternate = {"product_price"})
	String price = null;
	String wholesale_price = null;
	String sku = null;
	@SerializedName(value = "product_name", alternate = {"name"})
	String product_name = null;
	String type_id = null;
	String model = null;
	String product_quantity = null;
	String current_price = "";
	String ean13 = null;
	String ean = null;
	String upc = null;
	String isbn = null;
	String status_code = null;
	String status_title = null;
	String stock_title = null;
	String shop_name = null;
	String product_image = null;
	String warehouse_name = null;
	String barcode = null;
	String qtyTake = null;

	public ProductModel() {
	}

	/**
	 * A product known only by the scanned code, while it is being looked up: its name is "", not
	 * null.
	 */
	public ProductModel(String barcode) {
		this.barcode = barcode;
		this.product_name = "";
	}

	public String getName() {

		return String.valueOf(Html.fromHtml(product_name));
	}

	public void setName(String name) {
		this.product_name = name;
	}

	public String getProduct_name() {
		return product_name;
	}

	public String getOrder_id() {

		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getPrice() {

		return price != null ? String.valueOf(Html.fromHtml(price)) : "";
	}

	/**
	 * 0 and -1 mean a product that is not saved yet.
	 */
	public long getProduct_id() {

		return product_id;
	}

	public String getStrProduct_id() {
		return String.valueOf(product_id);
	}

	public void setProduct_id(long product_id) {
		this.product_id = product_id;
	}

	public String getQuantity() {

		return quantity;
	}

	/**
	 * The quantity ordered (order products).
	 */
	public String getProduct_quantity() {
		return product_quantity;
	}

	public String getSku() {

		return sku;
	}

	public String getWholesale_price() {

		// A null wholesale price becomes an empty string instead of being decoded.
		return wholesale_price != null ? String.valueOf(Html.fromHtml(wholesale_price)) : "";
	}

	/**
	 * Never null: "" when the shop sent none.
	 */
	public String getCurrent_price() {
		return current_price != null ? current_price : "";
	}

	public String getModel() {
		return model;
	}

	public String getEan13() {
		return ean13;
	}

	public String getEan() {
		return ean;
	}

	public String getUpc() {
		return upc;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getStatus_code() {
		return status_code;
	}

	public String getStatus_title() {
		return status_title;
	}

	public String getStock_title() {
		return stock_title;
	}

	public String getShop_name() {
		return shop_name;
	}

	/**
	 * Image URL, or null.
	 */
	public String getProduct_image() {
		return product_image;
	}

	public String getWarehouseName() {
		return warehouse_name;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getQtyTake() {
		return qtyTake;
	}

	public void setQtyTake(String qtyTake) {
		this.qtyTake = qtyTake;
	}

	/**
	 * Takes count more items as picked up. The quantity left does not go below "0"; a quantity
	 * left that is no number counts as 0.
	 */
	public void reduceQtyTake(int count) {
		long left;
		try {
			left = Long.parseLong(qtyTake == null ? "" : qtyTake.trim());
		} catch (NumberFormatException e) {
			left = 0;
		}
		qtyTake = String.valueOf(Math.max(0, left - count));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads the fields in this order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(order_id);
		out.writeLong(product_id);
		out.writeString(quantity);
		out.writeString(price);
		out.writeString(wholesale_price);
		out.writeString(sku);
		out.writeString(product_name);
		out.writeString(type_id);
		out.writeString(model);
		out.writeString(product_quantity);
		out.writeString(current_price);
		out.writeString(ean13);
		out.writeString(ean);
		out.writeString(upc);
		out.writeString(isbn);
		out.writeString(status_code);
		out.writeString(status_title);
		out.writeString(stock_title);
		out.writeString(shop_name);
		out.writeString(product_image);
		out.writeString(warehouse_name);
		out.writeString(barcode);
		out.writeString(qtyTake);
	}

	protected ProductModel(Parcel in) {
		order_id = in.readString();
		product_id = in.readLong();
		quantity = in.readString();
		price = in.readString();
		wholesale_price = in.readString();
		sku = in.readString();
		product_name = in.readString();
		type_id = in.readString();
		model = in.readString();
		product_quantity = in.readString();
		current_price = in.readString();
		ean13 = in.readString();
		ean = in.readString();
		upc = in.readString();
		isbn = in.readString();
		status_code = in.readString();
		status_title = in.readString();
		stock_title = in.readString();
		shop_name = in.readString();
		product_image = in.readString();
		warehouse_name = in.readString();
		barcode = in.readString();
		qtyTake = in.readString();
	}

	public static final Creator<ProductModel> CREATOR = new Creator<ProductModel>() {
		@Override
		public ProductModel createFromParcel(Parcel source) {
			return new ProductModel(source);
		}

		@Override
		public ProductModel[] newArray(int size) {
			return new ProductModel[size];
		}
	};
}
