/*
 * Checks infobean factories three ways: the hand-written TestInfobeanFactory, a factory that
 * InfobeanFactoryPlugin writes and the system Java compiler builds at run time, and an anonymous
 * AbstractInfobeanFactory. makeData stores a text infobit and an empty one under an acl named
 * "beans" and wraps pool, acl and manager in a ModuleConfig for the factories. createSaveLoad
 * drives any factory of TestInfobeanFactory's shape through the reflective call helper, so the
 * generated factory, loaded by its own class loader, passes the same checks.
 * tagsRefuseWhatTheyCheck writes faulty tagged sources and expects the plugin to throw a matching
 * message.
 */
package com.cyteto.infobit.infobean;

import static org.junit.Assert.*;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.ModuleConfig;
import com.cyteto.infobit.TestInfobean;
import com.cyteto.infobit.TestInfobeanFactory;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.xdoclet.InfobeanFactoryPlugin;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.generama.VelocityTemplateEngine;
import org.generama.defaults.FileWriterMapper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xdoclet.QDoxMetadataProvider;

/**
 * The infobean factories: TestInfobeanFactory, the factory that InfobeanFactoryPlugin writes for a
 * copy of the tagged TestInfobean, and AbstractInfobeanFactory.
 */
public class InfobeanTest {

    static InfobitPool pool;
    static InfobitManager im;
    static Acl acl;
    static ModuleConfig config;
    /**
     * text has the actual text "foreign"; other has no version and is only linked from the beans.
     */
    static Infobit text, other;

    @BeforeClass
    public static void makeData() throws Exception {
        pool = InfobitConfiguration.getInstance().getPool("test");
        im = pool.getInfobitManager();
        acl = pool.getAclManager().createAcl("beans", null);
        text = im.createInfobit("bean.foreigntext", acl);
        im.setActualVersion(text, im.createText(text, "v", "foreign", null));
        other = im.createInfobit("bean.other", acl);
        pool.flush();
        // Every factory gets the same pool, acl and manager that the test itself uses.
        config = new ModuleConfig() {
            public InfobitPool getPool() { return pool; }
            public Acl getAcl() { return acl; }
            public InfobitManager getInfobitManager() { return im; }
        };
    }

    /** calls a public method by name on the bean or factory */
    static Object call(Object target, String name, Object... args) throws Exception {
        // The first public method with that name and argument count wins; only the first argument
        // is checked against its parameter type.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length
                && (args.length == 0 || methods[i].getParameterTypes()[0].isInstance(args[0]))) {
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** creates, saves twice and loads a bean through a factory of the shape of TestInfobeanFactory */
    static void createSaveLoad(Object factory, Object bean) throws Exception {
        uniqueNames(factory);
        Infobit ib = (Infobit) call(factory, "create");
        Script structure = (Script) ib.getActualVersion().getContent();
        // A new bean infobit's actual version is a script with four links.
        assertEquals(4, structure.getLinks().size());
        call(bean, "setOwnedText", "mine");
        call(bean, "setInfobitAttribute", "on infobit");
        call(bean, "setContentAttribute", "on content");
        call(bean, "setOwnedScript", Collections.singletonMap("x", other));
        call(bean, "setOwnedSequence", Arrays.asList(new Infobit[] {other, text}));
        call(bean, "setForeignInfobit", other);
        call(bean, "setForeignTextInfobit", text);
        // Saving twice with a changed owned text checks that the second save replaces the first
        // value; load must return "changed".
        call(factory, "save", bean, ib);
        call(bean, "setOwnedText", "changed");
        call(factory, "save", bean, ib);
        pool.flush();

        // load takes the infobit name and builds a fresh bean from the stored data.
        Object loaded = call(factory, "load", ib.getName());
        assertEquals("changed", call(loaded, "getOwnedText"));
        assertEquals("on infobit", call(loaded, "getInfobitAttribute"));
        assertEquals("on content", call(loaded, "getContentAttribute"));
        assertEquals(Collections.singletonMap("x", other), call(loaded, "getOwnedScript"));
        assertEquals(Arrays.asList(new Infobit[] {other, text}), call(loaded, "getOwnedSequence"));
        assertEquals(other, call(loaded, "getForeignInfobit"));
        // The foreign text is read from the linked infobit text, whose actual version holds
        // "foreign".
        assertEquals("foreign", call(loaded, "getForeignText"));
        // The saved infobit carries the factory's type attribute "test_type".
        assertEquals("test_type", im.getInfobit(ib.getName()).getAttributeMap().get("type"));
        // bean.other was never made by the factory, and load returns null for it.
        assertNull(call(factory, "load", "bean.other"));
        pool.flush();
    }

    @Test
    public void testInfobeanFactoryCreatesSavesAndLoads() throws Exception {
        createSaveLoad(new TestInfobeanFactory(config), new TestInfobean());
    }

    static Object[] generate(File sources, File out) throws Exception {
        InfobeanFactoryPlugin plugin = new InfobeanFactoryPlugin(new VelocityTemplateEngine(),
            new QDoxMetadataProvider(sources), new FileWriterMapper());
        plugin.setDestdir(out.getPath());
        plugin.start();
        return out.list();
    }

    @Test
    public void pluginWritesAFactoryThatWorks() throws Exception {
        // TestInfobean carries the tags; a copy under another name keeps the factories apart
        File out = new File("target/xdoclet");
        File bean = new File("target/xdoclet-src/com/cyteto/infobit/example/TaggedInfobean.java");
        bean.getParentFile().mkdirs();
        // Relative paths are resolved against the working directory, so this test needs the
        // project root there.
        String source = new String(Files.readAllBytes(new File("src/main/java/com/cyteto/infobit/TestInfobean.java").toPath()));
        // \b leaves TestInfobeanFactory alone: after "TestInfobean" in it comes "F", a word
        // character, so no boundary matches and only the bare class name is renamed to
        // TaggedInfobean.
        Files.write(bean.toPath(), source.replace("package com.cyteto.infobit;", "package com.cyteto.infobit.example;")
            .replaceAll("TestInfobean\\b", "TaggedInfobean").getBytes());
        generate(bean.getParentFile(), out);
        File factory = new File(out, "com/cyteto/infobit/example/TaggedInfobeanFactory.java");
        assertTrue(factory.exists());
        // 0 means the compiler succeeded; bean copy and generated factory are compiled into out
        // against the test's class path.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", out.getPath(), "-cp", System.getProperty("java.class.path"), "-nowarn", bean.getPath(), factory.getPath()));
        // The test's loader is the parent, so ModuleConfig and the infobit types are the same
        // classes and config fits the generated constructor.
        ClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader());
        Object generated = loader.loadClass("com.cyteto.infobit.example.TaggedInfobeanFactory")
            .getConstructor(new Class[] {ModuleConfig.class}).newInstance(new Object[] {config});
        createSaveLoad(generated, loader.loadClass("com.cyteto.infobit.example.TaggedInfobean").newInstance());
    }

    @Test
    public void tagsRefuseWhatTheyCheck() throws Exception {
        // Each case pairs a source with part of the message the plugin's exception must carry: a
        // factory without type, an attribute of an unknown kind, and a factory tag on a method.
        String[][] cases = {
            {"/** @infobean.factory prefix=\"p\" */ public class Bad { }", "type=\"???\" must be specified."},
            {"/** @infobean.factory prefix=\"p\" type=\"t\" */ public class Bad { /** @infobean.attribute kind=\"other\" */ public String getX() { return null; } }",
                "kind=\"other\" is an invalid parameter value."},
            {"public class Bad { /** @infobean.factory prefix=\"p\" type=\"t\" */ public String getX() { return null; } }", "is not allowed on methods"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case gets its own source directory, so the plugin reads one Bad class at a
            // time.
            File dir = new File("target/xdoclet-bad/" + i);
            dir.mkdirs();
            FileWriter source = new FileWriter(new File(dir, "Bad.java"));
            source.write(cases[i][0]);
            source.close();
            try {
                generate(dir, new File("target/xdoclet-bad-out"));
                // fail throws an AssertionError, not a RuntimeException, so the catch below does
                // not swallow it.
                fail("accepted: " + cases[i][0]);
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(cases[i][1]));
            }
        }
    }

    /** names made one after another, within one millisecond too, differ */
    static void uniqueNames(Object factory) throws Exception {
        java.util.Set names = new java.util.HashSet();
        // 100 names drawn back to back must all differ; any duplicate leaves the set with fewer
        // than 100.
        for (int i = 0; i < 100; i++) {
            names.add(call(factory, "generateUniqueName"));
        }
        assertEquals(100, names.size());
    }

    @Test
    public void abstractFactoryMakesTypedInfobits() throws Exception {
        // Only prefix and type are supplied; the third argument names the acl the made infobits
        // get.
        AbstractInfobeanFactory factory = new AbstractInfobeanFactory(im, pool.getAclManager(), "beans") {
            public String getNamePrefix() { return "typed"; }
            public String getInfobitType() { return "typed_type"; }
        };
        uniqueNames(factory);
        Infobit made = factory.create();
        // Names start with the prefix followed by a dot.
        assertTrue(made.getName().startsWith("typed."));
        assertEquals("beans", made.getAcl().getName());
        // isA holds for the new infobit but not for bean.other, which has no type attribute set.
        assertTrue(factory.isA(made));
        assertFalse(factory.isA(other));
        pool.flush();
    }
}
