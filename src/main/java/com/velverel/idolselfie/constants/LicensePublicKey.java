/*
 * Holds one public key split across four string constants, which Utils joins in order PART1 to
 * PART4; PART3 is also reused as the salt in Utils.getPremiumPayload, so editing it changes both
 * the key and every payload hash.
 */
package com.velverel.idolselfie.constants;

public class LicensePublicKey {
	// The public key is kept in 4 parts that are joined in Utils.getLicensePublicKey()
	public static final String PART1="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlzh6ac1NlGeekarP4nx9TLLEGgOzJrqztorz25p3pycNQrpZFwa4Sm";
	public static final String PART2="RvJLwx/gPCvrmRwM91wubWIDfhjQ+hHdyWxD3RfvKxifuvWZJGFJOj2DMcztub8cFTf5H/y47un7NflN7xIeH+dMzb43V/X9MC";
	public static final String PART3="dn3ksb6eh/fc1XTG1UlBwutu2iOpaSZBE8t71cpjHD3wyEgcpOKkJSPs5mSXi39arVx9y1DIIwUQsB0xhrM2Lr3GiUHcSirrE3";
	public static final String PART4="0dehWw0TonhvZq+WMl3jjsi93F2Ttowt/gn9AHApYEimm0hxI/h2lZz/Vdy9YuZwehBiLx5o62DKqsATIo5sB1NxczuwIDAQAB";
}
