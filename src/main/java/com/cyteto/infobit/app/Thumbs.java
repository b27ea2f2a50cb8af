package com.cyteto.infobit.app;

import com.cyteto.infobit.InfobitConfiguration;
import com.cyteto.infobit.InfobitException;
import com.cyteto.infobit.InfobitManager;
import com.cyteto.infobit.InfobitPool;
import com.cyteto.infobit.InfobitSecurityException;
import com.cyteto.infobit.data.Acl;
import com.cyteto.infobit.data.BinaryContent;
import com.cyteto.infobit.data.Content;
import com.cyteto.infobit.data.Infobit;
import com.cyteto.infobit.data.Keyworded;
import com.cyteto.infobit.data.Script;
import com.cyteto.infobit.data.Version;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.swing.ImageIcon;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Werkzeug, welches allen Picture-Bundles ein Thumbnail hinzufügt. 
 */
public class Thumbs {

	private static Log _log = LogFactory.getLog( Convert.class );

	/** _acl ist das Standard-Acl */
	private static Acl _acl;

	// aktuell benötigter InfobitPool
	private static InfobitPool pool;

	// -------------------------------------
	// --------- Konstruktor ---------------
	// -------------------------------------
	/**
	 * erzeuge ein neues harmloses Objekt.
	 */
	private Thumbs() {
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

			// line is only null when parsing throws, and that branch returns.
			line = parser.parse( options, args );

			if ( _log.isDebugEnabled() )
				_log.debug(" parsed command line: " + line);
		} catch ( ParseException ex ) {
			// parsing-error --> Help-Ausgabe
			System.err.println(MessageTranslator.getString("parse_failed") + ex.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("thumbs", options);

			return;
		}

		// Help mit -h oder --help
		if ( line.hasOption( optionHolder.HELP.getOpt() ) ) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("thumbs", options);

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
		if(_acl == null) {
			_log.error("did not found requested acl " + line.getOptionValue(optionHolder.ACL.getOpt()));
			return;
		} else {
			_log.debug("ACL: '" + _acl + "'");
		}

		// zuerst suchen wir uns alle Picture-Bundles heraus
		Collection bundles = getAllInfobits();
		
		// erzeuge einen Tumb zu den Versionen, die noch keinen haben
		int max = bundles.size();
		// num starts at 1 and only feeds the "n/max" progress line.
		int num = 1;
		for(Iterator iter = bundles.iterator();
		    iter.hasNext(); ) {
			Infobit current = (Infobit)iter.next();
			_log.debug("" + num + "/" + max + " infobit: " + current.getName());

			// prüfe, ob das Bundle einen Small-Thumbnail hat
			if(hasNoThumb(current)) {
				// Only bundles whose current script lacks a "small" link reach this point.
				_log.debug(" infobit " + current.getName() + " has no thumb");
				// hole das Normal-ib vom Bundle
				Infobit normal = getMediumInfobit(current);
				// normal may be null. createThumbInfobit then returns null, and the bundle stays
				// as it is.
				if(normal != null) {
					_log.debug(" infobit " + current.getName() + " has normal: " + normal.getName());
				}

				// erzeuge einen Thumbnail
				Infobit small = createThumbInfobit(normal);
				// The bundle gets a new script version only when a thumbnail infobit was created.
				if(small != null) {
					_log.debug("create new picture-infobit: " + small.getName());

					// erzeuge für dieses Picture-Bundle eine neue Version
					// mit dem Verweis auf den Small-Thumbnail
					createNewVersion(current, small);
				}
			}
			num++;
		}
	}

	/**
	 * hole alle Picture-Bundles.
	 *
	 * @return Collection von Infobits
	 */
	private static Collection getAllInfobits() {
		// aktuelles Anfrage-Pattern
		String req = "infobit.attributes['type']='picturebundle'";
		// Infobit-Manager des aktuellen Pools
		InfobitManager manager = pool.getInfobitManager();

		// mach' einen log-Eintrag
		if(_log.isDebugEnabled())
			_log.debug("query: " + req);

		// suche alle Picture-Bundles im aktuellen Pool
		Collection result;
		// A failed query returns the empty list, so no thumbnails are made.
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
	 * hole einen neuen Key für ein Infobit.
	 *
	 * @return neuer Key
	 * @exception InfobitException Fehlermeldung
	 * @exception InfobitSecurityException Fehlermeldung
	 */
	private static String getNewKey() throws InfobitException, InfobitSecurityException {
		// beginnt mit 1
		int num = 1;
		String key = "0000000001";
		InfobitManager manager = pool.getInfobitManager();
		
		// Coarse-to-fine search for a free ten-digit key: up by 10000 while taken, down by 1000
		// while free, up by 100, down by 10, then up by 1. With keys 1 to 25000 taken the result
		// is "0000025001". Free gaps jumped over by the large steps are not reused.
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
	 * hole Normal-Picture von einem Script-Infobit.
	 *
	 * @param picture Infobit
	 * @return Normal-Infobit
	 */
	private static Infobit getMediumInfobit(Infobit picture) {
		Infobit normal = null;
		try {
			// lade Bundle neu
			picture = pool.getInfobitManager()
							.getInfobit(picture.getName());
			// ist der Inhalt ein Script?
			if(picture != null &&
				picture.getActualVersion() != null &&
				picture.getActualVersion().getContent() instanceof Script) {
				Script content = (Script)picture.getActualVersion().getContent();
				Map links = content.getLinks();
				// The "normal" link is the source image for the thumbnail. It is null when the
				// script has no such link.
				normal = (Infobit)links.get("normal");
			}
		} catch(Exception ex) {
			_log.error("error while proof the content ", ex);
		}

		// gib das normale Bild zurück
		return normal;
	}

	/**
	 * hole Keywords von einem Script-Infobit.
	 *
	 * @param script Script-Infobit
	 * @return Set mit Keywords
	 */
	private static Set getKeywordsFromScript(Infobit script) {
		Set keywords = Collections.EMPTY_SET;

		try {
			// lade Bundle neu
			script = pool.getInfobitManager()
							.getInfobit(script.getName());
			// sind KeyWords da?
			if(script != null &&
				script.getActualVersion() != null &&
				script.getActualVersion().getContent() instanceof Script) {
				Content content = script.getActualVersion().getContent();
				// The keywords are copied into a HashSet. Without script content, or on error, the
				// shared immutable EMPTY_SET is returned.
				keywords = new HashSet(((Keyworded)content).getKeywords());
			}
		} catch(Exception ex) {
			_log.error("error while creating a new version for sequence", ex);
		}

		// gib Keywords zurück
		return keywords;
	}

	/**
	 * erzeuge eine kleinen Thumbnail zu einem Picture-InfoBit.
	 *
	 * @param medium Picture in mittlerer Größe als Grundlage
	 * @return neues Picture (als kleiner Thumbnail)
	 */
	private static Infobit createThumbInfobit(Infobit medium) {
		// neues kleines Picture-Infobit
		Infobit thumbInfobit = null;

		// byte Array für das image
		byte[] imageBuffer = null;

		// hole BinaryContent von einem InfoBit
		if(medium != null &&
			medium.getActualVersion() != null &&
			medium.getActualVersion().getContent() instanceof BinaryContent) {
			try {
				// hole aktuelle Version vom InfoBit
				Version version = medium.getActualVersion();
				// den Content
				Content content = version.getContent();
				// der ganze Inhalt als ByteArray
				imageBuffer = pool.getInfobitManager()
								.getBytes((BinaryContent)content);
			} catch(Exception ex) {
				// Read errors return null before any infobit is created.
				_log.error("exception happened while loading binary content", ex);
				return null;
			}
		}

		// verkleinere das Picture
		if(imageBuffer != null) {
			// erzeuge den kleinen Tumbnail
			byte[] thumbArray = createThumb(imageBuffer);

			// erzeuge ein neues Attribute-Set
			Map attributes = new HashMap();
			// New thumbnails get type "picture", not "picturebundle", so they never show up in the
			// bundle query.
			attributes.put("type", "picture");

			// erzeuge ein Picture-InfoBit
			thumbInfobit = createInfobit(attributes);

			// The thumbnail infobit already exists at this point. If creating or activating its
			// binary version fails, null is returned, so that no bundle links an empty thumbnail.
			try {
				// erzeuge daran mit dem neuen Thumbnail nun für alle
				// anderen i-Bits eine neue Version
				Version version = pool
					.getInfobitManager()
					.createBinary(thumbInfobit,
								"convertthumbnail",
								thumbArray,
								"image/*",
								Collections.EMPTY_SET);
				// setze die Version als Actual-Version wichtig sonst siehts man
				// die neue Version nicht...
				if(version != null)
					pool.getInfobitManager().setActualVersion(thumbInfobit, version);
				pool.flush();
			} catch(Exception ex) {
				_log.error("exception happened while creating the thumbnail version", ex);
				return null;
			}
		}

		// gib den Picture-Thumbnail zurück
		return thumbInfobit;
	}

	/**
	 * erstelle einen kleineren Thumbnail eines Picture-Bundles.
	 *
	 * @param imageData Daten des Pictures
	 * @return Daten des Thumbnails
	 */
	private static byte[] createThumb(byte[] imageData) {
		// wir benötigen am Ende ein Byte-Array mit
		// dem JPG-File des Thumbnails
		ByteArrayOutputStream fos = null;
		try {
			// ImageIcon decodes the bytes and waits until loading is done before getImage returns.
			ImageIcon ii = new ImageIcon(imageData);
			// hole das Image
			Image srcImage = ii.getImage();

			// byte array output stream
			fos = new ByteArrayOutputStream();

			// Encoder holen um ein Image zu erzeugen
			ImageWriter encoder = ImageIO.getImageWritersByFormatName("jpeg").next();

			// Frame dient als ImageObserver für getHeight und getWidth
			Frame comp = new Frame();
			// The Frame only serves as ImageObserver. The sizes are read after ImageIcon has
			// finished loading the image.
			int height = srcImage.getHeight( comp );
			int width = srcImage.getWidth( comp );
			// The thumbnail has a fixed height of 60 pixels, and the width follows the same
			// factor. An 800 by 600 image gives faktor 0.1 and an 80 by 60 thumbnail. The int cast
			// truncates the width.
			double faktor = 60.0/height;
			BufferedImage bi = new BufferedImage((int)(width*faktor),
							60,
							BufferedImage.TYPE_INT_RGB);

			// muss auf 60 Pixel Höhe gescaled werden...
			Graphics2D g2 = bi.createGraphics();
			// One factor for both axes keeps the aspect ratio.
			AffineTransform at = AffineTransform.getScaleInstance(faktor, faktor);
			g2.drawImage(srcImage, at, null);

			// niedrige Qualität, ohne optimierte Huffman-Tabellen
			ImageWriteParam params = encoder.getDefaultWriteParam();
			// Quality 0.25 is on the 0.0 to 1.0 scale.
			params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			params.setCompressionQuality(0.25f);
			encoder.setOutput(ImageIO.createImageOutputStream(fos));
			encoder.write(null, new IIOImage(bi, null, null), params);
			encoder.dispose();
			byte[] result = fos.toByteArray();

			// gib den Thumbnail zurück
			return result;
		} catch(IOException ex) {
			// An encoding failure yields null instead of thumbnail bytes.
			return null;
		}
	}

	/**
	 * prüfe, ob zu einem Picture-Bundle bereits ein Thumbnail existiert.
	 *
	 * @param picture Bundle
	 * @return true, falls kein Thumb-Infobit vorhanden ist
	 */
	private static boolean hasNoThumb(Infobit picture) {
		try {
			picture = pool.getInfobitManager().getInfobit(picture.getName());
			// hole Thumb-Eintrag aus dem Script
			if(picture == null ||
				picture.getActualVersion() == null ||
				!(picture.getActualVersion().getContent() instanceof Script)) {
				// A missing infobit or non-script content counts as having a thumbnail, so such
				// bundles are left unchanged. Errors below give false for the same reason.
				return false;
			}

			Script content = (Script)picture.getActualVersion().getContent();
			// hole den Link
			Map links = content.getLinks();
			// "small" is the link key that createNewVersion writes, so a bundle handled once is
			// skipped on later runs.
			Infobit thumb = (Infobit)links.get("small");
			// sollte ein Thumbnail vorhanden sein....
			if(thumb != null) {
				return false;
			} else {
				return true;
			}
		} catch(Exception ex) {
			_log.error("error while proof the content ", ex);
		}

		// bei Fehler false zurückgeben
		return false;
	}

	/**
	 * erzeuge ein neue Version von dem Script-Infobit und binde dort den
	 * kleinen Thumbnail rein.
	 *
	 * @param medium Script-Infobit des Bundles
	 * @param thumb kleinen Thumbnail
	 */
	private static void createNewVersion(Infobit medium, Infobit thumb) {
		// Both infobits are reloaded by name, so the new version builds on the current script and
		// links the stored thumbnail.
		try {
			// hole das Bundle neu
			medium = pool.getInfobitManager()
				.getInfobit(medium.getName());
			// hole den Thumb neu rein
			thumb = pool.getInfobitManager()
				.getInfobit( thumb.getName() );
			// hole die Keywords aus der aktuellen Version
			Set keywords = getKeywordsFromScript(medium);
			// Map mit den Sequenzen
			Map sequences = new HashMap();
			// sind wir noch Picture-Bundle?
			if(medium != null &&
				medium.getActualVersion() != null &&
				medium.getActualVersion().getContent() instanceof Script) {
				Script content = (Script)medium.getActualVersion().getContent();
				// Existing links such as "normal" are copied so the new version keeps them. Only
				// "small" is added or replaced.
				sequences = new HashMap(content.getLinks());
			}
			// der Thumb darf nicht fehlen
			sequences.put("small", thumb);

			_log.debug("creating new script-version from script-ib : " + medium.getName());

			// erzeuge eine neue Version für das Script-Ib
			Version version = pool.getInfobitManager()
					.createScript(medium,
						"convertthumbnail",
						null,
						sequences,
						keywords);

			// setze die Version als Actual-Version wichtig sonst siehts man
			// die neue Version nicht...
			if(version != null)
				pool.getInfobitManager().setActualVersion(medium, version);
			pool.flush();
		} catch(Exception ex) {
			_log.error("", ex);
		}
	}

	/**
	 * erzeuge ein neues Picture-InfoBit mit gewünschtem Inhalt.
	 *
	 * @param attributes Attribute für das Infobit
	 * @return neues Picture-Infobit
	 */
	private static Infobit createInfobit(Map attributes) {
		// Stays null if key generation or creation throws. The caller's map also receives a "date"
		// entry with the current time in milliseconds.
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

}
