// Stand-in part of the OpenSandbox stand-in server: one "sandbox" made of a private local folder
// (its "/") and the host folders mounted into it. Sandbox paths map to local paths (a mount wins
// over the private folder), commands run with bash on this machine with the mount paths in their
// text turned into the host folders, and their output has the host folders turned back.
package com.telletro.infra.stubs.opensandbox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class LocalSandbox {

    /** A host folder seen at mountPath inside the sandbox. */
    record Mount(String mountPath, Path hostPath, boolean readOnly) {
    }

    final UUID id;
    final String image;
    final Map<String, String> env;
    final Map<String, String> metadata;
    final List<String> entrypoint;
    final Instant createdAt = Instant.now();
    final Path root;
    final List<Mount> mounts;
    final Set<Process> processes = ConcurrentHashMap.newKeySet();
    volatile Instant expiresAt;

    LocalSandbox(UUID id, String image, Map<String, String> env, Map<String, String> metadata,
                 List<String> entrypoint, Instant expiresAt, List<Mount> mounts) throws IOException {
        this.id = id;
        this.image = image;
        this.env = env;
        this.metadata = metadata;
        this.entrypoint = entrypoint;
        this.expiresAt = expiresAt;
        this.root = Files.createTempDirectory("opensandbox-" + id).toRealPath();
        List<Mount> sorted = new ArrayList<>(mounts);
        sorted.sort(Comparator.comparingInt((Mount m) -> m.mountPath().length()).reversed());
        this.mounts = List.copyOf(sorted);
    }

    boolean expired() {
        return Instant.now().isAfter(expiresAt);
    }

    /** Resolves "..", "." and repeated slashes; a relative path counts from "/". */
    static String normalize(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String p : path.split("/")) {
            if (p.isEmpty() || p.equals(".")) continue;
            if (p.equals("..")) {
                parts.pollLast();
            } else {
                parts.addLast(p);
            }
        }
        return "/" + String.join("/", parts);
    }

    Mount mountOf(String sandboxPath) {
        String norm = normalize(sandboxPath);
        for (Mount m : mounts) {
            if (norm.equals(m.mountPath()) || norm.startsWith(m.mountPath() + "/")) return m;
        }
        return null;
    }

    Path toHost(String sandboxPath) {
        String norm = normalize(sandboxPath);
        Mount m = mountOf(norm);
        if (m != null) {
            String rest = norm.substring(m.mountPath().length());
            return rest.isEmpty() ? m.hostPath() : m.hostPath().resolve(rest.substring(1));
        }
        return norm.equals("/") ? root : root.resolve(norm.substring(1));
    }

    String toSandbox(Path hostPath) {
        String s = hostPath.toAbsolutePath().normalize().toString();
        for (Mount m : mounts) {
            String h = m.hostPath().toString();
            if (s.equals(h) || s.startsWith(h + "/")) return m.mountPath() + s.substring(h.length());
        }
        String r = root.toString();
        if (s.equals(r)) return "/";
        if (s.startsWith(r + "/")) return s.substring(r.length());
        return s;
    }

    /** The command with each mount path (as a whole path start) replaced by its host folder. */
    String toHostCommand(String command) {
        String out = command;
        for (Mount m : mounts) {
            Pattern p = Pattern.compile("(?<![\\w.\\-/])" + Pattern.quote(m.mountPath()) + "(?![\\w.\\-])");
            out = p.matcher(out).replaceAll(Matcher.quoteReplacement(m.hostPath().toString()));
        }
        return out;
    }

    /** Output text with host folders shown as the sandbox sees them. */
    String toSandboxText(String text) {
        String out = text;
        for (Mount m : mounts) {
            out = out.replace(m.hostPath().toString(), m.mountPath());
        }
        return out.replaceAll(Pattern.quote(root.toString()) + "(?:/|(?![\\w.\\-]))", "/");
    }

    /** Stops running commands and deletes the private folder; mounted host folders stay. */
    void destroy() {
        processes.forEach(Process::destroyForcibly);
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // already gone
        }
    }
}
