package com.cyteto.infobit.render.velocity;

import java.net.URL;

/**
 * Finds resources on the classpath.
 */
public class ClasspathUtil {

    /**
     * Returns the URL of a classpath resource, looked up through the context class
     * loader first and then through the loader of this class.
     *
     * @param resource path of the resource, without a leading slash
     * @return <code>URL</code> of the resource, null if it is not found
     */
    public static URL getResourceURL( String resource ) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource( resource );
        return url != null ? url : ClasspathUtil.class.getClassLoader().getResource( resource );
    }
}
