package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {

	@Test
	public void decodeTurnsBackEncodingAndPassesPlainText() {
		String plain = "wan_phone%aa-bb%插座%check%relay";
		assertEquals(plain, EncryptUtil.decode(EncryptUtil.minaEncode(plain)));
		assertEquals(plain, EncryptUtil.decode(plain));
		assertEquals("fail", EncryptUtil.decode("fail"));
	}
}
