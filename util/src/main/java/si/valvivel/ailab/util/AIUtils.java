/*
 * Collects static helpers used across the program: date-pattern factories, a two-letter to
 * three-letter language code map, DOM serialization to streams, files and strings, lenient number
 * and boolean parsing with fallback defaults, XML text escaping, stream copying, identifier
 * flattening, MD5 hashing, comma-field extraction, spherical distance and weighted midpoint math,
 * and recursive folder deletion. The only shared mutable state is the language map, filled once at
 * class load, and a TransformerFactory that save uses under a lock. Callers need no particular
 * call order.
 */
package si.valvivel.ailab.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class AIUtils
{
// settings and ISO descriptors
 public static final String rfc822DateFormat = "EEE, d MMM yyyy HH:mm z";
 public static final String ymdDateFormat = "yyyyMMdd";
 public static final String ymdhmDateFormat = "yyyyMMdd'T'HHmm";
 public static final String ymdhDateFormat = "yyyyMMdd'T'HH";

 /**
  * Uses hyphens instead of colons between the time fields, so formatted values contain no colon.
  */
 public static final String timestampDateFormat = "yyyy-MM-dd'T'HH-mm-ss-SSS";
 /**
  * XX writes the zone offset as +0100 or Z, while the single X on the next pattern writes only
  * hours, such as +01.
  */
 public static final String timestampISODateFormat = "yyyy-MM-dd'T'HH:mm:ssXX";
 public static final String timestampNewsFeedDateFormat = "yyyy-MM-dd'T'HH:mm:ssX";
 public static final String xsDateFormat = "yyyy-MM-dd'T'HH:mm:ss";


 /**
  * Keys are two-letter codes and values three-letter ones; only the static block below fills it,
  * reversing each pair of arrLangISO3ISO2.
  */
 public final static Map<String,String> langISO2ISO3 = new TreeMap<String,String>();
 
 /**
  * Each row is {three-letter, two-letter}; adding a row here is enough for getISO3 to know the new
  * language.
  */
 public final static String [][] arrLangISO3ISO2 =
  {
   {"eng","en"},
   {"deu","de"},
   {"spa","es"},
   {"zho","zh"},
   {"slv","sl"},
   {"cat","ca"},
   {"hrv","hr"},
   {"ita","it"},
   {"srp","sr"},
   {"por","pt"},
   {"rus","ru"},
   {"eus","eu"},
   {"fra","fr"}
  };
 /**
  * Static initializers run in source order, so this block has to stay below arrLangISO3ISO2 for
  * the array to be initialized when the loop reads it.
  */
 static
  {
   // generate langISO2ISO3 on class load
   for(int i=0;i<arrLangISO3ISO2.length;i++)
    langISO2ISO3.put(arrLangISO3ISO2[i][1],arrLangISO3ISO2[i][0]);
  }

// logger for the class
  static final Logger logger = LogManager.getLogger(AIUtils.class.getName());
 
  /**
   * Looks the code up in langISO2ISO3, so "sl" gives "slv"; an unlisted code returns null after an
   * error log, and a null argument throws NullPointerException from the TreeMap lookup.
   */
  public static String getISO3(String lang)
  {
   String s=langISO2ISO3.get(lang);
   if (s==null) logger.error("No ISO 3 code for {}",lang);
   
   return s;
  }

// utilities
  public static SimpleDateFormat getRFC822DateFormat()
  {return new SimpleDateFormat(rfc822DateFormat, Locale.US);}

  /**
   * Every getter returns a fresh SimpleDateFormat because that class keeps mutable parse state and
   * is not thread-safe; Locale.US keeps day and month names English regardless of the default
   * locale.
   */
  public static SimpleDateFormat getYMDDateFormat()
  {return new SimpleDateFormat(ymdDateFormat, Locale.US);}

  public static SimpleDateFormat getYMDHMDateFormat()
  {return new SimpleDateFormat(ymdhmDateFormat, Locale.US);}

  public static SimpleDateFormat getYMDHDateFormat()
  {return new SimpleDateFormat(ymdhDateFormat, Locale.US);}

  
  public static SimpleDateFormat getTimestampDateFormat()
  {return new SimpleDateFormat(timestampDateFormat, Locale.US);}

  public static SimpleDateFormat getTimestampISODateFormat()
  {return new SimpleDateFormat(timestampISODateFormat, Locale.US);}

  public static SimpleDateFormat getTimestampNewsFeedDateFormat()
  {return new SimpleDateFormat(timestampNewsFeedDateFormat, Locale.US);}

  public static SimpleDateFormat getXSDateFormat()
  {return new SimpleDateFormat(xsDateFormat, Locale.US);}

  
  /**
   * Shared by all save calls; newTransformer runs inside a synchronized block on this object
   * because a TransformerFactory is not guaranteed to be thread-safe.
   */
  private static TransformerFactory transformerFactory = TransformerFactory.newInstance();

  /**
   * Serializes with indentation into an in-memory string first, then writes it as UTF-8. Closing
   * the writer also closes os, so the caller's stream cannot be used afterwards. Transform,
   * encoding and I/O failures are logged and swallowed, and the method returns normally either
   * way.
   */
  public static void save(Document doc,OutputStream os)
  {
   logger.debug("Save XML to stream.");
   Transformer transformer = null;

   try {
    synchronized (transformerFactory) {
     transformer = transformerFactory.newTransformer();
    }

    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    DOMSource source = new DOMSource(doc);
    StreamResult result = new StreamResult(new StringWriter());
    transformer.transform(source, result);
    OutputStreamWriter w=new OutputStreamWriter(os, "utf-8");
    w.write(result.getWriter().toString());
    // Closing flushes the bytes the writer still buffers into os.
    w.close();
    logger.debug("save - done");
   } catch (TransformerException te) {
    logger.error(te);
   } catch (UnsupportedEncodingException uee) {
    logger.error(uee);
   } catch (IOException ioe) {
    logger.error("IO exception writing stream", ioe);
   }
  }
  
  /**
   * Errors opening or closing outFile are logged, not thrown; a missing parent directory ends in
   * the FileNotFoundException branch.
   */
  public static void save(Document doc,File outFile)
  {
   // The stream is closed inside save(doc, os) once writing succeeds, and by the try otherwise.
   try (FileOutputStream fos=new FileOutputStream(outFile))
   {
    save(doc,fos);
   }
   catch (FileNotFoundException fnf)
   {logger.error("Error saving file - not found "+outFile.getAbsolutePath(),fnf);}
   catch (IOException ioe)
   {logger.error("Error closing file "+outFile.getAbsolutePath(),ioe);}
  }
  
// parse utilities
  public static boolean isInteger(String input)
  {
   // Integer.parseInt throws NumberFormatException for null, empty, non-numeric or out-of-range
   // text such as "2147483648", and each of those gives false; a sign, as in "+7" or "-7", is
   // accepted.
   try
   {
    Integer.parseInt(input);
    return true;
   }
   catch(Exception e)
   {
    return false;
   }
  }
  
  public static int parseInteger(String input,int iDefault)
  {
   // Null, empty and unparseable input all keep iDefault, including "12x" and values beyond the
   // int range such as "3000000000".
   int result=iDefault;
   if ((input!=null)&&(!input.equals("")))
   {
    try{
     result = Integer.parseInt(input);
    } catch (Exception e){}
   }
   
   return result;
  }

  public static long parseLong(String input,long iDefault)
  {
   // Same rules as parseInteger, over the long range.
   long result=iDefault;
   if ((input!=null)&&(!input.equals("")))
   {
    try{
     result = Long.parseLong(input);
    } catch (Exception e){}
   }
   
   return result;
  }

  
  public static boolean parseBoolean(String input,boolean bDefault)
  {
   // Only the exact lowercase strings "true" and "false" change the result; "TRUE", "yes" or "1"
   // keep bDefault.
   boolean result=bDefault;
   if ((input!=null)&&(!input.equals("")))
   {
    if (input.equals("true")) result=true;
    else if (input.equals("false")) result=false;
   }
   
   return result;
  }
  
  public static boolean isIntegerInRange(String input,int lowerLimit,int upperLimit)
  {
   // Both limits are inclusive: with 1 and 10, "1" and "10" pass and "0" fails; unparseable text
   // gives false rather than an exception.
   try
   {
    int i=Integer.parseInt(input);
    return (i>=lowerLimit)&&(i<=upperLimit);
   }
   catch(Exception e)
   {
    return false;
   }
  }

  
  /**
   * Builds a new formatter on each call, because DecimalFormat is not thread-safe. The '.' decimal
   * and ',' grouping symbols are fixed, so results do not depend on the default locale. The "0.0"
   * pattern gives exactly one fraction digit.
   */
  private static DecimalFormat getDecimalFormatter()
  {
    DecimalFormatSymbols custom=new DecimalFormatSymbols();
    custom.setDecimalSeparator('.');
    custom.setGroupingSeparator(',');
    custom.setMinusSign('-');
    DecimalFormat df = new DecimalFormat("0.0",custom);
    df.setDecimalFormatSymbols(custom);
    
    return df;
  }

  /**
   * Same approach with the separators swapped and four fraction digits, so 3.14159 formats as
   * "3,1416".
   */
  public static DecimalFormat getDecimalFormatter4()
  {
    DecimalFormatSymbols custom=new DecimalFormatSymbols();
    custom.setDecimalSeparator(',');
    custom.setGroupingSeparator('.');
    custom.setMinusSign('-');
    DecimalFormat df = new DecimalFormat("0.0000",custom);
    
    return df;
  }

  
  /**
   * DecimalFormat.parse reads a numeric prefix, so "3.5kg" gives 3.5, while text with no leading
   * number throws ParseException and keeps dDefault.
   */
  public static double parseDecimal(String input,double dDefault)
  {
   double ret=dDefault;
   if ((input!=null)&&(!input.equals("")))
   {
    try
    {
     DecimalFormat df=getDecimalFormatter();
     ret=df.parse(input).doubleValue();
    } catch (ParseException e){}
   }
   
   return ret;
  }
  
  /**
   * Rounds to one fraction digit with DecimalFormat's default half-even mode, so 2.36 gives "2.4"
   * and 5 gives "5.0".
   */
  public static String formatDecimal(double dInput)
  {
   DecimalFormat df=getDecimalFormatter();
   return df.format(dInput);
  }

  /**
   * Unlike parseDecimal, this uses Double.parseDouble, which accepts forms like "1e3" but throws
   * NumberFormatException for malformed non-empty text instead of returning dDefault.
   */
  public static double parseDouble(String input,double dDefault)
  {
   double ret=dDefault;
   if ((input!=null)&&(!input.equals("")))
   {
    ret=Double.parseDouble(input);
   }
   
   return ret;
  }

  
// other utils

  public static String XMLEscape(String s)
  {
   // Null escapes to an empty string.
   if (s==null) return "";

   int len = s.length();
   StringBuilder sb = new StringBuilder();
   char current='\0';
   int codePoint=0;
   boolean surrogate;
   // Walks UTF-16 units and joins a valid high/low surrogate pair into one code point, moving i
   // past the low half; a lone surrogate stays a single unit in the 0xD800–0xDFFF range.
   for (int i=0;i<len;i++) {
    current=s.charAt(i);
    surrogate=false;
    if (Character.isHighSurrogate(current) && (i+1)<len && Character.isLowSurrogate(s.charAt(i+1))) {
     surrogate=true;
     codePoint=s.codePointAt(i++);
    } else {
     codePoint=current;
    }
    // Keeps only characters allowed by XML 1.0 (tab, LF, CR and these ranges); anything else, such
    // as U+0000, other control characters or a lone surrogate, is dropped without any escape.
    if ((codePoint==0x9) ||
        (codePoint==0xA) ||
        (codePoint==0xD) ||
        ((codePoint>=0x20) && (codePoint<=0xD7FF)) ||
        ((codePoint>=0xE000) && (codePoint<=0xFFFD)) ||
        ((codePoint>=0x10000) && (codePoint<=0x10FFFF)) ) {
     if (surrogate) {
      // Supplementary characters are written as decimal references: U+1F600 becomes "&#128512;".
      sb.append("&#"+codePoint+";");
     } else {
      // Only &, ", < and > become entities; the apostrophe is copied unchanged.
      if (current == '&') {
       sb.append("&amp;");
      } else if (current == '"') {
       sb.append("&quot;");
      } else if (current == '<') {
       sb.append("&lt;");
      } else if (current == '>') {
       sb.append("&gt;");
      } else {
       sb.append(current);
      }
     }
    }
   }
   return sb.toString();
  }
  
  /**
   * Serializes without indentation and creates a new TransformerFactory on every call instead of
   * using the shared one from save; on failure it logs and returns null, so callers must check for
   * null.
   */
  public static String getStringFromDoc(Document doc)    {
   try
   {
    DOMSource domSource = new DOMSource(doc);
    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.transform(domSource, result);
    writer.flush();
    return writer.toString();
   }
   catch(TransformerException ex)
   {
    logger.error("Error writing XML to string",ex);
    return null;
   }
  }
  
  
  public static void streamCopy(InputStream input, OutputStream output)
     throws IOException 
  {
   // A direct 16 KiB buffer is reused for every read; flip and compact move the bytes a partial
   // write left behind to the front, so nothing is lost when dest accepts fewer bytes than were
   // read.
   ByteBuffer buffer = ByteBuffer.allocateDirect(16*1024);
   // closing the channels closes the streams, on an error too
   try (ReadableByteChannel src = Channels.newChannel(input);
        WritableByteChannel dest = Channels.newChannel(output)) {
    while (src.read(buffer) != -1) {
     // prepare the buffer to be drained
     buffer.flip();
     // write to the channel, may block
     dest.write(buffer);
     // If partial transfer, shift remainder down
     // If buffer is empty, same as doing clear()
     buffer.compact();
    }
    // EOF will leave buffer in fill state
    buffer.flip();
    // make sure the buffer is fully drained.
    while (buffer.hasRemaining()) {
     dest.write(buffer);
    }
   }
  }

  public static String readFile(String path) throws IOException
  {return readFile(Paths.get(path));}
  
  /**
   * Loads the whole file into memory, so its size is bounded by the heap; Charset.decode replaces
   * malformed UTF-8 with U+FFFD instead of failing.
   */
  public static String readFile(Path path) throws IOException {
  byte[] encoded = Files.readAllBytes(path);
  return StandardCharsets.UTF_8.decode(ByteBuffer.wrap(encoded)).toString();
  }

  
  /**
   * NFD splits accented letters into a base letter plus combining marks, and every char above 127
   * is skipped, so "é" keeps its "e". Other ASCII becomes '-', runs of it collapse to one, and
   * prev starting as '-' drops a leading one. Case is kept and a trailing '-' stays, so "Café au
   * lait!" gives "Cafe-au-lait-".
   */
  public static String flattenToID(String s) {
   StringBuilder sb = new StringBuilder(s.length());
   s = Normalizer.normalize(s, Normalizer.Form.NFD);
   char prev='-';
   for (char c : s.toCharArray()) {
    if (c<=127) {
     // The empty branches keep digits and letters as they are; only other ASCII falls through and
     // is replaced.
     if ((c>='0')&&(c<='9')) {
     } else if ((c>='a')&&(c<='z')) {
     } else if ((c>='A')&&(c<='Z')) {
     } else {
      c='-';
     }
     
     if ((c!='-')||(prev!='-')) {
      sb.append(c);
     }
     
     prev=c;
    }
   }
   return sb.toString();
  }

  /**
   * Lowercase hex MD5 of the UTF-8 bytes of s, 32 digits.
   */
  public static String createMD5Hash(String s) {
   try {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    byte[] array = md5.digest(s.getBytes("UTF-8"));
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < array.length; i++) {
     // OR-ing 0x100 forces three hex digits, so substring(1,3) keeps a leading zero: byte 0x0A
     // becomes "10a" and then "0a".
     sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
       .substring(1, 3));
    }

    return sb.toString();
   } catch (UnsupportedEncodingException ex) {
   } catch (NoSuchAlgorithmException ex) {
   }

   // Reached only when UTF-8 or MD5 is unavailable, and every Java SE platform is required to
   // provide both.
   return null;
  }

  /**
   * Returns the zero-based index-th comma-separated field. For "a,b,c", index 1 moves posA to 2
   * and posB to 3, giving "b". Index 2 ends with posB at -1 and takes "c" to the end. Index 3 runs
   * out of commas with index still 1, giving "". No quoting or trimming is done, and a negative
   * index also gives "".
   */
  public static String getDelimitedSubsring(String s, int index) {
   if (s==null) {
    return "";
   } else {
    int posA=0,posB;
    posB=s.indexOf(",",0);
    while ((index>0)&&(posB!=-1)) {
     index--;
     posA=posB+1;
     posB=s.indexOf(",",posB+1);
    }
    if (index!=0) {
     return "";
    } else if (posB==-1) {
     return s.substring(posA);
    } else {
     return s.substring(posA,posB);
    }    
   }
  }

  
  
   /** return distance between 2 coordinates in km **/
   public static double getGeoDistance(double lat1, double lon1, double lat2, double lon2) {
     // Uses the spherical law of cosines with a mean Earth radius of 6371 km; for the equator
     // points (0,0) and (0,90) the acos argument is 0, giving π/2·6371 ≈ 10007.5 km.
     double R = 6371; // km
     double k = Math.PI/180;
     lat1 = k*lat1;
     lon1 = k*lon1;
     lat2 = k*lat2;
     lon2 = k*lon2;
     
     double distance = Math.acos(Math.sin(lat1)*Math.sin(lat2) + Math.cos(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1)) * R;
     
     // For nearly identical points, rounding can push the acos argument just above 1, where acos
     // returns NaN; such pairs are reported as distance 0.
     if (Double.isNaN(distance)) {
      return 0;
     } else {
      return distance;
     }
   }
   
   /**
    * Mutable holder in degrees; size is the weight each point carries into calcGeoMidpoint and, in
    * its result, the summed weight.
    */
   public static class GeoCoord {
    public double lat;
    public double lon;
    public double size;
    public GeoCoord(double _lat,double _lon,double _size) {lat=_lat;lon=_lon;size=_size;}
   }
   
   /**
    * Averages the points as unit vectors weighted by size and projects the mean back to latitude
    * and longitude, so longitudes 179 and -179 meet near 180 rather than 0. For example, (0,0,1)
    * and (0,90,1) give vectors (1,0,0) and (0,1,0) with mean (0.5,0.5,0), so latitude 0, longitude
    * 45 and size 2. An empty list divides 0 by 0 and returns NaN coordinates.
    */
   public static GeoCoord calcGeoMidpoint(ArrayList<GeoCoord> coords)
   {
    int n=coords.size();
    ArrayList<Double> X=new ArrayList<Double>(n);
    ArrayList<Double> Y=new ArrayList<Double>(n);
    ArrayList<Double> Z=new ArrayList<Double>(n);
    double totalWeight=0;
    double k = Math.PI/180;
    for (GeoCoord gc:coords) {
     double lat=k*gc.lat;
     double lon=k*gc.lon;
    	
     Double Xi=Math.cos(lat)*Math.cos(lon);
     Double Yi=Math.cos(lat)*Math.sin(lon);
     Double Zi=Math.sin(lat);
     
     X.add(Xi);
     Y.add(Yi);
     Z.add(Zi);
     totalWeight+=gc.size;
    }
    
    // calc the 3D Cartesian average position
    double x=0;
    double y=0;
    double z=0;
    for (int i=0;i<n;i++) {
     x+=X.get(i)*coords.get(i).size;
     y+=Y.get(i)*coords.get(i).size;
     z+=Z.get(i)*coords.get(i).size;
    }
    
    x/=totalWeight;
    y/=totalWeight;
    z/=totalWeight;

    // project 3D coords onto the surface of the Earth
    double lon=Math.atan2(y,x);
    // Averaging shortens the vector, so latitude comes from atan2 against its length in the
    // equatorial plane rather than from asin(z), which would need a unit vector.
    double hyp=Math.sqrt(x*x+y*y);
    double lat=Math.atan2(z,hyp);
    
    return new GeoCoord(lat*180/Math.PI,lon*180/Math.PI,totalWeight);
   }

   /**
    * Works depth-first, removing contents first because File.delete only removes an empty
    * directory; a missing folder is only logged as a warning.
    */
   public static void deleteFolder(File folder) {
   if (!folder.exists()) {
    logger.warn("Folder does not exist: {}",folder.getAbsolutePath());
   } else {
    // delete files
    File[] files = folder.listFiles();
    if (files!=null) { //listFiles returns null on I/O error
     for (File f: files) {
      if (f.isDirectory()) {
       deleteFolder(f);
      } else {
       f.delete();
      }
     }
    }
    // delete folder
    folder.delete();
   }
  }
  
  /**
   * Calls getGeoDistance on 10000 random pairs whose second point lies less than 5e-8 degrees from
   * the first, the near-coincident case the NaN guard handles; the results are discarded and only
   * the counter is printed.
   */
  public static void main(String[] args)
  {
   for(int i=0;i<10000;i++)
   {
    double lat1,lon1,lat2,lon2;
    lat1=-90+Math.random()*180;
    lon1=-180+Math.random()*360;
    lat2=lat1-0.5*Math.random()*1/10000000.0;
    if ((lat2>90)||(lat2<-90)) lat2=0;
    lon2=lon1-0.5*Math.random()*1/10000000.0;
    if ((lon2>180)||(lon2<-180)) lon2=0;

    getGeoDistance(lat1, lon1, lat2, lon2);
    
    System.out.println(i);
   }
  }
  
}
