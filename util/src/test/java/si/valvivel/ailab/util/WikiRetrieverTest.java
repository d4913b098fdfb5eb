package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import si.valvivel.ailab.stubs.WikiExportStub;

class WikiRetrieverTest {

	@Test
	void classifiesEntitiesOverSpecialExport(@TempDir Path settings) throws Exception {
		HttpServer server = WikiExportStub.start(0, new File("src/test/resources/wiki-pages"));
		try {
			// a copy of the shipped settings that points at the stand-in's port
			for (File f : new File("../settings").listFiles()) {
				String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				s = s.replace("localhost:8089", "localhost:" + server.getAddress().getPort());
				Files.write(settings.resolve(f.getName()), s.getBytes(StandardCharsets.UTF_8));
			}
			WikiRetriever.init(settings.toFile());

			WikiRetriever.EntityBasicInfo person = new WikiRetriever.EntityBasicInfo("eng",
					"http://en.wikipedia.org/wiki/Žiga_Čeh", "1", "entity", "person", "Žiga Čeh");
			WikiRetriever.EntityBasicInfo city = new WikiRetriever.EntityBasicInfo("eng",
					"http://en.wikipedia.org/wiki/Buenos_Aires_City", "2", "entity", "location", "Buenos Aires");
			WikiRetriever.EntityBasicInfo company = new WikiRetriever.EntityBasicInfo("eng",
					"http://en.wikipedia.org/wiki/Acme", "3", "entity", "organization", "Acme");
			new WikiRetriever().getInfo(new ArrayList<>(List.of(person, city, company)));

			// infobox without type or subclass, then a condition on a field
			assertEquals("Infobox person", person.getWiki().getInfobox());
			Map<String, String> p = person.getWiki().getAttributes();
			assertEquals("false", p.get("predefined-type"));
			assertEquals("entity", p.get("type"));
			assertEquals("person", p.get("class"));
			assertEquals("politician", p.get("subclass"));
			assertEquals("1975", p.get("born"));
			// the image page stands on commons only
			assertEquals("http://upload.wikimedia.org/wikipedia/commons/f/fb/Ziga_Ceh.jpg", p.get("image"));
			assertEquals("Ana Kovač", p.get("attribution"));

			// by the infobox root alone: its class, the default type, the subclass left as it was
			assertEquals("Infobox company", company.getWiki().getInfobox());
			assertEquals(Map.of("predefined-type", "false", "type", "entity", "class", "other", "subclass", "undefined"),
					company.getWiki().getAttributes());

			// through a redirect to an entity of the predefined list
			assertEquals("Buenos Aires", city.getWiki().getRedirectedName());
			Map<String, String> c = city.getWiki().getAttributes();
			assertEquals("true", c.get("predefined-type"));
			assertEquals("location", c.get("class"));
			assertEquals("capital", c.get("subclass"));
		} finally {
			server.stop(0);
		}
	}
}
