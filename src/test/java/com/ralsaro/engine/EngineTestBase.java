package com.ralsaro.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.games.PlayGames;
import com.unity3d.mediation.LevelPlay;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Launches EngineActivity as Android does, on stand-ins emptied for each test, and reads the engine's log. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    protected ActivityController<EngineActivity> controller;
    protected EngineActivity activity;

    @Before
    public void resetStandIns() {
        BillingClient.reset();
        PlayGames.reset();
        LevelPlay.reset();
    }

    protected EngineActivity launch() {
        controller = Robolectric.buildActivity(EngineActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines the engine stand-in logged, in order. */
    protected static List<String> engineLog() {
        return ShadowLog.getLogsForTag("Engine").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Takes the engine's lines logged so far, so that a test reads only what follows. */
    protected static List<String> takeEngineLog() {
        List<String> lines = engineLog();
        ShadowLog.clear();
        return lines;
    }
}
