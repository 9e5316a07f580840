/*
 * Loads the native engine library and ties three services, for in-app purchases, leaderboards and
 * achievements, and ads, to this activity's life cycle. onCreate publishes the instance first,
 * then builds each service from resources. Later life-cycle callbacks call super and then forward
 * to the three services in a fixed order, while activity results go only to the games service. The
 * native methods carry purchase and restore outcomes back into the engine.
 */
package com.ralsaro.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralsaro.blockycastle.R;

public class EngineActivity extends Activity
{
    static {
        // Runs when the class is first loaded, so the native methods below are bound before any
        // call; a missing library makes class loading fail with UnsatisfiedLinkError.
        System.loadLibrary("engine");
    }

    /**
     * Holds the most recently created activity; getInstance returns null until the first onCreate.
     */
    private static EngineActivity sInstance;

    // Jobs posted here show dialogs, so they run on the UI thread.
    private final Handler mJobHandler = new Handler(Looper.getMainLooper());

    GoogleIAP mIAP;
    GoogleGame mGame;
    UnityAdsHandler mAds;

    // A game-side name and the id the service knows it by.
    public static class IdPair
    {
        public String gameId;
        public String apiId;

        public IdPair(String gameId, String apiId) {
            this.gameId = gameId;
            this.apiId = apiId;
        }
    }

    public static EngineActivity getInstance() {
        return sInstance;
    }

    public Handler getJobHandler() {
        return mJobHandler;
    }

    public static native void nativePurchaseSucceeded(String feature, int code);
    public static native void nativePurchaseFailed(String feature, int code);
    public static native void nativeRestoreSucceeded(int code);
    public static native void nativeRestoreFailed(int code);

    /**
     * Builds the dialog on sInstance, so it needs onCreate to have run and, as the handler's note
     * says, the UI thread.
     */
    public static void iapPopup() {
        new AlertDialog.Builder(sInstance)
                .setMessage(R.string.iap_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the services start: they post to the job handler at once.
        sInstance = this;

        Resources res = getResources();
        mIAP = new GoogleIAP(this, res.getStringArray(R.array.iap_consumables),
                res.getStringArray(R.array.iap_products), getString(R.string.iap_public_key));
        mGame = new GoogleGame(this, idPairs(R.array.leaderboard_names, R.array.leaderboard_ids),
                idPairs(R.array.achievement_names, R.array.achievement_ids));
        mAds = new UnityAdsHandler(this, getString(R.string.levelplay_app_key),
                getString(R.string.levelplay_interstitial_id), getString(R.string.levelplay_rewarded_id),
                getString(R.string.levelplay_banner_id), res.getBoolean(R.bool.gdpr_consent));
    }

    /**
     * Pairs names and ids by index, so the two arrays must line up: names {best_score,
     * castles_built} with ids {lb_best_score, lb_castles_built} map best_score to lb_best_score.
     * An ids array shorter than names throws ArrayIndexOutOfBoundsException, and extra ids are
     * ignored.
     */
    private IdPair[] idPairs(int namesRes, int idsRes) {
        String[] names = getResources().getStringArray(namesRes);
        String[] ids = getResources().getStringArray(idsRes);
        IdPair[] pairs = new IdPair[names.length];
        for (int i = 0; i < names.length; i++) {
            pairs[i] = new IdPair(names[i], ids[i]);
        }
        return pairs;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIAP.onResume();
        mGame.onResume();
        mAds.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIAP.onPause();
        mGame.onPause();
        mAds.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIAP.onDestroy();
        mGame.onDestroy();
        mAds.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mGame.onActivtityResult(requestCode, resultCode, data);
    }
}
