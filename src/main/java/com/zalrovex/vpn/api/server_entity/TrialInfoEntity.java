/*
 * A read-only settings answer. The int flags become booleans through a comparison with 1, and
 * message and the three names are returned exactly as stored.
 */
package com.zalrovex.vpn.api.server_entity;

/**
 * The answer of check_settings_android.php. The flags are integers as the server sends them:
 * 1 means on, anything else off. The names are the SKUs of the free-plan subscription for each
 * kind of purchase screen.
 */
public class TrialInfoEntity {
    private int debug_mode;
    private int antiprism;
    private int forecast;
    private int smart;
    private int register_required;
    /**
     * 1 lets the first onboarding paywall show its close button.
     */
    private int message;
    private String name;
    private String name_test;
    private String name_premium;

    public boolean isDebugModeEnabled() {
        // A flag missing from the answer stays 0 and reads as false. A value such as 2 also reads
        // as false, because only exactly 1 counts.
        return debug_mode == 1;
    }

    public boolean isAntiprismEnabledByDefault() {
        return antiprism == 1;
    }

    public boolean isForecastEnabled() {
        return forecast == 1;
    }

    public boolean isSmartEnabledByDefault() {
        return smart == 1;
    }

    public boolean isRegisterRequired() {
        return register_required == 1;
    }

    /**
     * Returned raw, unlike the other flags, so the caller decides what each value means.
     */
    public int getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getNameTest() {
        return name_test;
    }

    public String getNamePremium() {
        return name_premium;
    }
}
