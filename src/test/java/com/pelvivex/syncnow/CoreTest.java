/*
 * Unit tests for Core's two static converters, which turn the detector's JSON strings into
 * PayloadEvent and AlarmEvent objects. Numeric type and code fields map to enum values. A missing
 * or unreadable key leaves its default while the other keys are still read. Text that does not
 * parse as a JSON object yields null.
 */
package com.pelvivex.syncnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEvent;
import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEventCode;
import com.pelvivex.syncnow.AwmSyncDetectorListener.AlarmEventType;
import com.pelvivex.syncnow.AwmSyncDetectorListener.PayloadEvent;
import com.pelvivex.syncnow.AwmSyncDetectorListener.PayloadType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How Core turns the detector's JSON into the payloads and alarms its listener gets. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@Test
	public void payloadDalJson() {
		PayloadEvent p = Core.convertPayloadJSONtoObject(
				"{\"payloadType\":2,\"contentID\":4294967297,\"timeStamp\":45.5,\"confidence\":0.75,\"referenceTime\":3,\"offset\":-7}");
		assertEquals(PayloadType.TYPE_MARKED_BUT_NOT_IDENTIFIED, p.payloadType);
		// 4294967297 is 2 to the 32nd plus one, beyond int range, so this checks that contentID is
		// kept whole as a long.
		assertEquals(4294967297L, p.contentID);
		assertEquals(45.5, p.timeStamp, 0);
		assertEquals(0.75f, p.confidence, 0);
		assertEquals(3, p.referenceTime);
		assertEquals(-7, p.offset);
		// a key missing or unusable keeps its default, and the others are still read
		p = Core.convertPayloadJSONtoObject("{\"payloadType\":9,\"contentID\":\"x\",\"timeStamp\":30}");
		assertEquals(PayloadType.TYPE_NOT_IDENTIFIED, p.payloadType);
		// The string x cannot be read as a number, so contentID stays 0, while the whole-number
		// timeStamp 30 still reads as 30.0.
		assertEquals(0, p.contentID);
		assertEquals(30, p.timeStamp, 0);
		assertNull(Core.convertPayloadJSONtoObject("payload"));
	}

	@Test
	public void allarmeDalJson() {
		AlarmEvent a = Core.convertAlarmJSONtoObject("{\"type\":2,\"code\":-204,\"message\":\"licenza non valida\"}");
		assertEquals(AlarmEventType.TYPE_ERROR, a.type);
		assertEquals(AlarmEventCode.ERROR_LICENSE, a.code);
		assertEquals("licenza non valida", a.message);
		a = Core.convertAlarmJSONtoObject("{\"type\":1,\"code\":-400}");
		assertEquals(AlarmEventType.TYPE_WARNING, a.type);
		assertEquals(AlarmEventCode.WARNING_FLUSH_QUEUE, a.code);
		// a negative or unknown type keeps TYPE_INFO, an unknown code is INFO_NOTHING
		a = Core.convertAlarmJSONtoObject("{\"type\":-1,\"code\":-999}");
		assertEquals(AlarmEventType.TYPE_INFO, a.type);
		assertEquals(AlarmEventCode.INFO_NOTHING, a.code);
		// With no message key in the JSON, the message stays null.
		assertNull(a.message);
		// Type 3 lies past the known values and also falls back to TYPE_INFO.
		assertEquals(AlarmEventType.TYPE_INFO, Core.convertAlarmJSONtoObject("{\"type\":3}").type);
		assertNull(Core.convertAlarmJSONtoObject("{"));
	}
}
