/*
 * Keeps two in-memory indexes of annotations, one by id and one by "language<tab>title". They are
 * filled from a base file and, when work items are allowed, from a work file under root/settings
 * that new annotations are appended to. open() must run before any lookup or save because it
 * creates both maps and loads the files. createWikiAnnotations parses text in the same record
 * format and saves each record. close() flushes the writer and drops the maps. Both maps are
 * synchronized wrappers, and saves are serialized on the instance lock.
 */
package si.valvivel.ailab.util.wiki;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main class for wikipedia annotations.
 */

public class WikiAnnotationManager {
    protected static final Logger logger = LogManager.getLogger(WikiAnnotationManager.class.getName());

    private File root;
    private BufferedWriter writer;

    private boolean bAllowWorkItems;
    private Map<String, WikiAnnotation> wikiAnnotationByIdMap;
    private Map<String, WikiAnnotation> wikiAnnotationByTitleMap; //key: "lang <tab> title"

    public WikiAnnotationManager(File _root, boolean _bAllowWorkItems) {
        // Every file is resolved inside this settings subdirectory.
        root = new File(_root, "settings");
        bAllowWorkItems = _bAllowWorkItems;
    }

    public WikiAnnotation getWikiAnnotation(String lang, String title) {
        // The key joins language and title with a tab, as addWikiAnnotation builds it. It throws
        // NullPointerException before open() or after close().
        return wikiAnnotationByTitleMap.get(lang + "\t" + title);
    }

    public WikiAnnotation getWikiAnnotation(String id) {
        return wikiAnnotationByIdMap.get(id);
    }

    public void createWikiAnnotations(String sAnnotations) {
        // newline + "" turns the char into a String for split. Blank lines are skipped. A language
        // line that comes before any "$" header hits a null current and throws.
        String[] arrAnnotations = sAnnotations.split(WikiAnnotationManager.newline + "");

        WikiAnnotation current = null;
        for (String line: arrAnnotations) {
            if (line == null || line.equals("")) continue;

            if (line.startsWith("$")) { //new WikiAnnotation
                // The previous annotation is saved only when the next header arrives, so it
                // already holds all of its language lines.
                if (current != null) saveWikiAnnotation(current);
                current = new WikiAnnotation(line);
            } else { //new WikiLangAnnotation
                current.addLangAnnotation(line);
            }
        }
        if (current != null) saveWikiAnnotation(current);
    }

    private static void writeLine(BufferedWriter w, String s) throws IOException {
        // Locking the writer keeps a line's text and its newline together when several threads
        // write.
        synchronized (w) {
            w.write(s, 0, s.length());
            w.write(WikiAnnotationManager.newline);
        }
    }

    /**
     * An id that is already indexed, from either file or an earlier save, is skipped entirely, so
     * the first version wins. The annotation is indexed before it is written, so a failed write
     * still leaves it in memory. Saves run one at a time, so the check and the annotation's lines
     * stay together when several threads save.
     */
    private synchronized void saveWikiAnnotation(WikiAnnotation wikiAnnotation) {
        try {
            if (wikiAnnotationByIdMap.containsKey(wikiAnnotation.getAnnotationId())) return;

            logger.debug("Saving annotation {}/{}",  wikiAnnotation.getAnnotationClass(), wikiAnnotation.getAnnotationClass());
            addWikiAnnotation(wikiAnnotation);
            // The writer stays null when work items are off or the work file failed to open. Such
            // saves only index in memory, and the error is logged below.
            if (writer == null) throw new IOException("Work file not open");

            StringBuilder sb = new StringBuilder();
            // Writes the same header format that WikiAnnotation parses, so load() can read the
            // work file back. A missing subclass is written as "other".
            sb.append("$").append(wikiAnnotation.getAnnotationId()).append("\t")
              .append(wikiAnnotation.getAnnotationType()).append("\t")
              .append(wikiAnnotation.getAnnotationClass()).append("\t")
              .append(wikiAnnotation.getAnnotationSubclass());
            WikiAnnotationManager.writeLine(writer, sb.toString());
            sb.setLength(0);

            // Lines come out in TreeMap language order. The image language is written only with an
            // image name. Aliases are not written.
            for (WikiAnnotation.WikiLangAnnotation wikiLangAnnotation: wikiAnnotation.getWikiLangAnnotations().values()) {
                sb.append(wikiLangAnnotation.getLanguage()).append("\t").append(wikiLangAnnotation.getName());
                if (wikiLangAnnotation.getImageName() != null) {
                    sb.append("\t").append(wikiLangAnnotation.getImageLanguage());
                    sb.append("\t").append(wikiLangAnnotation.getImageName());
                    if (wikiLangAnnotation.getImageAttribution() != null) sb.append("\t").append(wikiLangAnnotation.getImageAttribution());
                }
                WikiAnnotationManager.writeLine(writer, sb.toString());
                sb.setLength(0);
            }

            // Flushing after each annotation puts it on disk even if close() is never called.
            writer.flush();
        } catch (IOException e) {
            logger.error("Can't write annotations file!!", e);
        }
    }

    private void addWikiAnnotation (WikiAnnotation wikiAnnotation) {
        // Unlike saveWikiAnnotation, this replaces any existing entry with the same id. Title and
        // alias keys shared with another annotation are also overwritten by the later one.
        wikiAnnotationByIdMap.put(wikiAnnotation.annotationId, wikiAnnotation);

        for (WikiAnnotation.WikiLangAnnotation wikiLangAnnotation: wikiAnnotation.getWikiLangAnnotations().values()) {
            wikiAnnotationByTitleMap.put(wikiLangAnnotation.getLanguage() + "\t" + wikiLangAnnotation.getName(), wikiAnnotation);
            for (String alias: wikiLangAnnotation.getAliases())
                wikiAnnotationByTitleMap.put(wikiLangAnnotation.getLanguage() + "\t" + alias, wikiAnnotation);
        }
    }

    static final char newline = '\n';

    /**
     * A missing file logs a warning and leaves the maps unchanged. Records are indexed in memory
     * only and are never written back.
     */
    private void load(String fileName) {
        try {
            logger.info("Loading {}", fileName);
            Path file = root.toPath().resolve(fileName);
            if (Files.notExists(file)) {
                logger.warn("File des not exist: {}", fileName);
                return;
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file.toFile()), "utf-8"));

            String line;
            WikiAnnotation current = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("$")) { //new WikiAnnotation
                    // Uses addWikiAnnotation directly, so a repeated id in a file replaces the
                    // earlier record instead of being skipped.
                    if (current != null) addWikiAnnotation(current);
                    current = new WikiAnnotation(line);
                } else { //new WikiLangAnnotation
                    current.addLangAnnotation(line);

                }
            }
            if (current != null) addWikiAnnotation(current);
            br.close();

        } catch (IOException e) {
            logger.error("cannot load annotations file", e);
        }
        // Runs even after a read failure and reports the totals across all files loaded so far.
        logger.info("Total by title: {}, by ID: {}", wikiAnnotationByTitleMap.size(), wikiAnnotationByIdMap.size());
    }

    public void open() {
        long initialSize = 3000000; // initial number of articles in all the languages
        float loadFactor = 0.75f;
        // 3000000 / 0.75 + 1 = 4000001, so about three million entries fit without a rehash.
        int initialCapacity = (int) (initialSize / loadFactor) + 1;
        wikiAnnotationByIdMap = Collections.synchronizedMap(new HashMap<String, WikiAnnotation>(initialCapacity, loadFactor));
        wikiAnnotationByTitleMap = Collections.synchronizedMap(new HashMap<String, WikiAnnotation>(initialCapacity, loadFactor));

        // The base file loads first and the work file second, so work entries replace base entries
        // that share an id or a title key.
        load("wiki-annotations-newsmachine.txt");
        if (bAllowWorkItems) { // loading user wikipedia annotations
            load("wiki-annotations-newsmachine-work.txt");
            try {
                Path file = root.toPath().resolve("wiki-annotations-newsmachine-work.txt");
                StandardOpenOption openOption = StandardOpenOption.CREATE;
                // CREATE alone would start writing at offset 0 of an existing file and overwrite
                // its bytes, while APPEND alone fails on a missing file, so the option is chosen
                // by whether the file exists.
                if (Files.exists(file)) openOption = StandardOpenOption.APPEND;
                writer = Files.newBufferedWriter(file, Charset.forName("UTF-8"), openOption);
            } catch (IOException e) {
                // The writer stays null here, so later saves index in memory and log an error.
                logger.error("Cannot open work file for writing wiki annotations");
            }
        }
    }

    public void close() {
        if (bAllowWorkItems && writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException e) {
                logger.error("Error writing wiki annotations (work)");
            }
        }

        //cleanup everything but root, which open() loads from again
        wikiAnnotationByIdMap = null;
        // Lookups throw NullPointerException until open() runs again.
        wikiAnnotationByTitleMap = null;
    }

}
