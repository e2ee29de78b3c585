import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

	/**
	 * Record store handle used for all persistent reads and writes.
	 */
	private static RecordStore store = null;

	/**
	 * Opens the record store, creating it if necessary.
	 *
	 * @throws Exception when the store cannot be opened.
	 */
	public static void open() throws Exception {
		try {
			// Passing true creates the store on first use, so open() must run before any other
			// method here, or the static handle is still null.
			store = RecordStore.openRecordStore("data15", true);
		} catch(RecordStoreException ex) {
			throw ex;
		}
	}

	/**
	 * Returns the number of records currently stored.
	 *
	 * @return number of saved records.
	 * @throws Exception when the store is unavailable.
	 */
	public static int recordCount() throws Exception {
		try {
			return store.getNumRecords();
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * Adds a new record to the store.
	 *
	 * @param data serialized record data.
	 * @throws Exception when the write fails.
	 */
	public static void append(byte[] data) throws Exception {
		try {
			store.addRecord(data, 0, data.length);
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * Replaces the contents of an existing record.
	 *
	 * @param index zero-based record index.
	 * @param data serialized record data.
	 * @throws Exception when the write fails.
	 */
	public static void writeRecord(int index, byte[] data) throws Exception {
		try {
			// Record IDs in a record store start at 1, so the zero-based index is shifted by one.
			// This assumes records were only ever appended and never deleted, leaving the IDs
			// contiguous.
			store.setRecord(index + 1, data, 0, data.length);
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * Reads one saved record.
	 *
	 * @param index zero-based record index.
	 * @return serialized record data.
	 * @throws Exception when the record cannot be read.
	 */
	public static byte[] readRecord(int index) throws Exception {
		try {
			// This uses the same index-to-ID shift as writeRecord(). An index at or beyond
			// recordCount() fails with the store's exception.
			return store.getRecord(index + 1);
		} catch(Exception ex) {
			throw ex;
		}
	}

}
