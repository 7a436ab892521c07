/*
 * Runs one screen transition: start picks a mode and an effect, update advances the effect by one
 * step per call, and paint draws the black cover for the current state. Modes 0 to 2 widen or
 * narrow black bars from the edges or corners, mode 3 grows or shrinks a grid of squares mirrored
 * into all four corners, and mode 4 blacks out at once. When an effect completes, it reports
 * screenId and effectType to listener4.showMessage and sets effectType to 0, which makes update do
 * nothing. setListener must therefore be called before the effect can complete.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FadeScreen extends LoadingScreen
{
    /**
     * Set by setStep and only passed back to the listener on completion.
     */
    private int screenId;
    private Notifier listener4;
    private int fillWidth;
    private int fillHeight;
    /**
     * When set, mode 3 draws this image through each cell's clip instead of filling black squares.
     */
    public static Image transitionImage;
    private short[][] grid;
    private short cellSize;
    private short cellStep;
    private short cols;
    private short rows;
    private short centerX;
    private short centerY;
    boolean finished = false;
    /**
     * Painted beneath the grid in mode 3, so the previous scene shows between the cells.
     */
    public static LoadingScreen backdrop;
    public static boolean active2;
    public int effectType;
    public byte mode;
    /**
     * Pixels per update times 1000: the default 8000 moves the fill 8 pixels per update, and any
     * value below 1000 never moves it.
     */
    public int speed = 8000;

    public void start(int transition, int gridVariant, int speed)
    {
        // Odd transitions grow the cover from nothing (effectType 1) and even ones shrink it from
        // full screen (effectType 2); each pair 1-2, 3-4 and so on picks the drawing mode.
        if (transition % 2 != 0) {
            this.effectType = 1;
            this.fillWidth = 0;
            this.fillHeight = 0;
        } else if (transition % 2 == 0) {
            this.effectType = 2;
            this.fillWidth = GameCanvas.screenWidth;
            this.fillHeight = GameCanvas.screenHeight;
        }

        switch(transition)
        {
            case 1:
            case 2:
                this.mode = 0;
                break;
            case 3:
            case 4:
                this.mode = 1;
                break;
            case 5:
            case 6:
                this.mode = 2;
                break;
            case 7:
            case 8:
                this.mode = 3;
                this.cellSize = 20;
                this.cellStep = 20;
                int scale = 2;
                this.finished = false;
                // Cells are counted per quadrant, rounded up. For a 176-pixel width, 176/20/2 = 4
                // with 176 % 40 = 16 left over, so there are 5 columns.
                this.cols = (short) (GameCanvas.screenWidth / this.cellSize / scale);
                if (GameCanvas.screenWidth % (this.cellSize * scale) != 0) {
                    ++this.cols;
                }
                this.rows = (short) (GameCanvas.screenHeight / this.cellSize / scale);
                if (GameCanvas.screenHeight % (this.cellSize * scale) != 0) {
                    ++this.rows;
                }
                this.grid = new short[this.cols][this.rows];
                // Any gridVariant other than 7 or 8 leaves every cell at 0 and keeps the
                // parity-based effectType.
                if (gridVariant == 8)
                {
                    this.effectType = 4;
                    // centerX and centerY mark how far the wave has spread. A shrink starts at the
                    // far corner, and a grow starts at cell 0,0.
                    this.centerX = this.cols;
                    this.centerY = this.rows;
                    for (int col = 0; col < this.grid.length; col++) {
                        for (int row = 0; row < this.grid[col].length; row++) {
                            // Cells start 4 pixels larger than their 20-pixel slot, so the shrink
                            // takes a few steps before any gap opens.
                            this.grid[col][row] = (short)(this.cellSize + 4);
                        }
                    }
                } else if (gridVariant == 7)
                {
                    this.effectType = 3;
                    this.centerX = 0;
                    this.centerY = 0;
                    for (int col = 0; col < this.grid.length; col++) {
                        for (int row = 0; row < this.grid[col].length; row++) {
                            // Cells start at -4, so each grown cell needs two updates before it
                            // has any size; fillRect draws nothing for a size of zero or less.
                            this.grid[col][row] = -4;
                        }
                    }
                }
                break;
            case 9:
            case 10:
                // Mode 4 finishes inside paint, which notifies the listener on the first frame;
                // update has no case for effectType 5.
                this.mode = 4;
                this.effectType = 5;
                break;
            default:
                break;
        }
        this.speed = speed;
    }

    public void setStep(int step)
    {
        this.screenId = step;
    }

    public void setListener(Notifier listener)
    {
        this.listener4 = listener;
    }

    public FadeScreen()
    {
        super();
        this.state = 1;
    }

    public void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        if (this.mode == 0) {
            // Mode 0 draws one strip from the left edge, mode 1 draws two strips that meet in the
            // middle, and mode 2 draws four corner rectangles that meet in the centre.
            graphics.fillRect(0, 0, this.fillWidth, GameCanvas.screenHeight);
        } else if (this.mode == 1) {
            graphics.fillRect(0, 0, this.fillWidth / 2, GameCanvas.screenHeight);
            graphics.fillRect(GameCanvas.screenWidth - this.fillWidth / 2, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
        } else if (this.mode == 2) {
            graphics.fillRect(0, 0, this.fillWidth / 2, this.fillHeight / 2);
            graphics.fillRect(GameCanvas.screenWidth - this.fillWidth / 2, 0, this.fillWidth / 2, this.fillHeight / 2);
            graphics.fillRect(0, GameCanvas.screenHeight - this.fillHeight / 2, this.fillWidth / 2, this.fillHeight / 2);
            graphics.fillRect(GameCanvas.screenWidth - this.fillWidth / 2, GameCanvas.screenHeight - this.fillHeight / 2, this.fillWidth / 2, this.fillHeight / 2);
        } else if (this.mode == 3) {
            if (backdrop != null) {
                backdrop.paint(graphics);
            }
            for (int col = this.cols - 1; col >= 0; col--) {
                for (int row = this.rows - 1; row >= 0; row--) {
                    short size = this.grid[col][row];
                    if (transitionImage != null) {
                        graphics.setClip(this.cellSize * col, this.cellStep * row, size, size);
                        graphics.drawImage(transitionImage, 0, 0, 0);
                        // The mirrored copies are aligned to the outer edge of their slot. For
                        // example, on a 176-pixel width, column 0 with size 10 draws from x = 176
                        // - 20 + 10 = 166 to the right edge.
                        graphics.setClip(GameCanvas.screenWidth - this.cellSize * (col + 1) + (this.cellSize - size), this.cellStep * row, size, size);
                        graphics.drawImage(transitionImage, 0, 0, 0);
                        graphics.setClip(this.cellSize * col, GameCanvas.screenHeight - this.cellStep * (row + 1) + (this.cellStep - size), size, size);
                        graphics.drawImage(transitionImage, 0, 0, 0);
                        graphics.setClip(GameCanvas.screenWidth - this.cellSize * (col + 1) + (this.cellSize - size), GameCanvas.screenHeight - this.cellStep * (row + 1) + (this.cellStep - size), size, size);
                        graphics.drawImage(transitionImage, 0, 0, 0);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(this.cellSize * col, this.cellStep * row, size, size);
                        graphics.fillRect(GameCanvas.screenWidth - this.cellSize * (col + 1) + (this.cellSize - size), this.cellStep * row, size, size);
                        graphics.fillRect(this.cellSize * col, GameCanvas.screenHeight - this.cellStep * (row + 1) + (this.cellStep - size), size, size);
                        graphics.fillRect(GameCanvas.screenWidth - this.cellSize * (col + 1) + (this.cellSize - size), GameCanvas.screenHeight - this.cellStep * (row + 1) + (this.cellStep - size), size, size);
                    }
                }
            }
        } else if (this.mode == 4) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Notifies the listener on the very first paint in mode 4 only.
            if (this.effectType != 0) {
                this.listener4.onSceneEvent(this.screenId, this.effectType, 0, null);
                this.effectType = 0;
                this.finished = true;
            }
        }
    }

    public void update()
    {
        switch(this.effectType)
        {
            case 1:
                this.growFill();
                break;
            case 2:
                this.shrinkFill();
                break;
            case 3:
                this.growGrid();
                break;
            case 4:
                this.shrinkGrid();
            default:
        }
    }

    public void init()
    {
    }

    public static void preload()
    {
    }

    public static void clearBackdrop()
    {
        backdrop = null;
    }

    public void processInput()
    {
    }

    public void shrinkFill()
    {
        // Completion is tested before the step, so the listener is told on the update after the
        // fill has reached zero.
        if (this.fillWidth == 0 && this.fillHeight == 0) {
            this.listener4.onSceneEvent(this.screenId, this.effectType, 0, null);
            this.effectType = 0;
        }
        // Clamped at 0 so the bar never gets a negative size.
        this.fillWidth = Math.max(0, this.fillWidth - this.speed / 1000);
        this.fillHeight = Math.max(0, this.fillHeight - this.speed / 1000);
    }

    public void growFill()
    {
        // Completion is tested before the step, as in shrinkFill, and is reached only after both
        // dimensions are clamped to the screen size.
        if (this.fillWidth == GameCanvas.screenWidth && this.fillHeight == GameCanvas.screenHeight) {
            this.listener4.onSceneEvent(this.screenId, this.effectType, 0, null);
            this.effectType = 0;
        }
        this.fillWidth = Math.min(this.fillWidth + this.speed / 1000, GameCanvas.screenWidth);
        this.fillHeight = Math.min(this.fillHeight + this.speed / 1000, GameCanvas.screenHeight);
    }

    public void shrinkGrid()
    {
        // The front moves one cell toward 0 per update, and every cell at or beyond it loses 2
        // pixels. With 5 columns, cell 0,0 starts shrinking on the fifth update and needs twelve
        // more to reach 0.
        if (this.centerX > 0) {
            this.centerX--;
        }
        if (this.centerY > 0) {
            this.centerY--;
        }
        // Cell 0,0 is the last to start shrinking, so the grid is done once it reaches 0 or below.
        if (this.grid[0][0] <= 0) {
            this.listener4.onSceneEvent(this.screenId, this.effectType, 0, null);
            this.effectType = 0;
            this.finished = true;
        }
        for (int col = this.cols - 1; col >= this.centerX; col--) {
            for (int row = this.rows - 1; row >= this.centerY; row--) {
                if (col < this.grid.length && row < this.grid[col].length && this.grid[col][row] > 0) {
                    this.grid[col][row]--;
                    this.grid[col][row]--;
                }
            }
        }
    }

    public void growGrid()
    {
        // The far corner cell starts growing last, so the grid is done once it reaches the full
        // cell size.
        if (this.grid[this.cols - 1][this.rows - 1] >= this.cellSize) {
            this.listener4.onSceneEvent(this.screenId, this.effectType, 0, null);
            this.effectType = 0;
            this.finished = true;
        }
        if (this.centerX < this.cols - 1) {
            this.centerX++;
        }
        if (this.centerY < this.rows - 1) {
            this.centerY++;
        }
        // The front moves one cell outward per update, and every cell inside it gains 2 pixels
        // until it reaches cellSize.
        for (int col = 0; col <= this.centerX; col++) {
            for (int row = 0; row <= this.centerY; row++) {
                if (col < this.grid.length && row < this.grid[col].length && this.grid[col][row] < this.cellSize) {
                    this.grid[col][row]++;
                    this.grid[col][row]++;
                }
            }
        }
    }
}
