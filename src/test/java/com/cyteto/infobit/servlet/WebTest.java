/*
 * Exercises the page servlet, the binary servlet, the filter and two Velocity renderers on
 * infobits that makeData stores under an acl named "web". Texts serve as Velocity templates and
 * scripts render a template with their links, so the data pairs them with the directives #link,
 * #optionallink, #literature, #tooltip, #content, #parse and #base64. Requests and responses come
 * from Http; page runs InfobitServlet.doGet and returns the written text. The assertions search
 * the output for fixed fragments, so a change in the markup of a renderer or directive shows up
 * here.
 */
package com.cyteto.infobit.servlet;

import static org.junit.Assert.*;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.filter.InfobitFilter;
import com.cyteto.infobit.render.velocity.ExportVelocityRenderer;
import com.cyteto.infobit.render.velocity.OscarVelocityRenderer;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlets, the filter, the renderers and the directives of the web part on made data.
 */
public class WebTest {

    static InfobitPool pool;
    static InfobitManager im;
    static Acl acl;
    /**
     * The stored bytes of picture0001 with mime type image/gif; the binary servlet and the Oscar
     * renderer must hand them back unchanged.
     */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', (byte) 0x80, (byte) 0xff};
    static InfobitServlet pages;
    static BinaryServlet binaries;

    static Infobit text(String name, String text) throws Exception {
        Infobit ib = im.createInfobit(name, acl);
        im.setActualVersion(ib, im.createText(ib, "v", text, null));
        return ib;
    }

    static Infobit script(String name, Infobit template, Map links) throws Exception {
        Infobit ib = im.createInfobit(name, acl);
        im.setActualVersion(ib, im.createScript(ib, "v", template, links, null));
        return ib;
    }

    @BeforeClass
    public static void makeData() throws Exception {
        pool = InfobitConfiguration.getInstance().getPool("test");
        im = pool.getInfobitManager();
        acl = pool.getAclManager().createAcl("web", null);
        // $who comes from the request parameter and $_infobit_binary_prefix from the binaryPrefix
        // init parameter behind the context path, giving "/web/binary/".
        text("w.hello", "Hello $who from $_infobit_binary_prefix #base64( $content )");
        Infobit pic = im.createInfobit("picture0001", acl);
        im.setAttribute(pic, "type", "picture");
        im.setActualVersion(pic, im.createBinary(pic, "v", GIF, "image/gif", null));
        Infobit lit = im.createInfobit("w.lit", acl);
        im.setAttribute(lit, "name", "Knuth");
        // The template renders the linked body through #content and uses the chapter's link1
        // attribute and the literature entry w.lit.
        Infobit tpl = text("w.tpl", "[#content( $body.actualVersion.content )] #link( '1' ) #optionallink( '1' ) #literature( 'w.lit' )");
        Infobit body = text("w.body", "body");
        Map links = new HashMap();
        links.put("body", body);
        Infobit chapter = script("chapter001", tpl, links);
        im.setAttribute(chapter, "type", "chapter");
        // #link( '1' ) turns "chapter001_picture0001" into "?name=chapter001#picture0001": the
        // part before the underscore is the page, the part after it the anchor.
        im.setAttribute(chapter, "link1", "chapter001_picture0001");
        // #tooltip takes its title from the script that uses the named infobit as template, here
        // w.tipparent and its link "title".
        Infobit tip = text("w.tip", "#tooltip( 'w.tipped' )");
        Infobit tipped = text("w.tipped", "x");
        links = new HashMap();
        links.put("title", text("w.title", "The <b>title</b>"));
        script("w.tipparent", tipped, links);
        links = new HashMap();
        links.put("body", body);
        // #parse renders the body by name, so w.body's text lands inside the div.
        Infobit page = script("w.page", text("w.pagetpl", "<div>#parse( $body.name )</div>"), links);
        Infobit inner = im.createInfobit("w.inner", acl);
        im.setActualVersion(inner, im.createSequence(inner, "v", Collections.singletonList(pic), null));
        Infobit seq = im.createInfobit("w.seq", acl);
        // w.leak's [$!body] must render as "[]" after the page, showing that the page's body link
        // does not carry over to later elements.
        im.setActualVersion(seq, im.createSequence(seq, "v", Arrays.asList(new Infobit[] {page, inner, tip, text("w.leak", "[$!body]")}), null));
        // w.empty has no version, which the binary servlet answers with 204.
        im.createInfobit("w.empty", acl);
        Infobit marked = im.createInfobit("w.marked", acl);
        // A name with markup and a quote, which #literature must escape.
        im.setAttribute(marked, "name", "A<b>\"");
        Infobit chapter2 = script("chapter002", text("w.tpl2", "#link( '1' ) #optionallink( '2' ) #literature( 'w.marked' ) end"), links);
        // link1 carries markup that #link must escape; link2 "short" has no underscore, so it
        // names no context.
        im.setAttribute(chapter2, "link1", "chapter002_x\"><b>y</b>");
        im.setAttribute(chapter2, "link2", "short");
        Infobit longId = im.createInfobit("longliteratureid", acl);
        im.setAttribute(longId, "name", "Long");
        links = new HashMap();
        // A tooltip title holding a #literature with a longer id; the expected output is "See
        // [Long] there".
        links.put("title", text("w.longtitle", "See #literature('longliteratureid') there"));
        script("w.tipparent2", text("w.tipped2", "x"), links);
        links = new HashMap();
        // The title of w.tipparent3 has no version and its tooltip renders nothing, which leaves
        // two spaces before "end" in w.tips.
        links.put("title", im.createInfobit("w.noversion", acl));
        script("w.tipparent3", text("w.tipped3", "x"), links);
        text("w.tips", "#tooltip( 'w.tipped2' ) #tooltip( 'w.tipped3' ) end");
        pool.flush();

        pages = new InfobitServlet();
        // Binary links are the context path plus this prefix, as in "/web/binary/picture0001".
        pages.init((ServletConfig) Http.config(ServletConfig.class, "poolName", "test", "binaryPrefix", "/binary/"));
        binaries = new BinaryServlet();
        binaries.init((ServletConfig) Http.config(ServletConfig.class, "poolName", "test"));
    }

    /**
     * Each call gets a fresh answer, flushes the pool and returns only what went through
     * getWriter.
     */
    static String page(String name, String... parameters) throws Exception {
        Http.Answer answer = Http.answer();
        pages.doGet(Http.get("/" + name, parameters), answer.response);
        pool.flush();
        return answer.text.toString();
    }

    @Test
    public void textIsATemplateWithTheRequestParameters() throws Exception {
        String html = page("w.hello", "who", "Ann");
        assertTrue(html, html.contains("<title>w.hello</title>"));
        assertTrue(html, html.contains("Hello Ann from /web/binary/ "));
        // The output of #base64 on $content is matched against a fixed string.
        assertTrue(html, html.contains("SGVsbG8gJHdobyBmcm9t"));
    }

    @Test
    public void scriptRendersItsTemplateWithLinksAndDirectives() throws Exception {
        String html = page("chapter001");
        assertTrue(html, html.contains("[body]"));
        assertTrue(html, html.contains("?name=chapter001#picture0001\"> Bild </a>"));
        assertTrue(html, html.contains("#picture0001\"> (siehe Bild) </a>"));
        // #literature writes a link with an onClick popup for w.lit and the stored name Knuth in
        // brackets.
        assertTrue(html, html.contains("?name=w.lit\" onClick=\"openMedia('/_popup/literature.vm', 'w.lit'); return false\" class=\"lit\">[Knuth]</a>"));
    }

    @Test
    public void linkDirectivesEscapeStoredNamesAndSkipAMissingContext() throws Exception {
        String html = page("chapter002");
        assertTrue(html, html.contains("#x&quot;&gt;&lt;b&gt;y&lt;/b&gt;\">"));
        assertTrue(html, html.contains("class=\"lit\">[A&lt;b&gt;&quot;]</a> end"));
    }

    @Test
    public void tooltipsTakeLongLiteratureIdsAndSkipATitleWithoutVersion() throws Exception {
        String html = page("w.tips");
        assertTrue(html, html.contains("See [Long] there  end"));
    }

    @Test
    public void sequenceRendersItsElementsInOrder() throws Exception {
        String html = page("w.seq");
        // Elements appear in sequence order: the parsed body, the picture's img from the nested
        // sequence, the tooltip title, then w.leak's empty brackets.
        int body = html.indexOf("<div>body</div>"), img = html.indexOf("<img src=\"/web/binary/picture0001\""), tip = html.indexOf("The title");
        assertTrue(html, body > 0 && img > body && tip > img && html.indexOf("[]") > tip);
    }

    @Test
    public void binaryServletStreamsTheActualVersion() throws Exception {
        Http.Answer answer = Http.answer();
        // A binary infobit is streamed with its mime type and length; a text gives 400, an infobit
        // without version 204 and an unknown name 404, each recorded through sendError.
        binaries.doGet(Http.get("/picture0001"), answer.response);
        assertEquals("image/gif", answer.contentType);
        assertEquals(GIF.length, answer.contentLength);
        assertTrue(Arrays.equals(GIF, answer.bytes.toByteArray()));
        answer = Http.answer();
        binaries.doGet(Http.get("/w.hello"), answer.response);
        assertEquals(400, answer.status);
        answer = Http.answer();
        binaries.doGet(Http.get("/w.empty"), answer.response);
        assertEquals(204, answer.status);
        answer = Http.answer();
        binaries.doGet(Http.get("/w.unknown"), answer.response);
        assertEquals(404, answer.status);
        pool.flush();
    }

    @Test
    public void filterCommitsWhatTheRequestWrote() throws Exception {
        // The chain creates an infobit during the filter's doFilter; the filter must commit it
        // once the chain returns.
        InfobitFilter filter = new InfobitFilter();
        filter.init((FilterConfig) Http.config(FilterConfig.class, "poolName", "test"));
        filter.doFilter(Http.get("/x"), Http.answer().response, new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) {
                try {
                    im.createInfobit("w.filtered", acl);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        final boolean[] seen = new boolean[1];
        // A separate thread looks the infobit up, so the check sees what the filter committed
        // rather than what the request's thread holds.
        Thread other = new Thread() {
            public void run() {
                try {
                    seen[0] = im.hasInfobit("w.filtered");
                    pool.flush();
                } catch (Exception ex) {
                }
            }
        };
        other.start();
        other.join();
        assertTrue(seen[0]);
    }

    @Test
    public void oscarRendererWritesBinariesIntoItsOutputFolder() throws Exception {
        OscarVelocityRenderer renderer = new OscarVelocityRenderer();
        renderer.setManager(im);
        renderer.init(new Properties());
        File folder = new File("target/oscar");
        folder.mkdirs();
        // The output path ends in a slash and points at the folder made above, where
        // picture0001.gif is expected.
        renderer.setOutputPath("target/oscar/");
        StringWriter out = new StringWriter();
        renderer.render(im.getInfobit("picture0001"), out, Collections.EMPTY_MAP);
        assertTrue(out.toString(), out.toString().contains("<img src=\"picture0001.gif\""));
        assertTrue(Arrays.equals(GIF, Files.readAllBytes(new File(folder, "picture0001.gif").toPath())));
        out = new StringWriter();
        // The file is deleted before rendering w.inner, so its existence afterwards shows a binary
        // inside a sequence is written again.
        new File(folder, "picture0001.gif").delete();
        renderer.render(im.getInfobit("w.inner"), out, Collections.EMPTY_MAP);
        assertTrue(out.toString(), out.toString().contains("<img src=\"picture0001.gif\""));
        assertTrue(new File(folder, "picture0001.gif").exists());
        out = new StringWriter();
        renderer.render(im.getInfobit("chapter001"), out, Collections.EMPTY_MAP);
        // A script renders its template, so chapter001's output starts with the rendered body
        // "[body]".
        assertTrue(out.toString(), out.toString().startsWith("[body]"));
        pool.flush();
    }

    @Test
    public void exportRendererWritesTheImportFormat() throws Exception {
        ExportVelocityRenderer renderer = new ExportVelocityRenderer();
        renderer.setManager(im);
        renderer.init(new Properties());
        StringWriter out = new StringWriter();
        // StringEscapeUtils is handed to the renderer in the context under the key "escape".
        renderer.render(im.getInfobit("w.hello"), out, Collections.singletonMap("escape", new StringEscapeUtils()));
        assertTrue(out.toString(), out.toString().contains("<infobit name=\"w.hello\" acl=\"web\">"));
        // The text is written inside CDATA with its Velocity references left unrendered.
        assertTrue(out.toString(), out.toString().contains("<text><![CDATA[Hello $who"));
        pool.flush();
    }
}
