/*
 * Checks the merge rules of XSDFile's per-namespace maps: the dependency chain list and the
 * imported-namespace and referred-entry sets. Each test adds to the same key more than once and
 * compares the stored collection afterwards.
 */
package gov.fenlerio.xsd.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

public class XSDFileTest {

    /**
     * Builds a file in the Common namespace; only name, path and text vary between callers, and
     * text is set so a differing text can be shown not to matter.
     */
    private static XSDFile file(String name, String path, String text) {
        XSDFile xf = new XSDFile();
        xf.setName(name);
        xf.setPath(path);
        xf.setNamespaceAlias("com");
        xf.setTargetNamespace("urn:example:Common");
        xf.setText(text);
        return xf;
    }

    @Test
    public void dependencyChainKeepsEachFileOnceAndInsertsAtAnIndex() {
        XSDFile root = new XSDFile();
        XSDFile name = file("Name.xsd", "/r/Common/Name.xsd", "a");
        XSDFile other = file("Name.xsd", "/r/Other/Name.xsd", "a");
        XSDFile address = file("Address.xsd", "/r/Common/Address.xsd", "b");
        root.addDependencyChain("urn:example:Common", name);
        // This entry has the same path as name but a different text, and it is dropped even though
        // an index is given, so the list stays [name].
        root.addDependencyChain("urn:example:Common", file("Name.xsd", "/r/Common/Name.xsd", "other text"), 0);
        // Same file name but another path, so it counts as a different file and is appended:
        // [name, other].
        root.addDependencyChain("urn:example:Common", other);
        // Inserting at index 1 puts address between the two: [name, address, other], the order the
        // assertion expects.
        root.addDependencyChain("urn:example:Common", address, 1);
        assertEquals(Arrays.asList(name, address, other), root.getDependencyChain().get("urn:example:Common"));
    }

    @Test
    public void dependencyNamespacesMergeIntoOneSetPerNamespace() {
        XSDFile root = new XSDFile();
        root.addDependencyImportedNamespaces("urn:example:Design", Arrays.asList("urn:a", "urn:b"));
        root.addDependencyImportedNamespaces("urn:example:Design", Arrays.asList("urn:b", "urn:c"));
        root.addDependencyImportedNamespace("urn:example:Design", "urn:a");
        root.addDependencyReferredNamespaceEntry("urn:example:Design", "xmlns:com=\"urn:a\"");
        root.addDependencyReferredNamespaceEntries("urn:example:Design", Arrays.asList("xmlns:com=\"urn:a\"", "xmlns:x=\"urn:x\""));
        // urn:b given twice and urn:a given again by the single-value adder still leave three
        // members, so the lists merge into one set per namespace.
        assertEquals(new HashSet<>(Arrays.asList("urn:a", "urn:b", "urn:c")),
                root.getDependencyImportedNamespaces().get("urn:example:Design"));
        assertEquals(new HashSet<>(Arrays.asList("xmlns:com=\"urn:a\"", "xmlns:x=\"urn:x\"")),
                root.getDependencyReferredNamespaceEntries().get("urn:example:Design"));
    }
}
