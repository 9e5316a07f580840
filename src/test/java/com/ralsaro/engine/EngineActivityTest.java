/*
 * Checks that a full launch publishes the activity as the instance and builds all three services.
 * It also checks that each service reports to the engine while starting: sign-in done, purchases
 * restored with code 1, and ads initialized.
 */
package com.ralsaro.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class EngineActivityTest extends EngineTestBase {
    @Test
    public void startCreatesTheServicesAndEachReportsToTheEngine() {
        launch();

        assertSame(activity, EngineActivity.getInstance());
        assertNotNull(activity.mIAP);
        assertNotNull(activity.mGame);
        assertNotNull(activity.mAds);
        assertTrue(engineLog().toString(), engineLog().containsAll(List.of(
                "loginDoneCallback local_player Castle Builder", "nativeRestoreSucceeded 1", "initializeDone")));
    }
}
