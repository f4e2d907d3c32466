/*
 * Tests PluginLoader with plug-ins built at run time: compile runs the JDK compiler on sources
 * against the test class path, and examplePlugins packs the compiled example LineParser into a jar
 * in a plugins folder, which ConnectorTest also uses. The tests load the class both from a jar and
 * from a classes folder below the plug-in path. They also check which exception each kind of
 * loading failure gives.
 */
package net.norvovan.kinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoaderTest {
    /**
     * Compiles the given sources against the test class path into classes.
     */
    static void compile(Path classes, Path... sources) {
        // The test class path is passed so that plug-in sources can extend Parser and use the qdb
        // and AWS types.
        Stream<String> args = Stream.concat(
            Stream.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")),
            Stream.of(sources).map(Path::toString));
        // run returns 0 on success; null streams make the compiler use System.in, System.out and
        // System.err.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
    }

    /**
     * Builds a plug-in folder holding the README's example parser in a jar, as a user does.
     */
    static Path examplePlugins(Path dir) throws IOException {
        Path classes = dir.resolve("classes");
        // The source path is relative, so the tests must run from the project root, where
        // example/LineParser.java lies.
        compile(classes, Path.of("example/LineParser.java"));
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("example.jar")))) {
            // The entry name follows the package, so the loader finds example.LineParser at
            // example/LineParser.class.
            jar.putNextEntry(new ZipEntry("example/LineParser.class"));
            jar.write(Files.readAllBytes(classes.resolve("example/LineParser.class")));
        }
        return plugins;
    }

    @Test
    void findsTheParserInAJarOrAFolderOfThePluginPath(@TempDir Path dir) throws Exception {
        Path plugins = examplePlugins(dir);
        Class<? extends Parser> cls = PluginLoader.loadClass(plugins.toString(), "example.LineParser", Parser.class);
        assertEquals("sensor_", PluginLoader.instantiate(cls).tablePrefix());

        // A classes folder inside a plug-in path folder is searched too, here folders/classes.
        compile(dir.resolve("folders/classes"), Path.of("example/LineParser.java"));
        Parser parser = PluginLoader.instantiate(dir.resolve("folders").toString(), "example.LineParser", Parser.class);
        assertEquals("sensor_", parser.tablePrefix());
    }

    @Test
    void reportsWhatItCannotLoad(@TempDir Path dir) throws Exception {
        Path plugins = examplePlugins(dir);
        // A missing plug-in folder and an unknown class name both give ClassNotFoundException,
        // while a class that is not of the asked type gives ClassCastException.
        assertThrows(ClassNotFoundException.class,
            () -> PluginLoader.loadClass(dir.resolve("missing").toString(), "example.LineParser", Parser.class));
        assertThrows(ClassNotFoundException.class,
            () -> PluginLoader.loadClass(plugins.toString(), "example.Missing", Parser.class));
        assertThrows(ClassCastException.class,
            () -> PluginLoader.loadClass(plugins.toString(), "example.LineParser", Runnable.class));

        Path source = Files.createDirectories(dir.resolve("src/other"));
        Files.writeString(source.resolve("NoDefault.java"),
            "package other; public class NoDefault extends example.LineParser { public NoDefault(int x) {} }");
        // LineParser is compiled alongside NoDefault because NoDefault extends it and
        // example.LineParser is not on the test class path.
        compile(plugins.resolve("classes"), source.resolve("NoDefault.java"), Path.of("example/LineParser.java"));
        Class<? extends Parser> cls = PluginLoader.loadClass(plugins.toString(), "other.NoDefault", Parser.class);
        // A class with no no-argument constructor fails in instantiate with
        // ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> PluginLoader.instantiate(cls));
    }
}
