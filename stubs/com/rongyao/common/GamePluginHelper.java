// Stand-in for the host's game plug-in state: only whether the last login was by QR code.
package com.rongyao.common;

public class GamePluginHelper {
    private static final GamePluginHelper INSTANCE = new GamePluginHelper();

    public boolean isLastLoginQRCodeLogin;

    public static GamePluginHelper getInstance() {
        return INSTANCE;
    }
}
