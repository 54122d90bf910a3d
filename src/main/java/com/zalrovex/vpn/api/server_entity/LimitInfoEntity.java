/*
 * Holds a limit value (limitmb) and a usage value as floats with plain accessors; nothing checks
 * usage against the limit.
 */
package com.zalrovex.vpn.api.server_entity;

public class LimitInfoEntity {
    private float limitmb;
    private float usage;

    public float getLimitmb() {
        return limitmb;
    }

    public void setLimitmb(float limitmb) {
        this.limitmb = limitmb;
    }

    public float getUsage() {
        return usage;
    }

    public void setUsage(float usage) {
        this.usage = usage;
    }
}
