/*
 * Plain holder for one recharge package; every field is text and starts as "". Its simple name
 * matches android.content.pm.PackageInfo, which Helper imports instead, so a file using both must
 * qualify one of them.
 */
package com.entity;

/**
 * One recharge package of the list: the id ordered, its sale price, size and bonus text.
 */
public class PackageInfo {
	private String id = "";
	private String price = "";
	private String size = "";
	private String description = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
