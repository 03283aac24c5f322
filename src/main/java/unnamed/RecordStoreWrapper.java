/*
 * Wraps a MIDP RecordStore so that each record's bytes are scrambled with a key built from device
 * system properties before storage and unscrambled on reading. Writes go through encodeRecord,
 * which appends a five-byte checksum; getRecord verifies that checksum against the stored bytes
 * before decoding, and enumerateRecords routes filters, comparators and returned records through
 * the same decoding. Record sizes and partial reads are adjusted for the checksum bytes, while the
 * remaining methods pass straight through to the wrapped store.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreWrapper {

    /**
     * Wrapped store, taken as given by the constructor; every instance method delegates to it.
     */
    private RecordStore store;

    public RecordStoreWrapper(RecordStore store) {
	this.store = store;
    }

    public static RecordStoreWrapper openRecordStore(String recordStoreName, boolean createIfNecessary) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
	return new RecordStoreWrapper(RecordStore.openRecordStore(recordStoreName, createIfNecessary));
    }

    public static RecordStoreWrapper openRecordStore(String recordStoreName, boolean createIfNecessary, int authmode, boolean writable) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        return new RecordStoreWrapper(RecordStore.openRecordStore(recordStoreName, createIfNecessary, authmode, writable));
    }

    public static RecordStoreWrapper openRecordStore(String recordStoreName, String vendorName, String suiteName) throws RecordStoreException, RecordStoreNotFoundException {
        return new RecordStoreWrapper(RecordStore.openRecordStore(recordStoreName, vendorName, suiteName));
    }

    public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
	this.store.closeRecordStore();
    }

    public static void deleteRecordStore(java.lang.String recordStoreName) throws RecordStoreException, RecordStoreNotFoundException {
        RecordStore.deleteRecordStore(recordStoreName);
    }

    public void setMode(int authmode, boolean writable) throws RecordStoreException {
	this.store.setMode(authmode, writable);
    }

    public static String[] listRecordStores() {
        return RecordStore.listRecordStores();
    }

    public String getName() throws RecordStoreNotOpenException {
        return this.store.getName();
    }

    // Derives a key from the platform and device identifier properties.
    static byte[] getDeviceKey() {
	// Values of whichever of these properties are set are concatenated in this order, and unset
	// ones are skipped.
	String[] keys = { "Platform", "microedition.platform", "phone.imei", "com.nokia.imei", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei" };
	String ids = "";
	for (int i = 0; i < keys.length; i ++) {
	    String id = System.getProperty( keys[i] );
	    if (id != null) ids = ids + id;
	}
	byte[] result = { 0, 0, 0, 0, 0, 0 };
	byte[] idBytes = ids.getBytes();
	// Each identifier byte is XORed into every one of the six key bytes, so all six receive the
	// same XORs and the key depends only on the combined XOR of the identifier bytes.
	for (int i = 0; i < idBytes.length; i ++) {
	    for (int j = 0; j < result.length; j ++) {
		result[j] ^= idBytes[i];
	    }
	}
	return result;
    }

    public int getVersion() throws RecordStoreNotOpenException {
        return this.store.getVersion();
    }

    public int getNumRecords() throws RecordStoreNotOpenException {
        return this.store.getNumRecords();
    }

    public int getSize() throws RecordStoreNotOpenException {
        return this.store.getSize();
    }

    public int getSizeAvailable() throws RecordStoreNotOpenException {
        return this.store.getSizeAvailable();
    }

    public long getLastModified() throws RecordStoreNotOpenException {
        return this.store.getLastModified();
    }

    public void addRecordListener(RecordListener listener) {
        this.store.addRecordListener(listener);
    }

    public void removeRecordListener(RecordListener listener) {
        this.store.removeRecordListener(listener);
    }

    public int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException {
        return this.store.getNextRecordID();
    }

    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
	// The stored record is numBytes + 5 bytes long, and the returned ID is the one assigned by the
	// underlying store.
	byte[] buf = encodeRecord(data, offset, numBytes);
        return this.store.addRecord(buf, 0, buf.length);
    }

    // XORs the data with the device key and appends a 5-byte checksum.
    static byte[] encodeRecord(byte[] data, int offset, int num) {
	// Makes room for the scrambled data plus the 5 checksum bytes; the data is copied first, so
	// the caller's array is left unchanged.
	byte[] buf = new byte[num + 5];
	System.arraycopy(data, offset, buf, 0, num);

	byte[] code = getDeviceKey();
	byte[] checksum = {5,2,3,4,1};

	int k = code.length;
	// Byte i is XORed with key bytes 0 through i % k, a running prefix of the key; for example,
	// with k = 6, byte 8 gets code[0]^code[1]^code[2]. Running the same pass again restores the
	// input, which decodeRecord relies on.
	for (int i = 0; i < num; i ++) {
	    int y = i % k;
	    for (int j = 0; j <= y; j ++) {
		buf[i] ^= code[j];
	    }
	    // The checksum is taken over the scrambled bytes, so getRecord can check it before
	    // decoding; byte i folds into slot i % 5.
	    checksum[i % 5] ^= buf[i];
	}

	System.arraycopy(checksum, 0, buf, num, 5);
	return buf;
    }

    public void deleteRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        this.store.deleteRecord(recordId);
    }

    public int getRecordSize(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
	int size = this.store.getRecordSize(recordId);
	// Reports the length the caller sees, without the checksum; records shorter than 5 bytes are
	// reported at their stored size.
	if (size >= 5) size -= 5;
        return size;
    }

    public int getRecord(int recordId, byte[] buffer, int offset) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] buf = getRecord(recordId);
	// A failed checksum gives 0 bytes copied rather than an exception.
	if (buf == null) return 0;
	int len = buf.length;
	// Data that would run past the end of buffer is truncated, and the count actually copied is
	// returned.
	if (offset + len > buffer.length) len = buffer.length - offset;
	System.arraycopy(buf, 0, buffer, offset, len);
        return len;
    }

    // Verifies the trailing checksum and decodes the data; returns null if the checksum does not match.
    public byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
	byte[] buf = this.store.getRecord(recordId);
	if (buf == null) return null;

	byte[] code = getDeviceKey();
	byte[] checksum = {5,2,3,4,1};

	// len is the payload length; the last five bytes are the stored checksum.
	int len = buf.length - 5; 
	// Recomputes the checksum from the same starting table over the still-scrambled bytes,
	// mirroring encodeRecord.
	for (int i = 0; i < len; i ++) {
	    checksum[i % 5] ^= buf[i];
	}

	for (int i = 0; i < 5; i ++) {
	    if (buf[i + len] != checksum[i]) return null;
	}

	int k = code.length;
	// Applies the same prefix XOR as encodeRecord, which undoes it in place on the array returned
	// by the store.
	for (int i = 0; i < len; i ++) {
	    int y = i % k;
	    for (int j = 0; j <= y; j ++) {
		buf[i] ^= code[j];
	    }
	}

	// Copies out only the payload, dropping the checksum.
	byte[] data = new byte[len];
	System.arraycopy(buf, 0, data, 0, len);

        return data;
    }

    public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
	// Replaces the record with a freshly encoded copy, so its stored size becomes numBytes + 5.
	byte[] buf = encodeRecord(newData, offset, numBytes);
        this.store.setRecord(recordId, buf, 0, buf.length);
    }

    // The records it hands back are decoded as getRecord decodes them, and the filter and comparator see decoded data.
    public RecordEnumeration enumerateRecords(final RecordFilter filter, final RecordComparator comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
        // A null filter or comparator is passed on as null. The adapters decode without checking
        // the checksum, so they also see data from records that getRecord would reject.
        final RecordEnumeration e = this.store.enumerateRecords(filter == null ? null : new RecordFilter() {
	    public boolean matches(byte[] candidate) {
		return filter.matches(decodeRecord(candidate));
	    }
	}, comparator == null ? null : new RecordComparator() {
	    public int compare(byte[] rec1, byte[] rec2) {
		return comparator.compare(decodeRecord(rec1), decodeRecord(rec2));
	    }
	}, keepUpdated);
	return new RecordEnumeration() {
	    public int numRecords() { return e.numRecords(); }
	    // Records come back through getRecord, so a record with a bad checksum yields null instead
	    // of data.
	    public byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException { return getRecord(e.nextRecordId()); }
	    public int nextRecordId() throws InvalidRecordIDException { return e.nextRecordId(); }
	    public byte[] previousRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException { return getRecord(e.previousRecordId()); }
	    public int previousRecordId() throws InvalidRecordIDException { return e.previousRecordId(); }
	    public boolean hasNextElement() { return e.hasNextElement(); }
	    public boolean hasPreviousElement() { return e.hasPreviousElement(); }
	    public void reset() { e.reset(); }
	    public void rebuild() { e.rebuild(); }
	    public void keepUpdated(boolean keepUpdated) { e.keepUpdated(keepUpdated); }
	    public boolean isKeptUpdated() { return e.isKeptUpdated(); }
	    public void destroy() { e.destroy(); }
	};
    }

    // A stored record's data without its checksum: the XOR with the device key undoes itself.
    static byte[] decodeRecord(byte[] stored) {
	// stored must hold at least the five checksum bytes; the checksum itself is not verified here.
	byte[] buf = new byte[stored.length - 5];
	// Runs the encoding pass over the payload only, then copies just buf.length bytes, which drops
	// the checksum that encodeRecord appends.
	System.arraycopy(encodeRecord(stored, 0, buf.length), 0, buf, 0, buf.length);
	return buf;
    }
}
