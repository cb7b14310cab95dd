/*
 * Lists the brands in a brands directory, or emits property lines for one chosen brand. Each
 * subdirectory not starting with a dot is a brand. With one argument it prints them numbered from
 * 1. With more arguments it turns prefixed lines from the brand's rules.mk into "name value"
 * lines, copies one file out of the brand directory and adds a line naming a resource, then adds
 * theme-style.json flattened onto one line. Output goes to the seventh argument's file when given,
 * else to standard output.
 */
package com.albenex;

import com.albenex.pss.manager.BrandKey;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplyBranding {

  /**
   * Arguments are the brands dir, a brand name or 1-based number, the property prefix, the licence
   * resource, the licence filename inside the brand dir, the licence destination and an optional
   * output file. Any failure, including opening the output file, is printed and exits with status
   * 1.
   */
  public static void main (String[] args) throws Exception {
    if (isOutputFileSpecified(args))
      createIfNotExists(getOutputFilenameFrom(args));
    try (PrintStream out = isOutputFileSpecified(args) ? new PrintStream(getOutputFilenameFrom(args)) : System.out) {
      String brandsDir = args[0];
      List<File> brandDirs = findBrandDirs(brandsDir);
      if (args.length == 1)
        listBrandDirs(brandDirs, out);
      else
        writeOutInfo(args, out, brandDirs);
      System.exit(0);
    }
    catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

  private static void createIfNotExists (String filename) throws IOException {
    File file = new File(filename);
    if (!file.exists())
      file.createNewFile();
  }

  private static String getOutputFilenameFrom (String[] args) {
    return args[6];
  }

  private static boolean isOutputFileSpecified (String[] args) {
    // Only a non-empty seventh argument with exactly seven arguments counts; any other count
    // writes to standard output.
    return args.length == 7 && StringUtil.isNotEmpty(args[6]);
  }

  private static void writeOutInfo (String[] args, PrintStream out, List<File> brandDirs) throws IOException {
    // Needs at least six arguments; a shorter array fails here with an index exception that main
    // reports.
    String brandDirIndexOrName = args[1];
    String propertiesPrefix = args[2];
    String licenceResource = args[3];
    String licenceIn = args[4];
    String licenceOut = args[5];
    // A name match is tried before a number, so a brand directory named "2" is chosen by name;
    // otherwise "2" selects brandDirs.get(1), and a non-numeric or out-of-range value throws.
    File brandDir = null;
    // try brand names first.
    for (File d : brandDirs)
      if (d.getName().equals(brandDirIndexOrName))
        brandDir = d;
    // if not then must be a 1-based number.
    if (brandDir == null)
      brandDir = brandDirs.get(Integer.parseInt(brandDirIndexOrName)-1);
    makeRulesToProps(brandDir, out, propertiesPrefix);
    copyBrandResourceFile(brandDir, out, propertiesPrefix + ".licence", licenceResource, licenceIn, licenceOut);
    makeColourJson(brandDir, out, propertiesPrefix);
  }

  private static List<File> findBrandDirs (String brandsDir) throws Error {
    List<File> brandDirs = new ArrayList<>();
    for (File f : IoUtil.listDir(new File(brandsDir)))
      // ignore hidden entries like ".svn" in the brands dir.
      if (f.isDirectory() && !f.getName().startsWith("."))
        brandDirs.add(f);

    // An empty brands directory is fatal, so later lookups always have at least one entry.
    if (brandDirs.isEmpty())
      throw new Error("No brand sub-directories found in " + brandsDir);
    return brandDirs;
  }

  private static void listBrandDirs (List<File> brandDirs, PrintStream out) {
    out.println("Available brands: ");
    int i = 1;
    for (File brandDir : brandDirs)
      out.println(i++ + " - " + brandDir.getName());
  }

  private static void makeRulesToProps (File brandDir, PrintStream out, String propertiesPrefix)
    throws FileNotFoundException, IOException, Error {
    File rulesFile = new File(brandDir, "rules.mk");
    try (BufferedReader rules = IoUtil.utf8BufferedReader(rulesFile)) {
      makeRulesToProps(rules, rulesFile, out, propertiesPrefix);
    }
  }

  private static void makeRulesToProps (BufferedReader rules, File rulesFile, PrintStream out, String propertiesPrefix) throws IOException {
    // Each key is removed once its line is found, so reading stops as soon as none remain.
    Set<BrandKey> missing = new HashSet<>(Arrays.asList(BrandKey.values()));
    missing.remove(BrandKey.COLOUR_SCHEME); // written separately from theme-style.json.
    // capture values in a map.
    Map<BrandKey, String> map = new HashMap<>(missing.size());
    // Some values are optional based on 2 flags in the file.
    boolean old1 = false;
    boolean old2 = false;
    while (!missing.isEmpty()) {
      String line = rules.readLine();
      if (line != null) {
        if (line.startsWith("BRAND_OLD_1="))
          old1 = true;
        else if (line.startsWith("BRAND_OLD_2="))
          old2 = true;
        // look for any of the remaining keys so we can remove the first match
        for (BrandKey key : missing) {
          String prefix = key.makeRulesPrefix();
          if (line.startsWith(prefix)) {
            // The value is the rest of the line after the prefix, kept as it is; a later line with
            // the same prefix is ignored because the key is no longer missing.
            map.put(key, line.substring(prefix.length()));
            missing.remove(key);
            // Breaking is required because removing from the set while iterating it would fail on
            // the next step; it also means one line fills at most one key.
            break;
          }
        }
      }
      else {
        // if an optional one is missing that's ok, otherwise fail.
        for (Iterator<BrandKey> it = missing.iterator(); it.hasNext(); ) {
          String name = it.next().name();
          // Keys ending in OLD_1 or OLD_2 are excused only when the matching BRAND_OLD_ flag line
          // was never read; once the flag appears they are required.
          if ((!old1 && name.endsWith("OLD_1")) || (!old2 && name.endsWith("OLD_2")))
            it.remove();
        }
        // if there are still items missing then fail.
        if (!missing.isEmpty())
          throw new Error("Could not find " + StringUtil.cList(missing) + " in " + rulesFile);
        break; // EOF reached - break out.
      }
    }
    // Lines come out in HashMap order, not file order.
    for (Map.Entry<BrandKey, String> e : map.entrySet())
      out.println(e.getKey().propertyName(propertiesPrefix) + ' ' + e.getValue());
  }

  private static void copyBrandResourceFile (File brandDir,
    PrintStream out,
    String property,
    String resource,
    String fnIn, String fnOut)
    throws IOException {
    IoUtil.copyFile(new File(brandDir, fnIn), new File(fnOut), 1024);
    // Records the resource name, not the copied file's contents, under the prefix plus ".licence".
    out.println(property + ' ' + resource);
  }

  /** Load the colour scheme json and remove all carriage return, newlines and spaces. */
  private static void makeColourJson (File brandDir, PrintStream out, String propertyPrefix) throws IOException {
    File colourJson = new File(brandDir, "theme-style.json");
    // read the file.
    String json = IoUtil.readUtf8File(colourJson).replaceAll("([\r\n ])", ""); // clean up
    out.println(BrandKey.COLOUR_SCHEME.propertyName(propertyPrefix) + ' ' + json);
  }
}
