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
import com.cyteto.infobit.data.TextContent;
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
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command-line tool that turns every infobit of type 'table' into a 'tablebundle'. The text of
 * each one moves into a new 'table' infobit, and the original gets a script version that links to
 * it.
 */
public class Tables {

	private static Log _log = LogFactory.getLog( Tables.class );

	/** _acl ist das Standard-Acl */
	private static Acl _acl;

	// aktuell benötigter InfobitPool
	private static InfobitPool pool;
	
	/**
	 * Only the static main is used, so no instances are made.
	 */
	private Tables() {
	}

	// -------------------------------------
	// --------- Methoden ------------------
	// -------------------------------------
	public static void main( String[] args ) {
		
		// Options und Helpformatter
		Options options = new Options();
		OptionHolder optionHolder = new OptionHolder();

		// Parameterliste erstellen
		options.addOption(optionHolder.POOL);
		options.addOption(optionHolder.HELP);
		options.addOption(optionHolder.ACL);

		String path = "";
		CommandLine line = null;

		// bearbeite Parameter von der Kommandozeile
		try {
			Parser parser = new PosixParser();

			// line is only null when parsing throws, and that branch returns, so later uses always
			// see a parsed command line.
			line = parser.parse( options, args );

			if ( _log.isDebugEnabled() )
				_log.debug(" parsed command line: " + line);
		} catch ( ParseException ex ) {
			// parsing-error --> Help-Ausgabe
			System.err.println(MessageTranslator.getString("parse_failed") + ex.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("tables", options);

			return;
		}

		// Help mit -h oder --help
		if ( line.hasOption( optionHolder.HELP.getOpt() ) ) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("tables", options);

			return;
		}
		
		// hole Pool
		pool = InfobitConfiguration
						.getInstance()
						.getPool(line.getOptionValue(optionHolder.POOL.getOpt()));
		// An unknown pool name ends the run before anything is written.
		if(pool == null) {
			_log.error("did not found requested infobit pool " + line.getOptionValue(optionHolder.POOL.getOpt()));
			return;
		}
		
		// hole ACL
		try {
			// If the lookup throws, _acl stays null, so the check below stops the run in both
			// cases.
			_acl = pool
						.getAclManager()
						.getAcl(line.getOptionValue(optionHolder.ACL.getOpt()));
		} catch(Exception ex) {
			_log.error("error while create requested acl " + line.getOptionValue(optionHolder.ACL.getOpt()));
		}
		// Every infobit created later uses _acl, so no work starts without it.
		if(_acl == null) {
			_log.error("did not found requested acl " + line.getOptionValue(optionHolder.ACL.getOpt()));
			return;
		} else {
			_log.debug("ACL: '" + _acl + "'");
		}


		// zuerst suchen wir uns alle Infobits vom Typ 'table' heraus
		Collection bundles = getAllInfobits("table");
		
		// wandle jedes davon in ein Table-Bundle um
		loopAll(bundles);
	}

	/**
	 * hole alle InfoBits von einem bestimmten Typ.
	 *
	 * @param typ Typ des gesuchten Infobits
	 * @return Collection von Infobits
	 */
	private static Collection getAllInfobits(String typ) {
		// aktuelles Anfrage-Pattern
		String req = "infobit.attributes['type']='" + typ + "'";
		// Infobit-Manager des aktuellen Pools
		InfobitManager manager = pool.getInfobitManager();

		// mach' einen log-Eintrag
		_log.debug("query: " + req);

		// suche alle Infobits des Typs im aktuellen Pool
		Collection result;
		// A failed query returns the empty list, so nothing is converted.
		try {
			result = manager.queryInfobits(req);
		} catch(Exception ex) {
			_log.error("exception while querying infobits", ex);
			result = Collections.EMPTY_LIST;
		}

		// gib Ergebnis zurück
		return result;
	}

	/**
	 * hole alle Keyword eines Infobits. Dazu muss das Infobit einen
	 * textuellen Inhalt besitzen.
	 *
	 * @param infobit Infobit
	 * @return Keywords des Infobits
	 */
	private static Set getKeywords(Infobit infobit) {
		// Ergebnis-Keywords
		Set keywords = Collections.EMPTY_SET;

		// hole Inhalt
		try {
			// Reloading by name reads the current version rather than the object held by the query
			// result.
			infobit = pool.getInfobitManager()
							.getInfobit(infobit.getName());
			// sind KeyWords da?
			if(infobit != null &&
				infobit.getActualVersion() != null &&
				infobit.getActualVersion().getContent() instanceof TextContent) {
				Content content = infobit.getActualVersion().getContent();
				// The keywords are copied into a HashSet. Without text content, or on error, the
				// shared immutable EMPTY_SET is returned instead.
				keywords = new HashSet(((Keyworded)content).getKeywords());
			}
		} catch(Exception ex) {
			_log.error("error ", ex);
		}

		return keywords;
	}

	/**
	 * hole textuelle Daten aus einem TextContent.
	 *
	 * @param infobit Infobit mit TextContent
	 * @return Daten des TextContents
	 */
	private static String getTextContent(Infobit infobit) {
		try {
			// hole den Content des Infobits
			infobit = pool.getInfobitManager()
							.getInfobit(infobit.getName());
			if(infobit == null ||
				infobit.getActualVersion() == null ||
				!(infobit.getActualVersion().getContent() instanceof TextContent)) {
				// A missing infobit or non-text content yields null, and that null is passed on as
				// the text of the new 'table' version.
				return null;
			}

			TextContent textContent = (TextContent)infobit.getActualVersion().getContent();

			// hole dessen Inhalt
			String text = null;
			if(textContent != null)
				text = pool.getInfobitManager()
					.getString(textContent);

			// gib diesen zurück
			return text;
		} catch(Exception ex) {
			_log.error("error while proof the content ", ex);
		}
		
		// bei Fehler null zurückgeben
		return null;
	}

	/**
	 * hole einen neuen Key für ein Infobit. Dann ist ist 10-stellge ID.
	 *
	 * @return Infobit-Key
	 * @exception InfobitException falls Fehler auftritt
	 * @exception InfobitSecurityException falls keine Rechte vorhanden sind
	 */
	private static String getNewKey() throws InfobitException, InfobitSecurityException {
		// beginnt mit 1
		int num = 1;
		String key = "0000000001";
		InfobitManager manager = pool.getInfobitManager();
		
		// Coarse-to-fine search for a free ten-digit key: step up by 10000 while the key is taken,
		// down by 1000 while free, up by 100, down by 10, then up by 1. With keys 1 to 25000 taken
		// it visits 10001, 20001, 30001, then 24001, then 25001, 24991, and returns "0000025001".
		// Free gaps that the large steps jump over are not reused.
		while(manager.hasInfobit(key)) {
			num += 10000;
			// Padding with twelve zeros and keeping the last ten characters gives a fixed width,
			// so 25001 becomes "0000025001".
			key = "000000000000" + num;
			key = key.substring(key.length() - 10);
		}
		
		while(!manager.hasInfobit(key) && num > 1) {
			num -= 1000;
			key = "000000000000" + num;
			key = key.substring(key.length() - 10);
		}
		
		while(manager.hasInfobit(key)) {
			num += 100;
			key = "000000000000" + num;
			key = key.substring(key.length() - 10);
		}
		
		while(!manager.hasInfobit(key) && num > 1) {
			num -= 10;
			key = "000000000000" + num;
			key = key.substring(key.length() - 10);
		}
		
		while(manager.hasInfobit(key)) {
			num += 1;
			key = "000000000000" + num;
			key = key.substring(key.length() - 10);
		}
		
		return key;
	}

	/**
	 * erzeuge ein neue TextVersion für ine Infobit.
	 *
	 * @param infobit Infobit
	 * @param text neuer Inhalt (Text)
	 * @param keywords Keywords für die Version
	 * @return neues Infobit mit Version
	 */
	private static Infobit createTextVersion(Infobit infobit, String text, Set keywords) {
		try {
			// erstelle eine neue Version
			Version version = pool.getInfobitManager()
						.createText(infobit, 
									"convert",
									text,
									keywords);

			// Without setting the new version as actual, the infobit keeps showing its previous
			// content.
			pool.getInfobitManager().setActualVersion(infobit, version);

			// hole das Ergebnis-Infobit
			infobit = pool
						.getInfobitManager()
						.getInfobit( infobit.getName() );
		} catch(Exception ex) {
			// On failure null is returned.
			_log.error("error while create text content ", ex);
			return null;
		}

		// gib das neue Infobit mit Version zurück
		return infobit;
	}

	/**
	 * erzeuge zu jedem Infobit ein neues 'table' Infobit mit dessen Text
	 * und mache das Infobit selbst zu einem Table-Bundle, das darauf verweist.
	 *
	 * @param versions Collection von Infobits
	 */
	private static void loopAll(Collection versions) {
		// ganz schon bissl Logausgabe machen
		int max = versions.size();
		// num starts at 1 and only feeds the "n/max" progress line.
		int num = 1;
		for(Iterator iter = versions.iterator();
		    iter.hasNext(); ) {
			// The collection was queried before the loop, so the 'table' infobits created here are
			// not visited in this run.
			Infobit current = (Infobit)iter.next();
			_log.debug("" + num + "/" + max + " infobit: " + current.getName());

			// hole Text-Inhalt
			String text = getTextContent(current);
			
			// erzeuge eine neues 'table' Infobit
			HashMap map = new HashMap();
			map.put("type", "table");
			Infobit table = text == null ? null : createInfobit( map );
			
			// erzeuge eine entsprechende TextVersion
			if(table != null)
				table = createTextVersion(table, text, Collections.EMPTY_SET);
			
			// verweise im neuen Script-Inhalt auf das neue 'table' Infobit
			HashMap sequs = new HashMap();
			// "table" is the link name under which the bundle's script refers to the new text
			// infobit.
			sequs.put("table", table);
			Infobit bundle = table == null ? null : createScript(current, sequs);
			// Without its text, a table infobit or the script, the infobit stays as it is.
			if(bundle == null) {
				_log.error("infobit " + current.getName() + " not converted");
				num++;
				continue;
			}
			current = bundle;
			
			// ändere die Attribute
			Map attributes = new HashMap(current.getAttributeMap());
			// Switching the type to 'tablebundle' takes this infobit out of the 'table' query, so
			// a later run does not convert it again. The attributes are copied first, so the map
			// from getAttributeMap is not changed in place.
			attributes.put("type", "tablebundle");

			// schreib' die Attribute zurück
			try {
				pool.getInfobitManager().setAttributes(current, attributes);

				// flush das aktuelle Objekt (egal was da noch drinnen stand)
				pool.flush();
			} catch(Exception ex) {
				// A failure here is logged, and the loop goes on with the next infobit.
				_log.error(ex);
			}
			num++;
		}
	}

	/**
	 * erzeuge ein neues Infobit mit gewünschten Attributen.
	 *
	 * @param attributes Attribute des neuen Infobits
	 * @return neues Infobit
	 */
	private static Infobit createInfobit(Map attributes) {
		// Stays null if key generation or creation throws. The caller's attribute map also
		// receives a "date" entry holding the current time in milliseconds as a decimal string.
		Infobit ib = null;
		
		// trage eine Creation-Time ein
		attributes.put("date", "" + new Date().getTime());
		
		// Erzeuge neues Infobit
		try {
			// generiere das neue Infobit
			String key = getNewKey();
			ib = pool.getInfobitManager()
				.createInfobit(key, _acl);
			
			// trage Attribute ein
			pool.getInfobitManager().setAttributes(ib, attributes);
				
			// Reloaded by key so the returned object carries the attributes just set.
			ib = pool.getInfobitManager().getInfobit(key);

			pool.flush();
		} catch(InfobitException ex) {
			ex.printStackTrace();
		} catch(InfobitSecurityException ex) {
			ex.printStackTrace();
		}

		// gib das Infobit zurück
		return ib;
	}

	/**
	 * erzeuge eine neue Script-Version für ein Infobit mit den
	 * übergebenen Verweisen.
	 *
	 * @param picture Infobit
	 * @param map Verweise des Scripts
	 * @return Infobit mit neuer Version
	 */
	private static Infobit createScript(Infobit picture, HashMap map) {
		// Keywords must be read before the new script version becomes actual. Afterwards the
		// current content is no longer text, and getKeywords would return the empty set.
		try {
			// hole die Keywords
			Set keywords = getKeywords(picture);
			
			// hole das Bundle neu
			picture = pool.getInfobitManager()
							.getInfobit(picture.getName());

			// erstelle die neue Version
			Version version = pool.getInfobitManager().createScript(picture,
												"convert",
												null,
												map,
												keywords);
			// setze die Version als Actual-Version
			if(version != null)
				pool.getInfobitManager().setActualVersion(picture, version);
			pool.flush();

			// hole das Ergebnis-Infobit
			picture = pool.getInfobitManager().getInfobit(picture.getName());
		} catch(Exception ex) {
			_log.error("", ex);
			// On failure null is returned.
			return null;
		}

		return picture;
	}
		
}
