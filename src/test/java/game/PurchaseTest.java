package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PurchaseTest {
    @Test
    public void reviveActivationAndBrickStyleEachEndUnpaid() throws Exception {
        // The ball is lost on the last life, which brings up the revive offer.
        Object s = Phone.loseLastLife();
        Phone.buyAndCancel();
        // not revived: the game is lost
        Phone.frames(10);
        // After the refused revive, FIRE goes to the stage select (mode 27).
        Phone.press(Phone.FIRE);
        Phone.waitMode(27);
        assertEquals(0, Phone.num(s, "lives"));

        // the trial used up: a new game's stage select asks for the activation, and goes back unpaid
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMode(37);
        Object shop = Phone.shop();
        ((byte[]) Phone.get(shop, "saved"))[2] = 2;
        Phone.press(Phone.FIRE);
        Phone.waitMode(15);
        Phone.press(Phone.FIRE);
        Phone.buyAndCancel();
        // the menu was paused while hidden: confirm returns to it
        Phone.press(Phone.FIRE);
        Phone.waitMode(1);

        // the brick style shop: its main-menu entry shows only once the game is activated
        Phone.call(Phone.menu(), "setMode", 30);
        Phone.waitMode(30);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMode(24);
        Phone.press(Phone.FIRE);
        Phone.buyAndCancel();
        Phone.press(Phone.FIRE);
        Phone.waitMode(30);
        assertEquals(1, ((java.util.Vector<?>) Phone.get(Phone.menu(), "extraItems")).size());

        // The "charge" store keeps three bytes per item. The second byte of each item counts
        // purchases.
        RecordStore store = RecordStore.openRecordStore("charge", false);
        byte[] charge = store.getRecord(1);
        store.closeRecordStore();
        for (int id = 0; id < 10; id++) {
            assertFalse((Boolean) Phone.call(shop, "isPurchased", id));
            assertEquals(0, charge[3 * id + 1]);
        }
    }
}
