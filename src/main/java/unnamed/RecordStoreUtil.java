package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * One record a store: the registers and each save slot live in a store of their own name.
 */
public class RecordStoreUtil {

	/**
	 * Null when the store is missing or empty.
	 */
	public static byte[] loadRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() == 0) {
				return null;
			}
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	public static void saveRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	public static boolean hasRecords(String name) {
		return loadRecord(name) != null;
	}

	private static void close(RecordStore store) {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
