/*
 * Holds what is gathered about one XSD schema file: its location, namespace alias and target
 * namespace, the raw content and documentation text built up piece by piece, and lists of include,
 * import and namespace entries. The add methods grow the string fields by concatenation and the
 * list fields by appending. The dependency maps are keyed by namespace and collect other XSDFile
 * instances, plus namespace strings gathered from them. Getters return the stored collections
 * themselves, so a caller that modifies one changes this object. Identity for equals and hashCode
 * rests only on name, path, namespace alias and target namespace.
 */
package gov.fenlerio.xsd.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Mutable bean. Changing name, path, namespaceAlias or targetNamespace after an instance has been
 * put into a hash-based collection changes its hash code, so later lookups for that instance can
 * miss.
 */
public class XSDFile {

    private String name;
    private String path;
    private String parentFolder;
    private boolean externalTypeDefinition;
    private String externalTypeFile;
    private String declarationText;
    private String componentName;
    private boolean typeDefinition;
    private boolean nameCollision;
    private int numberOfLines;
    /**
     * These four text fields start as empty strings so the first add call can concat onto them. Do
     * not pass null to their setters if an add method follows, because concat is called on the
     * current value.
     */
    private String content = "";
    private String text = "";
    private String fileDocumentationText = "";
    private String componentDocumentationText = "";
    private String namespaceAlias;
    private String targetNamespace;
    /**
     * The lists start empty so the add methods need no null check. The list setters store the list
     * they are given, and later adds go into that same list.
     */
    private List<String> referredNamespaceEntries = new ArrayList<>();
    private List<String> otherSchemaTagEntries = new ArrayList<>();
    private List<String> includes = new ArrayList<>();
    private List<String> imports = new ArrayList<>();
    private List<String> importedNamespaces = new ArrayList<>();
    // something like map with namespace alias and xsd files
    private HashMap<String , List<XSDFile>> dependencyChain = new HashMap<>();
    /**
     * For each namespace key, the referred-namespace entries merged in from dependencies. The
     * HashSet drops duplicates and keeps no order.
     */
    private HashMap<String , HashSet<String>> dependencyReferredNamespaceEntries = new HashMap<>();
    /**
     * For each namespace key, the imported namespaces merged in from dependencies. Duplicates are
     * dropped and order is not kept.
     */
    private HashMap<String , HashSet<String>> dependencyImportedNamespaces = new HashMap<>();

    public XSDFile() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public String getExternalTypeFile() {
        return externalTypeFile;
    }

    public void setExternalTypeFile(String externalTypeFile) {
        this.externalTypeFile = externalTypeFile;
    }

    public boolean isExternalTypeDefinition() {
        return externalTypeDefinition;
    }

    public void setExternalTypeDefinition(boolean externalTypeDefinition) {
        this.externalTypeDefinition = externalTypeDefinition;
    }

    public String getDeclarationText() {
        return declarationText;
    }

    public void setDeclarationText(String declarationText) {
        this.declarationText = declarationText;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public boolean isTypeDefinition() {
        return typeDefinition;
    }

    public void setTypeDefinition(boolean typeDefinition) {
        this.typeDefinition = typeDefinition;
    }

    public boolean isNameCollision() {
        return nameCollision;
    }

    public void setNameCollision(boolean nameCollision) {
        this.nameCollision = nameCollision;
    }

    public int getNumberOfLines() {
        return numberOfLines;
    }

    /**
     * Overwrites the counter. Later addContent calls keep incrementing from this value, and
     * setContent never resets it.
     */
    public void setNumberOfLines(int numberOfLine) {
        this.numberOfLines = numberOfLine;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Counts one line per call, however many newline characters the argument holds. For example,
     * addContent("a\n") followed by addContent("b\n") gives content "a\nb\n" and a count of 2,
     * while a single call with "a\nb\n" counts only 1.
     */
    public void addContent(String content) {
        this.content = this.content.concat(content);
        this.numberOfLines++;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Unlike addContent, appending here does not touch numberOfLines.
     */
    public void addText(String text) {
        this.text = this.text.concat(text);
    }

    public String getFileDocumentationText() {
        return fileDocumentationText;
    }

    public void setFileDocumentationText(String fileDocumentationText) {
        this.fileDocumentationText = fileDocumentationText;
    }

    public void addFileDocumentationText(String fileDocumentationText) {
        this.fileDocumentationText = this.fileDocumentationText.concat(fileDocumentationText);
    }

    public String getComponentDocumentationText() {
        return componentDocumentationText;
    }

    public void setComponentDocumentationText(String componentDocumentationText) {
        this.componentDocumentationText = componentDocumentationText;
    }

    public void addComponentDocumentationText(String componentDocumentationText) {
        this.componentDocumentationText = this.componentDocumentationText.concat(componentDocumentationText);
    }

    public String getNamespaceAlias() {
        return namespaceAlias;
    }

    public void setNamespaceAlias(String namespaceAlias) {
        this.namespaceAlias = namespaceAlias;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public List<String> getReferredNamespaceEntries() {
        return referredNamespaceEntries;
    }

    public void setReferredNamespaceEntries(List<String> referredNamespaces) {
        this.referredNamespaceEntries = referredNamespaces;
    }

    public void addReferredNamespaceEntry(String referredNamespace) {
        this.referredNamespaceEntries.add(referredNamespace);
    }

    public List<String> getOtherSchemaTagEntries() {
        return otherSchemaTagEntries;
    }

    public void setOtherSchemaTagEntries(List<String> otherSchemaTagEntries) {
        this.otherSchemaTagEntries = otherSchemaTagEntries;
    }

    public void addOtherSchemaTagEntry(String otherSchemaTagEntry) {
        this.otherSchemaTagEntries.add(otherSchemaTagEntry);
    }

    public List<String> getIncludes() {
        return includes;
    }

    public void setIncludes(List<String> includes) {
        this.includes = includes;
    }

    public void addInclude(String include) {
        this.includes.add(include);
    }

    public List<String> getImports() {
        return imports;
    }

    public void setImports(List<String> imports) {
        this.imports = imports;
    }

    public void addImport(String imp) {
        this.imports.add(imp);
    }

    public List<String> getImportedNamespaces() {
        return importedNamespaces;
    }

    public void setImportedNamespaces(List<String> importedNamespaces) {
        this.importedNamespaces = importedNamespaces;
    }

    public void addImportedNamespace(String impNs) {
        this.importedNamespaces.add(impNs);
    }

    public HashMap<String , List<XSDFile>> getDependencyChain() {
        return dependencyChain;
    }

    public void setDependencyChain(HashMap<String , List<XSDFile>> dependencyChain) {
        this.dependencyChain = dependencyChain;
    }

    /**
     * Passes -1 as the index, which the overload treats as "append at the end".
     */
    public void addDependencyChain(String namespace , XSDFile dependentXsd) {
        this.addDependencyChain(namespace , dependentXsd , -1);
    }

    /**
     * Gets the namespace's list, or starts a new one if the list is absent or empty. It skips the
     * insert when an equal XSDFile is already present, and in that case the map is left untouched,
     * so no key is created. Otherwise it inserts at index, which must lie between 0 and the list
     * size or List.add throws IndexOutOfBoundsException. For example, with [A, B], adding C at 0
     * gives [C, A, B], and adding an object equal to A changes nothing.
     */
    public void addDependencyChain(String namespace , XSDFile dependentXsd , int index) {
        List<XSDFile> xsdFls = this.dependencyChain.get(namespace);
        if (xsdFls == null || xsdFls.isEmpty()) {
            xsdFls = new ArrayList<>();
        }
        boolean hasIt = false;
        for (XSDFile xsdFl : xsdFls) {
            if (xsdFl.equals(dependentXsd)) {
                hasIt = true;
                break;
            }
        }
        if (!hasIt) {
            if (index != -1) {
                xsdFls.add(index , dependentXsd);
            }
            else {
                xsdFls.add(dependentXsd);
            }
            // The put is needed when a new list was created above. For an existing list it
            // re-stores the same reference.
            this.dependencyChain.put(namespace , xsdFls);
        }
    }

    public HashMap<String , HashSet<String>> getDependencyReferredNamespaceEntries() {
        return dependencyReferredNamespaceEntries;
    }

    public void setDependencyReferredNamespaceEntries(HashMap<String , HashSet<String>> dependencyReferredNamespaceEntries) {
        this.dependencyReferredNamespaceEntries = dependencyReferredNamespaceEntries;
    }

    /**
     * Merges every entry of the given list into the namespace's set, creating the set on first
     * use. A null list makes addAll throw NullPointerException before anything is stored.
     */
    public void addDependencyReferredNamespaceEntries(String namespace , List<String> dependencyReferredNamespaceEntries) {
        HashSet<String> currSet = this.dependencyReferredNamespaceEntries.get(namespace);
        if (currSet == null) {
            currSet = new HashSet<>();
        }
        currSet.addAll(dependencyReferredNamespaceEntries);
        this.dependencyReferredNamespaceEntries.put(namespace , currSet);
    }

    /**
     * Single-entry form of the merge above. Adding "x" twice for the same namespace leaves the set
     * as {x}.
     */
    public void addDependencyReferredNamespaceEntry(String namespace , String dependencyReferredNamespaceEntry) {
        HashSet<String> currSet = this.dependencyReferredNamespaceEntries.get(namespace);
        if (currSet == null) {
            currSet = new HashSet<>();
        }
        currSet.add(dependencyReferredNamespaceEntry);
        this.dependencyReferredNamespaceEntries.put(namespace , currSet);
    }

    public HashMap<String , HashSet<String>> getDependencyImportedNamespaces() {
        return dependencyImportedNamespaces;
    }

    public void setDependencyImportedNamespaces(HashMap<String , HashSet<String>> dependencyImportedNamespaces) {
        this.dependencyImportedNamespaces = dependencyImportedNamespaces;
    }

    /**
     * Same merge as addDependencyReferredNamespaceEntries, but into the imported-namespace map. A
     * null list throws NullPointerException from addAll.
     */
    public void addDependencyImportedNamespaces(String namespace , List<String> dependencyImportedNamespaces) {
        HashSet<String> currSet = this.dependencyImportedNamespaces.get(namespace);
        if (currSet == null) {
            currSet = new HashSet<>();
        }
        currSet.addAll(dependencyImportedNamespaces);
        this.dependencyImportedNamespaces.put(namespace , currSet);
    }

    /**
     * Adds one imported namespace under the key, creating the set on first use. Repeated values
     * collapse to one.
     */
    public void addDependencyImportedNamespace(String namespace , String dependencyImportedNamespace) {
        HashSet<String> currSet = this.dependencyImportedNamespaces.get(namespace);
        if (currSet == null) {
            currSet = new HashSet<>();
        }
        currSet.add(dependencyImportedNamespace);
        this.dependencyImportedNamespaces.put(namespace , currSet);
    }

    /**
     * Combines the same four fields that equals compares, so equal objects get equal hashes. Each
     * step computes hash = 71 * hash + fieldHash, starting from 7, and a null field contributes 0.
     * With all four fields null the result is 7 * 71^4 = 177881767.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.name);
        hash = 71 * hash + Objects.hashCode(this.path);
        hash = 71 * hash + Objects.hashCode(this.namespaceAlias);
        hash = 71 * hash + Objects.hashCode(this.targetNamespace);
        return hash;
    }

    /**
     * Ignores content, line count, documentation, lists and dependency maps. The getClass
     * comparison means an instance of a subclass is never equal to a plain XSDFile. This method
     * drives the duplicate check in addDependencyChain.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final XSDFile other = (XSDFile) obj;
        if (!Objects.equals(this.name , other.name)) {
            return false;
        }
        if (!Objects.equals(this.path , other.path)) {
            return false;
        }
        if (!Objects.equals(this.namespaceAlias , other.namespaceAlias)) {
            return false;
        }
        if (!Objects.equals(this.targetNamespace , other.targetNamespace)) {
            return false;
        }
        return true;
    }
}
