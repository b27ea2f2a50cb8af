/*
 * Round-trips data through the command-line Export and Import entry points, from the "test" pool
 * into a second pool opened from "empty.properties". The class setup builds one infobit of each
 * content kind under the acl "ie": a text, a binary, a template, a script linking the text into
 * the template, and a sequence of the binary and the text. It also gives the target pool the acls
 * "ie" and "other", so acl names in the imported XML can be found there. Each test runs
 * Export.main or Import.main with an option array and reads the result back through the static
 * pools, which all tests share. Files are written under target/.
 */
package com.cyteto.infobit.app;

import static org.junit.Assert.*;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Import and Export as the command line runs them, on the in-memory databases of the tests.
 */
public class ImportExportTest {

    /**
     * Pool that the fixture data is written into; the export tests select that data with their
     * query.
     */
    static InfobitPool source;
    /**
     * Pool opened from the same properties name that the Import calls pass with -c, so the
     * assertions read the database the imports wrote.
     */
    static InfobitPool empty;
    /**
     * The bytes run from 0 to 0xff and include the sign bit, so a binary round trip that read them
     * as signed values or as text would not compare equal.
     */
    static final byte[] BYTES = {0, 1, (byte) 0x80, (byte) 0xfe, (byte) 0xff};

    @BeforeClass
    public static void makeData() throws Exception {
        source = InfobitConfiguration.getInstance().getPool("test");
        InfobitManager im = source.getInfobitManager();
        // The acl name matters: the target pool has an acl of the same name, and the imported
        // infobits refer to it by name.
        Acl acl = source.getAclManager().createAcl("ie", null);
        Infobit text = im.createInfobit("ie.text", acl);
        // The ampersand in the attribute value is asserted after the round trip, so it checks that
        // attribute values are escaped and unescaped in the XML.
        im.setAttribute(text, "type", "text & more");
        im.createText(text, "old", "first", null);
        // Markup and a $ placeholder in the text, plus two keywords, all checked after import on
        // the actual version.
        Version v = im.createText(text, "new", "Hello <b>$who</b>", new HashSet(Arrays.asList(new String[] {"k1", "k2"})));
        // The attribute goes on the version's content, not on the infobit, and the import must
        // keep it there.
        im.setAttribute(v.getContent(), "lang", "de");
        // The second version, "new", is made actual, and the import test expects that name back.
        im.setActualVersion(text, v);
        Infobit bin = im.createInfobit("ie.binary", acl);
        im.setActualVersion(bin, im.createBinary(bin, "b", BYTES, "image/png", null));
        Infobit tpl = im.createInfobit("ie.template", acl);
        // The $link placeholder matches the "link" key in the script's map.
        im.setActualVersion(tpl, im.createTemplate(tpl, "t", "<p>$link</p>"));
        Infobit script = im.createInfobit("ie.script", acl);
        Map links = new HashMap();
        links.put("link", text);
        im.setActualVersion(script, im.createScript(script, "s", tpl, links, null));
        Infobit seq = im.createInfobit("ie.sequence", acl);
        // Element order is binary then text, and the import test checks that element 0 is still
        // ie.binary.
        im.setActualVersion(seq, im.createSequence(seq, "q", Arrays.asList(new Infobit[] {bin, text}), null));
        // Flushed so the data is stored before any test exports it.
        source.flush();

        // The target pool gets its acls before any import, because imported infobits name their
        // acl instead of carrying it.
        empty = Import.createPool("empty.properties");
        empty.getAclManager().createAcl("ie", null);
        // "other" is the acl that the folder test forces with -a.
        empty.getAclManager().createAcl("other", null);
        empty.flush();
    }

    @Test
    public void fullExportImportsBackIntoAnEmptyDatabase() throws Exception {
        File out = new File("target/export-full.xml");
        // The query picks every fixture infobit by its "ie." prefix and orders them by id; -f asks
        // for a full export.
        Export.main(new String[] {"-f", "-q", "infobit.name like 'ie.%' order by infobit.id", "-o", out.getPath()});
        Import.main(new String[] {"-i", out.getPath(), "-c", "empty.properties"});

        InfobitManager im = empty.getInfobitManager();
        Infobit text = im.getInfobit("ie.text");
        assertEquals("ie", text.getAcl().getName());
        assertEquals("text & more", text.getAttributeMap().get("type"));
        // Two versions means the inactive "old" version came through as well as the actual one.
        assertEquals(2, text.getVersions().size());
        assertEquals("new", text.getActualVersion().getName());
        PrimitiveContent tc = (PrimitiveContent) text.getActualVersion().getContent();
        assertEquals("Hello <b>$who</b>", im.getString(tc));
        assertEquals(new HashSet(Arrays.asList(new String[] {"k1", "k2"})), ((Keyworded) tc).getKeywords());
        assertEquals("de", tc.getAttributeMap().get("lang"));
        BinaryContent bc = (BinaryContent) im.getInfobit("ie.binary").getActualVersion().getContent();
        assertEquals("image/png", bc.getMimeType());
        // Arrays.equals compares contents; assertEquals on two byte arrays would compare
        // references.
        assertTrue(Arrays.equals(BYTES, im.getBytes(bc)));
        assertEquals("<p>$link</p>", im.getString((PrimitiveContent) im.getInfobit("ie.template").getActualVersion().getContent()));
        Script s = (Script) im.getInfobit("ie.script").getActualVersion().getContent();
        assertEquals("ie.template", s.getTemplate().getName());
        // The script's link is resolved by name to the infobit that the import created, not to the
        // source pool's object.
        assertEquals("ie.text", ((Infobit) s.getLinks().get("link")).getName());
        Sequence q = (Sequence) im.getInfobit("ie.sequence").getActualVersion().getContent();
        assertEquals("ie.binary", ((Infobit) q.getElements().get(0)).getName());
        empty.flush();
    }

    @Test
    public void declarationsAndSnapshotsGoInsideOneRoot() throws Exception {
        File out = new File("target/export-is.xml");
        // Asks for UTF-8 output for a single infobit, which has two versions in the source.
        Export.main(new String[] {"-i", "-s", "-e", "UTF-8", "-q", "infobit.name = 'ie.text'", "-o", out.getPath()});
        String xml = new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8");
        // The expected header has two spaces before "encoding" and is matched exactly. The
        // declaration must come directly before the one <infobits> root.
        assertTrue(xml.startsWith("<?xml version=\"1.0\"  encoding=\"UTF-8\" ?><infobits>"));
        assertTrue(xml.trim().endsWith("</infobits>"));
        // split gives n+1 pieces for n matches because the text ends after the last one, so this
        // asserts two "<infobit " openings and a single "<version " for ie.text.
        assertEquals(2, xml.split("<infobit ").length - 1);
        assertEquals(1, xml.split("<version ").length - 1);
    }

    @Test
    public void importFromAFolderWithExternalBinariesUnderOneAcl() throws Exception {
        File dir = new File("target/import-folder");
        dir.mkdirs();
        FileOutputStream data = new FileOutputStream(new File(dir, "pic.bin"));
        data.write(BYTES);
        data.close();
        FileOutputStream xml = new FileOutputStream(new File(dir, "pic.xml"));
        // The version is marked active, and its binary names an external file. The assertion on
        // the bytes shows the import read pic.bin from the same folder.
        xml.write(("<infobits><infobit name=\"dir.pic\" acl=\"ie\"><attributes/></infobit>"
                + "<version name=\"v\" infobit=\"dir.pic\" active=\"true\"><keywords/>"
                + "<binary mime=\"image/gif\"><external>pic.bin</external></binary><attributes/></version></infobits>").getBytes());
        xml.close();
        // The XML says acl="ie", but -a other makes the import put the infobit under "other", as
        // asserted below.
        Import.main(new String[] {"-i", dir.getPath(), "-a", "other", "-c", "empty.properties"});

        InfobitManager im = empty.getInfobitManager();
        Infobit pic = im.getInfobit("dir.pic");
        assertEquals("other", pic.getAcl().getName());
        assertTrue(Arrays.equals(BYTES, im.getBytes((BinaryContent) pic.getActualVersion().getContent())));
        empty.flush();
    }

    @Test
    public void withoutKeepAnExistingInfobitIsReplaced() throws Exception {
        File file = new File("target/import-keep.xml");
        FileOutputStream xml = new FileOutputStream(file);
        // The version has no active attribute, so only the version count is checked.
        xml.write(("<infobits><infobit name=\"keep.me\" acl=\"ie\"><attributes/></infobit>"
                + "<version name=\"v\" infobit=\"keep.me\"><keywords/><text>x</text><attributes/></version></infobits>").getBytes());
        xml.close();
        String[] args = {"-i", file.getPath(), "-c", "empty.properties"};
        Import.main(args);
        // A second import without -k replaces the infobit, so keep.me still has one version, not
        // two.
        Import.main(args);
        assertEquals(1, empty.getInfobitManager().getInfobit("keep.me").getVersions().size());
        empty.flush();
        // With -k the existing infobit is kept and the imported version is added to it, which
        // makes two.
        Import.main(new String[] {"-k", "-i", file.getPath(), "-c", "empty.properties"});
        assertEquals(2, empty.getInfobitManager().getInfobit("keep.me").getVersions().size());
        empty.flush();
    }

    @Test
    public void versionsWithoutLinksElementsKeywordsOrAttributesImportEmpty() throws Exception {
        File file = new File("target/import-bare.xml");
        FileOutputStream xml = new FileOutputStream(file);
        // Version "a" has keywords and an attribute. Version "b" is actual and has neither
        // element. The script has a template but no links, and the sequence has no elements.
        xml.write(("<infobits><infobit name=\"bare.text\" acl=\"ie\"><attributes/></infobit>"
                + "<version name=\"a\" infobit=\"bare.text\"><keywords><keyword>k</keyword></keywords><text>x</text>"
                + "<attributes><attribute name=\"lang\">de</attribute></attributes></version>"
                + "<version name=\"b\" infobit=\"bare.text\" active=\"true\"><text>y</text></version>"
                + "<infobit name=\"bare.tpl\" acl=\"ie\"><attributes/></infobit>"
                + "<version name=\"t\" infobit=\"bare.tpl\" active=\"true\"><template>T</template></version>"
                + "<infobit name=\"bare.script\" acl=\"ie\"><attributes/></infobit>"
                + "<version name=\"s\" infobit=\"bare.script\" active=\"true\"><script template=\"bare.tpl\"/></version>"
                + "<infobit name=\"bare.sequence\" acl=\"ie\"><attributes/></infobit>"
                + "<version name=\"q\" infobit=\"bare.sequence\" active=\"true\"><sequence/></version></infobits>").getBytes());
        xml.close();
        Import.main(new String[] {"-i", file.getPath(), "-c", "empty.properties"});

        InfobitManager im = empty.getInfobitManager();
        PrimitiveContent b = (PrimitiveContent) im.getInfobit("bare.text").getActualVersion().getContent();
        // These assertions compare with Set, Map and List equality, so any empty collection
        // passes. What they rule out is null, or data carried over from version "a".
        assertEquals(Collections.EMPTY_SET, ((Keyworded) b).getKeywords());
        assertEquals(Collections.EMPTY_MAP, b.getAttributeMap());
        assertEquals("T", im.getString((PrimitiveContent) im.getInfobit("bare.tpl").getActualVersion().getContent()));
        assertEquals(Collections.EMPTY_MAP, ((Script) im.getInfobit("bare.script").getActualVersion().getContent()).getLinks());
        assertEquals(Collections.EMPTY_LIST, ((Sequence) im.getInfobit("bare.sequence").getActualVersion().getContent()).getElements());
        empty.flush();
    }
}
