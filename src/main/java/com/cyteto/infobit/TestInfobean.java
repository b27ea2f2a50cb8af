/*
 * Plain mutable bean: apart from type, every property is a private field with a getter and a
 * setter that store and return values unchanged, with no checks, copying or defaults. The type is
 * fixed, read from the TYPE constant with no setter. Three foreign Infobit properties are tied by
 * their tags' link values to the foreignText, foreignSequence and foreignScript properties.
 */
package com.cyteto.infobit;

import com.cyteto.infobit.data.Infobit;

import java.util.List;
import java.util.Map;

/**
 * Bean with properties for text, attributes, script maps, sequence lists and infobits, most in
 * owned and foreign pairs. Its tags are those that TestInfobeanFactory implies, for
 * InfobeanFactoryPlugin.
 *
 * @infobean.factory prefix="test" type="test_type"
 */
public class TestInfobean {

    /**
     * Same string as the type value in the class tag.
     */
    public static final String TYPE = "test_type";

    /**
     * No field has an initializer and the constructor sets none, so all start null.
     */
    private String _ownedText;
    private String _infobitAttribute;
    private String _contentAttribute;
    private Map _ownedScript;
    private Map _foreignScript;
    private java.util.List _ownedSequence;
    private java.util.List _foreignSequence;
    /**
     * Owned and foreign Infobit values are stored alike; the difference lies only in the owned
     * flag of the getter tags.
     */
    private Infobit _ownedInfobit;
    private Infobit _foreignInfobit;
    private String _foreignText;
    /**
     * These three link-holder fields are set independently of the values they link to.
     */
    private Infobit _foreignTextInfobit;
    private Infobit _foreignSequenceInfobit;
    private Infobit _foreignScriptInfobit;

    public TestInfobean() {
    }

    /**
     * @infobean.infobit link="foreignText"
     */
    public Infobit getForeignTextInfobit() {
        // The link value is the property name foreignText, matching getForeignText.
        return _foreignTextInfobit;
    }

    /**
     * @infobean.infobit link="foreignSequence"
     */
    public Infobit getForeignSequenceInfobit() {
        return _foreignSequenceInfobit;
    }

    /**
     * @infobean.infobit link="foreignScript"
     */
    public Infobit getForeignScriptInfobit() {
        return _foreignScriptInfobit;
    }

    /**
     * @infobean.attribute kind="infobit"
     */
    public String getType() {
        // Returns the constant whatever the instance state.
        return TYPE;
    }

    /**
     * @infobean.infobit link="overridenNameForOwnedText" owned="true"
     */
    public String getOwnedText() {
        // The link value here is overridenNameForOwnedText rather than the property name
        // ownedText.
        return _ownedText;
    }

    /**
     * @infobean.attribute kind="infobit"
     */
    public String getInfobitAttribute() {
        return _infobitAttribute;
    }

    /**
     * @infobean.attribute kind="content"
     */
    public String getContentAttribute() {
        return _contentAttribute;
    }

    /**
     * Getters return the stored Map and List references and setters store the caller's reference,
     * so changes made through either side are shared.
     * @infobean.infobit owned="true"
     */
    public Map getOwnedScript() {
        return _ownedScript;
    }

    /**
     * @infobean.infobit
     */
    public Map getForeignScript() {
        return _foreignScript;
    }

    /**
     * @infobean.infobit owned="true"
     */
    public java.util.List getOwnedSequence() {
        return _ownedSequence;
    }

    /**
     * @infobean.infobit
     */
    public java.util.List getForeignSequence() {
        return _foreignSequence;
    }

    /**
     * @infobean.infobit owned="true"
     */
    public Infobit getOwnedInfobit() {
        return _ownedInfobit;
    }

    /**
     * @infobean.infobit
     */
    public Infobit getForeignInfobit() {
        return _foreignInfobit;
    }

    /**
     * @infobean.infobit
     */
    public String getForeignText() {
        return _foreignText;
    }

    /**
     * Setters accept null and replace only their own field.
     */
    public void setForeignTextInfobit(Infobit foreignTextInfobit) {
        _foreignTextInfobit = foreignTextInfobit;
    }

    public void setForeignSequenceInfobit(Infobit foreignSequenceInfobit) {
        _foreignSequenceInfobit = foreignSequenceInfobit;
    }

    public void setForeignScriptInfobit(Infobit foreignScriptInfobit) {
        _foreignScriptInfobit = foreignScriptInfobit;
    }

    public void setOwnedText(String ownedText) {
        _ownedText = ownedText;
    }

    public void setInfobitAttribute(String infobitAttribute) {
        _infobitAttribute = infobitAttribute;
    }

    public void setContentAttribute(String contentAttribute) {
        _contentAttribute = contentAttribute;
    }

    public void setOwnedScript(Map ownedScript) {
        _ownedScript = ownedScript;
    }

    public void setForeignScript(Map foreignScript) {
        _foreignScript = foreignScript;
    }

    public void setOwnedSequence(java.util.List ownedSequence) {
        _ownedSequence = ownedSequence;
    }

    public void setForeignSequence(java.util.List foreignSequence) {
        _foreignSequence = foreignSequence;
    }

    public void setOwnedInfobit(Infobit ownedInfobit) {
        _ownedInfobit = ownedInfobit;
    }

    public void setForeignInfobit(Infobit foreignInfobit) {
        _foreignInfobit = foreignInfobit;
    }

    /**
     * Changing the text leaves _foreignTextInfobit untouched, so the two can disagree.
     */
    public void setForeignText(String foreignText) {
        _foreignText = foreignText;
    }
}
