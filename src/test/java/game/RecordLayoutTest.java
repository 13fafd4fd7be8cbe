/*
 * Checks how the game's saved data is laid out. saveGame must write five records of 12, 8, 6, 48
 * and 1 bytes, and loadHeroRecords must read the same bytes back. The second test runs the
 * activation purchase three times and declines each one. It then checks whether a trial is still
 * left and reads the "charge" record.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordLayoutTest {
    @BeforeClass
    public static void menu() throws Exception {
        Phone.startToMenu();
    }

    @Test
    public void theSaveIsFiveRecordsWithTheScoreBigEndian() throws Exception {
        Object c = Phone.canvas();
        // 0x123456789 needs more than 32 bits, so all eight bytes are checked: 00 00 00 01 23 45
        // 67 89.
        Phone.set(c, "saveValue", 0x123456789L);
        ((byte[]) Phone.get("game.GameUtil", "soundSettings"))[1] = 1;
        Phone.call(c, "saveGame");
        byte[][] saved = Phone.hero();
        int[] lengths = new int[saved.length];
        for (int i = 0; i < saved.length; i++) {
            lengths[i] = saved[i].length;
        }
        assertArrayEquals(new int[] {12, 8, 6, 48, 1}, lengths);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x23, 0x45, 0x67, (byte) 0x89}, saved[1]);
        assertEquals(1, saved[4][0]);
        assertArrayEquals(saved, (byte[][]) Phone.call(Phone.type("unnamed.HeroStore"), "loadHeroRecords"));
    }

    @Test
    public void theTrialCountsTwoActivationOffersAndNoMore() throws Exception {
        final Object shop = Phone.shop();
        boolean[] trial = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // runPurchase runs on its own thread. This thread waits for shop state 2, sends
            // SOFT_RIGHT and then waits at most 5 seconds for the purchase to end.
            Thread offer = new Thread(new Runnable() {
                public void run() {
                    try {
                        Phone.call(shop, "runPurchase", 0);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            offer.start();
            Phone.waitShop(2);
            Phone.shopKey(Phone.SOFT_RIGHT);
            offer.join(5000L);
            trial[i] = (Boolean) Phone.call(shop, "isTrialAvailable", 0);
        }
        assertArrayEquals(new boolean[] {true, false, false}, trial);
        RecordStore store = RecordStore.openRecordStore("charge", false);
        byte[] charge = store.getRecord(1);
        store.closeRecordStore();
        // three bytes an item: messages sent, bought, trial uses
        assertEquals(30, charge.length);
        // A trial is left after the first offer and none after the second. The third offer leaves
        // the trial count for item 0 at 2.
        assertArrayEquals(new byte[] {0, 0, 2}, new byte[] {charge[0], charge[1], charge[2]});
    }
}
