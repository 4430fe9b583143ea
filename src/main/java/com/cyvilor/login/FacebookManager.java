package com.cyvilor.login;

/**
 * Facebook login of the game; CyvilorSystem keeps a reference to it.
 */
public class FacebookManager {
}
