package com.valvania.peekpics;

import android.content.pm.Signature;
import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test-only: the maker's signing certificate cannot be had, so the tests sign their packages with
 * SIGNATURE and this shadow gives that certificate's SHA-1 the Base64 text of the maker's. Every other
 * input is encoded as the platform does; the licence check itself runs unchanged.
 */
@Implements(Base64.class)
public class ShadowVendorSigner {
	static final Signature SIGNATURE = new Signature("30820122a003020102");
	private static final String VENDOR_SHA1 = "1aruApMiCDaB3yns9j6rkfTX4P4=\n";

	@Implementation
	protected static String encodeToString(byte[] input, int flags) throws NoSuchAlgorithmException {
		if (Arrays.equals(input, MessageDigest.getInstance("SHA").digest(SIGNATURE.toByteArray()))) return VENDOR_SHA1;
		return reflector(Base64Reflector.class).encodeToString(input, flags);
	}

	@ForType(Base64.class)
	interface Base64Reflector {
		@Static
		@Direct
		String encodeToString(byte[] input, int flags);
	}
}
