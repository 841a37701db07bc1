// Run with the JDK's source launcher:  java src/build/AndroidPrep.java key=value ...
// 1. unzips every *.aar of mainAars/ and testAars/ into unpackDir/<name>/
// 2. merges classes.jar + libs/*.jar of all of them into mainJar (resp. testJar)
// 3. runs aapt over the app res + every library res/ (overlay), generating R.java for the
//    app package and every library package (--extra-packages), plus a resource apk for Robolectric.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
  /**
   * Holds every key=value argument, filled by main before any other method reads it. Only aapt and
   * aaptExtra have defaults; any other key that is read but was not passed puts a null into
   * Paths.get or List.of, and those calls throw.
   */
  static Map<String, String> a = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Each argument splits at its first '=', so "resDir=a,b=c" gives key resDir and value "a,b=c".
    // A later duplicate key replaces the earlier one. An argument without '=' makes indexOf return
    // -1, and substring then throws.
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path unpack = Paths.get(a.get("unpackDir"));
    Path mainAarDir = Paths.get(a.get("mainAars"));
    // Main AARs are unpacked first, and only the directories returned here reach aapt as libraries
    // with res/.
    List<Path> mainAars = unpackAll(mainAarDir, null, unpack.resolve("main"), Paths.get(a.get("mainJar")));
    // mainAarDir is passed as skipIfIn, so an AAR with the same file name in both folders lands
    // only in mainJar.
    unpackAll(Paths.get(a.get("testAars")), mainAarDir, unpack.resolve("test"), Paths.get(a.get("testJar")));
    aapt(mainAars);
  }

  /** Unzips each AAR of aarDir (skipping those also present in skipIfIn) to outDir/name and merges all
   *  their classes.jar + libs/*.jar into one jar. */
  static List<Path> unpackAll(Path aarDir, Path skipIfIn, Path outDir, Path mergedJar) throws IOException {
    List<Path> result = new ArrayList<>();
    List<Path> aars = new ArrayList<>();
    // A missing aarDir leaves the list empty, yet a merged jar with no entries is still written.
    if (Files.isDirectory(aarDir)) {
      try (Stream<Path> s = Files.list(aarDir)) {
        // Sorting by path keeps the same copy of a duplicate entry winning on every run.
        aars = s.filter(p -> p.toString().endsWith(".aar"))
                .filter(p -> skipIfIn == null || !Files.exists(skipIfIn.resolve(p.getFileName())))
                .sorted().collect(Collectors.toList());
      }
    }
    Files.createDirectories(mergedJar.toAbsolutePath().getParent());
    Set<String> seen = new HashSet<>();
    int dups = 0;
    // The jar is written under a ".tmp" sibling and moved over mergedJar only after the stream has
    // closed, so a failure partway through leaves the earlier mergedJar in place.
    Path tmp = mergedJar.resolveSibling(mergedJar.getFileName() + ".tmp");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
      for (Path aar : aars) {
        // Only a trailing ".aar" is stripped, so "core-1.0.aar" unpacks into outDir/core-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = outDir.resolve(name);
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars;
        try (Stream<Path> s = Files.walk(dir)) {
          // Separators are turned into '/' before matching, so Windows paths match too. The
          // top-level classes.jar counts, as does any jar under libs/ at any depth.
          jars = s.filter(p -> { String r = dir.relativize(p).toString().replace('\\', '/');
                 return r.equals("classes.jar") || (r.startsWith("libs/") && r.endsWith(".jar")); })
                  .sorted().collect(Collectors.toList());
        }
        for (Path jar : jars) {
          try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
              if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
              // The first jar to supply a name keeps it. AARs are taken in sorted order, and
              // within one AAR classes.jar sorts ahead of libs/, so classes.jar wins. seen spans
              // every AAR of one call.
              if (!seen.add(e.getName())) { dups++; System.out.println("[AndroidPrep] duplicate " + e.getName() + " in " + name); continue; }
              // The new entry carries only the name, so the source entry's sizes and compression
              // method are not carried over.
              out.putNextEntry(new ZipEntry(e.getName()));
              z.transferTo(out);
              out.closeEntry();
            }
          }
        }
        result.add(dir);
      }
    }
    Files.move(tmp, mergedJar, StandardCopyOption.REPLACE_EXISTING);
    // seen.size() equals the number of entries written, since a name joins seen only when it is
    // written.
    System.out.println("[AndroidPrep] " + mergedJar + ": " + aars.size() + " AARs, " + seen.size() + " entries, " + dups + " duplicates skipped");
    return result;
  }

  static void unzip(InputStream in, Path dest) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        // Normalizing before the prefix check rejects names such as "../x" that would resolve
        // outside dest.
        Path p = dest.resolve(e.getName()).normalize();
        if (!p.startsWith(dest)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(p); continue; }
        Files.createDirectories(p.getParent());
        // A rerun overwrites files from an earlier unpack, but files that are no longer in the AAR
        // stay in the directory.
        Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void aapt(List<Path> libs) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay"));
    // A blank or absent aaptExtra splits into a single empty string, and removeIf drops it before
    // the fixed arguments are added.
    cmd.addAll(Arrays.asList(a.getOrDefault("aaptExtra", "").trim().split("\\s+")));
    cmd.removeIf(String::isEmpty);
    cmd.addAll(List.of("-M", a.get("manifest"), "-I", a.get("frameworkRes"), "-J", a.get("genDir"), "-F", a.get("apk")));
    // resDir is split on commas, and each folder gets its own -S in the given order, ahead of
    // every library's res folder.
    for (String dir : a.get("resDir").split(",")) cmd.addAll(List.of("-S", dir));
    Pattern pkg = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    List<String> pkgs = new ArrayList<>();
    for (Path lib : libs) {
      Path res = lib.resolve("res");
      boolean hasRes;
      // A library whose res/ is missing or holds only directories is skipped, so its package is
      // not added to --extra-packages.
      try (Stream<Path> s = Files.exists(res) ? Files.walk(res) : Stream.empty()) { hasRes = s.anyMatch(Files::isRegularFile); }
      if (!hasRes) continue;
      Matcher m = pkg.matcher(new String(Files.readAllBytes(lib.resolve("AndroidManifest.xml")), "UTF-8"));
      if (!m.find()) throw new IOException("no package in " + lib);
      // A package shared by several libraries is listed once, and the list is joined with ':', so
      // packages a.b and c.d become "a.b:c.d".
      if (!pkgs.contains(m.group(1))) pkgs.add(m.group(1));
      cmd.addAll(List.of("-S", res.toString()));
    }
    if (!pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
    Files.createDirectories(Paths.get(a.get("genDir")));
    Files.createDirectories(Paths.get(a.get("apk")).toAbsolutePath().getParent());
    System.out.println("[AndroidPrep] " + String.join(" ", cmd));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    // A nonzero aapt exit ends the whole JVM with that same code.
    if (rc != 0) { System.err.println("[AndroidPrep] aapt failed rc=" + rc); System.exit(rc); }
  }
}
