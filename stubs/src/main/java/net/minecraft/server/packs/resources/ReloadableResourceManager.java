// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/** The packs on the classpath: files under root ("assets" or "data") as root/namespace/path. */
public class ReloadableResourceManager implements ResourceManager {
    private final String root;
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public ReloadableResourceManager(String root) { this.root = root; }

    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }

    /** Tells every listener that the packs were (re)loaded. */
    public void reload() { listeners.forEach(l -> l.onResourceManagerReload(this)); }

    public Optional<Resource> getResource(Identifier id) {
        URL url = getClass().getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        try {
            for (Enumeration<URL> roots = getClass().getClassLoader().getResources(root); roots.hasMoreElements(); ) {
                URL url = roots.nextElement();
                List<String> names = new ArrayList<>();
                if (url.getProtocol().equals("jar")) {
                    try (var jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().map(JarEntry::getName).filter(n -> n.startsWith(root + "/") && !n.endsWith("/")).forEach(n -> names.add(n.substring(root.length() + 1)));
                    }
                } else {
                    Path base = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        files.filter(Files::isRegularFile).forEach(p -> names.add(base.relativize(p).toString().replace('\\', '/')));
                    }
                }
                for (String name : names) {
                    int slash = name.indexOf('/');
                    if (slash < 0 || !name.startsWith(folder + "/", slash + 1)) continue;
                    Identifier id = Identifier.tryParse(name.substring(0, slash) + ":" + name.substring(slash + 1));
                    // If two classpath roots hold the same id, the first found wins, while
                    // Minecraft takes the file from the topmost pack.
                    if (id != null && filter.test(id)) found.putIfAbsent(id, getResource(id).orElseThrow());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }
}
