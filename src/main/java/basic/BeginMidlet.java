/*
 * Boots the game, owns every top-level scene, and routes two kinds of callbacks between them.
 * Scenes and the list, message and fade boxes report back through onSceneEvent with the step
 * number each was given when created (1101 menu, 1201 map, 1301 message, 1401 and 2001 choice
 * lists, 1501 fade). The script interpreter calls onEvent with a command name, and each command
 * reads its arguments from the calling Action or writes a result to it. Almost all state is static
 * and shared, so scenes are built lazily, reused, and nulled when torn down; currentState and
 * previousState record the last handled events. Loading a save runs as numbered steps through
 * runStep and completeStep, which share the sequenceStep counter.
 */
package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyInput;
import unnamed.MessageBox;
import unnamed.IniFile;
import unnamed.ScriptList;
import unnamed.Preloader;
import unnamed.Action;
import unnamed.Actor;
import unnamed.GameMenu;
import unnamed.SplashScene;
import unnamed.LabelBoxStore;
import unnamed.Equipment;
import unnamed.BuyConfig;
import unnamed.LoadingScreen;
import unnamed.EventCallback;
import unnamed.BattleScreen;
import unnamed.FadeScreen;
import unnamed.NpcRouteQueue;
import unnamed.Hero;
import unnamed.MapScene;
import unnamed.NameForm;
import unnamed.Notifier;
import unnamed.Resources;
import unnamed.GameSaver;
import unnamed.RecordBase;
import unnamed.MathUtil;
import unnamed.ListMenu;
import unnamed.MenuScreen;
import unnamed.GameCanvas;
import unnamed.Fonts;
import unnamed.Debug;
import unnamed.MusicPlayer;

/**
 * 游戏入口MIDlet，管理脚本解释器和场景切换
 */
public class BeginMidlet extends MIDlet implements EventCallback, Notifier {

    // =========================================================
    // 静态单例引用
    // =========================================================
    /** 当前正在运行的MIDlet实例 */
    public static BeginMidlet instance;
    /** 主画布 */
    public static GameCanvas gameCanvas;
    /** 应用状态：1=活跃 2=暂停 */
    public static int appState = 1;
    public static volatile boolean exitRequested = false;

    /** 是否处于暂停状态 */
    public static volatile boolean paused = false;

    /** 消息弹窗 */
    private static MessageBox messageBox;
    /** Logo动画场景 */
    private static SplashScene logoScreen;
    /** 游戏菜单场景 */
    private static MenuScreen menuScreen;
    /** 地图场景 */
    public static MapScene battleMap;
    /** 选项列表 */
    private static ListMenu speechBox;
    /** 脚本解释器 */
    private static Preloader scriptManager;
    /** 战斗场景 */
    public static BattleScreen battleScreen;
    /** 渐变场景 */
    private static FadeScreen fadeScreen;
    /** 主菜单场景 */
    public static GameMenu mainScreen;
    /** 临时脚本列表 */
    private static ScriptList tempList;
    /** 当前活动脚本 */
    public static Action activeScript;
    /** 脚本事件处理器 */
    private static LabelBoxStore eventHandler;
    /** 当前选中项索引 */
    private static int selectIndex;
    /** 待选择的脚本 */
    private static Action pendingSelectScript;
    /** 待效果执行的脚本 */
    public static Action pendingEffectScript;
    /** 当前场景 */
    public int currentState;
    /** 上一个场景 */
    public int previousState;
    /** 战斗脚本引用 */
    Action battleScript;
    /** 上次战斗是否胜利 */
    public boolean battleWon = false;
    /** 名字输入框 */
    public static NameForm nameInputBox;

    // =========================================================
    // 模式常量
    // =========================================================
    /** 待机模式 */
    public static byte MODE_IDLE = 0;
    /** Logo模式 */
    public static byte MODE_LOGO = 1;
    /** 菜单模式 */
    public static byte MODE_MENU = 2;
    /** 命名输入模式 */
    public static byte MODE_NAMING = 3;

    /** 当前模式 */
    public static int mode = MODE_IDLE;
    public static boolean pendingPlay = false;
    public static String playerName;
    public static String lastScript = "";
    /** 序列步骤计数 */
    public static short sequenceStep = 0;
    /** 第二个选项列表 */
    public ListMenu secondSpeechBox;

    // =========================================================
    // 核心场景方法
    // =========================================================

    /** 驱动脚本解释器执行一步 */
    public static void stepScripts() {
        // Delegates to the interpreter created in the constructor; before construction
        // scriptManager is still null.
        scriptManager.step();
    }

    // =========================================================
    // 配置加载
    // =========================================================

    /** 加载配置文件 */
    public final void loadConfig() {
        // The key map is loaded first, then the help text from help.ini is joined into one value
        // for GameMenu.
        KeyInput.loadKeyMap();
        // 加载帮助数据
        GameMenu.helpData = Resources.loadIni("/phone/help.ini").joinValues();
        // 加载提示语
        IniFile cueFile = Resources.loadIni("/phone/cue.ini");
        // The tips array is sized to cue.ini's entry count before being handed to fillArray, so an
        // empty cue.ini leaves LoadingScreen with a zero-length array.
        LoadingScreen.tips = new String[cueFile.size()];
        cueFile.fillArray(LoadingScreen.tips);
        // All four Resources flags are switched on unconditionally, and Debug.enabled copies
        // loading, so it ends up true as well.
        Resources.enabled = true;
        Resources.loading = true;
        Resources.quitting = true;
        Resources.dirty = true;
        Debug.enabled = Resources.loading;
    }

    // =========================================================
    // 初始化
    // =========================================================

    /** 构造游戏主入口，初始化所有系统组件 */
    public BeginMidlet() {
        // instance is set before anything else so code run during construction can already reach
        // this MIDlet through getInstance.
        instance = this;
        // Configuration is loaded before the interpreter exists, so loadConfig cannot rely on
        // scriptManager.
        loadConfig();
        // 创建脚本解释器
        scriptManager = Preloader.create();
        // Registers this MIDlet and the temporary script list under the names main and temp;
        // initMapAndEvents then adds map and event.
        scriptManager.register(this, "main");
        tempList = new ScriptList();
        scriptManager.register(tempList, "temp");
        // 初始化地图和事件
        initMapAndEvents();
        initEmpty();
        // 创建画布
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            gameCanvas.startThread();
        }
        Resources.initIconDrawer();
        mainScreen = new GameMenu();
        mainScreen.setListener(this);
        initMenuScreen();
        // GameMenu resources are loaded here and again each time the game menu is opened in the
        // 1101 default branch and the 1701 branch.
        GameMenu.loadResources();
        // 显示Logo
        showLogo();
    }

    /** 初始化菜单画面 */
    public void initMenuScreen() {
        // Built only when missing; step 1101 makes its selections come back as event 1101, and it
        // is nulled once a new game starts or a save finishes loading.
        if (menuScreen == null) {
            menuScreen = new MenuScreen();
            menuScreen.setStep(1101);
            menuScreen.setListener(this);
        }
    }

    /** 初始化地图和事件处理器 */
    public void initMapAndEvents() {
        // Actor registrations are cleared and rebuilt from /regActor.s on every call, including
        // each enterScene.
        LabelBoxStore.clearActors();
        LabelBoxStore.startActor("/regActor.s");
        // 创建地图
        if (battleMap == null) {
            battleMap = new MapScene();
            scriptManager.register(battleMap, "map");
        }
        // 创建事件处理器
        if (eventHandler != null) {
            eventHandler.reset();
        }
        eventHandler = new LabelBoxStore();
        scriptManager.register(eventHandler, "event");
    }

    // =========================================================
    // 场景显示方法
    // =========================================================

    /** 显示场景过渡效果 */
    public void showTransition(int transition, int gridVariant, int speed) {
        // Built lazily with step 1501 and discarded in the 1501 handler, so each transition after
        // a finished one starts from a fresh FadeScreen.
        if (fadeScreen == null) {
            fadeScreen = new FadeScreen();
            fadeScreen.setStep(1501);
            fadeScreen.setListener(this);
        }
        fadeScreen.start(transition, gridVariant, speed);
        // Every other scene is cleared before the fade is pushed, leaving the fade alone on the
        // stack; the 1501 handler pushes the map back for transitions 2 and 4.
        GameCanvas.clearScenes();
        GameCanvas.pushScene(fadeScreen);
    }

    /** 显示选项列表 */
    public void showSpeech(String text, boolean notifyOnSelect, int boxIndex) {
        // Items are comma-separated, so "Yes,No,Cancel" gives three rows. boxIndex 0 uses the
        // reusable step 1401 box, boxIndex 1 the step 2001 box, which its handler discards; any
        // other index shows nothing.
        String[] items = MathUtil.split(text, ',');
        if (boxIndex == 0) {
            if (speechBox == null) {
                speechBox = new ListMenu();
                speechBox.setStep(1401);
                speechBox.setListener(this);
            }
            speechBox.notifyOnSelect = notifyOnSelect;
            // Row width is one font height per character of the longest item plus one more, row
            // height four thirds of a font height. With fontHeight 12 and a longest item of 4
            // characters each row is 60 by 16.
            speechBox.setItemSize(GameCanvas.fontHeight * MathUtil.maxLength(items) + GameCanvas.fontHeight, GameCanvas.fontHeight * 4 / 3);
            // Centres the list using the row size just set: three such rows on a 176 by 208 screen
            // start at x = (176 - 60) / 2 = 58 and y = (208 - 48) / 2 = 80.
            speechBox.setOrigin((GameCanvas.screenWidth - speechBox.itemWidth) / 2, (GameCanvas.screenHeight - speechBox.itemHeight * items.length) / 2);
            speechBox.setPadding(boxIndex);
            speechBox.setItems(items);
            speechBox.cooldown = 8;
            GameCanvas.pushScene(speechBox);
        } else if (boxIndex == 1) {
            // The 2001 handler nulls this box, so it is rebuilt on each use; its step 2001 routes
            // the choice to the branch that can return to the title.
            if (secondSpeechBox == null) {
                secondSpeechBox = new ListMenu();
                secondSpeechBox.setStep(2001);
                secondSpeechBox.setListener(this);
            }
            secondSpeechBox.notifyOnSelect = notifyOnSelect;
            secondSpeechBox.setItemSize(GameCanvas.fontHeight * MathUtil.maxLength(items) + GameCanvas.fontHeight, GameCanvas.fontHeight * 4 / 3);
            secondSpeechBox.setOrigin((GameCanvas.screenWidth - secondSpeechBox.itemWidth) / 2, (GameCanvas.screenHeight - secondSpeechBox.itemHeight * items.length) / 2);
            secondSpeechBox.setPadding(boxIndex);
            secondSpeechBox.setItems(items);
            secondSpeechBox.cooldown = 8;
            GameCanvas.pushScene(secondSpeechBox);
        }
    }

    /** 显示Logo画面 */
    public void showLogo() {
        // The splash scene survives until event 1002 releases its images and nulls it.
        if (logoScreen == null) {
            logoScreen = new SplashScene();
            logoScreen.setListener(this);
        }
        logoScreen.run("/logo.s");
    }

    /** 显示地图场景，入场逻辑 */
    public void showMap() {
        // The map reports as step 1201 but starts inactive; the 1501 handler sets it active right
        // after calling this, while the showMap script command leaves it inactive.
        battleMap.setStep(1201);
        battleMap.setListener(this);
        battleMap.active = false;
        MapScene.rebuildActorList();
        GameCanvas.pushScene(battleMap);
    }

    /** 显示菜单场景 */
    public void showMenu(int param) {
        if (menuScreen == null) {
            initMenuScreen();
        }
        menuScreen.setMenuIndex(param);
        GameCanvas.pushScene(menuScreen);
    }

    /** 显示消息弹窗 */
    public void showMessage(String text) {
        // Created once with step 1301 and reused for every later message.
        if (messageBox == null) {
            messageBox = new MessageBox();
            messageBox.setStep(1301);
            messageBox.setListener(this);
        }
          // Bounds fit three text lines of font height plus 3 near the bottom. With a 12-pixel
          // font on a 176 by 208 screen: x = 176 / 8 - 8 = 14, y = 208 - 45 - 12 = 151, width 156,
          // height 52.
          messageBox.setBounds(GameCanvas.screenWidth*1/8-8, GameCanvas.screenHeight - (Fonts.font.getHeight() + 3) * 3 - 4-8, GameCanvas.screenWidth-20, (Fonts.font.getHeight() + 3) * 3 + 7);
        messageBox.setText(text);
        messageBox.delay = 8;
        MessageBox.lastPage = 0;
        GameCanvas.pushScene(messageBox);
    }

    // =========================================================
    // MIDlet生命周期
    // =========================================================

    /** MIDlet启动：恢复画布，画布尚未显示时设置当前显示（再设一次会让宿主补发 hideNotify） */
    protected void startApp() {
        gameCanvas.resumeGame();
        if (appState == 1 && Display.getDisplay(this).getCurrent() != gameCanvas) {
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    /** MIDlet暂停：保存状态并暂停游戏 */
    protected void pauseApp() {
        KeyInput.reset();
        // The music requested before the pause is kept in savedMusic; the 2001 handler requests it
        // again when the player does not choose to return to the title.
        GameCanvas.savedMusic = GameCanvas.pendingMusic;
        paused = true;
        MusicPlayer.stop();
        appState = 2;
    }

    /** 销毁MIDlet */
    protected void destroyApp(boolean flag) {
        notifyDestroyed();
    }

    /** 获取当前MIDlet实例 */
    public static final BeginMidlet getInstance() {
        return instance;
    }

    /** 退出游戏 */
    public void quit() {
        // The canvas thread is only yielded while appState is 1; an exception from destroyApp is
        // logged and not passed on.
        if (appState == 1) {
            gameCanvas.yieldThread();
        }
        try {
            destroyApp(true);
        } catch (Exception ex) {
            Debug.log("BeginMidlet destroyApp wrong");
            ex.printStackTrace();
        }
    }

    // =========================================================
    // 事件回调 - 场景切换
    // =========================================================

    /** 接收场景切换事件并处理 */
    public void onSceneEvent(int eventId, int param, int detail, String text) {
        // 1002 returns to the title: scenes are removed, map state and the player are cleared, and
        // the logo, map and fade scenes are nulled so they are rebuilt later. param becomes the
        // index handed to showMenu.
        if (eventId == 1002) {
            if (mainScreen != null) {
                GameCanvas.removeScene(mainScreen);
            }
            if (logoScreen != null) {
                GameCanvas.removeScene(logoScreen);
                logoScreen.releaseImages();
                logoScreen = null;
            }
            MapScene.clearAll();
            MapScene.clearMapState();
            MapScene.player = null;
            if (battleMap != null) {
                GameCanvas.removeScene(battleMap);
                GameCanvas.showLoading = false;
                battleMap = null;
            }
            if (fadeScreen != null) {
                GameCanvas.removeScene(fadeScreen);
                FadeScreen.clearBackdrop();
                fadeScreen = null;
            }
            GameCanvas.clearScenes();
            showMenu(param);
        } else if (eventId == 1101) {   // 菜单选项
            switch (param) {
                case 0: {                // 开始新游戏
                    // New game takes two selections: while mode is not MODE_NAMING the first opens
                    // the name form; with mode at MODE_NAMING, param 0 stops battleScript, drops
                    // the menu and enters /begin.s.
                    if (mode == MODE_NAMING) {
                        stopScript(battleScript);
                        GameCanvas.removeScene(menuScreen);
                        menuScreen.releaseImages();
                        menuScreen = null;
                        enterScene("/begin.s");
                    } else if (nameInputBox == null) {
                        nameInputBox = new NameForm("请输入3个字主角名称:", "汤姆", 4);
                        nameInputBox.show();
                    }
                    break;
                }
                default: {
                    GameCanvas.removeScene(menuScreen);
                    GameMenu.loadResources();
                    // Params 1 and 2 open game menu screen 7 through the 1701 branch, detail 1
                    // marking loadFromTitle and detail 2 musicFromTitle. The nested call sets
                    // currentState to 1701; this call then records 1701 as previousState and 1101
                    // as currentState.
                    if (param == 1) {
                        onSceneEvent(1701, 7, 1, null);
                    } else if (param == 2) {
                        onSceneEvent(1701, 7, 2, null);
                    }
                    if (battleMap != null) {
                        battleMap.active = false;
                    }
                    break;
                }
            }
        } else if (eventId == 1301) {
            // Closing a message releases the script that paused on adviceAt.
            if (activeScript != null) {
                activeScript.setFinished(true);
            }
            GameCanvas.removeScene(messageBox);
            System.out.println(MessageBox.speakerId);
            // A close while text is still scrolling and not paused only ends the scroll; otherwise
            // the speaker portrait is cleared and both flags are reset.
            if (MessageBox.scrolling && !MessageBox.paused) {
                MessageBox.scrolling = false;
            } else {
                // The speaker id selects the actor table: 1 to 99 go through findNpc, 100 to 119
                // index npcActors via findActorIndex, 120 and up index teamActors via
                // findTankIndexByCode; 0 or below clears nothing. For example 105 takes the middle
                // branch.
                if (MessageBox.speakerId > 0) {
                    if (MessageBox.speakerId < 100) {
                        MapScene.findNpc(MessageBox.speakerId).setSprite2(null);
                    } else if (MessageBox.speakerId < 120) {
                        System.out.println(Actor.findActorIndex(MessageBox.speakerId));
                        MapScene.npcActors[Actor.findActorIndex(MessageBox.speakerId)].setSprite2(null);
                    } else {
                        MapScene.teamActors[Actor.findTankIndexByCode(MessageBox.speakerId)].setSprite2(null);
                    }
                }
                MessageBox.paused = false;
                MessageBox.scrolling = false;
            }
        } else if (eventId == 1401) {
            GameCanvas.removeScene(speechBox);
            // The chosen row is kept for the getSelect command, and the script held by toSelect is
            // released.
            selectIndex = detail;
            if (pendingSelectScript != null) {
                pendingSelectScript.setFinished(true);
                pendingSelectScript = null;
            }

        }
        else if (eventId == 2001) {
            // The box is discarded, and the map is reactivated if the game menu was the last
            // handled event. detail 1 returns to the title with the title music; any other choice
            // requests the music saved by pauseApp.
            GameCanvas.removeScene(secondSpeechBox);
            secondSpeechBox = null;
            if (currentState == 1701) {
                MapScene.instance.active = true;
            }
            if (mainScreen != null) {
                mainScreen.markDirty();
            }
            if (detail == 1) {
                GameCanvas.requestMusic(GameCanvas.titleMusic);
                onSceneEvent(1002, 0, 0, null);
            } else {
                GameCanvas.requestMusic(GameCanvas.savedMusic);
            }
            GameCanvas.resumeCount = 0;
            LoadingScreen.state = LoadingScreen.stateBeforePause;
            // Returns before the bookkeeping at the end, so currentState and previousState keep
            // their values after this event.
            return;
        } else if (eventId == 1501) {
            // The script held by toEffect resumes; transitions 2 and 4 also drop the backdrop and
            // bring the map back, active.
            if (pendingEffectScript != null) {
                pendingEffectScript.setFinished(true);
                pendingEffectScript = null;
            }
            if (param == 2 || param == 4) {
                FadeScreen.clearBackdrop();
                GameCanvas.removeScene(fadeScreen);
                showMap();
                battleMap.active = true;
            }
            // fadeScreen is nulled after every transition, so showTransition builds a new one next
            // time.
            fadeScreen = null;
            // eventId is replaced by the step of the scene now on top, so the bookkeeping below
            // records that scene rather than 1501.
            eventId = GameCanvas.currentScene().step;
        } else if (eventId == 1601) {
            // Entering battle: the map loses its renderer and is suspended, the reused battle
            // screen is reset, and the map scene is made inactive and unfocusable before the
            // battle is pushed over it.
            MapScene.map.renderer = null;
            MapScene.map.suspend();
            if (battleScreen == null) {
                battleScreen = new BattleScreen();
                battleScreen.setListener(this);
            }
            battleScreen.resetState();
            if (battleMap != null) {
                battleMap.focusable = false;
                battleMap.active = false;
                battleMap.dirty = false;
            }
            GameCanvas.pushScene(battleScreen);
        } else if (eventId == 1801) {
            // Only loading task 2 and the requested slot are recorded; nothing is loaded in this
            // handler.
            LoadingScreen.loadingTask = 2;
            GameCanvas.pendingSlot = param;
        } else if (eventId == 1201) {
            // Map regained after a battle: phase 6 counts as a win. A lost type 1 battle with
            // param 0 returns to the title; any other outcome sets loading task 1, loading state 3
            // and restarts sequenceStep at 0. The battle script is released either way.
            if (currentState == 1601) {
                battleWon = battleScreen.phase == 6;
                GameCanvas.removeScene(battleScreen);
                battleScreen.finishBattle();
                battleScreen.reloadSprites();
                if (!battleWon && BattleScreen.battleType == 1 && param == 0) {
                    GameCanvas.requestMusic(GameCanvas.titleMusic);
                    onSceneEvent(1002, 0, 0, null);
                } else {
                    LoadingScreen.loadingTask = 1;
                    LoadingScreen.state = 3;
                    sequenceStep = 0;
                }
                if (battleScript != null) {
                    battleScript.setFinished(true);
                }
            } else if (currentState == 1701) {
                // Map regained from the game menu: the menu is removed and the map made active,
                // focusable and dirty again, reversing what the 1701 branch set.
                GameCanvas.removeScene(mainScreen);
                battleMap.active = true;
                battleMap.focusable = true;
                battleMap.dirty = true;
            }
        } else if (eventId == 1701) {
            // Opens the game menu over the map with the map unfocusable. param is stored as
            // screenState, and 7 or 6 also open the menu on that screen; detail 1 or 2 marks a
            // load or music entry from the title and picks modeIndex 0 or 1.
            if (mainScreen == null) {
                mainScreen = new GameMenu();
                mainScreen.setListener(this);
            }
            GameMenu.loadResources();
            mainScreen.resetState();
            if (battleMap != null) {
                battleMap.focusable = false;
                battleMap.dirty = false;
            }
            GameCanvas.pushScene(mainScreen);
            GameMenu.screenState = param;
            if (param == 7) {
                mainScreen.openMenu();
                mainScreen.setScreen(7, true);
            } else if (param == 6) {
                mainScreen.openMenu();
                mainScreen.setScreen(6, false);
            }
            if (detail == 1) {
                mainScreen.loadFromTitle = true;
                mainScreen.modeIndex = 0;
            } else if (detail == 2) {
                mainScreen.musicFromTitle = true;
                mainScreen.modeIndex = 1;
            }
        }
        // Every event except 2001 ends here; the handled id, or the top scene's step after 1501,
        // becomes currentState, which the 1201 and 2001 branches read to tell where control came
        // back from.
        previousState = this.currentState;
        this.currentState = eventId;
    }

    // =========================================================
    // 场景加载
    // =========================================================

    /** 进入指定场景，加载脚本和地图 */
    public void enterScene(String scriptPath) {
        // Pending item screens are emptied and the shield flag set before the new scene loads.
        if (MapScene.itemScreens != null) {
            MapScene.itemScreens.removeAllElements();
            MapScene.shieldEnabled = true;
        }
        // Both frame counters restart at zero for the new scene.
        GameCanvas.frameCount = 0L;
        GameCanvas.savedFrames = 0L;
        // 初始化地图和事件
        initMapAndEvents();
        MapScene.clearMapState();
        // 重新创建地图
        scriptManager.unregister("map");
        battleMap = null;
        battleMap = new MapScene();
        battleMap.setListener(this);
        battleMap.reset(false);
        scriptManager.register(battleMap, "map");
        GameCanvas.pushScene(battleMap);
        // 加载并运行场景脚本
        Action script = Resources.createAction("" + scriptPath, this);
        // A null result from createAction only skips the run; the naming cleanup below still
        // happens.
        if (script != null) {
            script.run("main");
        }
        // Naming ends here: the form is deactivated and dropped and mode returns to MODE_IDLE, so
        // the next 1101 with param 0 opens a new name form.
        NameForm.active = false;
        nameInputBox = null;
        mode = MODE_IDLE;
        if (mainScreen != null) {
            mainScreen.musicFromTitle = false;
        }
    }

    /** 从文件加载脚本 */
    public static Action loadScript(String scriptPath, EventCallback eventHandler) {
        // Returns null when the interpreter throws; the path is logged, so callers must null-check
        // the result.
        Action result = null;

        try {
            result = scriptManager.load(scriptPath, eventHandler);
        } catch (Exception e) {
            Debug.log("载入脚本错误:" + scriptPath);
            e.printStackTrace();
        }

        return result;
    }

    // =========================================================
    // 脚本API回调 - 核心事件处理
    // =========================================================

    /** 脚本API回调，处理来自脚本解释器的各种命令 */
    public void onEvent(Action script, String eventName) {
        System.out.println("main callApi:" + eventName);
        // Each command reads its arguments in a fixed order, so the script must supply them to
        // match. appendMission and updataMission read text, then title, then the mission id.
        if (eventName.equals("appendMission")) {
            String text = script.readString();
            String title = script.readString();
            GameMenu.addMission(script.readInt(), title, text);
        } else if (eventName.equals("updataMission")) {
            String text = script.readString();
            String title = script.readString();
            GameMenu.updateMission(script.readInt(), title, text);
        } else if (eventName.equals("delMission")) {
            GameMenu.deleteMission(script.readInt());
        } else if (eventName.equals("addMoney")) {
            // Money is capped at 9999999: with 9999990 held, adding 20 leaves 9999999.
            int amount = script.readInt();
            NpcRouteQueue.money += amount;
            if (NpcRouteQueue.money > 9999999) {
                NpcRouteQueue.money = 9999999;
            }
        } else if (eventName.equals("addMoneyStr")) {
            String amount = script.readString();
            // The string is trimmed and parsed; text that is not a plain integer makes
            // Integer.parseInt throw NumberFormatException.
            NpcRouteQueue.money += Integer.parseInt(amount.trim());
            if (NpcRouteQueue.money > 9999999) {
                NpcRouteQueue.money = 9999999;
            }
        } else if (eventName.equals("minusMoney")) {
            int amount = script.readInt();
            // Spending is floored at 0: 50 held minus 80 leaves 0, not -30.
            NpcRouteQueue.money -= amount;
            if (NpcRouteQueue.money < 0) {
                NpcRouteQueue.money = 0;
            }
        } else if (eventName.equals("getMoneyNum")) {
            script.setResult(NpcRouteQueue.money);
        } else if (eventName.equals("adviceAt")) {
            // The script pauses until the message closes as event 1301. Arguments are read as
            // interval, text, then alignment, and passed to the scrolling showMessage.
            activeScript = script;
            activeScript.setFinished(false);
            int interval = script.readInt();
            String text = script.readString();
            showMessage(interval, script.readInt(), text);
        } else if (eventName.equals("return")) {
            if (battleMap != null) {
                battleMap.restoreState();
            }
        } else if (eventName.equals("showMap")) {
            showMap();
        } else if (eventName.equals("toSelect")) {
            // The script waits until a row is chosen in the step 1401 list; getSelect then returns
            // that row's index.
            pendingSelectScript = script;
            pendingSelectScript.setFinished(false);
            showSpeech(script.readString(), false,0);
        } else if (eventName.equals("getSelect")) {
            script.setResult(selectIndex);
        } else if (eventName.equals("toEffect")) {
            // With a backdrop already set, transition 7 is ignored and the script keeps running.
            // Otherwise the script waits for event 1501, any map message is cut short, the map
            // becomes the backdrop, and the number is passed as both transition and grid variant
            // with speed 16000.
            int transition = script.readInt();
            if (FadeScreen.backdrop != null) {
                if (transition == 7) {
                    return;
                }
            }
            pendingEffectScript = script;
            pendingEffectScript.setFinished(false);
            if (battleMap != null && battleMap.messageTicks > 0) {
                battleMap.messageTicks = 0;
            }
            FadeScreen.backdrop = battleMap;
            GameCanvas.showLoading = false;
            showTransition(transition, transition, 16000 );
        } else if (eventName.equals("toBlack")) {
            FadeScreen.active2 = script.readBool();
            FadeScreen.clearBackdrop();
        } else if (eventName.equals("saveRMS")) {
            int slot = script.readInt();
            // Saving goes through the live map instance with the slot read from the script.
            MapScene.instance.saveSlot(null, slot);
        } else if (eventName.equals("enterBattleBy")) {
            // Arguments in order: battle type, random-id flag (0 means true), background id, swap
            // and flee flags, enemy count, then the enemy ids. Ids fill the array from the end:
            // with a count of 3 the first id read goes to index 2 and the last to index 0.
            BattleScreen.battleType = script.readInt();
            BattleScreen.randomIds = script.readInt() == 0;
            BattleScreen.backgroundId = String.valueOf(script.readInt());
            BattleScreen.canSwapVehicle = script.readBool();
            BattleScreen.canFlee = script.readBool();
            int enemyCount = script.readInt();
            BattleScreen.setupIndex = 1;
            BattleScreen.scriptEnemyIds = null;
            BattleScreen.scriptEnemyIds = new int[enemyCount];
            for (int i = enemyCount - 1; i >= 0; i--) {
                BattleScreen.scriptEnemyIds[i] = script.readInt();
            }
            // The battle scene is pushed before the script is paused; the 1201 branch releases it
            // once the map is back.
            onSceneEvent(1601, 0, 0, null);
            script.setFinished(false);
            battleScript = script;
        } else if (eventName.equals("isWin")) {
            script.setResult(battleWon);
        } else if (eventName.equals("reLivePlayer")) {
            // Each routeTable row pairs a kind with an index: kind 1 indexes npcActors, kind 0
            // teamActors. Dead kind-1 members are revived, get their map sprite again by
            // kindIndex, and have their current frame reapplied to the new sprite.
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                if (MapScene.routeTable[i][0] == 1) {
                    Hero actor = MapScene.npcActors[MapScene.routeTable[i][1]];
                    if (actor.dead) {
                        int actorIndex = actor.kindIndex;
                        actor.revive();
                        actor.setSprite(Resources.getSprite(Actor.actorMapSprites[actorIndex], Actor.actorMapImages[actorIndex]));
                        actor.setFrame(actor.getFrame());
                    }
                }
            }
        } else if (eventName.equals("reLiveSinglePlayer")) {
            int slot = script.readInt();
            // The slot is a routeTable row, and its second column is taken as an npcActors index.
            Hero actor = MapScene.npcActors[MapScene.routeTable[slot][1]];
            if (actor.dead) {
                int actorIndex = actor.kindIndex;
                actor.revive();
                actor.setSprite(Resources.getSprite(Actor.actorMapSprites[actorIndex], Actor.actorMapImages[actorIndex]));
                actor.setFrame(actor.getFrame());
            }
        } else if (eventName.equals("killSoldier")) {
            // Every kind-1 member whose code matches dies, so duplicates are all killed.
            int code = script.readInt();
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                if (MapScene.routeTable[i][0] == 1 && MapScene.npcActors[MapScene.routeTable[i][1]].code == code) {
                    MapScene.npcActors[MapScene.routeTable[i][1]].die();
                }
            }
        } else if (eventName.equals("isDriveTK")) {
            // 队伍中有任意一个战车即返回true
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                // Returns on the first kind-0 row; an empty routeTable gives false.
                if (MapScene.routeTable[i][0] == 0) {
                    script.setResult(true);
                    return;
                }
            }
            script.setResult(false);
        } else if (eventName.equals("repairAllTK")) {
            // Each kind-0 member is reset, then the shield is refreshed once after the loop.
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                if (MapScene.routeTable[i][0] == 0) {
                    MapScene.teamActors[MapScene.routeTable[i][1]].reset();
                }
            }
            MapScene.refreshShield();
        } else if (eventName.equals("operateHP")) {
            // Operation 0 passes amount to changeHp for each kind-1 member and leaves vehicle
            // drivers untouched; any other operation calls restoreHp on kind-1 members and on the
            // driver of each kind-0 member whose driver index is not -1.
            int operation = script.readInt();
            int amount = script.readInt();
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                if (MapScene.routeTable[i][0] == 1) {
                    if (operation == 0) {
                        MapScene.npcActors[MapScene.routeTable[i][1]].changeHp(amount);
                    } else {
                        MapScene.npcActors[MapScene.routeTable[i][1]].restoreHp();
                    }
                } else if (MapScene.routeTable[i][0] == 0 && operation != 0) {
                    int driverIndex = MapScene.teamActors[MapScene.routeTable[i][1]].getDriverIndex();
                    if (driverIndex != -1) {
                        MapScene.npcActors[driverIndex].restoreHp();
                    }
                }
            }
        } else if (eventName.equals("getCostMoney")) {
            // Kind 1 sums heal costs of kind-1 members and vehicle drivers; kind 0 sums repair
            // costs of kind-0 members; other kinds give 0. Soldiers costing 30 and 50 plus a
            // driver costing 20 give 100.
            int kind = script.readInt();
            int cost = 0;
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                if (kind == 1) {
                    if (MapScene.routeTable[i][0] == 1) {
                        cost += MapScene.npcActors[MapScene.routeTable[i][1]].getHealCost();
                    } else if (MapScene.routeTable[i][0] == 0) {
                        int driverIndex = MapScene.teamActors[MapScene.routeTable[i][1]].getDriverIndex();
                        if (driverIndex != -1) {
                            cost += MapScene.npcActors[driverIndex].getHealCost();
                        }
                    }
                } else if (kind == 0 && MapScene.routeTable[i][0] == 0) {
                    cost += MapScene.teamActors[MapScene.routeTable[i][1]].getRepairCost();
                }
            }
            script.setResult(cost);
        } else if (eventName.equals("getTeamDeadNum")) {
            // Counts dead members of both kinds; rows of any other kind are skipped.
            byte count = 0;
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                switch (MapScene.routeTable[i][0]) {
                    case 0:
                        if (MapScene.teamActors[MapScene.routeTable[i][1]].dead) {
                            count++;
                        }
                        break;
                    case 1:
                        if (MapScene.npcActors[MapScene.routeTable[i][1]].dead) {
                            count++;
                        }
                        break;

                }
            }
            script.setResult(count);
        } else if (eventName.equals("getTeamNum")) {
            // Kind-1 members count even when dead; a kind-0 member counts only when alive and with
            // a driver.
            byte count = 0;
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                switch (MapScene.routeTable[i][0]) {
                    case 0:
                        if (!MapScene.teamActors[MapScene.routeTable[i][1]].dead && MapScene.teamActors[MapScene.routeTable[i][1]].getDriverIndex() != -1) {
                            count++;
                        }
                        break;
                    case 1:
                        count++;
                        break;

                }
            }
            script.setResult(count);
        } else if (eventName.equals("whiteScreen")) {
            // The fade restarts from counter 0 with a length read from the script and narrowed to
            // short.
            GameCanvas.fadeIn = true;
            GameCanvas.fadeCounter = 0;
            GameCanvas.fadeLength = (short) (script.readInt());
        } else if (eventName.equals("bIsScreenVibrate")) {
            GameCanvas.shaking = true;
            GameCanvas.shakeLength = (short) (script.readInt());
        } else if (eventName.equals("playMusic")) {
            String music = script.readString();
            // Skips the request when the same track is already pending, so repeating playMusic
            // sends no second request.
            if (!music.equals(GameCanvas.pendingMusic)) {
                GameCanvas.requestMusic(music);
            }
        } else if (eventName.equals("stopMusic")) {
            GameCanvas.requestMusicStop();
        } else if (eventName.equals("wearEquipment")) {
            // Type 1 searches the item cache for npcActors units, type 3 the buffer cache for
            // teamActors units; other types leave records null and nothing happens. Only kind-1
            // records are cast to Equipment, and the first with a matching index is equipped.
            int type = script.readInt();
            int equipIndex = script.readInt();
            int unitId = script.readInt();
            RecordBase[] records = null;
            Equipment equipment = null;
            boolean isHero = false;
            if (type == 1) {
                records = NpcRouteQueue.itemCache;
                isHero = true;
            } else if (type == 3) {
                records = NpcRouteQueue.bufferCache;
                isHero = false;
            }
            NpcRouteQueue unit = findUnit(type, unitId);
            if (records != null && unit != null) {
                for (int i = 0; i < records.length; i++) {
                    if (records[i] != null && records[i].kind == 1) {
                        equipment = (Equipment) records[i];
                        if (equipment.index == equipIndex) {
                            NpcRouteQueue.equip(equipment, true, isHero, unit, -1);
                            break;
                        }
                    }
                }
            }
        } else if (eventName.equals("uninstallEquipment")) {
            // Scope 1 walks every routeTable row, calling equip with null equipment for each
            // member and, for a kind-0 member, for its driver too. Scope 0 reads slot, type and
            // unit id for one call; an unknown type leaves isHero false and findUnit returns null.
            int scope = script.readInt();
            Equipment equipment = null;
            boolean isHero = false;
            switch (scope) {
                case 1: {
                    for (int i = 0; i < MapScene.routeTable.length; i++) {
                        switch (MapScene.routeTable[i][0]) {
                            case 0:
                                NpcRouteQueue.equip(equipment, true, false, MapScene.teamActors[MapScene.routeTable[i][1]], -1);
                                int driverIndex = MapScene.teamActors[MapScene.routeTable[i][1]].getDriverIndex();
                                if (driverIndex != -1) {
                                    NpcRouteQueue.equip(null, true, false, MapScene.npcActors[driverIndex], -1);
                                }
                                break;
                            case 1:
                                NpcRouteQueue.equip(equipment, true, true, MapScene.npcActors[MapScene.routeTable[i][1]], -1);
                        }
                    }
                    break;
                }
                case 0: {
                    int slot = script.readInt();
                    int type = script.readInt();
                    int unitId = script.readInt();
                    if (type == 1) {
                        isHero = true;
                    } else if (type == 3) {
                        isHero = false;
                    }
                    NpcRouteQueue unit = findUnit(type, unitId);
                    NpcRouteQueue.equip(equipment, true, isHero, unit, slot);
                    break;
                }
            }
        } else if (eventName.equals("toGameMenu")) {
            // Same path as choosing the title from the second list: title music, then event 1002.
            GameCanvas.requestMusic(GameCanvas.titleMusic);
            onSceneEvent(1002, 0, 0, null);
        } else if (eventName.equals("getModel")) {
            // getModel and getChannel answer with fixed values 20 and 1.
            script.pushInt(20);
        } else if (eventName.equals("getBuyPlay")) {
            script.pushInt(BuyConfig.buyPlay);
        } else if (eventName.equals("setBuyPlay")) {
            // The value is stored in buyPlay and at index 5 of buyRecord, and the whole record is
            // saved at once.
            BuyConfig.buyPlay = (byte) (script.nextInt());
            BuyConfig.buyRecord[5] = BuyConfig.buyPlay;
            GameSaver.saveBuyRecord(BuyConfig.buyRecord);
        } else if (eventName.equals("getChannel")) {
            script.pushInt(1);
        }
    }

    /** 根据类型和优先级查找单位 */
    private NpcRouteQueue findUnit(int type, int id) {
        // Linear search by code: type 1 looks in npcActors, type 3 in teamActors, and the first
        // match wins. A null table, no match or any other type returns null.
        NpcRouteQueue result = null;
        if (type == 1) {
            for (int i = 0; MapScene.npcActors != null && i < MapScene.npcActors.length; i++) {
                if (MapScene.npcActors[i].code == id) {
                    return MapScene.npcActors[i];
                }
            }
            return result;
        } else if (type == 3) {
            for (int i = 0; MapScene.teamActors != null && i < MapScene.teamActors.length; i++) {
                if (MapScene.teamActors[i].code == id) {
                    return MapScene.teamActors[i];
                }
            }
            return result;
        }
        return result;
    }

    // =========================================================
    // 脚本管理
    // =========================================================

    /** 停止脚本 */
    public static void stopScript(Action script) {
        if (script == null)
            return;
        Preloader.stopTask(script);
    }

    /** 只保留这个脚本，释放其余的 */
    public static void keepOnlyScript(Action script) {
        // The temporary stack is emptied even when script is null; only a non-null script reaches
        // Preloader.keepOnly.
        ScriptList.tempStack.removeAllElements();
        if (script == null)
            return;
        Preloader.keepOnly(script);
    }

    /** 并行执行指定步骤 */
    public static void runStep(int slot) {
        // Does the work for the current sequenceStep, if any, then advances the counter by one, as
        // completeStep does; both share the counter the 1201 branch resets to 0. Steps with work
        // here are 0, 4, 6, 8 and 12.
        switch (sequenceStep) {
            case 0: {
                // Without a game menu step 0 does nothing, but the counter still advances.
                if (mainScreen == null) {
                    break;
                }
                GameCanvas.removeScene(mainScreen);
                scriptManager.unregister("map");
                MapScene.clearAll();
                break;
            }
            case 4: {
                // A new map is created and registered under map, replacing the one step 0
                // unregistered.
                battleMap = null;
                battleMap = new MapScene();
                scriptManager.register(battleMap, "map");
                break;
            }
            case 6: {
                FadeScreen.clearBackdrop();
                break;
            }
            case 8: {
                battleMap.linkTeamRoutes();
                battleMap.linkTeamPos();
                break;
            }
            case 12: {
                // The save is read from a record named jb2_game plus the slot, so slot 2 gives
                // jb2_game2, and the saved play time is restored for that slot.
                GameSaver store = new GameSaver();
                store.loadGame("jb2_game" + slot);
                GameCanvas.savedFrames = GameSaver.loadTime((byte) slot);
                battleMap.active = true;
                battleMap.focusable = true;
                battleMap.dirty = true;
                LoadingScreen.state = 1;
                mainScreen.loadFromTitle = false;
                mainScreen.musicFromTitle = false;
                if (menuScreen != null) {
                    menuScreen.releaseImages();
                    menuScreen = null;
                }
                MapScene.shieldEnabled = true;
                GameCanvas.frameCount = 0L;
                break;
            }
            default:
                break;
        }
        sequenceStep++;
    }

    /** 完成步骤执行 */
    public static void completeStep() {
        // Steps with work here are 1 (request garbage collection), 8 (resume the map) and 12
        // (reactivate the map and refresh the shield when it is off).
        switch (sequenceStep) {
            case 1: {
                System.gc();
                break;
            }
            case 8: {
                MapScene.map.resume();
                break;
            }
            case 12: {
                battleMap.focusable = true;
                battleMap.dirty = true;
                battleMap.active = true;
                LoadingScreen.state = 1;
                if (!MapScene.shieldEnabled) {
                    MapScene.refreshShield();
                }
                break;
            }
            default:
                break;
        }
        sequenceStep++;
    }

    private void initEmpty() {
    }

    /** 显示对话框 */
    public void showMessage(int interval, int alignment, String text) {
        // Scroll parameters are set before delegating, so the 1301 handler sees scrolling as true
        // if this message is closed before it finishes.
        MessageBox.scrollInterval = interval;
        MessageBox.scrollTick = 0;
        MessageBox.scrolling = true;
        MessageBox.alignment = alignment;
        showMessage(text);
    }

}
