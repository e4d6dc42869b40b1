/*
 * Hands the MIDlet start, pause and destroy calls to GameApp, always destroying unconditionally.
 */
package com.ea.game;

import unnamed.GameApp;

public class MainMIDlet extends GameApp {

    public void startApp() {
        super.startApp();
    }

    protected void pauseApp() {
        super.pauseApp();
    }

    protected void destroyApp(boolean unconditional) {
        super.destroyApp(true);
    }
}
