package com.quavirex.nprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inner "N protocol" frame: event, source, count, length, data, frameKey. */
@RunWith(RobolectricTestRunner.class)
public class FrameModelTest
{
	@Test
	public void subEventIsSentInside74FrameAndParsedBackOut()
	{
		// B5 is a sub-event: it goes out as event 74 with B5 put in front of the data; the count
		// sent is the next one (5 -> 06), length counts the sub-event byte, frameKey is 00.
		FrameModel out = FrameModel.makeSmartPhoneEventFrameWithEvent(Events._B5_SUB_STAY_CONNECT,
				Sources._A0_SOURCE_SMARTPHONE_EVENT, 5, "01");
		assertEquals("74A00602B50100", out.toString());
		assertEquals("74A00602B501", out.getString());
		assertArrayEquals(new byte[] {0x74, (byte) 0xA0, 0x06, 0x02, (byte) 0xB5, 0x01, 0x00}, out.toByteArray());

		// Parsing: the sub-event replaces 74 and is taken out of the length and the data.
		FrameModel in = new FrameModel(out.toString());
		assertEquals(Events._B5_SUB_STAY_CONNECT, in.event);
		assertEquals(Sources._A0_SOURCE_SMARTPHONE_EVENT, in.source);
		assertEquals(6, in.count.intVal);
		assertEquals(1, in.length.intVal);
		assertEquals("01", in.data.stringVal);
		assertEquals(0, in.frameKey.intVal);

		// A 74 frame of 12 characters has a sub-event and no payload.
		FrameModel empty = new FrameModel("74B10201B85A");
		assertEquals(Events._B8_SUB_DISCONNECT, empty.event);
		assertEquals("", empty.data.stringVal);
		assertEquals(0, empty.length.intVal);
		assertEquals(0x5A, empty.frameKey.intVal);
	}

	@Test
	public void plainEventFrameIsBuiltAndParsedAsItIs()
	{
		// Not a sub-event, no data; an undefined source becomes the smartphone ACK source.
		FrameModel out = FrameModel.makeSmartPhoneEventFrameWithEvent(Events._10_LOCK_OPERATION,
				Sources._FF_SOURCE_UNDEFINE, 0, null);
		assertEquals("10A1010000", out.toString());

		FrameModel in = new FrameModel("10b106030102035a");
		assertEquals(Events._10_LOCK_OPERATION, in.event);
		assertEquals(Sources._B1_SOURCE_MODULE_ACK, in.source);
		assertEquals(6, in.count.intVal);
		assertEquals(3, in.length.intVal);
		assertEquals("010203", in.data.stringVal);
		assertEquals(0x5A, in.frameKey.intVal);
	}

	@Test
	public void shortFrameIsAnUndefinedEvent()
	{
		// Shorter than header and frameKey, or a 74 frame without room for its sub-event and
		// frameKey: the event is undefined, which callers drop.
		assertEquals(Events._FF_EVENT_UNDEFINE, new FrameModel("10B10603").event);
		assertEquals(Events._FF_EVENT_UNDEFINE, new FrameModel("74B10201B8").event);
	}
}
