package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 全局字体缓存类，避免重复创建字体对象。
 */
public class Fonts {
    /** 全局默认字体（PLAIN 风格，SMALL 尺寸） */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
