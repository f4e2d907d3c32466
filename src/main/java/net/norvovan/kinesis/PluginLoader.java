package net.norvovan.kinesis;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs the relevant work for shadow loading classes that implement
 * the {@link net.norvovan.kinesis.Parser} abstract class.
 *
 */
class PluginLoader {
    private static final Logger logger = LoggerFactory.getLogger(PluginLoader.class);

    /**
     * Attempts to find a valid plugin in each entry of pluginPath that
     * retrieves className and casts it to T.
     * @param pluginPath path to a directory that contains the plugins
     * @param className name of the class to load
     * @param baseClass class to which the loaded class should be compared
     *
     * @return the requested class
     * @throws ClassNotFoundException if the class cannot be found.
     *
     */
    public static <T> Class<? extends T> loadClass(String pluginPath, String className, Class<T> baseClass) throws ClassNotFoundException
    {
        File dir = new File(pluginPath);//path to the parent directory
        // listFiles returns null when the path is not a readable directory. That case is reported
        // as ClassNotFoundException.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new ClassNotFoundException("Class " + className + " was not found in directory " + pluginPath);
        }
        // Each entry is tried in turn and the first one that yields the class wins. listFiles does
        // not guarantee any order.
        for (File file : files) //iterate over children
        {
            logger.debug("Try to load {} from {}", className, file.toString());
            URLClassLoader loader = null;
            try {
                // This class's loader is the parent, so shared types such as Parser resolve from
                // it. That keeps asSubclass checking against the same Parser class.
                loader = URLClassLoader.newInstance(new URL[]{file.toURL()},
                                                                PluginLoader.class.getClassLoader());

                Class <?> cls = Class.forName(className, true, loader);

                // A class that is not a baseClass subtype throws ClassCastException, which is not
                // caught here.
                return cls.asSubclass(baseClass);
            }  catch (ClassNotFoundException e) {
                logger.debug("Class {} not found in {}", className, file.toString());
                // Will happen almost every pass of the loop, simply means
                // there is no match on this file, whose loader is closed again.
                try {
                    loader.close();
                } catch (java.io.IOException ex) {
                    ex.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        throw new ClassNotFoundException("Class " + className + " was not found in directory " + pluginPath);
    }

    /**
     * Attempts to find a valid plugin in each entry of pluginPath that
     * retrieves className and casts it to T. This method is almost identical to
     * {@link #loadClass}, but instead of a class, it will return an instantiated
     * class instead.
     *
     * @param pluginPath path to a directory that contains the plugins
     * @param className name of the class to load
     * @param baseClass class to which the loaded class should be compared
     *
     * @return an instantiated class implementing baseClass
     * @throws ClassNotFoundException if loading or instantiation failed.
     *
     */
    public static <T> T instantiate(String pluginPath, String className, Class<T> baseClass) throws ClassNotFoundException {
        return instantiate(loadClass(pluginPath, className, baseClass));
    }


    /**
     * Attempts to instantiate the provided class. This class must have a zero
     * arity constructor.
     *
     * @param cls the class to instantiate
     * @return an instance of the class
     */
    public static <T> T instantiate(Class<? extends T> cls) throws ClassNotFoundException {

        // getConstructor finds only a public no-argument constructor. Exceptions thrown by the
        // constructor arrive wrapped in InvocationTargetException. Every reflection failure ends
        // as ClassNotFoundException.
        try {
            Constructor<? extends T> constructor = cls.getConstructor();

            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        throw new ClassNotFoundException("Unable to instantiate from Class {}: unknown error: no error" + cls.toString());
    }


}
