package com.cyteto.infobit;

import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Template;
import com.cyteto.infobit.data.TextContent;
import com.cyteto.infobit.data.Version;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An interface for infobit manager that provides infobit repository services
 * like storing and loading content, creating new entries, etc
 *
 */
public interface InfobitManager {

  /**
   * creates an infobit under supplied name
   * @param name the name of the infobit
   * @param acl optional acl - if null,
   *    the default acl is used (might be global or private)
   * @throws InfobitException exception occured during insert
   * @throws InfobitSecurityException insufficient permissions for manager
   * @return infobit
   */
  public Infobit createInfobit( String name, Acl acl )
  throws InfobitException, InfobitSecurityException;



  /**
   * returns true if infobit with supplied name exists in store
   * @param name name of the infobit
   */
  public boolean hasInfobit( String name )
  throws InfobitException;


  /**
   * @param name the name of the infobit
   * @throws InfobitException
   * @throws InfobitSecurityException manager fail to satisfy secuirty
   * @return infobit identified by supplied name or null if not found
   */
  public Infobit getInfobit( String name )
  throws InfobitException, InfobitSecurityException;





  /**
   * remove an infobit from store
   * infobit is ignored if it does not exist
   * @param name of the infobit
   */
  public void removeInfobit( String name )
  throws InfobitException, InfobitIntegrityException, InfobitSecurityException;



  /**
   * create a new version
   * @param name unique name of the version (name will be ignored
   *    if it can not refer to the naming convection that might be
   *    managed externally ( like version-1-beta-x
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public Version createVersion( Infobit infobit, String name )
  throws InfobitException, InfobitSecurityException;


  /**
   * remove an version
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public void removeVersion( Version version )
  throws InfobitException, InfobitSecurityException;


  /**
   * creates textual content
   * @param version the version the content is in
   * @param content the actual text
   * @param keywords an optional set of keywords
   * @param attributes optional attributes
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public TextContent createText(
      Version version,
      String content,
      Set keywords,
      Map attributes )
  throws InfobitException, InfobitSecurityException;


  /**
   * creates an infobit from supplied binary stream
   * @param version the version the content is in
   * @param content the binary content
   * @param mimeType the MIME type of the content (might be omitted)
   * @param keywords an optional set of keywords
   * @param attributes optional attributes
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public BinaryContent createBinary(
      Version version,
      InputStream content,
      String mimeType,
      Set keywords,
      Map attributes )
  throws InfobitException, InfobitSecurityException;

  /**
   * creates an infobit from supplied binary stream
   * @param version the version the content is in
   * @param content the binary content
   * @param mimeType the MIME type of the content (might be omitted)
   * @param keywords an optional set of keywords
   * @param attributes optional attributes
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public BinaryContent createBinary(
      Version version,
      byte[] content,
      String mimeType,
      Set keywords,
      Map attributes )
  throws InfobitException, InfobitSecurityException;

  

  /**
   * creates an infobit from a template source
   *
   * @param version the version the infobit is in
   * @param source the source of the template
   * @throws InfobitException
   * @throws InfobitSecurityException
   *
   */
  public Template createTemplate( Version version, String source ) 
  throws InfobitException, InfobitSecurityException;



  /**
   * creates an infobit holding a dynamic script
   * @param version the version the infobit is in
   * @param template referenced template
   * @param parameters an optional map of parameter values (map entries might
   *    refer to parameters using dollar notation ( $MyParameter ) which then
   *    are resolved using the parameter values found in the request
   * @param keywords an optional set of keywords
   * @param attributes optional attributes
   * @throws InfobitSecurityException insufficient permissions for manager
   * @constraint template can not be null
   */
  public Script createScript(
      Version version,
      Infobit template,
      Map parameters,
      Set keywords,
      Map attributes )
  throws InfobitException, InfobitSecurityException;



  /**
   * returns a sequence of bites out of supplied list elemens
   * @param version the version the sequence is in
   * @param elements the elements that form the sequence
   * @param keywords an optional set of keywords
   * @param attributes optional attributes
   */
  public Sequence createSequence(
      Version version,
      List elements,
      Set keywords,
      Map attributes )
  throws InfobitException, InfobitSecurityException;



  /**
   * sets the actual version of an infobit
   * @param infobit the infobit affected by operation
   * @param version the version to be used as actual version
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public void setActualVersion( Infobit infobit, Version version )
  throws InfobitException, InfobitSecurityException;


  /**
   * returns the content of a primitive content element
   * @param content the element to be returned
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public InputStream getContent( PrimitiveContent content )
  throws InfobitException, InfobitSecurityException;



  /**
   * returns the length in bytes of the content of a primitive content element
   * @param content the element to be returned
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public int getContentLength( PrimitiveContent content )
  throws InfobitException, InfobitSecurityException;


  /**
   * returns the bytes of a primitive content element
   * @param content the element
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public byte[] getBytes( PrimitiveContent content )
  throws InfobitException, InfobitSecurityException;


  /**
   * returns the string of a primitive content element
   * @param content the element
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public String getString( PrimitiveContent content )
  throws InfobitException, InfobitSecurityException;


  /**
   * set a single attribute
   * @param infobit the infobit the attribute should applied to
   * @param name the name of the attribute
   * @param value the value
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public void setAttribute(
      Infobit infobit,
      String name,
      String value )
  throws InfobitException, InfobitSecurityException;




  /**
   * set attributes
   * @param infobit the infobit the attributes should applied to
   * @param changes the attribute changes
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public void setAttributes(
      Infobit infobit,
      Map changes )
  throws InfobitException, InfobitSecurityException;



  /**
   * set a single attribute in a content element
   * @param content the content the attribute should applied to
   * @param name the name of the attribute
   * @param value the value
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public void setAttribute(
      Content content,
      String name,
      String value )
  throws InfobitException, InfobitSecurityException;




  /**
   * set attributes in a content element
   * @param content the content the attributes should applied to
   * @param changes the attribute changes
   * @throws InfobitException insufficient permissions
   * @throws InfobitSecurityException insufficient permissions for manager
   */
  public void setAttributes(
      Content content,
      Map changes )
  throws InfobitException, InfobitSecurityException;




  /**
   * select infobits using supplied filter
   * @throws InfobitException insufficient permissions
   */
  public InfobitSelector selectInfobits( String filter )
  throws InfobitException;


  /**
   * loads an infobit into memory
   * @throws InfobitException insufficient permissions
   */
  public Infobit loadInfobit( Serializable id )
  throws InfobitException, InfobitSecurityException;


  /**
   * loads an infobit into memory
   * @throws InfobitException insufficient permissions
   */
  public Infobit loadInfobit( Infobit infobit )
  throws InfobitException, InfobitSecurityException;


  /**
   * adds an element specified at position
   * to a sequence infobit
   *
   * @throws InfobitException
   * @throws InfobitSecurityException
   */
    public void addElement( Sequence sequence, Infobit newElement, int position )
      throws InfobitException, InfobitSecurityException;

  /**
   * removes an element of a sequence infobit
   *
   * @throws InfobitException
   * @throws InfobitSecurityException
   */
  public void removeElement( Sequence sequence, Infobit position )
      throws InfobitException, InfobitSecurityException;


  /**
   * updates the keywords of a keyword list
   */
    public void setKeywords( Keyworded keyworded, Set keywords )
      throws InfobitException, InfobitSecurityException;

}
