/*
 * Round-trips four infobits through each exporter and the importer, and checks how the importer
 * reports faulty collection documents. makeData stores the infobits in the "test" pool and
 * prepares a target pool from empty.properties with an acl of the same name "ext". export writes
 * the shared infobits list with a given exporter, and importInto parses text into the target and
 * flushes it. roundTrip compares what came back with the source and then removes the four names,
 * so the second exporter can import them again. The other tests feed hand-written documents and
 * read the diagnostics list the importer fills.
 */
package com.cyteto.infobit.external;

import static org.junit.Assert.*;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.app.Import;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Version;
import com.cyteto.infobit.external.impl.ImporterImpl;
import com.cyteto.infobit.external.impl.SimpleExporter;
import com.cyteto.infobit.external.impl.VelocityExporter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The exporters and the importer of the infobit-collection format, from the pool "test" into the
 * empty database of the tests.
 */
public class ExternalTest {

    static InfobitPool source;
    static InfobitPool target;
    /**
     * The infobits named in NAMES, in that order, filled once in makeData and written by every
     * export call.
     */
    static List infobits;
    /**
     * The exporters and the importer must carry these bytes through unchanged; roundTrip and
     * binaryDataIsStandardBase64 compare against them.
     */
    static final byte[] BYTES = {0, 1, 2, (byte) 0x80, (byte) 0x9c, (byte) 0xff, 7};
    /**
     * Order matters: roundTrip removes the names back to front, so ex.script goes before the
     * template and text it links.
     */
    static final String[] NAMES = {"ex.text", "ex.bin", "ex.tpl", "ex.script"};

    @BeforeClass
    public static void makeData() throws Exception {
        source = InfobitConfiguration.getInstance().getPool("test");
        InfobitManager im = source.getInfobitManager();
        Acl acl = source.getAclManager().createAcl("ext", null);
        Infobit text = im.createInfobit("ex.text", acl);
        // This first version is never made actual, so ex.text keeps two versions with "new" as the
        // actual one, which roundTrip checks after import.
        im.createText(text, "old", "first", null);
        // The text holds a '<' and an entity string, so the export must escape it and the import
        // must give back exactly these characters.
        im.setActualVersion(text, im.createText(text, "new", "a < b &amp; c", new HashSet(Arrays.asList(new String[] {"k1", "k2"}))));
        Infobit bin = im.createInfobit("ex.bin", acl);
        im.setActualVersion(bin, im.createBinary(bin, "b", BYTES, "image/png", Collections.singleton("pic")));
        Infobit tpl = im.createInfobit("ex.tpl", acl);
        im.setActualVersion(tpl, im.createTemplate(tpl, "t", "<p>$body</p>"));
        Infobit script = im.createInfobit("ex.script", acl);
        // The script uses ex.tpl as template and links ex.text under "body"; the importer must
        // resolve both by name.
        im.setActualVersion(script, im.createScript(script, "s", tpl, Collections.singletonMap("body", text), Collections.singleton("page")));
        source.flush();
        infobits = new ArrayList();
        for (int i = 0; i < NAMES.length; i++) {
            infobits.add(im.getInfobit(NAMES[i]));
        }

        // Imports go to this separate pool, so they never meet the source data in the "test" pool.
        target = Import.createPool("empty.properties");
        // importer() looks this acl up by name, so it must exist before any import.
        target.getAclManager().createAcl("ext", null);
        target.flush();
    }

    static String export(InfobitExporter exporter) throws Exception {
        exporter.setManager(source.getInfobitManager());
        // setManager comes before init here, as in importer().
        exporter.init();
        StringWriter out = new StringWriter();
        exporter.export(infobits, out);
        return out.toString();
    }

    static InfobitImporter importer() throws Exception {
        InfobitImporter importer = new ImporterImpl();
        importer.setManager(target.getInfobitManager());
        importer.setAcl(target.getAclManager().getAcl("ext"));
        importer.init();
        return importer;
    }

    static List importInto(InfobitImporter importer, String xml, List diagnostics) throws Exception {
        // "collection.xml" is the system id that diagnostics report as their location, as
        // aMalformedDocumentIsReportedAndNothingIsStored checks.
        List imported = importer.importInfobits(new StringReader(xml), "collection.xml", diagnostics);
        target.flush();
        return imported;
    }

    static List importInto(String xml, List diagnostics) throws Exception {
        return importInto(importer(), xml, diagnostics);
    }

    /** a collection of one text infobit */
    static String collection(String name) {
        // The returned text stops after the first infobit; callers append more infobits and the
        // closing </infobit-collection> themselves.
        return "<infobit-collection format-version=\"1.0\"><infobit name=\"" + name + "\" actual-version-name=\"v\">"
            + "<version name=\"v\" author=\"a\"><text-content><text>x</text></text-content></version></infobit>";
    }

    static void roundTrip(InfobitExporter exporter) throws Exception {
        List diagnostics = new ArrayList();
        // No diagnostics may appear and all four infobits must come back, one for each name in
        // NAMES.
        List imported = importInto(export(exporter), diagnostics);
        assertEquals(Collections.EMPTY_LIST, diagnostics);
        assertEquals(4, imported.size());

        InfobitManager im = target.getInfobitManager();
        Infobit text = im.getInfobit("ex.text");
        // Both versions of ex.text survive, not only the actual one.
        assertEquals(2, text.getVersions().size());
        Version actual = text.getActualVersion();
        assertEquals("new", actual.getName());
        // The text must return exactly, with its '<' and '&amp;' neither left escaped nor
        // unescaped a second time.
        assertEquals("a < b &amp; c", im.getString((PrimitiveContent) actual.getContent()));
        assertEquals(new HashSet(Arrays.asList(new String[] {"k1", "k2"})), ((Keyworded) actual.getContent()).getKeywords());
        // Only month and day of the actual version's date are compared, so a change in the time of
        // day or finer fields still passes.
        Calendar exported = Calendar.getInstance(), read = Calendar.getInstance();
        exported.setTime(((Infobit) infobits.get(0)).getActualVersion().getDate());
        read.setTime(actual.getDate());
        assertEquals(exported.get(Calendar.MONTH), read.get(Calendar.MONTH));
        assertEquals(exported.get(Calendar.DATE), read.get(Calendar.DATE));
        BinaryContent bin = (BinaryContent) im.getInfobit("ex.bin").getActualVersion().getContent();
        assertEquals("image/png", bin.getMimeType());
        // The message lists the read bytes when they differ.
        assertTrue(Arrays.toString(im.getBytes(bin)), Arrays.equals(BYTES, im.getBytes(bin)));
        assertEquals(Collections.singleton("pic"), ((Keyworded) bin).getKeywords());
        assertEquals("<p>$body</p>", im.getString((PrimitiveContent) im.getInfobit("ex.tpl").getActualVersion().getContent()));
        Script script = (Script) im.getInfobit("ex.script").getActualVersion().getContent();
        // Template and link of the imported script must point at the imported infobits of those
        // names.
        assertEquals("ex.tpl", script.getTemplate().getName());
        assertEquals("ex.text", ((Infobit) script.getLinks().get("body")).getName());
        assertEquals(Collections.singleton("page"), ((Keyworded) script).getKeywords());

        // Without this cleanup the next round trip would import names that already exist, which
        // the importer reports as aNameThatExistsIsReportedAndNothingIsStored shows.
        for (int i = NAMES.length - 1; i >= 0; i--) {
            im.removeInfobit(NAMES[i]);
        }
        target.flush();
    }

    @Test
    public void simpleExporterOutputImportsBack() throws Exception {
        roundTrip(new SimpleExporter());
    }

    @Test
    public void velocityExporterOutputImportsBack() throws Exception {
        roundTrip(new VelocityExporter());
    }

    @Test
    public void aNameThatExistsIsReportedAndNothingIsStored() throws Exception {
        // ex.existing is stored in the target first, so the document below clashes with it.
        Infobit existing = target.getInfobitManager().createInfobit("ex.existing", target.getAclManager().getAcl("ext"));
        target.flush();
        // ex.new comes first in the document; hasInfobit below shows that the whole document is
        // refused, not only the clashing infobit.
        String xml = collection("ex.new") + "<infobit name=\"ex.existing\"></infobit></infobit-collection>";
        List diagnostics = new ArrayList();
        importInto(xml, diagnostics);
        assertEquals(1, diagnostics.size());
        assertTrue(((ImportMessage) diagnostics.get(0)).getMessage().contains("'ex.existing' to import already exists"));
        assertFalse(target.getInfobitManager().hasInfobit("ex.new"));
    }

    @Test
    public void aReusedImporterStoresOnlyItsNewDocument() throws Exception {
        // One importer object reads two documents; each call must return only its own infobits.
        InfobitImporter importer = importer();
        List diagnostics = new ArrayList();
        List first = importInto(importer, collection("re.one") + "</infobit-collection>", diagnostics);
        assertEquals(1, importInto(importer, collection("re.two") + "</infobit-collection>", diagnostics).size());
        assertEquals(1, first.size());
        assertEquals(Collections.EMPTY_LIST, diagnostics);
        // re.one having a single version shows the first document was not stored again by the
        // second import.
        assertEquals(1, target.getInfobitManager().getInfobit("re.one").getVersions().size());
    }

    @Test
    public void aMalformedDocumentIsReportedAndNothingIsStored() throws Exception {
        String xml = "<infobit-collection format-version=\"1.0\"><infobit name=\"bad.cut\"><version name=\"v";
        List diagnostics = new ArrayList();
        assertEquals(Collections.EMPTY_LIST, importInto(xml, diagnostics));
        assertEquals(1, diagnostics.size());
        ImportMessage message = (ImportMessage) diagnostics.get(0);
        assertTrue(message.getSystemID(), message.getSystemID().endsWith("collection.xml"));
        assertEquals(1, message.getLine());
        assertFalse(target.getInfobitManager().hasInfobit("bad.cut"));
    }

    @Test
    public void binaryDataIsStandardBase64() throws Exception {
        // The exports must contain the text of the standard java.util.Base64 encoder for BYTES.
        String base64 = java.util.Base64.getEncoder().encodeToString(BYTES);
        assertTrue(export(new SimpleExporter()).contains(base64));
        assertTrue(export(new VelocityExporter()).contains(base64));
    }

    @Test
    public void dataShorterThanItsLengthIsReported() throws Exception {
        // The data is shorter than the content-length of 6 it declares, which must be reported as
        // short data.
        String xml = "<infobit-collection format-version=\"1.0\"><infobit name=\"short.bin\" actual-version-name=\"v\">"
            + "<version name=\"v\"><binary-content mime-type=\"image/png\"><data encoding=\"base64\" content-length=\"6\">AAEC</data>"
            + "</binary-content></version></infobit></infobit-collection>";
        List diagnostics = new ArrayList();
        importInto(xml, diagnostics);
        assertEquals(1, diagnostics.size());
        assertTrue(((ImportMessage) diagnostics.get(0)).getMessage().contains("short data"));
        assertFalse(target.getInfobitManager().hasInfobit("short.bin"));
    }

    @Test
    public void aScriptLinksStoredInfobitsItsTemplateAndOneNodeUnderTwoKeys() throws Exception {
        InfobitManager im = target.getInfobitManager();
        Infobit stored = im.createInfobit("ln.stored", target.getAclManager().getAcl("ext"));
        im.setActualVersion(stored, im.createText(stored, "v", "s", null));
        target.flush();
        // The DTD is taken from the test class path, and the document below carries a document
        // type declaration pointing at it.
        String dtd = getClass().getResource("/infobit/external/infobit-1.0.dtd").toString();
        // Links a and b name the same text, c names the template the script also uses, and d names
        // ln.stored, which exists before the import and is not in the document.
        String xml = "<!DOCTYPE infobit-collection SYSTEM \"" + dtd + "\">" + collection("ln.text")
            + "<infobit name=\"ln.tpl\" actual-version-name=\"v\"><version name=\"v\"><template><text>$a</text></template></version></infobit>"
            + "<infobit name=\"ln.script\" actual-version-name=\"v\"><version name=\"v\"><script template-name=\"ln.tpl\">"
            + "<link key=\"a\" value-name=\"ln.text\"/><link key=\"b\" value-name=\"ln.text\"/><link key=\"c\" value-name=\"ln.tpl\"/>"
            + "<link key=\"d\" value-name=\"ln.stored\"/></script></version></infobit></infobit-collection>";
        List diagnostics = new ArrayList();
        // Three infobits come from the document; ln.stored is only linked, not imported.
        assertEquals(3, importInto(xml, diagnostics).size());
        assertEquals(Collections.EMPTY_LIST, diagnostics);
        Script script = (Script) im.getInfobit("ln.script").getActualVersion().getContent();
        assertEquals("ln.tpl", script.getTemplate().getName());
        // All four keys stay distinct, although a and b hold the same infobit.
        assertEquals(4, script.getLinks().size());
        assertEquals("ln.text", ((Infobit) script.getLinks().get("b")).getName());
        assertEquals("ln.tpl", ((Infobit) script.getLinks().get("c")).getName());
        assertEquals("ln.stored", ((Infobit) script.getLinks().get("d")).getName());
    }
}
