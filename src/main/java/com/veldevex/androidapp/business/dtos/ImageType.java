package com.veldevex.androidapp.business.dtos;

/**
 * PORTRAIT matches the picture path segment in VeldevexRestService.
 */
public enum ImageType {
	PORTRAIT
}
