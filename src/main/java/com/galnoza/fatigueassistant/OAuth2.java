/*
 * Declares OAuth2, a public class with no fields or methods.
 */
package com.galnoza.fatigueassistant;

public class OAuth2 {
}
