/*
 * Runs web actions through a WebWork servlet dispatcher against pool "test" and checks the view
 * each request names, the state of the action that ran, or what the infobit manager stored.
 * makeData builds the shared data once: five infobits with attribute type set to selected, a text
 * infobit with an actual version, a sequence holding three of the selected infobits, and two
 * infobits without versions. Every request goes through run, which stores it in the static request
 * field, services it, flushes the pool and reads the view attribute. The helpers action and view
 * read that field, so they describe only the most recent run. Tests change this shared data, such
 * as the text and sequence infobits.
 */
package com.cyteto.infobit.action;

import static org.junit.Assert.*;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.servlet.Http;

import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.junit.BeforeClass;
import org.junit.Test;

import webwork.dispatcher.ServletDispatcher;
import webwork.util.ValueStack;
import webwork.view.velocity.VelocityHelper;

/**
 * The actions of the web part through WebWork's dispatcher, as the container runs them
 * (views.properties, webwork.properties of the tests: pool "test", acl "actions").
 */
public class ActionsTest {

    static InfobitPool pool;
    static InfobitManager im;
    static Acl acl;
    static ServletDispatcher dispatcher;
    /**
     * Set by run and read by action and view, so those two must be called after a run.
     */
    static HttpServletRequest request;

    @BeforeClass
    public static void makeData() throws Exception {
        pool = InfobitConfiguration.getInstance().getPool("test");
        im = pool.getInfobitManager();
        // Every infobit below is created under this acl, the acl the tests' configuration names.
        acl = pool.getAclManager().createAcl("actions", null);
        for (int i = 0; i < 5; i++) {
            Infobit ib = im.createInfobit("act.sel" + i, acl);
            im.setAttribute(ib, "type", "selected");
        }
        Infobit text = im.createInfobit("act.text", acl);
        im.setActualVersion(text, im.createText(text, "v", "old text", null));
        Infobit seq = im.createInfobit("act.seq", acl);
        // The sequence starts as act.sel0, act.sel1, act.sel2, the order sequenceLoadsMovesAndAdds
        // starts from.
        im.setActualVersion(seq, im.createSequence(seq, "v", Arrays.asList(new Infobit[] {
            im.getInfobit("act.sel0"), im.getInfobit("act.sel1"), im.getInfobit("act.sel2")}), null));
        // act.bin and act.gone get no version here; binarySavesAnUpload gives act.bin its first
        // version and removeDeletesTheInfobitAndCommits deletes act.gone.
        im.createInfobit("act.bin", acl);
        im.createInfobit("act.gone", acl);
        pool.flush();
        dispatcher = new ServletDispatcher();
        // One dispatcher serves every request of every test.
        dispatcher.init((ServletConfig) Http.config(ServletConfig.class));
    }

    /** runs the action and gives the view it forwards to */
    static String run(String action, String... parameters) throws Exception {
        // A plain request with no content type and an empty body, so the action reads only the
        // name and value pairs passed in.
        return run(Http.request("/" + action, null, new byte[0], parameters));
    }

    static String run(HttpServletRequest req) throws Exception {
        request = req;
        dispatcher.service(request, Http.answer().response);
        // Flushing after each request lets the next request and the test's own reads through im
        // see what the action stored.
        pool.flush();
        return (String) request.getAttribute("view");
    }

    /**
     * the view of the last request, rendered as WebWork's Velocity servlet renders it while the
     * dispatcher forwards, with the action on the request's value stack
     */
    static String view(String name) throws Exception {
        VelocityEngine engine = new VelocityEngine();
        engine.setProperty("file.resource.loader.path", "src/main/webapp");
        engine.init();
        ServletContext context = ((ServletConfig) Http.config(ServletConfig.class)).getServletContext();
        StringWriter html = new StringWriter();
        Context velocityContext = VelocityHelper.getContext(context, request, Http.answer().response);
        ((ValueStack) request.getAttribute("webwork.result")).pushValue(action());
        engine.mergeTemplate(name, velocityContext, html);
        return html.toString();
    }

    static Object action() {
        // The dispatcher leaves the action it ran under this request attribute.
        return request.getAttribute(ServletDispatcher.STACK_HEAD);
    }

    @Test
    public void loadGivesTheNamedInfobit() throws Exception {
        assertEquals("/action/infobit.vm", run("load.action", "name", "act.text"));
        assertEquals("act.text", ((LoadInfobitAction) action()).getInfobit().getName());
    }

    @Test
    public void textLoadsAndSavesANewActualVersion() throws Exception {
        assertEquals("/action/text.vm", run("text!load.action", "name", "act.text"));
        assertEquals("old text", ((TextAction) action()).getText());
        assertEquals("/action/infobit.vm",
            run("text!save.action", "name", "act.text", "version", "v2", "keywords", "red, blue ,red", "text", " new text "));
        Infobit saved = im.getInfobit("act.text");
        assertEquals("v2", saved.getActualVersion().getName());
        assertEquals("new text", im.getString((PrimitiveContent) saved.getActualVersion().getContent()));
        assertEquals(new HashSet(Arrays.asList(new String[] {"red", "blue"})), ((Keyworded) saved.getActualVersion().getContent()).getKeywords());
        // An unknown name sends load to the error view, not to an exception.
        assertEquals("/action/error.vm", run("text!load.action", "name", "act.unknown"));
        pool.flush();
    }

    @Test
    public void binarySavesAnUpload() throws Exception {
        String boundary = "XyZ";
        // The multipart body is built by hand; ISO-8859-1 turns each character into exactly one
        // byte, so the file part's bytes arrive unchanged.
        byte[] body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nact.bin\r\n"
            + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.gif\"\r\n"
            + "Content-Type: image/gif\r\n\r\nGIF89a\r\n--" + boundary + "--\r\n").getBytes("ISO-8859-1");
        assertEquals("/action/infobit.vm", run(Http.request("/binary!save.action", "multipart/form-data; boundary=" + boundary, body)));
        BinaryContent content = (BinaryContent) im.getInfobit("act.bin").getActualVersion().getContent();
        assertEquals("image/gif", content.getMimeType());
        assertEquals("GIF89a", new String(im.getBytes(content)));
        pool.flush();
    }

    @Test
    public void removeDeletesTheInfobitAndCommits() throws Exception {
        assertEquals("/action/removed.vm", run("remove.action", "name", "act.gone"));
        // Rolling back after the request still leaves the infobit gone, which shows the remove
        // action committed on its own.
        pool.rollback();
        pool.flush();
        assertFalse(im.hasInfobit("act.gone"));
    }

    @Test
    public void selectPagesTheResult() throws Exception {
        String query = "infobit.attributes['type']='selected' order by infobit.name";
        assertEquals("/action/select.vm", run("select.action", "query", query, "pageSize", "2", "page", "1", "end", "9"));
        SelectInfobitAction select = (SelectInfobitAction) action();
        assertEquals(5, select.getInfobits().size());
        // With five matches and a page size of 2, there are 3 page selectors.
        assertEquals(3, select.getPageSelectors().size());
        assertEquals(1, select.getPage());
        assertEquals(3, select.getSubList().size());
        // a page link of the view, followed, gives its page and the same page list
        String html = view("action/select.vm");
        Matcher link = Pattern.compile("href=\"select.action\\?([^\"]*)\">4-4<").matcher(html);
        assertTrue(html, link.find());
        List parameters = new ArrayList();
        // The link comes from HTML, so its parameters are split on the escaped ampersand, and each
        // value is URL-decoded before it is sent again.
        for (String pair : link.group(1).split("&amp;")) {
            parameters.add(pair.substring(0, pair.indexOf('=')));
            parameters.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        assertEquals("/action/select.vm", run("select.action", (String[]) parameters.toArray(new String[0])));
        select = (SelectInfobitAction) action();
        assertEquals(2, select.getPage());
        assertEquals(3, select.getSubList().size());
        // a page equal to the number of pages is past the end; a start past the pages gives none
        run("select.action", "query", query, "pageSize", "2", "page", "3", "start", "4", "end", "9");
        select = (SelectInfobitAction) action();
        assertEquals(2, select.getPage());
        assertEquals(0, select.getSubList().size());
        run("select.action", "query", query, "pageSize", "2", "start", "4", "end", "3");
        assertEquals(0, ((SelectInfobitAction) action()).getSubList().size());
        // a default window wider than the pages holds all of them
        assertEquals("/action/select.vm", run("select.action", "query", query, "pageSize", "2", "defaultSize", "5"));
        assertEquals(3, ((SelectInfobitAction) action()).getSubList().size());
    }

    @Test
    public void sequenceLoadsMovesAndAdds() throws Exception {
        assertEquals("/action/sequence.vm", run("sequence!load.action", "sequence", "act.seq"));
        assertEquals(3, ((SequenceAction) action()).getFragments().size());
        // Moving position 0 to 2 gives sel1, sel2, sel0, and adding sel4 at 0 then gives sel4,
        // sel1, sel2, sel0, which the two asserts below check.
        run("sequence!move.action", "sequence", "act.seq", "position", "0", "newPosition", "2");
        run("sequence!add.action", "sequence", "act.seq", "position", "0", "fragment", "act.sel4");
        List elements = ((Sequence) im.getInfobit("act.seq").getActualVersion().getContent()).getElements();
        assertEquals("act.sel4", ((Infobit) elements.get(0)).getName());
        assertEquals("act.sel0", ((Infobit) elements.get(3)).getName());
        // Each of these four requests fails on its own error: position 4 is past the four
        // elements, position 5 is past the end, the fragment is unknown, and the sequence is
        // unknown.
        assertEquals("/action/error.vm", run("sequence!move.action", "sequence", "act.seq", "position", "4", "newPosition", "0"));
        assertEquals("/action/error.vm", run("sequence!add.action", "sequence", "act.seq", "position", "5", "fragment", "act.sel4"));
        assertEquals("/action/error.vm", run("sequence!add.action", "sequence", "act.seq", "position", "0", "fragment", "act.unknown"));
        assertEquals("/action/error.vm", run("sequence!move.action", "sequence", "act.unknown", "position", "0", "newPosition", "1"));
        // Still four elements, so none of the failed requests changed the sequence.
        assertEquals(4, ((Sequence) im.getInfobit("act.seq").getActualVersion().getContent()).getElements().size());
        pool.flush();
    }
}
