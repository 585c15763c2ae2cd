/*
 * Lists the event kinds, each paired with a string code. A static table built once during class
 * initialization maps each code back to its constant.
 */
package com.veldevex.androidapp.business.dtos;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum EventType {

	/**
	 * get matches these code strings, not the constant names returned by name().
	 */
	REGISTRATION("REGISTATION"), CREATED_ALARM("CREATED_ALARM"), CREATED_BOMB(
			"CREATED_BOMB"), ALTERED_ALARM("ALTERED_ALARM"), ALARM_ALTERED(
			"ALARM_ALTERED"), VELDEVEX_FIRED("VELDEVEX_FIRED"), VELDEVEX_BOMB_FIRED(
			"VELDEVEX_BOMB_FIRED"), FRIENDSHIP_INCOMING("FRIENDSHIP_INCOMING"), FRIENDSHIP_OUTGOING(
			"FRIENDSHIP_OUTGOING"), FRIENDSHIP_APPROVED("FRIENDSHIP_APPROVED"), PASSWORD_RESET_REQUEST(
			"PASSWORD_RESET_REQUEST"), PASSWORD_RESET("PASSWORD_RESET");

	private String code;

	private EventType(String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}

	/**
	 * Filled by the static block below with one entry per constant, keyed by its code.
	 */
	private static final Map<String, EventType> lookup = new HashMap<String, EventType>();

	static {
		for (EventType s : EnumSet.allOf(EventType.class))
			lookup.put(s.getCode(), s);
	}

	/**
	 * Exact, case-sensitive lookup; a code that is unknown or null returns null.
	 */
	public static EventType get(String code) {
		return lookup.get(code);
	}

}
