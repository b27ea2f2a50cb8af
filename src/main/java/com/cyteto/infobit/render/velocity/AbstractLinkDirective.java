/*
 * A Velocity line directive that turns a link id into an HTML anchor pointing at detail.vm. It
 * reads the "link"+id attribute from the "parentscript" infobit in the context and splits it into
 * a context infobit name and an anchor name. It looks up both through the renderer kept as an
 * application attribute, then climbs the context infobit's current parents to find a top infobit.
 * The anchor's label comes from the subclass's getDisplay.
 */
package com.cyteto.infobit.render.velocity;

import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Sequence;
import com.cyteto.infobit.data.Version;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.InputBase;
import org.apache.velocity.runtime.parser.node.Node;

/** link to documents
 *
 */

public abstract class AbstractLinkDirective extends InputBase {

	public abstract String getName();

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
		
	
	if (node.jjtGetChild(0) == null) {
	    rsvc
		    .error( "#optionallink() error :  null argument");
	    return false;
	}

	Object value = node.jjtGetChild(0).value(context);

	if ( value == null) {
	    rsvc
		    .error( "#optionallink() error :  null argument");
	    return false;
	}

	// The argument must evaluate to a String; any other type fails this cast with a
	// ClassCastException.
	String linkId =  (String)value;
	
	Object[] tns = context.getTemplateNameStack();

    	// The template name stack is capped at directive.parse.max.depth, default 20; at the cap
    	// the directive logs the template chain and renders nothing.
    	if (tns.length >= rsvc.getInt( 
		"directive.parse.max.depth", 20)) {
	    StringBuffer path = new StringBuffer();
	    for (int i = 0; i < tns.length; i++) {
		path.append( " > " + tns[i]);
	    }
	    rsvc
		    .error( "Max recursion depth reached ("
			    + tns.length + ")" + " File stack:"
			    + path);
	    return false;
	}
	
	String url= "detail.vm";
	

	Infobit parent = (Infobit)context.get("parentscript");

	String parentName = "";
	String targetString = "";
	String type = "";
	String number = "";
	// A parent without a "link"+id attribute makes the link optional: nothing is written and
	// rendering still succeeds.
	if (parent != null) {
		parentName = parent.getName();
		Map attributeMap = parent.getAttributeMap();
		targetString = (String)attributeMap.get("link" + linkId);
		if (targetString == null) {
			writer.write("");
			return true;
		}
	}

	String contextInfobitName = "";
    	String ankerName = "";
	// The first ten characters name the context infobit, index 10 is skipped and the rest is the
	// anchor. A 21-character "AAAAAAAAAA_BBBBBBBBBB" gives context "AAAAAAAAAA" and anchor
	// "BBBBBBBBBB"; 20 characters or fewer leave both empty.
	if (targetString != null && targetString.length() > 20) { // mindestens 2 strings und 1 anker
   		ankerName = targetString.substring(11);
   		contextInfobitName = targetString.substring(0,10);
	}

	Infobit contextInfobit = renderer.getInfobit(contextInfobitName);
	// Without a context infobit there is nothing to link to, as when its name is empty.
	if (contextInfobit == null) {
		writer.write("");
		return true;
	}
	// If no target infobit is found, type stays "", so no branch below matches and attrKey and
	// displayType stay empty.
	Infobit targetInfobit = renderer.getInfobit(ankerName);
	if (targetInfobit != null) {
		Map attr = targetInfobit.getAttributeMap();
		type = (String)attr.get("type");
		
	}

	// contextinfobit auslesen
	Map contextAttr = contextInfobit.getAttributeMap();
	String typeOfContext = (String)contextAttr.get("type");

	// neue struktur mit tree und path auf vollständiges skript
	int posOfUS = typeOfContext.indexOf("_");
	// Only the part before the first underscore is kept, so "slide_x" becomes "slide" for the
	// climb in getTop.
	if (posOfUS > -1) {
		typeOfContext =  typeOfContext.substring(0,posOfUS);
	}
	Infobit topInfobit = getTop(contextInfobit,typeOfContext);
	String topInfobitName = "";
	if ( topInfobit != null ) {
		topInfobitName = topInfobit.getName();
	}

	// je nachdem, welcher type ist, tabellenart, kapitel, cms ändern
	String attrKey = "";
	String displayType = "";
	String classStr = "";
	// The target's type picks the numbering attribute read from the context infobit and a label
	// word. For example, type "picture" with anchor "B" reads "picnumberB". Text and glossary read
	// plain "number", and video gets no CSS class.
	if (type.equals("picture") | type.equals("picturebundle")) {
		attrKey = "picnumber" + ankerName;
		displayType = "Bild";
		classStr = " class=\"img\" ";
	} else if (type.equals("animation") | type.equals("animationbundle")) {
		attrKey = "aninumber" + ankerName;

		displayType = "Animation";
		classStr = " class=\"ani\" ";
	} else if (type.equals("text") | type.equals("glossary")) {
		attrKey = "number";
		displayType = "Abschnitt";
		classStr = " class=\"info\" ";
	} else if (type.equals("video") | type.equals("videobundle")) {
		attrKey = "videonumber" + ankerName;
		displayType = "Video";
	} else if (type.equals("table") | type.equals("tablebundle")) {
		attrKey = "tablenumber" + ankerName;
		displayType = "Tabelle";
		classStr = " class=\"tab\" ";
	}

	// nummer auslesen
	number = (String)contextAttr.get(attrKey);
	// A missing number is passed to getDisplay as an empty string.
	if (number == null) {
		number = "";
	}

	String display = getDisplay(displayType,number);

	// write to page
	if (contextInfobitName != null && contextInfobitName.length() > 0) {
		// Every interpolated value is HTML-escaped, giving a link of the form
		// detail.vm?name=top&loadPage=context#anchor.
		writer.write(  "<a " + classStr + " href=\"" + url + "?name=" + escapeHtml(topInfobitName) + "&loadPage=" + escapeHtml(contextInfobitName) + "#" + escapeHtml(ankerName) + "\">" + escapeHtml(display) + "</a>"); 
	} else {
		writer.write("");
	}
	
	
	return true;

    }

    /**
     * Builds the visible link text from the label word chosen in render and the number read from
     * the context infobit.
     */
    protected abstract String getDisplay(String displayType, String number);

	/**
	 * String.valueOf turns null into the text "null"; otherwise only & < > " and ' are replaced by
	 * entities.
	 */
	private static String escapeHtml(String s) {
		String text = String.valueOf(s);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the script itself when it has no sequence parents. Otherwise it recurses upward
	 * through each current sequence parent and that sequence's current script parents while the
	 * parent's type starts with the given type; for "slide", a "presentation" parent also
	 * qualifies. Each visited pair overwrites the result, so the last one wins. If no parent is
	 * current, the result is null.
	 */
	protected Infobit getTop(Infobit script, String type) { // type is structure
		Infobit result = null;

		Collection seqs = script.getSequenceParents();
		Vector sequences = getActualVersions(seqs);

		if (seqs == null || seqs.isEmpty()) {
			result = script;
			return result;
		}

		Iterator iter = sequences.iterator(); 

		while(iter.hasNext()) {
			Infobit seq = (Infobit)iter.next(); // hat aktuelle version
			Collection scr = seq.getScriptParents();
			Vector scripts = getActualVersions(scr);
			Iterator iter2 = scripts.iterator();
			while(iter2.hasNext()) {

				Infobit superScript = (Infobit)iter2.next();

				String typeOfSuperscript = (String)superScript.getAttributeMap().get("type"); // ausgelesener typ 

				// wenn ich eine seite des tyoes presentation habe, dann soll die seite der seite presentation folgen und nicht derm kapitel von dem kappitelvorlesungsmoduleslide

				if (type.equals("slide") && (typeOfSuperscript.equals(type) || typeOfSuperscript.equals("presentation"))) {
					// gehe weiter nach oben
					result = getTop(superScript,type);
				} else if (typeOfSuperscript.startsWith(type)) {

					// gehe weiter nach oben
					result = getTop(superScript,type);
				} else {
					// gib skript aus, welches ich gerade habe
					result = script;
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the owning infobit of each Sequence or Script whose version id equals that infobit's
	 * actual version id, so references held by stale versions are dropped.
	 */
	private Vector getActualVersions(Collection col) {
		Vector result = new Vector();
		Iterator iter = col.iterator();

		while (iter.hasNext()) {
			Object parentContent = iter.next();
			Version version = null;

			if (parentContent instanceof Sequence) {
				version = ((Sequence)parentContent).getVersion();
			} else if (parentContent instanceof Script) {
				version = ((Script)parentContent).getVersion();
			}

			Infobit parent = version.getInfobit();

			Version actualversion = parent.getActualVersion();
			Integer actualVersionId = null;
			if (actualversion != null) {
				actualVersionId = actualversion.getId();
			}
			if ( actualVersionId != null && actualVersionId.equals(version.getId())) {
				result.add(parent);
			}
		}
		return result;
	}


}
