/*
 * Null-safe equality checks for String, Long, Integer and Boolean: two nulls are equal, a null
 * never equals a value, and otherwise equals() decides.
 */
package com.veldevex.androidapp.util.basic;

public class CompareUtils {

	public static boolean compare(String obj1, String obj2){
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}
	
	public static boolean compare(Long obj1, Long obj2){
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}
	
	public static boolean compare(Integer obj1, Integer obj2){
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}
	
	public static boolean compare(Boolean obj1, Boolean obj2){
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}
}
