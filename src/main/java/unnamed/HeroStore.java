/*
 * Loads every record of the "hero" record store into an array, reading record ids 1 to n in order,
 * so it needs contiguous ids. Returns null when the store does not exist.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class HeroStore {
    public HeroStore(int i) {
    }

    public static byte[][] loadHeroRecords() {
        byte records[][] = null;
        RecordStore store = null;
        try {
            // false means a missing store throws instead of being created.
            store = RecordStore.openRecordStore("hero", false);
            if (store != null) {
                records = new byte[store.getNumRecords()][];
                for (int i = 0; i < store.getNumRecords(); i++) {
                    records[i] = store.getRecord(i + 1);
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException rs) {
            records = null;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception closed) {
            }
        }
        return records;
    }
}
