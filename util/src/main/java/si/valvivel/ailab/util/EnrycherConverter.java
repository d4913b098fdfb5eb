/*
 * Factory for SAX-based converters in two formats: the string "xlike" selects the XLike
 * implementations and any other value selects the native ones. Record converters receive the
 * language set, while token converters take no arguments.
 */
package si.valvivel.ailab.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import org.xml.sax.helpers.DefaultHandler;

public abstract class EnrycherConverter {
 public static abstract class EnrycherRSSConverter extends DefaultHandler {
   public abstract void convert(AIRSSItem record,InputStream iStream);
 }

	/**
	 * A null format throws NullPointerException, because equals is called on it.
	 */
	public static EnrycherRSSConverter getRSSConverterInstance(String format, Set<String> languages) {
		if (format.equals("xlike")) {
			return new EnrycherXLikeConverter.EnrycherRSSConverter(languages);
		} else {
      return new EnrycherNativeConverter.EnrycherRSSConverter(languages);
    }
	}

	
 public static abstract class EnrycherTokensConverter extends DefaultHandler {
  public abstract void getTokens(ArrayList<String> tokens,AIRSSItem record,String fcEnrycher) throws AIException;
 }

 
 public static EnrycherTokensConverter getTokensConverterInstance(String format) {
  if (format.equals("xlike")) {
   return new EnrycherXLikeConverter.EnrycherTokensConverter();
  } else {
   return new EnrycherNativeConverter.EnrycherTokensConverter();
  }
 }
}
