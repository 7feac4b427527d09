package in.bravebex.stubs.dex;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's dex loading (DexClassLoader and PathClassLoader, through their base
 * BaseDexClassLoader), which this JVM lacks: a Robolectric shadow, registered in
 * robolectric.properties. The archive files it is given hold JVM classes (no dex), which it loads
 * with the given parent first, as the platform does. Class names may be written with '/'.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {
    private ClassLoader archives;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        String[] files = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[files.length];
        try {
            for (int i = 0; i < files.length; i++) {
                urls[i] = new File(files[i]).toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(dexPath, e);
        }
        archives = new URLClassLoader(urls, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return archives.loadClass(name.replace('/', '.'));
    }
}
