/*
 * Tests the EnrycherConverter factories for the "xlike" and "enrycher" formats. The RSS converter
 * fills an item's entities from an annotated document, keeping an entity only when it has a url in
 * the LANGUAGES set. The tokens converter tokenizes the item's text when no document is given,
 * otherwise it reads the sentence tokens from the document, and it raises AIException when neither
 * yields tokens.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EnrycherConverterTest {
	static final Set<String> LANGUAGES = Set.of("eng", "slv");

	/**
	 * Only the J. Novak node matches an annotation. Nowhere has none, Acme's mention has no
	 * sentenceId, Zagreb's only url is hr, and the Celje annotation is used by no node.
	 */
	static final String XLIKE = """
		<item>
		  <sentences><sentence><token>Janez</token><token>Novak</token></sentence><sentence><token>Celje</token></sentence></sentences>
		  <nodes>
		    <node type="entity" class="B-PER" displayName="J. Novak">
		      <mention sentenceId="2" words="Janez Novak"/><mention sentenceId="0" words="Novak"/>
		      <description URI="http://ontology.example/JN"/>
		    </node>
		    <node type="entity" class="B-LOC" displayName="Nowhere"><mention sentenceId="1" words="Nowhere"/></node>
		    <node type="entity" class="B-ORG" displayName="Acme"><mention words="Acme"/></node>
		  </nodes>
		  <annotations>
		    <annotation displayName="Janez Novak">
		      <description lang="sl" URL="http://sl.wikipedia.org/wiki/Janez_Novak"/>
		      <description lang="en" URL="http://en.wikipedia.org/wiki/Janez_Novak"/>
		      <mention words="Janez Novak"/>
		    </annotation>
		    <annotation displayName="Zagreb"><description lang="hr" URL="http://hr.wikipedia.org/wiki/Zagreb"/><mention words="Zagreb"/></annotation>
		    <annotation displayName="Celje"><description lang="sl" URL="http://sl.wikipedia.org/wiki/Celje"/><mention words="Celje"/></annotation>
		  </annotations>
		</item>""";

	/**
	 * In the native format the annotations carry their own type and sentence mentions, and the
	 * tokens sit under text/sentences.
	 */
	static final String NATIVE = """
		<item>
		  <text><sentences>
		    <sentence id="0"><token>Janez</token><token>Novak</token><token>obiskal</token><token>Zagreb</token></sentence>
		    <sentence id="1"><token>Novak</token><token>govoril</token></sentence>
		  </sentences></text>
		  <annotations>
		    <annotation displayName="Janez Novak" type="enrycher:person">
		      <mention sentenceId="1" words="Novak"/><mention sentenceId="0" words="Janez Novak"/>
		      <description lang="sl" URL="http://sl.wikipedia.org/wiki/Janez_Novak"/>
		      <description lang="en" URL="http://en.wikipedia.org/wiki/Janez_Novak"/>
		    </annotation>
		    <annotation displayName="Zagreb" type="enrycher:location"><mention sentenceId="0" words="Zagreb"/></annotation>
		  </annotations>
		</item>""";

	private static InputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The item's language is set before conversion.
	 */
	private static AIRSSItem item(String lang) {
		AIRSSItem item = new AIRSSItem();
		item.setLanguage(lang);
		return item;
	}

	/** Two mentions, the first in sentence 0; the English url wins, both are listed. */
	private static void assertJanezNovak(AISimpleElement e, String type) {
		assertEquals("Janez Novak", e.getAttribute("displayName"));
		assertEquals(type, e.getAttribute("type"));
		// The B-PER node class and the enrycher:person type both come out as class person.
		assertEquals("person", e.getAttribute("class"));
		assertEquals(2, e.getAttribute("count", 0));
		assertEquals(0, e.getAttribute("topSentence", -1));
		assertEquals("http://en.wikipedia.org/wiki/Janez_Novak", e.getAttribute("url"));
		// Each language code is written as ISO3 and paired with its URL, separated by |, in
		// document order.
		assertEquals("slv|http://sl.wikipedia.org/wiki/Janez_Novak|eng|http://en.wikipedia.org/wiki/Janez_Novak", e.getAttribute("all-url"));
	}

	@Test
	void fillsEntitiesFromXLikeDocument() {
		AIRSSItem item = item("slv");
		EnrycherConverter.getRSSConverterInstance("xlike", LANGUAGES).convert(item, stream(XLIKE));

		// Nowhere, Acme and Zagreb are dropped, which leaves two entities.
		assertEquals(2, item.getEntities().size());
		assertJanezNovak(item.getEntities().get(0), "entity");
		// an annotation no node used is kept as a candidate
		AISimpleElement left = item.getEntities().get(1);
		assertEquals("Celje", left.getAttribute("displayName"));
		// The unused annotation is given "#" as its class.
		assertEquals("#", left.getAttribute("class"));
		assertEquals("http://sl.wikipedia.org/wiki/Celje", left.getAttribute("url"));
	}

	@Test
	void fillsEntitiesFromNativeDocument() {
		AIRSSItem item = item("slv");
		EnrycherConverter.getRSSConverterInstance("enrycher", LANGUAGES).convert(item, stream(NATIVE));

		// Zagreb has no url in the configured languages and is dropped
		assertEquals(1, item.getEntities().size());
		assertJanezNovak(item.getEntities().get(0), "enrycher:person");

		// a document that does not parse is logged and adds nothing
		AIRSSItem broken = item("slv");
		// The annotations element is never closed, so the document does not parse.
		EnrycherConverter.getRSSConverterInstance("enrycher", LANGUAGES).convert(broken, stream("<item><annotations>"));
		assertEquals(0, broken.getEntities().size());
	}

	@Test
	void tokensComeFromTokenizerOrEnrycherDocument() throws Exception {
		ArrayList<String> tokens = new ArrayList<>();
		AIRSSItem eng = item("eng");
		eng.addTextParagraph("Hello, world! 42 times");
		EnrycherConverter.getTokensConverterInstance("xlike").getTokens(tokens, eng, null);
		// With no document, the eng text is tokenized: words are upper-cased, and punctuation and
		// the digits 42 are dropped.
		assertEquals(List.of("HELLO", "WORLD", "TIMES"), tokens);

		tokens.clear();
		AITokenizer.tokenizeWithDigits(tokens, "Hello, world! 42 times");
		// tokenizeWithDigits keeps the number 42.
		assertEquals(List.of("HELLO", "WORLD", "42", "TIMES"), tokens);

		tokens.clear();
		EnrycherConverter.getTokensConverterInstance("xlike").getTokens(tokens, item("zho"), XLIKE);
		// When a document is given, its sentence tokens are taken in order and keep their case.
		assertEquals(List.of("Janez", "Novak", "Celje"), tokens);

		tokens.clear();
		EnrycherConverter.getTokensConverterInstance("enrycher").getTokens(tokens, item("zho"), NATIVE);
		assertEquals(Arrays.asList("Janez", "Novak", "obiskal", "Zagreb", "Novak", "govoril"), tokens);
	}

	@Test
	void noTokensGiveAIException() {
		EnrycherConverter.EnrycherTokensConverter tc = EnrycherConverter.getTokensConverterInstance("enrycher");
		// No document and no text give an AIException.
		assertThrows(AIException.class, () -> tc.getTokens(new ArrayList<>(), item("zho"), null));
		AIException e = assertThrows(AIException.class, () -> tc.getTokens(new ArrayList<>(), item("jpn"), "<item><text>"));
		// The failed parse of the truncated document is kept as the exception's cause.
		assertNotNull(e.getCause());
	}
}
