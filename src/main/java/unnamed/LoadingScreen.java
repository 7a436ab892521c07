/*
 * Base for screens that run in two phases, chosen by the static state shared by all instances. In
 * state 0, tick calls init and render draws a progress bar with a random tip. In state 1, tick and
 * render go to the subclass's update and paint. State starts at -1, and until it is set to 0 or 1
 * neither tick nor render does anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class LoadingScreen {
    public static byte stateBeforePause;
    /**
     * Only the values 0 and 1 are handled by tick and render.
     */
    public static byte state;
    public static byte loadingTask;
    public int progress;
    public boolean active;
    public boolean focusable;
    public boolean dirty;
    public int step;
    protected Notifier listener;
    private TextBlock panel;
    public static String[] tips;
    public short tipIndex;
    public boolean showTip;
    
    public void render(final Graphics g) {
        switch (LoadingScreen.state) {
            case 0: {
                this.drawLoading(g);
                break;
            }
            case 1: {
                this.paint(g);
                break;
            }
        }
    }
    
    public void drawLoading(final Graphics g) {
        // A tip is chosen only while progress is 0 or 1 and showTip is still set. Clearing showTip
        // below keeps the tip from changing on later frames.
        if (this.progress == 0 | this.progress == 1) {
            if (this.showTip) {
                // tips must hold at least one entry, because an out-of-range index is forced to 0
                // and tips[0] is then read.
                this.tipIndex = (short)MathUtil.randomRangeAbs(0, LoadingScreen.tips.length);
                if (this.tipIndex >= LoadingScreen.tips.length) {
                    this.tipIndex = 0;
                }
                if (this.panel == null) {
                    this.panel = new TextBlock();
                }
                this.panel.layout(LoadingScreen.tips[this.tipIndex], GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 100, 0, 0);
                this.showTip = false;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(13041663);
        g.fillRect(0, 98, GameCanvas.screenWidth, 10);
        g.setColor(5550042);
        // Progress is read in tenths: progress 5 on a 240-pixel screen gives 5*236/10 = 118
        // pixels, and 10 fills the bar.
        g.fillRect(0, 100, this.progress * (GameCanvas.screenWidth - 4) / 10, 6);
        g.setColor(16745472);
        if (this.panel == null) {
            this.panel = new TextBlock();
            this.tipIndex = (short)MathUtil.randomRangeAbs(0, LoadingScreen.tips.length);
            if (this.tipIndex >= LoadingScreen.tips.length) {
                this.tipIndex = 0;
            }
            this.panel.layout(LoadingScreen.tips[this.tipIndex], GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 100, 0, 0);
        }
        // The panel was laid out screenWidth-50 wide, so drawing at x 25 leaves a 25-pixel margin
        // on each side.
        this.panel.drawText(g, 25, 125, 0);
    }
    
    public void tick() {
        switch (LoadingScreen.state) {
            case 0: {
                this.init();
                break;
            }
            case 1: {
                this.update();
                break;
            }
        }
    }
    
    public void setStep(final int step) {
        this.step = step;
    }
    
    public void setListener(final Notifier listener) {
        this.listener = listener;
    }
    
    public abstract void init();
    
    public abstract void update();
    
    public abstract void paint(final Graphics g);
    
    public abstract void processInput();
    
    public LoadingScreen() {
        this.showTip = true;
        this.active = true;
        this.focusable = true;
        this.dirty = true;
    }
    
    static {
        LoadingScreen.state = -1;
        LoadingScreen.loadingTask = -1;
    }
}
