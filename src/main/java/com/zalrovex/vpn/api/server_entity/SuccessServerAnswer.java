package com.zalrovex.vpn.api.server_entity;

/**
 * The body of answers whose status code is all the app reads (gifts, own locations, restore).
 */
public class SuccessServerAnswer {
}
