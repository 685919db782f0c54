/*
 * Runs the flattener on the broken sample tree with one chosen document and checks that it reports
 * failure. It also checks that the Readme it writes begins with an error line and names both the
 * missing include and the missing import.
 */
package gov.fenlerio.xsd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 001 alone reports includes and imports that are not found. */
public class XSDFlattenerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingIncludeAndImportAreReported() throws Exception {
        // The relative path resolves against the working folder, which is the part's folder, so
        // the sample trees sit one level up.
        File broken = new File("../testdata/broken").getCanonicalFile();
        File outDir = tmp.newFolder("out");
        // The final false asks for one flat output folder rather than a folder per set, and the
        // false result is how the call says errors were recorded.
        assertFalse(new XSDFlattener().flatten(broken.getPath(), outDir.getPath(),
                Collections.singletonList(new File(broken, "Design/Document/Broken.xsd").getPath()), false));
        String readme = new String(Files.readAllBytes(new File(outDir, "Readme.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(readme, readme.startsWith("[ERROR] "));
        assertTrue(readme, readme.contains("[ERROR] Include entry Missing.xsd file referenced in BrokenType.xsd not found.\n"));
        assertTrue(readme, readme.contains("[ERROR] Import entry Absent.xsd file referenced in BrokenType.xsd not found.\n"));
    }
}
