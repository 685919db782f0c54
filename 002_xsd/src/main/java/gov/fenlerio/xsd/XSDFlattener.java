/*
 * Flattens a folder tree of XML Schema files into one schema file per target namespace for each
 * chosen root schema, and can also write one monolithic schema per namespace. main checks the
 * command-line input and output, then flatten collects the files, parses each into an XSDFile by
 * splitting its text on ">" and sorting the pieces into imports, includes, documentation and body
 * text, and picks the root schemas. For each root, a dependency chain maps each namespace to the
 * files reached through includes and imports, drawn from a working copy of the file pool that is
 * used up as files are visited. The writers then emit a schema header, generated import entries
 * and the joined body texts, and copy files under the two standards namespaces as they are.
 * Problems gather in the shared errors list and, with per-file counts of files and components, end
 * up in a Readme.txt summary.
 */
package gov.fenlerio.xsd;

import gov.fenlerio.xsd.model.XSDFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class XSDFlattener {

    /**
     * Written as the first line of every output schema. During parsing, only a piece starting with
     * this exact text is stored as the declaration, so a declaration written with other attributes
     * or quoting falls through to the other checks.
     */
    private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    private static final String MATHML_BASE = "http://www.w3.org/1998/Math/MathML";
    private static final String OASIS_BASE = "http://www.oasis-open.org/tables/exchange/";
    /**
     * Both the xsd: and xs: prefixes are recognised for the schema element only; every other tag
     * test below expects the xsd: prefix, and the output always uses xsd:.
     */
    private static final String SCHEMA_TAG_START = "<xsd:schema";
    private static final String SCHEMA_TAG_END = "</xsd:schema>";
    private static final String SCHEMA_TAG2_START = "<xs:schema";
    private static final String SCHEMA_TAG2_END = "</xs:schema>";
    private static final String ANOT_TAG_START = "<xsd:annotation>";
    private static final String ANOT_TAG_END = "</xsd:annotation>";
    private static final String ELM_TAG_START = "<xsd:element";
    private static final String ATRB_TAG_START = "<xsd:attribute";
    private static final String COMP_TYP_TAG_START = "<xsd:complexType";
    private static final String SMPL_TYP_TAG_START = "<xsd:simpleType";
    /**
     * These two match only when the tag name is followed by a single space.
     */
    private static final String IMPORT_TAG_START = "<xsd:import ";
    private static final String INCLUDE_TAG_START = "<xsd:include ";
    private static final String XSD_EXT = ".xsd";
    /**
     * Compared exactly and case-sensitively with a file's immediate parent folder name; these
     * names decide how each file is read, named and grouped.
     */
    private static final String COM_FLDR = "Common";
    private static final String DOC_FLDR = "Document";
    private static final String EXT_STND_FLDR = "ExternalStandards";
    private static final String XMLNS = "xmlns:";
    private static final String TARGET_NS = "targetNamespace";
    private static final String NS_ATTR = "namespace=";
    private static final String SCHEMA_LOC_ATTR = "schemaLocation=";
    private static final String VERSION_ATTR = "version=";
    private static final String NAME_ATTR = "name=";
    private static final String TYPE_ATTR = "type=";
    private static final String NL = "\n";
    private static final String CR = "\r";
    private static final String TAB = "\t";
    private static final String ABKT_END = ">";
    private static final String LSQBKT = "[";
    private static final String RSQBKT = "]";
    private static final String SINGLE_SPACE = " ";
    private static final String DBL_SPACE = "  ";
    private static final String DBL_QT = "\"";
    private static final String EQ = "=";
    private static final String EMPTY = "";
    private static final String FWSL = "/";
    private static final String BWSL = "\\";
    private static final String USCR = "_";
    private static final String COLN = ":";
    private static final String SEMI_COLN = ";";
    private static final String COMMA = ",";
    private static final String DOT = ".";
    private static final String DOTDOT = "..";
    private static final String DASH = "-";
    private static final String PLUS = "+";

    /**
     * Recognised only as the first of exactly three arguments.
     */
    private static final String OWN_FOLDER_OPTION = "-f";
    /**
     * Recognised only as the sole argument, like the two help options.
     */
    private static final String VERSION_OPTION = "-version";
    private static final String HELP_OPTION1 = "-help";
    private static final String HELP_OPTION2 = "-?";

    /**
     * Written into the output folder, and with -f also into each root's own sub-folder; an
     * existing file of that name is overwritten.
     */
    private static final String SUMMARY_FILE_NAME = "Readme.txt";

    private static final String ERROR = "[ERROR] ";
    private static final String INC_ATR_ERROR_MSG = " has inconsistent schema attribute entry: ";

    private static final String VERSION = "1.0.0";
    private static final String USAGE =
            "java -jar SchemaFlattener.jar [-options] <Input XSDs Folder/File/List-of-Files> <Output XSDs Folder>\n"
            + "\n"
            + "        java -jar SchemaFlattener.jar <Input XSDs Folder/File/List-of-Files> <Output XSDs Folder>\n"
            + "\t       (to flatten Input XSDs from a Folder/File/List-of-Files to Output XSDs Folder)\n"
            + "\n"
            + "    or  java -jar SchemaFlattener.jar -f <Input XSDs Folder/File> <Output XSDs Folder>\n"
            + "\t       (to flatten Input XSDs from a Folder/File/List-of-Files to Output XSDs Folder with a sub-folder for each schema being flattened from input)\n"
            + "\n"
            + "Options:\n"
            + "\t-f           write output file in its own sub-folder named after flattened input XSD from input\n"
            + "\t-?           print this help message\n"
            + "\t-help        print this help message\n"
            + "\t-version     print SchemaFlattener version\n"
            + "\n"
            + "\tNote: \"Input XSDs Folder/File/List-of-Files\" must comply with WIPO Design/Structured format\n"
            + "\t      \"Output XSDs Folder\"  Folder where flattened XSD file(s) will be written\n";

    /**
     * Collects messages from addError across every flatten call made on this instance. flatten
     * reports failure whenever the list is non-empty, and main reads its size to word the final
     * message.
     */
    private List<String> errors = null;

    public XSDFlattener() {
        this.errors = new ArrayList<>();
    }

    private void addError(String errorMsg) {

        // Each message becomes "[ERROR] message" plus a newline, so joining the entries gives one
        // line per error.
        this.errors.add(ERROR.concat(errorMsg).concat(NL));
    }

    /**
     * Turns every found file into a parsed XSDFile, in the order of the input list. Files directly
     * under ExternalStandards are read only partly and parsed up to their schema element; all
     * others are read and parsed in full, including type files.
     */
    private List<XSDFile> buildXSDFiles(List<File> files) throws IOException {
        List<XSDFile> xsdFiles = new ArrayList<>();
        if (files.isEmpty()) {
            return xsdFiles;
        }
        XSDFile xf;
        for (File file : files) {
            xf = null;
            // Only the immediate parent folder name is tested, so a file in any sub-folder of
            // ExternalStandards is read in full.
            if (file.getParentFile().getName().equals(EXT_STND_FLDR)) {
                xf = createXSDFile(file, false);
                parseXSDFile(xf,true);
            } else {
                xf = createXSDFile(file, true);
                parseXSDFile(xf);
            }
            if (xf != null) {
                xsdFiles.add(xf);
            }
        }
        return xsdFiles;
    }

    /**
     * Picks the roots from the parsed files, in case-insensitive order of the given paths. Only
     * entries ending in ".xsd" are used, trimmed and case-insensitively. Paths are compared to
     * XSDFile.getPath() as plain strings, so both must be in the same canonical form.
     */
    private List<XSDFile> getRootXSDs(List<XSDFile> xsdFiles, List<String> rootComps) throws IOException {
        List<XSDFile> rootXsds = new ArrayList<>();
        if (xsdFiles.isEmpty()) {
            return rootXsds;
        }
        // With no candidate paths no root is picked, and flatten then reports the input as having
        // no valid structured XSDs.
        if (rootComps != null && !rootComps.isEmpty()) {
            String[] sortedRootComps = new String[rootComps.size()];
            rootComps.toArray(sortedRootComps);
            Arrays.sort(sortedRootComps, String.CASE_INSENSITIVE_ORDER);
            for (String rootComp : sortedRootComps) {
                if (!rootComp.trim().toLowerCase().endsWith(XSD_EXT)) {
                    continue;
                }
                // Only the first XSDFile with an equal path is taken; a path listed twice is added
                // twice, since both sorted copies find the same file.
                for (XSDFile xf : xsdFiles) {
                    if (xf.getPath().equals(rootComp)) {
                        rootXsds.add(xf);
                        break;
                    }
                }
            }
        }
        HashMap<String, List<XSDFile>> depChain;

        List<XSDFile> xsdFls;
        List<XSDFile> runDepXsdList = new ArrayList<>();
        for (XSDFile rootXsd : rootXsds) {
            // Each root gets a fresh copy of the whole pool because fetchIncludes and fetchImports
            // remove files from the list they are given as they visit them; sharing one list would
            // leave later roots without the files an earlier root had already claimed.
            xsdFls = new ArrayList<>();
            xsdFls.addAll(xsdFiles);
            depChain = getDependencyChain(rootXsd, xsdFls);
            rootXsd.setDependencyChain(depChain);
            // runDepXsdList gathers the distinct dependency files of all roots together, tested
            // with contains, so a name collision is judged across the whole run rather than per
            // root.
            for (Map.Entry<String, List<XSDFile>> entry : depChain.entrySet()) {
                for (XSDFile depXsd : entry.getValue()) {
                    if (!runDepXsdList.contains(depXsd)) {
                        runDepXsdList.add(depXsd);
                    }
                }
            }
            xsdFls = null;
        }
        // Done only after every chain is built so each root is checked against the complete union.
        // Example: if two dependency files in different folders are both named "Order.xsd" and a
        // root is "Order.xsd", that root is flagged and its output names get the alias prefix.
        for (XSDFile rootXsd : rootXsds) {
            rootXsd.setNameCollision(hasNameCollision(rootXsd.getName(), runDepXsdList));
        }
        return rootXsds;
    }

    /**
     * Counts exact, case-sensitive name matches; two or more mean a collision, so a single match
     * or none returns false.
     */
    private boolean hasNameCollision(String filename, List<XSDFile> files) {
        int fileCnt = 0;
        for (XSDFile file : files) {
            if (file.getName().equals(filename)) {
                ++fileCnt;
            }
        }
        return fileCnt > 1;
    }

    /**
     * Reads the file as UTF-8 line by line and adds "\n" back to each line. With readEntireFile
     * false, lines are added only while getNumberOfLines() is below 50, which keeps the head of
     * the file where the schema element sits; the rest of the stream is still read but dropped.
     */
    private XSDFile createXSDFile(File file, boolean readEntireFile) throws IOException {
        XSDFile xf = new XSDFile();
        xf.setName(file.getName());
        xf.setPath(file.getPath());
        xf.setParentFolder(file.getParentFile().getName());
        try (Stream<String> stream = Files.lines(Paths.get(file.toURI()), StandardCharsets.UTF_8)) {
            stream.forEach(s -> {
                if (readEntireFile || !readEntireFile && xf.getNumberOfLines() < 50) {
                    xf.addContent(s.concat(NL));
                }
            });
        }
        return xf;
    }

    /**
     * Builds the map from namespace to the files of that namespace reached from the root, and
     * records on the root the imported namespaces and xmlns entries of each namespace's files. The
     * given list is used up by the walks below.
     */
    private HashMap<String, List<XSDFile>> getDependencyChain(XSDFile rootXsdFile, List<XSDFile> xsdFiles) {
        HashMap<String, List<XSDFile>> depXsds = new HashMap<>();
        List<String> includes = rootXsdFile.getIncludes();
        // The root itself is not added here; only the files it includes, directly or through other
        // includes, under its own target namespace, plus everything those files import.
        fetchIncludes(rootXsdFile.getTargetNamespace(), getIncludedXSDNames(includes), xsdFiles, depXsds);
        // The root's own imports are followed only when it has no includes; otherwise imports are
        // reached through the included files in fetchIncludes. With nothing included, the root's
        // own namespace still gets a key, and its file takes the root's own xmlns entries.
        if ((includes == null) || (includes != null && includes.isEmpty())) {
            List<String> imports = rootXsdFile.getImports();
            fetchImports(getImportedXSDNames(imports), xsdFiles, depXsds);
            // putIfAbsent keeps any list already filled by imports that lead back into the root's
            // own namespace.
            depXsds.putIfAbsent(rootXsdFile.getTargetNamespace(), new ArrayList<>());
            rootXsdFile.addDependencyReferredNamespaceEntries(rootXsdFile.getTargetNamespace(), rootXsdFile.getReferredNamespaceEntries());
        }
        //gather namespace list
        for (Map.Entry<String, List<XSDFile>> entry : depXsds.entrySet()) {
            String ns = entry.getKey();
            List<String> impNss;
            List<String> refNss;
            for (XSDFile xfl : entry.getValue()) {
                impNss = xfl.getImportedNamespaces();
                if (impNss != null && !impNss.isEmpty()) {
                    rootXsdFile.addDependencyImportedNamespaces(ns, impNss);
                }
                refNss = xfl.getReferredNamespaceEntries();
                if (refNss != null && !refNss.isEmpty()) {
                    rootXsdFile.addDependencyReferredNamespaceEntries(ns, refNss);
                }
            }
        }
        return depXsds;
    }

    /**
     * Depth-first walk of includes inside one namespace. A file matches only when both its name
     * and target namespace are equal; a name not found in the pool, because it was already taken
     * or never existed, is skipped without notice. Each found file's imports are followed first,
     * then the file is filed under the namespace, taken out of the pool, and its own includes
     * walked. Taking it out of the pool is what ends the walk on include cycles: if A includes B
     * and B includes A, the second lookup of A fails.
     */
    private void fetchIncludes(String namespace, List<String> inclFiles, List<XSDFile> xsdFiles, HashMap<String, List<XSDFile>> depXsds) {
        if (inclFiles == null || (inclFiles != null && inclFiles.isEmpty())) {
            return;
        }
        XSDFile xsdFile;
        List<String> imports;
        List<String> fls;
        String[] flList;
        List<XSDFile> sortedFiles;
        List<XSDFile> xsdList;
        for (String inclFile : inclFiles) {
            xsdFile = getXSDFile(inclFile, namespace, xsdFiles);
            if (xsdFile != null) {
                imports = xsdFile.getImports();
                if (imports != null && !imports.isEmpty()) {
                    fetchImports(getImportedXSDNames(imports), xsdFiles, depXsds);
                }

                // A file already listed, for example one reached earlier through an import into
                // this namespace, is only dropped from the pool; its includes are not walked again
                // here.
                xsdList = depXsds.get(namespace);
                if (xsdList != null && xsdList.contains(xsdFile)) {
                    xsdFiles.remove(xsdFile);
                    continue;
                }
                if (xsdList == null) {
                    xsdList = new ArrayList<>();
                }
                xsdList.add(xsdFile);
                // Rebuilds the list sorted case-insensitively by file name, so ["b.xsd", "A.xsd"]
                // becomes ["A.xsd", "b.xsd"]; output bodies therefore follow name order, not
                // discovery order. Names are mapped back with getXSDFile, which returns the first
                // file of a given name.
                fls = new ArrayList<>();
                for (XSDFile fl : xsdList) {
                    fls.add(fl.getName());
                }
                flList = fls.toArray(new String[xsdList.size()]);
                Arrays.sort(flList, String.CASE_INSENSITIVE_ORDER);
                sortedFiles = new ArrayList<>();
                for (String fl : flList) {
                    sortedFiles.add(getXSDFile(fl, xsdList));
                }
                depXsds.put(namespace, sortedFiles);
                xsdFiles.remove(xsdFile);
                fetchIncludes(namespace, getIncludedXSDNames(xsdFile.getIncludes()), xsdFiles, depXsds);
            }
        }
    }

    /**
     * The map key is the namespace named in the import; the imported file must have that target
     * namespace to be found, and it is filed under the same key. Its includes are walked first,
     * then the file is added, removed from the pool, and its own imports followed recursively, so
     * a chain A imports B imports C files all three.
     */
    private void fetchImports(HashMap<String, List<String>> impFiles, List<XSDFile> xsdFiles, HashMap<String, List<XSDFile>> depXsds) {
        if (impFiles == null || (impFiles != null && impFiles.isEmpty())) {
            return;
        }
        XSDFile xsdFile;
        List<String> fls;
        String[] flList;
        List<XSDFile> sortedFiles;
        List<XSDFile> xsdList;
        List<String> impFileNames;
        for (Map.Entry<String, List<String>> entry : impFiles.entrySet()) {
            String namespace = entry.getKey();
            impFileNames = entry.getValue();
            for (String impFile : impFileNames) {
                xsdFile = getXSDFile(impFile, namespace, xsdFiles);
                if (xsdFile != null) {
                    fetchIncludes(xsdFile.getTargetNamespace(), getIncludedXSDNames(xsdFile.getIncludes()), xsdFiles, depXsds);
                    
                    // As in fetchIncludes, a file already listed under this namespace is only
                    // dropped from the pool and its imports are not followed again.
                    xsdList = depXsds.get(namespace);
                    if (xsdList != null && xsdList.contains(xsdFile)) {
                        xsdFiles.remove(xsdFile);
                        continue;
                    }
                    if (xsdList == null) {
                        xsdList = new ArrayList<>();
                    }
                    xsdList.add(xsdFile);
                    fls = new ArrayList<>();
                    for (XSDFile fl : xsdList) {
                        fls.add(fl.getName());
                    }
                    flList = fls.toArray(new String[xsdList.size()]);
                    Arrays.sort(flList, String.CASE_INSENSITIVE_ORDER);
                    sortedFiles = new ArrayList<>();
                    for (String fl : flList) {
                        sortedFiles.add(getXSDFile(fl, xsdList));
                    }
                    depXsds.put(namespace, sortedFiles);
                    xsdFiles.remove(xsdFile);
                    fetchImports(getImportedXSDNames(xsdFile.getImports()), xsdFiles, depXsds);
                }
            }
        }
    }

    /**
     * Full parse: the whole schema body is read, not just the schema element.
     */
    private void parseXSDFile(XSDFile xf) {
        parseXSDFile(xf, false);
    }
    /**
     * Works on raw text, not an XML parser: the content is split on ">" so each piece is the text
     * up to one tag, and ">" is added back to every piece, including any trailing text after the
     * last tag. A ">" inside an attribute value or comment also ends a piece. With
     * scanSchemaTagOnly true, parsing stops right after the schema element.
     */
    private void parseXSDFile(XSDFile xf, boolean scanSchemaTagOnly) {
        if (xf == null || xf.getContent().trim().length() <= 0) {
            return;
        }
        String content = xf.getContent();
        // Example: "<xsd:schema a=\"1\">\n<xsd:element name=\"X\"/>" gives "<xsd:schema a=\"1\""
        // and "\n<xsd:element name=\"X\"/", each then ending in ">" again; pieces keep their
        // leading line breaks and indentation, which is why every test below uses trim().
        String[] tags = content.split(ABKT_END);
        // inTxt is true between the schema start and end tags; pieces inside go to the body text,
        // while outside only annotations are kept.
        boolean inTxt = false;
        // Only the first element, attribute, complexType or simpleType tag in document order sets
        // the component name and type flags.
        boolean firstCompDecl = true;
        boolean inFileDoc = false;
        boolean inCompDoc = false;

        for (String tag : tags) {
            tag = tag.concat(ABKT_END);
            if (tag.trim().startsWith(XML_DECL)) {
                xf.setDeclarationText(tag);
                continue;
            }
            if (tag.trim().startsWith(SCHEMA_TAG_START) || tag.trim().startsWith(SCHEMA_TAG2_START)) {
                // Tabs, line breaks and double spaces become single spaces so that splitting on
                // one space yields about one attribute per piece.
                tag = tag.replace(TAB, SINGLE_SPACE);
                tag = tag.replace(DBL_SPACE, SINGLE_SPACE);
                tag = tag.replace(NL, SINGLE_SPACE);
                tag = tag.replace(CR, SINGLE_SPACE);
                String[] atrbs = tag.split(SINGLE_SPACE);
                for (String atrb : atrbs) {
                    // Example: xmlns:com="urn:x:com" is kept whole as a referred entry;
                    // targetNamespace="urn:x:doc" gives urn:x:doc, taken between the first and
                    // last quote; anything else, such as version="1.0", is kept with any ">"
                    // removed as an other schema entry, and the tag name itself is dropped. A
                    // default xmlns="..." has no colon, so it becomes an other entry.
                    if (atrb.startsWith(XMLNS)) {
                        xf.addReferredNamespaceEntry(atrb);
                    } else if (atrb.startsWith(TARGET_NS)) {
                        xf.setTargetNamespace(atrb.substring(atrb.indexOf(DBL_QT) + 1, atrb.lastIndexOf(DBL_QT)));
                    } else if (!atrb.trim().startsWith(SCHEMA_TAG_START) && !atrb.trim().startsWith(SCHEMA_TAG2_START)) {
                        xf.addOtherSchemaTagEntry(atrb.replace(ABKT_END, EMPTY));
                    }
                }
                // The alias is the prefix of the first xmlns entry whose text contains the target
                // namespace: xmlns:doc="urn:x:doc" with target "urn:x:doc" gives "doc". It
                // prefixes output names on a name collision; with no such entry the alias stays
                // unset.
                for (String rne : xf.getReferredNamespaceEntries()) {
                    if (rne.contains(xf.getTargetNamespace()) && rne.contains(COLN) && rne.contains(EQ)) {
                        xf.setNamespaceAlias(rne.substring(rne.indexOf(COLN) + 1, rne.indexOf(EQ)));
                        break;
                    }
                }
                // When only the schema tag is wanted, the method returns here, so no imports,
                // includes or body text are gathered for such files.
                inTxt = true;
                if (scanSchemaTagOnly) {
                    return;
                }
                continue;
            }
            if (inTxt) {
                // The closing schema piece ends inTxt and is not added to the text, since the
                // writers append their own closing tag.
                if ((tag.trim().startsWith(SCHEMA_TAG_END)) && tag.trim().endsWith(SCHEMA_TAG_END)) {
                    inTxt = false;
                    continue;
                }
                // Import and include pieces are recorded but kept out of the body text: the
                // writers generate fresh import entries, and included files are inlined instead of
                // referenced.
                if (tag.trim().startsWith(IMPORT_TAG_START)) {
                    xf.addImport(tag);
                    String ns = getNamespaceFromImportEntry(tag);
                    if (ns != null) {
                        xf.addImportedNamespace(ns);
                    }
                    continue;
                }
                if (tag.trim().startsWith(INCLUDE_TAG_START)) {
                    xf.addInclude(tag);
                    continue;
                }
                // Gather anotation data
                if (tag.trim().startsWith(ANOT_TAG_START)) {
                    // An annotation is gathered from its start piece through its end piece;
                    // inCompDoc is cleared before the check below, so the end piece is added only
                    // once. Every annotation inside the schema is gathered this way, and these
                    // pieces still reach the body text below as well.
                    inCompDoc = true;
                }
                if (tag.trim().startsWith(ANOT_TAG_END)) {
                    inCompDoc = false;
                    xf.addComponentDocumentationText(tag);
                }
                if (inCompDoc) {
                    xf.addComponentDocumentationText(tag);
                }

                // Example: "<xsd:element name=\"Order\" type=\"doc:OrderType\"/>" gives the
                // component name "Order", the text between the first two quotes after "name=", and
                // marks the file as not a type definition.
                if (firstCompDecl
                        && (tag.trim().startsWith(ELM_TAG_START)
                        || tag.trim().startsWith(ATRB_TAG_START)
                        || tag.trim().startsWith(COMP_TYP_TAG_START)
                        || tag.trim().startsWith(SMPL_TYP_TAG_START))) {
                    firstCompDecl = false;
                    xf.setComponentName(tag.substring(tag.indexOf(DBL_QT, tag.indexOf(NAME_ATTR)) + 1, tag.indexOf(DBL_QT, tag.indexOf(DBL_QT, tag.indexOf(NAME_ATTR)) + 1)));
                    if (tag.trim().startsWith(ELM_TAG_START) || tag.trim().startsWith(ATRB_TAG_START)) {
                        xf.setTypeDefinition(false);
                    } else {
                        xf.setTypeDefinition(true);
                    }
                    // For a Document folder file, the type name after the colon, such as
                    // "OrderType" from "doc:OrderType", is searched in the import and include
                    // texts, imports first; the first entry containing it supplies its
                    // schemaLocation, so "../Common/OrderType.xsd" ends up as "OrderType.xsd".
                    if (xf.getParentFolder().equals(DOC_FLDR) && tag.contains(TYPE_ATTR)) {
                        List<String> impList = xf.getImports();
                        List<String> inclList = xf.getIncludes();
                        List<String> impInclList = new ArrayList<>();
                        impInclList.addAll(impList);
                        impInclList.addAll(inclList);
                        String typeFile = getComponentTypeFile(tag.substring(tag.indexOf(COLN, tag.indexOf(TYPE_ATTR)) + 1, tag.indexOf(DBL_QT, tag.indexOf(COLN, tag.indexOf(TYPE_ATTR)) + 1)), impInclList);
                        if (typeFile != null) {
                            // kept by its bare name, as includes are looked up
                            xf.setExternalTypeFile(typeFile.substring(typeFile.lastIndexOf(FWSL) + 1));
                            xf.setExternalTypeDefinition(true);
                        }
                    }
                }

                // Every piece inside the schema other than an import, an include or the closing
                // tag is added to the body text, annotations included; this text is what the
                // writers copy into the output.
                xf.addText(tag);
            } else {
                // Gather file anotation data
                if (tag.trim().startsWith(ANOT_TAG_START)) {
                    // Only annotations outside the schema element reach the file documentation,
                    // which is written ahead of the root's body in its flattened file.
                    inFileDoc = true;
                }
                if (tag.trim().startsWith(ANOT_TAG_END)) {
                    inFileDoc = false;
                    xf.addFileDocumentationText(tag);
                }
                if (inFileDoc) {
                    xf.addFileDocumentationText(tag);
                }
            }
        }
    }

    /**
     * The value runs from the quote after "namespace=" to the next quote. For example,
     * <xsd:import namespace="urn:a" schemaLocation="a.xsd"/> gives "urn:a", and so does
     * <xsd:import schemaLocation="a.xsd" namespace="urn:a"/>.
     */
    private String getNamespaceFromImportEntry(String importTxt) {
        String retTxt = null;
        int nsAtrbIndx = importTxt.indexOf(NS_ATTR);
        int firstDblQtIndx = importTxt.indexOf(DBL_QT, nsAtrbIndx + NS_ATTR.length());
        int lastDblQtIndx = importTxt.indexOf(DBL_QT, firstDblQtIndx + 1);
        retTxt = importTxt.substring(firstDblQtIndx + 1, lastDblQtIndx);
        return retTxt;
    }

    /**
     * Returns the schemaLocation of the first import or include whose text contains compName
     * anywhere, taken between the first two quotes after "schemaLocation=". Returns null for a
     * blank name, an empty list or no match.
     */
    private String getComponentTypeFile(String compName, List<String> impInclList) {
        String compFile = null;
        if (compName == null || (compName != null && compName.trim().length() <= 0) || impInclList == null || (impInclList != null && impInclList.isEmpty())) {
            return compFile;
        }
        for (String impIncl : impInclList) {
            if (impIncl.contains(compName)) {
                compFile = impIncl.substring(impIncl.indexOf(DBL_QT, impIncl.indexOf(SCHEMA_LOC_ATTR)) + 1, impIncl.indexOf(DBL_QT, impIncl.indexOf(DBL_QT, impIncl.indexOf(SCHEMA_LOC_ATTR)) + 1));
                break;
            }
        }
        return compFile;
    }

    /**
     * First file with exactly this name, case-sensitive, or null; with two files of the same name
     * in one list, the first is returned every time.
     */
    private XSDFile getXSDFile(String fileName, List<XSDFile> files) {
        XSDFile retFl = null;
        if (files == null || (files != null && files.isEmpty())) {
            return retFl;
        }
        for (XSDFile file : files) {
            if (file.getName().equals(fileName)) {
                retFl = file;
                break;
            }
        }
        return retFl;
    }

    /**
     * Both name and target namespace must match exactly; this is the lookup that lets the
     * dependency walks tell apart same-named files in different namespaces.
     */
    private XSDFile getXSDFile(String fileName, String namespace, List<XSDFile> files) {
        XSDFile retFl = null;
        if (files == null || (files != null && files.isEmpty())) {
            return retFl;
        }
        for (XSDFile file : files) {
            if (file.getName().equals(fileName) && file.getTargetNamespace().equals(namespace)) {
                retFl = file;
                break;
            }
        }
        return retFl;
    }

    /**
     * Searches only the list stored under the namespace key, and returns null when that key is
     * absent.
     */
    private XSDFile getXSDFile(String fileName, String namespace, HashMap<String, List<XSDFile>> targetNamespaces) {
        XSDFile retFl = null;
        if (!targetNamespaces.containsKey(namespace)) {
            return retFl;
        }
        List<XSDFile> files = targetNamespaces.get(namespace);
        for (XSDFile file : files) {
            if (file.getName().equals(fileName)) {
                retFl = file;
                break;
            }
        }
        return retFl;
    }

    /**
     * A path naming a file is added as is, whatever its extension; a folder is walked recursively
     * and every readable file in it is added, also whatever its extension. A path that does not
     * exist adds nothing. With includeTypes false, names ending in "Type.xsd" or containing
     * "Type_V" are skipped; flatten always passes true. The order follows listFiles, which the
     * platform does not fix.
     */
    private void fetchFiles(String path, List<File> files, boolean includeTypes) throws IOException {
        File dir = new File(path);

        if (dir.isFile()) {
            files.add(dir);
            return;
        }

        if (dir.exists()) {
            File[] fls = dir.listFiles();
            for (File fl : fls) {
                if (fl.isDirectory()) {
                    fetchFiles(fl.getCanonicalPath(), files, includeTypes);
                } else if (fl.canRead()) {
                    if (includeTypes) {
                        files.add(fl);
                    } else if (!fl.getName().endsWith("Type.xsd") && !fl.getName().contains("Type_V")) {
                        files.add(fl);
                    }

                }
            }
        }
    }

    /**
     * Example: "Foo.xsd" gives <xsd:include schemaLocation="Foo.xsd"/> plus a newline; a null or
     * blank name gives an empty string.
     */
    private String getComponentIncludeEntry(String componentName) {
        String retStr = EMPTY;
        if (componentName != null && componentName.trim().length() > 0) {
            retStr = retStr.concat(INCLUDE_TAG_START)
                    .concat(SCHEMA_LOC_ATTR)
                    .concat(DBL_QT).concat(componentName)
                    .concat(DBL_QT)
                    .concat(FWSL)
                    .concat(ABKT_END).concat(NL);
        }
        return retStr;
    }

    /**
     * Copies each file by its bare name straight into outputFolder, dropping its sub-folder
     * structure.
     */
    private void copyExternalStandardsSchemas(String outputFolder, List<File> files) {
        for (File file : files) {
            try {
                String outFile = outputFolder.concat(File.separator).concat(file.getName());
                File f = new File(outFile);
                if (f.exists()) {
                    // Files.copy without options refuses to replace an existing target, so an
                    // older copy is deleted first.
                    f.delete();
                }
                if (!f.getParentFile().exists()) {
                    // mkdir creates only the last folder level.
                    f.getParentFile().mkdir();
                }
                Path src = Paths.get(file.getAbsolutePath());
                Path dest = Paths.get(outFile);
                Files.copy(src, dest);
            } catch (IOException ex) {
                System.err.println("Unable to copy ".concat(file.getName()));
            }
        }
    }

    /**
     * Returns true only when errors is empty at the end, which also counts errors left from
     * earlier calls on this instance. The two early exits for invalid input write the summary and
     * return false without adding to errors. The summary is written to outputFolder in every case.
     */
    public boolean flatten(String inputFolder, String outputFolder, List<String> rootXsdComps, boolean writeInOwnFolder) {
        boolean status = false;
        StringBuilder summaryTxt = new StringBuilder();
        try {
            List<File> files = new ArrayList<>();
            // Type files are loaded too because they are pulled in as dependencies; they are kept
            // out of the candidate roots below by isTypeFile.
            fetchFiles(inputFolder, files, true);
            List<XSDFile> xsdFiles;
            List<XSDFile> xsdRootFiles;
            String fileName;
            StringBuilder depTxt;
            boolean buildMonoliths = false;
            boolean hasExtFldr = false;
            boolean hasDocFldr = false;
            List<String> docXsdList = new ArrayList<>();
            List<File> extFiles = new ArrayList<>();
            for (File file : files) {
                // Only the immediate parent folder name is tested, so a Document or
                // ExternalStandards folder at any depth of the input tree counts.
                if (file.getParentFile().getName().equals(EXT_STND_FLDR)) {
                    hasExtFldr = true;
                    extFiles.add(file);
                }
                if (file.getParentFile().getName().equals(DOC_FLDR)) {
                    hasDocFldr = true;
                    // isTypeFile reads the whole file once more; a Document file defining any
                    // complexType or simpleType is never a candidate root.
                    if (!isTypeFile(file)) {
                        docXsdList.add(file.getAbsolutePath());
                    }
                }
            }
            if (!hasExtFldr && !hasDocFldr) {
                summaryTxt.append("Invalid input folder ").append(inputFolder);
                writeSummaryFile(summaryTxt.toString(), outputFolder);
                return false;
            }
            // Monolithic schemas and copies of the standards files are produced only when no root
            // list is given. A given list replaces the discovered candidates entirely, and only
            // those roots are flattened.
            if (rootXsdComps == null || (rootXsdComps != null && rootXsdComps.isEmpty())) {
                buildMonoliths = true;
            } else {
                docXsdList.clear();
                for (String rootXsdComp : rootXsdComps) {
                    docXsdList.add(rootXsdComp);
                }
            }

            xsdFiles = buildXSDFiles(files);
            xsdRootFiles = getRootXSDs(xsdFiles, docXsdList);
            if (xsdRootFiles.isEmpty()) {
                summaryTxt.append(inputFolder).append(" has no valid structured XSDs.");
                writeSummaryFile(summaryTxt.toString(), outputFolder);
                return false;
            }
            if (buildMonoliths) {
                // The standards files are copied before the monoliths are written, so the copies
                // sit in the same folder as the monoliths that import them by file name.
                copyExternalStandardsSchemas(outputFolder, extFiles);
                summaryTxt.append(writeNamespaceMonolithicSchemas(xsdFiles, outputFolder)).append(NL);
            }
            summaryTxt.append("Total Number of Flattened Schemas: ").append(xsdRootFiles.size()).append(NL);
            // ExternalStandards files are matched to their parsed XSDFile by absolute path; each
            // root's writer uses them to find a standards file by namespace.
            List<XSDFile> extXSDFiles = getExternalXSDFiles(xsdFiles, extFiles);

            int flCntr = 0;
            for (XSDFile flatXsd : xsdRootFiles) {
                ++flCntr;
                fileName = flatXsd.getName();
                // The folder name is the root name without ".xsd", so "Order.xsd" gives "Order".
                // On a collision the upper-cased alias and "_" are prefixed: alias "doc" gives
                // folder "DOC_Order" with -f, otherwise file name "DOC_Order.xsd".
                // writeFlattenedSchemas works out the same names on its own, so both places must
                // agree.
                String ownFldrNm = fileName.replace(XSD_EXT, EMPTY);
                if (flatXsd.isNameCollision()) {
                    if (writeInOwnFolder) {
                        ownFldrNm = flatXsd.getNamespaceAlias().toUpperCase().concat(USCR).concat(flatXsd.getName().replace(XSD_EXT, EMPTY));
                    } else {
                        fileName = flatXsd.getNamespaceAlias().toUpperCase().concat(USCR).concat(flatXsd.getName());
                    }
                }
                depTxt = new StringBuilder();
                depTxt.append(fileName).append(" dependency details:").append(NL);
                summaryTxt.append(flCntr).append(DOT).append(SINGLE_SPACE);
                    // With -f the summary adds the folder as "/Order" on its own line, followed by
                    // "+--" leading into the writer's lines.
                    if (writeInOwnFolder) {
                        summaryTxt.append(depTxt).append(FWSL.concat(ownFldrNm).concat(NL).concat(PLUS).concat(DASH).concat(DASH));
                    } else {
                        summaryTxt.append(depTxt);
                    }
                // retTxt holds one line per written namespace file, or the exception text if
                // writing failed.
                String retTxt = writeFlattenedSchemas(flatXsd, outputFolder, writeInOwnFolder, extXSDFiles);
                if (writeInOwnFolder) {
                    // The per-root summary in its own folder has the dependency header and retTxt
                    // only; error messages go only to the main summary.
                    writeSummaryFile(depTxt.append(retTxt).toString(), outputFolder.concat(File.separator).concat(ownFldrNm));
                }
                summaryTxt.append(retTxt).append(NL);
            }

        } catch (IOException ex) {
            // An IOException here stops processing of the remaining roots and is recorded as an
            // error, so the status is false; String.valueOf turns a null message into "null".
            summaryTxt = summaryTxt.append("Exception while processing:").append(NL).append(ex.getMessage());
            addError("Exception while processing: ".concat(String.valueOf(ex.getMessage())));
        }

        // All collected errors, including any from earlier runs on this instance, are placed at
        // the top of the summary, followed by a blank line.
        if (!this.errors.isEmpty()) {
            StringBuilder errorTxt = new StringBuilder();
            for (String error : errors) {
                errorTxt.append(error);
            }
            summaryTxt.insert(0, errorTxt.append(NL).toString());
            status = false;
        } else {
            status = true;
        }
        writeSummaryFile(summaryTxt.toString(), outputFolder);
        return status;
    }

    /**
     * Keeps the order of extFiles; an ExternalStandards file without a parsed XSDFile of equal
     * path is left out.
     */
    private List<XSDFile> getExternalXSDFiles(List<XSDFile> xsdFiles, List<File> extFiles) {
        List<XSDFile> extXsdFiles = new ArrayList<>();
        for(File extFile : extFiles ) {
            for(XSDFile xsdFile : xsdFiles) {
                if(extFile.getAbsolutePath().equals(xsdFile.getPath())) {
                    extXsdFiles.add(xsdFile);
                    break;
                }
            }
        }
        return extXsdFiles;
    }
    
    /**
     * Reads line by line and returns true at the first line containing "<xsd:complexType" or
     * "<xsd:simpleType" anywhere, so an element with an inline anonymous complexType also makes
     * the file a type file. FileReader uses the platform default charset.
     */
    private static boolean isTypeFile(File file) throws IOException {
        boolean isTypFl = false;
        String line;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while ((line = br.readLine()) != null) {
                if (line.contains(COMP_TYP_TAG_START) || line.contains(SMPL_TYP_TAG_START)) {
                    isTypFl = true;
                    break;
                }
            }
        }
        return isTypFl;
    }

    /**
     * Writes one file per namespace in the root's dependency chain, except the standards
     * namespaces, all named after the root. Returns the summary lines; on an IOException it
     * returns the lines so far plus the message, and files already written stay. HashMap order
     * decides the order of writing and of the non-root summary lines, while the root line always
     * comes first.
     */
    private String writeFlattenedSchemas(XSDFile rootXsd, String outputFolder, boolean writeInOwnFolder, List<XSDFile> extXsdFiles) {
        StringBuilder retTxt = new StringBuilder();
        try {
            HashMap<String, List<XSDFile>> depChain = rootXsd.getDependencyChain();
            HashMap<String, List<String>> flatFlsSet = new HashMap<>();
            HashSet<String> impFnList = new HashSet<>();

            String rootNs = rootXsd.getTargetNamespace();
            String rootFilename = rootXsd.getName();
            String ownFolderName = rootFilename;
            // Same naming as in flatten: with -f only the folder takes the alias prefix, otherwise
            // the file name and every sibling name built from it do.
            if (rootXsd.isNameCollision()) {
                if (writeInOwnFolder) {
                    ownFolderName = rootXsd.getNamespaceAlias().toUpperCase().concat(USCR).concat(rootXsd.getName());
                } else {
                    rootFilename = rootXsd.getNamespaceAlias().toUpperCase().concat(USCR).concat(rootXsd.getName());
                }
            }
            String impFn;
            List<XSDFile> impNsXsds;
            String suffixPart;
            List<File> extDeps = new ArrayList<>();
            String newOutputFldr = outputFolder;
            for (Map.Entry<String, List<XSDFile>> depEntry : depChain.entrySet()) {
                String ns = depEntry.getKey();

                // Schemas identified under external standards are copied instead of flattened
                if(ns.contains(MATHML_BASE) || ns.contains(OASIS_BASE)) {
                    for(XSDFile extXsdFile : extXsdFiles) {
                        if(extXsdFile.getTargetNamespace().equals(ns)) {
                            extDeps.add(new File(extXsdFile.getPath()));
                            break;
                        }
                    }
                    continue;
                }
                String fileName = rootFilename;
                List<XSDFile> xsds = depEntry.getValue();

                // Example: root "Order.xsd" and a namespace whose first non-Document file sits in
                // "Common" give suffix "_Common" and file "Order_Common.xsd"; a suffix from an
                // ExternalStandards file "Std.xsd" is "_Std.xsd", trimmed to "_Std", giving
                // "Order_Std.xsd".
                if (!ns.equals(rootNs)) {
                    suffixPart = getFlattenedXSDFilenameSuffix(ns, xsds);
                    if (suffixPart.endsWith(XSD_EXT)) {
                        suffixPart = suffixPart.replace(XSD_EXT, EMPTY);
                    }
                    fileName = fileName.replace(XSD_EXT, suffixPart.concat(XSD_EXT));
                }
                // Without -f the folder is outputFolder plus a separator; with -f the root's
                // folder name is added. mkdir creates one level, and main has already made sure
                // outputFolder exists.
                newOutputFldr = outputFolder.concat(File.separator).concat(writeInOwnFolder ? ownFolderName.replace(XSD_EXT, EMPTY).concat(File.separator) : EMPTY);
                File f = new File(newOutputFldr);
                if (!f.exists()) {
                    f.mkdir();
                }

                // newBufferedWriter with no options creates or truncates the file, so a rerun
                // overwrites earlier output.
                try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(newOutputFldr.concat(fileName)), StandardCharsets.UTF_8)) {
                    bw.append(XML_DECL).append(NL);
                    bw.append(SCHEMA_TAG_START).append(SINGLE_SPACE);

                    // Referred Namespace
                    HashSet<String> nsRefs = rootXsd.getDependencyReferredNamespaceEntries().get(ns);
                    // Sorting case-insensitively gives the header a fixed attribute order whatever
                    // order the set returns.
                    String[] nsRefsArr = nsRefs.toArray(new String[nsRefs.size()]);
                    Arrays.sort(nsRefsArr, String.CASE_INSENSITIVE_ORDER);
                    if (nsRefsArr != null && nsRefsArr.length > 0) {
                        for (String nsRef : nsRefsArr) {
                            bw.append(nsRef).append(SINGLE_SPACE);
                        }
                    }

                    bw.append(TARGET_NS).append(EQ).append(DBL_QT).append(ns).append(DBL_QT);
                    // Every namespace file gets the root's own other schema attributes, such as
                    // its version, not those of that namespace's files.
                    List<String> schemaOtherAttrs = rootXsd.getOtherSchemaTagEntries();
                    // An attribute repeated in the root's schema tag is reported as an error
                    // naming this output file, but the attributes are still written unchanged.
                    String incAtrbTxt = inconsistentAttributes(schemaOtherAttrs.toArray(new String[schemaOtherAttrs.size()]));
                    if (incAtrbTxt != null && incAtrbTxt.length() > 0) {
                        addError(fileName.concat(INC_ATR_ERROR_MSG).concat(incAtrbTxt));
                    }
                    StringBuilder schemaOtherAttrTxt = new StringBuilder();
                    if (!schemaOtherAttrs.isEmpty()) {
                        for (String schemaOtherAttr : schemaOtherAttrs) {
                            schemaOtherAttrTxt.append(SINGLE_SPACE).append(schemaOtherAttr);
                        }
                    }
                    // The attributes are joined by single spaces and trimmed, so an empty list
                    // yields targetNamespace="..." followed by " >".
                    bw.append(SINGLE_SPACE).append(schemaOtherAttrTxt.toString().trim()).append(ABKT_END).append(NL);
                    // A root that includes nothing has an empty list and brings its own imports.
                    List<String> impNss = getImportableNamespaces(ns, xsds.isEmpty() ? Arrays.asList(rootXsd) : xsds);
                    String importEntry;
                    impFnList.clear();
                    // A namespace whose suffix is a standards file name imports that file by its
                    // own name, "_Std.xsd" giving "Std.xsd", to match the copy placed beside it;
                    // any other imports the sibling flattened file, such as "Order_Common.xsd".
                    // impFnList keeps the names for the summary.
                    if (impNss != null && !impNss.isEmpty()) {
                        for (String impNs : impNss) {
                            impNsXsds = depChain.get(impNs);
                            suffixPart = getFlattenedXSDFilenameSuffix(impNs, impNsXsds);
                            if (suffixPart.endsWith(XSD_EXT)) {
                                if (suffixPart.startsWith(USCR)) {
                                    suffixPart = suffixPart.substring(1);
                                }
                                impFn = suffixPart;
                            } else {
                                impFn = rootFilename.replace(XSD_EXT, suffixPart.concat(XSD_EXT));
                            }
                            impFnList.add(impFn);
                            importEntry = getImportEntry(impNs, impFn);
                            if (importEntry != null && importEntry.trim().length() > 0) {
                                bw.append(TAB).append(importEntry);
                            }
                        }
                    }

                    String flTxt;
                    boolean hasExtTypFl = false;
                    String extTypFlNm = rootXsd.getExternalTypeFile();
                    int flCnt = 0;
                    int compCnt = 0;
                    
                    // The following code is for Root Filename including its types
                    if (ns.equals(rootNs)) {
                        // The root counts as one file and one component whatever its type flag;
                        // one leading newline is dropped from its text so the body starts right
                        // under the imports.
                        bw.append(rootXsd.getFileDocumentationText());
                        flTxt = rootXsd.getText();
                        if (flTxt != null && flTxt.startsWith(NL)) {
                            flTxt = flTxt.substring(1);
                        }
                        bw.append(flTxt).append(NL);
                        ++flCnt;
                        ++compCnt;

                        // Write external types if exists; a type file of another namespace is
                        // written with that namespace
                        if (extTypFlNm != null && getXSDFile(extTypFlNm, xsds) != null) {
                            flTxt = getXSDFile(extTypFlNm, xsds).getText();
                            if (flTxt != null && flTxt.startsWith(NL)) {
                                flTxt = flTxt.substring(1);
                            }
                            bw.append(flTxt).append(NL);
                            ++flCnt;
                            hasExtTypFl = true;
                        }
                    }
                    // Write other files
                    for (XSDFile xsdFl : xsds) {
                        // The type file was already written right after the root body, so skipping
                        // it here keeps it from appearing twice in the root namespace file.
                        if (ns.equals(rootNs) && hasExtTypFl && xsdFl.getName().equals(extTypFlNm)) {
                            continue;
                        }
                        ++flCnt;
                        // Only files whose first declaration is an element or attribute count as
                        // components; type-only files count as files alone.
                        if (!xsdFl.isTypeDefinition()) {
                            ++compCnt;
                        }
                        flTxt = xsdFl.getText();
                        if (flTxt != null && flTxt.startsWith(NL)) {
                            flTxt = flTxt.substring(1);
                        }
                        // Inlined bodies are indented by one tab unless they already start with
                        // one; only the first line is affected.
                        if (flTxt != null && !flTxt.startsWith(TAB)) {
                            flTxt = TAB.concat(flTxt);
                        }

                        bw.append(flTxt).append(NL);
                    }
                    // Here flatFlsSet only ever has the key rootFilename, so one list gathers
                    // every line for this root.
                    List<String> currEnt = flatFlsSet.get(rootFilename);
                    if (currEnt == null) {
                        currEnt = new ArrayList<>();
                    }
                    StringBuilder ent;
                    // Root line example: "Order.xsd [3  Files -> 2  Components]"; the ternaries
                    // bring their own spaces, hence the doubled ones. It is inserted at index 0 so
                    // it heads the list whatever order the namespaces come in, and it lists no
                    // imports.
                    if (fileName.equals(rootFilename)) {
                        ent = new StringBuilder();
                        ent.append(fileName)
                                .append(SINGLE_SPACE)
                                .append(LSQBKT).append(flCnt).append(SINGLE_SPACE)
                                .append(flCnt == 1 ? " File " : " Files ")
                                .append(DASH).append(ABKT_END).append(SINGLE_SPACE)
                                .append(compCnt).append(SINGLE_SPACE).append(compCnt == 1 ? " Component" : " Components")
                                .append(RSQBKT);
                        ent.append(NL);
                        currEnt.add(0, ent.toString());
                        flatFlsSet.put(rootFilename, currEnt);
                    } else {
                        // Other namespace lines are indented with "  +--", then each imported file
                        // other than this one follows on its own line indented with "    +--".
                        ent = new StringBuilder();
                        ent.append(DBL_SPACE)
                                .append(PLUS).append(DASH).append(DASH)
                                .append(fileName)
                                .append(SINGLE_SPACE)
                                .append(LSQBKT).append(flCnt).append(SINGLE_SPACE)
                                .append(flCnt == 1 ? " File " : " Files ")
                                .append(DASH).append(ABKT_END).append(SINGLE_SPACE)
                                .append(compCnt).append(SINGLE_SPACE).append(compCnt == 1 ? " Component" : " Components")
                                .append(RSQBKT);
                        if (!impFnList.isEmpty()) {
                            for (String impFl : impFnList) {
                                if (!impFl.equals(fileName)) {
                                    ent.append(NL).append(DBL_SPACE)
                                            .append(DBL_SPACE)
                                            .append(PLUS)
                                            .append(DASH)
                                            .append(DASH)
                                            .append(impFl);
                                }
                            }
                        }
                        ent.append(NL);
                        currEnt.add(ent.toString());
                        flatFlsSet.put(rootFilename, currEnt);
                    }
                    // The closing tag comes after a blank line and has no newline after it.
                    bw.append(NL).append(SCHEMA_TAG_END);
                }
            }
            // Standards files go to the last folder used: the root's own folder with -f, otherwise
            // outputFolder; existing copies are replaced.
            if (!extDeps.isEmpty()) {
                copyExternalStandardsSchemas(newOutputFldr, extDeps);
            }
            // With a single key, this writes that root's lines in list order.
            for (Map.Entry<String, List<String>> entry : flatFlsSet.entrySet()) {
                List<String> vals = entry.getValue();
                for (String val : vals) {
                    retTxt.append(val);
                }
            }

        } catch (IOException ex) {
            // Writing stops at the first failed file; the partial summary is kept and an error is
            // recorded so flatten returns false.
            retTxt = retTxt.append("Exception while writing: ").append(rootXsd.getName()).append(ex.getMessage());
            addError("Exception while writing: ".concat(rootXsd.getName()));
        }
        return retTxt.toString();
    }

    /**
     * Writes one file per target namespace over all parsed files, not just one root's
     * dependencies, named after the folder the namespace's files sit in. A first pass groups
     * files, xmlns entries, attributes and names by namespace; a second writes them. Document-only
     * namespaces and standards namespaces get no file here. Returns a summary with the count and
     * entries numbered in file name order.
     */
    private String writeNamespaceMonolithicSchemas(List<XSDFile> xsdFiles, String outputFolder) {
        StringBuilder retTxt = new StringBuilder();
        String fileName = null;
        try {
            HashMap<String, List<XSDFile>> nsXSDList = new HashMap<>();
            HashMap<String, HashSet<String>> refNsEnts = new HashMap<>();
            HashMap<String, HashSet<String>> othrAtrbs = new HashMap<>();
            HashMap<String, String> nsMonolithFilenames = new HashMap<>();
            HashMap<String, List<String>> flatFlsSet = new HashMap<>();
            HashSet<String> impFnList = new HashSet<>();

            // Group XSD files, referred namespace entries and other schema attributes by namespace
            List<XSDFile> currNsXsdList;
            HashSet<String> currNsRefList;
            HashSet<String> currNsAtrbList;
            String fln;
            // Every parsed file takes part in the grouping, including Document files and
            // ExternalStandards files of which only the schema tag was read.
            for (XSDFile xsdFile : xsdFiles) {
                String ns = xsdFile.getTargetNamespace();
                currNsXsdList = nsXSDList.get(ns);
                if (currNsXsdList == null) {
                    currNsXsdList = new ArrayList<>();
                }
                currNsXsdList.add(xsdFile);
                nsXSDList.put(ns, currNsXsdList);

                // Referred Namespace
                currNsRefList = refNsEnts.get(ns);
                if (currNsRefList == null) {
                    currNsRefList = new HashSet<>();
                }
                List<String> rne = xsdFile.getReferredNamespaceEntries();
                List<String> impNss = xsdFile.getImportedNamespaces();
                if (rne != null && !rne.isEmpty()) {
                    for (String rn : rne) {
                        // nsPart is the text after the first "=" with quotes removed, so
                        // xmlns:com="urn:x:com" gives "urn:x:com". An entry is kept when that
                        // value contains a standards base, the XSD namespace or the file's own
                        // namespace, or equals one of the file's imported namespaces; any other
                        // declared prefix is dropped.
                        String nsPart = rn.substring(rn.indexOf(EQ) + 1).replace(DBL_QT, EMPTY);
                        if(nsPart.contains(MATHML_BASE) || nsPart.contains(OASIS_BASE) || nsPart.contains(XSD_NS) || nsPart.contains(ns)) {
                            currNsRefList.add(rn);
                            continue;
                        }
                            if (impNss.contains(nsPart)) {
                                currNsRefList.add(rn);
                                continue;
                            }
                    }
                    // refNsEnts gets an entry only when a file of the namespace has xmlns entries.
                    refNsEnts.put(ns, currNsRefList);
                }

                // Other artributes
                currNsAtrbList = othrAtrbs.get(ns);
                if (currNsAtrbList == null) {
                    currNsAtrbList = new HashSet<>();
                }
                List<String> oat = xsdFile.getOtherSchemaTagEntries();
                if (oat != null && !oat.isEmpty()) {
                    for (String oa : oat) {
                        currNsAtrbList.add(oa);
                    }
                    // Attributes are merged as a set: identical strings are kept once, while the
                    // same attribute with different values from two files is kept twice and
                    // reported when the file is written.
                    othrAtrbs.put(ns, currNsAtrbList);
                }

                // Gather filenames
                if (!nsMonolithFilenames.containsKey(ns) && !xsdFile.getParentFolder().equals(DOC_FLDR)) {
                    fln = xsdFile.getParentFolder();
                    if(ns.contains(MATHML_BASE) || ns.contains(OASIS_BASE)) {
                        fln = xsdFile.getName();
                    }
                    List<String> otAtrs = xsdFile.getOtherSchemaTagEntries();
                    for (String otAtr : otAtrs) {
                        // Standards keep their own file name.
                        if (otAtr.contains(VERSION_ATTR) && !fln.endsWith(XSD_EXT)) {
                            String verTxt = null;
                            try {
                                // The substring throws when the entry has no quotes; the catch
                                // leaves verTxt null so the next entry is tried.
                                verTxt = otAtr.substring(otAtr.indexOf(DBL_QT) + 1, otAtr.lastIndexOf(DBL_QT));
                            } catch (Exception e) {
                            }
                            if (verTxt != null && verTxt.trim().length() > 0) {
                                fln = fln.concat(USCR).concat(verTxt.replace(DOT, USCR)).concat(XSD_EXT);
                                break;
                            }
                        }
                    }
                    // Without a usable version the name is the folder name, e.g. "Common.xsd".
                    nsMonolithFilenames.put(ns, fln.endsWith(XSD_EXT) ? fln : fln.concat(XSD_EXT));
                }
            }

            // Write data
            String impFn;
            // Namespaces come in HashMap order; the summary is sorted by file name afterwards.
            for (Map.Entry<String, List<XSDFile>> nsEntry : nsXSDList.entrySet()) {
                String ns = nsEntry.getKey();
                
                // Skip schemas identified under external standards, and namespaces held only in
                // Document folders, which get no monolith name
                if(ns.contains(MATHML_BASE) || ns.contains(OASIS_BASE) || !nsMonolithFilenames.containsKey(ns)) {
                    continue;
                }
                List<XSDFile> xsds = nsEntry.getValue();
                fileName = nsMonolithFilenames.get(ns);
                // Monoliths are written straight into outputFolder, next to the copied standards
                // files; an existing file is overwritten.
                try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(outputFolder.concat(File.separator).concat(fileName)), StandardCharsets.UTF_8)) {
                    bw.append(XML_DECL).append(NL);
                    bw.append(SCHEMA_TAG_START).append(SINGLE_SPACE);

                    // Referred Namespace
                    HashSet<String> nsRefs = refNsEnts.get(ns);
                    // Sorted case-insensitively like the per-root headers, for a fixed order.
                    String[] nsRefsArr = nsRefs.toArray(new String[nsRefs.size()]);
                    Arrays.sort(nsRefsArr, String.CASE_INSENSITIVE_ORDER);
                    if (nsRefsArr != null && nsRefsArr.length > 0) {
                        for (String nsRef : nsRefsArr) {
                            bw.append(nsRef).append(SINGLE_SPACE);
                        }
                    }

                    bw.append(TARGET_NS).append(EQ).append(DBL_QT).append(ns).append(DBL_QT);
                    // getOrDefault covers a namespace none of whose files had other attributes.
                    HashSet<String> schemaOtherAttrs = othrAtrbs.getOrDefault(ns, new HashSet<>());
                    // Conflicts between files show up here; for example version="1.0" in one file
                    // and version="1.1" in another give "version=1.0,1.1; ", in set order,
                    // recorded as an error naming the monolith.
                    String incAtrbTxt = inconsistentAttributes(schemaOtherAttrs.toArray(new String[schemaOtherAttrs.size()]));
                    if (incAtrbTxt != null && incAtrbTxt.length() > 0) {
                        addError(fileName.concat(INC_ATR_ERROR_MSG).concat(incAtrbTxt));
                    }
                    StringBuilder schemaOtherAttrTxt = new StringBuilder();
                    // The attributes come out in HashSet order, not sorted.
                    if (!schemaOtherAttrs.isEmpty()) {
                        for (String schemaOtherAttr : schemaOtherAttrs) {
                            schemaOtherAttrTxt.append(SINGLE_SPACE).append(schemaOtherAttr);
                        }
                    }
                    bw.append(SINGLE_SPACE).append(schemaOtherAttrTxt.toString().trim()).append(ABKT_END).append(NL);
                    // Imports cover every namespace imported by any file of this namespace, except
                    // this namespace itself and the XSD namespace.
                    List<String> impNss = getImportableNamespaces(ns, xsds);
                    String importEntry;
                    impFnList.clear();
                    if (impNss != null && !impNss.isEmpty()) {
                        for (String impNs : impNss) {
                            // Only namespaces that have a monolith name get an import, so a
                            // namespace held only in Document folders is not imported. Standards
                            // namespaces are named after their own file, so their imports point at
                            // the copies flatten placed in the same folder.
                            impFn = nsMonolithFilenames.get(impNs);
                            if(impFn != null) {
                                impFnList.add(impFn);
                                importEntry = getImportEntry(impNs, impFn);
                                if (importEntry != null && importEntry.trim().length() > 0) {
                                    bw.append(TAB).append(importEntry);
                                }
                            }
                        }
                    }

                    String flTxt;
                    int flCnt = 0;
                    int compCnt = 0;

                    // Write other files
                    for (XSDFile xsdFl : xsds) {
                        // Document files belong to the per-root outputs, so they add to neither
                        // the body nor the counts here.
                        if(xsdFl.getParentFolder().equals(DOC_FLDR)) {
                            continue;
                        }
                        ++flCnt;
                        if (!xsdFl.isTypeDefinition()) {
                            ++compCnt;
                        }
                        flTxt = xsdFl.getText();
                        if (flTxt != null && flTxt.startsWith(NL)) {
                            flTxt = flTxt.substring(1);
                        }
                        if (flTxt != null && !flTxt.startsWith(TAB)) {
                            flTxt = TAB.concat(flTxt);
                        }

                        bw.append(flTxt).append(NL);
                    }
                    // The key is the monolith name, unique per namespace, so each list holds one
                    // entry.
                    List<String> currEnt = flatFlsSet.get(fileName);
                    if (currEnt == null) {
                        currEnt = new ArrayList<>();
                    }
                    StringBuilder ent = new StringBuilder();
                    // Example: "Common_2_1.xsd [12  Files -> 5  Components]", followed by one "
                    // +--" line per imported file.
                    ent.append(fileName)
                            .append(SINGLE_SPACE)
                            .append(LSQBKT).append(flCnt).append(SINGLE_SPACE)
                            .append(flCnt == 1 ? " File " : " Files ")
                            .append(DASH).append(ABKT_END).append(SINGLE_SPACE)
                            .append(compCnt).append(SINGLE_SPACE).append(compCnt == 1 ? " Component" : " Components")
                            .append(RSQBKT);
                    if (!impFnList.isEmpty()) {
                        for (String impFl : impFnList) {
                            if (!impFl.equals(fileName)) {
                                ent.append(NL).append(DBL_SPACE)
                                        .append(DBL_SPACE)
                                        .append(PLUS)
                                        .append(DASH)
                                        .append(DASH)
                                        .append(impFl);
                            }
                        }
                    }
                    ent.append(NL);
                    currEnt.add(0,ent.toString());
                    flatFlsSet.put(fileName, currEnt);
                    bw.append(NL).append(SCHEMA_TAG_END);
                }
            }
            Set<String> keySet = flatFlsSet.keySet();
            String[] keys = new String[keySet.size()];
            keySet.toArray(keys);
            // Entries are numbered from 1 in case-insensitive name order, e.g. "1. Common_2_1.xsd
            // [...]", each followed by an extra newline.
            Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
            
            retTxt.append("Total Number of Namespace Monolithic Schemas: ").append(keys.length).append(NL);
            int flCntr = 0;
            for (String key : keys) {
                ++flCntr;
                retTxt.append(flCntr).append(DOT).append(SINGLE_SPACE);
                List<String> vals = flatFlsSet.get(key);
                for (String val : vals) {
                    retTxt.append(val).append(NL);
                }
            }

        } catch (IOException ex) {
            // fileName holds the last name attempted, or null if the failure came before any
            // writer opened; String.valueOf prints "null" then.
            retTxt = retTxt.append("Exception while writing: ").append(fileName).append(ex.getMessage());
            addError("Exception while writing: ".concat(String.valueOf(fileName)));
        }
        return retTxt.toString();
    }

    /**
     * Returns "name=old,new; " for each repeat of an attribute name, or an empty string when there
     * is none. The name is the text before the first "=", the value the text between the first and
     * last quote; an entry without "=" is keyed by its whole text with an empty value. The map
     * keeps the latest value, so k="1", k="2", k="3" give "k=1,2; k=2,3; ". Identical repeats
     * count too, e.g. "k=1,1; ".
     */
    private String inconsistentAttributes(String[] attribs) {
        StringBuilder dupTxt = new StringBuilder();
        if (attribs != null && attribs.length > 0) {
            HashMap<String, String> ent = new HashMap<>();
            String key;
            String val;
            for (String attrib : attribs) {
                if (attrib != null && attrib.trim().length() > 0) {
                    key = null;
                    val = EMPTY;

                    if (attrib.contains(EQ)) {
                        key = attrib.substring(0, attrib.indexOf(EQ));
                        val = attrib.substring(attrib.indexOf(DBL_QT) + 1, attrib.lastIndexOf(DBL_QT));
                    } else {
                        key = attrib;
                        val = EMPTY;
                    }

                    if (ent.containsKey(key)) {
                        dupTxt.append(key.concat(EQ).concat(ent.get(key)).concat(COMMA).concat(val).concat(SEMI_COLN).concat(SINGLE_SPACE));
                    }
                    ent.put(key, val);
                }
            }
        }
        return dupTxt.toString();
    }

    /**
     * Example: namespace "urn:a" and file "A.xsd" give <xsd:import namespace="urn:a"
     * schemaLocation="A.xsd"/> plus a newline; a null or blank value for either gives an empty
     * string, which the callers skip.
     */
    private String getImportEntry(String namespace, String impFile) {
        String retStr = EMPTY;
        if (namespace != null && namespace.trim().length() > 0 && impFile != null && impFile.trim().length() > 0) {
            retStr = retStr.concat(IMPORT_TAG_START)
                    .concat(NS_ATTR)
                    .concat(DBL_QT).concat(namespace)
                    .concat(DBL_QT)
                    .concat(SINGLE_SPACE)
                    .concat(SCHEMA_LOC_ATTR)
                    .concat(DBL_QT).concat(impFile)
                    .concat(DBL_QT)
                    .concat(FWSL)
                    .concat(ABKT_END).concat(NL);
        }
        return retStr;
    }

    /**
     * Uses the first file of the namespace not in a Document folder: "_" plus its file name when
     * it sits in ExternalStandards, e.g. "_Std.xsd", otherwise "_" plus its folder name, e.g.
     * "_Common". Returns an empty string when there is no such file or the inputs are blank.
     */
    private String getFlattenedXSDFilenameSuffix(String namespace, List<XSDFile> xsdFiles) {
        String filenameSuffix = EMPTY;
        if (namespace == null || (namespace != null && namespace.trim().length() <= 0) || xsdFiles == null || (xsdFiles != null && xsdFiles.isEmpty())) {
            return filenameSuffix;
        }
        for (XSDFile xsd : xsdFiles) {
            if (xsd.getTargetNamespace().equals(namespace) && !(xsd.getParentFolder().equals(DOC_FLDR))) {
                if (xsd.getParentFolder().equals(EXT_STND_FLDR)) {
                    filenameSuffix = USCR.concat(xsd.getName());
                    break;
                }
                filenameSuffix = USCR.concat(xsd.getParentFolder());
                break;
            }
        }
        return filenameSuffix;
    }

    /**
     * Merges the imported namespaces of the files whose target namespace equals currNamespace,
     * then leaves out any whose text contains currNamespace or the XSD namespace. The result
     * follows HashSet order, so the order of generated imports is not fixed. An empty or null list
     * gives an empty result.
     */
    private List<String> getImportableNamespaces(String currNamespace, List<XSDFile> xsdFiles) {
        List<String> retList = new ArrayList<>();
        HashSet<String> importedNamespaces = new HashSet<>();
        List<String> refNss;

        if (xsdFiles != null && !xsdFiles.isEmpty()) {
            for (XSDFile xsdFile : xsdFiles) {
                if (xsdFile.getTargetNamespace().equals(currNamespace)) {
                    refNss = xsdFile.getImportedNamespaces();
                    if (refNss != null && !refNss.isEmpty()) {
                        importedNamespaces.addAll(refNss);
                    }
                }
            }
            for (String importedNamespace : importedNamespaces) {
                if (!importedNamespace.contains(currNamespace) && !importedNamespace.contains(XSD_NS)) {
                    retList.add(importedNamespace);
                }
            }
        }
        return retList;
    }

    /**
     * Maps each import's namespace to bare file names. The namespace is the text between the first
     * two quotes after "namespace=", and schemaLocation is searched from its own attribute on, so
     * either may come first. Directories are cut at the last "/" and then the last "\", e.g.
     * "../Common/Foo.xsd" gives "Foo.xsd", matching the name-only lookups in fetchImports.
     */
    private HashMap<String, List<String>> getImportedXSDNames(List<String> impList) {
        HashMap<String, List<String>> retList = new HashMap<>();
        if (impList == null || (impList != null && impList.isEmpty())) {
            return retList;
        }

        // An import whose namespace or location is blank is skipped; several imports of one
        // namespace add their names to the same list.
        for (String imp : impList) {
            String compNs = imp.substring(imp.indexOf(DBL_QT, imp.indexOf(NS_ATTR)) + 1, imp.indexOf(DBL_QT, imp.indexOf(DBL_QT, imp.indexOf(NS_ATTR)) + 1));
            String impPartTxt = imp.substring(imp.indexOf(SCHEMA_LOC_ATTR));

            String compNm = impPartTxt.substring(impPartTxt.indexOf(DBL_QT, impPartTxt.indexOf(SCHEMA_LOC_ATTR)) + 1, impPartTxt.indexOf(DBL_QT, impPartTxt.indexOf(DBL_QT, impPartTxt.indexOf(SCHEMA_LOC_ATTR)) + 1));

            if (compNs != null && compNs.trim().length() > 0 && compNm != null && compNm.trim().length() > 0) {

                if (compNm.contains(FWSL)) {
                    compNm = compNm.substring(compNm.lastIndexOf(FWSL) + 1);
                }
                if (compNm.contains(BWSL)) {
                    compNm = compNm.substring(compNm.lastIndexOf(BWSL) + 1);
                }
                compNm.replace(DOTDOT, EMPTY);
                List<String> currList = retList.get(compNs);
                if (currList == null) {
                    currList = new ArrayList<>();
                }
                currList.add(compNm);
                retList.put(compNs, currList);
            }
        }
        return retList;
    }

    /**
     * Returns bare file names in input order, with ".." removed after the directories are cut; for
     * example "..\Common\Bar.xsd" gives "Bar.xsd". fetchIncludes then matches these by name and
     * namespace.
     */
    private List<String> getIncludedXSDNames(List<String> inclList) {
        List<String> retList = new ArrayList<>();
        if (inclList == null || (inclList != null && inclList.isEmpty())) {
            return retList;
        }

        for (String incl : inclList) {
            String compNm = incl.substring(incl.indexOf(DBL_QT, incl.indexOf(SCHEMA_LOC_ATTR)) + 1, incl.indexOf(DBL_QT, incl.indexOf(DBL_QT, incl.indexOf(SCHEMA_LOC_ATTR)) + 1));

            if (compNm != null && compNm.trim().length() > 0) {

                if (compNm.contains(FWSL)) {
                    compNm = compNm.substring(compNm.lastIndexOf(FWSL) + 1);
                }
                if (compNm.contains(BWSL)) {
                    compNm = compNm.substring(compNm.lastIndexOf(BWSL) + 1);
                }
                retList.add(compNm.replace(DOTDOT, EMPTY));
            }
        }
        return retList;
    }

    /**
     * Walks up from file to the first folder that holds an ExternalStandards subfolder; the
     * starting path counts if it is one. Returns null at the file system root.
     */
    private static String getRootFolder(String file) {
        String rtFldr = null;
        if (file != null && file.trim().length() > 0) {
            File f = new File(file);
            if (f.isDirectory()) {
                File[] dirList = f.listFiles();
                // Only direct sub-folders are checked at each level.
                for (File dir : dirList) {
                    if (dir.isDirectory() && dir.getName().equals(EXT_STND_FLDR)) {
                        rtFldr = file;
                        break;
                    }
                }
            }
            if (rtFldr == null && f.getParentFile() != null) {
                rtFldr = getRootFolder(f.getParentFile().getAbsolutePath());
            }
        }
        return rtFldr;
    }

    /**
     * True only when the folder directly holds both a Common and an ExternalStandards sub-folder;
     * the loop stops as soon as both have been seen.
     */
    private static boolean isValidWIPOCompliantRootFolder(String folder) {
        boolean validRoot = false;
        boolean hasComFldr = false;
        boolean hasExtFldr = false;
        if (folder != null && folder.trim().length() > 0) {
            File f = new File(folder);
            if (f.isDirectory()) {
                File[] dirList = f.listFiles();
                for (File dir : dirList) {
                    if (dir.isDirectory() && dir.getName().equals(COM_FLDR)) {
                        hasComFldr = true;
                        if (hasExtFldr) {
                            break;
                        }
                    }
                    if (dir.isDirectory() && dir.getName().equals(EXT_STND_FLDR)) {
                        hasExtFldr = true;
                        if (hasComFldr) {
                            break;
                        }
                    }
                }
            }
            validRoot = hasComFldr && hasExtFldr;
        }
        return validRoot;
    }

    /**
     * Checks the input argument and returns two values: [0] the single root folder all entries
     * belong to, used by flatten as its input folder, and [1] the list of root schema paths, or
     * null when an entry is itself a root folder. Any invalid input ends in an Exception whose
     * message main prints.
     */
    private static Object[] confirmValidInput(String arg) throws Exception {
        List<String> files = null;
        Object[] rtFldr = new Object[2];
        if (arg != null && arg.trim().length() > 0) {
            // Entries are comma-separated; each is tested as given when counting, but stored
            // trimmed.
            String[] argEnt = arg.split(COMMA);
            List<String> inputEntries = new ArrayList<>();
            int fileCnt = 0;
            int fldrCnt = 0;
            for (String ent : argEnt) {
                File f = new File(ent);
                if (f.isFile()) {
                    ++fileCnt;
                } else if (f.isDirectory()) {
                    ++fldrCnt;
                }
                inputEntries.add(ent.trim());
            }
            // An entry that is neither a file nor a folder counts toward neither total; it fails
            // in the loop below.
            if (fileCnt > 0 && fldrCnt > 0) {
                throw new Exception("Invalid input: List must be of the same type files or folders, not the both");
            }
            files = new ArrayList<>();
            File f;
            for (String inputEntry : inputEntries) {
                f = new File(inputEntry);
                if (f.exists()) {
                    if (f.isDirectory()) {
                        // A full root folder is kept whole; this later makes the returned root
                        // list null.
                        if (isValidWIPOCompliantRootFolder(inputEntry)) {
                            files.add(f.getAbsolutePath());
                        } else {
                            // A folder named Document contributes its direct children that are not
                            // type files; an empty Document folder is refused.
                            if (f.getName().equals(DOC_FLDR)) {
                                File[] ls = f.listFiles();
                                if (ls.length > 0) {
                                    for (File l : ls) {
                                        if (!isTypeFile(l)) {
                                            files.add(l.getCanonicalPath());
                                        }
                                    }
                                } else {
                                    throw new Exception("Invalid input - Not a valid WIPO compliant folder structure");
                                }
                            } else {
                                // Any other folder contributes the non-type files of its Document
                                // sub-folder; without such a sub-folder the entry adds nothing.
                                File fldr = new File(f.getAbsolutePath().concat(File.separator).concat(DOC_FLDR));
                                if (fldr.exists()) {
                                    File[] ls = fldr.listFiles();
                                    if (ls.length > 0) {
                                        for (File l : ls) {
                                            if (!isTypeFile(l)) {
                                                files.add(l.getCanonicalPath());
                                            }
                                        }
                                    } else {
                                        throw new Exception("Invalid input - Not a valid WIPO compliant folder structure");
                                    }
                                }
                            }
                        }
                    } else {
                        files.add(f.getCanonicalPath());
                    }
                } else {
                    // Raised for a path that does not exist.
                    throw new Exception("Invalid input - empty file");
                }
            }

            // An input that yields no files is refused below as well.
            if (files != null) {
                HashSet<String> fileRoots = new HashSet<>();
                HashSet<String> invalidFileRoots = new HashSet<>();
                boolean resetFiles = false;
                for (String file : files) {
                    // getRootFolder walks up from each path; every path must lead to the same
                    // root, and none may lack one.
                    String rt = getRootFolder(file);
                    if (rt != null) {
                        fileRoots.add(rt);
                        if (rt.equals(file)) {
                            resetFiles = true;
                        }
                    } else {
                        invalidFileRoots.add(file);
                    }
                }
                // When an entry is itself the root folder, the list becomes null, so flatten gets
                // no root list, writes monoliths and flattens every Document root it finds.
                if (resetFiles) {
                    files = null;
                }
                if (!invalidFileRoots.isEmpty()) {
                    String invldFls = EMPTY;
                    for (String ifr : invalidFileRoots) {
                        invldFls = invldFls.concat(ifr).concat(NL);
                    }
                    throw new Exception("Invalid input ".concat(invalidFileRoots.size() > 1 ? "files:" : "file:").concat(NL).concat(invldFls));
                } else if (!fileRoots.isEmpty()) {
                    String rts = EMPTY;
                    String validRt = EMPTY;
                    for (String fileRoot : fileRoots) {
                        rts = rts.concat(fileRoot).concat(NL);
                        validRt = fileRoot;
                    }
                    if (fileRoots.size() > 1) {
                        throw new Exception("Invalid input - Must be from single root folder: ".concat(arg).concat(NL).concat(rts));
                    }
                    rtFldr[0] = validRt;
                    rtFldr[1] = files;
                }
                if (rtFldr[0] == null) {
                    throw new Exception("Invalid input file: " + arg);
                }
            }
        } else {
            throw new Exception("Invalid input file: null");
        }
        return rtFldr;
    }

    /**
     * Creates or truncates Readme.txt in the given folder, which must exist; failures are only
     * printed to standard error.
     */
    private static void writeSummaryFile(String summaryText, String outputFolder) {
        try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(outputFolder.concat(File.separator).concat(SUMMARY_FILE_NAME)), StandardCharsets.UTF_8)) {
            bw.append(summaryText);
        } catch (Exception ex) {
            System.err.println("Error while writing summary file " + ex);
        }
    }

    /**
     * Takes two arguments, input and output, or three with -f first; a single -version, -help or
     * -? prints the matching text. Usage problems print to standard error and return without an
     * exit code.
     */
    public static void main(String[] args) throws Exception {
        String input = null;
        String output = null;
        List<String> rootComps = null;
        boolean writeInItsOwnFolder = false;
        // Only two or three arguments go on to processing; any other count ends in this branch.
        if (args == null || (args != null && args.length < 2) || (args != null && args.length > 3)) {

            if (args != null) {
                if (args.length == 1) {
                    switch (args[0].trim()) {
                        case VERSION_OPTION:
                            System.err.println("SchemaFlattener version \"".concat(VERSION).concat("\""));
                            break;
                        case HELP_OPTION1:
                        case HELP_OPTION2:
                            System.err.println("Usage:  ".concat(USAGE));
                            break;
                        default:
                            System.err.println("Invalid Usage!!".concat(NL).concat(USAGE));
                            break;
                    }
                } else {
                    System.err.println("Invalid Usage!!".concat(NL).concat(USAGE));
                }
            } else {
                System.err.println("Usage:  ".concat(USAGE));
            }
            return;
        }
        if (args.length == 3) {
            if (!args[0].trim().equals(OWN_FOLDER_OPTION)) {
                System.err.println("Invalid Usage!!".concat(NL).concat(USAGE));
                return;
            }
            writeInItsOwnFolder = true;
            // Dropping the option leaves args[0] as the input and args[1] as the output for the
            // code below.
            String[] argv = {args[1], args[2]};
            args = argv;
        }

        try {
            // The input folder passed to flatten is the root found by confirmValidInput, not the
            // argument, so the whole root tree is loaded even when one file is given.
            Object[] argZero = confirmValidInput(args[0]);
            input = (String) argZero[0];
            rootComps = (List<String>) argZero[1];
        } catch (Exception ex) {
            System.err.println("Invalid Usage!!".concat(NL).concat(ex.getMessage()));
            System.err.println(USAGE);
            return;
        }
        File f = new File(args[1].trim());
        if (!f.exists()) {
            // mkdir creates one level only, so an output path whose parent is missing is refused.
            if (!f.mkdir() || !f.getAbsoluteFile().getParentFile().canWrite()) {
                System.err.println("Invalid Usage!!".concat(NL).concat("Cannot write output folder: ").concat(args[1]));
                System.err.println(USAGE);
                return;
            }
        } else if (!f.isDirectory()) {
            System.err.println("Invalid Usage!!".concat(NL).concat("Output must be a folder: ").concat(args[1]));
            System.err.println(USAGE);
            return;
        }
        output = args[1].trim();
        XSDFlattener xf = new XSDFlattener();
        try {
            boolean singleFileInput = false;
            // singleFileInput only changes the wording of the progress message.
            if(rootComps != null && rootComps.size() == 1) {
                File tf = new File(rootComps.get(0));
                singleFileInput = tf.isFile();
            }
            System.out.print("Flattening ".concat(singleFileInput ? "schema" : "schemas").concat(" [").concat(new Date().toString()).concat("]..."));
            boolean flattened = xf.flatten(input, output, rootComps, writeInItsOwnFolder);
            // The first print has no newline, so the completion text ends up on the same line; the
            // error count only picks "Error" or "Errors".
            System.out.print("[".concat(new Date().toString()).concat("] ")
                    .concat(flattened ? "Completed."
                                    : "Completed with ".concat(xf.errors.size() == 1 ? "Error" : "Errors").concat(".".concat(NL).concat("Please check ").concat(SUMMARY_FILE_NAME).concat(" file in ".concat(output))))
                    );
        } catch (Exception ex) {
            Logger.getLogger(XSDFlattener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
