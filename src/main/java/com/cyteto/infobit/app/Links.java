/*
 * Rewrites the link elements inside the text of stored infobits into #macro calls and saves the
 * result as a new current text version. main reads the pool and ACL names from the command line
 * and resolves both. It then queries the text, glossary and table infobits by type and hands each
 * collection to loopAll. For each infobit, loopAll loads the current text and collects link ids
 * from the attributes of a script ancestor through getLinkAttr. It then rewrites the elements one
 * kind at a time with replaceDirect or replaceInDirect, and writes a version only when every
 * element was rewritten. Every helper works through the static pool field, so main must set it
 * first.
 */
package com.cyteto.infobit.app;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.TextContent;
import com.cyteto.infobit.data.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wandelt sl -> literature (mit Id);
 * sg -> glossarylink (mit Id);
 * sm -> link (mit Id);
 * so -> optionallink (mit Id)
 * source -> literature
 **/
public class Links {

    private static Log _log = LogFactory.getLog( Links.class );

    /**
     * Set once in main from the acl option; main ends early when the lookup throws or yields null.
     */
    private static Acl _acl;

    /**
     * Shared by every helper, each of which dereferences it, so main must assign it before
     * getAllInfobits or loopAll run.
     */
    private static InfobitPool pool;

    /**
     * Returns without doing any work on a parse error, the help option, an unknown pool or an
     * unknown ACL; no exit status tells these cases apart.
     */
    public static void main( String[] args ) {


        // Parse command line options...
        //

        org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();
        OptionHolder optionHolder = new OptionHolder();
        options.addOption(optionHolder.POOL);
        options.addOption(optionHolder.HELP);
        options.addOption(optionHolder.ACL);

        String query = "";


        CommandLine line = null;

        try {
            CommandLineParser parser = new PosixParser();
            line = parser.parse( options, args );
            if ( _log.isDebugEnabled() ) {
                _log.debug( " parsed command line: " + line );
            }
        } catch ( ParseException parseException ) {
            // On a parse error the translated message is followed by the parser's own text and the
            // usage, and then main stops.
            System.err.println( MessageTranslator
                    .getString( Message.PARSE_FAILED ) + parseException.getMessage() );
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "links", options );
            return;
        }

        if ( line.hasOption( optionHolder.HELP.getOpt() ) ) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "links", options );
            return;
        }

        // The pool is looked up by the raw value of the pool option.
        pool = InfobitConfiguration.getInstance()
        .getPool( line.getOptionValue( optionHolder.POOL.getOpt() ) );

        if (pool == null) {
            _log.error("did not found requested infobit pool "+line.getOptionValue(optionHolder.POOL.getOpt()));
            return;
        }

        try {
            // A lookup that throws is only logged; _acl then stays null and the check below ends
            // the run.
            _acl = pool.getAclManager().getAcl(line.getOptionValue(optionHolder.ACL.getOpt()));
        }
        catch (Exception ex) {
            _log.error("error while create requested acl "+line.getOptionValue(optionHolder.ACL.getOpt()));
        }

        if (_acl == null) {
            _log.error("did not found requested acl "+line.getOptionValue(optionHolder.ACL.getOpt()));
            return;
        }

        _log.debug("ACL: '"+_acl+"'");
        // alle Text-, Glossar- und Tabellen-Infobits holen.
        Collection infobits = getAllInfobits("text");
        // Each type is queried and fully processed, including its flushes, before the next query
        // starts.
        loopAll(infobits);
        infobits = getAllInfobits("glossary");
        loopAll(infobits);
        infobits = getAllInfobits("table");
        loopAll(infobits);



    }

    /**
     * Selects infobits whose type attribute equals the argument by building the query text; for
     * example, text gives infobit.attributes['type']='text'. A failing query is logged and yields
     * an empty list, so loopAll does nothing for that type.
     */
    private static Collection getAllInfobits(String type) {
        String query ="infobit.attributes['type']='"+type+"'";
        InfobitManager manager = pool.getInfobitManager();
        _log.debug("query: "+query);
        Collection result;
        try {
            result = manager.queryInfobits(query);

        }
        catch (Exception ex) {
            _log.error("exception while querying infobits",ex);
            result = Collections.EMPTY_LIST;
        }
        return result;
    }

    /**
     * Reloads the infobit by name and copies the keywords of its current version into a new set,
     * so the version written by createTextVersion keeps them. Content that is not TextContent, a
     * missing version or any error gives an empty set.
     */
    private static Set getKeywords(Infobit ibit) {
        Set keywords = Collections.EMPTY_SET;
        try {
           Infobit infobit = pool.getInfobitManager().getInfobit(ibit.getName());

            if ((infobit != null) &&
                    (infobit.getActualVersion() != null) &&
                    (infobit.getActualVersion().getContent() instanceof TextContent)) {
                Content content = infobit.getActualVersion().getContent();
                 keywords = new HashSet(((Keyworded)content).getKeywords());

            }
        }
        catch(Exception ex) {_log.error("error ",ex);}
        return keywords;
    }

    /**
     * Finds the sequence parent whose owning infobit name starts with 000 and whose sequence
     * belongs to that infobit's current version, so sequences of older versions are ignored. The
     * loop does not stop at a match, so with several matches the last one in iteration order is
     * returned; with none, null.
     */
    private static Infobit getSequenceParent(Infobit infobit) {
        Infobit result = null;
        Collection parentSequences = infobit.getSequenceParents();
        for (Iterator iter = parentSequences.iterator();iter.hasNext(); ) {
            Sequence parent = (Sequence)iter.next();
            Version version = parent.getVersion();
            Infobit pinfobit = version.getInfobit();
            if (pinfobit.getName().startsWith("000")) {
                 Version actualversion = pinfobit.getActualVersion();
                        Integer actualVersionId = null;
                        if (actualversion != null) {
                            actualVersionId = actualversion.getId();
                        }
                        if (actualVersionId != null && actualVersionId.equals(version.getId())) {
                            result = pinfobit;
                        }
                }
            }

        return result;
    }

     /**
      * Applies the same rule as getSequenceParent to script parents instead of sequence parents.
      */
     private static Infobit getScriptParent(Infobit infobit) {
        Infobit result = null;
        Collection parentScripts = infobit.getScriptParents();
        for (Iterator iter = parentScripts.iterator();iter.hasNext(); ) {
            Script parent = (Script)iter.next();
            Version version = parent.getVersion();
            Infobit pinfobit = version.getInfobit();
            if (pinfobit.getName().startsWith("000")) {
                 Version actualversion = pinfobit.getActualVersion();
                        Integer actualVersionId = null;
                        if (actualversion != null) {
                            actualVersionId = actualversion.getId();
                        }
                        if (actualVersionId != null && actualVersionId.equals(version.getId())) {
                            result = pinfobit;
                        }
                }
        }
        return result;
     }

     /**
      * Builds the link id map from the attributes of a script ancestor, trying three routes in
      * order. The first is the script parent of the infobit's sequence parent. The second is the
      * infobit's own script parent, when its type attribute is lingopack. The third is the script
      * parent of that script parent's sequence parent. Returns null when the chosen route breaks
      * off before a script is found, and an empty map when the script has no link attributes.
      */
     private static Map getLinkAttr(Infobit infobit) {
         HashMap links = null;
         Infobit parentSequenceInfobit = getSequenceParent(infobit);
         if (parentSequenceInfobit != null) {
             //  Parent-infobit hat die Links, ist vom Type:script
             //infobit.
             Infobit parentScriptInfobit = getScriptParent(parentSequenceInfobit);
             if (parentScriptInfobit == null) {
                 return null;
             }
             Map attributes =  parentScriptInfobit.getAttributeMap();
             links = new HashMap();
             Set keys = attributes.keySet();
             for (Iterator iter = keys.iterator(); iter.hasNext();) {
                 String name = (String)iter.next();
                 // assertion: es wird nur nach links
                 //            gesucht!
                 if (name.startsWith("link")) {
                     String value = (String)attributes.get(name);
                     // Keeps what follows the first #, or the whole value when there is none,
                     // because indexOf gives -1 and the substring starts at 0; the key loses its
                     // link prefix. Example: link12 with value page#abc becomes the entry 12 ->
                     // abc.
                     value = value.substring(value.indexOf("#")+1,value.length());
                     name = name.substring(4,name.length());
                     links.put(name,value);
                 }
             }
            return links;
         }
         else {
             // suche parent script
             Infobit parentScriptInfobit = getScriptParent(infobit);
             if (parentScriptInfobit != null) {
                 // Only a lingopack script holds the links directly; any other script makes the
                 // search climb one more level.
                 if (((String)parentScriptInfobit.getAttributeMap().get("type")).equals("lingopack") ) {
                      Map attributes =  parentScriptInfobit.getAttributeMap();
                     links = new HashMap();
                     Set keys = attributes.keySet();
                     for (Iterator iter = keys.iterator(); iter.hasNext();) {
                         String name = (String)iter.next();
                         // assertion: es wird nur nach links
                         //            gesucht!
                         if (name.startsWith("link")) {
                             String value = (String)attributes.get(name);
                             value = value.substring(value.indexOf("#")+1,value.length());
                             name = name.substring(4,name.length());
                             links.put(name,value);
                         }
                     }
                    return links;
                 }
                 else {
                     parentSequenceInfobit = getSequenceParent(parentScriptInfobit);
                     if (parentSequenceInfobit != null) {
                         //  Parent-infobit hat die Links, ist vom Type:script
                         //infobit.
                         Infobit parentScriptInfobit2 = getScriptParent(parentSequenceInfobit);
                         if (parentScriptInfobit2 == null) {
                             return null;
                         }
                         Map attributes =  parentScriptInfobit2.getAttributeMap();
                         links = new HashMap();
                         Set keys = attributes.keySet();
                         for (Iterator iter = keys.iterator(); iter.hasNext();) {
                             String name = (String)iter.next();
                             // assertion: es wird nur nach links
                             //            gesucht!
                             if (name.startsWith("link")) {
                                 String value = (String)attributes.get(name);
                                 value = value.substring(value.indexOf("#")+1,value.length());
                                 name = name.substring(4,name.length());
                                 links.put(name,value);
                             }
                         }
                        return links;
                     }

                }
            }
        }
        return links;
    }

    /**
     * Reloads the infobit by name so the text comes from its current stored version. Returns null
     * for non-text content, a missing version or any error, and hasLinks then treats the infobit
     * as having no links.
     */
    private static String getTextContent(Infobit ibit) {
        try {
            Infobit infobit = pool.getInfobitManager().getInfobit(ibit.getName());

            if ((infobit != null) &&
                (infobit.getActualVersion() != null) &&
                (infobit.getActualVersion().getContent() instanceof TextContent)) {
                TextContent textContent = (TextContent)infobit.getActualVersion().getContent();
                String text = null;
                if (textContent != null)
                    text = pool.getInfobitManager().getString(textContent);
                return text;
            }
           else
                return null;
        }
        catch (Exception ex) {
            _log.error("error while proof the content ",ex);
            return null;
        }
    }

    /**
     * Stores the text as a new version labelled linksconvert, makes it the current one and returns
     * the reloaded infobit. On failure the error is only logged and the infobit passed in is
     * returned.
     */
    private static Infobit createTextVersion(Infobit infobit, String text, Set keywords) {
        try {
            Version version = pool.getInfobitManager().createText(infobit,"linksconvert",text,keywords);
            pool.getInfobitManager().setActualVersion(infobit,version);
            infobit = pool.getInfobitManager().getInfobit(infobit.getName());
        }
        catch(Exception ex) {_log.error("error while create text content ",ex);}
        return infobit;
    }

    /**
     * True when any of the five opening tags occurs; closing tags alone do not count.
     */
    private static boolean hasLinks(String text) {
        if (text==null)
            return false;
        int posl = text.indexOf("<sl>");
        int poso = text.indexOf("<so>");
        int posg = text.indexOf("<sg>");
        int posm = text.indexOf("<sm>");
        int poss = text.indexOf("<source>");
        if ((poso>-1)|(posg>-1)|(posm>-1)|(posl>-1)|(poss>-1))
            return true;
        return false;
    }

    private static boolean hasLink(String text, String linkName) {
        int pos = text.indexOf("<"+linkName+">");
        if (pos >-1)
            return true;
        return false;
    }


    /**
     * Rewrites only the first element of the given kind. Adding 3 plus the tag name length, which
     * is the length of the closing tag, puts endPos just past it: for a <sl>12</sl> b, pos is 2,
     * the closing tag starts at 8 and endPos is 13. A missing closing tag gives -1+3+len; when
     * that lies before pos, the element runs to the end of the text. With no matching key, null is
     * returned, which stops loopAll from writing a version.
     */
    private static String replaceDirect(String text, Map links, String linkName, String newLinkName) {
        int pos = text.indexOf("<"+linkName+">");
        int endPos = text.indexOf("</"+linkName+">",pos+1)+3+linkName.length();
        if (endPos<pos)
            endPos = text.length();
        String link = text.substring(pos,endPos);
        Set keys = links.keySet();
            boolean ersetzt = false;
            String newLink = null;
            int matched = 0;
            for (Iterator iter2 = keys.iterator();iter2.hasNext();) {
                String linkId = (String)iter2.next();
                // Matching is by containment, so key 1 also matches an element mentioning 12; the
                // longest key found wins, and the element is replaced once.
                if (link.indexOf(linkId)>-1 && (!ersetzt || linkId.length()>matched)) {
                    // The new element carries the value mapped from the matched key, not the text
                    // found inside the element.
                    newLink = " #"+newLinkName+"('"+links.get(linkId)+"') ";
                    ersetzt = true;
                    matched = linkId.length();
                }
            }
            if (ersetzt)
                text = text.substring(0,pos)+newLink+text.substring(endPos,text.length());
        if (!ersetzt){
            _log.debug(link+" kann nicht ersetzt werden !!!!!!!");
            text = null;
        }
        return text;
    }

    /**
     * Finds and splices the first element as replaceDirect does, but takes the id from the text
     * between the first and last double quote inside the element and never consults the links map.
     * For <sm>see "p7"</sm> it gives #link('p7'). Fewer than two quotes, or nothing between them,
     * gives null.
     */
    private static String replaceInDirect(String text, Map links, String linkName, String newLinkName) {
        int pos = text.indexOf("<"+linkName+">");
        int endPos = text.indexOf("</"+linkName+">",pos+1)+3+linkName.length();
        if (endPos<pos)
            endPos = text.length();
        String link = text.substring(pos,endPos);
        Set keys = links.keySet();
        boolean ersetzt = false;
        int faz = link.indexOf("\"")+1;
        int laz = (link.lastIndexOf("\"")
        );
        if ((faz>0) & (laz>faz)){
            String linkId = link.substring(faz,laz);
            String newLink = " #"+newLinkName+"('"+linkId+"') ";
            ersetzt = true;
            text = text.substring(0,pos)+newLink+text.substring(endPos,text.length());
        }
        if (!ersetzt){
            _log.debug(link+" kann nicht ersetzt werden !!!!!!!");
            text = null;
        }
        return text;
    }
    /**
     * Each kind is drained in turn, one element per call, until none is left or a replacement
     * fails. A null then skips every later kind and no version is written, so an infobit is
     * updated only if all its link elements were converted. An infobit whose links map is null is
     * skipped even when it holds only sm or so elements, which never use the map.
     */
    private static void loopAll(Collection infobits) {
        int size = infobits.size();
        int i =1;
        for (Iterator iter = infobits.iterator(); iter.hasNext();) {
           Infobit infobit = (Infobit)iter.next();
           String text = getTextContent(infobit);
           String oldtext = text;
           if (hasLinks(text)) {
               Map links = getLinkAttr(infobit);
               if (links != null) {
                   while ((text!=null) &&
                         hasLink(text,"sl")) {
                       text = replaceDirect(text,links,"sl","literature");
                   }
                   while ((text!=null) &&
                         hasLink(text,"sg")) {
                       text = replaceDirect(text,links,"sg","glossarylink");
                   }
                   while ((text!=null) &&
                         hasLink(text,"sm")) {
                      text = replaceInDirect(text,links,"sm","link");
                   }
                    while ((text!=null) &&
                         hasLink(text,"so")) {
                      text = replaceInDirect(text,links,"so","optionallink");
                   }
                    while ((text!=null) &&
                         hasLink(text,"source")) {
                       text = replaceDirect(text,links,"source","literature");
                   }
                   if (text!=null) {
                       try {
                           // The infobit is reloaded before writing; if that throws, the earlier
                           // instance is used instead.
                           infobit = pool.getInfobitManager().getInfobit(infobit.getName());
                       }
                       catch (Exception ex ){
                           _log.error(ex);
                       }
                       _log.debug("create new text-version: "+infobit.getName());
                       infobit = createTextVersion(infobit,text,getKeywords(infobit));
                       // The pool is flushed after every written version rather than once at the
                       // end of the loop.
                       pool.flush();

                   }
                   else {
                        _log.debug("  no new textversion for infobit: "+infobit.getName());
                   }
               }
               else {
                   _log.debug("found no linkIds in attributes from parent of "+infobit.getName());
               }
           }

           i++;
        }
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private Links() {
    }

}
