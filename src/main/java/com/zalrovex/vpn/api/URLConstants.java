package com.zalrovex.vpn.api;

public class URLConstants {
    public static final String HELP_WEB = "https://help.vpnapp.example/";
    public static final String TERM_OF_SERVICES_WEB = "https://vpnapp.example/tos/";
    /**
     * The %s takes the tweet text through String.format and lands in a query parameter, so the
     * text needs URL-encoding first.
     */
    public static final String TWITTER_POST = "https://twitter.com/intent/tweet?text=%s";
    public static final String PRIVACY_POLICY_WEB = "https://vpnapp.example/privacy/";
    public static final String CANCEL_SUBSCRIPTIONS_DESC_WEB = "https://support.google.com/googleplay/answer/7018481?hl=en&co=GENIE.Platform%3DAndroid";
    public static final String OPEN_VPN_LICENCE_ASSETS_PATH = "file:///android_asset/web/open_vpn_licenses.html";
    public static final String RESET_PASSWORD_LINK = "https://vpnapp.example/pwreset.php";

    /**
     * Same template as TWITTER_POST; any link has to be part of the formatted text.
     */
    public static final String TWITTER_POST_WITH_URL = "https://twitter.com/intent/tweet?text=%s";

}
