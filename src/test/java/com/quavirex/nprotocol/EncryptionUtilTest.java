package com.quavirex.nprotocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Old-module (version below 24) scrambling. Level 1 hides a one-byte key inside the frame in
 * place of frameKey; level 2 scrambles every byte with the key derived from the 12-byte counter
 * of the 72 event. Expected values below were worked out by hand from the tables.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest
{
	// v0 ^ a ^ b = B0 90 F0 90; (B0^F0)(90^90) = 4000; + 1F10 - B28 = 53E8; 53 ^ E8 = BB.
	private static final String COUNTER = "A1B2C3D4" + "10203040" + "01020304";

	@Test
	public void lockFrameIsDescrambledWithCounterKey()
	{
		HexInt key = EncryptionUtil.generateKeyHexFromCounter(COUNTER);
		assertEquals(0xBB, key.intVal);

		// Frame 10 B1 01 00, level-1 key 3A (operands 2F,59,45 with XOR,SUB,SUM) gives 2B 8A 1A 1B;
		// the byte sum 292 % 5 = 2 puts the key at index 2. Level 2 with key BB
		// (operands 9C,71,47 with XOR,XOR,SUB) turns that into 7F 20 90 B0 AF.
		String level1 = "2b8a3a1a1b";
		String wire = "7f2090b0af";
		assertEquals(wire, EncryptionUtil.encryptAllNotificationString(level1, key).toLowerCase());
		assertEquals(level1, EncryptionUtil.decryptNotificationString(wire, key).toLowerCase());
		// Level 1 takes the embedded key out and puts it back at the end, where frameKey was.
		assertEquals("10b101003a", EncryptionUtil.decryptNotificationString(level1, null).toLowerCase());

		FrameModel model = new FrameModel(wire, key);
		assertEquals(Events._10_LOCK_OPERATION, model.event);
		assertEquals(Sources._B1_SOURCE_MODULE_ACK, model.source);
		assertEquals(1, model.count.intVal);
		assertEquals(0, model.length.intVal);
		assertEquals(0x3A, model.frameKey.intVal);

		// The first event is only level-1 scrambled and is parsed without a key.
		FrameModel first = new FrameModel(level1, null);
		assertEquals(Events._10_LOCK_OPERATION, first.event);
		assertEquals(0x3A, first.frameKey.intVal);
	}

	@Test
	public void phoneFrameSurvivesBothLevelsWithRandomKeys()
	{
		HexInt key = EncryptionUtil.generateKeyHexFromCounter(COUNTER);
		String frame = FrameModel.makeSmartPhoneEventFrameWithEvent(Events._72_SUB_AUTHENTICATION_EVENT,
				Sources._A1_SOURCE_SMARTPHONE_ACK, 3, "0A0B0C").toString();
		assertEquals("74A10404720A0B0C00", frame);
		String payload = frame.substring(0, frame.length() - 2);

		// The level-1 key is random and its place depends on the bytes, so try many.
		for (int i = 0; i < 64; i++)
		{
			String level1 = EncryptionUtil.encryptNotificationString(frame, null);
			assertEquals(frame.length(), level1.length());
			String back = EncryptionUtil.decryptNotificationString(level1, null);
			assertEquals(payload, back.substring(0, back.length() - 2).toUpperCase());

			// Sent as in FragementReg8.notifyLevel2Event, read as in handleProtocolData.
			FrameModel model = new FrameModel(EncryptionUtil.encryptAllNotificationString(level1, key), key);
			assertEquals(Events._72_SUB_AUTHENTICATION_EVENT, model.event);
			assertEquals(Sources._A1_SOURCE_SMARTPHONE_ACK, model.source);
			assertEquals(4, model.count.intVal);
			assertEquals(3, model.length.intVal);
			assertEquals("0A0B0C", model.data.stringVal.toUpperCase());
		}
	}
}
