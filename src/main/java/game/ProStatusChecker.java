package game;

import ie.welsavik.marksix.settings.LotteryApplication;

import network.NetworkUtil;

/**
 * Reports only whether the device is connected; no pro status is read here.
 */
public class ProStatusChecker {

    /** Whether the device is online, which the remote config fetch and the data load need. */
    public static boolean check() {
        return NetworkUtil.isConnected(LotteryApplication.getAppContext());
    }
}
