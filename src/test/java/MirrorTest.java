/*
 * Tests Mirror end to end by starting it as a separate java process for each run. Each run happens
 * in a temporary folder that holds copies of mirror.xml, the example level and objects.xml. The
 * run helper feeds a console answer on standard input and returns the combined output. The tests
 * then check that output, which files exist, and the tile grids that the cells helper reads back
 * with JDOM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Startet Mirror je Test in einer eigenen JVM, da das Programm seinen Zustand
 * in statischen Feldern hält und usage() mit System.exit endet.
 */
public class MirrorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	@Before
	public void copyFiles() throws Exception {
		// A fresh folder per test keeps output files such as level.mir from one test out of the
		// next.
		dir = tmp.newFolder();
		Files.copy(new File("mirror.xml").toPath(), new File(dir, "mirror.xml").toPath());
		Files.copy(new File("example/level.xml").toPath(), new File(dir, "level.xml").toPath());
		Files.copy(new File("objects.xml").toPath(), new File(dir, "objects.xml").toPath());
	}

	private String run(String answer, String... args) throws Exception {
		// The child JVM gets this test's own classpath so that it can load Mirror and the XML
		// library.
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), "Mirror"));
		cmd.addAll(Arrays.asList(args));
		// The log sits in the temporary root, not in dir, so it never counts among dir's files
		// when a test checks how many there are.
		File log = new File(tmp.getRoot(), "ausgabe.txt");
		// Merging stderr into stdout lets the assertions find messages from either stream.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		OutputStream in = p.getOutputStream();
		in.write(answer.getBytes());
		// Closing stdin ends the input, so a prompt that reads it sees the given answer or end of
		// input and does not wait.
		in.close();
		p.waitFor();
		return new String(Files.readAllBytes(log.toPath()));
	}

	/** Zellen der Zeilen eines Layers: [Zeile][Spalte] */
	private int[][] cells(String file, int layer) throws Exception {
		Element root = new SAXBuilder().build(new File(dir, file)).getRootElement();
		// The index picks the n-th TileMapLayer under Layers, in document order.
		Element tileMapLayer = (Element) root.getChild("Layers").getChildren("TileMapLayer").get(layer);
		List<?> rows = tileMapLayer.getChildren("Row");
		int[][] result = new int[rows.size()][];
		for (int i = 0; i < rows.size(); i++) {
			// Any run of non-digits separates numbers, so a row like "1, 3,5" gives 1, 3 and 5.
			String[] parts = ((Element) rows.get(i)).getTextTrim().split("\\D+");
			result[i] = new int[parts.length];
			for (int j = 0; j < parts.length; j++) {
				result[i][j] = Integer.parseInt(parts[j]);
			}
		}
		return result;
	}

	@Test
	public void mirrorsEveryLayerLeftToRight() throws Exception {
		run("", "-in=level.xml", "-f");
		assertArrayEquals(new int[][] { { 1, 3, 5, 3, 2 }, { 0, 1, 3, 2, 0 }, { 3, 3, 3, 3, 3 } }, cells("level.mir", 0));
		assertArrayEquals(new int[][] { { 0, 0, 0, 0, 0 }, { 0, 0, 5, 0, 0 }, { 0, 0, 0, 0, 0 } }, cells("level.mir", 1));
		String tiles = new String(Files.readAllBytes(new File(dir, "mirror.xml").toPath()), "UTF-8");
		// Removing the mapping of tile 1 leaves tile 1 unchanged, so the right edge reads 1
		// instead of 2 below.
		Files.write(new File(dir, "mirror.xml").toPath(), tiles.replace("<Tile id=\"1\">2</Tile>", "").getBytes("UTF-8"));
		run("", "-in=level.xml", "-f");
		assertArrayEquals(new int[][] { { 1, 3, 5, 3, 1 }, { 0, 1, 3, 1, 0 }, { 3, 3, 3, 3, 3 } }, cells("level.mir", 0));
	}

	@Test
	public void mirrorsOneLayerRightToLeftWithOwnTilesAndOutput() throws Exception {
		// Once renamed, the default mirror.xml is gone, so the tiles can only come from the -mT
		// file.
		new File(dir, "mirror.xml").renameTo(new File(dir, "tiles.xml"));
		run("", "-in=level.xml", "-r", "-id=2", "-out=out.xml", "-mT=tiles.xml", "-f");
		// Only the layer picked by -id changes; layer 0 must match the input.
		assertArrayEquals(cells("level.xml", 0), cells("out.xml", 0));
		assertArrayEquals(new int[][] { { 1, 4, 0, 5, 2 }, { 0, 0, 4, 0, 0 }, { 0, 0, 0, 0, 0 } }, cells("out.xml", 1));
	}

	@Test
	public void asksBeforeWriting() throws Exception {
		// Answering n declines, so no output file may appear.
		assertTrue(run("n\n", "-in=level.xml").contains("Fortsetzen?"));
		assertFalse(new File(dir, "level.mir").exists());
		run("j\n", "-in=level.xml");
		assertTrue(new File(dir, "level.mir").exists());
	}

	@Test
	public void helpWithoutInputAndMessageForMissingFile() throws Exception {
		assertTrue(run("", "-f").contains("notwendige Angabe: -in"));
		assertTrue(run("", "-in=fehlt.xml", "-f").contains("Datei nicht gefunden!"));
		// Only the three copied files remain, so the failed runs wrote nothing.
		assertEquals(3, dir.list().length);
		new File(dir, "objects.xml").delete();
		assertTrue(run("", "-in=level.xml", "-f").contains("Datei nicht gefunden!"));
		assertFalse(new File(dir, "level.mir").exists());
	}

	@Test
	public void printsLevelInfoAndMissingObjects() throws Exception {
		String out = run("", "-in=level.xml", "-f");
		assertTrue(out.contains("des Levels: 5 x 3") && out.contains("y-Richtung: 9.81") && out.contains("GM_TIME_1P"));
		assertFalse(out.contains("fehlt im Level"));
		String level = new String(Files.readAllBytes(new File(dir, "level.xml").toPath()), "UTF-8");
		// Without GoalObject the level lacks an object that GM_TIME_1P needs, yet output is still
		// written.
		Files.write(new File(dir, "ohneZiel.xml").toPath(), level.replace("<GoalObject />", "").getBytes("UTF-8"));
		assertTrue(run("", "-in=ohneZiel.xml", "-f").contains("GM_TIME_1P fehlt im Level: GoalObject"));
		assertTrue(new File(dir, "ohneZiel.mir").exists());
	}
}
