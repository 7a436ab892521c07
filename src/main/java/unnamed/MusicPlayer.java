/*
 * MusicPlayer plays one MIDI resource at a time through a single static Player. play records the
 * file and loop count, and startPlayer builds, prepares and starts a new Player at the stored
 * volume. stop closes the player and clears currentFile. setVolume changes the level and switches
 * GameCanvas.musicOn on or off, asking GameCanvas to replay its pending track when music comes
 * back on.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 静态音乐播放器，管理 MIDI 音乐的播放、停止和音量控制。
 *
 * 播放的是封装在 JAR 包内的资源文件，
 * 通过 Manager.createPlayer + audio/midi MIME 类型创建播放器。
 *
 * 音量范围 0-100，等于 0 静音，非 0 播放。
 */
public final class MusicPlayer {
    /** JSR 规范的 Player 对象，用于播放 MIDI */
    private static Player player;
    /** 音量控制接口 */
    private static VolumeControl volumeControl;
    /** 当前音量（0-100） */
    private static int volume = 50;
    /** 当前播放文件（JAR 资源路径） */
    public static String currentFile;
    /** 播放循环次数（-1 = 无限循环） */
    private static int loopCount;
    /** 缓存（当前未使用） */
    private static Hashtable cache = new Hashtable();
    static short bufferSize = 1024;

    /**
     * 播放音乐文件。file 为 null 时忽略。
     *
     * @param file  音乐文件路径（相对于 JAR 根目录）
     * @param loops 循环次数（-1 = 无限循环）
     */
    public static final void play(String file, int loops) {
        if (file == null) {
            return;
        }
        currentFile = file;
        loopCount = loops;
        startPlayer();
    }

    /** 实际启动 MIDI 播放器 */
    public static void startPlayer() {
        try {
            player = Manager.createPlayer("a".getClass().getResourceAsStream(currentFile), "audio/midi");
            // The state checks take the player through realize and then prefetch before the volume
            // control is fetched and start is called. Any exception along the way is printed and
            // the track does not start.
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置音量。
     *
     * 处理流程：
     * - 如果新音量为 0，停止播放并将 musicOn 置 false
     * - 如果原音量为 0，记录新音量，标记音乐就绪并重新请求播放待播音乐
     * - 否则直接使用 volumeControl 调整音量，必要时标记就绪并重新请求播放
     *
     * @param newVolume 新音量（0-100）
     */
    public static final void setVolume(int newVolume) {
        // Zero returns before volume is stored, so the previous level is kept for the next
        // non-zero call, while music is turned off and the player is closed.
        if (newVolume == 0) {
            stop();
            GameCanvas.musicOn = false;
            return;
        }

        if (volume == 0) {
            // 从静音恢复：请求重新播放
            volume = newVolume;
            if (!GameCanvas.musicOn) {
                GameCanvas.musicOn = true;
            }
            if (GameCanvas.pendingMusic != null) {
                GameCanvas.requestMusic(GameCanvas.pendingMusic);
            }
        } else {
            // 调整播放中的音量
            volume = newVolume;
            // The live control is changed only while a player exists and a file is loaded;
            // otherwise the new level takes effect at the next startPlayer.
            if (volumeControl != null && currentFile != null) {
                volumeControl.setLevel(volume);
            }
            if (!GameCanvas.musicOn) {
                GameCanvas.musicOn = true;
                if (GameCanvas.pendingMusic != null) {
                    GameCanvas.requestMusic(GameCanvas.pendingMusic);
                }
            }
        }

        if (newVolume == 0) {
            stop();
        }
    }

    /**
     * 停止当前播放的音乐，并释放播放器资源。
     */
    public static final void stop() {
        try {
            if (player != null) {
                // deallocate and then close release the player, and the references are nulled so
                // setVolume no longer touches it.
                player.deallocate();
                player.close();
                player = null;
                volumeControl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when no player exists or closing fails.
        currentFile = null;
    }
}
