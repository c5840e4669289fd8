/*
 * Checks the decoders that turn hex payload strings into models. Settings data is read field by
 * field, and short settings data throws. Trace records are read in three layouts. Occupied-slot
 * bitmaps are read in single or paged reports, with later pages appended to the model passed in.
 * An advertising UUID is split into fixed-width fields. Each test feeds a hand-built string and
 * asserts every decoded field.
 */
package com.quavirex.nprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decoding of the data of settings (B2), trace (B6), slot (B1) and advertising payloads. */
@RunWith(RobolectricTestRunner.class)
public class PayloadDecodeTest
{
	@Test
	public void settingsAreDecodedAndShortDataIsRejected() throws Exception
	{
		// flags 23, volume 02, credentials 05 (pincode+finger), language 01, languages 0403,
		// pincode 04..08, then one count per supported credential.
		SettingsModel s = SettingsModel.initSettingsFromStringData("23020501040304080408");
		assertEquals(SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_ADVANCE, s.lockOperationMode);
		assertEquals(SettingsModel.LOCK_HANDLE_MODE.LOCK_HANDLE_RIGHT, s.lockHandleMode);
		assertEquals(SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_OFF, s.autoCloseMode);
		assertEquals(SettingsModel.AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_YES, s.autoCloseSupport);
		assertEquals(SettingsModel.VOLUME_LEVEL_MODE.VOLUME_LEVEL_LOW, s.volumeLevel);
		assertTrue(s.credentialSupportType.pincode && s.credentialSupportType.finger);
		assertFalse(s.credentialSupportType.card);
		assertEquals(SettingsModel.LANGUAGES.KOREAN, s.currentLanguage);
		assertTrue(s.languagesSupported.korean && s.languagesSupported.english && s.languagesSupported.hindi);
		assertFalse(s.languagesSupported.chinese);
		assertEquals(4, s.minPincodeCount.intVal);
		assertEquals(8, s.maxPincodeCount.intVal);
		HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
		counts.put(0, 4);
		counts.put(2, 8);
		assertEquals(counts, s.counts);

		try
		{
			// Four bytes is below the 8-byte minimum, so the decoder throws a ProtocolException.
			// Its message names the B2 event.
			SettingsModel.initSettingsFromStringData("23020501");
			fail("under 8 bytes must throw");
		}
		catch (ProtocolException e)
		{
			assertTrue(e.getMessage().contains(Events._B2_SUB_GET_SETTINGS.name()));
		}
	}

	@Test
	public void traceRecordsAreDecodedInEachLayout()
	{
		// Event 57, two-byte value 0102, mode BB, then six date bytes. The decoded date gets "20"
		// in front, so 2403151230 becomes 202403151230.
		TraceModel t = TraceModel.initTraceModelWithData("570102BB2403151230");
		assertEquals(Events._57_USER_CREDENTIAL_UNLOCK, t.eventType);
		assertEquals(0x0102, t.twoByteData.intVal);
		assertEquals(TraceModel._BB_NORMAL, t.operationMode.intVal);
		assertEquals("202403151230", t.date);

		// Old modules put the operation mode first and the event second.
		TraceModel old = TraceModel.initTraceModelForOldModule("AA5701022403151230");
		assertEquals(Events._57_USER_CREDENTIAL_UNLOCK, old.eventType);
		assertEquals(0x0102, old.twoByteData.intVal);
		assertEquals(TraceModel._AA_ADVANCE, old.operationMode.intVal);
		assertEquals("202403151230", old.date);

		// A bridge notification push keeps the 12 characters from position 6 as its date.
		assertEquals("032403151230", TraceModel.initTraceModelForPush("AD0102032403151230").date);
	}

	@Test
	public void occupiedSlotsAreReadFromTheLastBitOnward()
	{
		// Single report: type 10, maxSlot 4, bitmap 05 = 0101, slot 0 is bit 0.
		OccupiedSlots one = OccupiedSlots.initWithData(new OccupiedSlots(), "100405");
		assertEquals(4, one.maxSlot.intVal);
		assertEquals(NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE, one.type);
		assertEquals(Arrays.asList("1", "0", "1", "0"), one.slots);

		// Paged: A + page count 2, page 01, type 02, maxSlot 0C, 10 slots from 05 01.
		OccupiedSlots paged = OccupiedSlots.initWithData(null, "A201020C0A0501");
		assertEquals(2, paged.totalCount);
		assertEquals(1, paged.currentIndex);
		assertEquals(NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT, paged.type);
		assertEquals(Arrays.asList("1", "0", "0", "0", "0", "0", "0", "0", "1", "0"), paged.slots);
		// Page 02 appends its 2 slots from 03.
		paged = OccupiedSlots.initWithData(paged, "A202020C0203");
		assertEquals(2, paged.currentIndex);
		assertEquals(12, paged.slots.size());
		assertEquals(Arrays.asList("1", "1"), paged.slots.subList(10, 12));
	}

	@Test
	public void advertisingUuidIsSplitIntoItsFields()
	{
		// As a scan gives it (UUID.toString is lowercase).
		AdvertisingData a = AdvertisingData.getAdvertisingData("ffe0a1b2-c3d4-e5f6-1503-000102032200", "Lock");
		assertEquals("FFE0", a.serviceUUID.toUpperCase());
		assertEquals("A1B2C3D4E5F6", a.bdAddress.toUpperCase());
		assertEquals(AdvertisingData.PhoneAvtMode._15_PACK_MASTER_AVTMODE, a.mode);
		assertEquals(AdvertisingData.AvtSource._03_BRIDGE, a.source);
		assertEquals("00010203", a.alarmNoti);
		assertEquals(0x22, a.moduleVersion.intVal);
		assertEquals("Lock", a.deviceName);
	}
}
