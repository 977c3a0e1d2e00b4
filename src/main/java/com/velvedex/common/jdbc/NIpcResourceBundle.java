package com.velvedex.common.jdbc;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup by key in the bundle com.velvedex.common.jdbc.NIpcMessages for the default
 * locale; a key the bundle lacks, or a missing bundle, gives the text the caller passes.
 */
public class NIpcResourceBundle
{

    private static final NIpcResourceBundle instance = new NIpcResourceBundle();

    public static NIpcResourceBundle getInstance()
    {
        return instance;
    }

    public static String getErrorString(String key, String defaultText)
    {
        try
        {
            // A missing bundle and a missing key both throw MissingResourceException, so either
            // gives defaultText. ResourceBundle caches the bundle after the first lookup.
            return ResourceBundle.getBundle("com.velvedex.common.jdbc.NIpcMessages").getString(key);
        }
        catch(MissingResourceException e)
        {
            return defaultText;
        }
    }
}
