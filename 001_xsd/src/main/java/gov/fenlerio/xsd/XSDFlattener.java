/*
 * Turns a folder of XML Schema files, arranged in Document, Common-style and ExternalStandards
 * sub-folders, into flattened schemas with one output file per target namespace. main checks the
 * arguments through confirmValidInput, which finds the single root folder and any chosen root
 * files, and then calls flatten. flatten collects every file under the root and parses each into
 * an XSDFile by splitting its text on '>'. For each root file, getDependencyChain follows includes
 * and imports into a map from namespace to files, and writeFlattenedSchemas writes that map out.
 * With no roots chosen, writeNamespaceMonolithicSchemas also writes one schema per namespace
 * across all files. Errors gather in the instance's errors list, and flatten writes them ahead of
 * a Readme.txt summary.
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

    /* Define constants */
    private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Namespaces containing this text are never written as imports. In monoliths, xmlns entries
     * that point at it are always kept.
     */
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /**
     * Any namespace containing either base is treated as a standards schema. Monoliths skip it,
     * and flattened output copies the matching ExternalStandards file instead of writing a
     * combined file for it.
     */
    private static final String MATHML_BASE = "http://www.w3.org/1998/Math/MathML";
    private static final String OASIS_BASE = "http://www.oasis-open.org/tables/exchange/";

    /**
     * The schema start tag is recognized with either the xsd: or the xs: prefix. Every other tag
     * constant, including the end tag, uses xsd:, so sorting of body tags depends on that prefix.
     */
    private static final String SCHEMA_TAG_START = "<xsd:schema";
    private static final String SCHEMA_TAG_END = "</xsd:schema>";
    private static final String SCHEMA_TAG2_START = "<xs:schema";

    /**
     * The start and end tags switch the documentation-capture flags in parseXSDFile on and off.
     * The end tag itself is stored too.
     */
    private static final String ANOT_TAG_START = "<xsd:annotation>";
    private static final String ANOT_TAG_END = "</xsd:annotation>";
    /**
     * The first body tag that starts with one of these four fixes the file's component name.
     * Element and attribute tags mark a component, while complexType and simpleType tags mark a
     * type definition.
     */
    private static final String ELM_TAG_START = "<xsd:element";
    private static final String ATRB_TAG_START = "<xsd:attribute";

    private static final String COMP_TYP_TAG_START = "<xsd:complexType";
    private static final String SMPL_TYP_TAG_START = "<xsd:simpleType";

    /**
     * Both strings end in a space, so a tag is taken as an import or include only when a space
     * follows the tag name directly.
     */
    private static final String IMPORT_TAG_START = "<xsd:import ";
    private static final String INCLUDE_TAG_START = "<xsd:include ";

    private static final String XSD_EXT = ".xsd";

    /**
     * The name of a file's direct parent folder decides its role. Document holds root files.
     * ExternalStandards files are parsed only up to their schema tag. Other folders give their
     * name to the monolith and to the suffix of flattened file names.
     */
    private static final String COM_FLDR = "Common";
    private static final String DOC_FLDR = "Document";
    private static final String EXT_STND_FLDR = "ExternalStandards";

    /**
     * Prefixes matched with startsWith against the space-separated pieces of a schema start tag,
     * or searched with indexOf inside import and include tags.
     */
    private static final String XMLNS = "xmlns:";
    private static final String TARGET_NS = "targetNamespace";
    private static final String NS_ATTR = "namespace=";
    private static final String SCHEMA_LOC_ATTR = "schemaLocation=";
    private static final String VERSION_ATTR = "version=";
    private static final String NAME_ATTR = "name=";
    private static final String TYPE_ATTR = "type=";
    /**
     * File content is rebuilt line by line with the platform separator. For that reason, trimming
     * before writing checks for that separator as well as a lone \n or \r.
     */
    private static final String NL = "\n";
    private static final String CR = "\r";
    private static final String SYS_LN_SEP = System.lineSeparator();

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
     * Compared with the trimmed first argument in main. -f is valid only as the first of three
     * arguments.
     */
    private static final String OWN_FOLDER_OPTION = "-f";
    private static final String VERSION_OPTION = "-version";
    private static final String HELP_OPTION1 = "-help";
    private static final String HELP_OPTION2 = "-?";

    /**
     * Written into the output folder on every run. With -f it is also written into each root's own
     * sub-folder.
     */
    private static final String SUMMARY_FILE_NAME = "Readme.txt";
    /**
     * Each stored error is this prefix, then the message, then the platform line separator.
     * addError compares the full wrapped text.
     */
    private static final String ERROR = "[ERROR] ";
    /**
     * Follows the output file name when inconsistentAttributes reports an attribute that appears
     * with two values.
     */
    private static final String INC_ATR_ERROR_MSG = " has inconsistent schema attribute entry: ";
    private static final String VERSION = "1.0.0";

    /**
     * Printed to standard error for -? and -help, and after every usage or input error found in
     * main.
     */
    private static final String USAGE =
            "java -jar SchemaFlattener.jar [-options] <Input XSDs Folder/File/List-of-Files> <Output XSDs Folder>" +
            "\n\n        java -jar SchemaFlattener.jar <Input XSDs Folder/File/List-of-Files> <Output XSDs Folder>" +
            "\n\t       (to flatten Input XSDs from a Folder/File/List-of-Files to Output XSDs Folder)"
            + "\n\n    or  java -jar SchemaFlattener.jar -f <Input XSDs Folder/File> <Output XSDs Folder>" +
            "\n\t       (to flatten Input XSDs from a Folder/File/List-of-Files to Output XSDs Folder with a sub-folder for each schema being flattened from input)" +
            "\n\nOptions:" +
            "\n\t-f           write output file in its own sub-folder named after flattened input XSD from input" +
            "\n\t-?           print this help message" + "\n\t-help        print this help message" +
            "\n\t-version     print SchemaFlattener version" +
            "\n\n\tNote: \"Input XSDs Folder/File/List-of-Files\" must comply with WIPO Design/Structured format" +
            "\n\t      \"Output XSDs Folder\"  Folder where flattened XSD file(s) will be written" + "\n";


    /**
     * Shared by all methods of one instance and never cleared. If it is non-empty when flatten
     * ends, flatten returns false and the messages head the summary. main reads its size to choose
     * between "Error" and "Errors".
     */
    private List<String> errors = null;


    /**
     * Each instance starts with an empty error list, so running flatten twice on one instance
     * carries the first run's errors into the second.
     */
    public XSDFlattener() {
        errors = new ArrayList<>();
    }

    /**
     * Stores a message only if the same wrapped text is not already in the list. A missing include
     * reported by several dependency chains therefore shows up once. The check is a linear scan
     * over all stored errors.
     */
    private void addError(String errorMessage) {
        boolean exists = false;

        for(String errMsg : errors){
            if(errMsg.equals(ERROR.concat(errorMessage).concat(SYS_LN_SEP))){
                exists = true;
                break;
            }
        }

        if(exists == false)
            errors.add(ERROR.concat(errorMessage).concat(SYS_LN_SEP));
    }

    /**
     * Builds one parsed XSDFile per input File, in the same order. ExternalStandards files keep at
     * most 50 lines and are parsed only up to their schema tag, which gives their target namespace
     * and xmlns entries. Exceptions from parsing, such as a missing targetNamespace, propagate and
     * stop flatten.
     */
    private List<XSDFile> buildXSDFiles(List<File> files) throws Exception {
        List<XSDFile> xsdFiles = new ArrayList<>();
        if(files.isEmpty()){
            return xsdFiles; // return empty list if input is empty
        }

        for (File file : files) {
            XSDFile xf = null;
            if(file.getParentFile().getName().equals(EXT_STND_FLDR)){ // parse only the content with schema tag
                xf = createXSDFile(file, false);
                parseXSDFile(xf, true);
            }
            else {
                // Non-standards files are read whole and parsed fully, so their imports, includes,
                // documentation and body text are all recorded.
                xf = createXSDFile(file, true);
                parseXSDFile(xf);
            }


            if(xf != null) {
                xsdFiles.add(xf);
            }
        }
        return xsdFiles;
    }

    /**
     * Keeps only the root entries that end in .xsd and exactly match a parsed file's path, in
     * case-insensitive order. It then builds each root's dependency chain and flags name
     * collisions. Matching is plain string equality on paths, so the entries must be written in
     * the same form that fetchFiles produced.
     */
    private List<XSDFile> getRootXSDs(List<XSDFile> xsdFiles, List<String> rootComps) throws IOException {
        List<XSDFile> rootXsds = new ArrayList<>();

        if(xsdFiles.isEmpty()){
            return rootXsds;
        }

        // With a null or empty list no root is found and an empty list is returned. flatten then
        // reports that there are no valid structured XSDs.
        if (rootComps != null && !rootComps.isEmpty()) {
            String[] sortedRootComps = new String[rootComps.size()];
            rootComps.toArray(sortedRootComps);
            Arrays.sort(sortedRootComps, String.CASE_INSENSITIVE_ORDER);

            for(String rootComp : sortedRootComps){
                // The .xsd test is case-insensitive after trimming, but the path comparison below
                // is exact and untrimmed.
                if (rootComp.trim().toLowerCase().endsWith(XSD_EXT)) {
                    for (XSDFile xf : xsdFiles) {
                        if (xf.getPath().equals(rootComp)) {
                            rootXsds.add(xf);
                            break;
                        }
                    }
                }
            }
        }

        List<XSDFile> runDepXsdList = new ArrayList<>();
        for (XSDFile rootXsd : rootXsds) {
            List<XSDFile> xsdFls = new ArrayList<>();
            // Each root gets its own copy of the full file list to search for dependencies.
            xsdFls.addAll(xsdFiles);
            // The chain is stored on the root object, and writeFlattenedSchemas reads it back
            // later from there.
            HashMap<String, List<XSDFile>> depChain = getDependencyChain(rootXsd, xsdFls);
            rootXsd.setDependencyChain(depChain);

            for (Map.Entry<String, List<XSDFile>> entry : depChain.entrySet()) {
                for (XSDFile depXsd : entry.getValue()) {
                    // The same parsed object can be reached from several roots. It is added only
                    // once to the combined list of dependencies.
                    if (!runDepXsdList.contains(depXsd)) {
                        runDepXsdList.add(depXsd);
                    }
                }
            }
            xsdFls = null;
        }

        for (XSDFile rootXsd : rootXsds) {
            // Collisions are counted over the dependencies of all roots together. For example, if
            // two dependent files in different namespaces are both named Mark.xsd, the count is 2,
            // so root Mark.xsd gets its uppercased namespace alias as a prefix in output names.
            rootXsd.setNameCollision(hasNameCollision(rootXsd.getName(), runDepXsdList));
        }

        return rootXsds;
    }

    /**
     * Case-sensitive count of files with exactly this name. True only when two or more match; a
     * single match is not a collision.
     */
    private boolean hasNameCollision(String filename, List<XSDFile> files) {
        int fileCnt = 0;
        for (XSDFile file : files) {
            if (file.getName().equals(filename)) {
                fileCnt++;
            }
        }

        if (fileCnt > 1) {
            return true;
        }
        return false;
    }

    /**
     * Copies the file's name, path and direct parent folder name, then appends each UTF-8 line
     * followed by the platform separator. With readEntireFile false, lines stop being added once
     * 50 are held, although the stream still reads the rest of the file.
     */
    private XSDFile createXSDFile(File file, boolean readEntireFile) throws IOException {
        XSDFile xf = new XSDFile();

        xf.setName(file.getName());
        xf.setPath(file.getPath());
        xf.setParentFolder(file.getParentFile().getName());

        try (Stream<String> stream = Files.lines(Paths.get(file.toURI()), StandardCharsets.UTF_8)) {
            stream.forEach(s -> {
                if(readEntireFile == true) {
                    xf.addContent(s.concat(SYS_LN_SEP));
                }
                else if(readEntireFile == false && xf.getNumberOfLines() < 50){ // read only the first 50 lines
                    xf.addContent(s.concat(SYS_LN_SEP));
                }
            });
        }

        return xf;
    }

    /**
     * Maps each target namespace to the files the root depends on in it. Each list is sorted
     * case-insensitively by file name. Includes are followed first. The root's own imports are
     * followed only when it has no includes; otherwise imports are reached through the included
     * files. The root's own namespace is always a key, so the root's file is written.
     */
    private HashMap<String, List<XSDFile>> getDependencyChain(XSDFile rootXsdFile, List<XSDFile> xsdFiles) {
        // Keys are target namespaces. Each value is that namespace's dependent files, rebuilt in
        // sorted order every time a file is added.
        HashMap<String, List<XSDFile>> depXsds = new HashMap<>();

        List<String> includes = rootXsdFile.getIncludes();
        // Included files are looked up under the root's own target namespace, so they land in the
        // root namespace's list.
        fetchIncludes(rootXsdFile.getName(), rootXsdFile.getTargetNamespace(), getIncludedXSDNames(includes),
                xsdFiles, depXsds);

        // A root with includes never follows its own imports here. Its imports are reached only
        // through the imports of the files it includes.
        if (includes == null || includes.isEmpty()) {
            List<String> imports = rootXsdFile.getImports();
            fetchImports(rootXsdFile.getName(), getImportedXSDNames(imports), xsdFiles, depXsds);
            // With nothing included, the root's file takes its own xmlns entries.
            depXsds.putIfAbsent(rootXsdFile.getTargetNamespace(), new ArrayList<>());
            // Without this, a root with no includes would have no xmlns entries for its own
            // namespace when its schema tag is written.
            rootXsdFile.addDependencyReferredNamespaceEntries(rootXsdFile.getTargetNamespace(), rootXsdFile.getReferredNamespaceEntries());
        }


        // After the chain is complete, every dependent file's imported namespaces and xmlns
        // entries are merged onto the root under that file's key. writeFlattenedSchemas uses these
        // to write each namespace's schema tag.
        for (Map.Entry<String, List<XSDFile>> entry : depXsds.entrySet()) {
            String ns = entry.getKey();

            for (XSDFile xfl : entry.getValue()) {
                List<String> impNss = xfl.getImportedNamespaces();
                if (impNss != null && !impNss.isEmpty()) {
                    rootXsdFile.addDependencyImportedNamespaces(ns, impNss);
                }

                List<String> refNss = xfl.getReferredNamespaceEntries();
                if (refNss != null && !refNss.isEmpty()) {
                    rootXsdFile.addDependencyReferredNamespaceEntries(ns, refNss);
                }
            }
        }
        return depXsds;
    }

    /**
     * Resolves each included name by name and namespace. A found file's imports are followed
     * first, then the file is added to its namespace list, and then its own includes are followed.
     * A file already in the list is neither added nor followed again, which stops include cycles.
     * A name that matches nothing is recorded as an error.
     */
    private void fetchIncludes(String xsdFilename, String namespace, List<String> inclFiles, List<XSDFile> xsdFiles,
                               HashMap<String, List<XSDFile>> depXsds) {
        if (inclFiles == null || inclFiles.isEmpty()) {
            return;
        }

        for (String inclFile : inclFiles) {
            XSDFile xsdFile = getXSDFile(inclFile, namespace, xsdFiles);

            if (xsdFile != null) {
                List<String> imports = xsdFile.getImports();

                if (imports != null && !imports.isEmpty()) {
                    fetchImports(xsdFile.getName(), getImportedXSDNames(imports), xsdFiles, depXsds);
                }

                List<XSDFile> xsdList = depXsds.get(namespace);

                // Example: the list [Mark.xsd] plus a new Agent.xsd becomes [Agent.xsd, Mark.xsd]
                // after the case-insensitive sort below.
                if (xsdList == null || (xsdList != null && !xsdList.contains(xsdFile))) {
                    if (xsdList == null) {
                        xsdList = new ArrayList<>();
                    }

                    xsdList.add(xsdFile);
                    List<String> fls = new ArrayList<>();
                    for (XSDFile fl : xsdList) {
                        fls.add(fl.getName());
                    }

                    // Names are sorted and each is mapped back to a file by name within the same
                    // list, so the stored list is ordered by file name.
                    String[] flList = fls.toArray(new String[xsdList.size()]);
                    Arrays.sort(flList, String.CASE_INSENSITIVE_ORDER);
                    List<XSDFile> sortedFiles = new ArrayList<>();
                    for(String fl : flList) {
                        sortedFiles.add(getXSDFile(fl, xsdList));
                    }

                    // Replaces any earlier list for this namespace with the sorted one.
                    depXsds.put(namespace, sortedFiles);

                    // Process any includes in the fetched file
                    fetchIncludes(xsdFile.getName(), namespace, getIncludedXSDNames(xsdFile.getIncludes()),
                            xsdFiles, depXsds);
                }
            } else {
                addError("Include entry "+inclFile+" file referenced in "+xsdFilename+" not found.");
            }
        }
    }

    /**
     * impFiles maps each imported namespace to the bare file names declared for it. Each file is
     * found by name and namespace. Its includes are followed under its own target namespace before
     * it is added under the import's namespace. Its own imports are followed only when it is newly
     * added, which stops import cycles.
     */
    private void fetchImports(String xsdFilename, HashMap<String, List<String>> impFiles, List<XSDFile> xsdFiles,
                              HashMap<String, List<XSDFile>> depXsds) {

        if (impFiles == null || impFiles.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<String>> entry : impFiles.entrySet()) { // Process imports

            String namespace = entry.getKey();
            List<String> impFileNames = entry.getValue();

            for(String impFile : impFileNames) {
                XSDFile xsdFile = getXSDFile(impFile, namespace, xsdFiles);

                if (xsdFile != null) {
                    // Includes are fetched even when the file is already listed. Repeats are
                    // harmless because fetchIncludes skips files it has already added.
                    fetchIncludes(xsdFile.getName(), xsdFile.getTargetNamespace(),
                            getIncludedXSDNames(xsdFile.getIncludes()), xsdFiles, depXsds);
                    List<XSDFile> xsdList = depXsds.get(namespace);

                    if (xsdList == null || (xsdList != null && !xsdList.contains(xsdFile))) {
                        if (xsdList == null) {
                            xsdList = new ArrayList<>();
                        }

                        xsdList.add(xsdFile);
                        List<String> fls = new ArrayList<>();
                        for (XSDFile fl : xsdList) {
                            fls.add(fl.getName());
                        }

                        String[] flList = fls.toArray(new String[xsdList.size()]);
                        Arrays.sort(flList, String.CASE_INSENSITIVE_ORDER);
                        List<XSDFile> sortedFiles = new ArrayList<>();
                        for(String fl : flList) {
                            sortedFiles.add(getXSDFile(fl, xsdList));
                        }

                        depXsds.put(namespace, sortedFiles);

                        // Process any imports in the fetched file
                        fetchImports(xsdFile.getName(), getImportedXSDNames(xsdFile.getImports()), xsdFiles, depXsds);
                    }
                } else {
                    addError("Import entry "+impFile+" file referenced in "+xsdFilename+" not found.");
                }
            }
        }
    }

    /**
     * Full parse: the body after the schema tag is recorded as well.
     */
    private void parseXSDFile(XSDFile xf) throws Exception {
        parseXSDFile(xf, false);
    }

    /**
     * Walks the pieces in order with a small state machine. Before the schema tag, annotation
     * pieces go to file documentation. The schema tag gives the attributes. Until the schema end
     * tag, imports, includes, component documentation and body text are recorded. After the end
     * tag, annotation pieces go to file documentation again. Blank content is skipped.
     */
    private void parseXSDFile(XSDFile xf, boolean scanSchemaTagOnly) throws Exception {
        if (xf != null && xf.getContent().trim().length() > 0) {
            String content = xf.getContent();
            // A '>' inside an attribute value or inside text also splits, so a piece is not always
            // one whole tag.
            String[] tags = content.split(ABKT_END); // note, this will drop > char from the split elements

            boolean inTxt = false;
            boolean firstCompDecl = true; // first component declaration
            boolean inFileDoc = false;
            boolean inCompDoc = false;

            for (String tag : tags) {

                // Every piece gets '>' back, including whatever follows the last '>'. Trailing
                // whitespace at the end of a file therefore becomes a piece ending in '>'.
                tag = tag.concat(ABKT_END); // to add > char back

                if (tag.trim().startsWith(XML_DECL)) {
                    xf.setDeclarationText(tag);
                }
                else if (tag.trim().startsWith(SCHEMA_TAG_START) || tag.trim().startsWith(SCHEMA_TAG2_START)) {
                    // Tabs, line breaks and carriage returns become spaces, double spaces are
                    // collapsed in one pass, and the tag is then split on single spaces. Each
                    // piece is one attribute or the tag name itself.
                    String[] atrbs = tag.replace(TAB, SINGLE_SPACE).replace(DBL_SPACE, SINGLE_SPACE)
                            .replace(NL, SINGLE_SPACE).replace(CR, SINGLE_SPACE).split(SINGLE_SPACE);

                    for (String atrb : atrbs) {
                        // An xmlns entry is kept whole, e.g. xmlns:mk="urn:mark", so it can be
                        // written back into output schema tags word for word.
                        if (atrb.startsWith(XMLNS)) {
                            xf.addReferredNamespaceEntry(atrb);
                        } else if (atrb.startsWith(TARGET_NS)) {
                            // The value lies between the first and last double quote, so
                            // targetNamespace="urn:mark" gives urn:mark.
                            xf.setTargetNamespace(atrb.substring(atrb.indexOf(DBL_QT) + 1, atrb.lastIndexOf(DBL_QT)));
                        } else if (!atrb.trim().startsWith(SCHEMA_TAG_START)
                                && !atrb.trim().startsWith(SCHEMA_TAG2_START)) {
                            // Every other attribute, such as version="1.0", is kept for the output
                            // tag. The '>' is removed because the last attribute carries the tag's
                            // closing bracket.
                            xf.addOtherSchemaTagEntry(atrb.replace(ABKT_END, EMPTY));
                        }
                    }

                    // The exception is raised only when the tag has at least one xmlns entry but
                    // no targetNamespace. The alias comes from the first xmlns entry whose text
                    // contains the target namespace: with xmlns:mk="urn:mark" and targetNamespace
                    // urn:mark it is mk.
                    for (String rne : xf.getReferredNamespaceEntries()) {
                        if(xf.getTargetNamespace() == null){
                            throw new Exception("Missing TargetNamespace attribute for "+xf.getName());
                        }
                        if (rne.contains(xf.getTargetNamespace()) && rne.contains(COLN) && rne.contains(EQ)) {
                            xf.setNamespaceAlias(rne.substring(rne.indexOf(COLN) + 1, rne.indexOf(EQ)));
                            break;
                        }
                    }

                    // From here on, pieces are body text. An ExternalStandards file stops at this
                    // point, so its schema tag must fall within the first 50 lines kept for it.
                    inTxt = true;
                    if (scanSchemaTagOnly)
                        return; // only scanning for the schema tag

                } else if (inTxt) {
                    // Only a piece that is just the xsd: end tag ends the body. Any later pieces
                    // fall into the file-documentation branch.
                    if (tag.trim().startsWith(SCHEMA_TAG_END) && tag.trim().endsWith(SCHEMA_TAG_END)) {
                        inTxt = false;
                    } else if (tag.trim().startsWith(IMPORT_TAG_START)) {
                        // The whole import tag is kept, because later lookups search its text for
                        // the schemaLocation and for type names.
                        xf.addImport(tag);
                        String ns = getNamespaceFromImportEntry(tag);
                        if (ns != null) {
                            xf.addImportedNamespace(ns);
                        }
                    } else if (tag.trim().startsWith(INCLUDE_TAG_START)) {
                        xf.addInclude(tag);
                    } else { // not include or import
                        // Annotation pieces in the body are stored as component documentation.
                        // Because addText below also runs for them, they stay in the body text as
                        // well.
                        if (tag.trim().startsWith(ANOT_TAG_START))
                            inCompDoc = true;
                        if (tag.trim().startsWith(ANOT_TAG_END)) {
                            inCompDoc = false;
                            xf.addComponentDocumentationText(tag);
                        }
                        if (inCompDoc) {
                            xf.addComponentDocumentationText(tag);
                        }

                        // Only the first declaration is examined. Its name is the text between the
                        // first quote after name= and the next quote, so <xsd:element name="Mark"
                        // type="mk:MarkType"> gives Mark.
                        if (firstCompDecl) {
                            if (tag.trim().startsWith(ELM_TAG_START) || tag.trim().startsWith(ATRB_TAG_START) ||
                                    tag.trim().startsWith(COMP_TYP_TAG_START)||tag.trim().startsWith(SMPL_TYP_TAG_START)) {
                                firstCompDecl = false;
                                xf.setComponentName(tag.substring(tag.indexOf(DBL_QT, tag.indexOf(NAME_ATTR)) + 1,
                                        tag.indexOf(DBL_QT, tag.indexOf(DBL_QT, tag.indexOf(NAME_ATTR)) + 1)));	//set the component name
                                if (tag.trim().startsWith(ELM_TAG_START) || tag.trim().startsWith(ATRB_TAG_START)) {
                                    xf.setTypeDefinition(false);
                                }
                                else{ // else type definition
                                    xf.setTypeDefinition(true);
                                }

                                // For Document files, the type name after the colon in type=, e.g.
                                // MarkType from type="mk:MarkType", is searched for in the import
                                // and include tags. A match with
                                // schemaLocation="../Common/MarkType.xsd" records MarkType.xsd as
                                // the external type file.
                                if(xf.getParentFolder().equals(DOC_FLDR)) { // for root files
                                    if(tag.contains(TYPE_ATTR)) {
                                        List<String> impList = xf.getImports();
                                        List<String> inclList = xf.getIncludes();
                                        List<String> impInclList = new ArrayList<>();
                                        impInclList.addAll(impList);
                                        impInclList.addAll(inclList);

                                        String typeFile = getComponentTypeFile(
                                                tag.substring(tag.indexOf(COLN,tag.indexOf(TYPE_ATTR))+COLN.length(),
                                                        tag.indexOf(DBL_QT, tag.indexOf(COLN, tag.indexOf(TYPE_ATTR))+COLN.length()))
                                                , impInclList);
                                        if(typeFile != null) {
                                            // kept by its bare name, as includes are looked up
                                            xf.setExternalTypeFile(typeFile.substring(typeFile.lastIndexOf(FWSL) + 1));
                                            xf.setExternalTypeDefinition(true);
                                        }
                                    }
                                }
                            }
                        }
                        // Every body piece other than an import or include is appended,
                        // annotations included. This text becomes the file's contribution to the
                        // output schemas.
                        xf.addText(tag);
                    }
                } else {
                    // Outside the schema body, annotation pieces go to file documentation. The
                    // root's file documentation is written just before its body in flattened
                    // output.
                    if (tag.trim().startsWith(ANOT_TAG_START))
                        inFileDoc = true; // yet to reach component decl
                    if (tag.trim().startsWith(ANOT_TAG_END)) {
                        inFileDoc = false;
                        xf.addFileDocumentationText(tag);
                    }
                    if (inFileDoc) { // within annotation tag before component/schema tags
                        xf.addFileDocumentationText(tag);
                    }
                }
            }
        }
    }

    /**
     * The namespace value runs to the next quote, so it must be double-quoted: namespace="urn:a"
     * schemaLocation="A.xsd" gives urn:a, as does schemaLocation="A.xsd" namespace="urn:a".
     */
    private String getNamespaceFromImportEntry(String importTxt) {
        // The value is the text between the first double quote after namespace= and the next
        // double quote.
        String retTxt = null;
        int nsAtrbIndx = importTxt.indexOf(NS_ATTR);
        int firstDblQtIndx = importTxt.indexOf(DBL_QT, nsAtrbIndx + NS_ATTR.length());
        int lastDblQtIndx = importTxt.indexOf(DBL_QT, firstDblQtIndx + 1);

        retTxt = importTxt.substring((firstDblQtIndx + 1), lastDblQtIndx);

        return retTxt;
    }

    /**
     * Returns the raw schemaLocation value of the first import or include tag whose text contains
     * the type name, including any path. Returns null for a blank name, an empty list or no match.
     * Containment is a substring test, so MarkType also matches a tag naming MarkTypeList.xsd if
     * that tag comes first.
     */
    private String getComponentTypeFile(String compName, List<String> impInclList) {
        String compFile = null;
        if(compName == null || (compName != null && compName.trim().length() <= 0)){
            return compFile;
        }
        if(impInclList == null || (impInclList != null && impInclList.isEmpty())){
            return compFile;
        }

        for(String impIncl : impInclList) {
            if(impIncl.contains(compName)) {
                compFile = impIncl.substring(
                        impIncl.indexOf(DBL_QT, impIncl.indexOf(SCHEMA_LOC_ATTR))+1, // attribute start
                        impIncl.indexOf(DBL_QT, impIncl.indexOf(DBL_QT, impIncl.indexOf(SCHEMA_LOC_ATTR))+1)  // attribute end
                );
                break;
            }
        }

        return compFile;
    }


    /**
     * Looks only at the exact, case-sensitive file name and ignores namespace. Returns the first
     * match, or null.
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
     * A file matches only when both its name and its target namespace are equal to the ones asked
     * for. If a file's target namespace was never set, the comparison throws. The error is printed
     * and the search goes on with the next file.
     */
    private XSDFile getXSDFile(String fileName, String namespace, List<XSDFile> files) {
        XSDFile retFl = null;
        if (files == null || (files != null && files.isEmpty())) {
            return retFl;
        }

        for (XSDFile file : files) {
            try {
                if (file.getName().equals(fileName) && file.getTargetNamespace().equals(namespace)) {
                    retFl = file;
                    return retFl;
                }
            }
            catch(Exception ex){
                System.err.println("Error while parsing XSD file: "+file.getName()+", namespace: "+namespace+NL+ex);
            }
        }

        return retFl;
    }

    // includeTypes --> if false, ignores type file xsds
    private void fetchFiles(String path, List<File> files, boolean includeTypes) throws IOException {
        // A path that is a file is added alone. A directory is walked recursively, using canonical
        // paths for sub-folders, and unreadable files are skipped. A path that does not exist adds
        // nothing. The order of files follows File.listFiles, which the platform does not define.
        File dir = new File(path);

        if (dir.isFile()) {
            files.add(dir);
        } else if (dir.exists()) {
            for (File fl : dir.listFiles()) {
                if (fl.isDirectory()) {
                    fetchFiles(fl.getCanonicalPath(), files, includeTypes);
                } else if (fl.canRead()) {
                    // flatten always passes true, so the name filter on the next branch applies
                    // only to other callers.
                    if (includeTypes == true) {
                        files.add(fl);
                    }
                    else if (!fl.getName().endsWith("Type.xsd") && !fl.getName().contains("Type_V")){
                        files.add(fl);
                    }
                }
            }
        }
    }

    /**
     * Method copies ExternalStandards schemas to the output folder
     *
     * @param outputFolder
     * @param files - list of external standards schemas
     */
    private void copyExternalStandardsSchemas(String outputFolder, List<File> files){

        for(File file : files){
            try {
                String outFile = outputFolder.concat(File.separator).concat(file.getName());

                File f = new File(outFile);
                // Files.copy without a replace option fails when the target exists, so any older
                // copy is deleted first.
                if(f.exists()) f.delete(); //if already exists then delete

                // mkdir creates only the last folder level. A failed copy is printed to standard
                // error and is not added to errors, so it does not change the returned status.
                if(!f.getParentFile().exists()) f.getParentFile().mkdir(); // check if directory exists, if not create

                Path src = Paths.get(file.getAbsolutePath());
                Path dest = Paths.get(outFile);
                Files.copy(src, dest);
            }
            catch(IOException ioe){
                System.err.println("Unable to copy "+file.getName());
            }
        }
    }

    public boolean flatten(String inputFolder, String outputFolder, List<String> rootXsdComps, boolean writeInOwnFolder)
            throws Exception {
        // Stays false unless the run reaches the final error check with an empty error list.
        boolean status = false;
        StringBuilder summaryTxt = new StringBuilder();

        try {
            List<File> files = new ArrayList<>();
            // Every file under the input root is gathered, type files included, so dependency
            // lookups can find any of them.
            fetchFiles(inputFolder, files, true);

            boolean buildMonoliths = false; // whether to build monoliths or flatten build based on rootXsdComs input list
            boolean hasExtFldr = false;
            boolean hasDocFldr = false;
            List<String> docXsdList = new ArrayList<>();
            List<File> extFiles = new ArrayList<>();

            // Files are sorted by their direct parent folder only. Files deeper inside a Document
            // or ExternalStandards folder fall into neither group.
            for (File file : files) {
                if(file.getParentFile().getName().equals(EXT_STND_FLDR)) {
                    hasExtFldr = true;
                    extFiles.add(file);
                }
                if(file.getParentFile().getName().equals(DOC_FLDR)) {
                    hasDocFldr = true;
                    if(isTypeFile(file) == false){
                        // Non-type Document files are the default roots. The test scans for
                        // complexType or simpleType tags anywhere in the file.
                        docXsdList.add(file.getAbsolutePath());
                    }
                }
            }
            // Neither folder found: a short summary is written and false is returned without
            // touching the error list.
            if(!(hasExtFldr || hasDocFldr)) {
                summaryTxt.append("Invalid input folder ").append(inputFolder);
                writeSummaryFile(summaryTxt.toString(), outputFolder);
                return false;
            }

            // set files in input structure:
            if(rootXsdComps == null || (rootXsdComps != null && rootXsdComps.isEmpty())) {
                buildMonoliths = true;
            }
            else{
                docXsdList.clear();
                for(String rootXsdComp : rootXsdComps) {
                    docXsdList.add(rootXsdComp);
                }
            }

            // Parsing may throw for a file without targetNamespace. Only IOException is caught
            // below, so other exceptions propagate to main.
            List<XSDFile> xsdFiles = buildXSDFiles(files);
            List<XSDFile> xsdRootFiles = getRootXSDs(xsdFiles, docXsdList);

            if(xsdRootFiles.isEmpty()){
                summaryTxt.append(inputFolder).append(" has no valid structured XSDs.");
                writeSummaryFile(summaryTxt.toString(), outputFolder);
                return false;
            }

            // write monolithic schemas if no root files are chosen
            if (buildMonoliths) {
                // Monolith mode copies every ExternalStandards file to the output folder, so the
                // import file names written in monoliths refer to files that exist there.
                copyExternalStandardsSchemas(outputFolder, extFiles);

                summaryTxt.append(writeNamespaceMonolithicSchemas(xsdFiles, outputFolder)).append(SYS_LN_SEP);
            }
            summaryTxt.append("Total Number of Flattened Schemas: ").append(xsdRootFiles.size()).append(SYS_LN_SEP);

            // Parsed standards files are passed on, so writeFlattenedSchemas can find the source
            // file for each standards namespace.
            List<XSDFile> extXSDFiles = getExternalXSDFiles(xsdFiles, extFiles);

            int flCntr = 0;
            for (XSDFile flatXsd : xsdRootFiles) {
                flCntr++;
                String flNm = flatXsd.getName(); // file name is in XSDFile.name
                String ownFldrNm = flNm.replace(XSD_EXT, EMPTY);
                // On a collision, -f gives the sub-folder a prefix, e.g. MK_Mark. Without -f, the
                // file name gets the prefix, e.g. MK_Mark.xsd.
                if (flatXsd.isNameCollision() == true) {
                    if(writeInOwnFolder == true)
                        ownFldrNm = flatXsd.getNamespaceAlias().toUpperCase().concat(USCR).concat(flatXsd.getName().replace(XSD_EXT, EMPTY));
                    else
                        flNm = flatXsd.getNamespaceAlias().toUpperCase().concat(USCR).concat(flatXsd.getName());
                }

                StringBuilder depTxt = new StringBuilder();
                depTxt.append(flNm).append(" dependency details:").append(SYS_LN_SEP);

                summaryTxt.append(flCntr).append(DOT).append(SINGLE_SPACE);

                // With -f, the summary also shows the sub-folder as /Mark followed by a +-- marker
                // before the file list.
                if(writeInOwnFolder)
                    summaryTxt.append(depTxt).append(FWSL.concat(ownFldrNm)
                            .concat(SYS_LN_SEP).concat(PLUS).concat(DASH).concat(DASH));
                else summaryTxt.append(depTxt);

                String retTxt = writeFlattenedSchemas(flatXsd, outputFolder, writeInOwnFolder, extXSDFiles);
                // With -f, each sub-folder gets its own Readme.txt holding only that root's
                // details.
                if(writeInOwnFolder)
                    writeSummaryFile(depTxt.append(retTxt).toString(), outputFolder.concat(File.separator).concat(ownFldrNm));

                summaryTxt.append(retTxt).append(SYS_LN_SEP);
            }

        } catch (IOException ex) {
            // An I/O failure ends the loop over roots. The message goes into the summary and the
            // error list.
            summaryTxt = summaryTxt.append("Exception while processing:").append(SYS_LN_SEP).append(ex.getMessage());
            addError("Exception while processing: "+ex.getMessage());
        }

        // Errors are put ahead of the summary. Any recorded error, including a missing include,
        // makes the result false even when every file was written.
        if (!errors.isEmpty()) {
            StringBuilder errorTxt = new StringBuilder();
            for (String error : errors) {
                errorTxt.append(error);
            }
            summaryTxt.insert(0, errorTxt.append(SYS_LN_SEP).toString());
            status = false;
        } else {
            status = true;
        }

        // Files.newBufferedWriter truncates an existing file, so this replaces any earlier
        // Readme.txt in the output folder.
        writeSummaryFile(summaryTxt.toString(), outputFolder);

        return status;
    }

    /**
     * Pairs each ExternalStandards File with its parsed XSDFile by comparing the File's absolute
     * path with the stored path text, keeping extFiles order. A File with no equal path is left
     * out.
     */
    private List<XSDFile> getExternalXSDFiles(List<XSDFile> xsdFiles, List<File> extFiles) {
        List<XSDFile> extXsdFiles = new ArrayList<>();

        for(File extFile : extFiles) {
            for (XSDFile xsdFile : xsdFiles) {
                if (extFile.getAbsolutePath().equals(xsdFile.getPath())) {
                    extXsdFiles.add(xsdFile);
                    break;
                }
            }
        }

        return extXsdFiles;
    }

    /**
     * True when any line contains a complexType or simpleType start tag. An element file that
     * declares an inline anonymous complexType therefore also counts as a type file. FileReader
     * uses the platform default charset.
     */
    private static boolean isTypeFile(File file) throws IOException {
        boolean isTypFl = false;

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = null;
            while((line = br.readLine()) != null) {
                if(line.contains(COMP_TYP_TAG_START) || line.contains(SMPL_TYP_TAG_START)) {
                    isTypFl = true;
                    break;
                }
            }
        }

        return isTypFl;
    }

    /**
     * Writes one schema per namespace in the root's chain, in HashMap order. The root's namespace
     * gets the root's file name, other namespaces get the root name plus a folder suffix, and
     * standards namespaces are copied instead. Returns the summary lines: the root entry first,
     * then one entry per other namespace with its imports.
     */
    private String writeFlattenedSchemas(XSDFile rootXsd, String outputFolder, boolean writeInOwnFolder, List<XSDFile> extXsdFiles) {
        StringBuilder retTxt = new StringBuilder();
        try {
            HashMap<String, List<XSDFile>> depChain = rootXsd.getDependencyChain();
            HashMap<String, List<String>> flatFlsSet = new HashMap<>();
            HashSet<String> impFnList = new HashSet<>(); // list of imported monlithic schemas for the root xsd
            String rootNs = rootXsd.getTargetNamespace();
            String rootFilename = rootXsd.getName();
            String ownFolderName = rootFilename;

            // Mirrors the naming in flatten. On a collision, either the sub-folder or the file
            // name gets the uppercased alias and an underscore.
            if(rootXsd.isNameCollision() == true) {
                if (writeInOwnFolder == true) {
                    ownFolderName = rootXsd.getNamespaceAlias().toUpperCase().concat(USCR).concat(rootXsd.getName());
                }
                else
                    rootFilename = rootXsd.getNamespaceAlias().toUpperCase().concat(USCR).concat(rootXsd.getName());
            }

            List<File> extDeps = new ArrayList<>(); // ExternalStandards dependencies

            String newOutputFldr = outputFolder;
            for (Map.Entry<String, List<XSDFile>> depEntry : depChain.entrySet()) {
                String ns = depEntry.getKey();
                // Standards namespaces get no combined file. The first parsed standards file with
                // exactly this namespace is queued to be copied next to the output.
                if (ns.contains(MATHML_BASE) || ns.contains(OASIS_BASE)) {
                    for(XSDFile extXsdFile : extXsdFiles){
                        if(extXsdFile.getTargetNamespace().equals(ns)){
                            extDeps.add(new File(extXsdFile.getPath()));
                            break;
                        }
                    }
                    continue;
                }

                String fileName = rootFilename;
                List<XSDFile> xsds = depEntry.getValue();
                // Example: root Mark.xsd and a namespace held in Common give the suffix _Common,
                // so the file is Mark_Common.xsd. A standards-style suffix ending in .xsd loses
                // that ending before it is spliced in.
                if (!ns.equals(rootNs)) {
                    String suffixPart = getFlattenedXSDFilenameSuffix(ns, xsds);

                    if (suffixPart.endsWith(XSD_EXT)) {
                        suffixPart = suffixPart.replace(XSD_EXT, EMPTY);
                    }
                    fileName = fileName.replace(XSD_EXT, suffixPart.concat(XSD_EXT));
                }

                // With -f the folder path ends in a separator. Without it, outputFolder plus a
                // separator is used, so appending the file name works in both cases.
                newOutputFldr = outputFolder.concat(File.separator).concat(
                        writeInOwnFolder ? ownFolderName.replace(XSD_EXT, EMPTY).concat(File.separator) : EMPTY);

                File f = new File(newOutputFldr);
                // mkdir creates one level only. The output folder itself already exists because
                // main checks it.
                if (!f.exists())
                    f.mkdir();

                try (BufferedWriter bw = new BufferedWriter(Files.newBufferedWriter(Paths.get(newOutputFldr.concat(fileName)), StandardCharsets.UTF_8))) {
                    bw.append(XML_DECL).append(SYS_LN_SEP);
                    bw.append(SCHEMA_TAG_START).append(SINGLE_SPACE);

                    // The xmlns entries merged for this namespace by getDependencyChain are sorted
                    // case-insensitively, so the schema tag does not depend on HashSet order.
                    HashSet<String> nsRefs = rootXsd.getDependencyReferredNamespaceEntries().get(ns);
                    String[] nsRefsArr = nsRefs.toArray(new String[nsRefs.size()]); // sort the references
                    Arrays.sort(nsRefsArr, String.CASE_INSENSITIVE_ORDER);
                    if (nsRefsArr != null && nsRefsArr.length > 0) {
                        for (String nsRef : nsRefsArr) {
                            bw.append(nsRef).append(SINGLE_SPACE);
                        }
                    }
                    bw.append(TARGET_NS).append(EQ).append(DBL_QT).append(ns).append(DBL_QT);

                    // Every namespace's file takes its other schema attributes from the root file.
                    // A repeated attribute such as version with two values is reported as an error
                    // but still written.
                    List<String> schemaOtherAttrs = rootXsd.getOtherSchemaTagEntries();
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

                    bw.append(SINGLE_SPACE).append(schemaOtherAttrTxt.toString().trim()).append(ABKT_END)
                            .append(SYS_LN_SEP);

                    // There is one import per namespace imported by files of this namespace.
                    // Standards schemas are referenced by their own file name, such as x.xsd.
                    // Others by the root name plus suffix, such as Foo_Common.xsd. A root that
                    // includes nothing has an empty list and brings its own imports.
                    List<String> impNss = getImportableNamespaces(ns, xsds.isEmpty() ? Arrays.asList(rootXsd) : xsds);
                    String impFn = null;
                    impFnList.clear(); // clear the list
                    if (impNss != null && !impNss.isEmpty()) {
                        for (String impNs : impNss) {
                            List<XSDFile> impNsXsds = depChain.get(impNs);
                            // A suffix ending in .xsd marks a standards schema: _Std.xsd becomes
                            // Std.xsd, its copied file name. Any other suffix, e.g. _Common, gives
                            // Mark_Common.xsd.
                            String suffixPart = getFlattenedXSDFilenameSuffix(impNs, impNsXsds);

                            String importEntry = null;
                            if (suffixPart.endsWith(XSD_EXT)) { // which means it is a standards schema
                                if(suffixPart.startsWith(USCR)){
                                    suffixPart = suffixPart.substring(1);
                                }
                                impFn = suffixPart;
                            } else {
                                impFn = rootFilename.replace(XSD_EXT, suffixPart.concat(XSD_EXT));
                            }

                            // Import names are kept so the summary can list them under this
                            // namespace's entry.
                            impFnList.add(impFn);
                            importEntry = getImportEntry(impNs, impFn);
                            if (importEntry != null && importEntry.trim().length() > 0)
                                bw.append(TAB).append(importEntry);
                        }
                    }

                    // The root's namespace is written as the root's documentation and body first,
                    // then the external type file's body if that file is in this namespace. The
                    // root counts as one file and one component, and the type file adds one more
                    // file.
                    boolean hasExtTypFl = false;
                    String extTypFlNm = rootXsd.getExternalTypeFile();
                    int flCnt = 0, compCnt = 0;
                    if (ns.equals(rootNs)) {
                        bw.append(rootXsd.getFileDocumentationText());
                        String flTxt = rootXsd.getText();
                        // Leading and trailing line breaks are trimmed from each body, so the
                        // pieces join with exactly one separator between them.
                        if(flTxt != null && flTxt.startsWith(SYS_LN_SEP)) {
                            flTxt = flTxt.substring(SYS_LN_SEP.length());
                        }
                        if(flTxt != null && (flTxt.startsWith(NL) || flTxt.startsWith(CR)) ){
                            flTxt = flTxt.substring(1);
                        }
                        if(flTxt != null && (flTxt.endsWith(NL) || flTxt.endsWith(CR) || flTxt.endsWith(SYS_LN_SEP))) {
                            if (flTxt.endsWith(NL)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(NL));
                            else if (flTxt.endsWith(CR)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(CR));
                            else if (flTxt.endsWith(SYS_LN_SEP)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(SYS_LN_SEP));
                        }

                        bw.append(flTxt).append(SYS_LN_SEP);
                        flCnt++; compCnt++; // rootFl + comp

                        // A type file of another namespace is written with that namespace.
                        if(extTypFlNm != null && getXSDFile(extTypFlNm, xsds) != null){
                            flTxt = getXSDFile(extTypFlNm, xsds).getText();
                            if(flTxt != null && flTxt.startsWith(SYS_LN_SEP)) {
                                flTxt = flTxt.substring(SYS_LN_SEP.length());
                            }
                            else if(flTxt != null && (flTxt.startsWith(NL) || flTxt.startsWith(CR))){
                                flTxt = flTxt.substring(1);
                            }
                            if(flTxt != null && (flTxt.endsWith(NL) || flTxt.endsWith(CR) || flTxt.endsWith(SYS_LN_SEP))) {
                                if (flTxt.endsWith(NL)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(NL));
                                else if (flTxt.endsWith(CR)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(CR));
                                else if (flTxt.endsWith(SYS_LN_SEP)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(SYS_LN_SEP));
                            }

                            bw.append(flTxt).append(SYS_LN_SEP);
                            flCnt++; // type file only
                            hasExtTypFl = true;
                        }
                    }

                    // The type file already written after the root is skipped so it does not
                    // appear twice. Type definitions count toward files but not components.
                    for (XSDFile xsdFl : xsds) {
                        if (ns.equals(rootNs) && hasExtTypFl && xsdFl.getName().equals(extTypFlNm)) {
                            continue;
                        }

                        flCnt++;
                        if(!xsdFl.isTypeDefinition())
                            compCnt++;

                        String flTxt = xsdFl.getText();
                        if(flTxt != null && flTxt.startsWith(SYS_LN_SEP)) {
                            flTxt = flTxt.substring(SYS_LN_SEP.length());
                        }
                        if(flTxt != null && (flTxt.startsWith(NL) || flTxt.startsWith(CR)) ){
                            flTxt = flTxt.substring(1);
                        }
                        // A tab is added so bodies without one line up under the schema tag.
                        if(flTxt != null && !flTxt.startsWith(TAB)){
                            flTxt = TAB.concat(flTxt);
                        }
                        if(flTxt != null && (flTxt.endsWith(NL) || flTxt.endsWith(CR) || flTxt.endsWith(SYS_LN_SEP))) {
                            if (flTxt.endsWith(NL)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(NL));
                            else if (flTxt.endsWith(CR)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(CR));
                            else if (flTxt.endsWith(SYS_LN_SEP)) flTxt = flTxt.substring(0, flTxt.lastIndexOf(SYS_LN_SEP));
                        }
                        bw.append(flTxt).append(SYS_LN_SEP);
                    }

                    // Example entry: Mark.xsd [3  Files -> 2  Components]. The root namespace's
                    // entry is inserted first. Entries for other namespaces start with "  +--" and
                    // list each import under them, except one that names the same file.
                    List<String> currEnt = flatFlsSet.get(rootFilename);
                    if (currEnt == null)
                        currEnt = new ArrayList<>();
                    if(fileName.equals(rootFilename)) {
                        StringBuilder ent = new StringBuilder();
                        ent.append(fileName).append(SINGLE_SPACE).append(LSQBKT).append(flCnt).append(SINGLE_SPACE)
                            .append((flCnt == 1) ? " File " : " Files ").append(DASH).append(ABKT_END)
                            .append(SINGLE_SPACE).append(compCnt).append(SINGLE_SPACE)
                            .append((compCnt == 1) ? " Component" : " Components")
                            .append(RSQBKT);

                        ent.append(SYS_LN_SEP);
                        currEnt.add(0, ent.toString());
                        flatFlsSet.put(rootFilename, currEnt);
                    }
                    else{
                        StringBuilder ent = new StringBuilder();
                        ent.append(DBL_SPACE).append(PLUS).append(DASH).append(DASH)
                            .append(fileName).append(SINGLE_SPACE).append(LSQBKT).append(flCnt)
                                .append(SINGLE_SPACE).append((flCnt == 1) ? " File " : " Files ").append(DASH).append(ABKT_END)
                                .append(SINGLE_SPACE).append(compCnt).append(SINGLE_SPACE).append((compCnt == 1) ? " Component" : " Components").append(RSQBKT);
                        if(!impFnList.isEmpty()){
                            for(String impFl : impFnList){
                                if(!impFl.equals(fileName)) {
                                    ent.append(SYS_LN_SEP)
                                        .append(DBL_SPACE).append(DBL_SPACE).append(PLUS).append(DASH).append(DASH)
                                        .append(impFl);
                                }
                            }
                        }
                        ent.append(SYS_LN_SEP);
                        currEnt.add(ent.toString());
                        flatFlsSet.put(rootFilename, currEnt);
                    }

                    // The end tag is written without a trailing line break.
                    bw.append(SCHEMA_TAG_END);
                } // inner try-resource ends
            } // for outer

            // Standards files are copied into the folder last used for writing: the root's own
            // sub-folder with -f, otherwise the output folder.
            if(!extDeps.isEmpty()){
                copyExternalStandardsSchemas(newOutputFldr, extDeps);
            }

            // flatFlsSet has the single key rootFilename, so this simply joins its entries in
            // order.
            for(Map.Entry<String, List<String>> entry : flatFlsSet.entrySet()) {
                List<String> vals = entry.getValue();
                for(String val : vals) {
                    retTxt.append(val);
                }
            }

        } catch (IOException ex) {
            // Files already written stay in place. The error carries only the root name, while the
            // summary text also gets the exception message.
            retTxt = retTxt.append("Exception while writing: ").append(rootXsd.getName()).append(ex.getMessage());
            addError("Exception while writing: "+rootXsd.getName());
        }
        return retTxt.toString();
    }

    /**
     * Groups all parsed files by target namespace and writes one monolith per namespace other than
     * MathML, OASIS and those held only in Document folders. Document files are left out of the
     * bodies. The summary it returns lists the monoliths sorted case-insensitively by file name.
     */
    private String writeNamespaceMonolithicSchemas(List<XSDFile> xsdFiles, String outputFolder) {
        StringBuilder retTxt = new StringBuilder();

        String fileName = null;
        try {
            // Hashmap contains key = namespace, all files belong to the key
            HashMap<String, List<XSDFile>> nsXSDList = new HashMap<>();

            // HashMap<namespace, hashset<namespaces,attribute>
            HashMap<String, HashSet<String>> refNsEnts = new HashMap<>();
            HashMap<String, HashSet<String>> othrAtrbs = new HashMap<>();

            // HashMap<namespace, monolithic schema filenames>
            HashMap<String, String> nsMonolithFilenames = new HashMap<>();

            // hashmap<monolithic filename, List<summary entries>
            HashMap<String, List<String>> flatFlsSet = new HashMap<>();

            HashSet<String> impFnList = new HashSet<>(); // list of imported monlithic schemas for the current namespace


            // prepare the datastructures for building monoliths
            for (XSDFile xsdFile : xsdFiles) {
                // Files are grouped by target namespace in input order, so body order in a
                // monolith follows the order from fetchFiles.
                String ns = xsdFile.getTargetNamespace();

                List<XSDFile> currNsXsdList = nsXSDList.get(ns);
                if (currNsXsdList == null) {
                    currNsXsdList = new ArrayList<>();
                }
                currNsXsdList.add(xsdFile);
                nsXSDList.put(ns, currNsXsdList);

                HashSet<String> currNsRefList = refNsEnts.get(ns);
                if (currNsRefList == null) {
                    currNsRefList = new HashSet<>();
                }
                List<String> rne = xsdFile.getReferredNamespaceEntries();
                List<String> impNss = xsdFile.getImportedNamespaces();

                // An xmlns entry is kept if its namespace contains the standards, XSD or own
                // namespace text, or is imported by this file. For example, xmlns:com="urn:common"
                // is kept only if this file imports urn:common.
                if (rne != null && !rne.isEmpty()) {
                    for (String rn : rne) {
                        String nsPart = rn.substring(rn.indexOf(EQ) + 1).replace(DBL_QT, EMPTY);
                        if (nsPart.contains(MATHML_BASE) || nsPart.contains(OASIS_BASE) ||
                                nsPart.contains(XSD_NS) || nsPart.contains(ns)) {
                            currNsRefList.add(rn);
                        }
                        else if(impNss.contains(nsPart)) {
                            currNsRefList.add(rn);
                        }
                    }
                    refNsEnts.put(ns, currNsRefList);
                }

                // Other attributes are gathered into one set per namespace. version="1.0" and
                // version="1.1" from two files both survive and are later flagged as inconsistent.
                HashSet<String> currNsAtrbList = othrAtrbs.get(ns);
                if (currNsAtrbList == null) {
                    currNsAtrbList = new HashSet<>();
                }

                List<String> oat = xsdFile.getOtherSchemaTagEntries();
                if (oat != null && !oat.isEmpty()) {
                    for (String oa : oat)
                        currNsAtrbList.add(oa);
                    othrAtrbs.put(ns, currNsAtrbList);
                }

                // The first non-Document file seen in a namespace fixes the monolith name. Later
                // files of the same namespace don't change it, even if their folder or version
                // differ.
                if (nsMonolithFilenames.containsKey(ns) == false && !xsdFile.getParentFolder().equals(DOC_FLDR)) {
                    String fln = xsdFile.getParentFolder();
                    if (ns.contains(MATHML_BASE) || ns.contains(OASIS_BASE))
                        fln = xsdFile.getName();
                    List<String> otAtrs = xsdFile.getOtherSchemaTagEntries();

                    // compute version from other attriubtes
                    for (String otAtr : otAtrs) {
                        if (otAtr.contains(VERSION_ATTR) && !fln.endsWith(XSD_EXT)) { // standards keep their file name
                            String verTxt = null;
                            try {
                                // A version attribute without quotes makes substring throw. The
                                // name then stays the folder name.
                                verTxt = otAtr.substring(otAtr.indexOf(DBL_QT) + 1, otAtr.lastIndexOf(DBL_QT));
                            } catch (Exception e) {
                                // nothing to do
                            }

                            if (verTxt != null && verTxt.trim().length() > 0) {
                                // Folder Common with version="1.2" gives Common_1_2.xsd. Without a
                                // usable version attribute, the name is the folder name, Common.xsd.
                                fln = fln.concat(USCR).concat(verTxt.replace(DOT, USCR)).concat(XSD_EXT);
                                break;
                            }
                        }
                    }
                    // Standards names already end in .xsd. Folder names get it added here.
                    nsMonolithFilenames.put(ns, fln.endsWith(XSD_EXT) ? fln : fln.concat(XSD_EXT)); // set filename based on parent directory name
                }
            }

            // now write files for each namespace
            for (Map.Entry<String, List<XSDFile>> nsEntry : nsXSDList.entrySet()) {
                String ns = nsEntry.getKey();
                // Namespaces with no monolith name, meaning only Document files hold them, are
                // skipped along with the standards namespaces.
                if (ns.contains(MATHML_BASE) || ns.contains(OASIS_BASE) || !nsMonolithFilenames.containsKey(ns)) {
                    continue;
                }
                List<XSDFile> xsds = nsEntry.getValue();
                fileName = nsMonolithFilenames.get(ns);

                // Files.newBufferedWriter truncates any existing file with this name.
                try (BufferedWriter bw = new BufferedWriter(Files.newBufferedWriter(Paths.get(outputFolder.concat(File.separator).concat(fileName)), StandardCharsets.UTF_8))) {
                    bw.append(XML_DECL).append(SYS_LN_SEP);
                    bw.append(SCHEMA_TAG_START).append(SINGLE_SPACE);

                    HashSet<String> nsRefs = refNsEnts.get(ns);
                    String[] nsRefsArr = nsRefs.toArray(new String[nsRefs.size()]); // sort the references
                    Arrays.sort(nsRefsArr, String.CASE_INSENSITIVE_ORDER);

                    if (nsRefsArr != null && nsRefsArr.length > 0) {
                        for (String nsRef : nsRefsArr) {
                            bw.append(nsRef).append(SINGLE_SPACE);
                        }
                    }
                    bw.append(TARGET_NS).append(EQ).append(DBL_QT).append(ns).append(DBL_QT);
                    // getOrDefault is used because namespaces whose files have no other attributes
                    // never got a set.
                    HashSet<String> schemaOtherAttrs = othrAtrbs.getOrDefault(ns, new HashSet<>());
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

                    bw.append(SINGLE_SPACE).append(schemaOtherAttrTxt.toString().trim()).append(ABKT_END)
                            .append(SYS_LN_SEP);

                    // Imports are collected from all files of the namespace. Only namespaces that
                    // have a monolith name get an import, so Document-only and unknown namespaces
                    // are dropped.
                    List<String> impNss = getImportableNamespaces(ns, xsds);
                    String impFn = null;
                    String importEntry = null;
                    impFnList.clear(); // clear the list
                    if (impNss != null && !impNss.isEmpty()) {
                        for (String impNs : impNss) {
                            impFn = nsMonolithFilenames.get(impNs);

                            if(impFn != null) {
                                impFnList.add(impFn);

                                importEntry = getImportEntry(impNs, impFn);
                                if (importEntry != null && importEntry.trim().length() > 0)
                                    bw.append(TAB).append(importEntry);
                            }
                        }
                    }


                    int flCnt = 0, compCnt = 0;

                    // Document files are grouped with the rest but left out of monolith bodies and
                    // counts. Type definitions count as files but not components.
                    for (XSDFile xsdFl : xsds) {
                        if(xsdFl.getParentFolder().equals(DOC_FLDR))
                            continue; // do not consider root files

                        flCnt++;
                        if (!xsdFl.isTypeDefinition())
                            compCnt++;

                        String flTxt = xsdFl.getText();
                        if (flTxt != null && flTxt.startsWith(SYS_LN_SEP)) {
                            flTxt = flTxt.substring(SYS_LN_SEP.length());
                        }
                        if (flTxt != null && (flTxt.startsWith(NL) || flTxt.startsWith(CR))) {
                            flTxt = flTxt.substring(1);
                        }
                        if (flTxt != null && !flTxt.startsWith(TAB)) {
                            flTxt = TAB.concat(flTxt);
                        }
                        if (flTxt != null && (flTxt.endsWith(NL) || flTxt.endsWith(CR) || flTxt.endsWith(SYS_LN_SEP))) {
                            if (flTxt.endsWith(NL))
                                flTxt = flTxt.substring(0, flTxt.lastIndexOf(NL));
                            else if (flTxt.endsWith(CR))
                                flTxt = flTxt.substring(0, flTxt.lastIndexOf(CR));
                            else if (flTxt.endsWith(SYS_LN_SEP))
                                flTxt = flTxt.substring(0, flTxt.lastIndexOf(SYS_LN_SEP));
                        }
                        bw.append(flTxt).append(SYS_LN_SEP);
                    }

                    // Each monolith has its own file name key, and the entry is inserted at
                    // position 0.
                    List<String> currEnt = flatFlsSet.get(fileName); // use the filename for the new maplist
                    if (currEnt == null) {
                        currEnt = new ArrayList<>();
                    }
                    StringBuilder ent = new StringBuilder();

                    ent.append(fileName).append(SINGLE_SPACE).append(LSQBKT).append(flCnt).append(SINGLE_SPACE).append((flCnt == 1) ? " File " : " Files ")
                            .append(DASH).append(ABKT_END)
                            .append(SINGLE_SPACE).append(compCnt).append(SINGLE_SPACE).append((compCnt == 1) ? " Component" : " Components").append(RSQBKT);

                    if (!impFnList.isEmpty()) {
                        for (String impFl : impFnList) {
                            if (!impFl.equals(fileName)) {
                                ent.append(SYS_LN_SEP)
                                        .append(DBL_SPACE).append(DBL_SPACE).append(PLUS).append(DASH).append(DASH)
                                        .append(impFl);
                            }
                        }
                    }

                    ent.append(SYS_LN_SEP);
                    currEnt.add(0, ent.toString());
                    flatFlsSet.put(fileName, currEnt);

                    // A blank line is written before the end tag, unlike in flattened files.
                    bw.append(SYS_LN_SEP).append(SCHEMA_TAG_END);
                } // inner try-resource ends
            }// for outer

            // Monoliths are listed in case-insensitive name order and numbered from 1, e.g. "1.
            // Common_1_2.xsd [...]".
            Set<String> keySet = flatFlsSet.keySet();
            String[] keys = new String[keySet.size()];
            keySet.toArray(keys);
            Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
            retTxt.append("Total Number of Namespace Monolithic Schemas: ").append(keys.length).append(SYS_LN_SEP);

            int flCntr = 0;
            for(String key : keys){
                flCntr++;
                retTxt.append(flCntr).append(DOT).append(SINGLE_SPACE);

                List<String> vals = flatFlsSet.get(key);
                for(String val : vals) {
                    retTxt.append(val).append(SYS_LN_SEP);
                }

            }

        } catch (IOException ex) {
            // Failure stops the remaining namespaces. Monoliths already written stay, and the
            // error names the file being written at the time.
            retTxt = retTxt.append("Exception while writing: ").append(fileName).append(ex.getMessage());
            addError("Exception while writing: "+fileName);
        }
        return retTxt.toString();
    }

    /**
     * Method checks whether there are duplicate attributes, the build system must fail or flag
     * these for manual review and remediation.
     *
     * @return - duplicated attributes
     */
    private String inconsistentAttributes(String[] attribs) {
        // Returns an empty string when there are no duplicates, or the input is null or empty.
        StringBuilder dupTxt = new StringBuilder();

        if(attribs == null || (attribs != null && attribs.length <=0)){
            return dupTxt.toString();
        }

        HashMap<String,String> ent = new HashMap<>();
        for(String attrib : attribs) {
            if (attrib == null || (attrib != null && attrib.trim().length() <= 0)) {
                continue;
            }

            String key = null;
            String val = EMPTY;

            // The key is the text before '=', and the value is between the first and last double
            // quote. An entry without '=' is its own key with an empty value.
            if(attrib.contains(EQ)) {
                key = attrib.substring(0, attrib.indexOf(EQ));
                val = attrib.substring(attrib.indexOf(DBL_QT) + 1, attrib.lastIndexOf(DBL_QT));
            }
            else{
                key = attrib;
                val = EMPTY;
            }

            // Example: version="1.0" then version="1.1" gives "version=1.0,1.1; ". A third
            // version="1.2" adds "version=1.1,1.2; " because the map keeps the latest value.
            if(ent.containsKey(key)){
                dupTxt.append(key.concat(EQ).concat(ent.get(key)).concat(COMMA).concat(val).concat(SEMI_COLN).concat(SINGLE_SPACE));
            }
            ent.put(key, val); // record it to look for subsequent duplicates
        }

        return dupTxt.toString();
    }

    /**
     * Example: ("urn:common", "Mark_Common.xsd") gives <xsd:import namespace="urn:common"
     * schemaLocation="Mark_Common.xsd"/> plus a line separator. If either argument is blank the
     * result is empty and callers write nothing.
     */
    private String getImportEntry(String namespace, String impFile) {
        String retStr = EMPTY;
        if (namespace != null && namespace.trim().length() > 0 && impFile != null && impFile.trim().length() > 0) {
            retStr = retStr.concat(IMPORT_TAG_START).concat(NS_ATTR).concat(DBL_QT).concat(namespace).concat(DBL_QT)
                    .concat(SINGLE_SPACE).concat(SCHEMA_LOC_ATTR).concat(DBL_QT).concat(impFile).concat(DBL_QT).concat( FWSL)
                    .concat(ABKT_END).concat(SYS_LN_SEP);
        }
        return retStr;
    }

    /**
     * Uses the first non-Document file of the namespace. A standards file gives "_" plus its own
     * file name, which callers recognize by the .xsd ending. Any other file gives "_" plus its
     * folder name. Returns empty when there is no such file or the input is blank.
     */
    private String getFlattenedXSDFilenameSuffix(String namespace, List<XSDFile> xsdFiles) {
        String filenameSuffix = EMPTY;

        if (namespace == null || namespace.trim().length() <= 0 || xsdFiles == null || xsdFiles.isEmpty()) {
            return filenameSuffix;
        }

        XSDFile xsd = null;
        for (XSDFile fl : xsdFiles) {
            if (fl.getTargetNamespace().equals(namespace) && !fl.getParentFolder().equals(DOC_FLDR)) {
                xsd = fl;
                break;
            }
        }

        if (xsd == null) {
            return filenameSuffix;
        }

        if (xsd.getParentFolder().equals(EXT_STND_FLDR)) {
            filenameSuffix = USCR.concat(xsd.getName());
        } else {
            filenameSuffix = USCR.concat(xsd.getParentFolder());
        }

        return filenameSuffix;
    }

    /**
     * Collects the union of namespaces imported by files of the current namespace. Any namespace
     * whose text contains the current one or the XSD namespace is dropped, so with current urn:a,
     * urn:a:ext is dropped too. Order follows HashSet iteration.
     */
    private List<String> getImportableNamespaces(String currNamespace, List<XSDFile> xsdFiles) {
        List<String> retList = new ArrayList<>();
        HashSet<String> importedNamespaces = new HashSet<>();
        if (xsdFiles != null && !xsdFiles.isEmpty()) {

            for (XSDFile xsdFile : xsdFiles) {
                if (!xsdFile.getTargetNamespace().equals(currNamespace)) {
                    continue;
                }

                List<String> refNss = xsdFile.getImportedNamespaces();
                if (refNss != null && !refNss.isEmpty()) {
                    importedNamespaces.addAll(refNss);
                }
            }

            for (String importedNamespace : importedNamespaces) {
                if (importedNamespace.contains(currNamespace) || importedNamespace.contains(XSD_NS)) {
                    continue;
                }
                retList.add(importedNamespace);
            }
            return retList;

        } else {
            return retList;
        }
    }

    /**
     * Maps each import's namespace to the bare file names declared for it. For example,
     * namespace="urn:common" with schemaLocation="../Common/Mark.xsd" adds Mark.xsd under
     * urn:common. Imports with a blank namespace or location are ignored.
     */
    private HashMap<String, List<String>> getImportedXSDNames(List<String> impList) {
        HashMap<String, List<String>> retList = new HashMap<>();
        if (impList != null && !impList.isEmpty()) {
            String compNs = null;
            for (String imp : impList) {

                // The schemaLocation may come before or after the namespace attribute.
                compNs = imp.substring(imp.indexOf(DBL_QT, imp.indexOf(NS_ATTR)) + 1,
                        imp.indexOf(DBL_QT, imp.indexOf(DBL_QT, imp.indexOf(NS_ATTR)) + 1));

                // Searching a substring that starts at schemaLocation means a quote in the
                // namespace value cannot be mistaken for the location's quotes.
                String impPartTxt = imp.substring(imp.indexOf(SCHEMA_LOC_ATTR));
                String compNm = impPartTxt.substring(
                        impPartTxt.indexOf(DBL_QT, impPartTxt.indexOf(SCHEMA_LOC_ATTR)) + 1,
                        impPartTxt.indexOf(DBL_QT, impPartTxt.indexOf(DBL_QT, impPartTxt.indexOf(SCHEMA_LOC_ATTR)) + 1));

                if(compNs != null && compNs.trim().length() > 0 && compNm != null && compNm.trim().length() > 0) {
                    // Forward and backward slash paths are both reduced to the part after the last
                    // separator.
                    if(compNm.contains(FWSL)){
                        compNm = compNm.substring(compNm.lastIndexOf(FWSL)+1);
                    }
                    if(compNm.contains(BWSL)){
                        compNm = compNm.substring(compNm.lastIndexOf(BWSL)+1);
                    }
                    compNm.replace(DOTDOT, EMPTY);

                    List<String> currList = retList.get(compNs);
                    if(currList == null) {
                        currList =  new ArrayList<>();
                    }
                    currList.add(compNm);
                    retList.put(compNs, currList);
                }
            }
            return retList;
        } else {
            return retList;
        }
    }

    /**
     * Same reduction for includes: schemaLocation="..\Common\A.xsd" gives A.xsd. Any remaining
     * ".." is removed, and entries with a blank location are skipped.
     */
    private List<String> getIncludedXSDNames(List<String> inclList) {
        List<String> retList = new ArrayList<>();
        if (inclList != null && !inclList.isEmpty()) {
            for (String incl : inclList) {
                String compNm = incl.substring(incl.indexOf(DBL_QT, incl.indexOf(SCHEMA_LOC_ATTR)) + 1,
                        incl.indexOf(DBL_QT, incl.indexOf(DBL_QT, incl.indexOf(SCHEMA_LOC_ATTR)) + 1));

                if(compNm != null && compNm.trim().length() > 0) {
                    if(compNm.contains(FWSL)){
                        compNm = compNm.substring(compNm.lastIndexOf(FWSL)+1);
                    }
                    if(compNm.contains(BWSL)){
                        compNm = compNm.substring(compNm.lastIndexOf(BWSL)+1);
                    }
                    retList.add(compNm.replace(DOTDOT, EMPTY));
                }
            }
            return retList;
        } else {
            return retList;
        }
    }

    /**
     * Walks up from the given path to the first directory that has an ExternalStandards
     * sub-folder. For /data/ds/Document/Mark.xsd, the file and then Document are checked before
     * /data/ds is returned. The starting path is returned as given if it qualifies itself. Returns
     * null after reaching the file system root.
     */
    private static String getRootFolder(String file){
        String rtFldr = null;
        if(file == null || (file != null && file.trim().length()<=0)){
            return rtFldr;
        }

        File f = new File(file);
        if(f.isDirectory()){
            for(File dir : f.listFiles()){
                if(dir.isDirectory() && dir.getName().equals(EXT_STND_FLDR)) {
                    rtFldr = file;
                    break;
                }
            }
        }
        // stop at the file system root
        if(rtFldr == null && f.getParentFile() != null) {
            rtFldr = getRootFolder(f.getParentFile().getAbsolutePath());
        }
        return rtFldr;
    }

    /**
     * True only when the folder has both a Common and an ExternalStandards sub-folder directly
     * inside it. The loop stops as soon as both are seen.
     */
    private static boolean isValidWIPOCompliantRootFolder(String folder){
        boolean validRoot = false;

        boolean hasComFldr = false, hasExtFldr = false;

        if(folder == null || (folder != null && folder.trim().length() <= 0)) {
            return validRoot;
        }

        File f = new File(folder);
        if(f.isDirectory()) {
            for (File dir : f.listFiles()) {
                if (dir.isDirectory() && dir.getName().equals(COM_FLDR)) {
                    hasComFldr = true;
                    if(hasExtFldr){
                        break; // no need to check further
                    }
                }
                if (dir.isDirectory() && dir.getName().equals(EXT_STND_FLDR)) {
                    hasExtFldr = true;
                    if(hasComFldr){
                        break; // no need to check further
                    }
                }
            }
        }

        validRoot = hasComFldr && hasExtFldr;

        return validRoot;
    }

    /**
     * Takes a comma-separated list and returns {root folder, root file paths}. The file list is
     * null when the root folder itself was given, which makes flatten build monoliths. Mixing
     * files and folders, missing entries, nothing collected, files outside any root, and more than
     * one root are all rejected.
     */
    private static Object[] confirmValidInput(String arg) throws Exception {
        List<String> files = null;
        Object[] rtFldr = new Object[2];

        if(arg == null || (arg != null && arg.trim().length() <= 0)){
            throw new Exception("Invalid input file: null");
        }

        String[] argEnt = arg.split(COMMA);
        List<String> inputEntries = new ArrayList<>();

        int fileCnt = 0;
        int fldrCnt = 0;
        for(String ent : argEnt){
            File f = new File(ent);
            // Entries that are neither a file nor a folder are still kept. They are rejected below
            // by the existence check.
            if(f.isFile()) fileCnt++;
                else if(f.isDirectory()) fldrCnt++;
                inputEntries.add(ent.trim());
        }

        if(fileCnt >0 && fldrCnt >0){
            throw new Exception("Invalid input: List must be of the same type files or folders, not the both");
        }


        /*  All entries in the input list must be from the same
         *  type of entries from WIPO compliant DS folders
         */
        files = new ArrayList<>();
        for(String inputEntry : inputEntries){
            File f = new File(inputEntry);
            if(f.exists() == false){
                throw new Exception("Invalid input - empty file");
            }
            if(f.isDirectory()) {
                // A root folder is added as itself. Later its root equals the entry, and that
                // switches to monolith mode.
                if(isValidWIPOCompliantRootFolder(inputEntry)){
                    files.add(f.getAbsolutePath());
                }
                else {
                    // A Document folder contributes its non-type files by canonical path. An empty
                    // Document folder is rejected.
                    if(f.getName().equals(DOC_FLDR)) {
                        File[] ls = f.listFiles();
                        if(ls.length > 0) {
                            for(File l : ls) {

                                    if(isTypeFile(l) == false) {
                                        files.add(l.getCanonicalPath());
                                    }
                            }
                        }else{
                            throw new Exception("Invalid input - Not a valid WIPO compliant folder structure");
                        }
                    }
                    else {
                        // Any other folder contributes its Document sub-folder's non-type files. A
                        // folder without one, such as Common, adds nothing and is rejected below
                        // as invalid input.
                        File fldr = new File(f.getAbsolutePath().concat(File.separator).concat(DOC_FLDR));
                        if (fldr.exists()) {
                            File[] ls = fldr.listFiles();
                            if(ls.length > 0) {
                                for(File l : ls) {
                                    if(isTypeFile(l) == false) {
                                        files.add(l.getCanonicalPath());
                                    }
                                }
                            }else{
                                throw new Exception("Invalid input - Not a valid WIPO compliant folder structure");
                            }
                        }
                    }
                }
            }
            else{ // type of files
                files.add(f.getCanonicalPath());
            }
        }

        // When nothing was collected, the input is refused.
        if(files == null || (files != null && files.isEmpty())) {
            throw new Exception("Invalid input file: " + arg);
        }

        HashSet<String> fileRoots = new HashSet<>();
        HashSet<String> invalidFileRoots = new HashSet<>();
        boolean resetFiles = false;
        for(String file : files){
            String rt = getRootFolder(file);
            if(rt != null) {
                fileRoots.add(rt);
                // getRootFolder returns the same string it was given when that folder qualifies,
                // so this equality means the entry is the root itself.
                if(rt.equals(file)) { // the entry is the root folder itself
                    resetFiles = true;
                }
            }
            else invalidFileRoots.add(file);
        }

        if(resetFiles){ // a root folder in the list means no individual root components
            files = null;
        }

        if(!invalidFileRoots.isEmpty()){
            String invldFls = EMPTY;
            for(String ifr : invalidFileRoots){
                invldFls = invldFls.concat(ifr).concat(SYS_LN_SEP);
            }
            throw new Exception("Invalid input ".concat(invalidFileRoots.size() > 1 ? "files:" : "file:")
                    .concat(SYS_LN_SEP).concat(invldFls));
        }
        // Every collected path must resolve to the same root. Two roots are rejected with both
        // listed.
        if(!fileRoots.isEmpty()){
            String rts = EMPTY;
            String validRt = EMPTY;

            for(String fileRoot : fileRoots){
                rts = rts.concat(fileRoot).concat(SYS_LN_SEP);
                validRt = fileRoot;
            }

            if (fileRoots.size() > 1) {
                throw new Exception("Invalid input - Must be from single root folder: ".concat(arg).concat(SYS_LN_SEP).concat(rts));
            }

            rtFldr[0] = validRt;
            rtFldr[1] = files;
        }

        if(rtFldr[0] == null){
            throw new Exception("Invalid input file: " + arg);
        }

        return rtFldr;
    }

    /**
     * Overwrites Readme.txt in the given folder. Failures, such as a missing sub-folder, are
     * printed to standard error and don't change the result.
     */
    private static void writeSummaryFile(String summaryText, String outputFolder) {
        try (BufferedWriter bw = new BufferedWriter(Files.newBufferedWriter(Paths.get(outputFolder.concat(File.separator).concat(SUMMARY_FILE_NAME)), StandardCharsets.UTF_8))) {
            bw.append(summaryText);
        } catch (Exception ex) {
            System.err.println("Error while writing summary file "+ex);
        }
    }

    /**
     * Accepts one argument (help, version or an invalid option), two (input and output) or three
     * (-f, input, output). It validates the input and the output folder, then runs flatten and
     * prints progress messages. Exceptions from flatten are logged rather than thrown.
     */
    public static void main(String[] args) throws Exception {

        String input = null;
        String output = null;
        List<String> rootComps = null;
        boolean writeInItsOwnFolder = false;

        // Any count other than two or three ends here: null or no arguments print usage, and a
        // single argument is checked for the help and version options.
        if (args == null || (args != null && !(args.length == 2 || args.length == 3))) {
            if( args != null) { // handle -?, -help options
                if(args.length == 1) {
                    switch (args[0].trim()) {
                        case HELP_OPTION2:
                        case HELP_OPTION1:
                            System.err.println("Usage:  "+USAGE);
                            return;
                        case VERSION_OPTION:
                            System.err.println("SchemaFlattener version " + DBL_QT + VERSION + DBL_QT);
                            return;
                        default:
                            System.err.println(
                                    "Invalid Usage!!".concat(SYS_LN_SEP).concat(USAGE));
                            return;
                    }
                }
                else{
                    System.err.println(
                            "Invalid Usage!!".concat(SYS_LN_SEP).concat(USAGE));
                    return;
                }
            }
            else {
                System.err.println("Usage:  "+USAGE);
                return;
            }
        }

        if(args.length == 3){
            if(args[0].trim().equals(OWN_FOLDER_OPTION)==false) {
                System.err.println(
                        "Invalid Usage!!".concat(SYS_LN_SEP).concat(USAGE));
                return;
            }
            else{
                writeInItsOwnFolder = true; // for own folder for flattened schema
                // Drops -f so the rest of main can treat the input as args[0] and the output as
                // args[1].
                String argv[] = {args[1], args[2]};
                args = argv; // now rest of the args [0] and [1] to be considered for input folder and output folder
            }
        }

        try {
            Object[] argZero = confirmValidInput(args[0]);
            input = (String) argZero[0];
            // The list is null in monolith mode, which flatten reads as no roots chosen.
            rootComps = (List<String>) argZero[1];
        }
        catch(Exception ex){
            System.err.println("Invalid Usage!!".concat(SYS_LN_SEP).concat(ex.getMessage()));
            System.err.println(USAGE);
            return;
        }

        File f = new File(args[1].trim());
        if (!f.exists()) {
            // mkdir creates only the last level, so an output path whose parent is missing is
            // rejected.
            if (!f.mkdir() || !f.getAbsoluteFile().getParentFile().canWrite()) {
                System.err.println("Invalid Usage!!".concat(SYS_LN_SEP).concat("Cannot write output folder: ").concat(args[1]));
                System.err.println(USAGE);
                return;
            }
        } else if (!f.isDirectory()) {
            System.err.println("Invalid Usage!!".concat(SYS_LN_SEP).concat("Output must be a folder: ").concat(args[1]));
            System.err.println(USAGE);
            return;
        }
        output = args[1].trim();

        XSDFlattener xf = new XSDFlattener();

        try {

            boolean singleFileInput = false;
            // Used only to word the progress message: one entry that is an existing file counts as
            // a single schema.
            if(rootComps != null && rootComps.size() == 1){
                File tf = new File(rootComps.get(0));
                singleFileInput = tf.isFile();
            }

            System.out.print("Flattening " + (singleFileInput ? "schema" : "schemas") + " [" + new Date() + "]...");
            boolean flattened = xf.flatten(input, output, rootComps, writeInItsOwnFolder);

            // The result message reads the instance's error list directly to choose between
            // "Error" and "Errors".
            System.out.print("[" + new Date() + "] " + (flattened ? "Completed.": "Completed with "+(xf.errors.size() == 1 ? "Error" : "Errors")
                        +".\nPlease check Readme.txt file in ".concat(output)));
        } catch (Exception ex) {
            Logger.getLogger(XSDFlattener.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
