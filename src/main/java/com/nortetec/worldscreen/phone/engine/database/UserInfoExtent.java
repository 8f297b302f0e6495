/*
 * Plain serializable holder for three extra user text fields, address, phone and city, with no
 * database mapping of its own.
 */
package com.nortetec.worldscreen.phone.engine.database;

import java.io.Serializable;

public class UserInfoExtent implements Serializable {

	private static final long serialVersionUID = 1L;

	public String address; // 地址
	public String phone; // 电话
	public String city; // 地区
}
