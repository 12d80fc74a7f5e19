/*
 * Checks, without opening a window, the file filter and how operations name their output and order
 * mkgmap's arguments.
 */
package tim.mkgmapgui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the convert and combine jobs rest on. */
public class RulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileFilterTakesFoldersAndSuffixOfAnyCase() throws Exception {
		SingleFileFilter osm = new SingleFileFilter("OSM files", ".osm");
		// Folders are accepted, so a chooser can browse into them.
		assertTrue(osm.accept(tmp.newFolder("maps")));
		assertTrue(osm.accept(new File("MAP.OSM")));
		// A name made only of the suffix is rejected.
		assertFalse(osm.accept(new File(".osm")));
		assertFalse(osm.accept(new File("map.img")));
		assertFalse(osm.acceptFilename(null));
	}

	@Test
	public void operationsAppendImgAndPutGmapsuppFirst() {
		assertEquals(new File("out.img").getAbsoluteFile(),
				Operation.makeConvertOperation(new File("a.osm"), "63240001", new File("out")).getRequestedFile());
		assertEquals(new File("OUT.IMG"),
				Operation.makeConvertOperation(new File("a.osm"), "63240001", new File("OUT.IMG")).getRequestedFile());

		Operation combine = Operation.makeCombineOperation(new String[] {"/a.img", "/b.img"}, new File("all"));
		// --gmapsupp comes before the inputs, and the output is gmapsupp.img whatever name was
		// requested.
		assertArrayEquals(new String[] {"--gmapsupp", "/a.img", "/b.img"}, combine.getArgs());
		assertEquals(new File("gmapsupp.img"), combine.getOutputFile());
	}
}
