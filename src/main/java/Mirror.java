/*
 * Mirrors the tile grid of a level XML file so that one half of each selected layer is copied,
 * reflected, onto the other half, and writes the result to a new file. Tiles copied into the
 * reflected half are swapped using an id-to-text table read from a separate XML file. main runs
 * the steps in a fixed order: parseArgs fills the static settings, an optional confirmation prompt
 * follows, then the mirror table and the level are loaded and their info is printed, and finally
 * getLayers, mirrorLayers and saveDocument rewrite and store the level. All steps share static
 * state, so the table and the document must be loaded before getLayers, mirrorLayers and levelInfo
 * use them.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class Mirror {
	
	private static final String version = "0.1a";
	/**
	 * Standardtiles zum Spiegeln   source -> destination
	 */
	private static final String stdMirrorTiles = "mirror.xml";
	private static final String objectsFile = "objects.xml";
	
	/**
	 * Maps a tile id to the text written in its place in the mirrored half; filled by
	 * parseMirrorTiles, and ids without an entry are written unchanged.
	 */
	private static HashMap<Integer, String> mirrorTiles;
	/**
	 * Set by loadDocument; root is the level element whose size, gravity and supportedGameModes
	 * attributes the later steps read.
	 */
	private static Document doc;
	private static Element root;
	
	private static String inputFile;
	private static String mirrorFile;
	private static String outputFile;
	/**
	 * Layer ids from -id=; an empty list means every TileMapLayer is mirrored.
	 */
	private static List<Integer> ids = new ArrayList<Integer>();
	
	/**
	 * True copies the left half onto the right; -r sets it false.
	 */
	private static boolean linksnachrechts = true;
	
	/**
	 * Replaced by getLayers with the TileMapLayer elements whose Row texts mirrorLayers rewrites
	 * in place.
	 */
	private static List<Element> layers = new ArrayList<Element>();
	
	private static void parseMirrorTiles(String mirrorFile) throws FileNotFoundException, JDOMException, IOException{
		File f = new File(mirrorFile);
		FileInputStream fis = new FileInputStream(f);
		mirrorTiles = new HashMap<Integer, String>();
		
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputSource is = new InputSource(fis);
		
		Document mirror = builder.build(is);
		Element root = mirror.getRootElement();
		List<Element> tiles = root.getChildren();
		
		// Each child element needs an integer id attribute; its text becomes the replacement, and
		// a repeated id keeps the last text.
		for (Element e : tiles) {
			Attribute at = e.getAttribute("id");
			int i = at.getIntValue();
			mirrorTiles.put(i, e.getText());
		}
	}
	
	private static void usage(){
		msg("*********************************");
		msg("***   Mirror-Programm v" + version + "   ***");
		msg("*********************************");
		msg("	Aufruf mit: ");
		msg("		-?:	diese Hilfe");
		msg("	 -in=<filename>:	Eingabe Level");
		msg("	 -out=<filename>:	Ausgabe Level (Standard ist Eingabelevel.mir)");
		msg("	 -l:	Der linke Teil wird in den rechten kopiert(Standard)");
		msg("	 -r:	Der rechte Teil wird in den linken kopiert(NICHT GETESTET!)");
		msg("	 -mT=<filename>:	Tiles, mit denen gespiegelt werden soll. Vorgabe: mirror.xml");
		msg("	 -id=<nr>[;<nr>...]:	Layer, die gespiegelt werden sollen. Eine Flag pro Layer(-id=1;4)");
		msg("");
		msg("notwendige Angabe: -in");
		// Ends the whole program, so any call to usage never returns to its caller.
		System.exit(0);
	}
	
	private static boolean parseArgs(String[] args){
		if (args.length <= 0){
			usage();
		}
		boolean ask = true;
		mirrorFile = stdMirrorTiles; // Default File
		// The prefix checks are independent, so one argument can match several of them, and a
		// later argument overrides an earlier one for the same setting.
		for (String s : args) {
			// Any argument starting with -f or f turns off the confirmation prompt; the returned
			// flag tells main whether to ask.
			if (s.startsWith("-f") || s.startsWith("f")){
				ask = false;
			}
			if (s.startsWith("-?") || s.startsWith("?") || s.startsWith("help") || s.startsWith("-help")){
				usage();
			}
			if (s.startsWith("-in=")){
				inputFile = s.substring(4);
			}
			if (s.startsWith("-out=")){
				outputFile = s.substring(5);
			}
			if (s.startsWith("-l")){
				linksnachrechts = true;
			}
			if (s.startsWith("-r")){
				linksnachrechts = false;
			}
			if (s.startsWith("-mT=") || s.startsWith("-mt")){
				mirrorFile = s.substring(4);
			}
			// Example: -id=1;4 adds 1 and 4 to ids; a part that is not a number throws
			// NumberFormatException.
			if (s.startsWith("-id=")){
				String idList = s.substring(4).trim();
				String[] idParts = idList.split(";");
				for (String idPart : idParts){
					ids.add(Integer.parseInt(idPart));
				}
			}
		}
		if (inputFile == null){
			usage();
		}
		// Example: level.xml becomes level.mir, while level becomes level.mir by appending.
		if (outputFile == null){
			// set default inputFile.mir
			if (inputFile.endsWith(".xml")){
				outputFile = inputFile.substring(0, inputFile.length() - 4) + ".mir";
			}else{
				outputFile = inputFile + ".mir";
			}
		}
		
		return ask;
	}

	private static void loadDocument(String levelFile) throws FileNotFoundException, IOException, JDOMException{
		File f = new File(levelFile);
		InputStream ifs = new FileInputStream(f);
		
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputSource ips = new InputSource(ifs);
		
		doc = sax.build(ips);
		root = doc.getRootElement();
	}
	
	private static void saveDocument(String outputFile) throws FileNotFoundException, IOException{
		File f = new File(outputFile);
		if (!f.exists()){
			f.createNewFile();
		}
		// FileOutputStream replaces any existing content of the file.
		OutputStream ops = new FileOutputStream(f);
		XMLOutputter xmlout = new XMLOutputter(Format.getPrettyFormat());
		xmlout.output(doc, ops);
	}
	
	private static void mirrorLayers(){
		// Example: size="(40, 30)" becomes "40, 30" once the parentheses are blanked and trimmed,
		// and splitting gives x = 40 columns and y = 30 rows.
		String sizeText = root.getAttributeValue("size");
		sizeText = sizeText.replace('(', ' ');
		sizeText = sizeText.replace(')', ' ');
		sizeText = sizeText.trim();
		String[] sizeParts = sizeText.split("[ (),]+");
		int x = Integer.parseInt(sizeParts[0]);
		int y = Integer.parseInt(sizeParts[1]);
		
		int mitte = x/2;
		
		for (Element e : layers){  // für jeden Layer eine Kopie der Liste
			// Indexed [column][row]; each layer needs at least y Row children, each with at least
			// x numbers, or the parse fails.
			int[][] tileindex = new int[x][y];
			List<Element> rows = e.getChildren("Row");
			int i = 0;
			for (i = 0; i < y; i++){
				// Splits on runs of non-digit characters, so separators and spacing inside the row
				// text do not matter.
				String[] cells = rows.get(i).getText().split("\\D+");
				for (int j = 0; j < x; j++){
					tileindex[j][i] = Integer.parseInt(cells[j]);
				}
			}
			// Example for x = 5, mitte = 2: columns 0 and 1 are kept, and columns 2, 3 and 4 take
			// the mapped tiles of columns 2, 1 and 0. With an odd width, the middle column is also
			// replaced by its mapped tile.
			if (linksnachrechts){
				for (i = 0; i < y; i++){
					String line = "";
					for (int j = 0; j < x-1; j++){
						if (j < mitte){
							line += " " + tileindex[j][i] + ",";
						}else{
							line += mirrorTiles.getOrDefault(tileindex[x-1-j][i], "" + tileindex[x-1-j][i]) + ", ";
						}
					}
					// The last column always mirrors column 0; it is handled outside the loop so
					// the row ends without a trailing comma.
					line += mirrorTiles.getOrDefault(tileindex[0][i], "" + tileindex[0][i]); // last char, no comma
					rows.get(i).setText(line);
				}
			}else{  // von rechts nach links
				// Reverse case, for x = 4: columns 0 and 1 take the mapped tiles of columns 3 and
				// 2, and columns 2 and 3 are kept.
				for (i = 0; i < y; i++){
					String line = "";
					for (int j = 0; j < x-1; j++){
						if (j < mitte){
							line += mirrorTiles.getOrDefault(tileindex[x-1-j][i], "" + tileindex[x-1-j][i]) + ", ";
						}else{
							line += " " + tileindex[j][i] + ",";
						}
					}
					line += " " + tileindex[x-1][i];
					rows.get(i).setText(line);
				}
			}
		}
	}
	
	private static void getLayers() throws DataConversionException{
		Element layer = root.getChild("Layers");
		// Needs a Layers child under the root; with no ids given, the live child list of that
		// element is used directly.
		if (ids.size() == 0){
			layers = layer.getChildren("TileMapLayer");
			return;  // Dann sind alle Layers gemeint
		}

		layers = new ArrayList<Element>();
		List<Element> tileMapLayers = layer.getChildren("TileMapLayer");
		for (Element e : tileMapLayers){
			// Layers are matched by their integer id attribute; ids that match no layer are
			// ignored.
			if (ids.contains(e.getAttribute("id").getIntValue())){
				layers.add(e);
			}
		}
	}
	
	private static void msg(String text){
		System.out.println(text);
	}
	
	private static void testFlags(){
		msg("*** Diese Daten werden bearbeitet: ***");
		msg("InputFile:> " + inputFile);
		msg("OutputFile:> " + outputFile);
		msg("MirrorFile:> " + mirrorFile);
		if (linksnachrechts){
			msg("Gespiegelt wird von links nach rechts");
		}else{
			msg("Gespiegelt wird von rechts nach links");
			msg("ACHTUNG: nicht getestet!");
		}
		if (ids.size() != 0){
			msg("Gespiegelt werden die Layer");
			for (int i : ids){
				msg("* " + i);
			}
		}else{
			msg("Alle Layer werden gespiegelt.");
		}
		msg("Das wars.");
		// Compares the names as plain strings, so two different paths to the same file do not
		// trigger the warning.
		if (inputFile.equals(outputFile)){
			msg("");
			msg("ACHTUNG: ORIGINALDATEI WIRD ÜBERSCHRIEBEN!");
			msg("DAS IST NICHT EMPFOHLEN!");
		}
	}
	
	public static void interactive(){
		testFlags();
		msg("");
		msg("**************************");
		msg("*** Fortsetzen?  (J/n) ***");
		msg("**************************");
		String answer = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Repeats until a line contains J, j, N or n; read errors are swallowed and the prompt
		// simply reads again.
		while (!answer.contains("J") && !answer.contains("j") && !answer.contains("N") && !answer.contains("n")){
			try{
				answer = in.readLine();
			}catch(Exception nix){}
		}
		// Any answer containing n or N exits, even if it also contains J.
		if (answer.contains("n") || answer.contains("N")){
			System.exit(0);
		}
	}
	
	public static void levelInfo(){
		Attribute attr = root.getAttribute("size");
		String text = attr.getValue();
		text = text.replace('(', ' ');
		text = text.replace(')', ' ');
		text = text.trim();
		String[] parts = text.split("[ (),]+");
		int x = Integer.parseInt(parts[0]);
		int y = Integer.parseInt(parts[1]);
		msg("Größe des Levels: " + x + " x " + y);
		
		attr = root.getAttribute("gravity");
		text = attr.getValue();
		text = text.replace('(', ' ');
		text = text.replace(')', ' ');
		text = text.trim();
		parts = text.split("[ (),]+");
		// Gravity uses the same "(a, b)" format as size, but its parts are parsed as floats.
		float gx = Float.parseFloat(parts[0]);
		float gy = Float.parseFloat(parts[1]);
		msg("Gravitation in x-Richtung: " + gx);
		msg("Gravitation in y-Richtung: " + gy);
		
		attr = root.getAttribute("supportedGameModes");
		text = attr.getValue();
		text = text.trim();
		parts = text.split("[ ,]+");
		msg("unterstützte Game-Modi:");
		for (String s : parts){
			msg(s);
		}
	}
	
	public static void checkModi(String objectsPath) throws JDOMException, IOException{
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File f = new File(objectsPath);
		Document objdoc = sax.build(f);
		Element objroot = objdoc.getRootElement();
		
		Attribute attr = root.getAttribute("supportedGameModes");
		String modesText = attr.getValue();
		modesText = modesText.trim();
		
		List<Element> objects = new ArrayList<Element>();
		String[] modes = modesText.split("[ ,]+");
		// Collects the elements two levels below each TileMapLayer, that is, the children of its
		// children, as the objects placed in the level.
		List<Element> layers = root.getChild("Layers").getChildren("TileMapLayer");
		for (Element e : layers){
			List<Element> tobjects = e.getChildren();
			for (Element elem : tobjects){
				List<Element> liste = elem.getChildren();
				for (Element obj : liste){
					objects.add(obj);
					if (obj.getName() == "PlayerObject"){
						e.getAttribute("id").getIntValue();
					}
				}
			}
		}
		// Only the GM_TIME_1P mode is checked: each child of the same-named element in the objects
		// file must match the name of at least one collected object, otherwise it is reported as
		// missing.
		for (String mode : modes){
			if (mode.equals("GM_TIME_1P")){
				List<Element> liste = objroot.getChild("GM_TIME_1P").getChildren();
				for (Element element : liste) {
					boolean found = false;
					for (Element obj : objects){
						if (obj.getName().equals(element.getName())){
							found = true;
						}
					}
					if (!found){
						msg("Für " + mode + " fehlt im Level: " + element.getName());
					}
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		if (parseArgs(args)){
			interactive();
		}
		// A FileNotFoundException from any of these four steps prints a message and ends without
		// writing output; other exceptions propagate out of main.
		try {
			parseMirrorTiles(mirrorFile);
			loadDocument(inputFile);
			levelInfo();
			checkModi(objectsFile);
		} catch (FileNotFoundException fnfe){
			msg("Datei nicht gefunden!");
			return;
		}
		getLayers();
		mirrorLayers();
		saveDocument(outputFile);
	}

}
