/*
 * Runs the game headless and checks the splash, fee, menu, save, map, shop, story, loading, race,
 * pause, lost, options, help, music and hiding behaviour through the states BrakeGameScreen
 * reports. Static fields keep one running game across tests. Each test's setup launches a new
 * emulator only when the current MIDlet is no longer that game's, stops the game's own frame
 * thread so only the test calls paint, and resets fee payment and options. Tests set fields or a
 * profile directly, enter a state with setState plus one frame, then send keys and frames and
 * assert the state, saved records and pixels of an offscreen image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator starts GameMIDlet, driven as a player does: key codes, then one
 * paint a frame. Tests begin behind the splash's heap check and the SMS fee.
 */
public class GameTest {

    /**
     * Key codes as the emulator delivers them: negative values for the direction, fire and soft
     * keys; digit keys go in as character codes, such as 53 for '5' and 48 for '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The screen under test, shared by all tests; startGame replaces it and runningGame keeps it
     * while its MIDlet is still the current one.
     */
    static BrakeGameScreen game;
    /**
     * Offscreen target of every frame call, read back through pixel; remade on each startGame.
     */
    static Image screen;
    static Graphics g;

    static void startGame() throws Exception {
        // Keeps the previous screen so the wait below stops only on a new BrakeGameScreen, not on
        // one left from an earlier launch.
        BrakeGameScreen old = game;
        // Fee sends made while the game starts answer unpaid.
        ImageLoader.paid = false;
        // Records are kept in memory, and the system class loader makes the game's classes, with
        // their static fields, the same ones this test reads and sets.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // Polls up to 200 times at 50 ms, about ten seconds; on timeout game keeps its old value,
        // or null.
        for (int i = 0; i < 200 && (game == old || game == null); i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof BrakeGameScreen) {
                game = (BrakeGameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        // A 176x208 image, the size the game's background and panels are drawn for.
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
    }

    @Before
    public void runningGame() throws Exception {
        // Restarts only when there is no game or another MIDlet is current, as after a test that
        // ended the game; the 150 ms sleep lets the stopped frame thread finish its last frame.
        if (game == null || MIDletBridge.getCurrentMIDlet() != game.midlet) {
            startGame();
            game.stopThread();
            Thread.sleep(150);
        }
        // Each test starts unpaid with music off (1) and difficulty 0, whatever the previous test
        // changed.
        ImageLoader.paid = false;
        GameUtil.options = new byte[] {1, 0};
    }

    static void frame() {
        // The game's own thread is stopped, so game time moves only through these direct paint
        // calls.
        game.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void key(int code) {
        // Press and release, then one frame so the screen's paint can act on the key.
        press(code);
        frame();
    }

    /** A key press for a screen's own draw method, called outside paint's catch so a throw fails. */
    static void press(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
    }

    static void enter(int state) {
        // Jumps straight to a state, skipping the screens before it, and paints once so that
        // state's first frame runs.
        game.setState((byte) state);
        frame();
    }

    static byte[] profile(int... values) {
        // Each value is cut to a byte, so -1 stays -1 as the no-car mark. A copy is returned so a
        // test can compare it after the game changes saveData.
        GameUtil.saveData = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            GameUtil.saveData[i] = (byte) values[i];
        }
        return GameUtil.saveData.clone();
    }

    static byte[] record(String name) {
        // The single record of store name, or null when there is none.
        return GameUtil.accessRecord(true, null, name);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so the value compares with colourOf.
        return rgb[0] & 0xffffff;
    }

    static int colourOf(String picture) {
        int[] rgb = new int[1];
        // The top-left pixel of a picture marks where it was drawn; the picture must load, since
        // loadImage gives null otherwise.
        GameUtil.loadImage(picture).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 10 ms for a change made outside paint, then checks once more so
        // a timeout fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    static boolean ended() {
        // The tests take a change of current MIDlet as the game having exited.
        return MIDletBridge.getCurrentMIDlet() != game.midlet;
    }

    /**
     * Loads track 0 from the loading screen and races it against the AI braking at y 400; the
     * player brakes at race frame brakeAt (never when it is negative). Stops on the result.
     */
    static void race(int brakeAt, int... values) {
        profile(values);
        // Track 0, with loading marked not done and restarted from step 0 so the 13-frame count
        // below holds.
        game.selectedIndex = 0;
        game.loadingDone = false;
        game.loadingStep = 0;
        enter(1);
        // Loading takes 13 frames before state 4, as the loading test checks.
        frames(13);
        assertEquals(4, game.getState());
        // Set after loading has reset the race, so the opponent's braking point is fixed rather
        // than left to loading.
        game.rightFinishY = 400;
        // 27 more frames pass the start; raceState 1 is taken below as the running race.
        frames(27);
        // brakeAt counts frames of this loop from 0. Against the AI at 400, the tests below get a
        // win at 83, a tie at 85 and a loss at 60, while -1 never matches, so the car never
        // brakes.
        for (int f = 0; game.raceState == 1 && f < 500; f++) {
            if (f == brakeAt) {
                press(FIRE);
            }
            frame();
        }
        assertEquals(2, game.raceState);
    }

    // Job 1
    @Test
    public void startShowsTheSplashWithTheBlinkingTitleAndTheFeePicture() throws Exception {
        // A fresh launch even when setup already has one, so the splash, options read and running
        // thread belong to a new start.
        startGame();
        assertEquals(11, game.getState());
        assertArrayEquals("no option record yet", new byte[] {0, 0}, GameUtil.options);
        int tick = game.tick;
        // The game's own thread must advance tick during the 300 ms wait.
        Thread.sleep(300);
        assertTrue("frame thread runs", game.tick > tick);
        // Stopped afterwards so the blink is driven only by setting frameCounter.
        game.stopThread();
        Thread.sleep(150);
        GameUtil.frameCounter = 0;
        frame();
        // Bottom centre shows the fee picture, top left the menu background.
        assertEquals(colourOf("/zifei0.png"), pixel(88, 207));
        assertEquals(colourOf("/menu.png"), pixel(5, 5));
        // Rows 95 to 124 hold the title; comparing them at counter 0 and 2 shows the blink.
        int[] dark = new int[176 * 30];
        screen.getRGB(dark, 0, 176, 0, 95, 176, 30);
        GameUtil.frameCounter = 2;
        frame();
        int[] lit = new int[176 * 30];
        screen.getRGB(lit, 0, 176, 0, 95, 176, 30);
        assertFalse("title drawn on the second frame pair", java.util.Arrays.equals(dark, lit));
    }

    // Job 2
    @Test
    public void aKeyOnTheSplashEndsTheGameOnADesktopHeap() {
        // Shifting totalMemory right by 20 gives whole megabytes; the test needs at least 7 for
        // the desktop-heap path it names.
        assertTrue(Runtime.getRuntime().totalMemory() >> 20 >= 7);
        enter(11);
        key(53);
        assertTrue(ended());
    }

    // Job 3
    @Test
    public void paidFeeScreenSendsFourMessagesAndOpensTheMenu() throws Exception {
        // Stage 0 with sends paid: the test expects four successful messages, stored as stage 4 in
        // record sm.
        game.messageStage = 0;
        ImageLoader.paid = true;
        game.tick = 0;
        enter(15);
        // With tick below 15 the fee screen only waits, so three frames leave it in state 15.
        frames(3);
        assertEquals(15, game.getState());
        // Sending starts at tick 15 and completes outside paint, hence the waitFor.
        game.tick = 15;
        frame();
        waitFor(() -> game.getState() == 3);
        assertEquals(4, record("sm")[0]);
    }

    @Test
    public void feeScreenUnpaidGoesBackToTheSplashAndARestartResumesFromTheSavedStage() throws Exception {
        // A stage of 2 stored in sm must be read back by a newly built screen.
        GameUtil.accessRecord(false, new byte[] {2}, "sm");
        BrakeGameScreen restarted = new BrakeGameScreen((GameMIDlet) game.midlet);
        assertEquals(2, restarted.messageStage);
        // Unpaid from stage 2, the send fails: the game falls back to the splash, state 11, and
        // the stored stage stays 2.
        game.messageStage = 2;
        game.tick = 0;
        enter(15);
        game.tick = 15;
        frame();
        waitFor(() -> game.getState() == 11);
        assertEquals(2, record("sm")[0]);
        // On the fee screen before sending starts, the right soft key ends the game.
        game.tick = 0;
        enter(15);
        key(RIGHT_SOFT);
        assertTrue(ended());
    }

    // Job 4
    @Test
    public void menuCursorWrapsAndFireOpensOptions() {
        enter(11);
        enter(3);
        game.subState = 0;
        // Up from the first of five items wraps to the last.
        key(UP);
        assertEquals(4, game.subState);
        key(RIGHT);
        key(DOWN);
        key(DOWN);
        // Ending on 2 after right and two downs from 4 means each key moved one item on, wrapping
        // 4 to 0.
        assertEquals(2, game.subState);
        assertEquals(colourOf("/zifei0.png"), pixel(88, 207));
        // Item 2 opens state 7, the options screen.
        key(FIRE);
        assertEquals(7, game.getState());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        // Pairs of menu item and expected state; left soft selects like fire.
        int[][] itemAndScreen = {{0, 12}, {3, 6}};
        for (int[] pair : itemAndScreen) {
            enter(3);
            game.subState = (byte) pair[0];
            key(LEFT_SOFT);
            assertEquals(pair[1], game.getState());
        }
        // Item 1 does nothing while ready is false.
        enter(3);
        game.ready = false;
        game.subState = 1;
        key(FIRE);
        assertEquals("no race started yet", 3, game.getState());
        game.ready = true;
        profile(0, 14, 1, 0, 0, 0);
        press(FIRE);
        // The state is checked after this state's own draw method runs.
        game.drawMainMenu(g);
        assertEquals(5, game.getState());
        enter(3);
        // Item 4 ends the game.
        game.subState = 4;
        key(FIRE);
        assertTrue(ended());
    }

    // Job 5
    @Test
    public void continueBringsBackTheSaveAndNewGameSavesAFreshProfile() {
        // A save with car 2, money 30 and track 0 at progress 4.
        byte[] saved = {2, 30, 4, 1, 0, 0};
        GameUtil.accessRecord(false, saved, "player");
        game.crashed = false;
        enter(3);
        game.subState = 0;
        // Item 0 opens state 12, whose first frame loads the player record into saveData.
        key(FIRE);
        assertEquals(12, game.getState());
        frame();
        assertArrayEquals(saved, GameUtil.saveData);
        // Up then fire picks a new game: the fresh profile, no car and money 14, is saved and play
        // moves to state 5.
        key(UP);
        key(FIRE);
        assertEquals(5, game.getState());
        assertArrayEquals(new byte[] {-1, 14, 0, 0, 0, 0}, record("player"));
        enter(12);
        // Right soft from state 12 goes back to the menu.
        key(RIGHT_SOFT);
        assertEquals(3, game.getState());
    }

    @Test
    public void continueAfterACrashOrFromABrokeSaveStartsANewProfile() {
        // A car-less save with money 9 is replaced by the fresh profile on entering state 12.
        GameUtil.accessRecord(false, new byte[] {-1, 9, 4, 0, 0, 0}, "player");
        game.canContinue = true;
        enter(12);
        assertArrayEquals(new byte[] {-1, 14, 0, 0, 0, 0}, GameUtil.saveData);
        GameUtil.accessRecord(false, new byte[] {2, 30, 4, 0, 0, 0}, "player");
        // A good save is also replaced while crashed is set.
        game.crashed = true;
        frame();
        assertArrayEquals(new byte[] {-1, 14, 0, 0, 0, 0}, GameUtil.saveData);
    }

    // Job 6
    @Test
    public void mapSelectHoldsTheShopUntilACarIsOwnedThenOpensAStory() {
        profile(-1, 14, 0, 0, 0, 0);
        enter(5);
        // Without a car, right lands on index 3, the shop.
        key(RIGHT);
        assertEquals(3, game.selectedIndex);
        profile(0, 4, 1, 0, 0, 0);
        // With a car, right from 3 wraps to track 0 and the arrow is drawn over it.
        key(RIGHT);
        assertEquals(0, game.selectedIndex);
        assertEquals(colourOf("/arrow.png"), pixel(65, 22));
        key(FIRE);
        assertEquals(13, game.getState());
    }

    @Test
    public void mapSelectWarnsOnALockedTrackLoadsAClearedOneAndGoesBack() {
        // Track 0 only at stage 1 keeps track 1 locked: fire stays in state 5 and starts a warning
        // timer.
        profile(0, 4, 1, 0, 0, 0);
        enter(5);
        game.selectedIndex = 1;
        key(FIRE);
        assertEquals(5, game.getState());
        assertTrue(game.warningTimer > 0);
        // Track 0 at stage 4 is cleared, so fire goes straight to loading, state 1, without a
        // story.
        profile(0, 4, 4, 0, 0, 0);
        game.selectedIndex = 0;
        press(FIRE);
        game.drawCarSelect(g);
        assertEquals(1, game.getState());
        enter(5);
        press(RIGHT_SOFT);
        game.drawCarSelect(g);
        assertEquals(3, game.getState());
    }

    // Job 7
    @Test
    public void shopSellsTheFirstCarAndKeyZeroSavesAndGoesBack() {
        profile(-1, 14, 0, 0, 0, 0);
        enter(5);
        // Without a car, fire opens the shop, state 8.
        press(FIRE);
        game.drawCarSelect(g);
        assertEquals(8, game.getState());
        // Buying the first car takes money 14 to 4 and opens track 0 at stage 1.
        key(FIRE);
        assertArrayEquals(new byte[] {0, 4, 1, 0, 0, 0}, GameUtil.saveData);
        // The money is drawn in num.png digits near the bottom.
        assertEquals(colourOf("/num.png"), pixel(70, 200));
        // Key 48, digit 0, leaves the shop and saves the profile to record player.
        press(48);
        game.drawShop(g);
        assertEquals(5, game.getState());
        assertArrayEquals(GameUtil.saveData, record("player"));
    }

    @Test
    public void shopRefusesACarThatCostsMoreThanTheMoney() {
        // Money 14; after one down the shop's car costs more, so the buy fails and the profile is
        // unchanged.
        byte[] before = profile(0, 14, 1, 0, 0, 0);
        enter(5);
        game.selectedIndex = 3;
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertFalse(game.purchased);
        assertArrayEquals(before, GameUtil.saveData);
    }

    // Job 8
    @Test
    public void storyPagesThenLoadsTheRace() {
        profile(0, 4, 1, 0, 0, 0);
        game.trackWon[0] = false;
        game.trackRaced[0] = false;
        GameScreen.linesShown = 2;
        enter(5);
        game.selectedIndex = 0;
        key(FIRE);
        assertEquals(13, game.getState());
        // Each story page is its section text cut into lines of 12 characters.
        assertArrayEquals(GameUtil.wrapText(GameUtil.getText(0, 0), 12), game.textLines);
        key(FIRE);
        assertArrayEquals(GameUtil.wrapText(GameUtil.getText(0, 1), 12), game.textLines);
        // Fire on the last page starts loading.
        key(FIRE);
        assertEquals(1, game.getState());
    }

    @Test
    public void storyOfATrackWhosePredecessorIsNotWonSaysSo() {
        // Track 1 is open, but with trackWon[0] false its story shows section 3's notice.
        profile(0, 20, 4, 1, 0, 0);
        game.trackWon[0] = false;
        game.trackRaced[1] = false;
        GameScreen.linesShown = 2;
        enter(5);
        game.selectedIndex = 1;
        key(FIRE);
        key(FIRE);
        assertEquals(13, game.getState());
        assertArrayEquals(GameUtil.wrapText(GameUtil.getText(3, 0), 12), game.textLines);
    }

    // Job 9
    @Test
    public void loadingTakesThirteenStepsThenResetsTheRace() {
        // Every track cleared, difficulty 1, track 1 loaded.
        profile(4, 14, 4, 4, 4, 0);
        GameUtil.options[1] = 1;
        game.selectedIndex = 1;
        game.loadingDone = false;
        game.loadingStep = 0;
        enter(1);
        // 12 frames stay in state 1; the 13th ends in state 4.
        frames(12);
        assertEquals(1, game.getState());
        frame();
        assertEquals(4, game.getState());
        assertTrue(game.ready);
        // Speed caps for these settings: 2000 left, 1700 right.
        assertEquals(2000, game.leftSpeedCap);
        assertEquals(1700, game.rightSpeedCap);
        assertTrue(game.startOffset >= -70 && game.startOffset <= -20);
        // raceState 3 comes before the running race, 1.
        assertEquals(3, game.raceState);
    }

    // Job 10
    @Test
    public void aWonRaceRaisesMoneyOpensTheNextTrackAndPagesItsText() {
        // A win from money 8 raises it to 10 and opens track 1 at progress 1.
        race(83, 0, 8, 1, 0, 0, 0);
        assertEquals(2, GameUtil.raceResult);
        assertArrayEquals(new byte[] {0, 10, 1, 1, 0, 0}, GameUtil.saveData);
        // The next frame moves track 0 to stage 3.
        frame();
        assertEquals(3, GameUtil.saveData[2]);
        // The win text is section 0, item 5, split into three lines of at most 12 characters.
        assertEquals(GameUtil.getText(0, 5), String.join("", game.textLines));
        assertEquals(12, game.textLines[0].length());
        assertEquals(3, game.textLines.length);
        key(FIRE);
        // One fire pages on; linesShown becomes 4.
        assertEquals(4, GameScreen.linesShown);
        // The last fire returns to map select and saves track 0 at stage 4.
        key(FIRE);
        assertEquals(5, game.getState());
        assertArrayEquals(new byte[] {0, 10, 4, 1, 0, 0}, record("player"));
    }

    @Test
    public void tiesLossesAndCrashesSettleTheMoney() {
        // A tie leaves money at 14; the loss below takes it to 13.
        race(85, 0, 14, 1, 0, 0, 0);
        assertEquals(1, GameUtil.raceResult);
        assertEquals(14, GameUtil.saveData[1]);
        race(60, 0, 14, 1, 0, 0, 0);
        assertEquals(0, GameUtil.raceResult);
        assertEquals(13, GameUtil.saveData[1]);
        // Clearing textLines first means a fire after this loss cannot page old text.
        game.textLines = null;
        race(60, 0, 14, 4, 0, 0, 0);
        key(FIRE);
        assertEquals("a track at stage 4 after a story left no text", 5, game.getState());
        // No brake: a crash is a loss, the car is gone and money stays 14.
        race(-1, 0, 14, 1, 0, 0, 0);
        assertEquals(0, GameUtil.raceResult);
        assertEquals("a crash costs the car", -1, GameUtil.saveData[0]);
        assertEquals(14, GameUtil.saveData[1]);
        // After its pages the crash leads to map select with the shop index 3.
        frame();
        key(FIRE);
        key(FIRE);
        assertEquals(5, game.getState());
        assertEquals(3, game.selectedIndex);
        // The same crash from money 9 ends on the lost screen, state 14.
        race(-1, 0, 9, 1, 0, 0, 0);
        frame();
        key(FIRE);
        key(FIRE);
        assertEquals(14, game.getState());
    }

    // Job 11
    @Test
    public void rightSoftPausesTheRaceAndResumesOrQuits() {
        race(83, 0, 8, 1, 0, 0, 0);
        // Right soft pauses (9) and again resumes (4); from the pause, left soft quits to the
        // menu.
        key(RIGHT_SOFT);
        assertEquals(9, game.getState());
        key(RIGHT_SOFT);
        assertEquals(4, game.getState());
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        assertEquals(3, game.getState());
    }

    // Job 12
    @Test
    public void lostScreenResetsAndSavesTheProfileOnAKeyOrTheTimer() {
        // A car-less profile with money 3 on the lost screen.
        profile(-1, 3, 4, 4, 0, 0);
        game.failTimer = 40;
        enter(14);
        // Any key, here 50 (digit 2), resets and saves the fresh profile and opens the menu.
        key(50);
        assertEquals(3, game.getState());
        assertArrayEquals(new byte[] {-1, 14, 0, 0, 0, 0}, record("player"));
        profile(-1, 3, 4, 4, 0, 0);
        // With failTimer 2, two frames do the same without a key.
        game.failTimer = 2;
        GameUtil.frameCounter = 0;
        enter(14);
        frames(2);
        assertEquals(3, game.getState());
        assertEquals(14, GameUtil.saveData[1]);
    }

    // Job 13
    @Test
    public void optionsAreClampedSavedAndReadAgainAtStart() {
        GameUtil.options = new byte[] {0, 1};
        game.optionRow = 0;
        enter(7);
        // Row 0 is music: right turns it from 0 (on) to 1 (off).
        key(RIGHT);
        assertEquals(1, GameUtil.options[0]);
        // Row 1 is difficulty, clamped at 0 going left and at 2 going right.
        key(DOWN);
        key(LEFT);
        key(LEFT);
        assertEquals(0, GameUtil.options[1]);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, GameUtil.options[1]);
        // Fire saves the options and returns to the menu; a newly built screen reads them back.
        key(FIRE);
        assertEquals(3, game.getState());
        GameUtil.options = new byte[] {0, 0};
        new BrakeGameScreen((GameMIDlet) game.midlet);
        assertArrayEquals(new byte[] {1, 2}, GameUtil.options);
    }

    // Job 14
    @Test
    public void helpTabsWrapAndScrollStopsAtTheLastPage() {
        enter(3);
        game.subState = 3;
        key(FIRE);
        assertEquals(6, game.getState());
        // Help opens on page 0; left and right swap between the two pages.
        assertSame(GameUtil.helpPages[0], game.itemList);
        key(LEFT);
        assertSame(GameUtil.helpPages[1], game.itemList);
        key(RIGHT);
        assertSame(GameUtil.helpPages[0], game.itemList);
        // Twenty downs stop where the last 8 lines fill the view.
        for (int i = 0; i < 20; i++) {
            key(DOWN);
        }
        assertEquals(GameUtil.helpPages[0].length - 8, game.scrollOffset);
        key(UP);
        assertEquals(GameUtil.helpPages[0].length - 9, game.scrollOffset);
        key(RIGHT_SOFT);
        assertEquals(3, game.getState());
    }

    // Job 15
    @Test
    public void musicPlaysInTheRaceWhenOnAndStopsElsewhere() {
        race(83, 0, 8, 1, 0, 0, 0);
        // With music on, the race frame starts the player.
        GameUtil.options[0] = 0;
        frame();
        assertEquals(Player.STARTED, game.music.getState());
        // Map select stops it, rewinds it to 0 and leaves it prefetched.
        enter(5);
        assertEquals(Player.PREFETCHED, game.music.getState());
        assertEquals(0, game.music.getMediaTime());
        // With music off, the race state does not start it.
        GameUtil.options[0] = 1;
        enter(4);
        assertEquals(Player.PREFETCHED, game.music.getState());
    }

    // Job 16
    @Test
    public void hidingTheGameStopsLoadingMarksTheRaceAndOpensTheMenuOncePaid() throws Exception {
        // Hiding the canvas while loading clears ready and keeps state 1.
        Display display = Display.getDisplay(game.midlet);
        game.messageStage = 3;
        game.loadingDone = false;
        game.setState((byte) 1);
        game.ready = true;
        display.setCurrent(new Form(""));
        waitFor(() -> !game.ready);
        assertEquals(1, game.getState());
        display.setCurrent(game);
        waitFor(() -> game.isShown());
        // With all four fee messages sent, hiding during a race opens the menu with the cursor on
        // item 1.
        game.messageStage = 4;
        game.subState = 0;
        game.setState((byte) 4);
        display.setCurrent(new Form(""));
        waitFor(() -> game.getState() == 3);
        assertEquals(1, game.subState);
    }
}
