// Stand-in for the Docker CLI and daemon, for machines where no Docker engine runs. It is not
// Docker: it answers only the commands the artifact cache tool's DockerCli runs (plus `import`,
// to make images), over an image store folder that it keeps as an OCI image layout:
// $DOCKER_STANDIN_STORE (default ~/.docker-standin) holds oci-layout, index.json (one entry per
// image name, named by the io.containerd.image.name annotation; an entry without it is an
// untagged image), blobs/sha256/<hex>, events.ndjson (its event log), and buildx-history/ and
// buildx-builders/ (one JSON file per build record or builder; empty unless put there).
// An image's id is the digest of its top manifest or index. There is no registry: pull fails.
// Started by the `docker` script beside this file.

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class Docker {

  static final String NAME = "io.containerd.image.name";
  static final String INDEX_TYPE = "application/vnd.oci.image.index.v1+json";
  static final String MANIFEST_TYPE = "application/vnd.oci.image.manifest.v1+json";

  final Path store;

  Docker(Path store) {
    this.store = store;
  }

  public static void main(String[] args) throws Exception {
    String home = System.getProperty("user.home");
    Path store = Path.of(System.getenv().getOrDefault("DOCKER_STANDIN_STORE", home + "/.docker-standin"));
    Files.createDirectories(store.resolve("blobs/sha256"));
    List<String> rest = new ArrayList<>(List.of(args));
    String command = rest.isEmpty() ? "" : rest.remove(0);
    if (command.equals("image") || command.equals("buildx") && !rest.isEmpty()) {
      command = command.equals("image") ? rest.remove(0) : "buildx " + rest.remove(0);
    }
    if (command.equals("buildx history") && !rest.isEmpty()) {
      command += " " + rest.remove(0);
    }
    try {
      System.exit(new Docker(store).run(command, rest));
    } catch (Failure e) {
      System.err.println("Error response from daemon: " + e.getMessage());
      System.exit(1);
    }
  }

  static final class Failure extends RuntimeException {
    Failure(String message) {
      super(message);
    }
  }

  int run(String command, List<String> args) throws Exception {
    Map<String, String> options = options(args);
    switch (command) {
      // Both versions are one fixed string, and the template only replaces exact {{.Field}}
      // tokens, unlike Docker, which reports the real client and daemon versions and evaluates
      // full Go templates.
      case "version" -> System.out.println(format(options, Map.of("Server.Version", "25.0.0-standin", "Client.Version", "25.0.0-standin")));
      case "ls", "images" -> listImages(options);
      case "inspect" -> { return inspect(args, options); }
      case "tag" -> tag(resolve(args.get(0)), args.get(1));
      case "save" -> save(args, Path.of(options.get("output")));
      case "load" -> load(Path.of(options.get("input")));
      case "import" -> importImage(args.get(0), args.size() > 1 ? args.get(1) : null);
      // Always fails in this stub, unlike Docker, which fetches the image from a registry.
      case "pull" -> throw new Failure("pull access denied for " + args.get(0) + ": the stand-in reaches no registry");
      case "events" -> events(options);
      case "buildx history ls" -> folder("buildx-history").forEach(file -> System.out.println(write(Map.of("ref", name(file)))));
      case "buildx history inspect" -> System.out.println(Files.readString(store.resolve("buildx-history").resolve(args.get(0) + ".json")));
      case "buildx ls" -> folder("buildx-builders").forEach(file -> System.out.println(write(parse(read(file)))));
      // Always fails in this stub, which keeps no containers, unlike Docker, which runs a command
      // in or copies files from a running container.
      case "exec", "cp" -> throw new Failure("No such container: the stand-in runs no containers");
      default -> {
        System.err.println("docker stand-in: unsupported command '" + command + "'");
        return 125;
      }
    }
    return 0;
  }

  /** --name value pairs; flags without a value map to "true"; what is left stays in args. */
  static Map<String, String> options(List<String> args) {
    Map<String, String> options = new LinkedHashMap<>();
    Set<String> flags = Set.of("quiet", "q", "no-trunc", "all", "a");
    for (int i = 0; i < args.size(); ) {
      String arg = args.get(i);
      // An option's value is always the next argument, unlike Docker, which also takes
      // --name=value; here --format=x becomes the key "format=x" and swallows the following
      // argument. A boolean flag outside the five listed, such as --digests, also takes the next
      // argument as its value.
      if (arg.startsWith("-") && arg.length() > 1) {
        String key = arg.replaceFirst("^--?", "");
        args.remove(i);
        options.put(key, flags.contains(key) ? "true" : args.remove(i));
      } else {
        i++;
      }
    }
    return options;
  }

  // ---- the image store

  /** The index entries, in order. */
  List<Map<String, Object>> entries() {
    Path index = store.resolve("index.json");
    if (!Files.exists(index)) {
      return new ArrayList<>();
    }
    return list(map(parse(read(index))).get("manifests"));
  }

  void writeEntries(List<Map<String, Object>> entries) throws IOException {
    Files.writeString(store.resolve("oci-layout"), "{\"imageLayoutVersion\":\"1.0.0\"}");
    Map<String, Object> index = new LinkedHashMap<>();
    index.put("schemaVersion", 2);
    index.put("mediaType", INDEX_TYPE);
    index.put("manifests", entries);
    Path temp = Files.createTempFile(store, "index", ".tmp");
    Files.writeString(temp, write(index));
    Files.move(temp, store.resolve("index.json"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  static String nameOf(Map<String, Object> entry) {
    Object annotations = entry.get("annotations");
    return annotations == null ? null : (String) map(annotations).get(NAME);
  }

  /** The entry that {@code reference} names: an image id, a name, or a name with a digest. */
  Map<String, Object> resolve(String reference) {
    String wanted = normalize(reference);
    for (Map<String, Object> entry : entries()) {
      String digest = (String) entry.get("digest");
      String name = nameOf(entry);
      if (digest.equals(reference) || digest.startsWith("sha256:" + reference) && reference.length() >= 12
          || wanted.equals(name)
          || wanted.contains("@") && wanted.endsWith("@" + digest) && name != null && repository(name).equals(repository(wanted))) {
        return entry;
      }
    }
    throw new Failure("No such image: " + reference);
  }

  /** A name with registry and library/ explicit, and :latest when it has neither tag nor digest. */
  static String normalize(String reference) {
    if (reference.matches("sha256:[0-9a-f]{64}")) {
      return reference;
    }
    String name = reference;
    int slash = name.indexOf('/');
    String head = slash < 0 ? "" : name.substring(0, slash);
    if (!head.contains(".") && !head.contains(":") && !head.equals("localhost")) {
      name = "docker.io/" + (slash < 0 ? "library/" : "") + name;
    }
    boolean tagged = name.lastIndexOf(':') > name.lastIndexOf('/');
    return tagged || name.contains("@") ? name : name + ":latest";
  }

  static String repository(String name) {
    String repo = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
    return repo.lastIndexOf(':') > repo.lastIndexOf('/') ? repo.substring(0, repo.lastIndexOf(':')) : repo;
  }

  /** The short form docker shows: without docker.io/ and library/. */
  static String familiar(String name) {
    return name.replaceFirst("^docker\\.io/(library/)?", "");
  }

  Path blob(String digest) {
    return store.resolve("blobs/sha256").resolve(digest.substring("sha256:".length()));
  }

  /** Every blob an image needs, the top digest first: child manifests, config and layers. */
  Set<String> closure(String digest, Set<String> into) {
    if (!into.add(digest) || !Files.exists(blob(digest))) {
      return into;
    }
    Map<String, Object> node = map(parse(read(blob(digest))));
    if (node.get("manifests") != null) {
      for (Object child : list(node.get("manifests"))) {
        closure((String) map(child).get("digest"), into);
      }
    }
    if (node.get("config") != null) {
      into.add((String) map(node.get("config")).get("digest"));
    }
    if (node.get("layers") != null) {
      list(node.get("layers")).forEach(layer -> into.add((String) map(layer).get("digest")));
    }
    return into;
  }

  long size(Map<String, Object> entry) throws IOException {
    long size = 0;
    for (String digest : closure((String) entry.get("digest"), new LinkedHashSet<>())) {
      size += Files.exists(blob(digest)) ? Files.size(blob(digest)) : 0;
    }
    return size;
  }

  /** Stores {@code bytes} as a blob, returning its digest. */
  String putBlob(byte[] bytes) throws IOException {
    String digest = digest(bytes);
    if (!Files.exists(blob(digest))) {
      Path temp = Files.createTempFile(store, "blob", ".tmp");
      Files.write(temp, bytes);
      Files.move(temp, blob(digest), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
    return digest;
  }

  static String digest(byte[] bytes) {
    try {
      return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Names {@code entry}'s image {@code name}, replacing the entry that held the name before. */
  void tag(Map<String, Object> entry, String name) throws IOException {
    String normalized = normalize(name);
    List<Map<String, Object>> entries = entries();
    entries.removeIf(other -> normalized.equals(nameOf(other)));
    Map<String, Object> named = new LinkedHashMap<>(entry);
    named.put("annotations", Map.of(NAME, normalized));
    entries.add(named);
    // an untagged entry of the same image is superseded by the named one
    entries.removeIf(other -> nameOf(other) == null && other.get("digest").equals(entry.get("digest")));
    writeEntries(entries);
    event("image", "tag", (String) entry.get("digest"), normalized);
  }

  // ---- commands

  void listImages(Map<String, String> options) throws IOException {
    Set<String> lines = new LinkedHashSet<>();
    for (Map<String, Object> entry : entries()) {
      String digest = (String) entry.get("digest");
      if (options.containsKey("quiet") || options.containsKey("q")) {
        lines.add(options.containsKey("no-trunc") ? digest : digest.substring(7, 19));
        continue;
      }
      String name = nameOf(entry);
      String repository = name == null ? "<none>" : familiar(repository(name));
      String tag = name == null || name.lastIndexOf(':') <= name.lastIndexOf('/') ? "<none>" : name.substring(name.lastIndexOf(':') + 1);
      Map<String, Object> fields = Map.of("Repository", repository, "Tag", tag, "ID", digest.substring(7, 19), "Digest", digest, "Size", size(entry));
      // Without --format the rows are tab-separated with no header row, unlike Docker, which
      // prints an aligned table headed REPOSITORY, TAG, IMAGE ID, CREATED and SIZE.
      lines.add(options.containsKey("format") ? format(options, fields) : repository + "\t" + tag + "\t" + fields.get("ID"));
    }
    lines.forEach(System.out::println);
  }

  int inspect(List<String> references, Map<String, String> options) throws IOException {
    int exit = 0;
    List<Object> found = new ArrayList<>();
    for (String reference : references) {
      try {
        String id = (String) resolve(reference).get("digest");
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("Id", id);
        List<Object> tags = new ArrayList<>();
        List<Object> digests = new ArrayList<>();
        Map<String, Object> described = null;
        for (Map<String, Object> entry : entries()) {
          if (entry.get("digest").equals(id)) {
            described = entry;
            String name = nameOf(entry);
            if (name != null) {
              tags.add(familiar(name));
              digests.add(familiar(repository(name)) + "@" + id);
            }
          }
        }
        image.put("RepoTags", tags);
        image.put("RepoDigests", digests.stream().distinct().toList());
        image.put("Size", size(described));
        Object platform = described.get("platform");
        // Os and Architecture fall back to linux and amd64 when the index entry has no platform,
        // unlike Docker, which reads them from the image config.
        image.put("Os", platform == null ? "linux" : map(platform).get("os"));
        image.put("Architecture", platform == null ? "amd64" : map(platform).get("architecture"));
        found.add(image);
      } catch (Failure e) {
        System.err.println("Error: " + e.getMessage());
        exit = 1;
      }
    }
    // Any --format prints each image as plain JSON whatever the template says, unlike Docker,
    // which applies the Go template to each image.
    if (options.containsKey("format")) {
      found.forEach(image -> System.out.println(write(image)));
    } else {
      System.out.println(write(found));
    }
    return exit;
  }

  /** Writes the images as an OCI layout tar: index.json names each one, blobs/ holds their closures. */
  void save(List<String> references, Path output) throws Exception {
    Path staging = Files.createTempDirectory(store, "save");
    try {
      Files.createDirectories(staging.resolve("blobs/sha256"));
      List<Map<String, Object>> manifests = new ArrayList<>();
      for (String reference : references) {
        Map<String, Object> entry = new LinkedHashMap<>(resolve(reference));
        entry.remove("annotations");
        if (!reference.contains("@")) {
          entry.put("annotations", Map.of(NAME, normalize(reference)));
        }
        manifests.add(entry);
        for (String digest : closure((String) entry.get("digest"), new LinkedHashSet<>())) {
          Path target = staging.resolve("blobs/sha256").resolve(digest.substring(7));
          if (Files.exists(blob(digest)) && !Files.exists(target)) {
            Files.copy(blob(digest), target);
          }
        }
        event("image", "save", (String) entry.get("digest"), normalize(reference));
      }
      Files.writeString(staging.resolve("oci-layout"), "{\"imageLayoutVersion\":\"1.0.0\"}");
      Files.writeString(staging.resolve("index.json"), write(Map.of("schemaVersion", 2, "mediaType", INDEX_TYPE, "manifests", manifests)));
      tar("-cf", output.toAbsolutePath().toString(), "-C", staging.toString(), "oci-layout", "index.json", "blobs");
    } finally {
      delete(staging);
    }
  }

  /** Reads an OCI layout tar: every blob is checked against its digest, every named manifest is tagged. */
  void load(Path input) throws Exception {
    Path staging = Files.createTempDirectory(store, "load");
    try {
      tar("-xf", input.toAbsolutePath().toString(), "-C", staging.toString());
      Path index = staging.resolve("index.json");
      // Only OCI layout archives load here, unlike Docker, which also accepts the older archive
      // form described by manifest.json.
      if (!Files.exists(index)) {
        throw new Failure("the archive holds no OCI index.json");
      }
      for (Path file : folder(staging.resolve("blobs/sha256"))) {
        byte[] bytes = Files.readAllBytes(file);
        if (!digest(bytes).equals("sha256:" + name(file))) {
          throw new Failure("blob " + name(file) + " does not match its digest");
        }
        putBlob(bytes);
      }
      for (Object manifest : list(map(parse(read(index))).get("manifests"))) {
        Map<String, Object> entry = new LinkedHashMap<>(map(manifest));
        for (String digest : closure((String) entry.get("digest"), new LinkedHashSet<>())) {
          if (!Files.exists(blob(digest))) {
            throw new Failure("content " + digest + " of the archive is missing");
          }
        }
        String name = nameOf(entry);
        if (name != null) {
          tag(entry, name);
          System.out.println("Loaded image: " + familiar(name));
        } else {
          List<Map<String, Object>> entries = entries();
          if (entries.stream().noneMatch(other -> other.get("digest").equals(entry.get("digest")))) {
            entries.add(entry);
            writeEntries(entries);
          }
          System.out.println("Loaded image ID: " + entry.get("digest"));
        }
        event("image", "load", (String) entry.get("digest"), name);
      }
    } finally {
      delete(staging);
    }
  }

  /** Makes a one-layer image from a file system tarball ('-' reads it from stdin). */
  void importImage(String source, String name) throws IOException {
    byte[] layer = source.equals("-") ? System.in.readAllBytes() : Files.readAllBytes(Path.of(source));
    String layerDigest = putBlob(layer);
    Map<String, Object> config = new LinkedHashMap<>();
    // The platform is always linux/amd64 here, unlike Docker, which by default gives an imported
    // image the daemon's own platform.
    config.put("architecture", "amd64");
    config.put("os", "linux");
    config.put("created", Instant.now().toString());
    config.put("rootfs", Map.of("type", "layers", "diff_ids", List.of(layerDigest)));
    byte[] configBytes = write(config).getBytes(StandardCharsets.UTF_8);
    String configDigest = putBlob(configBytes);
    Map<String, Object> manifest = new LinkedHashMap<>();
    manifest.put("schemaVersion", 2);
    manifest.put("mediaType", MANIFEST_TYPE);
    manifest.put("config", Map.of("mediaType", "application/vnd.oci.image.config.v1+json", "digest", configDigest, "size", configBytes.length));
    manifest.put("layers", List.of(Map.of("mediaType", "application/vnd.oci.image.layer.v1.tar", "digest", layerDigest, "size", layer.length)));
    byte[] manifestBytes = write(manifest).getBytes(StandardCharsets.UTF_8);
    Map<String, Object> entry = new LinkedHashMap<>();
    entry.put("mediaType", MANIFEST_TYPE);
    entry.put("digest", putBlob(manifestBytes));
    entry.put("size", manifestBytes.length);
    entry.put("platform", Map.of("os", "linux", "architecture", "amd64"));
    if (name != null) {
      tag(entry, name);
    } else {
      List<Map<String, Object>> entries = entries();
      entries.add(entry);
      writeEntries(entries);
    }
    event("image", "import", (String) entry.get("digest"), name);
    System.out.println(entry.get("digest"));
  }

  void event(String type, String action, String id, String name) throws IOException {
    Instant now = Instant.now();
    Map<String, Object> attributes = name == null ? Map.of() : Map.of("name", familiar(name));
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("Type", type);
    event.put("Action", action);
    event.put("Actor", Map.of("ID", id, "Attributes", attributes));
    event.put("time", now.getEpochSecond());
    event.put("timeNano", now.getEpochSecond() * 1_000_000_000L + now.getNano());
    Files.writeString(store.resolve("events.ndjson"), write(event) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /** The logged events between --since and --until (unix times, with fractions). */
  void events(Map<String, String> options) throws IOException {
    Path log = store.resolve("events.ndjson");
    // Only what is already logged is printed before returning, unlike Docker, which keeps
    // streaming new events when no --until is given. --since and --until take only Unix times
    // here, not Docker's relative durations or RFC 3339 timestamps.
    long since = nanos(options.getOrDefault("since", "0"));
    long until = nanos(options.getOrDefault("until", String.valueOf(Long.MAX_VALUE / 1_000_000_000L)));
    if (!Files.exists(log)) {
      return;
    }
    for (String line : Files.readAllLines(log)) {
      long time = line.isBlank() ? -1 : ((Number) map(parse(line)).get("timeNano")).longValue();
      if (time >= since && time <= until) {
        System.out.println(line);
      }
    }
  }

  static long nanos(String unixTime) {
    return new BigDecimal(unixTime).movePointRight(9).longValue();
  }

  // ---- helpers

  /** Fills a Go-style template such as {{.Repository}}:{{.Tag}} or {{json .}}. */
  static String format(Map<String, String> options, Map<String, ?> fields) {
    String template = options.getOrDefault("format", "{{.Server.Version}}");
    if (template.equals("json") || template.equals("{{json .}}")) {
      return write(fields);
    }
    for (Map.Entry<String, ?> field : fields.entrySet()) {
      template = template.replace("{{." + field.getKey() + "}}", String.valueOf(field.getValue()));
    }
    return template;
  }

  List<Path> folder(String name) throws IOException {
    return folder(store.resolve(name));
  }

  static List<Path> folder(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) {
      return List.of();
    }
    try (Stream<Path> files = Files.list(dir)) {
      return files.filter(Files::isRegularFile).sorted().toList();
    }
  }

  static String name(Path file) {
    return file.getFileName().toString().replaceFirst("\\.json$", "");
  }

  static String read(Path file) {
    try {
      return Files.readString(file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static void tar(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("tar"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
    if (process.waitFor() != 0) {
      throw new Failure("tar " + args[0] + " failed");
    }
  }

  static void delete(Path dir) throws IOException {
    try (Stream<Path> files = Files.walk(dir)) {
      for (Path file : files.sorted((a, b) -> b.compareTo(a)).toList()) {
        Files.delete(file);
      }
    }
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> map(Object value) {
    return (Map<String, Object>) value;
  }

  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> list(Object value) {
    return new ArrayList<>((List<Map<String, Object>>) value);
  }

  // ---- JSON: objects keep their key order; numbers are longs

  static Object parse(String json) {
    int[] at = {0};
    Object value = value(json, at);
    return value;
  }

  static Object value(String s, int[] at) {
    skip(s, at);
    char c = s.charAt(at[0]);
    if (c == '{') {
      Map<String, Object> object = new LinkedHashMap<>();
      at[0]++;
      while (skip(s, at) != '}') {
        String key = (String) value(s, at);
        skip(s, at);
        at[0]++; // ':'
        object.put(key, value(s, at));
        if (skip(s, at) == ',') {
          at[0]++;
        }
      }
      at[0]++;
      return object;
    }
    if (c == '[') {
      List<Object> array = new ArrayList<>();
      at[0]++;
      while (skip(s, at) != ']') {
        array.add(value(s, at));
        if (skip(s, at) == ',') {
          at[0]++;
        }
      }
      at[0]++;
      return array;
    }
    if (c == '"') {
      StringBuilder text = new StringBuilder();
      for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
        char ch = s.charAt(at[0]);
        if (ch == '\\') {
          char escaped = s.charAt(++at[0]);
          switch (escaped) {
            case 'n' -> text.append('\n');
            case 't' -> text.append('\t');
            case 'r' -> text.append('\r');
            case 'b' -> text.append('\b');
            case 'f' -> text.append('\f');
            case 'u' -> {
              text.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16));
              at[0] += 4;
            }
            default -> text.append(escaped);
          }
        } else {
          text.append(ch);
        }
      }
      at[0]++;
      return text.toString();
    }
    int start = at[0];
    while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) {
      at[0]++;
    }
    String word = s.substring(start, at[0]);
    return switch (word) {
      case "true" -> Boolean.TRUE;
      case "false" -> Boolean.FALSE;
      case "null" -> null;
      default -> word.contains(".") ? (Object) Double.parseDouble(word) : (Object) Long.parseLong(word);
    };
  }

  static char skip(String s, int[] at) {
    while (Character.isWhitespace(s.charAt(at[0]))) {
      at[0]++;
    }
    return s.charAt(at[0]);
  }

  static String write(Object value) {
    if (value == null || value instanceof Number || value instanceof Boolean) {
      return String.valueOf(value);
    }
    if (value instanceof Map<?, ?> object) {
      List<String> members = new ArrayList<>();
      object.forEach((key, member) -> members.add(write(key) + ":" + write(member)));
      return "{" + String.join(",", members) + "}";
    }
    if (value instanceof List<?> array) {
      return "[" + String.join(",", array.stream().map(Docker::write).toList()) + "]";
    }
    StringBuilder text = new StringBuilder("\"");
    for (char c : value.toString().toCharArray()) {
      switch (c) {
        case '"' -> text.append("\\\"");
        case '\\' -> text.append("\\\\");
        case '\n' -> text.append("\\n");
        default -> text.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      }
    }
    return text.append('"').toString();
  }
}
