/*
 * Empty type with no fields, methods or constructors declared.
 */
package com.zalrovex.vpn.api;

public class JSONParser {
}
