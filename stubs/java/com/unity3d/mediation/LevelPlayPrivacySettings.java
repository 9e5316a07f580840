/* Stand-in for Unity LevelPlay's LevelPlayPrivacySettings: keeps the GDPR consent. */
package com.unity3d.mediation;

public final class LevelPlayPrivacySettings {
    static boolean sGDPRConsent = false;

    public static void setGDPRConsent(boolean consent) {
        sGDPRConsent = consent;
    }

    public static boolean getGDPRConsent() {
        return sGDPRConsent;
    }
}
