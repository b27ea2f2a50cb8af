package com.cyteto.infobit.render.velocity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * <p>
 * Simple <code>ResourceLoader</code> that gets templates from
 * the classpath and caches their URLs by name.
 */
public class AdvancedClasspathLoader extends ResourceLoader
{

    /**
     * Commons Logging
     */
    private static Log _log = LogFactory.getLog(AdvancedClasspathLoader.class);


    /**
     * Internal cache for storing Resource URLs by name.
     */
    private HashMap _resourceMap = new HashMap();


    /**
     * Get URL to a Resource
     * @param resource Name to identify Resource to load.
     * @return URL to Resource.
     */
    public URL getResource(String resource) {
        /*
         * if the resource isn't cached yet, look it up on the classpath
         * and remember the result.
         */

        URL resourceURL = (URL)_resourceMap.get(resource);

        if (resourceURL == null) {
            // A null result is stored too, but it reads as a miss, so names that are not found are
            // looked up again on every call.
            resourceURL = ClasspathUtil.getResourceURL(resource);

            // Only the write is locked on the map. Two callers missing the same name may both run
            // the classpath lookup, and the later put overwrites the earlier one.
            synchronized(_resourceMap) {
                _resourceMap.put(resource, resourceURL);
            }
        }

        return resourceURL;
    }


    /**
     * Open a stream to the named resource.
     *
     * @param resource name of the resource
     * @return the stream, or null if the resource is missing or cannot be opened
     */
    public InputStream getResourceAsStream(String resource) {
        URL resourceURL = getResource(resource);

        if (resourceURL != null) {
            try {
				// The caller owns the returned stream and must close it.
				return resourceURL.openStream();
			}
			catch (IOException e) {
				_log.error("could not open stream from URL " + resourceURL + " name: " + resource, e);
				return null;
			}
        }
        else {
        	return null;
        }
    }


    /**
     * Get an InputStream so that the Runtime can build a
     * template with it.
     *
     * @param name name of template to fetch bytestream of
     * @return InputStream containing the template
     * @throws ResourceNotFoundException if template not found in the classpath.
     */
    public synchronized InputStream getResourceStream(String name)
            throws ResourceNotFoundException {
        InputStream result = null;

        // Null and empty names are rejected before they reach the cache.
        if (name == null || name.length() == 0) {
            throw new ResourceNotFoundException("No template name provided");
        }

        URL url = getResource(name);
        rsvc.info("url : " + url);

        // Unlike getResourceAsStream, a missing template throws instead of returning null, so
        // Velocity reports it as not found.
        if (url == null) {
            throw new ResourceNotFoundException("Template could not be found...");
        } else {
			try {
				result = url.openStream();
			} catch (IOException e) {
				// An I/O failure is reported as not-found as well, with the cause appended to the
				// message.
				throw new ResourceNotFoundException("Template could not be found..." + e);
			}
		}
        return result;
    }


    /**
     * For this ResourceLoader, there are no checks for
     * resource modification.
     *
     * @param resource
     * @return boolean false always
     */
    public boolean isSourceModified(Resource resource)
    {
        // Returning false means templates from this loader are never reloaded.
        return false;
    }


    /**
     * Modification times are not tracked by this loader.
     *
     * @param resource
     * @return long 0 always
     */
    public long getLastModified(Resource resource)
    {
        return 0;
    }


    /**
     * Initialize the Resource loader and clear the URL cache.
     *
     * @param configuration
     */
    public void init(ExtendedProperties configuration)
    {
        rsvc.info("AdvancedClasspathLoader: initialization starting.");

        // Clearing here drops URLs cached before a re-init.
        _resourceMap.clear();

        rsvc.info("AdvancedClasspathLoader: initialization complete.");
    }
}
