package game;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptLeadsThroughTheIntroToTheMenu() throws Exception {
        Phone.startToMenu();
        assertNotNull(Phone.menu());
    }
}
