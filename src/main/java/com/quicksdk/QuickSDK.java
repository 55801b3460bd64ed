package com.quicksdk;

import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.utility.AppConfig;

/**
 * The game's entry to the SDK: keeps the login and logout notifiers the game sets.
 */
public class QuickSDK {
    private static QuickSDK instance;
    private LoginNotifier loginNotifier;
    private LogoutNotifier logoutNotifier;

    public static synchronized QuickSDK getInstance() {
        if (instance == null) {
            instance = new QuickSDK();
        }
        return instance;
    }

    public LoginNotifier getLoginNotifier() {
        return loginNotifier;
    }

    public void setLoginNotifier(LoginNotifier loginNotifier) {
        this.loginNotifier = loginNotifier;
    }

    public LogoutNotifier getLogoutNotifier() {
        return logoutNotifier;
    }

    public void setLogoutNotifier(LogoutNotifier logoutNotifier) {
        this.logoutNotifier = logoutNotifier;
    }

    /**
     * Tells whether the channel shows its own exit dialog.
     */
    public void setShowExitDialog(boolean show) {
        AppConfig.getInstance().setShowExitDialog(show);
    }
}
