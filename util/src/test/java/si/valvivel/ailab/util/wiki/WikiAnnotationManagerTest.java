/*
 * Checks WikiAnnotationManager, which reads annotations from text files under a root's settings
 * folder and looks them up by id or by language and name. It also adds new annotations that close
 * writes to a work file. A manager can be reopened, the true/false constructor flag decides
 * whether the work file is read, and concurrent adds from two threads all survive a close and
 * reopen.
 */
package si.valvivel.ailab.util.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WikiAnnotationManagerTest {

	@Test
	void loadsLooksUpAndAddsAnnotations(@TempDir Path root) throws Exception {
		Path settings = Files.createDirectories(root.resolve("settings"));
		// A $ line gives the id, type, class and subclass. The language lines under it give a
		// name, and here the eng line adds an image file and an attribution.
		Files.write(settings.resolve("wiki-annotations-newsmachine.txt"),
				("$Q1\tentity\tperson\tpolitician\n"
				+ "eng\tJanez Novak\timages\tJanez_Novak.jpg\tAna Kovac\n"
				+ "slv\tJanez Novak\n").getBytes(StandardCharsets.UTF_8));

		// Passing true lets open read the work file too, as the last block of this test shows.
		WikiAnnotationManager manager = new WikiAnnotationManager(root.toFile(), true);
		manager.open();
		WikiAnnotation q1 = manager.getWikiAnnotation("Q1");
		assertEquals("politician", q1.getAnnotationSubclass());
		assertEquals(q1, manager.getWikiAnnotation("slv", "Janez Novak"));
		WikiAnnotation.WikiLangAnnotation eng = q1.getWikiLangAnnotations().get("eng");
		// The eng line's image is reported with image language commons.
		assertEquals("commons", eng.getImageLanguage());
		assertEquals("Ana Kovac", eng.getImageAttribution());

		// a known id is not added again
		manager.createWikiAnnotations("$Q2\tentity\tlocation\nslv\tCelje\neng\tCelje\n$Q1\tentity\tother\neng\tOther\n");
		assertEquals("location", manager.getWikiAnnotation("eng", "Celje").getAnnotationClass());
		assertNull(manager.getWikiAnnotation("eng", "Other"));
		manager.close();

		// Only Q2 is written. Languages come out eng before slv, and the missing subclass is
		// written as other.
		assertEquals("$Q2\tentity\tlocation\tother\neng\tCelje\nslv\tCelje\n",
				new String(Files.readAllBytes(settings.resolve("wiki-annotations-newsmachine-work.txt")), StandardCharsets.UTF_8));
		// the same manager opens again
		manager.open();
		assertEquals("Q2", manager.getWikiAnnotation("slv", "Celje").getAnnotationId());
		manager.close();

		// without work items the work file is not read
		manager = new WikiAnnotationManager(root.toFile(), false);
		manager.open();
		assertNull(manager.getWikiAnnotation("Q2"));
		manager.close();
	}

	@Test
	void savesFromTwoThreadsWithoutMixingAnnotations(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("settings"));
		// An empty settings folder still opens.
		WikiAnnotationManager manager = new WikiAnnotationManager(root.toFile(), true);
		manager.open();
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			StringBuilder sb = new StringBuilder();
			// The two threads use disjoint ids, T0-i and T1-i, so all 4000 annotations must
			// survive.
			for (int i = 0; i < 2000; i++) sb.append("$T").append(t).append('-').append(i).append("\tentity\tother\neng\tT").append(t).append('-').append(i).append('\n');
			threads[t] = new Thread(() -> manager.createWikiAnnotations(sb.toString()));
		}
		for (Thread thread : threads) thread.start();
		for (Thread thread : threads) thread.join();
		manager.close();

		// Reopening with the work file read back is how the test checks that nothing was lost or
		// mixed between the threads.
		manager.open();
		for (int t = 0; t < threads.length; t++) {
			for (int i = 0; i < 2000; i++) assertEquals("T" + t + "-" + i, manager.getWikiAnnotation("eng", "T" + t + "-" + i).getAnnotationId());
		}
		manager.close();
	}
}
