package com.evvalin.FunnyStory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the device id, so the id itself is never sent to the server.
 */
public class DeviceIdHash {
	public static String hash(String deviceId) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest(deviceId.getBytes())) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
