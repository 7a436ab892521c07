package unnamed;

/**
 * 调试输出工具类。
 *
 * 封装 System.out.println，添加"Debug:"前缀，方便在调试日志中过滤输出。
 * lastLogged 记录最后一次输出的内容。
 */
public class Debug {
    public static boolean enabled = false;
    /** 最后一次输出的字符串 */
    public static String lastLogged;

    private Debug() {
    }

    /**
     * 输出调试字符串，格式为 "Debug:" + 消息。
     *
     * @param msg 要输出的内容
     */
    public static final void log(String msg) {
        lastLogged = msg;
        System.out.println(new StringBuffer().append("Debug:").append(msg).toString());
    }

    /**
     * 输出整数类型的调试值，内部复用 log(String)。
     *
     * @param val 要输出的整数
     */
    public static final void log(int val) {
        log(new StringBuffer().append(val).toString());
    }
}
