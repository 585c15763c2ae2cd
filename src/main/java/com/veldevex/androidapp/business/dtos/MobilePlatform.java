/*
 * Names two platforms, each with a code equal to its constant name. A static table, filled once
 * when the enum loads, maps each code back to its constant.
 */
package com.veldevex.androidapp.business.dtos;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MobilePlatform {
	iOS("iOS"), android("android");
	
	private String code;

	private MobilePlatform(String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}
	
	private static final Map<String, MobilePlatform> lookup = new HashMap<String, MobilePlatform>();

	static {
		for (MobilePlatform s : EnumSet.allOf(MobilePlatform.class))
			lookup.put(s.getCode(), s);
	}

	/**
	 * Case-sensitive lookup, so "iOS" gives iOS but "ios" gives null; a null code also returns
	 * null.
	 */
	public static MobilePlatform get(String code) {
		return lookup.get(code);
	}
}
