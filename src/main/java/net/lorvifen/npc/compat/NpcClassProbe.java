/*
 * Results are cached for the life of the process in one shared map, keyed by the class name for
 * presence checks and by class#method for method checks.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** Checks class and method availability from class resources without loading the classes. */
public final class NpcClassProbe {
    private static final ConcurrentHashMap<String, Boolean> CACHE = new ConcurrentHashMap<>();

    public static boolean has(String type) {
        // Maps the dotted name to a resource path, so nested classes must be given in their $
        // form.
        return CACHE.computeIfAbsent(type, name ->
            NpcClassProbe.class.getClassLoader()
                .getResource(name.replace('.', '/') + ".class") != null
        );
    }

    public static boolean method(String type, String method) {
        // Parses only member headers, skipping code and debug info, and matches by name alone, so
        // any overload counts; a missing resource or a read error caches false.
        return CACHE.computeIfAbsent(type + "#" + method, name -> {
            try (var input = NpcClassProbe.class.getClassLoader()
                .getResourceAsStream(type.replace('.', '/') + ".class")) {
                if (input == null) return false;
                var node = new ClassNode();
                new ClassReader(input).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);
                return node.methods.stream().anyMatch(candidate -> candidate.name.equals(method));
            } catch (IOException failure) {
                return false;
            }
        });
    }

    private NpcClassProbe() {
    }
}
