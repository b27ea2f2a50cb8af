/*
 * Looks up user-facing messages in the Message resource bundle and falls back to the key itself
 * when there is no entry.
 */
package com.cyteto.infobit.app;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageTranslator {

    public static final String _bundleKey = "com/cyteto/infobit/app/Message";

    /**
     * Translates the resourcekey (id).
     *
     * @param resourceKey
     * @return String
     */
    public static String getString( String resourceKey ) {

        try {
            // Keys are lowercased before the lookup, so PARSE_FAILED and parse_failed find the
            // same entry; a missing bundle or entry returns the key unchanged.
            return getBundle().getString( resourceKey.toLowerCase() );
        }
        catch ( MissingResourceException ex ) {

        }
        return resourceKey;
    }

    /**
     * Translates the resourcekey (id).
     *
     * @param resourceKey
     * @return String
     */
    public static String getString( String resourceKey, Object[] arguments )
        throws MissingResourceException {

        try {
            // The bundle text serves as a MessageFormat pattern filled with the arguments.
            return MessageFormat.format( getBundle().getString(resourceKey.toLowerCase()), arguments );
        }
        catch ( MissingResourceException ex ) {

        }
        return resourceKey;
    }

    private static ResourceBundle getBundle() throws MissingResourceException {

        // The bundle is resolved by its base name on every call.
        return ResourceBundle.getBundle("com/cyteto/infobit/app/Message");

    }
}
