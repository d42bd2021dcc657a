package appswitch;

/** Told when another app comes to the foreground. */
public interface AppSwitchListener {
    void onAppSwitch(String to, String from);
}
