/*
 * Checks RecordStoreWrapper against MicroEmulator's in-memory record store, which host() installs
 * once so the MIDP RecordStore calls work without a device. One test writes through the wrapper
 * and reads the record back. It then changes one stored bit through the raw RecordStore and
 * expects the wrapper to return null. The other checks that enumeration filters and sorts through
 * the wrapper.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordStoreWrapperTest {

	@BeforeClass
	public static void host() {
		// MicroEmulator's own record store, kept in memory.
		Common emulator = new Common(null);
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		rms.init(emulator);
		// The raw and wrapper stores opened later resolve to this one memory manager, so they see
		// the same records.
		emulator.setRecordStoreManager(rms);
	}

	@Test
	public void recordComesBackEqualAndTamperedRecordAsNull() throws Exception {
		byte[] data = "save slot 1: level 7".getBytes("UTF-8");
		RecordStoreWrapper store = RecordStoreWrapper.openRecordStore("game1", true);
		int id = store.addRecord(data, 0, data.length);
		assertArrayEquals(data, store.getRecord(id));
		store.closeRecordStore();

		RecordStore raw = RecordStore.openRecordStore("game1", false);
		byte[] stored = raw.getRecord(id);
		// Flips the low bit of byte 3, which needs the stored record to be at least four bytes
		// long.
		stored[3] ^= 1;
		raw.setRecord(id, stored, 0, stored.length);
		raw.closeRecordStore();
		store = RecordStoreWrapper.openRecordStore("game1", false);
		assertNull(store.getRecord(id));
		store.closeRecordStore();
	}

	@Test
	public void enumerationFiltersSortsAndHandsBackDecodedRecords() throws Exception {
		RecordStoreWrapper store = RecordStoreWrapper.openRecordStore("list", true);
		for (String text : new String[] { "b slot 2", "x other", "a slot 1" }) {
			// All the texts are ASCII, so the character count equals the UTF-8 byte count.
			store.addRecord(text.getBytes("UTF-8"), 0, text.length());
		}
		RecordFilter slots = candidate -> new String(candidate).contains("slot");
		// signum maps compareTo onto RecordComparator's PRECEDES, EQUIVALENT and FOLLOWS values
		// (-1, 0, 1).
		RecordComparator byText = (a, b) -> Integer.signum(new String(a).compareTo(new String(b)));
		RecordEnumeration records = store.enumerateRecords(slots, byText, false);
		assertEquals(2, records.numRecords());
		assertEquals("a slot 1", new String(records.nextRecord(), "UTF-8"));
		assertEquals("b slot 2", new String(records.nextRecord(), "UTF-8"));
		records.destroy();
		store.closeRecordStore();
	}
}
