package com.cyteto.infobit.security;

import com.cyteto.infobit.data.Acl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Einfacher SecurityProvider mit Benutzernamen, Berechtigungen als bitmap
 * und Superuser-Kennzeichen.
 */
public class DefaultSecurityProvider extends AbstractSecurityProvider {
	private static Log _log = LogFactory
			.getLog(DefaultSecurityProvider.class);
	/**
	 * Einstellung zum benutzernamen
	 */
	public static final String USERNAME_PROPERTY = "security.username";

	/**
	 * Einstellung für die erlaubnis
	 */
	public static final String PERMISSION_BITS_PROPERTY = "security.bitmap";

	/**
	 * Einstellung für die Berechtigung als Superuser
	 */
	public static final String SUPERUSER_PROPERTY = "security.superuser";

	/**
	 * benutzernamen
	 */
	private String _userName = null;

	/**
	 * Superuser oder nicht
	 */
	private boolean _superuser = false;

	/**
	 * Berechtigungen in Form von bitbereich
	 */
	private int _securityBitmap = 0;

    /**
     * Konstruktor
     * @param userName Benutzernamen
     * @param bitmap Berechtigungen als bitmap
     * @param superuser Superuser true oder false
     */
	public DefaultSecurityProvider(String userName, int bitmap,
			boolean superuser) {
		setName(userName);
		setSecurityBitmap(bitmap);
		setSuperuser(superuser);
	}

    /**
     * Konstruktor
     */
	public DefaultSecurityProvider(Properties properties) {
		// A null Properties leaves the defaults: null name, bitmap 0 and no superuser.
		init(properties);
	}

    /**
     * Konstruktor, lädt die Einstellungen als Ressource über den Context-ClassLoader.
     */
	public DefaultSecurityProvider(String propertiesFile) throws IOException {
		Properties properties = new Properties();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// If the resource is not found the stream is null and loading fails with an exception.
		InputStream is = cl.getResourceAsStream(propertiesFile);
		properties.load(is);
		init(properties);
	}

    /**
     * Liefert Benutzernamen des Modellobjekts.
     * @return Der Benutzernamen
     */
	public String getName() {
		return _userName;
	}

    /**
     * Überprüft ob es sich um einen Superuser handelt.
     * @return Superuser oder nicht
     */
    public boolean isSuperuser() {
        return _superuser;
    }

    /**
     * Setzt Benutzernamen des Modellobjekts.
     * @param userName Benutzernamen 
     */
    public void setName(String userName) {
        _userName = userName;
    }

    /**
     * Setzt Information zum Superuser Recht des Benutzers.
     * @param superuser true wenn es sich um einen Superuser handelt.
     */
    public void setSuperuser(boolean superuser) {
        _superuser = superuser;
    }

    /**
     * Setzt Berechtigungen in Form von bitbereich.
     * @param bitmap Berechtigungen als bitmap
     */
    public void setSecurityBitmap(int bitmap) {
        _securityBitmap = bitmap;
    }


    public boolean canDo(Acl acl, int requested) {
        // Every requested bit must be set in the bitmap, e.g. bitmap 0x6 with request 0x2 gives
        // true, with request 0x3 gives false. A request of 0 is always granted. The answer rests
        // on the bitmap alone; neither acl nor the superuser flag enters it.
        if ((_securityBitmap & requested) == requested) {
            return true;
        } else {
            return false;
        }
    }

	public void init(Properties properties) {
		if (properties == null) {
			return;
		}
		// Unknown keys are ignored, and each known key overwrites only its own field, so values
		// set earlier by a constructor or setter stay unless their key is present. Every key is
		// cast to String.
		Iterator iter = properties.keySet().iterator();
		while (iter.hasNext()) {
			String pname = (String) iter.next();
			if (USERNAME_PROPERTY.equals(pname)) {
				_userName = properties.getProperty(pname);
				if (_log.isDebugEnabled()) {
					_log.debug("configuring user: "
							+ properties.getProperty(pname));
				}
			} else if (PERMISSION_BITS_PROPERTY.equals(pname)) {
				if (_log.isDebugEnabled()) {
					_log.debug("configuring bitmap: "
							+ properties.getProperty(pname));
				}
				try {
					// Integer.decode accepts hex and octal prefixes, e.g. "0x1F" and "31" both
					// give 31, but "010" gives 8. On a value that cannot be decoded the previous
					// bitmap is kept.
					Integer intval = Integer.decode(properties
							.getProperty(pname));
					if (intval != null) {
						_securityBitmap = intval.intValue();
						if (_log.isDebugEnabled()) {
							_log.debug("bitmap set to: " + _securityBitmap);
						}
					}
				} catch (NumberFormatException nfe) {
					_log.error("can not decode security bitmap: "
							+ properties.getProperty(pname));
				}
			} else if (SUPERUSER_PROPERTY.equals(pname)) {
				// Boolean.valueOf gives true only for "true" in any letter case; any other text
				// gives false.
				Boolean boolval = Boolean
						.valueOf(properties.getProperty(pname));
				if (boolval != null) {
					_superuser = boolval.booleanValue();
				}

			}
		}
	}
}
