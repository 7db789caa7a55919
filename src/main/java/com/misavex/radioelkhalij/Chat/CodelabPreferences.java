/*
 * Holds two string constants used as keys for stored preference values.
 */
package com.misavex.radioelkhalij.Chat;

/**
 * Preference keys.
 */
public class CodelabPreferences {
    public static final String INSTANCE_ID_TOKEN_RETRIEVED = "iid_token_retrieved";

    public static final String FRIENDLY_MSG_LENGTH = "friendly_msg_length";
}
