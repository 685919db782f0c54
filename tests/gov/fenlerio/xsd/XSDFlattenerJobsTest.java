/*
 * Drives the flattener end to end through its command-line entry point and through its flatten
 * call, using the root and broken sample trees. It checks standard output and error, the names of
 * the files written, the Readme text and, for some outputs, that a JAXP validator accepts a sample
 * instance. Each test calls main through run, which captures both streams into the out and err
 * fields, so assertions read those fields only after run returns. Outputs go to folders of the
 * TemporaryFolder rule, except one relative folder that a test removes itself.
 */
package gov.fenlerio.xsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of ../shared/JOBS.md that both parts offer, run against the part that compiles this
 * file, on the sample trees in testdata/ (the working folder is the part's folder).
 */
public class XSDFlattenerJobsTest {

    /**
     * Canonical paths, so the error messages and outputs compared below do not depend on the ../
     * form used to reach the trees.
     */
    private static final File ROOT = canonical("../testdata/root");
    private static final File BROKEN = canonical("../testdata/broken");
    /**
     * An instance of the Design root that also uses a Common element, so it only validates if the
     * flattened set carries both namespaces.
     */
    private static final String INSTANCE = "<dgn:DesignApplication xmlns:dgn=\"urn:example:Design\""
            + " xmlns:com=\"urn:example:Common\"><dgn:DesignTitle>Lamp</dgn:DesignTitle>"
            + "<com:Applicant><com:Name>Ada</com:Name></com:Applicant></dgn:DesignApplication>";
    /**
     * An instance of the Patent root whose only child comes from the Contact namespace.
     */
    private static final String PATENT = "<pat:PatentApplication xmlns:pat=\"urn:example:Patent\""
            + " xmlns:con=\"urn:example:Contact\"><con:Email>ada@example.org</con:Email></pat:PatentApplication>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Text printed by the last run to standard output and standard error; it is overwritten only
     * when main returns or throws past the finally block.
     */
    private String out;
    private String err;

    private static File canonical(String path) {
        try {
            return new File(path).getCanonicalFile();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String path(File root, String rel) {
        return new File(root, rel).getPath();
    }

    /**
     * Swaps in buffering streams, calls main and puts the old streams back in the finally block,
     * so a throwing main cannot leave System.out or System.err redirected for later tests.
     */
    private void run(String... args) throws Exception {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        // Auto-flush with UTF-8 means everything main prints is in the byte buffers before they
        // are decoded with the same charset.
        System.setOut(new PrintStream(o, true, "UTF-8"));
        System.setErr(new PrintStream(e, true, "UTF-8"));
        try {
            XSDFlattener.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        out = o.toString("UTF-8");
        err = e.toString("UTF-8");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Sorted so that the expected lists can be written alphabetically; dir.list() gives null for a
     * path that is not a folder, and the sort then throws.
     */
    private static List<String> names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * A TreeMap keys the texts by file name in order, so two folders compare equal only when they
     * hold the same names with the same contents.
     */
    private static Map<String, String> contents(File dir) throws IOException {
        Map<String, String> texts = new TreeMap<>();
        for (String name : names(dir)) {
            texts.put(name, read(new File(dir, name)));
        }
        return texts;
    }

    /** The "    +--" file names listed under the Readme line that ends with entry. */
    private static List<String> listedUnder(String readme, String entry) {
        // Finds the first line ending with entry and collects the lines right after it that start
        // with the four-space +-- prefix, stopping at the first line that does not. For a line
        // ending in "Design_V1_0.xsd [1  File -> 1  Component]" followed by "
        // +--Common_V3_0.xsd", the result holds "Common_V3_0.xsd"; a next line without the prefix
        // gives an empty list.
        String[] lines = readme.split("\n");
        List<String> under = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].endsWith(entry)) {
                for (int j = i + 1; j < lines.length && lines[j].startsWith("    +--"); j++) {
                    under.add(lines[j].substring("    +--".length()));
                }
                return under;
            }
        }
        // An entry absent from the Readme fails the test here, with the whole Readme in the
        // message.
        throw new AssertionError(entry + " not in " + readme);
    }

    @Test
    public void helpPrintsTheUsage() throws Exception {
        // Both help spellings must print the same usage text to standard error.
        for (String option : new String[] {"-?", "-help"}) {
            run(option);
            assertTrue(err, err.startsWith("Usage:  java -jar SchemaFlattener.jar [-options]"));
        }
    }

    @Test
    public void versionIsPrinted() throws Exception {
        run("-version");
        assertEquals("SchemaFlattener version \"1.0.0\"", err.trim());
    }

    @Test
    public void wrongUsageIsRefused() throws Exception {
        String outDir = path(tmp.getRoot(), "out");
        // No arguments, an unknown option, the -g option with its inputs, and -f with one argument
        // too many; each must be refused.
        String[][] argLists = {{}, {"-x"}, {"-g", ROOT.getPath(), outDir}, {"-f", ROOT.getPath(), outDir, "x"}};
        for (String[] args : argLists) {
            run(args);
            assertTrue(err, err.startsWith("Invalid Usage!!") && err.contains("-version     print SchemaFlattener version"));
        }
        // None of the refused calls may create the output folder.
        assertFalse(new File(outDir).exists());
    }

    /**
     * Compiles the written schema with the W3C XML Schema factory and validates the instance
     * against it; any schema or instance error throws and fails the calling test.
     */
    private static void validate(File schema, String instance) throws Exception {
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator()
                .validate(new StreamSource(new StringReader(instance)));
    }

    @Test
    public void wholeRootFolderGivesMonolithsAndFlattenedSets() throws Exception {
        File outDir = tmp.newFolder("out");
        // With no option and the whole root folder as input, both namespace monoliths and
        // flattened sets are written into one folder.
        run(ROOT.getPath(), outDir.getPath());
        assertTrue(out, out.endsWith("Completed."));
        // Patent is held only in a Document folder and gets no monolith; Contact has no version
        assertEquals(Arrays.asList("Common_V3_0.xsd", "Contact.xsd", "DGN_Applicant.xsd", "DGN_Applicant_Common.xsd",
                "DGN_Applicant_Trademark.xsd", "DesignApplication.xsd", "DesignApplication_Common.xsd",
                "Design_V1_0.xsd", "MathML.xsd", "PatentApplication.xsd", "PatentApplication_Contact.xsd", "Readme.txt",
                "Trademark_V2_0.xsd"), names(outDir));
        String readme = read(new File(outDir, "Readme.txt"));
        // The monolith section comes first, and its first entry lists two source files turned into
        // two components.
        assertTrue(readme, readme.startsWith("Total Number of Namespace Monolithic Schemas: 4\n"
                + "1. Common_V3_0.xsd [2  Files -> 2  Components]\n"));
        assertTrue(readme, readme.contains("\nTotal Number of Flattened Schemas: 3\n"));
        // A nested set is shown under its root with a two-space +-- prefix.
        assertTrue(readme, readme.contains("\nDesignApplication.xsd [3  Files -> 2  Components]\n"
                + "  +--DesignApplication_Common.xsd [2  Files -> 2  Components]\n"));
        // Passing validation shows that the flattened Design root resolves the Common elements
        // used in INSTANCE.
        validate(new File(outDir, "DesignApplication.xsd"), INSTANCE);
        // a root that only imports its type, by an import that names its namespace last
        validate(new File(outDir, "PatentApplication.xsd"), PATENT);
        // the monolith imports the copied MathML.xsd, whatever version that file carries
        validate(new File(outDir, "Common_V3_0.xsd"), "<com:Name xmlns:com=\"urn:example:Common\">Ada</com:Name>");
    }

    @Test
    public void chosenDocumentsGiveOnlyTheirSets() throws Exception {
        String doc = path(ROOT, "Design/Document/DesignApplication.xsd");
        List<String> oneSet = Arrays.asList("DesignApplication.xsd", "DesignApplication_Common.xsd", "MathML.xsd",
                "Readme.txt");
        List<String> twoSets = Arrays.asList("DGN_Applicant.xsd", "DGN_Applicant_Common.xsd",
                "DGN_Applicant_Trademark.xsd", "DesignApplication.xsd", "DesignApplication_Common.xsd", "MathML.xsd",
                "Readme.txt");
        // One document; two documents joined by a comma; the Document folder; and the Design
        // folder above it. Every input but the single document gives both sets, so a folder input
        // picks up Applicant.xsd as well.
        String[] inputs = {doc, doc + "," + path(ROOT, "Design/Document/Applicant.xsd"),
            path(ROOT, "Design/Document"), path(ROOT, "Design")};
        for (String input : inputs) {
            File outDir = tmp.newFolder();
            run(input, outDir.getPath());
            assertEquals(input, input.equals(doc) ? oneSet : twoSets, names(outDir));
            String readme = read(new File(outDir, "Readme.txt"));
            // Chosen documents produce no monolith section, so the Readme opens with the
            // flattened-schema count.
            assertTrue(readme, readme.startsWith("Total Number of Flattened Schemas: "));
        }
    }

    @Test
    public void relativePathsGiveWhatAbsolutePathsGive() throws Exception {
        File absFileOut = tmp.newFolder("absFile");
        run(path(ROOT, "Design/Document/DesignApplication.xsd"), absFileOut.getPath());
        File absFolderOut = tmp.newFolder("absFolder");
        run(path(ROOT, "Design/Document"), absFolderOut.getPath());
        File relFolderOut = tmp.newFolder("relFolder");
        // A relative path with a .. segment through Common must resolve to the same Document
        // folder and give the same output as the absolute form.
        run("../testdata/root/Common/../Design/Document", relFolderOut.getPath());
        assertEquals(contents(absFolderOut), contents(relFolderOut));
        // a bare output folder name is made in the working folder
        File relFileOut = new File("rel-out-" + System.nanoTime());
        try {
            run("../testdata/root/Design/Document/DesignApplication.xsd", relFileOut.getName());
            assertEquals(contents(absFileOut), contents(relFileOut));
        } finally {
            for (File f : relFileOut.listFiles()) {
                f.delete();
            }
            relFileOut.delete();
        }
    }

    @Test
    public void ownFolderOptionWritesEachSetInItsFolder() throws Exception {
        File outDir = tmp.newFolder("out");
        // With -f, each flattened set goes into a subfolder named after its root, while monoliths
        // stay at the top level.
        run("-f", ROOT.getPath(), outDir.getPath());
        assertEquals(Arrays.asList("Common_V3_0.xsd", "Contact.xsd", "DGN_Applicant", "DesignApplication",
                "Design_V1_0.xsd", "MathML.xsd", "PatentApplication", "Readme.txt", "Trademark_V2_0.xsd"), names(outDir));
        File own = new File(outDir, "DesignApplication");
        assertEquals(Arrays.asList("DesignApplication.xsd", "DesignApplication_Common.xsd", "MathML.xsd", "Readme.txt"),
                names(own));
        // The subfolder gets its own Readme, headed by the set's dependency details.
        assertTrue(read(new File(own, "Readme.txt")).startsWith("DesignApplication.xsd dependency details:\n"
                + "DesignApplication.xsd [3  Files -> 2  Components]\n"));
        String readme = read(new File(outDir, "Readme.txt"));
        // The top-level Readme numbers the set and shows its subfolder path above the root entry.
        assertTrue(readme, readme.contains("2. DesignApplication.xsd dependency details:\n/DesignApplication\n"
                + "+--DesignApplication.xsd [3  Files -> 2  Components]\n"));
    }

    @Test
    public void collidingRootNameGetsTheNamespaceAlias() throws Exception {
        // Applicant.xsd shares its name with a schema of another namespace, so in one flat folder
        // its set is prefixed with the DGN alias.
        String applicant = path(ROOT, "Design/Document/Applicant.xsd");
        File outDir = tmp.newFolder("out");
        run(applicant, outDir.getPath());
        assertEquals(Arrays.asList("DGN_Applicant.xsd", "DGN_Applicant_Common.xsd", "DGN_Applicant_Trademark.xsd",
                "MathML.xsd", "Readme.txt"), names(outDir));
        File ownOut = tmp.newFolder("own");
        run("-f", applicant, ownOut.getPath());
        assertEquals(Arrays.asList("DGN_Applicant", "Readme.txt"), names(ownOut));
        // Inside its own folder the prefix is dropped from the files; only the folder name carries
        // it.
        assertEquals(Arrays.asList("Applicant.xsd", "Applicant_Common.xsd", "Applicant_Trademark.xsd", "MathML.xsd",
                "Readme.txt"), names(new File(ownOut, "DGN_Applicant")));
    }

    @Test
    public void repeatedSchemaAttributesAreReportedAsErrors() throws Exception {
        File outDir = tmp.newFolder("out");
        run(path(BROKEN, "Design/Document/Broken.xsd"), outDir.getPath());
        assertTrue(out, out.contains("Completed with Error"));
        String readme = read(new File(outDir, "Readme.txt"));
        assertTrue(readme, readme.startsWith("[ERROR] "));
        // The version attribute appears with two values across the broken files, and both are
        // listed in one error line.
        assertTrue(readme, readme.contains("[ERROR] Broken.xsd has inconsistent schema attribute entry: version=V1_0,V1_1; \n"));
    }

    @Test
    public void readmeListsOnlyTheFilesEachSchemaImports() throws Exception {
        File outDir = tmp.newFolder("out");
        run(ROOT.getPath(), outDir.getPath());
        String readme = read(new File(outDir, "Readme.txt"));
        // Compared as sets because only the membership of the import list is asserted, not its
        // order.
        assertEquals(new HashSet<>(Arrays.asList("Common_V3_0.xsd", "Trademark_V2_0.xsd")),
                new HashSet<>(listedUnder(readme, "Design_V1_0.xsd [1  File -> 1  Component]")));
        assertEquals(Collections.emptyList(), listedUnder(readme, "Trademark_V2_0.xsd [1  File -> 1  Component]"));
        assertEquals(Collections.singletonList("MathML.xsd"),
                listedUnder(readme, "DGN_Applicant_Common.xsd [2  Files -> 2  Components]"));
        assertEquals(Collections.emptyList(),
                listedUnder(readme, "DGN_Applicant_Trademark.xsd [1  File -> 1  Component]"));
    }

    @Test
    public void badInputIsRefusedAndNothingIsWritten() throws Exception {
        File outside = tmp.newFolder("outside");
        File stray = new File(outside, "Name.xsd");
        Files.copy(new File(ROOT, "Common/Name.xsd").toPath(), stray.toPath());
        String outDir = path(tmp.getRoot(), "out");
        // Each pair is an input and a fragment of the message it must produce: a missing file, a
        // folder with no document to flatten, files mixed with folders, a file outside any root
        // tree, and documents from two different roots.
        String[][] cases = {
            {path(ROOT, "Design/Document/Missing.xsd"), "Invalid input - empty file"},
            {path(ROOT, "Common"), "Invalid input file: " + path(ROOT, "Common")},
            {path(ROOT, "Common/Name.xsd") + "," + path(ROOT, "Design"), "List must be of the same type files or folders"},
            {stray.getPath(), "Invalid input file:\n" + stray.getCanonicalPath()},
            {path(ROOT, "Design/Document/Applicant.xsd") + "," + path(BROKEN, "Design/Document/Broken.xsd"),
                "Must be from single root folder"}};
        for (String[] c : cases) {
            run(c[0], outDir);
            assertTrue(err, err.startsWith("Invalid Usage!!\n") && err.contains(c[1]) && err.contains("Options:"));
        }
        // A refused input must not create the output folder.
        assertFalse(new File(outDir).exists());

        // An existing plain file as output is refused, as is a folder whose parents do not exist.
        File outFile = tmp.newFile("out.txt");
        run(ROOT.getPath(), outFile.getPath());
        assertTrue(err, err.contains("Output must be a folder: " + outFile.getPath()));
        String unmade = path(tmp.getRoot(), "no/such/out");
        run(ROOT.getPath(), unmade);
        assertTrue(err, err.contains("Cannot write output folder: " + unmade));
        // Only the two entries the test made remain under the temporary root, and the file stays
        // empty, so neither refused run wrote anything.
        assertEquals(Arrays.asList("out.txt", "outside"), names(tmp.getRoot()));
        assertEquals(0, outFile.length());
    }

    @Test
    public void flattenCallWritesChosenSetsAndTellsWhetherErrorsWereRecorded() throws Exception {
        File outDir = tmp.newFolder("out");
        // The final true asks for a folder per set, like -f, and the true result means no errors
        // were recorded.
        assertTrue(new XSDFlattener().flatten(ROOT.getPath(), outDir.getPath(),
                Collections.singletonList(path(ROOT, "Design/Document/DesignApplication.xsd")), true));
        assertEquals(Arrays.asList("DesignApplication", "Readme.txt"), names(outDir));
        assertEquals(Arrays.asList("DesignApplication.xsd", "DesignApplication_Common.xsd", "MathML.xsd", "Readme.txt"),
                names(new File(outDir, "DesignApplication")));
        File errOut = tmp.newFolder("err");
        // The broken tree records errors, so the same call returns false.
        assertFalse(new XSDFlattener().flatten(BROKEN.getPath(), errOut.getPath(),
                Collections.singletonList(path(BROKEN, "Design/Document/Broken.xsd")), false));
    }
}
