/*
 * Checks that CryptUtil.encrypt hides the plain text and that decrypt returns it only with the
 * same key.
 */
package com.rallerex.imspersonal.newsan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CryptUtilTest {

	@Test
	public void aStoredPasswordComesBackOnlyWithItsKey() throws Exception {
		String stored = CryptUtil.encrypt("CRYPT_KEY_PLACEHOLDER", "s3cret pässword");
		assertFalse(stored.contains("s3cret"));
		assertEquals("s3cret pässword", CryptUtil.decrypt("CRYPT_KEY_PLACEHOLDER", stored));
		// A different key must throw; any exception counts.
		try {
			CryptUtil.decrypt("YOUR_CRYPT_KEY", stored);
			fail("decrypted with another key");
		} catch (Exception expected) {
		}
	}
}
