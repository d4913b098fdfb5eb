package si.valvivel.ailab.util.wiki.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WikiSettingsMetadataTest {

	@Test
	void readsShippedSettingsPerLanguage(@TempDir Path folder) throws Exception {
		// The shipped files are copied into a temporary folder so that the append below leaves the
		// originals untouched; the relative path depends on the working directory.
		for (File f : new File("../settings").listFiles()) Files.copy(f.toPath(), folder.resolve(f.getName()));
		// a blank line in a predefined list is skipped
		Files.write(folder.resolve("predefined-capitals.txt"), "\n".getBytes(), StandardOpenOption.APPEND);
		WikiSettingsMetadata settings = new WikiSettingsMetadata(folder.toFile());

		assertEquals("eng", settings.getIso2toIso3lang().get("en"));
		assertEquals("en", settings.getIso3toIso2lang().get("eng"));
		assertTrue(settings.getNotInfobox().contains("infobox album"));
		assertTrue(settings.getImagePrefix().contains("file:"));

		WikiCopyrightMetadata ccBy = settings.getWikiCopyrightMetadata().get(0);
		assertEquals("cc-by", ccBy.getStart());
		assertTrue(ccBy.isFree() && ccBy.isAttribution());
		assertFalse(settings.getWikiCopyrightMetadata().get(1).isAttribution());
		assertFalse(settings.getWikiCopyrightMetadata().get(2).isFree());

		LanguageMetadataSettings eng = settings.getLanguageMetatataSettins("eng");
		// The port 8089 here is what WikiRetrieverTest rewrites to its server's port.
		assertEquals("http://localhost:8089/eng", eng.getWikiAPIMetadata().getUrl());
		assertEquals("entity", eng.getWikiAPIMetadata().getDefaultType());
		InfoboxMetadata person = eng.getInfoboxMetadataExactMap().get("infobox person");
		assertEquals("person", person.getEntityClass());
		// An exact infobox entry can set a class and leave the type null; the default type sits on
		// the API metadata instead.
		assertNull(person.getEntityType());
		// The root map is keyed by the bare word infobox, which gives the class other.
		assertEquals("other", eng.getInfoboxMetadataRootMap().get("infobox").getEntityClass());
		assertEquals("politician", eng.getInfoboxConditionMetadataMap().get("occupation").get(0).getEntitySubclass());
		// The attributes map renames birth_date to born.
		assertEquals("born", eng.getAttributesMetadataMap().get("birth_date"));
		// Predefined items are keyed by page name with underscores.
		assertEquals("capital", eng.getWikiPredefinedItems().get("Buenos_Aires").getWikiSubclass());

		// commons is looked up like any other language key.
		assertEquals("http://upload.wikimedia.org/wikipedia/commons/",
				settings.getLanguageMetatataSettins("commons").getWikiAPIMetadata().getImagePrefix());
	}
}
