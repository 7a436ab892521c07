/*
 * Main menu scene driven by a script: startScript loads /mainMenu.s with this object as its
 * callback, and the script fills in menu text, images, option indices and URLs through onEvent
 * until "initEnd" sets loaded. Until then paint shows only a loading screen. After that, paint
 * draws one of six pages chosen by page, and processInput sends keys to the handler for that page.
 * The handlers change page, notify the listener, run named script entries or flag the game for
 * exit. All of these methods share page, menuIndex, needsRepaint and returnState, so a page change
 * in a handler takes effect on the next paint.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu scene driven by the /mainMenu.s script.
 */
public class MenuScreen extends LoadingScreen implements EventCallback {

    // Main menu / chrome assets
    Image backgroundImage;
    /**
     * Drawn centred on the more-games page, and only when it is non-null.
     */
    Image promoImage;
    /**
     * Toggled between 0 and 1 by handleConfirmInput; it also selects which dialog row gets the
     * highlight panel.
     */
    byte selectedOption; // 0 = yes (use default name), 1 = no

    // Menu option indices
    private byte newGameIndex;
    /**
     * Each index is set by a "register..." script event and compared against menuIndex in
     * handleMainMenuInput; any index the script never registers stays 0.
     */
    private byte readMsIndex;
    private byte volumeIndex;
    private byte teachIndex;
    private byte aboutIndex;
    private byte helpIndex;
    private byte moreIndex;
    private byte exitIndex;

    // Script/event context
    private Action scriptContext;

    // Synopsis viewer
    private TextBlock textLayout;
    /**
     * Text from the "synopsis" event, wrapped into textLayout by layoutSynopsis.
     */
    private String synopsis;
    /**
     * Set by "addAnyStart" and drawn on page 2 while blinking.
     */
    private String anyStartText;
    /**
     * Number of rows that fit in the synopsis viewport, as returned by TextBlock.layout.
     */
    private short synopsisRows; // lines fitting on screen
    /**
     * First visible synopsis line, kept between 0 and scrollLimit - synopsisRows by
     * handleSynopsisInput.
     */
    private short scrollOffset;
    /**
     * Total wrapped line count of the synopsis.
     */
    private short scrollLimit;
    /**
     * animX and animY are reset to 0 on each "synopsis" event, grow by one per page-3 paint and
     * are passed to MathUtil.drawScaleMarks.
     */
    private short animX;
    private short animY;

    // Game meta
    public static String exitUrl;
    /**
     * From the "endGame" event; copied into exitUrl when the more-games page was reached from the
     * exit dialog.
     */
    private String exitPageUrl;
    /**
     * From the "more" event; used as exitUrl when the more-games page was opened from the menu.
     */
    private String moreGamesUrl;
    /**
     * Set by "endGame"; when true, confirming exit shows page 4 before exiting.
     */
    private boolean moreGamesOnExit = false;
    /**
     * Gates paint between the loading screen and the real pages; set by "initEnd" and cleared
     * again after a new-game choice.
     */
    private boolean loaded = false;
    private boolean introPending = false; // menu script still has to be started
    /**
     * Counts only while introPending is true, because the && short-circuits once the script has
     * started.
     */
    private int loadingFrames;            // frames counted while loading
    /**
     * Advanced once per page-2 paint; it drives both the blink and the key delay in
     * handleAnyKeyInput.
     */
    private int blinkCounter = 0;

    // Menu item list
    private String[] menuItems;
    /**
     * Index into menuItems; wraps at both ends in handleMainMenuInput.
     */
    private int menuIndex;

    // Flags
    private boolean needsRepaint;
    /**
     * 0 = main list 1 = confirm default name dialog 2 = press any key 3 =
     * synopsis viewer 4 = more game page 5 = exit game dialog
     */
    private byte page;
    /**
     * Set to 5 by handleExitInput; handleMoreInput then uses exitPageUrl and exits on either key
     * instead of going back to the list.
     */
    private byte returnState; // 5 when the more game page was opened from the exit dialog

    /**
     * Starts on page 2 with introPending set, so the first paint frames run the loading branch
     * that later starts the menu script.
     */
    public MenuScreen() {
        state = 1;
        this.page = 2;           // start with "press any key"
        this.needsRepaint = true;
        this.introPending = true;
        this.loadingFrames = 0;
    }

    /**
     * There is no range check here; paint indexes menuItems with this value, so callers must keep
     * it below menuItems.length.
     */
    public void setMenuIndex(int i) {
        menuIndex = i;
        needsRepaint = true;
    }

    /* ---------------- Painting ---------------- */
    public void paint(Graphics g) {
        if (!loaded) {
            // Garbage collection is requested on each of the first 30 loading frames.
            if (loadingFrames < 30) System.gc();
            // The post-increment makes this true when the old value is 31. Frames with values 0 to
            // 30 fail, so the script starts on the 32nd paint.
            if (introPending && loadingFrames++ > 30) {
                GameMenu.selectBackImage = Resources.loadImage(GameMenu.selectBackImage, "/ui/selorback.png");
                // Run the initialization script once resources are ready
                startScript("/mainMenu.s");
                introPending = false;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xffff);
            g.drawString("载入中 ...", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // The background is redrawn only while needsRepaint is set.
        if (needsRepaint) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        switch (page) {
            case 0: // main menu
                // The "more" option is drawn in green; every other item is orange.
                if (menuIndex == moreIndex) {
                    g.setColor(0x30ff00);
                } else {
                    g.setColor(0xff7e00);
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                // Only the current item is shown, centred 12 px above the bottom edge.
                g.drawString(menuItems[menuIndex], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 12, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 1: { // confirm default name
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                String[] opts = new String[]{"是", "否"};
                // The panel width is measured from a fixed string, so the title has a
                // one-character margin on each side.
                int w = GameCanvas.smallFont.stringWidth("是是否使用默认名字否");
                // The panel height is four rows of (font height + 4) plus 5: title, name and two
                // options. With a 12 px font this gives 16*4+5 = 69.
                int h = ((GameCanvas.smallFont.getHeight() + 4) << 2) + 5; // title + player text + options spacing
                // Centres the panel; for example, a 176 px screen with w = 120 gives px = 28.
                int px = (GameCanvas.screenWidth - w) >> 1;
                int py = (GameCanvas.screenHeight - h) >> 1;
                GameMenu.drawRoundPanel(g, px, py, w, h);
                g.setFont(Fonts.font);
                g.setColor(0x37eb1a);
                String title = "是否使用默认名字";
                g.drawString(title, px + GameCanvas.smallFont.stringWidth("是"), py + 4, 0);
                g.setColor(0xffffff);
                g.drawString("汤姆", GameCanvas.screenWidth >> 1, py + (GameCanvas.smallFont.getHeight() + 4) + 2, Graphics.TOP | Graphics.HCENTER);
                for (int i = 0; i < opts.length; ++i) {
                    if (i == selectedOption) {
                        // The highlight uses the same row formula as the option text, row 2 +
                        // selectedOption, so it sits behind the selected option.
                        GameMenu.drawPanel(g, px + 2, py + (GameCanvas.smallFont.getHeight() + 4) * (2 + selectedOption), w - 4,
                                GameCanvas.smallFont.getHeight() + 4);
                        g.setColor(0xffe400);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(opts[i], GameCanvas.screenWidth >> 1, py + (GameCanvas.smallFont.getHeight() + 4) * (2 + i) + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
            break;
            case 2: // press any key
                // The text is visible when blinkCounter % 5 is 2, 3 or 4 and hidden when it is 0
                // or 1, so it shows on three of every five frames.
                if ((blinkCounter++ % 5) > 1) {
                    g.setFont(Fonts.font);
                    g.setColor(0xffffff);
                    g.drawString(anyStartText, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 12, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // needsRepaint is forced on every frame so the blink keeps redrawing the
                // background.
                needsRepaint = true; // keep blinking
                break;
            case 3: { // synopsis viewer
                GameMenu.drawRoundPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                short backX = (short) GameMenu.selectBackImage.getWidth();
                short backY = (short) (GameMenu.selectBackImage.getHeight() / 2);
                // The clip shows only the top half of selectBackImage in the bottom-right corner,
                // inset by 3 px.
                g.setClip(GameCanvas.screenWidth - backX - 3, GameCanvas.screenHeight - backY - 3, backX, backY);
                g.drawImage(GameMenu.selectBackImage, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - backY - 3, Graphics.TOP | Graphics.RIGHT);
                // The full-screen clip is restored before the text is drawn, or the text would be
                // cut to the corner area.
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Text starts at (10, 20), which matches the 20 px width and 40 px height margins
                // given to layout in layoutSynopsis.
                textLayout.drawText(g, 10, 20, scrollOffset);
                MathUtil.drawScaleMarks(g, scrollOffset, synopsisRows, scrollLimit, animX, animY);
                animX++;
                animY++;
            }
            break;
            case 4: { // more game screen
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0xffff);
                if (promoImage != null) {
                    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is centred on
                    // the screen.
                    g.drawImage(promoImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                }
                g.drawString("更多精彩游戏", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - Fonts.font.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString("尽在游戏天地", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("wap.games.example", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + Fonts.font.getHeight() * 1, Graphics.TOP | Graphics.HCENTER);
                // Soft-key labels sit 3 px in from the bottom corners.
                g.drawString("确认", 3, GameCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("退出", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
            case 5: { // exit confirmation
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0xffff);
                g.drawString("确定退出", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("否", 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("是", GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
        }
    }

    /* ---------------- Update ---------------- */
    public void update() {
        switch (page) {
            case 0: // main menu
            case 1: // confirm new
            case 2: // press key
            case 3: // synopsis
            case 4: // more game
            case 5: // exit
                // No per-frame updates needed currently
                break;
            default:
                break;
        }
    }

    /* ---------------- Input ---------------- */
    public void processInput() {
        // Handlers run only when KeyInput.keyState is neither 0 nor 1.
        if (KeyInput.keyState == 0 || KeyInput.keyState == 1) {
            return;
        }
        switch (page) {
            case 0:
                handleMainMenuInput();
                break;
            case 1:
                handleConfirmInput();
                break;
            case 2:
                handleAnyKeyInput();
                break;
            case 3:
                handleSynopsisInput();
                break;
            case 4:
                handleMoreInput();
                break;
            case 5:
                handleExitInput();
                break;
            default:
                break;
        }
    }

    /* -------- State Handlers -------- */
    private void handleExitInput() {
        // Key masks are tested in order, and consumeKey takes the key when it matches, so only one
        // branch acts per frame.
        if (KeyInput.consumeKey(524288)) {
            returnState = 5;
            if (moreGamesOnExit) {
                page = 4;
            } else {
                exitGame();
            }
        } else if (KeyInput.consumeKey(262144)) {
            returnToMainMenu();
        }
    }

    private void returnToMainMenu() {
        page = 0;
        needsRepaint = true;
    }

    private void handleMoreInput() {
        // Sets exitUrl by where the page was opened from, then flags the exit and asks GameCanvas
        // to open the URL.
        if (KeyInput.consumeKey(262144)) {
            if (returnState == 5) {
                MenuScreen.exitUrl = exitPageUrl;
            } else {
                MenuScreen.exitUrl = moreGamesUrl;
            }
            exitGame();
            GameCanvas.openUrlOnExit = true;
        } else if (KeyInput.consumeKey(524288)) {
            // When opened from the exit dialog, this key finishes exiting; otherwise it returns to
            // the list.
            if (returnState == 5) {
                exitGame();
            } else {
                returnToMainMenu();
            }
        }
    }

    private void handleSynopsisInput() {
        if (KeyInput.consumeKey(524288)) {
            returnToMainMenu();
        } else if (KeyInput.consumeKey(8200)) {
            // Scroll bounds: with 25 lines and 10 visible rows, scrollOffset stays between 0 and
            // 15.
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (KeyInput.consumeKey(16896)) {
            if ((scrollOffset + synopsisRows) < scrollLimit) {
                scrollOffset++;
            }
        } else {
            // Any other key state is cleared so it does not carry over to a later frame.
            KeyInput.reset();
        }
    }

    private void handleAnyKeyInput() {
        // Keys are ignored until page 2 has been painted five times since blinkCounter was last
        // zeroed.
        if (blinkCounter < 5) {
            return;
        }
        if (KeyInput.consumeKey(131136)) {
            page = 0;
            needsRepaint = true;
            // The counter is zeroed here, so the delay applies again the next time page 2 is
            // shown.
            blinkCounter = 0;
        }
    }

    private void handleConfirmInput() {
        // There are only two options, so either direction key just toggles between them.
        if (KeyInput.consumeKey(16896) || KeyInput.consumeKey(8200)) {
            selectedOption = (byte) (selectedOption == 0 ? 1 : 0);
        } else if (KeyInput.consumeKey(393280)) {
            switch (selectedOption) {
                case 0:
                    BeginMidlet.playerName = "汤姆";
                    BeginMidlet.mode = BeginMidlet.MODE_NAMING;
                    // Choosing the default name sets the player name and mode before sending event
                    // 1101 to the listener.
                    this.listener.onSceneEvent(1101, 0, 0, "New Game");
                    // Clearing loaded sends paint back to the loading screen; introPending is
                    // already false, so the script is not started again.
                    loaded = false;
                    break;
                case 1:
                    // Choosing "no" forwards the current step and menuIndex to the listener.
                    this.listener.onSceneEvent(this.step, this.menuIndex, 0, null);
                    loaded = false;
                    break;
            }
        }
    }

    private void handleMainMenuInput() {
        if (KeyInput.consumeKey(65664)) {
            // Wraps forward; with 4 items, index 3 goes to 0.
            menuIndex = (menuIndex < (menuItems.length - 1)) ? menuIndex + 1 : 0;
            needsRepaint = true;
        } else if (KeyInput.consumeKey(32800)) {
            // Wraps backward; index 0 goes to menuItems.length - 1.
            menuIndex = (menuIndex > 0) ? menuIndex - 1 : (menuItems.length - 1);
            needsRepaint = true;
        } else if (KeyInput.consumeKey(131136)) {
            // The index tests are checked in this order and the first match wins, so indices the
            // script left at 0 are hidden behind newGameIndex.
            if (menuIndex == newGameIndex) {
                needsRepaint = true;
                page = 1;
            } else if (menuIndex == readMsIndex) {
                this.listener.onSceneEvent(this.step, 1, 0, null);
            } else if (menuIndex == volumeIndex) {
                this.listener.onSceneEvent(this.step, 2, 0, null);
            } else if (menuIndex == exitIndex) {
                page = 5;
            } else if (menuIndex == aboutIndex) {
                // These named script entries may fire events such as "synopsis" or "more" back
                // into onEvent, which switch the page.
                scriptContext.run("About");
            } else if (menuIndex == helpIndex) {
                scriptContext.run("help");
            } else if (menuIndex == moreIndex) {
                scriptContext.run("moreGame");
            }
        }
    }

    /* ---------------- Lifecycle ---------------- */
    public void init() {
    }

    private void setScriptContext(Action action) {
        this.scriptContext = action;
    }

    public void startScript(String s) {
        // The action gets this object as its callback, which is how script events reach onEvent.
        this.setScriptContext(Resources.createAction(s, this));
        BeginMidlet.keepOnlyScript(scriptContext);
        // "init" is run only after scriptContext is assigned, because the events it fires may run
        // further entries on that same context.
        scriptContext.run("init");
    }

    public void onEvent(Action action, String key) {
        // Keys are matched in order with equals; a key not listed here is ignored.
        if (key.equals("addFengMian")) {
            String path = action.readString();
            backgroundImage = Resources.loadImage(backgroundImage, path);
        } else if (key.equals("getSelectNum")) {
            // This must come before "addSelectString", which fills an array of the size read here.
            menuItems = new String[action.readInt()];
        } else if (key.equals("addSelectString")) {
            // Filling runs from the last slot down, so strings A, B, C read in that order are
            // stored as [C, B, A].
            for (int i = this.menuItems.length - 1; i >= 0; --i) {
                this.menuItems[i] = action.readString();
            }
        } else if (key.equals("addAnyStart")) {
            anyStartText = action.readString();
        } else if (key.equals("registerNewGame")) {
            newGameIndex = (byte) action.readInt();
        } else if (key.equals("registerReadMS")) {
            readMsIndex = (byte) action.readInt();
        } else if (key.equals("registerVolume")) {
            volumeIndex = (byte) action.readInt();
        } else if (key.equals("registerTeach")) {
            teachIndex = (byte) action.readInt();
        } else if (key.equals("registerAbout")) {
            aboutIndex = (byte) action.readInt();
        } else if (key.equals("registerHelp")) {
            helpIndex = (byte) action.readInt();
        } else if (key.equals("registerMore")) {
            moreIndex = (byte) action.readInt();
        } else if (key.equals("registerExite")) {
            exitIndex = (byte) action.readInt();
        } else if (key.equals("synopsis")) {
            synopsis = action.readString();
            animX = 0;
            animY = 0;
            layoutSynopsis(synopsis);
            // Shows the viewer right away, starting at the top because layoutSynopsis zeroed
            // scrollOffset.
            page = 3;
        } else if (key.equals("more")) {
            // When direct is true the game exits straight to the URL; otherwise the more-games
            // page is shown.
            boolean direct = action.readBool();
            moreGamesUrl = action.readString();
            if (direct) {
                MenuScreen.exitUrl = moreGamesUrl;
                exitGame();
                GameCanvas.openUrlOnExit = true;
            } else {
                page = 4;
            }
        } else if (key.equals("endGame")) {
            moreGamesOnExit = action.readBool();
            exitPageUrl = action.readString();
        } else if (key.equals("initEnd")) {
            // This is the event that ends the loading screen in paint.
            loaded = true; // script completed initialization
        } else if (key.equals("menuHelp")) {
            GameMenu.helpText = action.readString();
        }
    }

    /**
     * Layouts the synopsis text into the text block.
     */
    private void layoutSynopsis(String text) {
        // The TextBlock is created once and reused for later synopses.
        if (textLayout == null) {
            textLayout = new TextBlock();
        }
        // The layout area is the screen less 10 px at each side and 20 px at top and bottom, the
        // same offsets drawText uses.
        synopsisRows = (short) textLayout.layout(text, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 40, 0, 0);
        scrollLimit = (short) textLayout.getLineCount();
        scrollOffset = 0;
    }

    /**
     * Only flags are set here; the exit itself happens wherever BeginMidlet checks them.
     */
    private void exitGame() {
        BeginMidlet.exitRequested = true;
        BeginMidlet.paused = true;
    }

    /**
     * After this menuItems is null, so the script must send "getSelectNum" and "addSelectString"
     * again before page 0 is painted.
     */
    public void releaseImages() {
        backgroundImage = null;
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; ++i) {
                this.menuItems[i] = null;
            }
        }
        this.menuItems = null;
    }
}
