/*
 * Runs a phone game on a fixed 240 by 320 canvas. A thread started in the constructor loops once
 * per frame: it turns the key bitmask built by the key callbacks into held and newly pressed
 * masks, advances the scene chosen by the byte state, updates sound, repaints synchronously and
 * then waits out the frame delay. State 8 asks about sound, 0 plays the title scene and then loads
 * the five-record save, 10 to 12 show a progress screen while one loading step runs per frame, 3
 * is the menu and 5 the game screen. When a stop or exit is requested, the loop ends, sound is
 * destroyed, the save is written to the "hero" record store and references are dropped before the
 * MIDlet is destroyed.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.HeroStore;
import unnamed.ImageUtil;
import unnamed.ItemMenu;
import unnamed.SoundManager;
import unnamed.SoundPrompt;

/**
 * Canvas and Runnable at once: the constructor starts a thread on this object, so run executes
 * alongside the UI thread, which calls keyPressed, keyReleased and hideNotify and shares fields
 * with the loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Six images drawn only by the loading screen (states 10 to 12): slots 0 to 3 from /lo0.png to
     * /lo3.png are the pieces of the progress bar, slot 4 the frame drawn at (24, 170) and slot 5
     * the image drawn at the origin.
     */
    private Image[] uiImages;
    /**
     * Loaded in paint the first time the finished title scene is drawn, and set back to null when
     * state 0 is left and on shutdown.
     */
    private Image logoImage;

    /**
     * Created by initGame once the sound prompt is answered; released and set to null when the
     * title scene is left or the game shuts down.
     */
    private TitleScene intro;

    /**
     * One flag per key bit index (0 to 18 are used), kept so keyReleased can work out direction
     * from the keys still down.
     */
    private boolean[] keyState = new boolean[20];
    /**
     * -1 while a left key is the deciding key, 1 for right and 0 for none.
     */
    public int direction = 0;

    private GameMIDlet midlet;

    /**
     * Entries from /data.bin, shared statically; the loading screen reads entries 117 to 123.
     */
    public static String[] texts = null;
    /**
     * Offset of the loading-screen text from entry 117, chosen by setState and bumped past 3 by
     * paint.
     */
    private int textIndex;

    private Thread thread;

    /**
     * Set when the game screen reaches its state 4; besides ending the loop it runs one last input
     * pass and makes paint draw nothing unless paused.
     */
    public boolean exitRequested = false;

    /**
     * Ends the loop like exitRequested, without the final input pass; cleanup also reads it.
     */
    public boolean stopRequested = false;

    /**
     * Timestamps for frame pacing: now is re-read while waiting and lastFrame marks where the next
     * frame's wait starts counting.
     */
    private long now = 0L;
    private long lastFrame = 0L;

    /**
     * Stays -1 until the constructor sets 8; with -1 no case matches in run or paint.
     */
    private byte state = -1;
    /**
     * Frames run since start, counted even while paused.
     */
    public static int tickCount = 0;

    /**
     * Five save records: [0] 12 bytes of level flags, two per level, [1] the score as 8 big-endian
     * bytes, [2] 6 bytes, [3] 48 bytes and [4] the one-byte volume level.
     */
    public byte[][] saveData = null;
    /**
     * True when record 0 marks level 0 with 2, or with 1 and a second byte of at least 1; also set
     * true by saveGame.
     */
    public boolean saveValid = false;
    /**
     * Score decoded from record 1 when the save is loaded and encoded back into it by saveGame.
     */
    public long saveValue = 0L;

    public static boolean keyHeld;
    /**
     * MIDlet-Version from the descriptor, shown after "DEBUG" when developer is set.
     */
    private static String version = new String();
    private static boolean developer = false;
    /**
     * State the previous frame began in, so states 3 and 5 start their music only on the first
     * frame after a loading state: in the next frame lastState already equals the current state.
     */
    private int lastState;
    /**
     * Minimum milliseconds between frame starts; 20 gives at most 50 frames per second.
     */
    private long frameDelay;
    /**
     * Set by hideNotify outside state 5; only the confirm key clears it, in run.
     */
    private boolean paused;

    /**
     * Loading step counter handed to the menu or screen in states 10 to 12; it rises by one each
     * frame and is set to 0 when the title scene is left.
     */
    public int stepIndex;
    /**
     * Percentage from 0 to 100 for the loading bar; setState sets it to 0 on entering a loading
     * state.
     */
    public int progress;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        // The thread is started before state 8 is set and the images are loaded, so the first
        // frames can run with state -1 and no images.
        this.thread = new Thread(this);
        this.thread.start();
        setFullScreenMode(true);
        version = midlet.getAppProperty("MIDlet-Version");
        // A missing version leaves developer false; any value other than "1.0" or "1.0.0", for
        // example "1.0.1", makes paint draw "DEBUG1.0.1".
        if (version != null && !version.equals("1.0") && !version.equals("1.0.0")) {
            developer = true;
        }
        setState((byte) 8);
        // Published so other game classes reach this canvas through GameUtil.
        GameUtil.canvas = this;
        this.frameDelay = 20L;
        this.paused = false;
        loadImages();
    }

    private void loadImages() {
        // A failed load prints the error and stops the loop: slots loaded before it keep their
        // images and the rest stay null.
        try {
            uiImages = new Image[6];
            for (int i = 0; i < 4; i++) {
                // Builds "/lo0.png" up to "/lo3.png".
                uiImages[i] = Image.createImage(new StringBuffer("/lo").append(i).append(".png").toString());
            }
            uiImages[4] = GameUtil.loadImage("/Always/frame.png");
            uiImages[5] = GameUtil.loadImage("/role/29.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the link as pending when a stop was requested, then asks ItemMenu to open the game
     * URL.
     */
    public final void cleanup() {
        if (this.stopRequested) {
            ItemMenu.setLinkPending();
        }
        ItemMenu.openGameUrl();
    }

    public final void run() {
        try {
            this.now = System.currentTimeMillis();
            this.lastFrame = System.currentTimeMillis();
            // Sound is initialized on the loop thread before the first frame, since every frame
            // calls SoundManager.getInstance().updateAll().
            SoundManager.initialize();
            // Both flags are checked once per frame, so a request takes effect after the frame in
            // progress.
            while (!this.stopRequested && !this.exitRequested) {
                tickCount++;
                // the keys held at the start of this frame
                KeyState.currentKeys = KeyState.getHeldKeys();
                // pressedKeys holds only keys that went down this frame: previous 0b0110 and current
                // 0b0011 give 0b0001, so a held key fires once.
                KeyState.pressedKeys = ~KeyState.previousKeys & KeyState.currentKeys;
                KeyState.previousKeys = KeyState.currentKeys;
                // While paused, music is stopped every frame. Only confirm ends the pause. Loading
                // states 10 to 12 leave music off.
                if (this.paused) {
                    if (SoundManager.getInstance() != null) {
                        SoundManager.getInstance().stopBgm();
                    }
                    if (KeyState.isConfirmPressed()) {
                        this.paused = false;
                        System.out.println(this.state);
                        // Music resumes only outside the loading states; for them the next scene
                        // starts its own music.
                        if (this.state != 10 && this.state != 11 && this.state != 12 && SoundManager.getInstance() != null) {
                            SoundManager.getInstance().resumeBgm();
                        }
                        // Clearing events here keeps the confirm press that ended the pause from
                        // reaching the scene.
                        KeyState.clearEvents();
                    }
                } else {
                    // Taken before the switch because cases call setState; lastState must record
                    // the state this frame began in, not the one it moved to.
                    byte savedState = this.state;
                    switch (this.state) {
                        case 0:
                            this.intro.update();
                            // While the intro plays, any new key skips it. Once it has finished,
                            // only confirm moves on.
                            if ((!this.intro.timeline.isFinished() && KeyState.keyPressed()) || (this.intro.timeline.isFinished() && KeyState.isConfirmPressed())) {
                                try {
                                    this.intro.release();
                                    this.intro = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Save loading happens only here, when the title scene is left.
                                GameUtil.heroStore = new HeroStore(5);
                                this.saveData = null;
                                this.saveData = new byte[5][];
                                this.saveData = HeroStore.loadHeroRecords();
                                // A null result means no saved records, so resetSave builds the
                                // default records.
                                if (this.saveData != null) {
                                    // Examples: record 0 starting {2, …} is valid, {1, 0, …} is
                                    // not and {1, 1, …} is.
                                    if (this.saveData[0][0] != 2 && (this.saveData[0][0] != 1 || this.saveData[0][1] < 1)) {
                                        this.saveValid = false;
                                    } else {
                                        this.saveValid = true;
                                    }
                                    GameUtil.soundSettings[1] = this.saveData[4][0];
                                    if (SoundManager.getInstance() != null) {
                                        // Volume is (1 + level) * 100 / 3: level 0 gives 33, level
                                        // 1 gives 66, level 2 gives 100.
                                        SoundManager.setVolume(((1 + GameUtil.soundSettings[1]) * 100) / 3);
                                    }
                                    // stored score is big-endian
                                    byte[] arr = this.saveData[1];
                                    long score = 0L;
                                    if (arr != null) {
                                        for (int i = 0; i < arr.length; i++) {
                                            // Masking with 0xFF reads each byte as unsigned; bytes
                                            // {0, 0, 0, 0, 0, 0, 1, 44} give 1 * 256 + 44 = 300.
                                            score = (score << 8) + (arr[i] & 0xFF);
                                        }
                                    }
                                    this.saveValue = score;
                                } else {
                                    resetSave();
                                    this.saveValid = false;
                                    this.saveValue = 0L;
                                }
                                GameUtil.menu = new MenuScreen();
                                // State 10 runs the menu's loading steps before the menu is shown.
                                setState((byte) 10);
                                SoundManager.getInstance().stopBgm();
                                // The frame delay returns to 20 ms and the step counter to 0
                                // before the first loading step.
                                this.frameDelay = 20L;
                                this.stepIndex = 0;
                                this.logoImage = null;
                            }
                            break;
                        case 3:
                            // Menu music starts once, on the first frame after loading state 10 or
                            // 12.
                            if (this.lastState == 10 || this.lastState == 12) {
                                SoundManager.getInstance().loadBgm(4, true);
                            }
                            GameUtil.menu.handleKey(KeyState.pressedKeys);
                            break;
                        case 5:
                            // Game music starts once, on the first frame after loading state 11.
                            if (this.lastState == 11) {
                                SoundManager.getInstance().loadBgm(1, false);
                            }
                            GameUtil.screen.updateState();
                            // A game screen state of 4 ends the loop through the exit path.
                            if (GameUtil.screen != null && GameScreen.getState() == 4) {
                                this.exitRequested = true;
                            }
                            break;
                        case 8:
                            // Confirm answers yes and right soft answers no; the prompt keeps
                            // being shown until getChoice returns 1, 2 or 3.
                            if (KeyState.isConfirmPressed()) {
                                SoundPrompt.onYes();
                            } else if (KeyState.isRightSoftPressed()) {
                                SoundPrompt.onNo();
                            }
                            switch (SoundPrompt.getChoice()) {
                                // Choice 1 turns sound effects and music on, 2 turns both off, 3
                                // leaves them as they are; all three move to the title scene.
                                case 1:
                                    SoundManager.getInstance().setSeEnabled(true);
                                    SoundManager.getInstance().setBgmEnabled(true);
                                    GameUtil.soundSettings[0] = 1;
                                    setState((byte) 0);
                                    // Garbage is collected before initGame loads the strings and
                                    // the title scene.
                                    System.gc();
                                    initGame();
                                    break;
                                case 2:
                                    SoundManager.getInstance().setBgmEnabled(false);
                                    SoundManager.getInstance().setSeEnabled(false);
                                    GameUtil.soundSettings[0] = 0;
                                    setState((byte) 0);
                                    System.gc();
                                    initGame();
                                    break;
                                case 3:
                                    setState((byte) 0);
                                    System.gc();
                                    initGame();
                                    break;
                            }
                            break;
                        case 10:
                            // One loading step per frame; states 10 and 12 differ only in the flag
                            // given to the menu.
                            GameUtil.menu.setLoadProgress(this.stepIndex++, true);
                            break;
                        case 11:
                            GameUtil.screen.loadFrame(this.stepIndex++);
                            break;
                        case 12:
                            GameUtil.menu.setLoadProgress(this.stepIndex++, false);
                            break;
                    }
                    this.lastState = savedState;
                }
                // Sound is updated every frame, paused or not.
                SoundManager.getInstance().updateAll();
                // Painting finishes before the wait starts, so the wait covers the frame's full
                // work.
                repaintNow();
                this.now = System.currentTimeMillis();
                try {
                    // Spins with yield until frameDelay has passed since lastFrame: with a delay
                    // of 20 and 8 ms spent, it spins about 12 ms; a frame slower than the delay
                    // does not wait.
                    while (this.now - this.lastFrame < this.frameDelay) {
                        this.now = System.currentTimeMillis();
                        Thread.yield();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The next wait counts from here, so frame starts are at least frameDelay apart.
                this.lastFrame = this.now;
            }
            SoundManager.destroy();
            // Runs before saveData is cleared below, since saveGame writes those records.
            saveGame();
            if (GameUtil.screen != null) {
                GameUtil.screen.releaseResources();
                GameUtil.screen = null;
            }
            if (GameUtil.menu != null) {
                GameUtil.menu.release();
                GameUtil.menu = null;
            }
            if (this.saveData != null) {
                for (int i = 0; i < this.saveData.length; i++) {
                    this.saveData[i] = null;
                }
                this.saveData = null;
            }
            if (this.intro != null) {
                this.intro.release();
                this.intro = null;
            }
            if (this.uiImages != null) {
                for (int i = 0; i < this.uiImages.length; i++) {
                    this.uiImages[i] = null;
                }
            }
            this.uiImages = null;
            this.logoImage = null;
            if (this.exitRequested) {
                // Runs exactly once: a last input read and repaint so SoundPrompt can react before
                // the app is destroyed.
                for (boolean done = false; !done; done = true) {
                    KeyState.currentKeys = KeyState.getHeldKeys();
                    KeyState.pressedKeys = ~KeyState.previousKeys & KeyState.currentKeys;
                    KeyState.previousKeys = KeyState.currentKeys;
                    if (KeyState.isConfirmPressed()) {
                        SoundPrompt.onYes();
                    } else if (KeyState.isRightSoftPressed()) {
                        SoundPrompt.onNo();
                    }
                    repaintNow();
                }
            }
            this.midlet.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the 124 text entries, replaces entries 49 and 48 with built-in text and creates the
     * title scene; run calls it once the sound prompt is answered.
     */
    private void initGame() {
        (texts = loadStrings(124, "/data.bin"))[49] = "\u5149\u660e\u4e4b\u98ce|\u52b2\u7206\u6253\u7816\u5757|||\u7248\u672c1.0|\u00a9NOVA||\u5f00\u53d1\u5546\uff1a|\u682a\u5f0f\u4f1a\u793e\u8bfa\u74e6||\u5ba2\u670d\u7535\u8bdd|010-|55500000-000||\u5ba2\u670d\u90ae\u7bb1|service@|nova.example|\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01||\u672c\u8f6f\u4ef6\u4f7f\u7528|DynaFont \u3002|DynaFont\u662f |DynaComware|Taiwan Inc.|\u7684\u6ce8\u518c\u5546\u6807\u3002";
        texts[48] = "| |\u64cd\u4f5c\u8bf4\u660e|\u6570\u5b57\u952e4/6\uff0c|\u65b9\u5411\u952e\u5de6/\u53f3\uff1a|\u63a7\u5236\u6321\u677f\u79fb\u52a8|\u6570\u5b57\u952e5\uff0c|\u786e\u8ba4\u952e\uff1a|\u89e6\u53d1\u9053\u5177\u6548\u679c|\u53f3\u8f6f\u952e\uff1a|\u6682\u505c\u83dc\u5355||\u9053\u5177\u8bf4\u660e|_A|\u53ef\u4ee5\u5c04\u51fa\u5b50\u5f39|_A|\u5177\u6709\u7a7f\u900f\u6548\u679c|_A|\u6321\u677f\u53d8\u957f|_A|\u6321\u677f\u53d8\u77ed|_A|\u80fd\u7834\u574f\u5404\u7c7b\u7816\u5757|_A|\u5c0f\u7403\u901f\u5ea6\u4e0a\u5347|_A|\u5c0f\u7403\u901f\u5ea6\u4e0b\u964d|_A|\u589e\u52a0\u4e00\u6b21\u751f\u547d|_A|\u589e\u52a0\u4e00\u5b9a\u5206\u6570|_A|\u4fdd\u62a4\u5c0f\u7403\u4e0d\u6389\u843d|_A|\u6321\u677f\u80fd\u5438\u4f4f\u5c0f\u7403|_A|\u5c0f\u7403\u4e00\u5206\u4e3a\u4e09|_A|\u5f3a\u5236\u7403\u5411\u6321\u677f\u79fb\u52a8|_A|\u8fc7\u5173\u5fc5\u9700||\u5f97\u5206\u8bf4\u660e|\u6e38\u620f\u4e2d\u7684\u5f97\u5206|\u53ef\u5728\u8d44\u6599\u5ba4\u8d2d\u4e70|\u5404\u7c7b\u56fe\u7247";
        this.intro = new TitleScene();
    }

    /**
     * Reads count strings in order with readUTF, each a two-byte length followed by modified
     * UTF-8. On a missing resource or short data the error is printed and the array is returned
     * with null from the failing entry on.
     */
    public static String[] loadStrings(int count, String resource) {
        String[] result = null;
        try {
            InputStream in = "".getClass().getResourceAsStream(resource);
            DataInputStream dis = new DataInputStream(in);
            result = new String[count];
            for (int i = 0; i < result.length; i++) {
                result[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the score and the volume level into records 1 and 4, then stores record i + 1 from
     * saveData[i]. With saveValue 300 the bytes are {0, 0, 0, 0, 0, 0, 1, 44}.
     */
    public final void saveGame() {
        // score is stored big-endian in 8 bytes
        long score = this.saveValue;
        byte[] bytes = new byte[8];
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = (byte) (score & 0xFFL);
            score >>= 8;
        }
        byte[][] data = this.saveData;
        if (data != null) {
            this.saveData[1] = bytes;
            this.saveData[4] = new byte[]{GameUtil.soundSettings[1]};
            RecordStore store = null;
            try {
                // Opening with false fails when the store does not exist, which sends the write to
                // the create-and-add path below.
                store = RecordStore.openRecordStore("hero", false);
                if (store != null) {
                    for (int i = 0; i < data.length; i++) {
                        store.setRecord(i + 1, data[i], 0, data[i].length);
                    }
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                // store missing, or a record could not be set: (re)create it and add the records
                try {
                    // A store that opened but could not take a record is closed and deleted, so
                    // the records are added again into a new store.
                    if (store != null) {
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore("hero");
                    }
                    // In a new store addRecord gives IDs from 1 in order, so data[i] again becomes
                    // record i + 1.
                    store = RecordStore.openRecordStore("hero", true);
                    for (int i = 0; i < data.length; i++) {
                        store.addRecord(data[i], 0, data[i].length);
                    }
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        this.saveValid = true;
    }

    /**
     * Level n uses byte 2n of record 0, so level 3 reads byte 6; any nonzero value counts as
     * unlocked.
     */
    public final boolean isUnlocked(int levelIndex) {
        return this.saveData[0][levelIndex * 2] != 0;
    }

    /**
     * Completed means byte 2n of record 0 equals 2.
     */
    public final boolean isCompleted(int levelIndex) {
        return this.saveData[0][levelIndex * 2] == 2;
    }

    /**
     * Same test as the one that sets saveValid when the save is loaded.
     */
    public final boolean canContinue() {
        return (this.saveData != null && this.saveData[0][0] == 2) || (this.saveData[0][0] == 1 && this.saveData[0][1] >= 1);
    }

    /**
     * Deletes the stored records if any were loaded and builds five zeroed records with level 0
     * unlocked. With earlier data the current volume level is kept; otherwise it becomes 2, volume
     * 100.
     */
    public final void resetSave() {
        boolean hadData = false;
        if (this.saveData != null) {
            try {
                RecordStore.deleteRecordStore("hero");
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < this.saveData.length; i++) {
                this.saveData[i] = null;
            }
            this.saveData = null;
            hadData = true;
        }
        this.saveData = new byte[5][];
        this.saveData[1] = new byte[8];
        this.saveData[0] = new byte[12];
        this.saveData[2] = new byte[6];
        this.saveData[3] = new byte[48];
        this.saveData[4] = new byte[1];
        for (int i = 0; i < this.saveData[1].length; i++) {
            this.saveData[1][i] = 0;
        }
        for (int i = 0; i < this.saveData[0].length; i++) {
            this.saveData[0][i] = 0;
        }
        // Only level 0 starts unlocked.
        this.saveData[0][0] = 1;
        for (int i = 0; i < this.saveData[2].length; i++) {
            this.saveData[2][i] = 0;
        }
        for (int i = 0; i < this.saveData[3].length; i++) {
            this.saveData[3][i] = 0;
        }
        if (hadData) {
            this.saveData[4][0] = GameUtil.soundSettings[1];
        } else {
            this.saveData[4][0] = 2;
            GameUtil.soundSettings[1] = this.saveData[4][0];
        }
        this.saveValue = 0L;
        if (SoundManager.getInstance() != null) {
            SoundManager.setVolume(((1 + GameUtil.soundSettings[1]) * 100) / 3);
        }
    }

    public final void paint(Graphics g) {
        // The paused screen blinks its message: bit 8 of the clock flips every 256 ms, and the
        // text is centred horizontally with its top at y 152 (anchor 17).
        if (this.paused) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            if ((System.currentTimeMillis() >> 8) % 2L == 1L) {
                g.drawString("\u6309\u786e\u8ba4\u952e\u8fd4\u56de", 120, 152, 17);
            }
            return;
        }
        // Once exit is requested nothing is drawn, unless paused.
        if (this.exitRequested) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (this.state) {
            case 0:
                if (this.intro == null) {
                    break;
                }
                this.intro.render(g);
                // The skip label is drawn white at the eight pixels around (1, 321) and then black
                // at (1, 321), giving black text with a white outline at the bottom-left corner
                // (anchor 36 is left and bottom).
                if (!this.intro.timeline.isFinished()) {
                    g.setFont(Font.getFont(0, 0, 8));
                    g.setColor(16777215);
                    g.drawString("跳过", 0, 320, 36);
                    g.drawString("跳过", 0, 322, 36);
                    g.drawString("跳过", 2, 320, 36);
                    g.drawString("跳过", 2, 322, 36);
                    g.drawString("跳过", 1, 322, 36);
                    g.drawString("跳过", 1, 320, 36);
                    g.drawString("跳过", 0, 321, 36);
                    g.drawString("跳过", 2, 321, 36);
                    g.setColor(0);
                    g.drawString("跳过", 1, 321, 36);
                }
                // Once the title scene has finished, the start prompt blinks every 256 ms with the
                // same outline, centred on x 120.
                if (this.intro.timeline.isFinished() && (System.currentTimeMillis() >> 8) % 2L == 1L) {
                    g.setFont(Font.getFont(0, 0, 8));
                    g.setColor(16777215);
                    g.drawString("请按确定键开始", 119, 296, 17);
                    g.drawString("请按确定键开始", 119, 298, 17);
                    g.drawString("请按确定键开始", 121, 296, 17);
                    g.drawString("请按确定键开始", 121, 298, 17);
                    g.drawString("请按确定键开始", 121, 297, 17);
                    g.drawString("请按确定键开始", 119, 297, 17);
                    g.drawString("请按确定键开始", 120, 296, 17);
                    g.drawString("请按确定键开始", 120, 298, 17);
                    g.setColor(0);
                    g.drawString("请按确定键开始", 120, 297, 17);
                }
                if (this.intro.timeline.isFinished()) {
                    // Loaded only once; a failed load prints the error and leaves logoImage null.
                    if (this.logoImage == null) {
                        try {
                            this.logoImage = Image.createImage("/title/sega.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    g.drawImage(this.logoImage, 210, 303, 0);
                }
                break;
            case 1:
            // States 1 and 3 both draw the menu.
            case 3:
                GameUtil.menu.paint(g);
                break;
            case 5:
                if (GameUtil.screen != null) {
                    GameUtil.screen.paint(g);
                }
                break;
            case 8:
                SoundPrompt.paint(g, 240, 320);
                break;
            case 10:
            case 11:
            case 12:
                if (this.uiImages[5] != null) {
                    g.drawImage(this.uiImages[5], 0, 0, 0);
                }
                if (this.uiImages[4] != null) {
                    g.drawImage(this.uiImages[4], 24, 170, 0);
                }
                g.setColor(16777215);
                g.setFont(Font.getFont(0, 0, 8));
                // Entry 120 is not shown: an offset of 3 is raised to 4 and stays there, so
                // offsets 0 to 6 show entries 117 to 123 except 120.
                if (117 + this.textIndex == 120) {
                    this.textIndex++;
                }
                MenuScreen.wrapAndDrawText(g, texts[117 + this.textIndex], 120, 212, 3, 22, null, 11);
                g.drawImage(this.uiImages[0], 120, 279, 3);
                // Filled width is 214 * progress / 100, for example 107 px at 50%; the clip from x
                // 26 shows only that part of the full bar image.
                int w = (214 * this.progress) / 100;
                g.setClip(26, 271, w, 18);
                g.drawImage(this.uiImages[1], 120, 280, 3);
                // The end piece is drawn right-anchored (anchor 10) two pixels past the filled
                // part while w is at most 184, which holds up to progress 86.
                if (w <= 184) {
                    g.drawImage(this.uiImages[2], 26 + w + 2, 280, 10);
                }
                g.setClip(0, 0, 240, 320);
                // Slot 3 is drawn twice, vertically centred at y 280 and meeting at x 120: anchor
                // 10 puts its right edge there and anchor 6 its left edge; ImageUtil receives 0
                // and 8192 as the last argument.
                ImageUtil.drawRegion(g, this.uiImages[3], 120, 280, 10, 0);
                ImageUtil.drawRegion(g, this.uiImages[3], 120, 280, 6, 8192);
                break;
        }
        if (developer) {
            // The version label is drawn red and right-anchored at the top-right corner (anchor
            // 24).
            g.setColor(16711680);
            g.drawString(new StringBuffer("DEBUG").append(version).toString(), 240, 2, 24);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The only setter for state; run reads it each frame and paint draws from it.
     */
    public final void setState(byte state) {
        this.state = state;
        // Entering a loading state empties the bar and picks the text shown from
        // GameUtil.randomBelow(7).
        if (state == 10 || state == 11 || state == 12) {
            this.progress = 0;
            this.textIndex = GameUtil.randomBelow(7);
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so the loop thread does not start the next frame
     * while painting is pending.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Public so other game code can change the frame pace; the title scene sets it back to 20 ms
     * when it is left.
     */
    public final void setFrameDelay(long delay) {
        this.frameDelay = delay;
    }

    /**
     * When the canvas is hidden during state 5, the game's pause menu opens only while the game
     * screen state is 20 to 33; other states set paused, which shows the paused screen. Music is
     * stopped and key events cleared in every case.
     */
    protected final void hideNotify() {
        if (this.state == 5) {
            if (GameUtil.screen != null && GameScreen.getState() >= 20 && GameScreen.getState() <= 33) {
                GameUtil.screen.openPauseMenu();
            }
        } else {
            this.paused = true;
        }
        if (SoundManager.getInstance() != null) {
            SoundManager.getInstance().stopBgm();
        }
        KeyState.clearEvents();
    }

    /**
     * Resuming is left to the confirm key on the paused screen.
     */
    protected final void showNotify() {
    }

    /**
     * Each handled key sets its bit in KeyState.heldKeys, which run samples each frame, and its
     * flag in keyState; other codes are ignored.
     */
    public final void keyPressed(int key) {
        // KEY_NUM0 to KEY_NUM9 set bits 0 to 9, codes -1 to -7 set bits 10 to 16, star sets 17 and
        // pound sets 18. direction becomes -1 for NUM4 or -3 and 1 for NUM6 or -4, so the latest
        // press sets it.
        switch (key) {
            case 48:
                KeyState.heldKeys |= 1;
                this.keyState[0] = true;
                break;
            case 49:
                KeyState.heldKeys |= 2;
                this.keyState[1] = true;
                break;
            case 50:
                KeyState.heldKeys |= 4;
                this.keyState[2] = true;
                break;
            case 51:
                KeyState.heldKeys |= 8;
                this.keyState[3] = true;
                break;
            case 52:
                KeyState.heldKeys |= 16;
                this.keyState[4] = true;
                this.direction = -1;
                break;
            case 53:
                KeyState.heldKeys |= 32;
                this.keyState[5] = true;
                break;
            case 54:
                KeyState.heldKeys |= 64;
                this.keyState[6] = true;
                this.direction = 1;
                break;
            case 55:
                KeyState.heldKeys |= 128;
                this.keyState[7] = true;
                break;
            case 56:
                KeyState.heldKeys |= 256;
                this.keyState[8] = true;
                break;
            case 57:
                KeyState.heldKeys |= 512;
                this.keyState[9] = true;
                break;
            case 35:
                KeyState.heldKeys |= 262144;
                this.keyState[18] = true;
                break;
            case 42:
                KeyState.heldKeys |= 131072;
                this.keyState[17] = true;
                break;
            case -1:
                KeyState.heldKeys |= 1024;
                this.keyState[10] = true;
                break;
            case -2:
                KeyState.heldKeys |= 2048;
                this.keyState[11] = true;
                break;
            case -3:
                KeyState.heldKeys |= 4096;
                this.keyState[12] = true;
                this.direction = -1;
                break;
            case -4:
                KeyState.heldKeys |= 8192;
                this.keyState[13] = true;
                this.direction = 1;
                break;
            case -5:
                KeyState.heldKeys |= 16384;
                this.keyState[14] = true;
                break;
            case -6:
                KeyState.heldKeys |= 32768;
                this.keyState[15] = true;
                break;
            case -7:
                KeyState.heldKeys |= 65536;
                this.keyState[16] = true;
                break;
        }
    }

    /**
     * Clears the key's bit with the complement of its mask (-17 is ~16, clearing bit 4) along with
     * its flag, then works out direction from the keys still held.
     */
    public final void keyReleased(int key) {
        switch (key) {
            case 48:
                KeyState.heldKeys &= -2;
                this.keyState[0] = false;
                break;
            case 49:
                KeyState.heldKeys &= -3;
                this.keyState[1] = false;
                break;
            case 50:
                KeyState.heldKeys &= -5;
                this.keyState[2] = false;
                break;
            case 51:
                KeyState.heldKeys &= -9;
                this.keyState[3] = false;
                break;
            case 52:
                KeyState.heldKeys &= -17;
                this.keyState[4] = false;
                break;
            case 53:
                KeyState.heldKeys &= -33;
                this.keyState[5] = false;
                break;
            case 54:
                KeyState.heldKeys &= -65;
                this.keyState[6] = false;
                break;
            case 55:
                KeyState.heldKeys &= -129;
                this.keyState[7] = false;
                break;
            case 56:
                KeyState.heldKeys &= -257;
                this.keyState[8] = false;
                break;
            case 57:
                KeyState.heldKeys &= -513;
                this.keyState[9] = false;
                break;
            case 35:
                KeyState.heldKeys &= -262145;
                this.keyState[18] = false;
                break;
            case 42:
                KeyState.heldKeys &= -131073;
                this.keyState[17] = false;
                break;
            case -1:
                KeyState.heldKeys &= -1025;
                this.keyState[10] = false;
                break;
            case -2:
                KeyState.heldKeys &= -2049;
                this.keyState[11] = false;
                break;
            case -3:
                KeyState.heldKeys &= -4097;
                this.keyState[12] = false;
                break;
            case -4:
                KeyState.heldKeys &= -8193;
                this.keyState[13] = false;
                break;
            case -5:
                KeyState.heldKeys &= -16385;
                this.keyState[14] = false;
                break;
            case -6:
                KeyState.heldKeys &= -32769;
                this.keyState[15] = false;
                break;
            case -7:
                KeyState.heldKeys &= -65537;
                this.keyState[16] = false;
                break;
        }
        // Left keys are checked first, so releasing a right key while a left key is held gives -1,
        // and with both still held the result is -1 even if right was pressed last.
        if (this.keyState[4] || this.keyState[12]) {
            this.direction = -1;
        } else if (this.keyState[6] || this.keyState[13]) {
            this.direction = 1;
        } else {
            this.direction = 0;
        }
    }
}
