/*
 * Tests score upload and the ranking through the menus, reading the static fields of
 * unnamed.ForumRank. upload() stores the points in the canvas's saveValue and picks menu entry 0,
 * then entry 2. It confirms with SOFT_LEFT and waits until loading is false. The test uploads
 * 4321, opens the ranking from entry 3 and expects that one row, then uploads 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankingTest {
    static Object rank(String field) throws Exception {
        return Phone.get("unnamed.ForumRank", field);
    }

    static void upload(long points) throws Exception {
        Phone.set(Phone.canvas(), "saveValue", points);
        Phone.select(0);
        Phone.press(Phone.FIRE);
        Phone.waitMode(37);
        Phone.select(2);
        Phone.press(Phone.FIRE);
        // scoreReady must already be true after the confirm and before SOFT_LEFT sends the score.
        assertEquals(Boolean.TRUE, rank("scoreReady"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the upload's answer", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Boolean.FALSE.equals(rank("loading"));
            }
        });
        Phone.frames(2);
    }

    @Test
    public void anUploadedScoreIsRankedAndZeroIsNotEnough() throws Exception {
        Phone.startToMenu();
        upload(4321L);
        // The first upload must report rank 1 in its message.
        assertTrue(rank("message").toString().contains("1"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMode(1);
        Phone.select(3);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, rank("rankReady"));
        Phone.waitFor("the ranking", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Boolean.FALSE.equals(rank("loading"));
            }
        });
        String[][] rows = (String[][]) rank("rankData");
        assertEquals(1, rows.length);
        assertEquals("4321", rows[0][0]);
        Phone.press(Phone.SOFT_RIGHT);
        upload(0L);
        // A zero score gets this fixed message in place of a rank.
        assertEquals("\u60a8\u7684\u5206\u6570\u8fd8\u4e0d\u8db3\u4ee5\u8fdb\u5165\u6392\u884c\u699c", rank("message"));
        // the screen shows that text, not the earlier upload's answer
        assertEquals(rank("message"), String.join("", (String[]) rank("messageLines")));
    }
}
