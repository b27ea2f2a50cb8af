/*
 * Tests InfobitManager and AclManager directly on the pool "test", and uses the pool "reader" to
 * check which operations are refused. setUp reuses the acl "storage", creating and flushing it
 * only when it is missing. tearDown flushes after every test, so all tests share what earlier ones
 * stored. Each test writes through a manager, flushes, and then looks the data up again by name or
 * query to check what was stored.
 */
package com.cyteto.infobit.dao;

import static org.junit.Assert.*;

import com.cyteto.infobit.AclManager;
import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitIntegrityException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.TextContent;
import com.cyteto.infobit.data.Version;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The InfobitManager and AclManager jobs, through the pools of the test infobit-config.xml.
 */
public class StorageTest {

    private InfobitPool pool;
    private InfobitManager im;
    private AclManager am;
    private Acl acl;

    @Before
    public void setUp() throws Exception {
        pool = InfobitConfiguration.getInstance().getPool("test");
        im = pool.getInfobitManager();
        am = pool.getAclManager();
        // getAcl returns null for an unknown name, so the acl is created only on the first test
        // that runs in the JVM.
        acl = am.getAcl("storage");
        if (acl == null) {
            acl = am.createAcl("storage", "storage tests");
            pool.flush();
        }
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so each test ends with a flush.
        pool.flush();
    }

    @Test
    public void createLookUpAndRemoveInfobit() throws Exception {
        Infobit ib = im.createInfobit("life", acl);
        im.setActualVersion(ib, im.createText(ib, "v", "text", null));
        pool.flush();
        assertTrue(im.hasInfobit("life"));
        Infobit found = im.getInfobit("life");
        assertEquals("storage", found.getAcl().getName());
        // loadInfobit takes an infobit object and returns the stored copy, which is compared by
        // name here and for equality below.
        assertEquals("life", im.loadInfobit(ib).getName());
        // stored ones are equal by their ID, unsaved ones only to themselves
        assertEquals(found, im.loadInfobit(ib));
        assertFalse(new InfobitImpl().equals(new InfobitImpl()));
        im.removeInfobit("life");
        pool.flush();
        assertFalse(im.hasInfobit("life"));
        // An unknown name gives null rather than an exception.
        assertNull(im.getInfobit("unknown"));
    }

    @Test
    public void versionsOfEveryContentKind() throws Exception {
        Infobit text = im.createInfobit("kinds.text", acl);
        Version tv = im.createText(text, "v1", "Hello $name", new HashSet(Arrays.asList(new String[] {"greeting"})));
        im.setActualVersion(text, tv);
        Infobit bin = im.createInfobit("kinds.binary", acl);
        byte[] bytes = {0, 1, (byte) 0x80, (byte) 0xff};
        // This version comes from a byte array and is never made actual. It still counts as one of
        // the two versions checked below.
        im.createBinary(bin, "bytes", bytes, "application/octet-stream", null);
        // The same bytes given as a stream with another mime type. This version is the actual one,
        // so the mime type read back is image/png.
        Version bv = im.createBinary(bin, "stream", new ByteArrayInputStream(bytes), "image/png", null);
        im.setActualVersion(bin, bv);
        Infobit tpl = im.createInfobit("kinds.template", acl);
        im.setActualVersion(tpl, im.createTemplate(tpl, "t", "<b>$link</b>"));
        Infobit script = im.createInfobit("kinds.script", acl);
        Map links = new HashMap();
        links.put("link", text);
        im.setActualVersion(script, im.createScript(script, "s", tpl, links, null));
        Infobit seq = im.createInfobit("kinds.sequence", acl);
        im.setActualVersion(seq, im.createSequence(seq, "q", Arrays.asList(new Infobit[] {text, bin}), null));
        pool.flush();

        TextContent t = (TextContent) im.getInfobit("kinds.text").getActualVersion().getContent();
        assertEquals("Hello $name", im.getString(t));
        assertEquals(Collections.singleton("greeting"), ((Keyworded) t).getKeywords());
        BinaryContent b = (BinaryContent) im.getInfobit("kinds.binary").getActualVersion().getContent();
        assertEquals("image/png", b.getMimeType());
        assertEquals(4, im.getContentLength(b));
        assertTrue(Arrays.equals(bytes, im.getBytes(b)));
        // The content is readable as a stream; a 2-byte buffer read from 4 stored bytes is
        // expected to be filled.
        assertEquals(2, im.getContent(b).read(new byte[2]));
        assertEquals(2, im.getInfobit("kinds.binary").getVersions().size());
        Script s = (Script) im.getInfobit("kinds.script").getActualVersion().getContent();
        assertEquals("kinds.template", s.getTemplate().getName());
        assertEquals("kinds.text", ((Infobit) s.getLinks().get("link")).getName());
        Sequence q = (Sequence) im.getInfobit("kinds.sequence").getActualVersion().getContent();
        // Index 1 is the binary because the sequence was created as text, then binary.
        assertEquals("kinds.binary", ((Infobit) q.getElements().get(1)).getName());
    }

    @Test
    public void attributesKeywordsAndQueries() throws Exception {
        Infobit a = im.createInfobit("query.a", acl);
        Infobit b = im.createInfobit("query.b", acl);
        // Infobit a gets its type by setAttribute, and b gets type and title together by
        // setAttributes; the queries must find both.
        im.setAttribute(a, "type", "slide");
        Map attrs = new HashMap();
        attrs.put("type", "slide");
        attrs.put("title", "B");
        im.setAttributes(b, attrs);
        // The text version is not made actual, so the lookup below reaches it through
        // getVersions().
        Version v = im.createText(a, "v", "text", null);
        im.setAttribute(v.getContent(), "lang", "de");
        im.setKeywords((Keyworded) v.getContent(), new HashSet(Arrays.asList(new String[] {"k1", "k2"})));
        pool.flush();

        // The attribute map is indexed by key in the query. Ordering by name makes the list of
        // names exactly a then b.
        String where = "infobit.attributes['type']='slide' order by infobit.name";
        assertEquals(2, im.queryInfobits(where).size());
        assertEquals(Arrays.asList(new String[] {"query.a", "query.b"}), im.queryInfobitNames(where));
        assertEquals(2, im.queryInfobitId(where).size());
        // countInfobits is given the same condition without "order by".
        assertEquals(2, im.countInfobits("infobit.attributes['type']='slide'"));
        // doQuery takes a complete query over InfobitImpl, not just a where clause. Only b has
        // title 'B'.
        assertEquals(1, im.doQuery("from infobit in class com.cyteto.infobit.dao.InfobitImpl where infobit.attributes['title']='B'").size());
        Version stored = (Version) im.getInfobit("query.a").getVersions().get(0);
        assertEquals("de", stored.getContent().getAttributeMap().get("lang"));
        assertEquals(2, ((Keyworded) stored.getContent()).getKeywords().size());
    }

    @Test
    public void addAndRemoveSequenceElements() throws Exception {
        Infobit seq = im.createInfobit("elements.seq", acl);
        Infobit x = im.createInfobit("elements.x", acl);
        Infobit y = im.createInfobit("elements.y", acl);
        im.setActualVersion(seq, im.createSequence(seq, "q", Arrays.asList(new Infobit[] {x}), null));
        pool.flush();
        Sequence stored = (Sequence) im.getInfobit("elements.seq").getActualVersion().getContent();
        // addElement does not change the stored sequence in place. It returns a new version whose
        // sequence has y inserted at index 0.
        Version added = im.addElement(stored, y, 0);
        assertEquals(Arrays.asList(new Infobit[] {y, x}), ((Sequence) added.getContent()).getElements());
        Version removed = im.removeElement((Sequence) added.getContent(), y);
        assertEquals(Arrays.asList(new Infobit[] {x}), ((Sequence) removed.getContent()).getElements());
        // Removing an element that is absent gives null and creates no version.
        assertNull(im.removeElement((Sequence) removed.getContent(), y));
        pool.flush();
        // Three versions: the original "q", the one that added y, and the one that removed it
        // again. The null result added nothing.
        assertEquals(3, im.getInfobit("elements.seq").getVersions().size());
    }

    @Test
    public void aclManagement() throws Exception {
        Acl made = am.createAcl("acl.made", "first");
        pool.flush();
        am.setDescription(am.getAcl("acl.made"), "second");
        pool.flush();
        assertEquals("second", am.getAcl("acl.made").getDescription());
        // At least "storage" and "acl.made" exist; other tests may have added more.
        assertTrue(am.listAcl().size() >= 2);
        am.removeAcl(am.getAcl("acl.made"));
        pool.flush();
        assertNull(am.getAcl("acl.made"));
    }

    @Test
    public void removingAnAclInUseFails() throws Exception {
        Acl used = am.createAcl("acl.used", null);
        im.createInfobit("acl.user", used);
        pool.flush();
        try {
            // The infobit acl.user still refers to this acl, so removing it raises an integrity
            // error instead of deleting it.
            am.removeAcl(am.getAcl("acl.used"));
            fail("acl in use was removed");
        } catch (InfobitIntegrityException expected) {
        }
    }

    @Test
    public void onlyTheSuperuserManagesAcls() throws Exception {
        // The reader pool may look up acls made through the test pool, but creating one must raise
        // a security exception.
        AclManager readerAcls = InfobitConfiguration.getInstance().getPool("reader").getAclManager();
        assertNotNull(readerAcls.getAcl("storage"));
        try {
            readerAcls.createAcl("acl.refused", null);
            fail("non-superuser created an acl");
        } catch (InfobitSecurityException expected) {
        }
    }

    @Test
    public void bitmapRefusesWhatItLacks() throws Exception {
        Infobit ib = im.createInfobit("rights", acl);
        im.setActualVersion(ib, im.createText(ib, "v", "secret", null));
        pool.flush();
        InfobitPool readerPool = InfobitConfiguration.getInstance().getPool("reader");
        InfobitManager reader = readerPool.getInfobitManager();
        Infobit seen = reader.getInfobit("rights");
        // The reader may read the content of an infobit under the "storage" acl.
        assertEquals("secret", reader.getString((TextContent) seen.getActualVersion().getContent()));
        try {
            // The fail texts tie create to bit 1, write to bit 8 and remove to bit 2. The reader
            // pool's rights on this acl must refuse all three while still allowing reads.
            reader.createInfobit("rights.new", seen.getAcl());
            fail("create allowed without bit 1");
        } catch (InfobitSecurityException expected) {
        }
        try {
            reader.createText(seen, "v2", "x", null);
            fail("write allowed without bit 8");
        } catch (InfobitSecurityException expected) {
        }
        try {
            reader.removeInfobit("rights");
            fail("remove allowed without bit 2");
        } catch (InfobitSecurityException expected) {
        }
        // The reader pool is flushed separately, because the tearDown flush only covers the pool
        // "test".
        readerPool.flush();
    }
}
