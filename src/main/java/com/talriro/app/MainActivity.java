package com.talriro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher and the screen every walk notification opens; its bridge carries the walk plugin.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TalriRoWalkNotificationsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
