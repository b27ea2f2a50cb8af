package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.PrimitiveContent;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.InputBase;
import org.apache.velocity.runtime.parser.node.Node;

/** directive to render the title of the current parent script of the supplied infobit as tool tip
 *
 */

public class ToolTipDirective extends InputBase {
    private static final Log _log = LogFactory.getLog( ToolTipDirective.class );

    @Override
    public String getName() {
	return "tooltip";
    }

    @Override
    public int getType() {
        return LINE;
    }

    @Override
    public boolean render(InternalContextAdapter context, Writer writer, Node node)
	    throws IOException, ResourceNotFoundException, ParseErrorException,
	    MethodInvocationException {

	/**
	 * retrieving the corresponding renderer instance
	 */
	VelocityRenderer renderer = (VelocityRenderer) rsvc.getApplicationAttribute( VelocityRenderer.class.getName());

	if ( renderer == null)
	{
	    rsvc.error( "#content() error:  no velocity renderer configured" );
	    return false;
	}

	Object value = node.jjtGetChild(0).value(context);

	if (node.jjtGetChild(0) == null) {
	    rsvc
		    .error( "#content() error :  null argument");
	    return false;
	}

	if ( value == null) {
	    rsvc
		    .error( "#literature() error :  null argument");
	    return false;
	}

	Infobit infobit = null;
	if (value instanceof Infobit) {
		infobit = (Infobit)value;
	} else {
		infobit = renderer.getInfobit(value.toString());
		if (infobit == null) {
			rsvc
			    .error( "infobit " +
			    		value.toString() +
			    		" could not be load by manager");
			return false;
		}
	}

	// anstelle von content holen, hole parent
	// daraus tooltip holen, falls einer vorhanden
	Infobit parent = getParent(infobit);

	if (parent == null) {
		return false;
	}

	Infobit title = null;
	if (parent.getActualVersion() != null && parent.getActualVersion().getContent() != null) {
		title = (Infobit)((Script)parent.getActualVersion().getContent()).getLinks().get("title");
	}

	if (title == null || title.getActualVersion() == null) {
		return false;
	}

	Content content = title.getActualVersion().getContent();

	if (!(content instanceof PrimitiveContent)) {
	    rsvc
		    .error( "#tooltip() error :  supplied argument is not primitive infobit content");
	    return false;
	}

	Object obj = rsvc.getApplicationAttribute( InfobitManager.class.getName());

	if (obj instanceof InfobitManager)
	{
	    InfobitManager manager = ( InfobitManager )obj;
	    InputStream is           = null;
	    try {
		is = manager.getContent( ( PrimitiveContent )content );
	    } catch (InfobitException ex) {
		rsvc.error( "#content() error : unable to obtain stream from infobit");
		_log.error( "infobit exception happened: ", ex );
		return false;
	    } catch (InfobitSecurityException ex) {
		rsvc.error( "#content() error : unable to obtain stream from infobit");
		_log.error( "infobit security exception happened: ", ex );
		return false;

	    }

	    int n = 0;

	    if (is == null) {
		rsvc.error( "could not get stream to render content");
		_log.error( "no input stream to render");
		return false;
	    }

	    char[] bufIn = new char[1024];


	    StringBuffer stringBuffer = new StringBuffer();

	    // The reader decodes characters that straddle two buffers whole and reads to the end of
	    // the stream, however short each read is; the stream is closed in any case.
	    try {
		Reader reader = new InputStreamReader( is );
		while ( ( n = reader.read( bufIn) ) != -1 )
		{
		    stringBuffer.append( bufIn, 0, n );
		}
	    } finally {
		is.close();
	    }

	    String string = stringBuffer.toString();
	    string = replaceLiterature(string, renderer); // bei literature wertes ersten parameter auslesen und literatureattribut nachschauen und als anchor wiedergeben


		// result aufräumen
		String result = string;

		result = result.replaceAll("#link\\(['a-z =A-Z_0-9]*\\) ", "");
		result = result.replaceAll("#optionallink\\(['a-z =A-Z_0-9]*\\) ", "");
		result = result.replaceAll("<[a-z =A-Z_0-9\"]*>", "");
		result = result.replaceAll("</\\w*>", "");

		writer.write( result );
	}
	else {
	    rsvc.error( "InfobitTemplateLoader : unable to retrieve Infobit manager, wrong type" );
	    return false;
	}

	return true;
    }

    private Infobit getParent(Infobit ib) {
	List parents = ib.getScriptParents(); // hole alle parents

	Infobit result = null;

	for (Iterator iter = parents.iterator(); iter.hasNext(); ) {
	    Content c = (Content)iter.next(); // hole den content
	    Version v = c.getVersion(); // holle version des contents
	    Infobit i = v.getInfobit(); // infobit dieser version
	    Version actVersion = i.getActualVersion(); // aktuelle version über infobit
	    if (actVersion != null && v.getId().equals(actVersion.getId())) { // aktuelle veriosn des infobits ist gleich mit der aktuellen veriosn dieses infobits, die referenziert wird
		result = i; // hole daher parent(infobit zu verion, aktuell)
	    }
	}
	return result;
    }

    private String replaceLiterature(String string, VelocityRenderer renderer) {
	String oldString = "";
	while (string.indexOf("#literature") > -1 && !oldString.equals(string)) {

	    oldString = string;
	    // entfernen und referenzieren den tag durch
	    // anfangsstring : #literature('fiergeact') steht in string
	    int pos = string.indexOf("#literature");
	    int begin = pos;

	    int end = string.indexOf(")", pos) + 1;

	    if (end <= pos) {
		end = string.length();
	    }

	    // ersetze auch # literature
	    String link = string.substring(begin,end);
	    int pos1 = link.indexOf("\'");
	    int pos2 = link.lastIndexOf("\'");
	    String id = link.substring(pos1+1,pos2);
	    String nameAttr = "";
		Infobit infobit = renderer.getInfobit(id);

		if (infobit == null) {
			rsvc
			    .error( "infobit " +
			    		id +
			    		" could not be load by manager");

		} else {
			Map attributesMap = infobit.getAttributeMap();
			nameAttr = "[" + (String)attributesMap.get("name") + "]";
		}


		string = string.replaceFirst("#literature\\(['a-z =A-Z_0-9]*\\)",nameAttr);

	    }
	string = string.replaceAll("#literature\\(['a-z =A-Z_0-9]*\\)","");
	return string;
	}

}
