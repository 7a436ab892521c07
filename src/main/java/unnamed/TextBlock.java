package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 多行文本排版引擎，负责自动换行和缓冲对话文本。
 *
 * 支持以下特殊标记（在文本中使用）：
 *   {@code #}  - 替换为玩家姓名
 *   {@code @}  - 替换为传入的 value
 *   {@code $}  - 替换为传入的 amount
 *   {@code ^}  - 替换为字面的 '@'
 *   {@code <颜色>...</>} - 彩色文字标记（解析并记录位置与颜色，闭合标签须以 "/>" 结尾）
 *   {@code /n} - 强制换行
 *
 * 排版后最终行数存在 lines 数组中，通过 drawText() 渲染到屏幕。
 */
public class TextBlock {
    /** 单个 CJK 汉字的像素宽度（用于换行计算） */
    public static final int charWidth = Fonts.font.stringWidth("我") + 1;

    /** 行高（字体行高 + 1 像素间距） */
    public static final int lineHeight = GameCanvas.fontHeight + 1;

    /** 可同时显示的行数（由 layout 根据高度计算） */
    private int linesPerPage;

    /** layout() 排版后的最终文本行数组 */
    public static String[] lines;

    /** 当前对话框宽度下每行可容纳的汉字数（layout 时计算） */
    protected int charsPerLine = 0;

    /** 当前文字颜色（默认绿色 0x38E819） */
    public int textColor = 3729433;

    // 以下字段用于跟踪彩色标签的解析状态
    protected byte tagIndex = 0;                 // 当前彩色标签的序号
    protected byte lastTagStart = 0;             // 上一个标签的起始位置
    protected byte lastTagEnd = 0;               // 上一个标签的结束位置
    protected byte[] tagStarts = new byte[5];    // 各彩色标签起始位置
    protected byte[] tagEnds = new byte[5];      // 各彩色标签结束位置
    protected int[] tagColors = new int[5];      // 各彩色标签颜色值
    protected boolean colorFlag = false;
    protected boolean hasColorTag = false;       // 是否解析到过彩色开标签

    /** 设置文字颜色 */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * 对文本进行排版，处理所有标记并自动换行。
     *
     * 排版流程：
     * 1. {@code #} → 替换为玩家姓名；{@code @} → 替换为 value；{@code $} → 替换为 amount
     * 2. 以 {@code /n} 分割段落（强制换行）
     * 3. 对每段按 width 宽度自动换行（超宽则拆行）
     * 4. 将结果存入 lines 数组
     *
     * @param text   原始文本
     * @param width  可用文字区域宽度（像素）
     * @param height 高度（像素），用于计算可显示行数
     * @param value  {@code @} 替换用的整型参数值
     * @param amount {@code $} 替换用的整型参数值
     * @return 最多可显示的行数（基于 height，至少为 1）
     */
    public int layout(String text, int width, int height, int value, int amount) {
        lines = null;

        StringBuffer buffer = new StringBuffer(text);
        charsPerLine = (width - 4) / charWidth;

        this.tagIndex = 0;
        for (int i = 0; i < tagStarts.length; ++i) {
            tagStarts[i] = 0;
            tagEnds[i] = 0;
        }

        // 标记扫描状态：0 = 寻找开标签，1 = 寻找闭合标签
        byte inTag = 0;

        // 逐字符扫描，替换特殊标记
        for (int cursor = 0; cursor < buffer.length(); ++cursor) {
            String tag;
            if (buffer.charAt(cursor) == '<') {
                // 发现 '<'，处理彩色标签开始或结束
                tag = null;
                if (inTag == 0) {
                    // 寻找开标签结束符（检测 <red> 等颜色标签）
                    if ((tag = this.findTagEnd(buffer, cursor + 1, true)) != null) {
                        inTag = 1;
                        int tagLength = tag.length() + 2;      // 标签长度 + 2 个尖括号

                        // 删除整个标签字符串（<red> 等全部删除）
                        for (int k = 0; k < tagLength; ++k) {
                            buffer.deleteCharAt(cursor);
                        }

                        // 记录彩色标签起始位置和颜色
                        this.lastTagStart = (byte) cursor;
                        this.hasColorTag = true;
                        // 只记录前五个彩色标签
                        if (this.tagIndex < this.tagStarts.length) {
                            this.tagStarts[this.tagIndex] = (byte) cursor;
                            this.tagColors[this.tagIndex] = this.parseColor(tag);
                        }
                        // 移到标签位置上的字符下一轮再读
                        --cursor;
                    }
                } else if ((tag = this.findTagEnd(buffer, cursor + 1, false)) != null) {
                    // 寻找以 "/>" 结尾的闭合标签，删除后记录坐标
                    inTag = 0;
                    int tagLength = tag.length() + 2;

                    // 删除闭合标签
                    for (int k = 0; k < tagLength; ++k) {
                        buffer.deleteCharAt(cursor);
                    }

                    // 记录标签结束位置
                    this.lastTagEnd = (byte) cursor;
                    if (this.tagIndex < this.tagEnds.length) {
                        this.tagEnds[this.tagIndex] = (byte) cursor;
                        ++this.tagIndex;
                    }
                    --cursor;
                }
            } else if (buffer.charAt(cursor) == '#') {
                // 玩家名替换
                buffer.deleteCharAt(cursor);
                buffer.insert(cursor, BeginMidlet.playerName);
                // 名字本身不再扫描，名字里的 '#' 原样保留
                cursor += BeginMidlet.playerName.length() - 1;
            } else if (buffer.charAt(cursor) == '@') {
                // value 替换（@ → 数字）
                buffer.deleteCharAt(cursor);
                buffer.insert(cursor, value);
            } else if (buffer.charAt(cursor) == '$') {
                // amount 替换（$ → 数字）
                buffer.deleteCharAt(cursor);
                buffer.insert(cursor, amount);
            } else if (buffer.charAt(cursor) == '^') {
                // 字面是 '@' 的转义（^ → @），避免被当作变量
                buffer.deleteCharAt(cursor);
                buffer.insert(cursor, '@');
            }
        }

        String segment;
        // 按 "/n" 强制换行标记分割文本段落
        Vector segments = new Vector();
        int segmentStart = 0;
        for (int pos = 0; pos < buffer.length() - 1; ++pos) {
            if (buffer.charAt(pos) == '/' && buffer.charAt(pos + 1) == 'n') {
                // 提取上一段文字，移除 "/n" 标记
                segment = buffer.toString().substring(segmentStart, pos);
                segments.addElement(segment);
                buffer.delete(pos, pos + 2);
                segmentStart = pos--;
            }
        }

        segment = buffer.toString().substring(segmentStart, buffer.length());
        segments.addElement(segment);

        // 对每个段落按宽度自动换行
        segments = this.wrapLines(width, segments);

        // 将换行结果存入数组
        int size = segments.size();
        lines = new String[size];

        for (int index = 0; index < size; ++index) {
            lines[index] = (String) segments.elementAt(index);
        }

        // 计算高度可容纳的行数（超出部分可滚动）
        this.linesPerPage = height / lineHeight;
        this.linesPerPage = Math.max(this.linesPerPage, 1);

        return this.linesPerPage;
    }

    /**
     * 按像素宽度自动换行。
     *
     * 算法：用双指针（start/end）在字符串上滑动，
     * 剩余宽度仍能容纳一个汉字时扩大 end，否则截取 [start, end) 作为一行。
     *
     * @param maxWidth   每行最大像素宽度
     * @param paragraphs 输入的段落列表（由 /n 分割）
     * @return 换行后的行向量
     */
    private Vector wrapLines(int maxWidth, Vector paragraphs) {
        Vector result = new Vector();
        int start = 0;   // 当前行起始位置
        int end = 0;     // 当前行结束位置（双指针的快指针）

        for (int ln = 0; ln < paragraphs.size(); ++ln) {
            String paragraph = (String) paragraphs.elementAt(ln);
            // 相连两个 /n 之间的空段落是一个空行（末尾 /n 之后的空段落不算）
            if (paragraph.length() == 0 && ln < paragraphs.size() - 1) {
                result.addElement(paragraph);
            }

            while (end < paragraph.length()) {
                // 扩大 end 直到剩余宽度不足一个汉字
                while (maxWidth - Fonts.font.stringWidth(paragraph.substring(start, end)) >= Fonts.font.stringWidth("我")) {
                    ++end;
                    if (end >= paragraph.length()) {
                        result.addElement(paragraph.substring(start, end));
                        break;
                    }
                }
                if (end >= paragraph.length()) {
                    break;
                }
                // 截取 [start, end) 作为一行
                result.addElement(paragraph.substring(start, end));
                start = end;
                ++end;
                if (end == paragraph.length() && !paragraph.substring(start, end).equals("")) {
                    result.addElement(paragraph.substring(start, end));
                }
            }

            end = 0;
            start = 0;
        }

        return result;
    }

    /** 返回当前排版后的总行数 */
    public int getLineCount() {
        return lines.length;
    }

    /**
     * 在起始位置后 10 个字符内查找标签结尾，支持开标签和闭标签两种模式。
     *
     * @param buf    待扫描的 StringBuffer
     * @param start  扫描起始位置
     * @param isOpen true=开标签（寻找 >）, false=闭标签（寻找 />）
     * @return 标签内部文本（不含尖括号），找不到返回 null
     */
    private String findTagEnd(StringBuffer buf, int start, boolean isOpen) {
        for (int pos = start; pos < Math.min(start + 10, buf.length()); ++pos) {
            if (buf.charAt(pos) == '>') {
                if (isOpen) {
                    return buf.toString().substring(start, pos);
                }
                if (buf.charAt(pos - 1) == '/') {
                    return buf.toString().substring(start, pos);
                }
            }
        }
        return null;
    }

    /** 将颜色名称字符串转换为 RGB 整型色值（未知名称为白色） */
    private int parseColor(String name) {
        if (name.equals("red")) {
            return 16711680;
        } else if (name.equals("yellow")) {
            return 16776960;
        } else if (name.equals("blue")) {
            return 255;
        } else if (name.equals("black")) {
            return 0;
        }
        return 16777215;
    }

    /**
     * 将排版后的文本渲染到屏幕。
     *
     * @param graphics 图形上下文
     * @param x        文字区域左上角 X
     * @param y        文字区域左上角 Y
     * @param startAt  显示起始行（滚动偏移）
     */
    public void drawText(Graphics graphics, int x, int y, int startAt) {
        graphics.setColor(this.textColor);
        int lineEnd = Math.min(startAt + this.linesPerPage, lines.length);

        this.tagIndex = 0;
        for (int ln = startAt; ln < lineEnd; ++ln) {
            int drawX = x + 7;        // 文字左偏移 7 像素（边框间距）
            int drawY = y + 7 + (ln - startAt) * lineHeight;
            graphics.drawString(lines[ln], drawX, drawY, 20);
        }
    }
}
