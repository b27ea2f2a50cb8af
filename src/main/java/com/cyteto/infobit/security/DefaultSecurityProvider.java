package com.cyteto.infobit.security;

import com.cyteto.infobit.data.Acl;

import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * SecurityProvider based on a default configuration.
 * </p>
 * <p>
 * This Security Provider is based on a Security Bitmap that controls the
 * privileges of the configured user. The user and the privileges are
 * configured when the SecurityProvider is started.
 * </p>
 * 
 */
public class DefaultSecurityProvider extends AbstractSecurityProvider {

   /**
    * configuration for the user name.
    * 
    */
   public final static String USERNAME_PROPERTY = "security.username";
   /**
    * configuration for the permission bits.
    * 
    */
   public final static String PERMISSION_BITS_PROPERTY = "security.bitmap";

   /**
    * configuration for the superuser flag.
    * 
    */
   public final static String SUPERUSER_PROPERTY = "security.superuser";

   /**
    * logger.
    * 
    */
   private static Log _log = LogFactory
         .getLog( DefaultSecurityProvider.class );

   /**
    * the name of the user.
    * 
    */
   private String _userName = null;

   /**
    * indicator if user is super user.
    * 
    */
   private boolean _superuser = false;

   /**
    * security bitmap.
    * 
    */
   private int _securityBitmap = 0;

   public String getName() {
      return _userName;
   }

   public boolean isSuperuser() {
      return _superuser;
   }

   /**
    * Grants only when every bit of capability is set in the bitmap. With bitmap 0x6, capability
    * 0x4 is granted and 0x5 is not. A capability of 0 is always granted, and neither acl nor the
    * superuser flag plays a part.
    */
   public boolean canDo( Acl acl, int capability ) {
      if ( ( _securityBitmap & capability ) == capability ) {
         return true;
      }
      return false;
   }

   /**
    * Reads only keys stored directly in properties, not its defaults. A null argument leaves no
    * user name, no superuser and bitmap 0. A non-String key fails the cast.
    */
   public void init( Properties properties ) {
      if ( properties != null ) {
         Iterator iter = properties.keySet().iterator();
         String pname = null;
         while ( iter.hasNext() ) {
            pname = (String) iter.next();
            if ( USERNAME_PROPERTY.equals( pname ) ) {
               _userName = properties.getProperty( pname );
               if ( _log.isDebugEnabled() ) {
                  _log.debug( "configuring user: " + properties.getProperty( pname ) );
               }
            } else if ( PERMISSION_BITS_PROPERTY.equals( pname ) ) {
               if ( _log.isDebugEnabled() ) {
                  _log
                        .debug( "configuring bitmap: "
                              + properties.getProperty( pname ) );
               }
               try {
                  // Accepts decimal, "0x" or "#" hex and leading-zero octal, so "0x1F" and "31"
                  // both give 31. A bad value is logged and the earlier bitmap stays.
                  Integer intval = Integer.decode( properties.getProperty( pname ) );
                  if ( intval != null ) {
                     _securityBitmap = intval.intValue();
                     if ( _log.isDebugEnabled() ) {
                        _log.debug( "bitmap set to: " + _securityBitmap );
                     }
                  }
               } catch ( NumberFormatException nfe ) {
                  _log.error( "can not decode security bitmap: "
                        + properties.getProperty( pname ) );
               }
            } else if ( SUPERUSER_PROPERTY.equals( pname ) ) {
               // Only "true" in any case sets the flag; any other value, "yes" included, clears
               // it.
               Boolean boolval = Boolean.valueOf( properties.getProperty( pname ) );
               if ( boolval != null ) {
                  _superuser = boolval.booleanValue();
               }
            }
         }

      }
   }

}
