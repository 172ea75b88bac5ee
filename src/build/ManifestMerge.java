/*
 * Merges library Android manifests into an app manifest through the DOM. The app file is parsed,
 * and a map of tag:name keys is filled from its top-level and application children. Then, for each
 * library, its permission and feature elements are inserted before the application element, and
 * each application child is either appended or, when its key already exists, has its missing
 * children copied into the element already there. key gives the identity for every duplicate
 * check, clean rewrites each imported copy, and children and first see element children only. The
 * result is written indented to the second argument.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A small stand-in for the Android Gradle plugin's manifest merger, enough for Robolectric and aapt:
 * java ManifestMerge.java APP_MANIFEST OUT_MANIFEST LIB_MANIFEST...
 * Copies each library's uses-permission and the children of its application element
 * (activity, service, receiver, provider, meta-data, ...) into the app manifest unless the app
 * already declares one of that kind and name; components of the same name (Firebase's
 * ComponentDiscoveryService) get their meta-data children merged. Relative class names are made
 * absolute with the library package, ${applicationId} becomes the app package, tools:* attributes go.
 */
public class ManifestMerge {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that getAttributeNS(ANDROID, "name") and
        // getNamespaceURI report the android and tools URIs that key and clean test against.
        f.setNamespaceAware(true);
        DocumentBuilder b = f.newDocumentBuilder();
        Document app = b.parse(new File(args[0]));
        Element appRoot = app.getDocumentElement();
        String appPkg = appRoot.getAttribute("package");
        Element appApplication = first(appRoot, "application");
        // Created when the app has none, so library application children have a parent and
        // root-level imports have an insertion anchor.
        if (appApplication == null) {
            appApplication = app.createElement("application");
            appRoot.appendChild(appApplication);
        }
        // One map covers both levels, so a key such as uses-permission:android.permission.INTERNET
        // from the app or any earlier library blocks a later copy.
        Map<String, Element> seen = new LinkedHashMap<>();
        for (Element e : children(appRoot)) seen.put(key(e), e);
        for (Element e : children(appApplication)) seen.put(key(e), e);

        // Index 0 is the app manifest and index 1 the output, so libraries start at 2 and are
        // merged in argument order.
        for (int i = 2; i < args.length; i++) {
            Document lib = b.parse(new File(args[i]));
            Element libRoot = lib.getDocumentElement();
            String libPkg = libRoot.getAttribute("package");
            for (Element e : children(libRoot)) {
                String tag = e.getTagName();
                // Only these three root tags are taken from a library; any other root element it
                // has is ignored.
                if (tag.equals("uses-permission") || tag.equals("permission") || tag.equals("uses-feature")) {
                    String k = key(e);
                    if (!seen.containsKey(k)) {
                        // importNode makes a deep copy owned by the app document, so clean edits
                        // the copy and the library document stays as parsed.
                        Element c = (Element) app.importNode(e, true);
                        clean(c, libPkg, appPkg);
                        // Inserting before the application element keeps these declarations ahead
                        // of it in the output.
                        appRoot.insertBefore(c, appApplication);
                        seen.put(k, c);
                    }
                }
            }
            Element libApplication = first(libRoot, "application");
            if (libApplication == null) continue;
            for (Element e : children(libApplication)) {
                Element c = (Element) app.importNode(e, true);
                clean(c, libPkg, appPkg);
                // The key is taken after clean, so a relative ".Svc" from package com.lib compares
                // as com.lib.Svc against an app entry written in full.
                String k = key(c);
                Element existing = seen.get(k);
                if (existing == null) {
                    appApplication.appendChild(c);
                    seen.put(k, c);
                } else if (!e.getTagName().equals("meta-data")) {
                    // same component: merge child meta-data / intent-filters it lacks
                    List<String> have = new ArrayList<>();
                    // Keys of the present element's children, for example meta-data:x or an
                    // intent-filter's child-built key, decide which library children are new.
                    for (Element ch : children(existing)) have.add(key(ch));
                    for (Element ch : children(c)) {
                        // The clone is appended, not ch itself, so the discarded copy c is left
                        // intact while it is still being iterated.
                        if (!have.contains(key(ch))) existing.appendChild(ch.cloneNode(true));
                    }
                }
            }
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(new File(args[1])));
    }

    /**
     * Builds tag:android:name, e.g. activity:com.lib.Main. An intent-filter without a name is
     * keyed by its children's tags and names in order, e.g.
     * intent-filter:actionandroid.intent.action.MAIN;, so the same entries in a different order
     * make a different key. Any other element without a name keys to tag: alone.
     */
    static String key(Element e) {
        String name = e.getAttributeNS(ANDROID, "name");
        if (name.isEmpty() && e.getTagName().equals("intent-filter")) {
            StringBuilder sb = new StringBuilder();
            for (Element a : children(e)) sb.append(a.getTagName()).append(a.getAttributeNS(ANDROID, "name")).append(';');
            name = sb.toString();
        }
        return e.getTagName() + ":" + name;
    }

    /**
     * Walks attributes backwards because removing one shrinks the NamedNodeMap, and a forward
     * index would then skip the next attribute. It then recurses into child elements.
     */
    static void clean(Element e, String libPkg, String appPkg) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // The xmlns:tools declaration carries the xmlns namespace rather than TOOLS, so it
            // needs the separate name test.
            if (TOOLS.equals(a.getNamespaceURI()) || "xmlns:tools".equals(a.getName())) {
                e.removeAttributeNode(a);
                continue;
            }
            String v = a.getValue().replace("${applicationId}", appPkg);
            // meta-data is excluded because its android:name is a key rather than a class, so ".x"
            // stays as written.
            if (ANDROID.equals(a.getNamespaceURI()) && "name".equals(a.getLocalName()) && v.startsWith(".")
                    && !e.getTagName().equals("meta-data")) {
                v = libPkg + v;
            }
            a.setValue(v);
        }
        for (Element c : children(e)) clean(c, libPkg, appPkg);
    }

    static Element first(Element parent, String tag) {
        for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
        return null;
    }

    /**
     * Returns a new list of direct Element children, skipping text and comments, so callers may
     * append to the parent while they loop.
     */
    static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }
}
