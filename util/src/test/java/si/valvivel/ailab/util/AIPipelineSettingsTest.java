/*
 * Tests AIPipelineSettings.getSettings, which reads conf/pipeline.xml under a root directory for a
 * given service and app. The first test loads the repository's shipped file through "..", so it
 * relies on the working directory being this module. The second writes a minimal config into a
 * temporary directory to check defaults, deny-mode languages, blob detection from the broker URL,
 * and a service that is absent from the file.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIPipelineSettingsTest {

	@Test
	void readsShippedPipelineSettings() {
		// the repository root holds conf/pipeline.xml
		AIPipelineSettings settings = AIPipelineSettings.getSettings("..", "newsfeed", "main");

		assertEquals("tcp://localhost:61616", settings.getDefaultBrokerUrl());
		// Relative repository and stats paths resolve under ../webapps.
		assertEquals(new File(new File("..", "webapps"), "repository"), settings.getRepository());
		assertEquals(new File(new File("..", "webapps"), "stats"), settings.getStatsDir());
		assertTrue(settings.isWiki());
		assertEquals(3, settings.getClusterWindow());
		assertEquals(30, settings.getItemsWindow());
		assertEquals(AIPipelineSettings.LANG_ALLOW, settings.getLanguagesMode());
		assertEquals(Set.of("eng", "slv"), settings.getLanguages());
		assertEquals("enrycher", settings.getEnrycherFormat());
		assertTrue(settings.getAutostart());

		AIPipelineSettings.QueueParams in = settings.getInQueueName();
		assertEquals("newsfeed.in", in.getId());
		assertEquals(2, in.getSessions());
		assertTrue(in.getPersistentMessages());
		assertFalse(in.doSendBlob());

		// The shipped config has two output queues, each limited to one language.
		ArrayList<AIPipelineSettings.QueueParams> out = settings.getOutQueuesName();
		assertEquals(2, out.size());
		assertTrue(out.get(0).isLang("eng"));
		assertFalse(out.get(0).isLang("slv"));
		assertFalse(out.get(1).isLang("eng"));
		assertTrue(out.get(1).isLang("slv"));
		assertEquals("newsfeed.err", settings.getErrQueueName().getId());
		// getAppParam returns the configured value typed like the default, or the default itself
		// when the name is missing.
		assertEquals(100, settings.getAppParam("maxItems", 0));
		assertEquals(7L, settings.getAppParam("missing", 7L));
	}

	@Test
	void appliesDefaultsAndUnknownApps(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("conf"));
		// "deny;deu" should give deny mode, and the blobTransferPolicy parameter in the input
		// broker URL should turn on blob sending.
		Files.write(root.resolve("conf/pipeline.xml"), ("<pipeline broker=\"tcp://localhost:61616\" repository=\"C:\\repo\" stats=\"stats\" languages=\"deny;deu\">"
				+ "<service id=\"a\"><in id=\"q\" broker=\"tcp://localhost:61617?jms.blobTransferPolicy.defaultUploadUrl=x\"/>"
				+ "<param name=\"on\" value=\"yes\"/></service></pipeline>").getBytes(StandardCharsets.UTF_8));

		AIPipelineSettings settings = AIPipelineSettings.getSettings(root.toString(), "a", "main");
		// a path with a backslash is taken as it is
		assertEquals(new File("C:\\repo"), settings.getRepository());
		assertEquals(AIPipelineSettings.LANG_DENY, settings.getLanguagesMode());
		// No window is configured here, so the value 3 is the default.
		assertEquals(3, settings.getClusterWindow());
		// autostart is false when the config leaves it unset.
		assertFalse(settings.getAutostart());
		assertTrue(settings.getInQueueName().doSendBlob());
		assertTrue(settings.getInQueueName().getPersistentMessages());
		assertTrue(settings.getAppParam("on", true));
		// With no out element the list is null, not empty.
		assertNull(settings.getOutQueuesName());

		// Service b is not in the file: it has no input queue, and params fall back to the given
		// default.
		AIPipelineSettings other = AIPipelineSettings.getSettings(root.toString(), "b", "main");
		assertNull(other.getInQueueName());
		assertEquals("x", other.getAppParam("on", "x"));
	}
}
