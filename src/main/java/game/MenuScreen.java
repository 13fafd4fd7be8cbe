/*
 * Drives the game's menu screens: each row of a screen table (mode id, flags, soft keys, layout,
 * items and their actions) decides what handleKey does with a key press and what paint draws. Key
 * presses become action codes for doAction, where codes 100 to 102 go to ForumRank, other positive
 * codes switch screens through setMode and enterScreen, and zero or negative codes run commands
 * such as starting a stage, buying gallery pictures or extras and resetting the save. The shared
 * state is the shown row, the cursor with its three-row window, and a menu animation whose end
 * setMode may wait for before enterScreen switches rows. setLoadProgress must run step by step
 * from 0 before anything is drawn, and release frees what it loaded. Static helpers at the end
 * split text on '|' into a shared line cache and draw it inside the clip.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationPlayer;
import unnamed.BitmapFont;
import unnamed.RoleImages;
import unnamed.ForumRank;
import unnamed.ImagePaths;
import unnamed.ImageUtil;
import unnamed.ItemMenu;
import unnamed.MenuImagePaths;
import unnamed.SoundManager;
import unnamed.SpriteAtlas;

/**
 * Most state is per instance, but the shown row, the previous row and cursor, the default font and
 * the text line cache are static and shared by all instances.
 */
public final class MenuScreen
{
    /**
     * Target mode of the last setMode call; while an exit animation plays it differs from
     * getMode(), which still reads the row on screen.
     */
    private int mode;
    /**
     * Stage first started this session through action -17, or -1 until that happens.
     */
    private int savedIndex;
    private Image itemImage;
    public BitmapFont letterFont;
    private BitmapFont chaSelFont;
    private BitmapFont galleryFont;
    public BitmapFont softFont;
    /**
     * Arrow highlights for the settings page in pairs (sound, volume, extra item), left arrow
     * first; handleKey clears them on every settings call, so a highlight lasts only for the frame
     * of the press.
     */
    public boolean[] pressed;
    /**
     * Point price of each gallery picture, indexed by stage then picture.
     */
    private int[][] costs;
    private Image[] images;
    /**
     * Left x of the four carousel columns; the slide moves them by 15 px per frame over four
     * frames.
     */
    private final short[] columnX;
    private final short[] columnTextX;
    /**
     * 0 when idle, 1 while sliding after a left press, 2 after a right press; slideFrame counts
     * 0..3 within one slide.
     */
    private byte slideState;
    private byte slideFrame;
    public Image[] uiImages;
    /**
     * Y offset of the scrolling text on modes 8 and 9; scrollEnd is the y just past its last line
     * plus 22, as returned by the text drawer.
     */
    private int scrollOffset;
    private int scrollEnd;
    /**
     * Index into extraItems, whose Integer entries are 0 plus the id 1..3 of each owned extra; the
     * settings page cycles through them.
     */
    public byte extraIndex;
    public Vector extraItems;
    /**
     * Picture index within the selected stage's gallery.
     */
    private int subIndex;
    /**
     * First and last visible cursor rows of a list longer than three rows; hasPrev and hasNext
     * drive the scroll arrows and the text scrolling.
     */
    private int pageIndex;
    private int pageEnd;
    private boolean hasPrev;
    private boolean hasNext;
    /**
     * Mode shown before the latest enterScreen.
     */
    private int lastMode;
    private int selectedIndex;
    /**
     * Cursor and first visible row kept per table row, so returning to a screen restores its
     * place; savedCursor keeps the last cursor for dialogs that draw the previous list behind
     * them.
     */
    private byte[] savedCursors;
    private byte savedCursor;
    private int[] savedScrolls;
    /**
     * Row of screenTable on screen; prevIndex and prevCursor hold the row and cursor left by the
     * last positive action, so the right soft key can return without a transition.
     */
    private static int currentIndex;
    private static int prevIndex;
    private static int prevCursor;
    private Graphics gfx;
    public static Font font = null;
    /**
     * Cursor on the extras shop page; buying and ownership checks use purchase item 7 + tempSel.
     */
    private int tempSel;
    private boolean pendingStart;
    private int selectedStage;
    /**
     * Set by setActive; tells the final load step whether to return to the main menu with its
     * animation or go straight to stage selection.
     */
    private boolean active;
    // Each row: mode id, flags, unused, left soft key label and action, right soft key label and action,
    // layout, item count, unused, navigation flags, then label/action pairs from index 11
    private final int[][] screenTable;
    /**
     * Gallery picture view: 0 picture shown, 1 locked and offered for sale, 2 purchase refused for
     * lack of points, 3 locked until the previous picture is unlocked.
     */
    private byte subState;
    /**
     * Modes whose own artwork replaces the drawn soft key labels.
     */
    private final byte[] hiddenPanelModes;
    /**
     * Two-way choice on the current screen, 0 or 1; setMode resets it to 0.
     */
    private int toggle;
    /**
     * Rects x, y, w, h in uiImages[6], used in pairs; the second rect of a pair is the variant for
     * the option under the cursor.
     */
    public final byte[][] iconRects;
    /**
     * Y of each menu row, indexed first by item count; only counts 3, 4 and 5 have real positions.
     */
    private short[][] rowYs;
    /**
     * Per-item sprite x, y and height in images[24], drawn 42 px wide; selectedSprites holds the
     * same for images[25], 56 px wide, for the row under the cursor. Both run parallel to iconIds.
     */
    private short[][] iconSprites;
    private short[][] selectedSprites;
    /**
     * Item label ids drawn as sprites; other ids are drawn as text.
     */
    private byte[] iconIds;
    /**
     * Plays the menu animation sequences; drawSceneBackground reads its end to release pending
     * screen switches.
     */
    private AnimationPlayer mmaPlayer;
    /**
     * 2 while a screen switch waits for the exit animation to end, 1 once an entry animation has
     * been started, 0 after a pending switch has run.
     */
    private byte transitionState;
    private boolean animDone;
    /**
     * Animation sequence started when a menu with the given item count appears.
     */
    private final byte[] transitionIds;
    /**
     * Fixed-point x of the sliding bar image; slideDelta is added each frame while the animation
     * runs.
     */
    private int slideX;
    private int slideDelta;
    /**
     * Rects x, y, w, h in images[18] for the shop header and the three item buttons, normal and
     * selected.
     */
    private byte[][] cursorRects;
    /**
     * Per stage, level numbers used by selectStage and hasCgStage.
     */
    private final byte[][] cgStages;
    /**
     * Per picture group and item, the cgImages ids drawn as layers; group 5 is used for the last
     * level of stage 4.
     */
    private final byte[][][] stageImageIds;
    private int[] itemCounts;
    /**
     * X and y per layer, in the same order as stageImageIds.
     */
    private final byte[][][] stageCoords;
    /**
     * First item of each group used by selectStage.
     */
    private byte[] stageStarts;
    /**
     * Image id drawn behind a locked picture, per stage.
     */
    private byte[] cgIndexMap;
    /**
     * Level thresholds used by selectStageAndShow; only stage 2 has more than one.
     */
    private final byte[][] cgThresholds;
    private int viewStage;
    private int viewIndex;
    /**
     * Cache of up to 36 picture images, filled lazily by loadImage.
     */
    private Image[] cgImages;
    // Wrapped lines of the last drawn text, reused while the same text is drawn again
    private static Vector textLines = new Vector(3, 3);

    public MenuScreen()
    {
	// Allocates a fresh shared line cache, since release sets the static one to null.
	textLines = new Vector(3, 3);
	this.pressed = new boolean[6];
	this.costs = new int[][] { { 5000, 10000, 15000, 20000, 25000 }, { 7000, 12000, 17000, 22000, 27000 }, { 10000, 15000, 20000, 25000, 30000 }, { 12000, 17000, 22000, 27000, 32000 }, { 14000, 19000, 24000, 29000, 34000 }, { 16000, 21000, 26000, 31000, 36000 } };
	this.columnX = new short[] { 25, 90, 150, 210 };
	this.columnTextX = new short[] { 37, 103, 166, 230 };
	this.scrollOffset = 0;
	this.scrollEnd = 0;
	this.extraIndex = 0;
	this.extraItems = new Vector(2, 2);
	this.subIndex = 0;
	this.pageIndex = 0;
	this.pageEnd = 0;
	this.hasPrev = false;
	this.hasNext = false;
	this.lastMode = 0;
	this.selectedIndex = 0;
	this.savedCursors = null;
	this.savedScrolls = null;
	this.savedIndex = -1;
	this.gfx = null;
	this.tempSel = 0;
	this.selectedStage = 0;
	this.active = false;
	// Row 0 is mode 1 with five items, four of them ids 125, 126, 127 and 129 that are drawn from
	// images; row 1 is mode 37, whose items setupScreenTable rewrites.
	this.screenTable = new int[][] {
		{ 1, 8, 0, 24, 0, 46, 17, 256, 5, 1, 1, 2, 37, 125, 39, 126, 100, 127, 101, 129, 103 }, { 37, 12, 0, 24, 0, 40, 1, 256, 5, 1, 1, 38, 6, 14, -29, 16, 8, 21, 9, 21, 9 }, { 33, 24, 51, 24, -36, 40, 1, 128, 5, 0, 8 }, { 34, 24, 52, 24, -37, 40, 33, 64, 0, 0, 1 }, { 15, 16, 4, 24, 0, 40, 37, 32, 2, 0, 1, 9, -35, 11, 37 },
	{ 7, 28, 14, 24, 0, 40, 0, 1024, 4, 0, 1, 26, 0, 25, 0, 34, 0, 20, 13 }, { 8, 24, 0, 0, 0, 40, 103, 512, 0, 0, 1 }, { 9, 24, 0, 0, 0, 40, 103, 512, 0, 0, 1 }, { 10, 16, 0, 53, 30, 0, 0, 1, 0, 0, 0 }, { 30, 24, 0, 33, -26, 0, 0, 1, 3, 0, 1 }, { 31, 24, 0, 0, 0, 32, 30, 1, 0, 0, 0 },
	{ 35, 16, 0, 0, 0, 40, 23, 8, 0, 0, 2 }, { 27, 24, 0, 0, 0, 40, 37, 2, 5, 0, 8 }, { 28, 16, 0, 24, -17, 0, 0, 2, 0, 0, 1 }, { 16, 24, 0, 0, -32, 40, 37, 2, 6, 0, 8 }, { 17, 20, 46, 24, 0, 40, 1, 32, 2, 0, 1, 11, 1, 9, -19 }, { 39, 16, 46, 24, 0, 40, 1, 32, 2, 0, 1, 9, -22, 11, 1 },
	{ 13, 16, 20, 24, 0, 40, 7, 32, 2, 0, 1, 9, -20, 11, 7 }, { 14, 28, 0, 24, 0, 40, 22, 8, 2, 3, 1, 24, 22, 32, -25 }, { 38, 28, 0, 0, 0, 40, 22, 4, 2, 3, 8 }, { 20, 16, 1, 24, 0, 40, 19, 32, 2, 0, 1, 9, -24, 11, 19 }, { 22, 28, 0, 0, 0, 40, -39, 8, 5, 3, 8 }, { 23, 24, 0, 24, 14, 40, -39, 8, 5, 0, 8 },
	{ 24, 24, 0, 24, 0, 32, 30, 1, 2, 2, 8, 24, -34, 30, 0, 0 }, { 25, 24, 35, 0, 0, 40, 30, 1, 0, 0, 0 }, { 32, 24, 35, 0, 0, 40, 30, 1, 0, 0, 0 }, { 103, 8, 0, 24, 0, 40, 1, 256, 3, 1, 1, 14, -29, 16, 8, 21, 9 }
    };
	this.hiddenPanelModes = new byte[] { 25, 30, 31, 32, 24 };
	this.iconRects = new byte[][] { { 1, 1, 28, 13 }, { 0, 15, 30, 15 }, { 31, 1, 28, 13 }, { 30, 15, 30, 15 }, { 9, 31, 13, 13 }, { 8, 45, 15, 15 }, { 31, 31, 28, 13 }, { 30, 45, 30, 15 } };
	this.rowYs = new short[][] { new short[1], new short[1], new short[1], { 48, 122, 196 }, { 48, 122, 196, 270 }, { 35, 95, 155, 215, 275 } };
	this.iconSprites = new short[][] { new short[] { 0, 0, 28 }, new short[] { 0, 28, 14 }, new short[] { 0, 42, 14 }, new short[] { 0, 56, 14 }, new short[] { 0, 70, 14 }, new short[] { 0, 84, 28 }, new short[] { 0, 112, 14 }, new short[] { 0, 126, 14 }, new short[] { 0, 140, 28 } };
	this.transitionIds = new byte[] { 0, 1, 2, 0, 2, 4 };
	this.selectedSprites = new short[][] { new short[] { 0, 0, 40 }, new short[] { 0, 40, 20 }, new short[] { 0, 60, 20 }, new short[] { 0, 80, 20 }, new short[] { 0, 100, 20 }, new short[] { 0, 120, 40 }, new short[] { 0, 160, 20 }, new short[] { 0, 180, 20 }, new short[] { 0, 200, 40 } };
	this.iconIds = new byte[] { 2, 14, 16, 21, 4, 6, 38, 35, 12 };
	this.cursorRects = new byte[][] { { 0, 0, 68, 17 }, { 0, 17, 34, 17 }, { 34, 17, 34, 17 }, { 0, 34, 34, 17 }, { 34, 34, 34, 17 }, { 0, 51, 34, 17 }, { 34, 51, 34, 17 } };
	this.cgStages = new byte[][] { { 2, 5, 8, 10 }, { 2, 5, 8, 10 }, { 8, 10 }, { 2, 5, 8, 10 }, { 3, 7, 10, 11 } };
	this.stageImageIds = new byte[][][] { { { 5, 0 }, { 6, 1 }, { 28, 2 }, { 3 }, { 4 } }, { { 6, 8 }, { 13, 9 }, { 14, 10 }, { 11 }, { 12 } }, { { 19, 16 }, { 19, 21, 16 }, { 19, 17, 16 }, { 18 }, { 20 } }, { { 28, 24 }, { 25 }, { 29, 26 }, { 29, 27 }, { 30 } }, { { 13, 32 }, { 5, 33 }, { 34 }, { 31 } }, { { 14, 22 }, { 23 }, { 15 }, { 7 } } };
	// Gives 5, 5, 5, 5, 4 and 4 pictures per group.
	this.itemCounts = new int[] { stageImageIds[0].length, stageImageIds[1].length, stageImageIds[2].length, stageImageIds[3].length, stageImageIds[4].length, stageImageIds[5].length };
	this.stageCoords = new byte[][][] { { new byte[4], new byte[4], new byte[4], new byte[2], new byte[2] }, { new byte[4], new byte[4], new byte[4], new byte[2], new byte[2] }, { new byte[4], { 0, 0, 69, 33, 0, 53 }, { 0, 0, 69, 33, 0, 53 }, new byte[2], new byte[2] }, { new byte[4], new byte[2], new byte[4], new byte[4], new byte[2] }, { new byte[4], new byte[4], new byte[4], new byte[2] }, { new byte[4], new byte[2], new byte[2], new byte[2] } };
	this.stageStarts = new byte[] { 1, 1, 3, 1, 1, 1 };
	this.cgIndexMap = new byte[] { 5, 6, 19, 28, 13, 14 };
	this.cgThresholds = new byte[][] { { 0 }, { 0 }, { 0, 3, 6 }, { 0 }, { 0 }, { 0 } };
    }

    /**
     * Handles one frame of input; keys holds bits of the keys pressed this frame, while KeyState
     * answers direction and soft key queries. The ForumRank views take all input while open. Rows
     * with flag 8 get mode-specific handling first, and when that consumes the press (i set to 1)
     * the generic list navigation below is skipped.
     */
    public final void handleKey(int keys)
    {
	int i = 0;
	// While the ranking view is open, music stays stopped and its timer advances each call; the
	// left soft key opens the forum only after loading has ended, and the right one closes the
	// view.
	if (ForumRank.rankReady)
	{
	    SoundManager.getInstance().stopBgm();
	    ForumRank.updateTimer();
	    if (!ForumRank.isLoading() && KeyState.isLeftSoftPressed())
	    {
		doAction(100);
		ForumRank.rankReady = false;
	    }
	    if (KeyState.isRightSoftPressed())
	    {
		SoundManager.getInstance().resumeBgm();
		ForumRank.rankReady = false;
		ForumRank.loading = false;
	    }
	    return;
	}
	// The upload view works the same way, but the left soft key submits only while an upload is
	// pending.
	if (ForumRank.scoreReady)
	{
	    SoundManager.getInstance().stopBgm();
	    ForumRank.updateTimer();
	    if (ForumRank.uploadPending)
	    {
		if (KeyState.isLeftSoftPressed())
		    ForumRank.submitScore();
	    }
	    if (KeyState.isRightSoftPressed())
	    {
		SoundManager.getInstance().resumeBgm();
		ForumRank.scoreReady = false;
		ForumRank.loading = false;
	    }
	    return;
	}
	int row[] = screenTable[currentIndex];
	if ((row[1] & 8) != 0)
	{
	    // k is the row index of the shown mode, used to read its item count in column 8.
	    int j = getMode();
	    int k = findScreenIndex(j);
	    switch (j)
	    {
	    // Confirmation before buying a picture: cursor 1 maps the left soft key to action 22, back
	    // to the picture view, and cursor 0 to action -25, the purchase. Up and down are left to
	    // the generic code, since i stays 0.
	    case 14:
		if (KeyState.isUpPressed() || KeyState.isDownPressed())
		    SoundManager.getInstance().playSe(7, false);
		if (selectedIndex == 1)
		    setSoftKeyLeft(24, 22);
		else
		    setSoftKeyLeft(24, -25);
		break;

	    // Buy prompt for an extra: left or right flips toggle, and fire runs column 12 + toggle,
	    // so 0 runs -34 (purchase) and 1 runs 30 (back to the shop).
	    case 24:
		if (KeyState.isLeftPressed() || KeyState.isRightPressed())
		{
		    toggle = toggle != 0 ? 0 : 1;
		    if (toggle == 0)
			setSoftKeyLeft(24, -34);
		    else
			setSoftKeyLeft(24, 30);
		    i = 1;
		}
		else if (KeyState.isFirePressed())
		{
		    doAction(screenTable[currentIndex][12 + toggle]);
		    i = 1;
		}
		break;

	    // Notice screens: either soft key returns to the shop page, mode 30.
	    case 25:
	    case 31:
	    case 32:
		if (KeyState.isLeftSoftPressed() || KeyState.isRightSoftPressed())
		{
		    doAction(30);
		    i = 1;
		}
		break;

	    // Shop page with its own cursor; tempSel mirrors it for painting and purchase, and moving
	    // resets toggle. Left and right switch the left soft key between action -26 (check or buy
	    // the extra) and mode 37; the left soft key then runs whichever is set.
	    case 30:
		if (KeyState.isUpPressed())
		{
		    if (selectedIndex > 0)
		    {
			selectedIndex--;
			SoundManager.getInstance().playSe(7, false);
		    }
		    tempSel = selectedIndex;
		    toggle = 0;
		    i = 1;
		}
		else if (KeyState.isDownPressed())
		{
		    if (selectedIndex < screenTable[k][8] - 1)
		    {
			selectedIndex++;
			SoundManager.getInstance().playSe(7, false);
		    }
		    tempSel = selectedIndex;
		    toggle = 0;
		    i = 1;
		}
		else if (KeyState.isLeftPressed() || KeyState.isRightPressed())
		{
		    toggle = toggle == 1 ? 0 : 1;
		    if (toggle == 0)
			setSoftKeyLeft(33, -26);
		    else
			setSoftKeyLeft(33, 37);
		}
		else if (KeyState.isLeftSoftPressed())
		{
		    doAction(screenTable[k][4]);
		    i = 1;
		}
		break;

	    case 7:
		// Settings page. The left soft key gets label 24 and action 13 only while the cursor is on
		// a last row labelled 20; otherwise it is cleared.
		int itemCount = screenTable[k][8];

		for (int n = 0; n < 6; n++)
		    pressed[n] = false;

		if (selectedIndex == itemCount - 1 && screenTable[k][11 + 2 * selectedIndex] == 20)
		    setSoftKeyLeft(24, 13);
		else
		    setSoftKeyLeft(0,0);
		if (KeyState.isUpPressed())
		{
		    if (selectedIndex > 0)
		    {
			selectedIndex--;
			SoundManager.getInstance().playSe(7, false);
		    }
		    i = 1;
		}
		else if (KeyState.isDownPressed())
		{
		    if (selectedIndex < screenTable[k][8] - 1)
		    {
			selectedIndex++;
			SoundManager.getInstance().playSe(7, false);
		    }
		    i = 1;
		}
		else if (KeyState.isLeftPressed())
		{
		    if (selectedIndex == 0)
		    {
			pressed[0] = true;
			// soundSettings[0] is a 0/1 sound switch; both left and right flip it, since with two
			// values +1 mod 2 goes either way.
			GameUtil.soundSettings[0] = (byte)((GameUtil.soundSettings[0] + 1) % 2);
			SoundManager.getInstance().setBgmEnabled(GameUtil.soundSettings[0] != 0);
			SoundManager.getInstance().setSeEnabled(GameUtil.soundSettings[0] != 0);
			if (GameUtil.soundSettings[0] == 0)
			    SoundManager.getInstance().stopBgm();
			else if (GameUtil.soundSettings[0] == 1)
			    SoundManager.getInstance().loadBgm(4, true);
		    }
		    else if (selectedIndex == 1)
		    {
			pressed[2] = true;
			// soundSettings[1] cycles through 0..2; adding 2 mod 3 steps back by one without going
			// negative. Volume is 100*(v+1)/3, giving 33, 66 or 100.
			GameUtil.soundSettings[1] = (byte)((GameUtil.soundSettings[1] + 2) % 3);
			SoundManager.setVolume(100 * (GameUtil.soundSettings[1] + 1) / 3);
		    }
		    else if (selectedIndex == 2)
		    {
			// Row 2 steps back through the owned extras; with three owned and index 0 the result
			// is (0 + 3 - 1) % 3 = 2.
			pressed[4] = true;
			if (screenTable[k][11 + 2 * selectedIndex] == 34)
			{
			    int size = extraItems.size();
			    extraIndex = (byte)((extraIndex + size - 1) % size);
			}
		    }
		    SoundManager.getInstance().playSe(7, false);
		    i = 1;
		}
		else if (KeyState.isRightPressed())
		{
		    if (selectedIndex == 0)
		    {
			pressed[1] = true;
			GameUtil.soundSettings[0] = (byte)((GameUtil.soundSettings[0] + 1) % 2);
			SoundManager.getInstance().setBgmEnabled(GameUtil.soundSettings[0] != 0);
			SoundManager.getInstance().setSeEnabled(GameUtil.soundSettings[0] != 0);
			if (GameUtil.soundSettings[0] == 0)
			    SoundManager.getInstance().stopBgm();
			else if (GameUtil.soundSettings[0] == 1)
			    SoundManager.getInstance().loadBgm(4, true);
		    }
		    else if (selectedIndex == 1)
		    {
			pressed[3] = true;
			GameUtil.soundSettings[1] = (byte)((GameUtil.soundSettings[1] + 1) % 3);
			SoundManager.setVolume(100 * (GameUtil.soundSettings[1] + 1) / 3);
		    }
		    else if (selectedIndex == 2)
		    {
			pressed[5] = true;
			// Row 2 steps forward, wrapping from the last owned extra to 0.
			if (screenTable[k][11 + 2 * selectedIndex] == 34)
			{
			    int size = extraItems.size();
			    extraIndex = (byte)((extraIndex + 1) % size);
			}
		    }
		    SoundManager.getInstance().playSe(7, false);
		    i = 1;
		}
		break;

	    case 27: // '\033'
		// Stage selection opens only if item 0 is bought, on trial, or bought now through
		// runPurchase; otherwise the main menu returns.
		if (!(ItemMenu.display.isPurchased(0) || ItemMenu.display.isTrialAvailable(0) || ItemMenu.display.runPurchase(0)))
		{
		    setMode(1);
		    break;
		}
		// falls through to the shared stage carousel handling

	    case 16:
		// The gallery lists six entries, the sixth being the extra group, while stage selection
		// lists five.
		int stageCount = getMode() == 16 ? 6 : 5;
		switch (slideState)
		{
		case 0: // '\0'
		    // Idle: left or right moves the selection with wrap-around, e.g. left from 0 with five
		    // stages gives 4, and starts a four-frame slide. The left soft key is offered only for
		    // an unlocked stage, running -17 to start it, or in the gallery for a completed one,
		    // running -32 to open it.
		    if (KeyState.isLeftPressed() || KeyState.isRightPressed())
		    {
			if (KeyState.isLeftPressed())
			{
			    selectedIndex--;
			    selectedIndex = selectedIndex >= 0 ? selectedIndex : stageCount - 1;
			    slideState = 1;
			} else
			{
			    selectedIndex++;
			    selectedIndex = selectedIndex >= stageCount ? 0 : selectedIndex;
			    slideState = 2;
			}
			selectedStage = selectedIndex;
			SoundManager.playMenuSe(false, 7);
			slideFrame = 0;
		    }
		    if (getMode() == 27)
		    {
			boolean open;
			if (!(open = GameUtil.canvas.isUnlocked(selectedIndex)))
			    setSoftKeyLeft(0,0);
			else
			    setSoftKeyLeft(24, -17);
		    } else
		    {
			subIndex = 0;
			boolean open;
			if (!(open = GameUtil.canvas.isCompleted(selectedIndex)))
			    setSoftKeyLeft(0,0);
			else
			    setSoftKeyLeft(24, -32);
		    }
		    break;

		case 1: // '\001'
		case 2: // '\002'
		    // One slide frame per call; keys are ignored until the fourth frame ends the slide.
		    slideFrame++;
		    if (slideFrame >= 4)
		    {
			slideFrame = 0;
			slideState = 0;
		    }
		    break;
		}
		break;

	    case 22:
		// Picture view: left and right move through the stage's pictures, clamped at both ends;
		// changed is set only when the index really moves, so nothing reloads at either end.
		boolean changed = false;
		if (KeyState.isLeftPressed())
		{
		    if (selectedIndex > 0)
			changed = true;
		    selectedIndex--;
		    selectedIndex = selectedIndex > 0 ? selectedIndex : 0;
		} else if (KeyState.isRightPressed())
		{
		    selectedIndex++;
		    if (selectedIndex < itemCounts[selectedStage])
			changed = true;
		    selectedIndex = selectedIndex >= itemCounts[selectedStage] - 1 ? itemCounts[selectedStage] - 1 : selectedIndex;
		}
		subIndex = selectedIndex;
		viewIndex = selectedIndex;
		if (changed && (KeyState.isLeftPressed() || KeyState.isRightPressed()))
		{
		    // Unlock slots are stage*8 + item, so each stage has room for up to eight items in
		    // saveData[3].
		    if (isSlotUnlocked((selectedStage << 3) + subIndex))
		    {
			loadStage(selectedStage, subIndex);
			subState = 0;
			setSoftKeyLeft(0,0);
			setSoftKeyRight(40,16);
		    } else
		    {
			loadImage(cgIndexMap[selectedStage]);
			// A locked picture whose previous picture is still locked can't be bought yet
			// (subState 3); otherwise it is offered for sale, the left soft key leading to mode
			// 14.
			if (subIndex >= 1 && GameUtil.canvas.saveData[3][(selectedStage << 3) + subIndex - 1] == 0)
			{
			    subState = 3;
			    setSoftKeyLeft(0,0);
			    setSoftKeyRight(40,16);
			} else
			{
			    subState = 1;
			    setSoftKeyLeft(24, 14);
			}
		    }
		    i = 1;
		}
		break;

	    case 8: // '\b'
	    case 9: // '\t'
		// Scrolling text pages.
		int scrolled = 0;
		// Each down or up press scrolls the text 15 pixels.
		if (hasNext && KeyState.isDownPressed())
		{
		    scrollOffset -= 15;
		    GameCanvas.keyHeld = false;
		    scrolled = 1;
		} else
		if (hasPrev && KeyState.isUpPressed())
		{
		    scrollOffset += 15;
		    GameCanvas.keyHeld = false;
		    scrolled = 1;
		}
		// hasPrev once the text has moved up from its start offset 6; hasNext while its end lies
		// below y 286.
		if (scrollOffset < 6)
		    hasPrev = true;
		else
		    hasPrev = false;
		if (scrollEnd > 286)
		    hasNext = true;
		else
		    hasNext = false;
		// Only an actual scroll consumes the key; otherwise the generic handling below still runs.
		i = scrolled;
		break;
	    }
	    if (i != 0)
		return;
	}
	boolean flag = false;
	boolean vertical = false;
	// Generic handling reads column 10: value 2 blocks all of it, and bit 1 allows up and down. A
	// value of 8 ignores up and down but still accepts the select key.
	flag = row[10] != 2;
	vertical = (row[10] & 1) != 0;
	if (keys != 0)
	    if (KeyState.isUpPressed() && flag && vertical)
	    {
		selectedIndex--;
		if (selectedIndex < 0)
		    selectedIndex = row[8] - 1;
		SoundManager.getInstance().playSe(7, false);
		if (selectedIndex < row[8] - 3 && selectedIndex < pageIndex && pageIndex > 0)
		{
		    pageIndex--;
		    pageEnd--;
		    hasNext = true;
		    if (pageIndex <= 0)
			hasPrev = false;
		    else
			hasPrev = true;
		}
	    } else
	    if (KeyState.isDownPressed() && flag && vertical)
	    {
		selectedIndex++;
		if (selectedIndex > row[8] - 1)
		    selectedIndex = 0;
		SoundManager.getInstance().playSe(7, false);
		if (selectedIndex >= 3 && selectedIndex > pageEnd && pageEnd < row[8] - 1)
		{
		    pageIndex++;
		    pageEnd++;
		    hasPrev = true;
		    if (pageEnd >= row[8] - 1)
			hasNext = false;
		    else
			hasNext = true;
		}
	    } else
	    if (animDone && (keys & 0x4020) != 0 && flag)
	    {
		if (row[8] != 0 && (row[1] & 0x10) == 0)
		{
		    SoundManager.getInstance().playSe(6, false);
		    doAction(row[12 + (selectedIndex << 1)]);
		} else
		{
		    SoundManager.getInstance().playSe(6, false);
		    if (row[4] != 0)
			doAction(row[4]);
		    else
			if (row[8] != 0 && 12 + (selectedIndex << 1) < row.length)
			    doAction(row[12 + (selectedIndex << 1)]);
		}
	    } else
	    if (animDone && (keys & 0x8000) == 32768)
	    {
		if (row[3] != 0) //左软键
		    if (row[4] != 0)
		    {
			SoundManager.getInstance().playSe(6, false);
			doAction(row[4]);
			return;
		    } else
		    {
			SoundManager.getInstance().playSe(6, false);
			doAction(row[12 + (selectedIndex << 1)]);
		    }
	    } else
	    if (animDone && (keys & 0x10000) == 65536 && row[5] != 0)
	    {
		if (row[6] != 0)
		    doAction(row[6]);
		else
		{
			System.out.println("--here");
		    currentIndex = prevIndex;
		    selectedIndex = prevCursor;
		}
	    }
    }

    public final int getSelectedStage()
    {
	return selectedStage;
    }

    /**
     * Prepares the menus after a game: canvas state 12, a 20 ms frame delay, stepIndex rewound to
     * 0 and music stopped. The active flag makes the final load step return to the main menu.
     */
    public final void setActive(boolean active)
    {
	this.active = active;
	GameUtil.canvas.setState((byte) 12);
	GameUtil.canvas.setFrameDelay(20L);
	GameUtil.canvas.stepIndex = 0;
	SoundManager.getInstance().stopBgm();
    }

    /**
     * Rebuilds the items of the mode 37 row from purchase and save state. With item 0 bought and a
     * save that can continue, four items are listed: label 6 to mode 27, 38 to the gallery 16, 35
     * to the shop 30 and 128 to action 102. Otherwise three: label 4 with action -31, the gallery
     * and 102. Column 8 is set to the number of pairs written.
     */
    private void setupScreenTable()
    {
	GameUtil.canvas.saveValid = GameUtil.canvas.canContinue();
	if (ItemMenu.display.isPurchased(0) && GameUtil.canvas.saveValid)
	{
	    screenTable[1][11] = 6;
	    screenTable[1][12] = 27;
	    screenTable[1][13] = 38;
	    screenTable[1][14] = 16;
	    screenTable[1][8] = 4;
	    screenTable[1][15] = 35;
	    screenTable[1][16] = 30;
	    screenTable[1][17] = 128;
	    screenTable[1][18] = 102;
	} else
	{
	    screenTable[1][8] = 3;
	    screenTable[1][11] = 4;
	    screenTable[1][12] = -31;
	    screenTable[1][13] = 38;
	    screenTable[1][14] = 16;
	    screenTable[1][15] = 128;
	    screenTable[1][16] = 102;
	}
    }

    /**
     * Runs an action code. 100 to 102 go to ForumRank, 102 passing the saved point total. Other
     * positive codes are modes: the current row and cursor are kept in prevIndex and prevCursor
     * for the right soft key, then setMode switches. Zero and negative codes are handled by the
     * switch, and codes it doesn't list do nothing.
     */
    private void doAction(int action)
    {
	if (action == 100)
	{
	    ForumRank.openForum();
	    return;
	}
	if (action == 101)
	{
	    SoundManager.getInstance().stopBgm();
	    ForumRank.startRank();
	    return;
	}
	if (action == 102)
	{
	    SoundManager.getInstance().stopBgm();
	    ForumRank.startUpload((int)GameUtil.canvas.saveValue);
	    return;
	}
	if (action > 0)
	{
	    prevIndex = currentIndex;
	    prevCursor = selectedIndex;
	    setMode(action);
	    return;
	}
	System.out.println(" usrActionUI --:" + action);
	switch (action)
	{
	    default:
		break;

	case -42:
	    itemImage = null;
	    doAction(1);
	    return;

	// Leaves the picture view for the gallery carousel, freeing the cached pictures first.
	case -39:
	    clearCgImages();
	    subIndex = 0;
	    setMode(16);
	    selectedStage = selectedIndex;
	    return;

	case -37:
	    // saveData[0] stores two bytes per stage: 2*s is the state (2 marks it finished) and
	    // 2*s+1 the saved level, 1-based.
	    GameUtil.canvas.saveData[0][1 + 2 * selectedStage] = (byte)(selectedIndex + 1);
	    // Then starts the stage at that level through -17.
	    doAction(-17);
	    return;

	case -36:
	    selectedStage = selectedIndex;
	    setMode(34);
	    return;

	// With a save that can continue, mode 15 asks for confirmation first; otherwise stage
	// selection opens.
	case -31:
	    if (GameUtil.canvas.saveValid)
	    {
		setMode(15);
		return;
	    }
	    setMode(27);
	    break;

	// Acts only on the confirmation screen, mode 15: the save is reset, the menu row rebuilt and
	// stage selection opened at stage 0.
	case -35:
	    if (getMode() == 15)
	    {
		GameUtil.canvas.resetSave();
		setupScreenTable();
		setMode(27);
		selectedStage = 0;
		selectedIndex = 0;
		return;
	    }
	    break;

	case -34:
	    // Buys extra 7 + tempSel. On success the save is written, the first three extras join the
	    // settings list as ids 1..3, and the mode 32 notice appears; on failure the shop page
	    // returns.
	    if (ItemMenu.display.runPurchase(7 + tempSel))
	    {
		GameUtil.canvas.saveGame();
		if (tempSel < 3)
		    extraItems.addElement(new Integer(tempSel + 1));
		setMode(32);
		return;
	    }
	    setMode(30);
	    break;

	case -29:
	    // Opens settings: every mode 7 row gets the current mode as its right soft action, so its
	    // back key returns here. The extra item row is listed only when an extra besides the
	    // default entry 0 is owned.
	    for (int i = 0; i < screenTable.length; i++)
		if (screenTable[i][0] == 7)
		    screenTable[i][6] = getMode();

	    int itemCount = 2;
	    if (extraItems.size() > 1)
	    {
		screenTable[findScreenIndex(7)][15] = 34;
		screenTable[findScreenIndex(7)][16] = 0;
		itemCount = 3;
	    }
	    screenTable[findScreenIndex(7)][8] = itemCount;
	    setMode(7);
	    return;

	case -25:
	    // Buys the current picture when the saved points cover its price, e.g. stage 1 picture 2
	    // costs 17000: slot stage * 8 + picture is set, points are taken, the picture loaded and
	    // the save written. Otherwise subState 2 is shown. Either way the right soft key becomes
	    // the way back.
	    boolean affordable = (long)costs[selectedStage][subIndex] <= GameUtil.canvas.saveValue;
	    setMode(22);
	    if (affordable)
	    {
		GameUtil.canvas.saveData[3][(selectedStage << 3) + subIndex] = 1;
		GameUtil.canvas.saveValue -= costs[selectedStage][subIndex];
		loadStage(viewStage, subIndex);
		subState = 0;
		GameUtil.canvas.saveGame();
	    } else
	    {
		subState = 2;
	    }
	    setSoftKeyLeft(0,0);
	    setSoftKeyRight(40,16);
	    selectedIndex = subIndex;
	    return;

	case -28:
	    // Unlocks and charges without comparing the price with the balance, then opens the picture
	    // through -32.
	    GameUtil.canvas.saveData[3][(selectedStage << 3) + subIndex] = 1;
	    GameUtil.canvas.saveValue -= costs[selectedStage][subIndex];
	    doAction(-32);
	    GameUtil.canvas.saveGame();
	    return;

	case -21:
	    GameUtil.canvas.setState((byte)0);
	    setMode(0);
	    return;

	case -22:
	    GameUtil.canvas.stopRequested = true;
	    return;

	case -17:
	    // On the first start savedIndex records the stage; starting another stage later resets the
	    // recorded stage's level to 1 when that stage is marked finished (state 2).
	    if (savedIndex == -1)
		savedIndex = selectedStage;
	    else
		if (savedIndex != selectedStage && GameUtil.canvas.saveData[0][2 * savedIndex] == 2)
		GameUtil.canvas.saveData[0][1 + 2 * savedIndex] = 1;
	    clearImages();
	    GameUtil.screen = new GameScreen();
	    // A saved level of 0 counts as level 1, and the level the new screen reports is stored
	    // back. Level 1 starts with three lives, later levels with one; music 7 + stage plays, the
	    // level's pictures are preloaded and the canvas moves to state 5.
	    GameUtil.screen.level = GameUtil.canvas.saveData[0][1 + 2 * selectedStage] != 0 ? GameUtil.canvas.saveData[0][1 + 2 * selectedStage] : 1;
	    GameUtil.canvas.saveData[0][1 + 2 * selectedStage] = GameUtil.screen.getLevel();
	    if (GameUtil.screen.getLevel() == 1)
		GameUtil.screen.setStartLives(3);
	    else
		GameUtil.screen.setStartLives(1);
	    SoundManager.playBgm(true, 7 + selectedStage);
	    selectStageAndShow(GameUtil.screen.getLevel());
	    GameUtil.screen.init();
	    GameUtil.canvas.setState((byte)5);
	    pendingStart = false;
	    return;

	case -19:
	    GameUtil.canvas.exitRequested = true;
	    return;

	case -24:
	    // Leaves a running game: the game screen is disposed, the menu row rebuilt and mode 1
	    // shown in canvas state 3.
	    if (GameUtil.screen != null)
	    {
		GameUtil.screen.dispose();
		GameUtil.screen = null;
	    }
	    setMode(1);
	    setupScreenTable();
	    GameUtil.canvas.setState((byte)3);
	    return;

	case -20:
	    // Resets the save and reopens settings with three rows.
	    GameUtil.canvas.resetSave();
	    setupScreenTable();
	    setMode(7);
	    screenTable[findScreenIndex(7)][8] = 3;
	    return;

	case -32:
	    // Opens the picture view (mode 22) at subIndex. An unlocked slot is loaded and shown; a
	    // locked one shows the stage's locked image, with subState 3 when the previous picture is
	    // still locked and subState 1 with a buy option otherwise.
	    viewStage = selectedStage;
	    setMode(22);
	    if (isSlotUnlocked((selectedStage << 3) + subIndex))
	    {
		loadStage(viewStage, subIndex);
		setSoftKeyLeft(0,0);
		setSoftKeyRight(40,16);
		subState = 0;
		selectedIndex = subIndex;
		viewIndex = subIndex;
	    } else
	    {
		loadImage(cgIndexMap[selectedStage]);
		if (subIndex >= 1 && !isSlotUnlocked((selectedStage << 3) + subIndex - 1))
		{
		    setSoftKeyLeft(0,0);
		    subState = 3;
		    return;
		}
		subState = 1;
		setSoftKeyLeft(24, 14);
		return;
	    }
	    break;

	case -26:
	    // An owned extra shows notice 31; otherwise the buy prompt 24 opens with the left soft key
	    // set to buy.
	    boolean owned = ItemMenu.display.isPurchased(7 + tempSel);
	    System.out.println("boOwn =" + owned + "--tempSel=" + tempSel);
	    if (owned)
	    {
		setMode(31);
		return;
	    }
	    setMode(24);
	    setSoftKeyLeft(24, -34);
	    return;

	case -23:
	    GameUtil.canvas.setState((byte)5);
	    return;
	}
    }

    /**
     * Draws the shown screen by the layout in column 7, then the soft key labels; the ForumRank
     * views instead cover the whole 240 by 320 screen. Layouts without a case in the switch draw
     * only the soft key labels.
     */
    public final void paint(Graphics graphics)
    {
	if (ForumRank.rankReady)
	{
	    ForumRank.paintRank(graphics, 240, 320);
	    return;
	}
	if (ForumRank.scoreReady)
	{
	    ForumRank.paintUpload(graphics, 240, 320);
	    return;
	}
	gfx = graphics;
	int row[] = screenTable[currentIndex];
	switch (screenTable[currentIndex][7])
	{
	case 1:
	    // Shop page for modes 24, 25, 30, 31 and 32: background, header, three item buttons, the
	    // cursor and a banner chosen by mode.
	    gfx.drawImage(images[17], 0, 0, 20);
	    gfx.drawImage(images[27], 240, 279, 24);
	    gfx.drawImage(images[28], 240, 296, 24);
	    GameUtil.drawRegion(gfx, images[18], cursorRects[0][0], cursorRects[0][1], cursorRects[0][2], cursorRects[0][3], 186, 77, 17);
	    int leftIcon;
	    int rightIcon = leftIcon = 0;
	    // Item n uses rect 2n + 1 when under the cursor and 2n + 2 otherwise; with tempSel 1 the
	    // rects are 2, 3 and 6.
	    for (int n = 0; n < 3; n++)
	    {
		int rectIndex = tempSel != n ? n * 2 + 2 : n * 2 + 1;
		GameUtil.drawRegion(gfx, images[18], cursorRects[rectIndex][0], cursorRects[rectIndex][1], cursorRects[rectIndex][2], cursorRects[rectIndex][3], 186, 100 + n * 26, 17);
	    }

	    gfx.drawImage(uiImages[0], 121, 100 + tempSel * 26, 20);
	    if (getMode() == 32)
	    {
		GameUtil.drawRegion(gfx, images[19], 0, 12, 79, 12, 240, 279, 24);
		rightIcon = 3;
	    } else
	    {
		if (getMode() == 30)
		{
		    leftIcon = 2;
		    rightIcon = 3;
		}
		if (getMode() == 31)
		{
		    GameUtil.drawRegion(gfx, images[19], 0, 36, 79, 12, 240, 279, 24);
		    rightIcon = 3;
		} else
		if (getMode() == 24)
		{
		    GameUtil.drawRegion(gfx, images[19], 0, 24, 79, 12, 240, 279, 24);
		    leftIcon = 0;
		    rightIcon = 1;
		} else
		if (getMode() == 25)
		{
		    GameUtil.drawRegion(gfx, images[19], 0, 48, 79, 12, 240, 279, 24);
		    rightIcon = 3;
		}
	    }
	    // Modes 30 and 24 show a two-way choice with the cursor at x 135 or 189 following toggle.
	    // leftIcon and rightIcon pick a pair of iconRects; with toggle 0 the left icon uses its
	    // selected variant, with toggle 1 the right one. Without a choice the right icon always
	    // uses its selected variant.
	    int showChoice = getMode() != 30 && getMode() != 24 ? 0 : 1;
	    int leftRect = leftIcon * 2 + (toggle == 0 ? 1 : 0);
	    if (showChoice != 0)
		gfx.drawImage(uiImages[0], 135 + 54 * toggle, 296, 20);
	    if (showChoice != 0)
		GameUtil.drawRegion(gfx, uiImages[6], iconRects[leftRect][0], iconRects[leftRect][1], iconRects[leftRect][2], iconRects[leftRect][3], 158, 296, 0);
	    int rightRect = rightIcon * 2 + (showChoice != 0 ? toggle : 1);
	    GameUtil.drawRegion(gfx, uiImages[6], iconRects[rightRect][0], iconRects[rightRect][1], iconRects[rightRect][2], iconRects[rightRect][3], 210, 296, 0);
	    break;

	case 2: // '\002'
	    // Stage carousel: three columns around selectedStage, left neighbour first; with five
	    // entries and stage 0 they show 4, 0 and 1.
	    gfx.drawImage(images[11], 0, 0, 20);
	    gfx.drawImage(images[12], columnX[1], 8, 20);
	    gfx.drawImage(images[12], columnX[1] + 29, 8, 20);
	    int entryCount = getMode() == 27 ? 5 : 6;
	    int gallery = getMode() != 16 ? 0 : 1;
	    switch (slideState)
	    {
		case 0:
		{
                    for(int a=0;a<3;a++)
                    {
                        int i= (selectedStage-1+entryCount)%entryCount+a;
                        i=i%entryCount;
                        boolean f=false;
                        if(getMode()==27)
                        {
                            f=GameUtil.canvas.isUnlocked(i);
                        }
                        else
                        {
                            f=GameUtil.canvas.isCompleted(i);
                        }
                        // Image index: the stage itself when open, stage + 5 when not, and 10 for
                        // gallery entry 5, which is always drawn with the overlay images[26].
                        int r=0;
                        if(gallery!=0&&i==5)
                        {
                            r=10;
                        }
                        else if(f)
                        {
                            r=i;
                        }
                        else
                        {
                            r=i+5;
                        }
                        if(r==10)
                        {
                            f=false;
                        }
                        gfx.drawImage(images[r],columnX[a],8,0);
                        if(!f||r==10)
                        {
                            gfx.drawImage(images[26],columnTextX[a],72,0);
                        }
                    }
			// The side arrows blink, 512 ms on and 512 ms off.
			if((System.currentTimeMillis()>>9)%2==1)
			{
				gfx.drawImage(uiImages[0],238,154,24);
			}
			if((System.currentTimeMillis()>>9)%2==1)
			{
				ImageUtil.drawRegion(gfx,uiImages[0],2,154,0,8192);
			}
		}
		break;
                case 1:
		case 2: // '\002'
		    // Four columns are drawn inside the carousel clip. After a left press they start one
		    // entry left of the selection at -60 px and move right 15 px per frame; after a right
		    // press they start two entries left and move left 15 px per frame, so each slide
		    // shifts the row by one column.
		    gfx.setClip(columnX[0], 8, 180, 210);
		    boolean fromLeft = slideState == 1;
		    for (int i = 0; i < columnX.length; i++)
		    {
                        int m=fromLeft?selectedStage-1:selectedStage-2;
                        m=(m+entryCount)%entryCount+i;
                        m=m%entryCount;
                        boolean f=false;
                        int r=0;
                        if(getMode()==27)
                        {
                            f=GameUtil.canvas.isUnlocked(m);
                        }else
                        {
                            f=GameUtil.canvas.isCompleted(m);
                        }
                        if(gallery!=0&&m==5)
                        {
                            r=10;
                        }
                        else
                        {
                           r = !f?m+5:m;
                        }
                        
				gfx.drawImage(images[r], columnX[i] + (fromLeft ? -60 + slideFrame * 15 : -slideFrame * 15), 8, 0);
				if (r == 10 || !f)
				    gfx.drawImage(images[26], columnTextX[i] + (fromLeft ? -60 + slideFrame * 15 : -slideFrame * 15), 72, 0);
		    }

		    // Restores the clip to the full 240 by 320 screen.
		    gfx.setClip(0, 0, 240, 320);
		    break;
	    }
	    GameUtil.drawImageCorners(gfx, images[14], columnX[0], 8, true, true);
	    GameUtil.drawImageCorners(gfx, images[14], columnX[2], 8, true, true);
	    GameUtil.drawImageCorners(gfx, images[13], columnX[1] - 5, 6, true, true);
	    gfx.drawImage(uiImages[5], 24, 222, 0);
	    // Info panel: the stage number, then in the gallery the count of unlocked pictures, or
	    // text 83 for the extra group until stage 4 is unlocked; in stage selection text 70 for a
	    // finished stage, or the saved level over the stage's last level.
	    chaSelFont.drawText(gfx, "No", 52, 246, 20);
	    chaSelFont.drawText(gfx, ".", 70, 246, 20);
	    chaSelFont.drawText(gfx, ".", 70, 246, 20);
	    chaSelFont.drawText(gfx, String.valueOf(selectedStage + 1), 78, 246, 20);
	    if (getMode() == 16)
	    {
		String label;
		if (selectedStage != 5 || GameUtil.canvas.isUnlocked(4))
		{
		    int unlocked = 0;
		    for (int n = 0; n < itemCounts[selectedIndex]; n++)
			if (GameUtil.canvas.saveData[3][(selectedStage << 3) + n] == 1)
			    unlocked++;

		    label = (new StringBuffer()).append(unlocked).append("/").append(itemCounts[selectedIndex]).toString();
		} else
		{
		    label = GameCanvas.texts[83];
		}
		chaSelFont.drawText(gfx, label, 51, 266, 20);
	    } else
	    {
		if (GameUtil.canvas.saveData[0][2 * selectedStage] == 2)
		    chaSelFont.drawText(gfx, GameCanvas.texts[70], 52, 266, 20);
		else
		{
		    byte progress = GameUtil.canvas.saveData[0][1 + 2 * selectedStage];
		    chaSelFont.drawText(gfx, (new StringBuffer()).append(progress).append("/").append(GameUtil.lastLevels[selectedStage]).toString(), 52, 266, 20);
		}
	    }
	    chaSelFont.drawText(gfx, GameCanvas.texts[72 + selectedStage], 162, 246, 17);
	    chaSelFont.drawText(gfx, GameCanvas.texts[78 + selectedStage], 162, 266, 17);
	    break;

	// Gallery picture view and purchase confirmation.
	case 8: // '\b'
	    drawDialog();
	    break;

	case 32: // ' '
	    // Two-option dialogs over the scene: text 69 as the question and the labels of the row's
	    // first two pairs as options. The cursor sits beside the first option at cursor 0 and
	    // beside the second otherwise; mode 13 moves the block up and spreads it wider.
	    drawSceneBackground();
	    int x1 = 155;
	    int y2 = 190;
	    int gap = 30;
	    if (getMode() == 13)
	    {
		gfx.drawImage(images[16], 6, 6, 0);
		y2 = 60;
		x1 = 120;
		gap = 60;
	    }
	    if (getMode() == 17 || getMode() == 15)
	    {
		gfx.setColor(0xffffff);
		gfx.setFont(Font.getFont(0, 0, 8));
		gfx.drawImage(uiImages[0], x1 - 40, y2 + gap * (selectedIndex != 0 ? 2 : 1), 0);
		gfx.drawString(GameCanvas.texts[69], x1, y2, 17);
		gfx.drawString(GameCanvas.texts[row[11]], x1, y2 + gap, 17);
		gfx.drawString(GameCanvas.texts[row[13]], x1, y2 + (gap << 1), 17);
	    } else
	    if (getMode() == 39)
	    {
		gfx.setColor(0xffffff);
		gfx.setFont(Font.getFont(0, 0, 8));
		gfx.drawImage(uiImages[0], x1 - 40, 195 + 30 * (selectedIndex != 0 ? 2 : 1), 0);
		drawText(gfx, GameCanvas.texts[95], x1, 170, 17);
		gfx.drawString(GameCanvas.texts[row[11]], x1, 225, 17);
		gfx.drawString(GameCanvas.texts[row[13]], x1, 255, 17);
	    } else
	    {
		gfx.drawImage(uiImages[0], x1 - 40, y2 + gap * (selectedIndex != 0 ? 2 : 1), 0);
		letterFont.drawText(gfx, GameCanvas.texts[69], x1, y2, 17);
		letterFont.drawText(gfx, GameCanvas.texts[row[11]], x1, y2 + gap, 17);
		letterFont.drawText(gfx, GameCanvas.texts[row[13]], x1, y2 + (gap << 1), 17);
	    }
	    break;

	case 512:
	    // Scrolling text page: the clip is saved, text is drawn in the 228 by 230 window from y
	    // 31, and the clip is restored before the lower arrow. The returned y plus 22 becomes
	    // scrollEnd, which handleKey compares with 286.
	    drawSceneBackground();
	    gfx.drawImage(images[16], 120, 6, 17);
	    int clipX = gfx.getClipX();
	    int clipY = gfx.getClipY();
	    int clipW = gfx.getClipWidth();
	    int clipH = gfx.getClipHeight();
	    if (hasPrev)
		ImageUtil.drawRegion(gfx, uiImages[0], 120, 8, 17, 4096);
	    gfx.setClip(6, 31, 228, 230);
	    if (getMode() == 8)
	    {
		String text = GameCanvas.texts[48];
		if (itemImage == null)
		    itemImage = GameUtil.loadImage("/animation/item");
		scrollEnd = drawTextWithImage(gfx, itemImage, text, 120, scrollOffset, 17);
		scrollEnd += 22;
	    } else
	    if (getMode() == 9)
	    {
		String text = GameCanvas.texts[49];
		scrollEnd = drawTextWithImage(gfx, null, text, 120, scrollOffset + 60, 17);
		scrollEnd += 22;
	    }
	    gfx.setClip(clipX, clipY, clipW, clipH);
	    if (hasNext)
		ImageUtil.drawRegion(gfx, uiImages[0], 120, 284, 33, 28672);
	    break;

	case 256:
	    drawSceneBackground();
	    break;

	case 1024:
	    // Settings rows are 24 px high plus a gap set by the row count: 10 for four rows, 20 for
	    // three, 32 for two.
	    drawSceneBackground();
	    gfx.drawImage(images[16], 6, 6, 0);
	    int y = 80;
	    int spacing = 0;
	    if (row[8] == 4)
		spacing = 10;
	    else
	    if (row[8] == 3)
		spacing = 20;
	    else
	    if (row[8] == 2)
		spacing = 32;
	    for (int n = 0; n < row[8]; n++)
	    {
		if (n == selectedIndex)
		    gfx.drawImage(uiImages[0], 21, y, 0);
		// Row kinds by label id: 26 sound on or off, 25 volume 0..2 as texts 29 to 31, 34 the
		// chosen extra as text 56 + id, anything else text 20.
		if (row[11 + n * 2] == 26)
		{
		    ImageUtil.drawRegion(gfx, uiImages[pressed[0] ? 1 : 2], 122, y + 2, 0, 8192);
		    gfx.drawImage(uiImages[pressed[1] ? 1 : 2], 180, y + 2, 0);
		    letterFont.drawText(gfx, GameCanvas.texts[26], 46, y, 20);
		    letterFont.drawText(gfx, ".", 86, y - 6, 20);
		    letterFont.drawText(gfx, ".", 86, y - 1, 20);
		    letterFont.drawText(gfx, GameCanvas.texts[GameUtil.soundSettings[0] != 1 ? 28 : 27], 155, y, 17);
		} else
		if (row[11 + n * 2] == 25)
		{
		    ImageUtil.drawRegion(gfx, uiImages[pressed[2] ? 1 : 2], 122, y + 2, 0, 8192);
		    gfx.drawImage(uiImages[pressed[3] ? 1 : 2], 180, y + 2, 0);
		    letterFont.drawText(gfx, GameCanvas.texts[25], 46, y, 20);
		    letterFont.drawText(gfx, ".", 86, y - 6, 20);
		    letterFont.drawText(gfx, ".", 86, y - 1, 20);
		    letterFont.drawText(gfx, GameCanvas.texts[29 + GameUtil.soundSettings[1]], 155, y, 17);
		} else
		if (row[11 + n * 2] == 34)
		{
		    ImageUtil.drawRegion(gfx, uiImages[pressed[4] ? 1 : 2], 122, y + 2, 0, 8192);
		    gfx.drawImage(uiImages[pressed[5] ? 1 : 2], 180, y + 2, 0);
		    letterFont.drawText(gfx, GameCanvas.texts[34], 46, y, 20);
		    letterFont.drawText(gfx, ".", 109, y - 6, 20);
		    letterFont.drawText(gfx, ".", 109, y - 1, 20);
		    int itemId = ((Integer)extraItems.elementAt(extraIndex)).intValue();
		    letterFont.drawText(gfx, GameCanvas.texts[56 + itemId], 155, y, 17);
		} else
		{
		    letterFont.drawText(gfx, GameCanvas.texts[20], 46, y, 20);
		}
		y += spacing + 24;
	    }

	    break;
	}
	// Soft key labels in the bottom corners, anchored bottom-left and bottom-right.
	if (!contains(hiddenPanelModes, getMode()))
	{
	    int leftLabel = screenTable[currentIndex][3];
	    if (leftLabel != 0)
		softFont.drawText(gfx, GameCanvas.texts[leftLabel], 1, 320, 36);
	    int rightLabel = screenTable[currentIndex][5];
	    if (rightLabel != 0)
		softFont.drawText(gfx, GameCanvas.texts[rightLabel], 239, 320, 40);
	}
    }

    private static boolean contains(byte src[], int n)
    {
	boolean flag = false;
	for (int i = 0; i < src.length; i++)
	    if (src[i] == n)
	    {
		flag = true;
		break;
	    }

	return flag;
    }

    /**
     * Loads one step of menu resources per call, starting at step 0. On a first load, steps 1..7
     * fill uiImages, 8..36 fill images 0..28, and any later step builds fonts, the screen table
     * and the animation and opens the main menu. On a later load steps 1..29 refill images and the
     * next step returns to the menus. Progress is step * 100 / total; step 18 of a first load
     * gives 48.
     */
    public final void setLoadProgress(int step, boolean firstLoad)
    {
	if (step == 0)
	{
	    // uiImages survives reloads, so only a first load refills it.
	    images = new Image[29];
	    if (uiImages == null)
		uiImages = new Image[7];
	} else
	if (firstLoad && step <= 7)
	{
	    uiImages[step - 1] = GameUtil.loadImage(ImagePaths.paths[step - 1]);
	} else
	if (firstLoad && step <= 36)
	{
	    int j = step - 7 - 1;
	    images[j] = GameUtil.loadImage(MenuImagePaths.menuImagePaths[j]);
	} else
	if (!firstLoad && step <= 29)
	{
	    images[step - 1] = GameUtil.loadImage(MenuImagePaths.menuImagePaths[step - 1]);
	} else
	if (firstLoad)
	{
	    font = Font.getFont(0, 0, 8);
	    setupScreenTable();
	    savedCursors = new byte[screenTable.length];
	    savedScrolls = new int[screenTable.length];
	    // Starts on the first row with the default extra 0, plus ids 1..3 for extras 7..9 already
	    // bought.
	    currentIndex = 0;
	    selectedIndex = 0;
	    extraItems.addElement(new Integer(0));
	    for (int i = 0; i < 3; i++)
		if (ItemMenu.display.isPurchased(i + 7))
		    extraItems.addElement(new Integer(i + 1));

	    extraIndex = 0;
	    try
	    {
		softFont = new BitmapFont("/soft.bmf");
		letterFont = new BitmapFont("/letter.bmf");
		chaSelFont = new BitmapFont("/cha_sel.bmf");
		galleryFont = new BitmapFont("/gallery.bmf");
		SpriteAtlas menuAtlas = new SpriteAtlas(GameUtil.canvas, false);
		menuAtlas.load("/mm.dat", null);
		// images[20] has been loaded by this step and becomes the animation's image 0.
		menuAtlas.setImage(0, images[20]);
		mmaPlayer = new AnimationPlayer(menuAtlas);
		mmaPlayer.setSequence(0);
		mmaPlayer.setLooping(false);
	    }
	    catch (Exception exception)
	    {
	    }
	    GameUtil.canvas.setFrameDelay(62L);
	    GameUtil.canvas.setState((byte)3);
	    setMode(1);
	    GameUtil.canvas.stepIndex = 0;
	} else
	if (!firstLoad)
	{
	    // After setActive the main menu returns with its entry animation; otherwise stage
	    // selection opens directly.
	    if (active)
	    {
		setMode(1);
		GameUtil.canvas.setState((byte)3);
		setupScreenTable();
		animDone = false;
		int itemCount = screenTable[currentIndex][8];
		GameUtil.resetSprite(mmaPlayer, transitionIds[itemCount], 0, 0, false);
		startTransition(true);
	    } else
	    {
		GameUtil.canvas.setState((byte)3);
		setMode(27);
		setupScreenTable();
	    }
	    GameUtil.canvas.setFrameDelay(62L);
	}
	// Totals of 37 and 30 make progress reach 100 at the final step of each path.
	int totalSteps = !firstLoad ? 30 : 37;
	GameUtil.canvas.progress = (step * 100) / totalSteps;
    }

    /**
     * Drops fonts, images, cursor stores, the extras list and the shared line cache, then asks for
     * garbage collection.
     */
    public final void release()
    {
	if (letterFont != null)
	{
	    letterFont.clear();
	    letterFont = null;
	}
	if (chaSelFont != null)
	{
	    chaSelFont.clear();
	    chaSelFont = null;
	}
	if (galleryFont != null)
	{
	    galleryFont.clear();
	    galleryFont = null;
	}
	clearCgImages();
	clearImages();
	for (int i = uiImages.length - 1; i >= 0; i--)
	{
	    uiImages[i] = null;
	}
	uiImages = null;
	savedCursors = null;
	savedScrolls = null;
	if (extraItems != null)
	{
	    extraItems.removeAllElements();
	    extraItems = null;
	}
	// The line cache is static; the constructor allocates a new one, so text drawing needs a new
	// instance after this.
	if (textLines != null)
	{
	    textLines.removeAllElements();
	    textLines = null;
	}
	System.gc();
    }

    /**
     * Draws the menu backdrop and animation, finishes a pending screen switch and draws the item
     * list. When an exit animation (transitionState 2) has ended, enterScreen runs now for screens
     * that show a list, and if it starts no new animation this frame ends early.
     */
    private void drawSceneBackground()
    {
	gfx.drawImage(images[22], 0, 0, 0);
	int[] row = screenTable[currentIndex];
	mmaPlayer.paint(gfx);
	animDone = mmaPlayer.isFinished();
	boolean showsMenu = (getMode() != 9 && getMode() != 8 && getMode() != 13 && getMode() != 7);
	if (animDone && transitionState == 2)
	{
	    transitionState = 0;
	    if (showsMenu)
	    {
		enterScreen(mode);
		if (animDone)
		    return;
	    }
	}
	// The bar slides only while the animation runs; slideDelta is zeroed once it ends.
	if (!animDone)
	    slideX += animDone ? 0 : slideDelta;
	else
	    slideDelta = 0;
	gfx.drawImage(images[23], GameUtil.roundFixed(slideX), 320, 36);
	if (animDone && showsMenu)
	{
	    int cursor = selectedIndex;
	    // Dialog screens (layout 32) draw the list of the screen they came from, with its saved
	    // cursor, behind them.
	    if (screenTable[currentIndex][7] == 32)
	    {
		row = screenTable[findScreenIndex(lastMode)];
		cursor = savedCursor;
	    }
	    int count = row[8];
	    for (int n = 0; n < count; n++)
	    {
		if (n == cursor)
		{
		    // The row under the cursor gets the marker image twice, once through drawImage and
		    // once through ImageUtil with flag 8192.
		    gfx.drawImage(images[21], 41, rowYs[count][n], 10);
		    ImageUtil.drawRegion(gfx, images[21], 41, rowYs[count][n], 6, 8192);
		}
		int itemId = row[11 + n * 2];
		Graphics g = gfx;
		short rowY = rowYs[count][n];
		short y = rowY;
		int selected = n == cursor ? 1 : 0;
		int iconIndex = -1;
		// iconIndex is the position of the item id in iconIds, or -1 to draw the label text.
		for (int j = iconIds.length - 1; j >= 0; j--)
		{
		    if (itemId == iconIds[j])
		    {
			iconIndex = j;
			break;
		    }
		}
		// Ids 125 to 129 use images held by ItemMenu and ForumRank, with a separate image when
		// selected.
		if (itemId == 125)
		    g.drawImage(selected != 0 ? ItemMenu.qqCenterSmallImage : ItemMenu.qqCenterImage, 43, y, 3);
		else if (itemId == 129)
		    g.drawImage(selected != 0 ? ForumRank.gameInfoImageSelected : ForumRank.gameInfoImage, 43, y, 3);
		else if (itemId == 126)
		    g.drawImage(selected != 0 ? ForumRank.forumImageSelected : ForumRank.forumImage, 43, y, 3);
		else if (itemId == 127)
		    g.drawImage(selected != 0 ? ForumRank.rankImageSelected : ForumRank.rankImage, 43, y, 3);
		else if (itemId == 128)
		    g.drawImage(selected != 0 ? ForumRank.uploadImageSelected : ForumRank.uploadImage, 43, y, 3);
		else if (iconIndex == -1)
		    g.drawString(GameCanvas.texts[itemId], 43, y, 0);
		else if (selected != 0)
		    GameUtil.drawRegion(g, images[25], selectedSprites[iconIndex][0], selectedSprites[iconIndex][1], 56, selectedSprites[iconIndex][2], 43, y, 3);
		else
		    GameUtil.drawRegion(g, images[24], iconSprites[iconIndex][0], iconSprites[iconIndex][1], 42, iconSprites[iconIndex][2], 43, y, 3);
	    }
	    if (showsMenu)
		gfx.drawImage(images[15], 80, 160, 0);
	}
	// On the main menus the description of the row under the cursor is drawn, split at '|' with 22
	// px lines: fixed strings for ids 125 to 129, otherwise text id + 1.
	if (animDone && (getMode() == 1 || getMode() == 103 || getMode() == 37))
	{
	    gfx.setColor(0xffffff);
	    int[] itemRow = screenTable[currentIndex];
	    int slot = 11 + 2 * selectedIndex;
	    gfx.setFont(Font.getFont(0, 0, 8));
	    if (itemRow[slot] == 125)
		drawTextAligned(gfx, "\u8bbf\u95eeQQ\u6e38\u620f\u4e2d\u5fc3", 155, 198, 17, 22);
	    else if (itemRow[slot] == 129)
		drawTextAligned(gfx, "\u5bdf\u770b\u6e38\u620f\u9009\u9879|\u548c\u6e38\u620f\u4fe1\u606f", 155, 198, 17, 22);
	    else if (itemRow[slot] == 126)
		drawTextAligned(gfx, "\u8fdb\u5165QQ\u8054\u7f51\u4e13\u533a", 155, 198, 17, 22);
	    else if (itemRow[slot] == 127)
		drawTextAligned(gfx, "\u67e5\u8be2\u79ef\u5206\u699c\u5355", 155, 198, 17, 22);
	    else if (itemRow[slot] == 128)
		drawTextAligned(gfx, "\u4e0a\u4f20\u79ef\u5206", 155, 198, 17, 22);
	    else
	    {
		drawTextAligned(gfx, GameCanvas.texts[itemRow[slot] + 1], 155, 198, 17, 22);
		new StringBuffer(
		    "cur_id = ").append(itemRow[slot]).append("---").append(
		    GameCanvas.texts[itemRow[slot]]).toString();
	    }
	}
	new StringBuffer("isMMAniOver = ").append(animDone).toString();
    }

    /**
     * Value 1 marks an unlocked picture; slots are stage * 8 + picture.
     */
    private static boolean isSlotUnlocked(int slotIndex)
    {
	if (GameUtil.canvas.saveData[3][slotIndex] == 1)
	    return true;
	return false;
    }

    /**
     * subState 0 shows the picture; other states show the stage's locked image with a panel,
     * either the purchase confirmation in mode 14 or the locked, for sale or refused text.
     */
    private void drawDialog()
    {
	if (subState == 0)
	{
	    drawCg(gfx);
	} else {
	    gfx.drawImage(cgImages[cgIndexMap[selectedStage]], 0, 0, 0);
	    gfx.drawImage(uiImages[5], 120, 220, 17);
	    if (getMode() == 14)
	    {
		gfx.setColor(0xffffff);
		// The warning is drawn nine times in white at offsets -1..1, then once in red on top,
		// giving an outline.
		for (int dx = -1; dx < 2; dx++)
		    for (int dy = -1; dy < 2; dy++)
		    {
			gfx.drawString("此处消耗游戏积分，", dx + 120, dy + 160, 17);
			gfx.drawString("将影响游戏排名。", dx + 120, dy + 185, 17);
		    }

		gfx.setColor(0xff0000);
		gfx.drawString("此处消耗游戏积分，", 120, 160, 17);
		gfx.drawString("将影响游戏排名。", 120, 185, 17);
		GameUtil.drawRegion(gfx, images[19], 0, 24, 79, 12, 120, 230, 17);
		gfx.drawImage(uiImages[0], 72, 258 + 19 * selectedIndex - 2, 0);
		// Cursor 0 gives icon rects 1 and 2, cursor 1 gives 0 and 3, so only the option under the
		// cursor uses the second rect of its pair.
		int firstSelected = selectedIndex == 0 ? 1 : 0;
		GameUtil.drawRegion(gfx, uiImages[6], iconRects[firstSelected != 0 ? 1 : 0][0], iconRects[firstSelected != 0 ? 1 : 0][1], iconRects[firstSelected != 0 ? 1 : 0][2], iconRects[firstSelected != 0 ? 1 : 0][3], 120, 256, 17);
		GameUtil.drawRegion(gfx, uiImages[6], iconRects[firstSelected != 0 ? 2 : 3][0], iconRects[firstSelected != 0 ? 2 : 3][1], iconRects[firstSelected != 0 ? 2 : 3][2], iconRects[firstSelected != 0 ? 2 : 3][3], 120, 275, 17);
		return;
	    } else
	    {
		boolean showCount = false;
		if (subState == 3)
		{
		    String s = GameCanvas.texts[65];
		    drawTextWithFont(gfx, s, 120, 246, 17, 17, galleryFont);
		    showCount = true;
		} else
		{
		    if (subState == 1)
		    {
			galleryFont.drawText(gfx, GameCanvas.texts[60], 120, 223, 17);
			chaSelFont.drawText(gfx, (new StringBuffer()).append(costs[selectedStage][subIndex]).toString(), 120, 255, 24);
			galleryFont.drawText(gfx, GameCanvas.texts[61], 130, 243, 20);
			galleryFont.drawText(gfx, GameCanvas.texts[67], 45, 263, 20);
			// Balances above 9,999,999 show as a capped string.
			chaSelFont.drawText(gfx, GameUtil.canvas.saveValue <= 9999999L ? String.valueOf(GameUtil.canvas.saveValue) : "9999999+", 130, 275, 20);
			showCount = true;
		    }
		    if (subState == 2)
			GameUtil.drawRegion(gfx, images[19], 0, 48, 79, 12, 120, 256, 17);
		}
		// Position within the stage, 1-based, e.g. 2/5.
		if (showCount)
		    chaSelFont.drawText(gfx, (new StringBuffer()).append(subIndex + 1).append("/").append(itemCounts[selectedStage]).toString(), 36, 233, 20);
	    }
	}
	// Arrows toward neighbouring pictures shake by a small random offset each frame and appear
	// only where a neighbour exists.
	if (getMode() == 22 || getMode() == 35)
	{
	    if (subIndex >= 1)
		ImageUtil.drawRegion(gfx, uiImages[0], GameUtil.randomRange(-3, 0) + 20, 252, 17, 8192);
	    if (subIndex < itemCounts[selectedStage] - 1)
		gfx.drawImage(uiImages[0], GameUtil.randomRange(0, 3) + 240 - 20, 252, 17);
	}
    }

    private void clearImages()
    {
	if (images != null)
	{
	    for (int i = images.length - 1; i >= 0; i--)
		images[i] = null;

	}
	images = null;
	if (cgImages != null)
	{
	    for (int j = cgImages.length - 1; j >= 0; j--)
		cgImages[j] = null;

	}
	cgImages = null;
    }

    /**
     * True when stageIndex appears in cgStages for the selected stage; for stage 4 that is 3, 7,
     * 10 or 11.
     */
    public final boolean hasCgStage(int stageIndex)
    {
	int total = cgStages[selectedStage].length;
	for (int j = total - 1; j >= 0; j--)
	    if (cgStages[selectedStage][j] == stageIndex)
		return true;

	return false;
    }

    /**
     * Chooses and loads the picture for level idx of the selected stage: the last level of stage 4
     * uses group 5 item 0, otherwise the index of the highest cgThresholds entry not above idx.
     * For stage 2 with thresholds 0, 3 and 6, level 5 gives item 1.
     */
    public final void selectStageAndShow(int idx)
    {
	viewStage = selectedStage;
	viewIndex = 0;
	if (selectedStage == 4 && idx == GameUtil.lastLevels[selectedStage])
	{
	    viewStage = 5;
	    viewIndex = 0;
	} else
	{
	    int j = cgThresholds[selectedStage].length;
	    for (int k = j - 1; k >= 0; k--)
		if (cgThresholds[selectedStage][k] <= idx)
		{
		    viewIndex = k;
		    break;
		}

	}
	new StringBuffer(" viewCGid = ").append(viewStage).append("  :").append(viewIndex).toString();
	loadStage(viewStage, viewIndex);
    }

    /**
     * Same choice from cgStages, offset by stageStarts. Stage 0 has levels 2, 5, 8 and 10 with
     * start 1, so level 6 gives item 1 + 1 = 2; below level 2 item 1 stays.
     */
    public final void selectStage(int idx)
    {
	viewStage = selectedStage;
	viewIndex = stageStarts[viewStage];
	if (viewStage == 4 && idx == GameUtil.lastLevels[selectedStage])
	{
	    viewStage = 5;
	    viewIndex = stageStarts[viewStage];
	    loadStage(viewStage, viewIndex);
	} else
	{
	    int j = cgStages[selectedStage].length;
	    for (int k = j - 1; k >= 0; k--)
		if (cgStages[selectedStage][k] <= idx)
		{
		    viewIndex = stageStarts[viewStage] + k;
		    break;
		}

	    loadStage(viewStage, viewIndex);
	}
    }

    /**
     * Empties the cache, then loads every layer of item subIdx in group grp; drawCg draws from
     * viewStage and viewIndex, not from these arguments.
     */
    private void loadStage(int grp, int subIdx)
    {
	new StringBuffer(
	    "===\u9636\u6bb5=").append(viewStage).append("=----=").append(viewIndex).toString();
	clearCgImages();
	if (cgImages != null)
	{
	    for (int k = 0; k < cgImages.length; k++)
		cgImages[k] = null;

	}
	for (int k = 0; k < stageImageIds[grp][subIdx].length; k++)
	    loadImage(stageImageIds[grp][subIdx][k]);

    }

    /**
     * Allocates the 36-slot cache on first use and loads each id only once until the cache is
     * cleared.
     */
    private void loadImage(int imgId)
    {
	if (cgImages == null)
	    cgImages = new Image[36];
	if (cgImages[imgId] == null)
	    cgImages[imgId] = GameUtil.loadImage(RoleImages.rolePaths[imgId]);
    }

    /**
     * Draws every layer of the current picture at its stageCoords position with anchor 0,
     * top-left; nothing is drawn until cgImages exists.
     */
    public final void drawCg(Graphics g)
    {
	if (cgImages != null)
	{
	    int num = stageImageIds[viewStage][viewIndex].length;
	    for (int i = 0; i < num; i++)
	    {
		int imgIdx = stageImageIds[viewStage][viewIndex][i];
		int anchor = 0;
		// For three-layer pictures the positions are (0, 0), (69, 33) and (0, 53).
		byte sx = stageCoords[viewStage][viewIndex][i * 2];
		int sy = stageCoords[viewStage][viewIndex][i * 2 + 1];
		// the second of two layers is anchored at the bottom centre of the screen
		if (num == 2 && i == 1)
		{
		    anchor = 33;
		    sx = 120;
		    sy = 320;
		}
		g.drawImage(cgImages[imgIdx], sx, sy, anchor);
	    }

	}
    }

    /**
     * Nulls every cached picture but keeps the array for loadImage.
     */
    protected final void clearCgImages()
    {
	if (cgImages != null)
	{
	    for (int k = 0; k < cgImages.length; k++)
		cgImages[k] = null;

	}
    }

    /**
     * Sets the left soft key label k and action j in the shown row; label 0 hides it, and
     * handleKey then ignores the left soft key. When the shown mode is 4, the row at prevIndex is
     * changed instead.
     */
    private final void setSoftKeyLeft(int k, int j)
    {
	if (getMode() == 4)
	{
	    screenTable[prevIndex][3] = k;
	    screenTable[prevIndex][4] = j;
	    return;
	} else
	{
	    screenTable[currentIndex][3] = k;
	    screenTable[currentIndex][4] = j;
	    return;
	}
    }

    /**
     * Writes label 40 and action 16, the gallery carousel, into the shown row's right soft key.
     */
    private final void setSoftKeyRight(int k, int j)
    {
	screenTable[currentIndex][5] = 40;
	screenTable[currentIndex][6] = 16;
    }

    /**
     * Requests a switch to newMode. Leaving mode 1 or 103 (other than to 17 or 39, once lastMode
     * is set) or mode 37 (other than to 15) advances the animation to its next sequence and sets
     * transitionState 2, so drawSceneBackground calls enterScreen when that sequence ends; other
     * switches enter at once.
     */
    private void setMode(int newMode)
    {
	new StringBuffer("---newMode = ").append(newMode).toString();
	toggle = 0;
	animDone = false;
	mode = newMode;
	GameCanvas.keyHeld = false;
	if ((getMode() == 1 || getMode() == 103) && mode != 17 && mode != 39 && lastMode != 0 || getMode() == 37 && mode != 15)
	{
	    switch (getMode())
	    {
	    case 1: // '\001'
		GameUtil.resetSprite(mmaPlayer, mmaPlayer.getSequence() + 1, 0, 0, false);
		// Leaving mode 1 also slides the bar out, except toward 37, 17 or 39.
		if (mode != 37 && mode != 17 && mode != 39 && lastMode != 0)
		    startTransition(false);
		break;

	    case 37: // '%'
		GameUtil.resetSprite(mmaPlayer, mmaPlayer.getSequence() + 1, 0, 0, false);
		if (mode != 1)
		    startTransition(false);
		break;

	    case 103: // 'g'
		GameUtil.resetSprite(mmaPlayer, mmaPlayer.getSequence() + 1, 0, 0, false);
		break;
	    }
	    transitionState = 2;
	} else
	{
	    enterScreen(mode);
	}
    }

    /**
     * Sets up the bar slide in GameUtil fixed point, 141 px over duration - 1 frames: entering
     * moves from x 240 left to 99, leaving from 99 right to 240. With an 11-frame sequence the bar
     * moves 14.1 px per frame.
     */
    private void startTransition(boolean dir)
    {
	if (dir)
	{
	    slideDelta = -GameUtil.intToFixed(141) / (mmaPlayer.getDuration() - 1);
		slideX = GameUtil.intToFixed(240);
	} else
	{
	    slideDelta = GameUtil.intToFixed(141) / (mmaPlayer.getDuration() - 1);
		slideX = GameUtil.intToFixed(99);
	}
    }

    /**
     * Switches to the row of mode: keeps the cursor and window of the row being left, resets text
     * scrolling, restores or resets the new row's cursor and window, sets the scroll arrows, then
     * adjusts soft keys and starts entry animations by mode.
     */
    private void enterScreen(int mode)
    {
	animDone = true;
	lastMode = getMode();
	// Cursors are stored as bytes masked to 0..127.
	savedCursors[currentIndex] = (byte)(selectedIndex & 0x7f);
	savedCursor = (byte)(selectedIndex & 0x7f);
	savedScrolls[currentIndex] = pageIndex;
	currentIndex = findScreenIndex(mode);
	scrollOffset = 0;
	scrollEnd = 0;
	hasNext = false;
	hasPrev = false;
	// Without flag 4 the row's saved cursor and window return, except that entering stage
	// selection or the gallery from mode 37 starts at stage 0; with flag 4 the cursor and window
	// start at 0.
	if ((screenTable[currentIndex][1] & 4) == 0)
	{
	    if (lastMode == 37 && (mode == 16 || mode == 27))
	    {
		selectedStage = selectedIndex = 0;
	    } else
	    {
		selectedIndex = savedCursors[currentIndex];
	    }
	    pageIndex = savedScrolls[currentIndex];
	    pageEnd = pageIndex - 1 + 3;
	} else
	{
	    selectedIndex = 0;
	    pageIndex = 0;
	    pageEnd = screenTable[currentIndex][8] <= 3 ? screenTable[currentIndex][8] : pageIndex - 1 + 3;
	}
	// Coming back from the purchase confirmation keeps the picture index.
	if (mode == 22 && lastMode == 14)
	    selectedIndex = subIndex;
	// Lists without flag 0x10 longer than three rows show arrows by window position, while shorter
	// ones show every row without arrows. Text pages (layout 512) start at offset 6 with end 287,
	// mode 9 without the lower arrow.
	if ((screenTable[currentIndex][1] & 0x10) == 0)
	{
	    if (screenTable[currentIndex][8] > 3)
	    {
		hasNext = true;
		hasPrev = false;
		if (pageIndex > 0)
		    hasPrev = true;
		if (pageEnd == screenTable[currentIndex][8] - 1)
		    hasNext = false;
	    } else
	    {
		pageIndex = 0;
		pageEnd = screenTable[currentIndex][8] - 1;
		hasNext = false;
		hasPrev = false;
	    }
	} else
	if ((screenTable[currentIndex][1] & 0x10) != 0)
	    if ((screenTable[currentIndex][7] & 0x200) == 512)
	    {
		hasNext = true;
		if (mode == 9)
		    hasNext = false;
		hasPrev = false;
		scrollOffset = 6;
		scrollEnd = 287;
	    } else
	    {
		hasNext = false;
		hasPrev = false;
	    }
	// Modes 30, 14, 25, 31 and 32 return before the animation setup below, which only acts on
	// modes 1, 37 and 103.
	switch (mode)
	{
	default:
	    break;

	case 28: // '\034'
	    SoundManager.getInstance().stopBgm();
	    break;

	case 30: // '\036'
	    setSoftKeyLeft(33, -26);
	    return;

	case 35: // '#'
	    break;

	case 32: // ' '
	case 31: // '\037'
	case 14: // '\016'
	    return;

	case 24: // '\030'
	    setSoftKeyLeft(24, -34);
	    break;

	case 25: // '\031'
	    return;

	case 13: // '\r'
	case 17: // '\021'
	case 39: // '\''
	    break;
	}
	// The entry sequence comes from transitionIds by item count; a four-item menu plays sequence
	// 2.
	int itemCount = screenTable[currentIndex][8];
	switch (mode)
	{
	case 1: // '\001'
	    if (lastMode != 17 && lastMode != 39)
	    {
		GameUtil.resetSprite(mmaPlayer, transitionIds[itemCount], 0, 0, false);
		transitionState = 1;
		animDone = false;
	    }
	    if (lastMode != 17 && lastMode != 39 && lastMode != 37)
		startTransition(true);
	    break;

	case 37: // '%'
	    if (lastMode != 15)
	    {
		GameUtil.resetSprite(mmaPlayer, transitionIds[itemCount], 0, 0, false);
		transitionState = 1;
		animDone = false;
		if (lastMode != 1)
		    startTransition(true);
	    }
	    break;

	case 103: // 'g'
	    if (lastMode != 15)
	    {
		GameUtil.resetSprite(mmaPlayer, transitionIds[itemCount], 0, 0, false);
		transitionState = 1;
		animDone = false;
	    }
	    break;
	}
    }

    /**
     * Returns the first row whose column 0 equals the mode, or screenTable.length when none does;
     * callers index the table with the result, so the mode must have a row.
     */
    private final int findScreenIndex(int i)
    {
	for (int index = 0; index < screenTable.length; index++)
	    if (screenTable[index][0] == i)
		return index;

	return screenTable.length;
    }

    private final int getMode()
    {
	return screenTable[currentIndex][0];
    }

    /**
     * Draws '|'-separated text with the Graphics font, the font's height as line height and a
     * top-centre anchor.
     */
    public static int drawText(Graphics g, String src, int x, int y, int anchor)
    {
	return drawTextWithFont(g, src, x, y, 17, 0, null);
    }

    public static int drawTextAligned(Graphics g, String str, int x, int y, int anchor, int lineHeight)
    {
	return drawTextWithFont(g, str, x, y, 17, lineHeight, null);
    }

    private static int drawTextWithFont(Graphics g, String src, int x, int y, int anchor, int lineHeight, BitmapFont font)
    {
	return wrapAndDrawText(g, src, x, y, anchor, lineHeight, font, 0);
    }

    /**
     * Characters that may end a wrapped line: ASCII and full-width question, exclamation and comma
     * marks, the period and the ideographic full stop.
     */
    private static boolean isPunctuation(char ch)
    {
	char chars[] = new char[] { '?', '\uFF1F', '\uFF01', '!', ',', '\uFF0C', '.', '.', '.', '\u3002' };
	for (int i = 0; i < chars.length; i++)
	    if (ch == chars[i])
		return true;

	return false;
    }

    /**
     * Splits src into lines and draws them from y downward, returning the y below the last line
     * reached. Lines end at '|' and, when maxCharsPerLine is positive, after that many characters.
     * The split is kept in the static textLines and reused whenever src contains the first cached
     * line. Null or empty src draws nothing and returns y.
     */
    public static int wrapAndDrawText(Graphics g, String src, int x, int y, int anchor, int lineHeight, BitmapFont font, int maxCharsPerLine)
    {
		if(src!=null&&!src.equals("")&&src!="")
		{
			int i=0;	
	    	StringBuffer sb = new StringBuffer();
	    	int clipY=g.getClipY();
	    	g.getClipWidth();
	    	int clipHeight=g.getClipHeight();
	    	if (lineHeight==0) 
				lineHeight = g.getFont().getHeight();
	    	
	    	int isFindText=0;
	    	if(textLines.size()>=1&&src.indexOf((String)textLines.elementAt(0))>=0)
	    	{
				isFindText=1;
	    	}
	    	if(isFindText==0&&textLines.size()>=1)
	    	{
				textLines.removeAllElements();
	    	}
	    	// "ab|c" without a limit gives "ab" and "c"; an empty segment between two '|' is
	    	// stored as a single space, and the last character always closes the final line, even
	    	// a '|'.
	    	while(isFindText==0&&i<src.length())
	    	{
				char ch=src.charAt(i);
				if(i+1>=src.length())
				{
					sb.append(ch);
		    		textLines.addElement(sb.toString());
					break;
				}
				else if(ch=='|')
				{
					if(sb.length()==0)
					{
			    		textLines.addElement(" ");
					}
					else
					{
			    		textLines.addElement(sb.toString());
					}
					if(sb.length()>0)
					{
			    		sb.delete(0,sb.length());
					}
			}
			else
			{
				sb.append(ch);
				// At the limit, a following punctuation mark joins the line and a following '|' is
				// skipped; with limit 3, "abc,de" gives "abc," and "de".
				if(maxCharsPerLine>0&&sb.length()>=maxCharsPerLine)
				{
					if (i + 1 < src.length() && isPunctuation(src.charAt(i + 1)))
			    	{
						++ i;
						sb.append(src.charAt(i));
			    	}
			    	textLines.addElement(sb.toString());
			    	sb.delete(0,sb.length());
			    	if(i+1<src.length()&&src.charAt(i+1)=='|')
			    	{
						++i;
			    	}
				}
			}
			++i;
		}
		// Anchor 3 without a bitmap font centres the whole block on y: three 20 px lines with a 20
		// px font move up 30, then each line is drawn top-centred.
		if (font == null && anchor == 3)
		{
	    	int textHeight = g.getFont().getHeight();
	    	textHeight += lineHeight * (textLines.size() - 1);
	    	y -= textHeight / 2;
	    	anchor = 17;
		}
		for (int j = 0; j < textLines.size(); ++j)
		{
	    	// Drawing stops at the first line that would pass the clip's bottom, adding one more
	    	// line height; lines above the clip's top only advance y.
	    	if (y + lineHeight > clipY + clipHeight)
	    	{
			y += lineHeight;
				break;
	    	}
	    	if (y >= clipY)
	    	{
				if (font == null)
				{
		    		g.drawString((String)(textLines.elementAt(j)), x, y, anchor);
				}
				else
				{
		    		font.drawText(g, (String)(textLines.elementAt(j)), x, y, anchor);
				}
	    	}
	    	y += lineHeight;
		}
		return y;
    }else
	{
		return y;
	}
	}

    /**
     * Rects x, y, w, h in the image passed to drawLinesWithSprites, used in order by lines
     * starting with "_A".
     */
    private static short emojiRects[][] = {
	{ 1, 9, 8, 16 }, { 10, 9, 14, 17 }, { 24, 16, 22, 10 }, { 45, 16, 18, 10 }, { 64, 14, 13, 12 }, { 92, 9, 15, 17 }, { 78, 9, 13, 17 }, { 107, 10, 13, 12 }, { 120, 9, 15, 16 }, { 135, 9, 14, 17 }, { 150, 10, 13, 16 },
	{ 165, 11, 13, 13 }, { 179, 11, 13, 13 }, { 253, 10, 13, 16 }
    };

    /**
     * Draws in white, centred at x 120 with a top-centre anchor.
     */
    private static int drawTextWithImage(Graphics g, Image mainWrite, String s, int x, int y, int anchor)
    {
	return drawLinesWithSprites(g, 0xffffff, mainWrite, s, 120, y, 17);
    }

    /**
     * Like wrapAndDrawText without a length limit, with fixed 20 px lines, the static font and the
     * given colour. The sprite counter advances for every "_A" line reached, even above the clip,
     * so the n-th such line always draws emojiRects[n - 1], centred at x.
     */
    public static int drawLinesWithSprites(Graphics g, int color, Image mainWrite, String src, int x, int y, int anchor)
    {
		if(src!=null&&!src.equals("")&&src!="")
		{
	    	int spriteIndex = 0;
	    	int clipY=g.getClipY();
	    	g.getClipWidth();
	    	int clipHeight=g.getClipHeight();
			int i=0;
		
	    	int isFindText = 0;
	    	if (textLines.size() >= 1 && src.indexOf((String)textLines.elementAt(0)) >= 0)
	    	{
				isFindText = 1;
	    	}
	    	if (isFindText == 0 && textLines.size() >= 1)
	    	{
				textLines.removeAllElements();
	    	}
	    	StringBuffer sb = new StringBuffer();
	    	while (isFindText == 0 && i < src.length())
	    	{
				char ch = src.charAt(i);
				if (i + 1 >= src.length())
				{
					sb.append(ch);
					textLines.addElement(sb.toString());
		    			break;
				}
				else if (ch == '|')
				{
		    		if (sb.length() == 0)
		    		{
						textLines.addElement(" ");
		   	 		}
		    		else
		    		{
						textLines.addElement(sb.toString());
		    		}
		    		if (sb.length() > 0)
		    		{
						sb.delete(0,sb.length());
		    		}	   
				}
				else
				{
					sb.append(ch);
				}
				++i;
		}
		g.setFont(font);
		g.setColor(color);
		for (int j = 0; j < textLines.size(); ++j)
		{
			String s=(String)textLines.elementAt(j);
			// lines starting with "_A" are replaced by the next sprite from the image
			if(!s.equals(" ")&&s.startsWith("_A"))
			{
	    		spriteIndex+=1;
			}
			if (y + 20 > clipY + clipHeight)
			{
		    	y += 20;
				break;
			}
			if (y >= clipY)
			{
		    	if (!s.equals(" ")&&s.startsWith("_A"))
		    	{
		    		GameUtil.drawRegion(g, mainWrite, emojiRects[spriteIndex - 1][0], emojiRects[spriteIndex - 1][1], emojiRects[spriteIndex - 1][2], emojiRects[spriteIndex - 1][3], x, y, 17);
		    	}
		    	else
		    	{
					g.drawString(s, x, y, anchor);
		    	}
			}
			y += 20;
		}
		return y;
	}else
	{
		return y;
	}
	}
}
