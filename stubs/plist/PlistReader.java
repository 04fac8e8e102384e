// Stand-in: a small replacement of the app's plist reader, handing on to dd-plist.
package plist;

import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public final class PlistReader {
  private PlistReader() {}

  /** Reads a property list whose root is a dict: dicts become Maps, arrays ArrayLists. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> read(File file) throws PlistParseException, IOException {
    if (!file.isFile()) throw new FileNotFoundException(file.getPath());
    Object root;
    try {
      root = convert(PropertyListParser.parse(file).toJavaObject());
    } catch (Exception e) {
      throw new PlistParseException("Cannot parse " + file + ": " + e, e);
    }
    if (!(root instanceof Map)) throw new PlistParseException("Root of " + file + " is not a dict", null);
    return (Map<String, Object>) root;
  }

  // dd-plist gives arrays as Object[]; the callers want ArrayLists, at every depth.
  @SuppressWarnings("unchecked")
  private static Object convert(Object value) {
    if (value instanceof Object[]) {
      ArrayList<Object> list = new ArrayList<>();
      for (Object item : (Object[]) value) list.add(convert(item));
      return list;
    }
    if (value instanceof Map) ((Map<String, Object>) value).replaceAll((k, v) -> convert(v));
    return value;
  }
}
