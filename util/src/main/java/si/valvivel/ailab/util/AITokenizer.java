package si.valvivel.ailab.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class AITokenizer {
	// splits on whitespace with surrounding punctuation (incl. inverted
	// question/exclamation marks), punctuation followed by dashes, runs of
	// dashes and quotes; single dashes inside words are kept
	private static String SPLITTER = "[\\p{Punct}¿¡]*\\s+[\\p{Punct}¿¡]*|\\p{Punct}+\\-+|\\-{2,}|\\\"|\\'";

	/**
	 * A token is kept only if it has no punctuation and no digits.
	 */
	private static final String STOP_CHARS = "[^\\p{Punct}\\d]*";

	private static Pattern patternStop = Pattern.compile(STOP_CHARS);

	// languages that can't be tokenized by this tokenizer
	private static Set<String> enrycherNativeBadLanguages = new HashSet<String>(
			Arrays.asList("zho", "jpn", "tha", "nav", "tam", "guj", "ben",
					"mal", "hin", "pan"));

	/**
	 * Any code not in the set, including null, counts as tokenizable.
	 */
	public static boolean canTokenize(String lang) {
		return !enrycherNativeBadLanguages.contains(lang);
	}

	// keeps only tokens without punctuation and digits
	public static void tokenize(ArrayList<String> tokens, String s,
			boolean toUppercase) {
		// A leading separator produces an empty first token, which is skipped below.
		String[] rawTokens = s.split(SPLITTER);

		for (String token : rawTokens) {
			if (token != null && !token.equals("")) {
				if (patternStop.matcher(token).matches()) {
					if (toUppercase)
						tokens.add(token.toUpperCase());
					else
						tokens.add(token);
				}
			}
		}
	}

	/**
	 * Tokens with digits or punctuation are kept here. Every token is uppercased using the default
	 * locale.
	 */
	public static void tokenizeWithDigits(ArrayList<String> tokens, String s) {
		String[] rawTokens = s.split(SPLITTER);

		for (String token : rawTokens) {
			if (token != null && !token.equals("")) {
				// to uppercase
				token = token.toUpperCase();
				tokens.add(token);
			}
		}
	}
}
