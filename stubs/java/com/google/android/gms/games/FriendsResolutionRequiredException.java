/* Stand-in for Play Games Services' FriendsResolutionRequiredException: its resolution asks the player to share friends. */
package com.google.android.gms.games;

import android.app.PendingIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class FriendsResolutionRequiredException extends ResolvableApiException {
    FriendsResolutionRequiredException(PendingIntent consent) {
        super(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "friends list not shared", consent));
    }
}
