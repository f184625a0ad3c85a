/*
 * Checks that UserKey refuses malformed keys. Each refused key must report itself invalid, give an
 * empty key string and the placeholder expiry date. SERIAL is a name-based UUID made from the test
 * device's ANDROID_ID.
 */
package com.example.voicetour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.UUID;

import org.junit.Test;

/** The key check refuses what is not a valid key. */
public class UserKeyTest {
	private static final String SERIAL = UUID.nameUUIDFromBytes(Device.ANDROID_ID.getBytes()).toString();

	private static void refused(String key) {
		UserKey userKey = new UserKey(SERIAL, key);
		assertFalse(key, userKey.IsValid());
		assertEquals("", userKey.GetUserKeyString());
		assertEquals("0000-00-00", userKey.GetExpireDate());
	}

	@Test
	public void keysOfWrongLengthDashesDigitsOrChecksumAreRefused() {
		refused(null);
		refused("0000-0000-0000-000");
		refused("0000-0000_0000-0000");
		refused("00G0-0000-0000-0000");
		refused("0000-0000-0000-0000");
	}
}
