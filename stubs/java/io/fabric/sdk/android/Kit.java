/*
 * Stand-in for Fabric's kit base (io.fabric.sdk.android.Kit): the sign-in kits are not rebuilt
 * here; a kit is only something Fabric.with accepts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
