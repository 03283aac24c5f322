package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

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
		stored[3] ^= 1;
		raw.setRecord(id, stored, 0, stored.length);
		raw.closeRecordStore();
		store = RecordStoreWrapper.openRecordStore("game1", false);
		assertNull(store.getRecord(id));
		store.closeRecordStore();
	}
}
