/*
 * Command-line tool that turns stored sequence infobits of seven types into script versions, one
 * pass per type in a fixed order: ivk_doc, presentation, slide, documentation, documentation_page,
 * paper, paper_page. main resolves the pool and ACL from the options and keeps them in static
 * fields that the helpers read, so nothing else may run before main sets them. In each pass, an
 * infobit whose actual version holds a Sequence is split by getSequenceElements into a leading
 * caption title, children of a given type and the remaining elements. createNewSequence stores
 * each needed list as a new helper infobit under a fresh key from getNewKey. sequence2Script then
 * builds a script version from a role map of these parts plus the old keywords and makes it the
 * actual version. Failures are logged and that infobit is skipped, while helper infobits already
 * stored stay in the pool.
 */
package com.cyteto.infobit.app;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Version;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Convert {
    private static Log _log = LogFactory.getLog(Convert.class);

    /**
     * Private constructor: the class is used only through its static main and helpers.
     */
    private Convert() {
    }
    
    /**
     * ACL given to each infobit createInfobit makes; assigned once in main before any pass runs.
     */
    private static Acl _acl;
    /**
     * Pool resolved in main; every helper dereferences it, so they may only be called after main
     * has set it.
     */
    private static InfobitPool pool;

    /**
     * Returns without converting anything when parsing fails, help is requested, or the pool or
     * ACL cannot be resolved. Each later pass queries by type again, so helper infobits from
     * earlier passes, typed "sequence", never enter a later pass.
     */
    public static void main(String[] args) {
        
        // let's find the options
        Options options = new Options();

        OptionHolder optionHolder = new OptionHolder();
        options.addOption(optionHolder.POOL);
        options.addOption(optionHolder.HELP);
        options.addOption(optionHolder.ACL);
        String logLevel = "";
        
        // Stays null only when parsing throws, and that branch returns, so cmd is set for all code
        // below.
        CommandLine cmd = null;

        try {
            PosixParser parser = new PosixParser();
            cmd = parser.parse(options, args);
            if (_log.isDebugEnabled())
                _log.debug(" parsed command line: " + cmd);
             
        } catch (ParseException ex) {
            // A parse failure prints the reason followed by the usage text, then ends the run.
            System.err.println(MessageTranslator.getString("parse_failed") + ex.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("convert", options);
            return;
        }

        // have we found the -help ?
        if (cmd.hasOption(optionHolder.HELP.getOpt())) {
            // Help takes precedence: with it present, no pool or ACL is looked up even if those
            // options are given.
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("convert", options);
            return;
        }

        // wir haben den Pool
        pool = InfobitConfiguration.getInstance().getPool(cmd.getOptionValue(optionHolder.POOL.getOpt()));
        // A missing pool option reaches getPool as null, since commons-cli returns null for an
        // absent option; the result alone decides whether the run stops here.
        if (pool == null) {
            _log.error("did not found requested infobit pool " + cmd.getOptionValue(optionHolder.POOL.getOpt()));
            return;
        }
        
        // wir haben den ACL
        try {
            // Any exception from the ACL lookup is only logged; _acl then keeps its initial null
            // and the check below ends the run.
            _acl = pool.getAclManager().getAcl(cmd.getOptionValue(optionHolder.ACL.getOpt()));
        } catch (Exception ex) {
            _log.error("error while create requested acl " + cmd.getOptionValue(optionHolder.ACL.getOpt()));
        }
        if (_acl == null) {
            _log.error("did not found requested acl " + cmd.getOptionValue(optionHolder.ACL.getOpt()));
            return;
        }
        
        _log.debug("ACL: '" + _acl + "'");
        InputStream source = null;
        
        // and so let's start
        // first all ivk_doc
        Collection old_iks = getAllInfobits("ivk_doc");
        // size and i feed only the progress log, which prints a 1-based position such as 3/40.
        int size = old_iks.size();
        int i = 1;
        _log.debug("------------ the ivk_docs");
        for (Iterator iter = old_iks.iterator(); iter.hasNext();) {
            Infobit oldSequence = (Infobit) iter.next();
            _log.debug(""+i+"/"+size +" infobit: " + oldSequence.getName());
            
            // Infobits whose actual content is not a Sequence are only counted and left unchanged.
            if(isSequence(oldSequence)) {
                _log.debug("   infobit: " + oldSequence.getName() + " is a sequence...");
                // if it is a sequence, get all elements
                Map valuesFromOldSequence = getSequenceElements(oldSequence,"ivk_doc");
                List ive = (List) valuesFromOldSequence.get("elements");
                // Both helper sequences are created even for empty lists, so each converted
                // ivk_doc gets a content and a subchapters infobit.
                Infobit contentSequence = createNewSequence(ive,"content");
                List iks = (List) valuesFromOldSequence.get("subscripts");
                Infobit childrenSequence = createNewSequence(iks,"subchapters");
                // The title is null when the first element is not a caption; it is put into the
                // map as is.
                Infobit titleFromOldSequence = (Infobit) valuesFromOldSequence.get("title");
                try {
                    // Each infobit is read again by name so the map and createScript get instances
                    // loaded after the flushes in createNewSequence. If this lookup throws, or a
                    // helper sequence could not be made (null), the infobit is left unconverted.
                    oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
                    contentSequence = pool.getInfobitManager().getInfobit(contentSequence.getName());
                    childrenSequence = pool.getInfobitManager().getInfobit(childrenSequence.getName());
                } catch (Exception ex) {
                    // The counter is advanced here as well, because continue skips the increment
                    // at the bottom of the loop.
                    _log.error("while getting infobit");
                    i++;
                    continue;
                }
                // Keys are the role names handed to createScript; each value is an Infobit,
                // possibly null for the title.
                HashMap map = new HashMap();
                map.put("title", titleFromOldSequence);
                map.put("content", contentSequence);
                map.put("subchapters", childrenSequence);
                // sequence2Script catches its own exceptions, so one failed conversion does not
                // stop the pass.
                sequence2Script(oldSequence,map);
            }
            i++;
        }
        
        _log.debug("------------ now the presentations");
        old_iks = getAllInfobits("presentation");
        size = old_iks.size();
        i = 1;
        for (Iterator iter = old_iks.iterator(); iter.hasNext();) {
            Infobit oldSequence = (Infobit) iter.next();
            _log.debug(""+i+"/"+size +" infobit: " + oldSequence.getName());
            
            if(isSequence(oldSequence)) {
                _log.debug("   infobit: " + oldSequence.getName() + " is a sequence...");
                // if it is a sequence, get all elements
                Map valuesFromOldSequence = getSequenceElements(oldSequence,"slide");
                List iks = (List) valuesFromOldSequence.get("subscripts");
                Infobit childrenSequence = createNewSequence(iks,"slides");
                Infobit titleFromOldSequence = (Infobit) valuesFromOldSequence.get("title");
                try {
                    oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
                    childrenSequence = pool.getInfobitManager().getInfobit(childrenSequence.getName());
                } catch (Exception ex) {
                    _log.error("while getting infobit");
                    i++;
                    continue;
                }
                HashMap map = new HashMap();
                map.put("title", titleFromOldSequence);
                map.put("slides", childrenSequence);
                sequence2Script(oldSequence,map);
            }
            i++;
        }
        
        _log.debug("------------ now the slides");
        old_iks = getAllInfobits("slide");
        size = old_iks.size();
        i = 1;
        for (Iterator iter = old_iks.iterator(); iter.hasNext();) {
            Infobit oldSequence = (Infobit) iter.next();
            _log.debug(""+i+"/"+size +" infobit: " + oldSequence.getName());
            
            if(isSequence(oldSequence)) {
                _log.debug("   infobit: " + oldSequence.getName() + " is a sequence...");
                // if it is a sequence, get all elements
                Map valuesFromOldSequence = getSequenceElements(oldSequence,"slide");
                List ive = (List) valuesFromOldSequence.get("elements");
                Infobit contentSequence = createNewSequence(ive,"content");
                Infobit titleFromOldSequence = (Infobit) valuesFromOldSequence.get("title");
                try {
                    oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
                    contentSequence = pool.getInfobitManager().getInfobit(contentSequence.getName());
                } catch (Exception ex) {
                    _log.error("while getting infobit");
                    i++;
                    continue;
                }
                HashMap map = new HashMap();
                map.put("title", titleFromOldSequence);
                map.put("content", contentSequence);
                sequence2Script(oldSequence,map);
            }
            i++;
        }

        _log.debug("------------ now the documentations");
        old_iks = getAllInfobits("documentation");
        size = old_iks.size();
        i = 1;
        for (Iterator iter = old_iks.iterator(); iter.hasNext();) {
            Infobit oldSequence = (Infobit) iter.next();
            _log.debug(""+i+"/"+size +" infobit: " + oldSequence.getName());
            
            if(isSequence(oldSequence)) {
                _log.debug("   infobit: " + oldSequence.getName() + " is a sequence...");
                // if it is a sequence, get all elements
                Map valuesFromOldSequence = getSequenceElements(oldSequence,"documentation_page");
                List iks = (List) valuesFromOldSequence.get("subscripts");
                Infobit childrenSequence = createNewSequence(iks,"pages");
                Infobit titleFromOldSequence = (Infobit) valuesFromOldSequence.get("title");
                try {
                    oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
                    childrenSequence = pool.getInfobitManager().getInfobit(childrenSequence.getName());
                } catch (Exception ex) {
                    _log.error("while getting infobit");
                    i++;
                    continue;
                }
                HashMap map = new HashMap();
                map.put("title", titleFromOldSequence);
                map.put("pages", childrenSequence);
                sequence2Script(oldSequence,map);
            }
            i++;
        }
        
        _log.debug("------------ now the documentation_pages");
        old_iks = getAllInfobits("documentation_page");
        size = old_iks.size();
        i = 1;
        for (Iterator iter = old_iks.iterator(); iter.hasNext();) {
            Infobit oldSequence = (Infobit) iter.next();
            _log.debug(""+i+"/"+size +" infobit: " + oldSequence.getName());
            
            if(isSequence(oldSequence)) {
                _log.debug("   infobit: " + oldSequence.getName() + " is a sequence...");
                // if it is a sequence, get all elements
                Map valuesFromOldSequence = getSequenceElements(oldSequence,"documentation_page");
                List ive = (List) valuesFromOldSequence.get("elements");
                Infobit contentSequence = createNewSequence(ive,"content");
                Infobit titleFromOldSequence = (Infobit) valuesFromOldSequence.get("title");
                try {
                    oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
                    contentSequence = pool.getInfobitManager().getInfobit(contentSequence.getName());
                } catch (Exception ex) {
                    _log.error("while getting infobit");
                    i++;
                    continue;
                }
                HashMap map = new HashMap();
                map.put("title", titleFromOldSequence);
                map.put("content", contentSequence);
                sequence2Script(oldSequence,map);
            }
            i++;
        }

        _log.debug("------------ now the papers");
        old_iks = getAllInfobits("paper");
        size = old_iks.size();
        i = 1;
        for (Iterator iter = old_iks.iterator(); iter.hasNext();) {
            Infobit oldSequence = (Infobit) iter.next();
            _log.debug(""+i+"/"+size +" infobit: " + oldSequence.getName());
            
            if(isSequence(oldSequence)) {
                _log.debug("   infobit: " + oldSequence.getName() + " is a sequence...");
                // if it is a sequence, get all elements
                Map valuesFromOldSequence = getSequenceElements(oldSequence,"paper_page");
                List elements = (List) valuesFromOldSequence.get("elements");
                Infobit contentSequence = createNewSequence(elements,"content");
                List iks = (List) valuesFromOldSequence.get("subscripts");
                Infobit childrenSequence = createNewSequence(iks,"pages");
                Infobit titleFromOldSequence = (Infobit) valuesFromOldSequence.get("title");
                try {
                    oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
                    childrenSequence = pool.getInfobitManager().getInfobit(childrenSequence.getName());
                    contentSequence = pool.getInfobitManager().getInfobit(contentSequence.getName());
                } catch (Exception ex) {
                    _log.error("while getting infobit");
                    i++;
                    continue;
                }
                HashMap map = new HashMap();
                map.put("title", titleFromOldSequence);
                map.put("pages", childrenSequence);
                map.put("content", contentSequence);
                sequence2Script(oldSequence,map);
            }
            i++;
        }
        
        _log.debug("------------ now the paper_pages");
        old_iks = getAllInfobits("paper_page");
        size = old_iks.size();
        i = 1;
        for (Iterator iter = old_iks.iterator(); iter.hasNext();) {
            Infobit oldSequence = (Infobit) iter.next();
            _log.debug(""+i+"/"+size +" infobit: " + oldSequence.getName());
            
            if(isSequence(oldSequence)) {
                _log.debug("   infobit: " + oldSequence.getName() + " is a sequence...");
                // if it is a sequence, get all elements
                Map valuesFromOldSequence = getSequenceElements(oldSequence,"paper_page");
                List elements = (List) valuesFromOldSequence.get("elements");
                Infobit contentSequence = createNewSequence(elements,"content");
                List iks = (List) valuesFromOldSequence.get("subscripts");
                Infobit childrenSequence = createNewSequence(iks,"pages");
                Infobit titleFromOldSequence = (Infobit) valuesFromOldSequence.get("title");
                try {
                    oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
                    childrenSequence = pool.getInfobitManager().getInfobit(childrenSequence.getName());
                    contentSequence = pool.getInfobitManager().getInfobit(contentSequence.getName());
                } catch (Exception ex) {
                    _log.error("while getting infobit");
                    i++;
                    continue;
                }
                HashMap map = new HashMap();
                map.put("title", titleFromOldSequence);
                map.put("pages", childrenSequence);
                map.put("content", contentSequence);
                sequence2Script(oldSequence,map);
            }
            i++;
        }
    }
    
    /**
     * Builds the query by placing the type between single quotes; all callers pass fixed literals.
     * A failed query yields an empty list, so that pass converts nothing.
     */
    private static Collection getAllInfobits(String type) {
        String query = "infobit.attributes['type']='"+type+"'";
        InfobitManager manager = pool.getInfobitManager();
        if (_log.isDebugEnabled())
            _log.debug("query: " + query);

        Collection infobits = null;
        try {
            infobits = manager.queryInfobits(query);
        } catch (Exception ex) {
            _log.error("exception while querying infobits", ex);
            infobits = Collections.EMPTY_LIST;
        }

        return infobits;
    }
    /**
     * Looks the infobit up again by name so the stored actual version is judged, not the passed
     * instance. True only when the lookup finds it, it has an actual version and that content is a
     * Sequence; any exception gives false.
     */
    private static boolean isSequence(Infobit infobit) {
        try {
            infobit = pool.getInfobitManager().getInfobit(infobit.getName());
            if(infobit == null 
                    || infobit.getActualVersion() == null    
                    || !(infobit.getActualVersion().getContent() instanceof Sequence)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            _log.error("error while proof the content ", ex);
        }
        return false;
    }
    /**
     * Returns a map with keys title, elements and subscripts. Both lists are always present,
     * possibly empty, and the title may be null. After an exception the lists keep whatever
     * elements were sorted before it.
     */
    private static Map getSequenceElements(Infobit oldSequence, String type) {
        List ive = new ArrayList();
        Infobit titleFromOldSequence = null;
        List iks = new ArrayList();
        Map args = new HashMap();
        try {
            oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
            if(oldSequence != null && oldSequence.getActualVersion() != null && oldSequence.getActualVersion().getContent() instanceof Sequence) {
                Content content = oldSequence.getActualVersion().getContent();
                List old_ive = ((Sequence)content).getElements();
                // Position of the current element; only position 0 can supply the title.
                int i = 0;
                // Example with type slide and elements caption, text, slide, caption: the first
                // caption becomes the title, the slide goes to subscripts, and text plus the
                // second caption go to elements.
                for (Iterator iter = old_ive.iterator(); iter.hasNext();) {
                    Infobit element = (Infobit) iter.next();
                    // An element with no attribute map or no type attribute falls through to
                    // elements.
                    Map atts = element.getAttributeMap();
                    
                    // only a caption in first position becomes the title
                    if(atts != null && atts.get("type") != null && atts.get("type").equals("caption") && i == 0) {
                        titleFromOldSequence = element;
                    } else if(atts != null && atts.get("type") != null && atts.get("type").equals(type)) {
                        iks.add(element);
                    } else {
                        ive.add(element);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            _log.error("error while geting elements from sequence", ex);
        }
        args.put("title",titleFromOldSequence);
        args.put("elements",ive);
        args.put("subscripts", iks);
        return args;
    }    
    /**
     * Re-reads the infobit and copies the keywords of its Sequence content into a new HashSet. The
     * cast to Keyworded throws a ClassCastException for content that does not implement it, which
     * the catch absorbs. Falls back to the shared empty set when the infobit, version or Sequence
     * content is missing or any step fails.
     */
    private static Set getKeywordsFromSequence(Infobit oldSequence) {
        Set keywords = Collections.EMPTY_SET;
        try {
            oldSequence = pool.getInfobitManager().getInfobit(oldSequence.getName());
            if(oldSequence != null && oldSequence.getActualVersion() != null && oldSequence.getActualVersion().getContent() instanceof Sequence) {
                Content content = oldSequence.getActualVersion().getContent();
                keywords = new HashSet(((Keyworded)content).getKeywords());
            }
        } catch (Exception ex) {
            _log.error("error while creating a new version for sequence", ex);
        }
        return keywords;
    }
    /**
     * Returns a ten-digit, zero-padded key that hasInfobit reports as free, found by a
     * coarse-to-fine walk: up by 10000 while taken, down by 1000 while free, up by 100, down by
     * 10, then up by 1 until free. The result is the first free key the walk reaches, which need
     * not be the lowest free key.
     */
    private static String getNewKey() throws InfobitException, InfobitSecurityException {
        int i = 1;
        String key="0000000001";
        InfobitManager manager = pool.getInfobitManager();
        // search back and forth with shrinking steps for the first free ten-digit key
        while(manager.hasInfobit(key)) {
            i += 10000; 
            // Padding: i = 10001 gives 000000000000 followed by 10001, whose last ten characters
            // are 0000010001.
            key="000000000000" + i;
            key = key.substring(key.length()-10);
        }
        // Each i is 1 more than a multiple of the current step, so the downward walks stop at 1 at
        // the lowest and i never drops below 1.
        while(!manager.hasInfobit(key) && i > 1) {
            i -= 1000; 
            key="000000000000" + i;
            key = key.substring(key.length()-10);
        }
        while(manager.hasInfobit(key)) {
            i += 100; 
            key="000000000000" + i;
            key = key.substring(key.length()-10);
        }
        while(!manager.hasInfobit(key) && i > 1) {
            i -= 10; 
            key="000000000000" + i;
            key = key.substring(key.length()-10);
        }
        // Only this last loop ensures the returned key is free; the loops before it just narrow
        // the range.
        while(manager.hasInfobit(key)) {
            i += 1; 
            key="000000000000" + i;
            key = key.substring(key.length()-10);
        }
        return key;
    }
    
    /**
     * Builds a script version of oldSequence from the role map and the old keywords, makes it the
     * actual version and flushes. A null version leaves the actual version unchanged, but the
     * flush still runs; exceptions are logged and swallowed.
     */
    private static void sequence2Script(Infobit oldSequence, HashMap map) {
        try {
            // Keywords must be read first, because they come from the Sequence content of the
            // actual version that setActualVersion replaces below.
            Set keywords = getKeywordsFromSequence(oldSequence);
            _log.debug("creating new seq-version from script-ib : " + oldSequence.getName());
            Version version = pool.getInfobitManager().createScript(oldSequence,"convert",null, map, keywords);
            if(version != null)
                pool.getInfobitManager().setActualVersion(oldSequence,version);
            pool.flush();
        } catch (Exception ex) {
            _log.error("", ex);
        }
    }
    /**
     * Builds a helper infobit whose actual version is a sequence of the given elements. Its type
     * attribute is "sequence", so the per-type queries in main never return it. The role name
     * ("content", "pages" and so on) is kept in the description attribute. Returns null if
     * createInfobit or its sequence version fails.
     */
    private static Infobit createNewSequence(List ive, String type) {
        // Stays null when createInfobit fails; the getName call below then throws, and the catch
        // turns that into the null return.
        Infobit newSequence = null;
        Map attrs = new HashMap();
        attrs.put("type","sequence");
        attrs.put("description",type);

        try {
            // createInfobit also adds a date attribute to attrs before storing them.
            newSequence = createInfobit(attrs);
            _log.debug("creating new sequence content for infobit: " + newSequence.getName());
            // The helper gets the element infobits in their original order and no keywords.
            Version version = pool.getInfobitManager().createSequence(newSequence,"convert",ive, Collections.EMPTY_SET);
            if(version != null)
                pool.getInfobitManager().setActualVersion(newSequence,version);
            // The flush runs whether or not a version was set.
            pool.flush();
        } catch (Exception ex) {
            _log.error("", ex);
            return null;
        }
        return newSequence;
    }
    /**
     * Stores a new infobit under a fresh key with the static ACL, sets the attributes and returns
     * it read back by id. It first adds a date attribute, the current time in milliseconds as a
     * decimal string, to the caller's map. On an InfobitException or InfobitSecurityException the
     * trace is printed and ib is returned as last assigned: null if getNewKey or creation failed;
     * other exceptions reach the caller.
     */
    private static Infobit createInfobit(Map attributes) {
        Infobit ib = null;
        attributes.put("date", ""+new Date().getTime());
        
        try {
            String id = getNewKey();
            ib = pool.getInfobitManager().createInfobit(id,_acl);
            pool.getInfobitManager().setAttributes(ib, attributes);
            
            // The created instance is replaced by a fresh lookup by id after the attributes are
            // set.
            ib = pool.getInfobitManager().getInfobit(id);

            pool.flush();

        } catch (InfobitException ex) {
            ex.printStackTrace();
        } catch (InfobitSecurityException ex) {
            ex.printStackTrace();
        }

        return ib;
    }
}
