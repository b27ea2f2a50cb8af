/*
 * Finds every picture, animation, video and table bundle in one pool and, for each whose current
 * Script version has no "title" link, moves the title attribute into the description, creates a
 * new text infobit holding the old title, and links it as "title" in a new script version. main
 * sets the static pool and ACL first, because every helper reads them. loopAll then drives the
 * per-bundle sequence: hasNoTitle, createInfobit, saveAttributes, createTextVersion,
 * createNewVersion. Most helpers reload the bundle by name before use and flush the pool after
 * writing, so each step sees the previous step's changes.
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
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse durchsucht die Bild-, Animations-, Video- und Tabellenbuendel
 * eines Pools nach Scripts ohne Link "title". Fuer diese wird der Titel in die
 * Beschreibung verschoben, ein neues Text-Infobit mit dem Titel erstellt und
 * als "title" in einer neuen Script-Version verlinkt.
 */
public class Title {

    private static Log _log = LogFactory.getLog(Title.class);

    /**
     * ACL given to every new title infobit created by createInfobit; it is set once in main before
     * any bundle is processed.
     */
    private static Acl _acl;

    /**
     * Pool selected by the -pool option; all helpers read it, so it must be set before
     * getAllInfobits is first called.
     */
    private static InfobitPool pool;

    private Title() {
    }

    /**
     *
     * @param args
     *            the command line arguments
     */
    public static void main(String args[]) {
        Options options = new Options();
        OptionHolder optionHolder = new OptionHolder();

        options.addOption(optionHolder.POOL);
        options.addOption(optionHolder.HELP);
        options.addOption(optionHolder.ACL);

        String templateName = "";

        CommandLine line = null;

        try {
            PosixParser parser = new PosixParser();
            line = parser.parse(options, args);

            if (_log.isDebugEnabled()) {
                _log.debug(" parsed command line: " + line);
            }

        } catch (ParseException ex) {
            System.err.println(MessageTranslator.getString("parse_failed") + ex.getMessage());

            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("title", options);

            return;
        }

        if (line.hasOption(optionHolder.HELP.getOpt())) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("title", options);

            return;
        }

        // An unknown pool name yields null here, and the run stops before anything is queried.
        pool = InfobitConfiguration.getInstance().getPool(line.getOptionValue(optionHolder.POOL.getOpt()));

        if (pool == null) {
            _log.error("did not found requested infobit pool " + line.getOptionValue(optionHolder.POOL.getOpt()));

            return;
        }

        // A failing ACL lookup is only logged; the null check below then ends the run.
        try {
            _acl = pool.getAclManager().getAcl(line.getOptionValue(optionHolder.ACL.getOpt()));
        } catch (Exception ex) {
            _log.error("error while create requested acl " + line.getOptionValue(optionHolder.ACL.getOpt()));
        }

        if (_acl == null) {
            _log.error("did not found requested acl " + line.getOptionValue(optionHolder.ACL.getOpt()));

            return;
        }

        _log.debug("ACL: '" + _acl + "'");

        // The four bundle types are handled one after another, each with its own query, so a
        // failed query for one type does not stop the others.
        Collection infobits = getAllInfobits("picturebundle");

        loopAll(infobits);
        
        infobits = getAllInfobits("animationbundle"); 
        
        loopAll(infobits);
        
        infobits = getAllInfobits("videobundle");
        
        loopAll(infobits);
        
        infobits = getAllInfobits("tablebundle");
        
        loopAll(infobits);
    }

	/**
	 * Builds an attribute query on the "type" attribute; any query failure is logged and turned
	 * into an empty list, so loopAll simply does nothing for that type.
	 */
	private static Collection getAllInfobits(final String type) {
		Collection infobits ;
		String query = "infobit.attributes['type']='" + type + "'";

        InfobitManager manager = pool.getInfobitManager();

        if (_log.isDebugEnabled()) {
            _log.debug("query: " + query);
        }

        try {
            infobits = manager.queryInfobits(query);
        } catch (Exception ex) {
            _log.error("exception while querying infobits", ex);

            infobits = Collections.EMPTY_LIST;
        }
		return infobits;
	}

	/**
	 * Searches for a ten-digit, zero-padded key the manager does not yet have, using alternating
	 * coarse-to-fine steps: up by 10000 while taken, down by 1000 while free, up by 100, down by
	 * 10, then up by 1. The last loop only exits on a free key, so the result is always unused at
	 * the time of the check. Example with keys 1..25000 taken: 10001, 20001 and 30001 are probed,
	 * then 29001 down to 24001 (taken), 24101 up to 25001 (free), 24991 (taken), and finally
	 * 24992..25001, returning "0000025001".
	 */
	private static String getNewKey() throws InfobitException,
			InfobitSecurityException {
		int counter = 1;
		String key = "0000000001";

		InfobitManager manager = pool.getInfobitManager();

		while (manager.hasInfobit(key)) {
		    counter = counter + 10000;
		    key = "000000000000" + counter;
		    // Keeps the last ten characters, which pads the counter with leading zeros to a fixed
		    // width, e.g. 10001 becomes "0000010001".
		    key = key.substring(key.length() - 10);
		}

		while (! manager.hasInfobit(key) && counter > 1) {
		    counter = counter - 1000;
		    key = "000000000000" + counter;
		    key = key.substring(key.length() - 10);
		}

		while (manager.hasInfobit(key)) {
		    counter = counter + 100;
		    key = "000000000000" + counter;
		    key = key.substring(key.length() - 10);
		}

		while (! manager.hasInfobit(key) && counter > 1) {
		    counter = counter - 10;
		    key = "000000000000" + counter;
		    key = key.substring(key.length() - 10);
		}

		while (manager.hasInfobit(key)) {
		    counter = counter + 1;
		    key = "000000000000" + counter;
		    key = key.substring(key.length() - 10);
		}

		return key;
	}
    
    /**
     * Returns a mutable copy of the keywords of the bundle's current Script version, so the new
     * script version keeps them; any other content or an error gives the shared empty set.
     */
    private static Set getKeywordsFromScript(Infobit bundle){
    	Set keywordsScript = Collections.EMPTY_SET;
		try {
			bundle = pool.getInfobitManager().getInfobit(bundle.getName()); 
			if(bundle!=null &&
					bundle.getActualVersion()!=null && 
					bundle.getActualVersion().getContent() instanceof Script){
				Content content = bundle.getActualVersion().getContent();		
				keywordsScript = new HashSet(((Keyworded)content).getKeywords());
			}
		} catch (Exception e) {
			_log.error( "error while creating a new version for sequence", e);
		}
		return keywordsScript;
    }
    
    /**
     * Writes the attributes, flushes, and returns the reloaded bundle; on failure the stack trace
     * is printed and the bundle passed in is returned unchanged.
     */
    private static Infobit saveAttributes(Infobit bundle, Map bundleAttributes) {
        try {
        	pool.getInfobitManager().setAttributes(bundle, bundleAttributes);        
        	pool.flush();
        	bundle = pool.getInfobitManager().getInfobit(bundle.getName());	
        } catch (InfobitException e) {
			e.printStackTrace();
		} catch (InfobitSecurityException e) {
			e.printStackTrace();
		}
        return bundle;
    }
    
    /**
     * Adds a text version holding the given string and makes it the current version; errors are
     * logged and the bundle passed in is returned.
     */
    private static Infobit createTextVersion(Infobit bundle, String content){
    	try {
			Version version = pool.getInfobitManager().createText(bundle, "", content, Collections.EMPTY_SET);
		
			pool.getInfobitManager().setActualVersion(bundle, version);
	
			bundle = pool.getInfobitManager().getInfobit(bundle.getName());	
	    } catch (Exception ex) {
			_log.error("error while create text content ", ex);
		}
		return bundle;
    }
    
    /**
     * True only when the current version is a Script whose links lack a "title" entry. A missing
     * bundle, a non-script version or any error yields false, so such bundles are skipped.
     */
    private static boolean hasNoTitle(Infobit bundle){
    	try {
			bundle = pool.getInfobitManager().getInfobit(bundle.getName()); 
			if(bundle==null || 
					bundle.getActualVersion()==null ||
					!(bundle.getActualVersion().getContent() instanceof Script)){
				return false;
			}
			Script script = (Script) bundle.getActualVersion().getContent();
			Map links = script.getLinks();
			Infobit thumb = (Infobit) links.get("title");
			if(thumb != null){
				return false;
			}else{
				return true;
			}
		} catch (Exception ex) {
			_log.error("error while proof the content ", ex);
			return false;
		}
    }
    
    private static void createNewVersion(Infobit bundle, Infobit title){
		try {
			// Both infobits are reloaded so the link and the new version refer to the state
			// written by the earlier, flushed steps.
			bundle = pool.getInfobitManager().getInfobit(bundle.getName());
			title = pool.getInfobitManager().getInfobit(title.getName());
			Set keywordsScript = getKeywordsFromScript(bundle);
			Map links = new HashMap();
			if(bundle != null && 
					bundle.getActualVersion()!=null &&
					bundle.getActualVersion().getContent() instanceof Script){
				Script script = (Script)bundle.getActualVersion().getContent();
				// The existing links are copied so that all of them survive in the new version;
				// only the "title" entry is added or replaced.
				links = new HashMap(script.getLinks());
			}
			links.put("title", title);
			
			_log.debug("creating new script-version from script-ib : " + bundle.getName());
			Version version = pool.getInfobitManager().createScript(
					    bundle,
					    "converttitle", /* script name */
					    null, /* parameters */
					    links,
					    keywordsScript);
			
			// The current version is switched only when a version was actually created.
			if (version != null) {
			    pool.getInfobitManager().setActualVersion(bundle, version);
			}
			pool.flush();
		} catch (Exception e) {
			_log.error("", e);
		}   	
    }
    
    private static Infobit createInfobit(Map attributes) { 
    	Infobit ib = null;
    	// The creation time in milliseconds is written into the caller's map, so the attributes
    	// passed in are changed as well.
    	attributes.put("date", "" + new Date().getTime());
        try {         
        	String id = getNewKey();
   			ib = pool.getInfobitManager().createInfobit(id, _acl);   			
   			pool.getInfobitManager().setAttributes(ib, attributes);
   			ib = pool.getInfobitManager().getInfobit(id);
   			pool.flush();
        } catch (InfobitException e) {
			e.printStackTrace();
		} catch (InfobitSecurityException e) {
			e.printStackTrace();
		}
   		// Null when key search or creation fails; loopAll then skips the bundle.
   		return ib;   
	}

	/**
	 * Arbeitet die Ibs der uebergebenen Liste ab und erstellt fehlende Titel.
	 * @param infobits
	 */
	private static void loopAll(final Collection infobits) {
		int size = infobits.size();
        Iterator iter;
        int i = 1;

        for (iter = infobits.iterator(); iter.hasNext(); i++) {
            Infobit bundle = (Infobit) iter.next();
            _log.debug(i + "/" + size +
                " infobit: " + bundle.getName()); 
            if(hasNoTitle(bundle)){
            	_log.debug(" infobit " + bundle.getName() + " has no title");
            	try {
    				// If the reload fails, processing continues with the bundle as returned by the
    				// query.
    				bundle = pool.getInfobitManager().getInfobit(bundle.getName());
    			} catch (Exception e) {
    				_log.error(e);
    			} 
    			// title nach description verschieben
            	Map bundleAttributes = bundle.getAttributeMap();
    			String title = (String) bundleAttributes.get("title");
    			String description = (String)bundleAttributes.get("description");
    			// The description is replaced by the title value, and its earlier content is
    			// dropped.
    			description = title;
    			Map bundleAttr = new HashMap(bundleAttributes);
	            // The title is emptied rather than removed, so the key stays in the attribute map.
	            bundleAttr.put("title", "");
	            bundleAttr.put("description", description);
        		// Text Infobit erstellen
        		Map attr = new HashMap();
        		attr.put("type","text");
        		Infobit title_ib = createInfobit(attr);
        		// Without the title infobit the bundle keeps its title and is left as it is.
        		if (title_ib == null) {
        			_log.error("no title infobit for " + bundle.getName());
        			continue;
        		}
        		// Attributes are saved once the title infobit exists. A failure in the later
        		// steps leaves the bundle with an empty title and no "title" link.
        		bundle = saveAttributes(bundle, bundleAttr);
        		_log.debug("create new title-infobit: " + title_ib.getName());
        		// The text infobit receives the original title, read before the attributes were
        		// changed.
        		title_ib = createTextVersion(title_ib, title);
        		// referenz auf neuen title beim bundle setzen
        		createNewVersion(bundle, title_ib);
            }
        }
		
	}
}
