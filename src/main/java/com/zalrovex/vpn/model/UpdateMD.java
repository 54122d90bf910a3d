/*
 * Holds four version and link strings, all public and unvalidated.
 */
package com.zalrovex.vpn.model;

public class UpdateMD {
    public String latest_version;
    public String download_link;
    public String minimum_compatible_version;
    public String changelog_link;

}
