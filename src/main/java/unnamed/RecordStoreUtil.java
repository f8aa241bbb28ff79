package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * One record a store, record 1: the registers and each save slot live in a store of their own
 * name.
 */
public class RecordStoreUtil {

	/**
	 * Null when the store is missing or empty.
	 */
	public static byte[] loadRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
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
				store.setRecord(1, data, 0, data.length);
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
