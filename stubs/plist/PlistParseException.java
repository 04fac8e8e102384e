// Stand-in: the exception of the app's small plist reader (see PlistReader).
package plist;

public class PlistParseException extends Exception {
  public PlistParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
