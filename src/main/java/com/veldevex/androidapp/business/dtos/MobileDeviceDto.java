/*
 * Declares a type with no fields or methods, so it carries no data.
 */
package com.veldevex.androidapp.business.dtos;

public class MobileDeviceDto {

}
