/*
 * Carries one e-mail: sender, recipient arrays, subject, body, a string-to-string substitutions
 * map, one attachment and one inline image. The no-argument constructor leaves the map and the
 * three recipient arrays empty rather than null. The full constructor and the setters store
 * whatever they are given, including null. The inline image fields can be set only through
 * setters, and the getters return the stored map and arrays themselves.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EmailDto implements Serializable {

	/**
	 * Fixed so that serialized instances keep matching this class while its field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 894191847295036815L;
	
	/**
	 * Defaults to an empty map, so a no-argument instance can be added to or iterated without a
	 * null check.
	 */
	private Map<String, String> substitutions = new HashMap<String, String>();

	private String fromAddress;
	
	/**
	 * Empty arrays by default, so a no-argument instance has zero recipients rather than null.
	 */
	private String[] toAddress = {};
	
	private String[] ccAddress = {};
	
	private String[] bccAddress = {};
	
	private String subject;
	
	private String bodyText;
	
	private String attachmentFileName;
	
	private String attachmentMimeType;
	
	/**
	 * Attachment bytes are held in memory and go into the serialized form with the rest of the
	 * object.
	 */
	private byte[] attachmentData;
	
	private String inlineImageMimeType;
	private byte[] inlineImage;
	private String inlineImageId;

	public EmailDto() {
		super();
	}
	
	/**
	 * Assigns each argument as is, replacing the empty defaults, so a null map or array here
	 * becomes a null field. Arrays and the map are shared with the caller, not copied, and the
	 * inline image fields stay null.
	 */
	public EmailDto(Map<String, String> substitutions, String fromAddress,
			String[] toAddress, String[] ccAddress,
			String[] bccAddress, String subject,
			String bodyText, String attachmentFileName,
			String attachmentMimeType, byte[] attachmentData) {

		this.substitutions = substitutions;
		this.fromAddress = fromAddress;
		this.toAddress = toAddress;
		this.ccAddress = ccAddress;
		this.bccAddress = bccAddress;
		this.subject = subject;
		this.bodyText = bodyText;
		this.attachmentFileName = attachmentFileName;
		this.attachmentMimeType = attachmentMimeType;
		this.attachmentData = attachmentData;
	}

	public String getInlineImageMimeType() {
		return inlineImageMimeType;
	}

	public void setInlineImageMimeType(String inlineImageMimeType) {
		this.inlineImageMimeType = inlineImageMimeType;
	}

	


	public byte[] getInlineImage() {
		return inlineImage;
	}

	public void setInlineImage(byte[] inlineImage) {
		this.inlineImage = inlineImage;
	}

	public String getInlineImageId() {
		return inlineImageId;
	}

	public void setInlineImageId(String inlineImageId) {
		this.inlineImageId = inlineImageId;
	}

	public void setSubstitutions(Map<String, String> substitutions) {
		this.substitutions = substitutions;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setToAddress(String[] toAddress) {
		this.toAddress = toAddress;
	}

	public void setCcAddress(String[] ccAddress) {
		this.ccAddress = ccAddress;
	}

	public void setBccAddress(String[] bccAddress) {
		this.bccAddress = bccAddress;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	public void setAttachmentFileName(String attachmentFileName) {
		this.attachmentFileName = attachmentFileName;
	}

	public void setAttachmentMimeType(String attachmentMimeType) {
		this.attachmentMimeType = attachmentMimeType;
	}

	public void setAttachmentData(byte[] attachmentData) {
		this.attachmentData = attachmentData;
	}

	/**
	 * Returns the stored map itself, so changes a caller makes to it change this object; the array
	 * getters behave the same way.
	 */
	public Map<String, String> getSubstitutions() {
		return substitutions;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public String[] getToAddress() {
		return toAddress;
	}

	public String[] getCcAddress() {
		return ccAddress;
	}


	public String getSubject() {
		return subject;
	}

	public String getBodyText() {
		return bodyText;
	}

	public String getAttachmentFileName() {
		return attachmentFileName;
	}

	public String getAttachmentMimeType() {
		return attachmentMimeType;
	}

	public byte[] getAttachmentData() {
		return attachmentData;
	}

	public String[] getBccAddress() {
		return bccAddress;
	}
	
	
}
