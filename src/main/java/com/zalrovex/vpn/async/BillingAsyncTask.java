/*
 * Declares no members, so it behaves as APIAsyncTask built with its no-argument constructor.
 */
package com.zalrovex.vpn.async;

public class BillingAsyncTask extends APIAsyncTask {
}
