/*
 * Reads the default locale's language once, at construction; reload must be called to follow a
 * later change.
 */
package ru.valvirel.umkiosk.service;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import ru.valvirel.umkiosk.util.FileUtils;

/**
 * Picks the current language's variant of a file or catalogue value where one exists, e.g.
 * index_ru.html for index.html or name_ru for name, and the plain one otherwise.
 */
public class PathResolver {

  private String locale;

  public PathResolver() {
    reload();
  }

  public void reload() {
    locale = Locale.getDefault().getLanguage();
  }

  public String getLocale() {
    return locale;
  }

  public String resolvePath(String path) {
    String extension = FileUtils.getFileExtension(path);
    // With locale ru and extension .html, a/index.html becomes a/index_ru.html; an empty extension
    // just appends _ru.
    String localized = path.substring(0, path.length() - extension.length()) + "_" + locale + extension;
    // Checks the disk on every call, with nothing cached.
    return new File(localized).exists() ? localized : path;
  }

  public String resolvePath(String dir, String name, String extension) {
    return resolvePath(dir + "/" + name + extension);
  }

  public Object localize(Map<?, ?> map, String key) {
    // A null value under the localized key also falls back to the plain key.
    Object value = map.get(key + "_" + locale);
    return value != null ? value : map.get(key);
  }
}
