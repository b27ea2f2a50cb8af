/*
 * Runs the conversion tools Convert, Links, Tables, Thumbs and Title through their main methods
 * against the pool "tools", and runs ClientTool against a socket listener on the loopback address.
 * The static helpers create infobits under the shared acl, with an optional "type" attribute and a
 * text version named "v" made actual. Each tool test builds its input, flushes, runs the tool with
 * "-p tools -a tools", and reads the converted infobit back through script(). The pool, manager
 * and acl are static, so infobits made by one test stay in the pool for the later ones. The
 * option-text test and the client test redirect System.out (and System.err) and restore them in
 * finally blocks.
 */
package com.cyteto.infobit.app;

import static org.junit.Assert.*;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.servlet.ClientTool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The database tools as the command line runs them, on the pool "tools", and ClientTool against a
 * listener on this machine.
 */
public class ToolsTest {

    /**
     * The limit applies to each test separately; it also stops the client test if the listener's
     * accept or readLine never returns.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * Shared by all tests and helpers; set once in makeAcl.
     */
    static InfobitPool pool;
    static InfobitManager im;
    static Acl acl;

    @BeforeClass
    public static void makeAcl() throws Exception {
        pool = InfobitConfiguration.getInstance().getPool("tools");
        im = pool.getInfobitManager();
        // the tools number the infobits they make on from 0000000001, the first of them too
        acl = pool.getAclManager().createAcl("tools", null);
        pool.flush();
    }

    /**
     * The "type" attribute is set only for a non-null type, so a null gives an infobit with no
     * type at all, as the body in the convert test needs.
     */
    static Infobit infobit(String name, String type) throws Exception {
        Infobit ib = im.createInfobit(name, acl);
        if (type != null) {
            im.setAttribute(ib, "type", type);
        }
        return ib;
    }

    /**
     * The text version is always named "v" and becomes the actual version.
     */
    static Infobit text(String name, String type, String text) throws Exception {
        Infobit ib = infobit(name, type);
        im.setActualVersion(ib, im.createText(ib, "v", text, null));
        return ib;
    }

    /**
     * Flushes the shared pool before the lookup. The cast throws ClassCastException if the tool
     * did not replace the actual content with a script.
     */
    static Script script(String name) throws Exception {
        pool.flush();
        return (Script) im.getInfobit(name).getActualVersion().getContent();
    }

    /**
     * Reads the actual version's content as a string, so it only works for primitive content such
     * as text.
     */
    static String textOf(Infobit ib) throws Exception {
        return im.getString((PrimitiveContent) ib.getActualVersion().getContent());
    }

    @Test
    public void convertSplitsASequenceIntoTitleSubItemsAndContent() throws Exception {
        // The input is a document-typed infobit whose sequence holds a caption, an untyped body
        // and a nested document-typed infobit.
        Infobit doc = infobit("cv.doc", "ivk_doc");
        Infobit caption = text("cv.caption", "caption", "Title");
        Infobit body = text("cv.body", null, "body");
        Infobit sub = text("cv.sub", "ivk_doc", "sub");
        im.setActualVersion(doc, im.createSequence(doc, "v", Arrays.asList(new Infobit[] {caption, body, sub}), null));
        pool.flush();
        Convert.main(new String[] {"-p", "tools", "-a", "tools"});

        // After Convert the document's actual version is a script named "convert". Its "title"
        // link points to the caption. Its "content" and "subchapters" links point to new infobits
        // whose sequences hold the body and the nested document.
        Script s = script("cv.doc");
        assertEquals("convert", s.getVersion().getName());
        assertEquals("cv.caption", ((Infobit) s.getLinks().get("title")).getName());
        Sequence content = (Sequence) ((Infobit) s.getLinks().get("content")).getActualVersion().getContent();
        assertEquals("cv.body", ((Infobit) content.getElements().get(0)).getName());
        Sequence subchapters = (Sequence) ((Infobit) s.getLinks().get("subchapters")).getActualVersion().getContent();
        assertEquals("cv.sub", ((Infobit) subchapters.getElements().get(0)).getName());
        pool.flush();
    }

    @Test
    public void linksRewritesLinkTagsIntoDirectives() throws Exception {
        // This text sits in a sequence that no script uses as its template, so it has no link
        // attributes to resolve against; the test asserts nothing about it.
        Infobit orphan = text("lk.orphan", "text", "<sl>1</sl>");
        Infobit orphanSeq = infobit("000links.orphanseq", null);
        im.setActualVersion(orphanSeq, im.createSequence(orphanSeq, "v", Collections.singletonList(orphan), null));
        // The text uses two numbered <sl> references and one <sm> reference with a quoted infobit
        // name.
        Infobit text = text("lk.text", "text", "See <sl>1</sl>, <sl>12</sl> and <sm>\"lk.target\"</sm>.");
        Infobit seq = infobit("000links.seq", null);
        im.setActualVersion(seq, im.createSequence(seq, "v", Collections.singletonList(text), null));
        Infobit parent = infobit("000links.script", null);
        // The script whose template is the sequence holding lk.text carries the numbered
        // attributes. For example, <sl>12</sl> reads "link12" = "lit#lk.lit12", and the part after
        // # becomes #literature('lk.lit12').
        im.setAttribute(parent, "link1", "lit#lk.lit");
        im.setAttribute(parent, "link12", "lit#lk.lit12");
        im.setActualVersion(parent, im.createScript(parent, "v", seq, new HashMap(), null));
        pool.flush();
        Links.main(new String[] {"-p", "tools", "-a", "tools"});

        // what Links left uncommitted is dropped
        pool.rollback();
        pool.flush();
        Infobit converted = im.getInfobit("lk.text");
        assertEquals("linksconvert", converted.getActualVersion().getName());
        // Each tag is replaced by its directive with one space on either side, which is where the
        // doubled spaces around the directives come from. <sm>"lk.target"</sm> becomes
        // #link('lk.target').
        assertEquals("See  #literature('lk.lit') ,  #literature('lk.lit12')  and  #link('lk.target') .", textOf(converted));
        pool.flush();
    }

    @Test
    public void tablesMovesEachTableIntoAnInfobitOfItsOwn() throws Exception {
        // A single text infobit typed "table" is the whole input.
        text("tb.table", "table", "<table/>");
        pool.flush();
        Tables.main(new String[] {"-p", "tools", "-a", "tools"});

        // The original infobit becomes a "tablebundle" with a script version named "convert". Its
        // "table" link points to a new "table"-typed infobit that holds the original text
        // unchanged.
        Script s = script("tb.table");
        assertEquals("convert", s.getVersion().getName());
        assertEquals("tablebundle", im.getInfobit("tb.table").getAttributeMap().get("type"));
        Infobit table = (Infobit) s.getLinks().get("table");
        assertEquals("table", table.getAttributeMap().get("type"));
        assertEquals("<table/>", textOf(table));
        pool.flush();
    }

    @Test
    public void thumbsAddsASmallJpegToEachPictureBundle() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 120x80 image encoded as PNG is the full-size picture.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        Infobit picture = infobit("th.normal", "picture");
        im.setActualVersion(picture, im.createBinary(picture, "v", png.toByteArray(), "image/png", null));
        Infobit bundle = infobit("th.bundle", "picturebundle");
        // The bundle's script has no template and only a "normal" link.
        im.setActualVersion(bundle, im.createScript(bundle, "v", null, Collections.singletonMap("normal", picture), null));
        pool.flush();
        Thumbs.main(new String[] {"-p", "tools", "-a", "tools"});

        Script s = script("th.bundle");
        assertEquals("convertthumbnail", s.getVersion().getName());
        assertEquals("th.normal", ((Infobit) s.getLinks().get("normal")).getName());
        BinaryContent small = (BinaryContent) ((Infobit) s.getLinks().get("small")).getActualVersion().getContent();
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(im.getBytes(small)));
        // The thumbnail keeps the 3:2 shape: 120x80 scaled by 0.75 gives 90x60.
        assertEquals(60, thumb.getHeight());
        assertEquals(90, thumb.getWidth());
        // 0xff is the first byte of a JPEG file's start marker, so this checks that the thumbnail
        // was written as JPEG and not copied from the PNG.
        assertEquals((byte) 0xff, im.getBytes(small)[0]);
        pool.flush();
    }

    @Test
    public void titleMovesTheTitleIntoATextInfobit() throws Exception {
        Infobit bundle = infobit("ti.bundle", "videobundle");
        // The title is stored as an infobit attribute and the script has no links, so Title must
        // create the "title" link itself.
        im.setAttribute(bundle, "title", "My video");
        im.setActualVersion(bundle, im.createScript(bundle, "v", null, new HashMap(), null));
        pool.flush();
        Title.main(new String[] {"-p", "tools", "-a", "tools"});

        Script s = script("ti.bundle");
        assertEquals("converttitle", s.getVersion().getName());
        Map attributes = im.getInfobit("ti.bundle").getAttributeMap();
        // After the move the "title" attribute holds an empty string rather than being removed,
        // and the old value is also copied to "description".
        assertEquals("", attributes.get("title"));
        assertEquals("My video", attributes.get("description"));
        assertEquals("My video", textOf((Infobit) s.getLinks().get("title")));
        pool.flush();
    }

    @Test
    public void helpAndWrongOptionsPrintTheOptionTexts() throws Exception {
        // Both streams go into one buffer because the test does not depend on which stream each
        // message is printed to.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        System.setErr(new PrintStream(printed));
        try {
            // -h prints the usage of links, including the description of the -p option.
            Links.main(new String[] {"-h", "-p", "tools"});
            // An unknown option prints the parse error message followed by the usage of tables.
            Tables.main(new String[] {"-x"});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("usage: links"));
        assertTrue(text, text.contains("name of the infobit pool in"));
        assertTrue(text, text.contains("could not read the command line: "));
        assertTrue(text, text.contains("usage: tables"));
    }

    @Test
    public void clientToolPutsTheFileAndPrintsTheReply() throws Exception {
        // Port 0 lets the system pick a free port. The backlog is 1 because only one connection is
        // expected.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread listener = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    String line;
                    // DataInputStream.readLine strips the line ends, so headers are stored with
                    // "\n" and compared that way. The empty line ends the header block.
                    while ((line = in.readLine()).length() > 0) {
                        received.write((line + "\n").getBytes());
                    }
                    // Reads exactly the three bytes of the file that is sent below.
                    byte[] body = new byte[3];
                    in.readFully(body);
                    received.write(body);
                    OutputStream reply = s.getOutputStream();
                    // The status line and the body "stored" are what the assertions expect
                    // ClientTool to print.
                    reply.write("HTTP/1.1 201 Created\r\nConnection: close\r\n\r\nstored".getBytes());
                    s.close();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        listener.start();
        File file = new File("target/put.bin");
        FileOutputStream data = new FileOutputStream(file);
        data.write(new byte[] {'a', 'b', 'c'});
        data.close();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // The path and query of the URL must reach the request line unchanged.
            ClientTool.main(new String[] {"--put", file.getPath(), "--type", "text/plain",
                "http://127.0.0.1:" + server.getLocalPort() + "/binary/x?v=1"});
        } finally {
            System.setOut(out);
        }
        // join waits for the listener to finish writing "received" before it is read, and makes
        // those writes visible to this thread.
        listener.join();
        server.close();
        String request = received.toString();
        assertTrue(request, request.startsWith("PUT /binary/x?v=1 HTTP/1.1\n"));
        assertTrue(request, request.contains("Content-Type: text/plain\n"));
        assertTrue(request, request.contains("Content-Length: 3\n"));
        assertTrue(request, request.endsWith("\nabc"));
        assertTrue(printed.toString(), printed.toString().contains("201 Created"));
        assertTrue(printed.toString(), printed.toString().endsWith("stored"));
    }
}
