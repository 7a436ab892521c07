package unnamed;

public interface Notifier
{
    public abstract void showMessage(int timeout, int type, int detail, String message);
}
