/*
 * Produces component registrations that each add one AgentEntry to the container's set of
 * AgentEntry values. One carries a fixed product and version. The other declares Context as a
 * required dependency and computes the version when the container builds it, by passing that
 * Context to a caller-supplied ContextNameResolver.
 */
package app.agent;

import android.content.Context;

import app.components.Component;
import app.components.ComponentContainer;
import app.components.Dependency;

public abstract class AgentComponents {

    public static Component entryComponent(String product, String version) {
        return Component
                .intoSet(AgentEntry.create(product, version), AgentEntry.class);
    }

    public static Component contextComponent(String product,
                                             ContextNameResolver contextName) {
        return Component
                .intoSetBuilder(AgentEntry.class)
                .add(Dependency.required(Context.class))
                .factory(container -> createEntry(product, contextName, container))
                .build();
    }

    /**
     * Maps the container's Context to the string used as the entry's version.
     */
    public interface ContextNameResolver {
        String resolve(Object context);
    }

    private static AgentEntry createEntry(
            String product,
            ContextNameResolver contextName,
            ComponentContainer container) {
        Context context = container.get(Context.class);

        return AgentEntry.create(product, contextName.resolve(context));
    }
}
