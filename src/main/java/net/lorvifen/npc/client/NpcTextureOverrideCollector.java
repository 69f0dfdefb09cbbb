/*
 * Wraps a submit node collector in a dynamic proxy so that geometry submitted with one entity
 * texture is drawn with another, without changing the calling model code. On every call, each
 * RenderType argument is passed through remap before the delegate runs. Any ordered collector the
 * delegate returns is wrapped the same way, so nested submissions get the same swap.
 */
package net.lorvifen.npc.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

final class NpcTextureOverrideCollector {
    static SubmitNodeCollector wrap(SubmitNodeCollector delegate, Identifier source, Identifier target) {
        // A null source or target returns the delegate itself, unwrapped.
        return source == null || target == null ? delegate
                : (SubmitNodeCollector) proxy(delegate, SubmitNodeCollector.class, source, target);
    }

    // Swaps render types bound to the source texture for the target texture on every call,
    // and wraps any returned ordered collector the same way.
    private static Object proxy(Object delegate, Class<?> type, Identifier source, Identifier target) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // The argument array is copied before RenderType entries are replaced.
            Object[] values = args == null ? null : args.clone();
            if (values != null) {
                for (int index = 0; index < values.length; index++) {
                    if (values[index] instanceof RenderType render) values[index] = remap(render, source, target);
                }
            }
            Object result;
            try {
                result = method.invoke(delegate, values);
            } catch (InvocationTargetException exception) {
                // Rethrows the delegate's own exception rather than the reflection wrapper.
                throw exception.getCause();
            }
            return result instanceof OrderedSubmitNodeCollector ordered
                    ? proxy(ordered, OrderedSubmitNodeCollector.class, source, target) : result;
        });
    }

    /**
     * Compares by reference, so a match needs RenderTypes to return the same instance for the same
     * texture. Five entity render types are covered, and any other type passes through unchanged.
     */
    private static RenderType remap(RenderType render, Identifier source, Identifier target) {
        if (render == RenderTypes.entitySolid(source)) return RenderTypes.entitySolid(target);
        if (render == RenderTypes.entityCutout(source)) return RenderTypes.entityCutout(target);
        if (render == RenderTypes.entityCutoutCull(source)) return RenderTypes.entityCutoutCull(target);
        if (render == RenderTypes.entityTranslucent(source)) return RenderTypes.entityTranslucent(target);
        if (render == RenderTypes.entityTranslucentCull(source)) return RenderTypes.entityTranslucentCull(target);
        return render;
    }
}
