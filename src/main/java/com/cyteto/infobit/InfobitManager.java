/*
 * Declares the operations on infobits: create, check, load, query, count and remove them, add
 * versioned content of several kinds, choose the actual version, read primitive content, set
 * attributes and keywords, and edit sequences. The content create methods and the sequence edits
 * return a Version, which setActualVersion can take back. Every method declares InfobitException,
 * and all but hasInfobit also declare InfobitSecurityException. InfobitPool hands out an
 * InfobitDAO as the implementation.
 */
package com.cyteto.infobit;

import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Version;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface InfobitManager {

    public Infobit createInfobit(String type, Acl acl) throws InfobitException, InfobitSecurityException;

    public boolean hasInfobit(String infobitId) throws InfobitException;

    public Infobit getInfobit(String infobitId) throws InfobitException, InfobitSecurityException;

    /**
     * Takes the id as a String, whereas loadInfobit takes a Serializable id or an Infobit; it
     * alone also declares InfobitIntegrityException.
     */
    public void removeInfobit(String id) throws InfobitException, InfobitIntegrityException,
                                                InfobitSecurityException;

    public Version createText(Infobit infobit, String name, String text, Set keywords) throws
            InfobitException, InfobitSecurityException;

    /**
     * The two createBinary overloads differ in whether the content arrives as an InputStream or as
     * a whole byte array.
     */
    public Version createBinary(Infobit infobit, String name, InputStream content, String type,
                                Set keywords) throws InfobitException, InfobitSecurityException;

    public Version createBinary(Infobit infobit, String name, byte[] content, String mimeType,
                                Set keywords) throws InfobitException, InfobitSecurityException;

    /**
     * Unlike the other content creators, createTemplate takes no keyword set.
     */
    public Version createTemplate(Infobit infobit, String name, String script) throws
            InfobitException, InfobitSecurityException;

    /**
     * Takes a second infobit as scriptInfobit along with a map of attributes and a keyword set.
     */
    public Version createScript(Infobit infobit, String name, Infobit scriptInfobit,
                                Map attributes, Set keywords) throws InfobitException,
                                                                     InfobitSecurityException;

    public Version createSequence(Infobit infobit, String name, List elements, Set keywords) throws
            InfobitException, InfobitSecurityException;

    public void setActualVersion(Infobit infobit, Version version) throws InfobitException,
                                                                          InfobitSecurityException;

    /**
     * Content can be read as a stream, a byte array or a String, and its length comes back as an
     * int.
     */
    public InputStream getContent(PrimitiveContent contentInfobit) throws InfobitException,
            InfobitSecurityException;

    public int getContentLength(PrimitiveContent contentInfobit) throws InfobitException,
            InfobitSecurityException;

    public byte[] getBytes(PrimitiveContent contentInfobit) throws InfobitException,
            InfobitSecurityException;

    public String getString(PrimitiveContent contentInfobit) throws InfobitException,
            InfobitSecurityException;

    /**
     * Attributes are set on an Infobit or on a Content, either one key and value at a time or from
     * a Map.
     */
    public void setAttribute(Infobit infobit, String key, String value) throws InfobitException,
                                                                               InfobitSecurityException;

    public void setAttributes(Infobit infobit, Map values) throws InfobitException,
                                                                  InfobitSecurityException;

    public void setAttribute(Content content, String key, String value) throws InfobitException,
                                                                               InfobitSecurityException;

    public void setAttributes(Content content, Map values) throws InfobitException,
                                                                  InfobitSecurityException;

    /**
     * The query methods take a query string and return a Collection; countInfobits returns an int
     * count instead.
     */
    public Collection queryInfobits(String query) throws InfobitException, InfobitSecurityException;

    public Collection queryInfobitNames(String query) throws InfobitException,
                                                             InfobitSecurityException;

    public Collection queryInfobitId(String query) throws InfobitException, InfobitSecurityException;

    public Collection doQuery(String query) throws InfobitException, InfobitSecurityException;

    public Infobit loadInfobit(Serializable id) throws InfobitException, InfobitSecurityException;

    public Infobit loadInfobit(Infobit infobit) throws InfobitException, InfobitSecurityException;

    public int countInfobits(String queryAsString) throws InfobitException, InfobitSecurityException;

    /**
     * addElement places the element at a given index, while removeElement names only the element;
     * both return a Version.
     */
    public Version addElement(Sequence sequenceAsInfobit, Infobit elementAsInfobit, int index) throws InfobitException, InfobitSecurityException;

    public Version removeElement(Sequence sequenceAsInfobit, Infobit elementAsInfobit) throws InfobitException, InfobitSecurityException;

    public void setKeywords(Keyworded o, Set keywords) throws InfobitException, InfobitSecurityException;

}
