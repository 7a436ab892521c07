/*
 * GameCanvas runs the game loop on its own thread. Each frame calls updateScene, then repaint and
 * serviceRepaints, so paint has finished before frame timing and music handling run. Scenes live
 * in the static sceneStack with index 0 as the top; updateScene ticks and paint draws from the
 * last index down to 0, so the top scene is handled last and drawn over the others. While
 * BeginMidlet's secondSpeechBox is set, both methods serve only that box. Music changes are
 * requested through static flags and carried out by the loop thread between frames, and hideNotify
 * and showNotify pause and resume the loop and the music.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 主游戏画布，负责渲染场景、处理输入并驱动游戏逻辑。
 *
 * 继承 Canvas 并实现 Runnable，
 * 在独立线程中循环执行"更新逻辑 → 重绘 → 帧率控制"的主循环。
 *
 * 主要职责：
 *   - 维护场景栈（LoadingScreen stack），管理多个场景的层叠渲染
 *   - 驱动游戏主循环：每帧依次执行脚本更新、场景 tick、绘制
 *   - 处理屏幕震动（shake）和闪白（fadeIn）效果
 *   - 管理背景音乐的延迟切换（requestMusic）和全屏加载提示
 *   - 监听应用暂停/恢复，退出时按需调用 platformRequest
 */
public class GameCanvas extends Canvas implements Runnable {
    public static String titleMusic;

    /** 待播放的背景音乐资源路径 */
    public static String pendingMusic = null;

    /** 应用暂停前保存的音乐路径，恢复时重新播放 */
    public static String savedMusic;

    /** 切换音乐前等待的帧数 */
    public static byte musicDelay = 2;

    /** 上一帧的渲染耗时（毫秒） */
    private static long frameTime;

    /** 本帧计算出的 sleep 时间（毫秒），用于帧率控制 */
    private static long sleepTime;

    /** 小号字体（SMALL 尺寸，绘制时使用） */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** 小字体的行高 */
    public static final int fontHeight = smallFont.getHeight();

    /** 当前 Graphics 上下文（每次 paint 时更新，供外部直接获取使用） */
    public static Graphics currentGraphics;

    /** 游戏主线程 */
    private static Thread gameThread;

    /** 是否正在闪白效果中 */
    public static boolean fadeIn = false;

    /** 闪白效果当前帧计数 */
    public static short fadeCounter;

    /** 闪白效果总帧数 */
    public static short fadeLength;

    /** 屏幕震动总帧数 */
    public static short shakeLength;

    /** 屏幕宽度（像素） */
    public static int screenWidth = 240;

    /** 屏幕高度（像素） */
    public static int screenHeight = 320;

    /** 是否正在屏幕震动中 */
    public static boolean shaking;

    /** 屏幕震动当前帧计数 */
    public static short shakeCounter;

    /** 单例实例（供静态方法访问） */
    public static GameCanvas instance;

    /**
     * 场景栈：元素 0 为当前最顶层场景。
     * 渲染与 tick 均从栈尾向栈头遍历（从底层画到顶层）。
     */
    public static Vector sceneStack;

    /** 渲染帧计数 */
    public static long frameCount;

    public static long savedFrames;

    /** 退出时是否调用 platformRequest 打开 URL */
    public static boolean openUrlOnExit = false;

    /** 是否需要在下一帧重绘所有底层场景 */
    public boolean needRedraw = false;

    /** 是否正在显示加载中画面 */
    public static boolean showLoading = false;

    /** 是否有待播放的音乐（在主循环中延迟若干帧后播放） */
    public static boolean musicPending = false;

    /** 音乐切换的帧延迟计数器 */
    private int delayCounter = 0;

    /** 是否请求停止音乐（在主循环中执行） */
    private static boolean stopMusicRequested = false;

    /** 音乐是否开启 */
    public static boolean musicOn = false;

    /** 传给 BeginMidlet.runStep 的存档槽 */
    public static int pendingSlot;

    /** 应用恢复次数，用于防止重复弹出"继续游戏" */
    public static int resumeCount = 0;

    /**
     * 构造时设置全屏模式并初始化场景栈，同时将自身设为静态单例。
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // sceneStack and instance are static, so constructing another canvas replaces the stack
        // and the instance seen by every static method.
        sceneStack = new Vector();
        instance = this;
    }

    /** 启用全屏模式 */
    public void enableFullScreen() {
        setFullScreenMode(true);
    }

    /** 创建并启动游戏主线程 */
    public void startThread() {
        // The thread runs run(), which calls BeginMidlet.instance.quit() once exitRequested is
        // set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * 绘制游戏画面。
     *
     * 处理流程：
     * 1. 如果有第二个对话框 LoadingScreen，只渲染它；needRedraw 时先重绘所有底层场景作为背景
     * 2. 屏幕震动：对 Graphics 执行平移变换
     * 3. 闪白效果：以白色填满屏幕（此时不绘制场景）
     * 4. 否则在状态 3 时显示进度条，并从栈底（size-1）向栈顶（0）逐一渲染 active 场景
     * 5. 加载中时在屏幕下方绘制"加载中..."提示
     */
    protected void paint(Graphics g) {
        g.setFont(Fonts.font);
        currentGraphics = g;
        g.setFont(smallFont);

        // 如果有第二个对话框 LoadingScreen，只渲染它（它覆盖在其他场景之上）
        LoadingScreen overlay;
        // While an overlay box exists, shake, fade, the progress bar and the loading notice are
        // all skipped and only the box is drawn each frame. The full scene stack is drawn behind
        // it only when needRedraw is set, which resumeGame does.
        if ((overlay = BeginMidlet.getInstance().secondSpeechBox) != null) {
            if (needRedraw) {
                // 重绘所有底层场景作为背景
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                boolean mapWasActive = false;
                // Outside state 1601, the map scene is forced active for this one pass when its
                // map is not suspended, and mainScreen is told to lay out again, so both appear
                // behind the box. mapWasActive puts the flag back afterwards.
                if (BeginMidlet.getInstance().currentState != 1601) {
                    // 暂时激活地图场景，使其出现在背景层
                    if (MapScene.instance != null) {
                        mapWasActive = MapScene.instance.active;
                        if (MapScene.map != null && !MapScene.map.suspended) {
                            MapScene.instance.active = true;
                        }
                    }
                    if (BeginMidlet.mainScreen != null) {
                        BeginMidlet.mainScreen.needsLayout = true;
                    }
                }

                // 从栈底向栈顶遍历，逐层绘制所有 active 场景
                for (int i = sceneStack.size() - 1; i >= 0; --i) {
                    LoadingScreen scene = (LoadingScreen) sceneStack.elementAt(i);
                    if (scene.active) {
                        byte savedState = LoadingScreen.state;
                        // The battle screen is drawn with the state that resumeGame saved in
                        // stateBeforePause, and the real state is restored right after render.
                        if (scene == BeginMidlet.battleScreen) {
                            savedState = LoadingScreen.state;
                            LoadingScreen.state = LoadingScreen.stateBeforePause;
                        }
                        scene.render(g);
                        LoadingScreen.state = savedState;
                    }
                }

                if (MapScene.instance != null) {
                    MapScene.instance.active = mapWasActive;  // 恢复地图场景的原始激活状态
                }

                // Cleared so that later frames redraw only the overlay.
                needRedraw = false;
            }

            // 在所有底层场景之上，渲染当前对话框
            overlay.render(g);
            // Returning here leaves the shake and fade counters untouched, so those effects carry
            // on once the box is gone.
            return;
        }

        // 屏幕震动：对 Graphics 施加平移变换
        if (shaking) {
            // Even counts shift the picture by (2, -2) and odd counts by (-2, 2). The counter
            // advances once per paint, so shakeLength counts painted frames; for example,
            // shakeLength 4 gives (2,-2), (-2,2), (2,-2), (-2,2) and then shaking ends.
            int offset = shakeCounter % 2 == 0 ? 2 : -2;
            g.translate(offset, -offset);   // 交替左右/上下偏移
            shakeCounter++;
            if (shakeCounter >= shakeLength) {
                shakeCounter = 0;
                shaking = false;
            }
        }

        // For fadeLength paints the white fill replaces all scene drawing; afterwards both the
        // counter and the length go back to 0.
        if (fadeIn) {
            // 闪白效果：在持续帧数内以白色填满屏幕，不绘制场景
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fadeCounter++;
            if (fadeCounter >= fadeLength) {
                fadeCounter = 0;
                fadeLength = 0;
                fadeIn = false;
            }
        } else {
            // 状态 3：显示进度条
            if (LoadingScreen.state == 3) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(13041663);                                        // 进度条背景
                g.fillRect(0, 98, screenWidth, 10);

                g.setColor(5550042);                                         // 进度条填充
                // The bar grows with BeginMidlet.sequenceStep out of 10: with screenWidth 240,
                // step 5 gives 5 * 236 / 10 = 118 pixels.
                g.fillRect(0, 100, BeginMidlet.sequenceStep * (screenWidth - 4) / 10, 6);
            }

            // 从栈底向栈顶遍历，逐层绘制所有 active 场景
            for (int i = sceneStack.size() - 1; i >= 0; --i) {
                LoadingScreen scene;
                // Inactive scenes stay in the stack but are not drawn. In state 3 the scenes are
                // drawn over the progress bar.
                if ((scene = (LoadingScreen) sceneStack.elementAt(i)).active) {
                    scene.render(g);
                }
            }
        }

        // 加载中提示（显示在屏幕 80% 高度处）
        if (showLoading) {
            // The panel is the text width plus 20 pixels, centred horizontally, and starts 5
            // pixels above the text row at 80% of the height: with 320 pixels the text is at y 256
            // and the panel at y 251.
            GameMenu.drawRoundPanel(g, (screenWidth - Fonts.font.stringWidth("加载中...") - 20) >> 1, screenHeight * 8 / 10 - 5, Fonts.font.stringWidth("加载中...") + 20, Fonts.font.getHeight() + 10);
            g.setColor(16247817);
            // Anchor 17 is HCENTER | TOP, so the string is centred on screenWidth / 2.
            g.drawString("加载中...", screenWidth >> 1, screenHeight * 8 / 10, 17);
        }
    }

    /**
     * 请求播放指定的背景音乐。
     * 标记 musicPending，主循环会在等待若干帧后停止当前音乐并播放它。
     *
     * @param music 音乐资源路径
     */
    public static void requestMusic(String music) {
        // pendingMusic is not cleared after playing, so it keeps naming the last requested track;
        // hideNotify and MusicPlayer.setVolume use it to restart that track. Nothing plays while
        // musicOn is false.
        pendingMusic = music;
        musicPending = true;
    }

    /**
     * 请求停止当前音乐（在主循环的下一帧中执行）。
     */
    public static void requestMusicStop() {
        // Handled by the loop thread only while musicOn is true; otherwise the flag stays set.
        stopMusicRequested = true;
    }

    /**
     * 游戏主循环，运行在独立线程中。
     *
     * 每帧流程：
     * 1. updateScene()：处理脚本、场景 tick
     * 2. repaint() + serviceRepaints()：触发 paint() 并等待完成
     * 3. 每 1000 帧调用 System.gc()
     * 4. 帧率控制：目标约 63ms/帧，不足时 sleep 补齐
     * 5. 音乐管理（musicOn 时）：
     *    a. 如果 musicPending，先停止音乐，等待 musicDelay 帧后播放新音乐
     *    b. 如果 stopMusicRequested，停止音乐
     *
     * 循环结束时根据 openUrlOnExit 决定是否调用 platformRequest 再退出。
     */
    public void run() {
        // The outer loop keeps the thread alive while paused, and the inner loop runs frames until
        // paused or exit is requested. Leaving the outer loop ends the application.
        while (!BeginMidlet.exitRequested) {
            while (!BeginMidlet.paused) {
                long startTime = System.currentTimeMillis();
                updateScene();
                repaint();
                // serviceRepaints blocks until paint has run, so the frame time measured below
                // includes drawing.
                serviceRepaints();
                ++frameCount;
                if (frameCount % 1000L == 0L) {
                    System.gc();
                }

                // 记录本帧耗时，计算需要 sleep 多久
                frameTime = System.currentTimeMillis() - startTime;
                if (frameTime < 63L) {
                    try {
                        // The target is 63 ms per frame with 2 ms held back: a 20 ms frame sleeps
                        // 63 - 20 - 2 = 41 ms, and a 62 ms frame gives -1, which is clamped to 0.
                        // Frames of 63 ms or more do not sleep.
                        sleepTime = 63L - frameTime - 2L;
                        if (sleepTime < 0L) {
                            sleepTime = 0L;
                        }
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 音乐管理：处理音乐切换延迟和停止请求
                if (musicOn) {
                    if (musicPending) {
                        // The old track stops on the first frame of a request. With musicDelay 2,
                        // the counter reads 0, 1 and 2 over three frames and the new track starts
                        // on the third. After enableMusic sets musicDelay to 0, the next request
                        // plays in the same frame as the stop; each play puts the delay back to 2.
                        if (delayCounter == 0) {
                            MusicPlayer.stop();
                        }
                        // 等待 messageDelay 帧后才播放新音乐
                        if (delayCounter++ >= musicDelay) {
                            MusicPlayer.play(pendingMusic, -1);
                            musicPending = false;
                            delayCounter = 0;
                            musicDelay = 2;
                        }
                    }
                    // When both flags are set, the stop runs after the play step of the same
                    // frame.
                    if (stopMusicRequested) {
                        MusicPlayer.stop();
                        stopMusicRequested = false;
                    }
                }
            }
        }
        // 退出前打开 URL
        if (openUrlOnExit) {
            try {
                BeginMidlet.getInstance().platformRequest(MenuScreen.exitUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BeginMidlet.instance.quit();
    }

    /**
     * 处理键盘按下事件。
     * 清除 KeyInput.keyState 的最低位（无键按下标志），
     * 并置位该键码在 KeyInput.keyCodes 中匹配索引对应的位。
     */
    public void keyPressed(int keyCode) {
        // Bit 0 of keyState means no key is down, and bit n stands for KeyInput.keyCodes[n]. The
        // search runs from the end down to index 1 and stops at the first match, so index 0 is
        // never matched and at most one bit is set per press. A key matches either by its raw code
        // or by its game action.
        KeyInput.keyState &= -2;    // 清除"无键按下"标志（bit 0）
        for (int index = KeyInput.keyCodes.length - 1; index > 0; --index) {
            if (KeyInput.keyCodes[index] == this.getGameAction(keyCode) || KeyInput.keyCodes[index] == keyCode) {
                KeyInput.keyState |= 1 << index;     // 设置对应键位
                break;
            }
        }
    }

    /**
     * 处理键盘释放事件。
     * 置位"无键按下"标志，并清除该键码对应的标志位。
     */
    protected void keyReleased(int keyCode) {
        // The no-key flag is set on every release, and the bit of the released key is cleared
        // using the same reverse search as keyPressed.
        KeyInput.keyState |= 1;         // 设置"无键按下"标志
        for (int index = KeyInput.keyCodes.length - 1; index > 0; --index) {
            if (KeyInput.keyCodes[index] == keyCode || KeyInput.keyCodes[index] == this.getGameAction(keyCode)) {
                KeyInput.keyState &= ~(1 << index);  // 清除对应键位
                break;
            }
        }
    }

    /**
     * 每帧更新游戏逻辑。
     *
     * 处理流程：
     * 1. 如果有 secondSpeechBox（对话框），只更新对话框（对话框期间不执行其他逻辑）
     * 2. 运行当前脚本步骤（stepScripts）
     * 3. 状态 3 时根据 loadingTask 执行 runStep(pendingSlot) 或 completeStep()
     * 4. 遍历场景栈：栈顶的 dirty 场景在状态 1 时执行 processInput()，所有 focusable 场景执行 tick()
     */
    public void updateScene() {
        LoadingScreen overlay;
        // While the overlay box exists, scripts, loading steps and the scene stack are all frozen;
        // only the box reads input and ticks.
        if ((overlay = BeginMidlet.getInstance().secondSpeechBox) != null) {
            overlay.processInput();
            overlay.tick();
        } else {
            BeginMidlet.stepScripts();
            // In state 3, loadingTask picks the step for each frame: 2 runs runStep with
            // pendingSlot, 1 runs completeStep, and other values do nothing here.
            if (LoadingScreen.state == 3 && LoadingScreen.loadingTask == 2) {
                BeginMidlet.runStep(pendingSlot);
            } else if (LoadingScreen.state == 3 && LoadingScreen.loadingTask == 1) {
                BeginMidlet.completeStep();
            }

            // 从栈底向栈顶遍历，执行所有 focusable 场景的 tick
            for (int i = sceneStack.size() - 1; i >= 0; --i) {
                LoadingScreen scene = (LoadingScreen) sceneStack.elementAt(i);
                // Only the top scene (index 0) reads input, and only when it is dirty and the
                // state is 1. Every focusable scene ticks, the top one included. Each call has its
                // own catch, so an exception in one scene is printed and the remaining scenes
                // still tick.
                if (i == 0 && scene.dirty && LoadingScreen.state == 1) {
                    try {
                        scene.processInput();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (scene.focusable) {
                    try {
                        scene.tick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 从场景栈中移除指定场景。
     */
    public static void removeScene(LoadingScreen scene) {
        // Vector.removeElement removes the first occurrence and does nothing if the scene is
        // absent.
        sceneStack.removeElement(scene);
    }

    /**
     * 清空整个场景栈并重建一个新的空栈。
     */
    public static void clearScenes() {
        // A new Vector is assigned instead of emptying the old one, so code that still holds the
        // old Vector keeps its contents.
        sceneStack = null;
        sceneStack = new Vector();
    }

    /**
     * 获取当前栈顶场景（即最顶层可见场景）。
     * 如果场景栈为空，返回 null。
     */
    public static LoadingScreen currentScene() {
        LoadingScreen scene = null;
        if (sceneStack.size() > 0) {
            scene = (LoadingScreen) sceneStack.elementAt(0);
        }
        return scene;
    }

    /**
     * 将场景推入栈顶（作为最顶层场景）。
     * 如果该场景已在栈中，先移除再插入，确保它不会重复出现。
     */
    public static void pushScene(LoadingScreen scene) {
        // An existing scene is moved to the top: with [A, B, C], pushing C gives [C, A, B].
        if (sceneStack.contains(scene)) {
            sceneStack.removeElement(scene);
        }
        sceneStack.insertElementAt(scene, 0);
    }

    /**
     * 应用被切到后台时的回调。
     * 清除按键状态，保存当前音乐路径，暂停游戏循环，停止音乐，设置 appState=2。
     */
    protected void hideNotify() {
        KeyInput.reset();
        // pendingMusic still names the last requested track, which resumeGame replays.
        savedMusic = pendingMusic;
        BeginMidlet.paused = true;
        MusicPlayer.stop();
        // appState 2 tells resumeGame that the canvas is coming back from the background.
        BeginMidlet.appState = 2;
    }

    /**
     * 应用从后台恢复时的回调。
     */
    protected void showNotify() {
        resumeGame();
    }

    /**
     * 恢复游戏运行。
     *
     * 条件：appState == 2、currentState != 1901、当前显示的是游戏画布且 NameForm 未激活。
     * - 满足条件且 resumeCount < 1：设置 appState=1，显示"继续游戏"对话框并重绘
     * - 不满足条件且没有对话框：重新播放之前保存的音乐
     * 最后清除暂停标志，重置按键状态。
     */
    public void resumeGame() {
        // The resume prompt needs appState 2 from hideNotify, a currentState other than 1901, this
        // canvas on screen, and no open NameForm.
        if (BeginMidlet.appState == 2 && BeginMidlet.getInstance().currentState != 1901 && Display.getDisplay(BeginMidlet.getInstance()).getCurrent() == BeginMidlet.gameCanvas && !NameForm.active) {
            // resumeCount only goes up here, so the prompt appears on the first qualifying resume
            // only; later resumes under the same conditions neither prompt nor replay music.
            if (resumeCount < 1) {
                resumeCount++;
                // Saving the state lets paint draw the battle screen with its pre-pause state
                // behind the box. appState 1 keeps this branch from running again until the next
                // hideNotify.
                LoadingScreen.stateBeforePause = LoadingScreen.state;
                BeginMidlet.appState = 1;
                BeginMidlet.getInstance().showSpeech("继续游戏", false, 1);
                // needRedraw plus an immediate repaint draws the whole stack once behind the new
                // box before the loop restarts.
                needRedraw = true;
                repaint();
                serviceRepaints();
            }
        } else if (BeginMidlet.getInstance().secondSpeechBox == null) {
            // Music is replayed only when no box is open; when the prompt branch runs, music stays
            // stopped here.
            requestMusic(savedMusic);
        }
        // paused is cleared last, so the loop thread restarts frames only after the prompt is set
        // up. Keys held during the pause are dropped.
        BeginMidlet.paused = false;
        KeyInput.reset();
    }

    /**
     * 让当前线程主动让出 CPU 时间片（Thread.yield）。
     */
    public void yieldThread() {
        Thread.yield();
    }

    /**
     * 开启音乐，清零切换延迟并取消待播放的音乐。
     */
    public static void enableMusic() {
        musicOn = true;
        // With musicDelay at 0, the next requested track starts in the same loop frame as the
        // stop. Clearing musicPending drops any request made while music was off.
        musicDelay = 0;
        musicPending = false;
    }
}
