package com.cyteto.infobit.data;

import java.util.List;

/**
 * <p>
 * Infobit is the core data of the workspace. <p>
 * 
 * Infobits are the atomic information units we store in the workspace.
 * These range from simple infobits (e.g. strings, numbers) to more complex
 * ones like multilanguage texts or composite elements. Infobits are
 * versioned and can be attributed an versionsed links. <p>
 *
 * The simplest kind of infobit are primitive scalars, like strings or
 * numbers.<p>
 * 
 * A sequence type hold an ordered list of references to other infobits.<p>
 * 
 */
public interface Infobit extends Attributed {
    
    /**
     * Name for the type attribute. The main type determines the scripts to
     * be executed. Other attributes determine the role of the infobit.
     * Examples of roles are "collection", "partition". Types hierachies
     * are seperated with dots, like "collection.news"
     */
    final static String TYPE_ATTRIBUTE = "type";
    
    /**
     * attribute to decide whether the data or content of this infobit should
     * be indexed.
     */
    final static String INDEXABLE_ATTRIBUTE = "indexable";
    
    /**
     * attribute to represent date
     */
    final static String DATE_ATTRIBUTE = "date";

    /**
     * The unique, externally visible name of the Infobit.

     * @return The name of this Infobit.
     */
    public String getName();
    
    /**
     * returns a list of parents of this infobit.
     * A parent of an infobit is another infobit containing
     * links to this infobit and providing scripts for
     * rendering this infobit.
     * 
     */
    public List getScriptParents();

    /**
     * returns the acl this infobit is attached to
     */
    public Acl getAcl();
    
    /**
     * Returns a single version, while getVersions returns every version of this infobit.
     */
    public Version getActualVersion();
    
    /**
     * returns all versions of this infobit
     */
    public List getVersions();
    
    /**
     * Sequence parents are listed apart from the script parents returned by getScriptParents.
     */
    public List getSequenceParents();

}
