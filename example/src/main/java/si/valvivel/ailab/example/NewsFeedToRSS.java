package si.valvivel.ailab.example;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import si.valvivel.ailab.util.AIRSS;
import si.valvivel.ailab.util.NewsFeedDoc;

/**
 * Example: reads a news-feed document and writes its articles as RSS on standard output.
 * Arguments: the news-feed file and, optionally, its timestamp (such as 2026-12-01T12:00:00Z).
 */
public class NewsFeedToRSS {
	public static void main(String[] args) throws IOException {
		AIRSS rss = new NewsFeedDoc(true, new HashMap<>()).load(new File(args[0]), args.length > 1 ? args[1] : null);
		if (rss == null) {
			System.err.println("Could not read " + args[0]);
			System.exit(1);
		}
		rss.write(System.out);
		System.out.println();
	}
}
