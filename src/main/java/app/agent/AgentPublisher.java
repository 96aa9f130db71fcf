/*
 * Builds a user-agent string from AgentEntry values as space-separated name/version pairs. Entries
 * injected through the container are joined once in the constructor and cached. Entries from
 * AgentRegistry are read and joined on every getUserAgent call, so registry changes made after
 * construction still appear, placed after the cached part.
 */
package app.agent;

import java.util.Iterator;
import java.util.Set;

import app.components.Component;
import app.components.ComponentContainer;
import app.components.Dependency;

public class AgentPublisher implements AgentProvider {

    private final String agent;
    private final AgentRegistry entries;

    AgentPublisher(Set<AgentEntry> dynamicEntries, AgentRegistry entries) {
        this.agent = joinEntries(dynamicEntries);
        this.entries = entries;
    }

    public static Component component() {
        return Component
                .builder(AgentProvider.class)
                .add(Dependency.setOf(AgentEntry.class))
                .factory(container -> createAgent(container))
                .build();
    }

    private static AgentProvider createAgent(ComponentContainer container) {
        return new AgentPublisher(container.setOf(AgentEntry.class), AgentRegistry.getInstance());
    }

    /**
     * Order follows the set's iterator; e.g. entries (a,1) and (b,2) give "a/1 b/2", and an empty
     * set gives the empty string.
     */
    private static String joinEntries(Set<AgentEntry> agents) {
        StringBuilder builder = new StringBuilder();
        Iterator<AgentEntry> iterator = agents.iterator();
        while (iterator.hasNext()) {
            AgentEntry entry = iterator.next();
            builder.append(entry.getName()).append('/').append(entry.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // With no registry entries the cached string is returned alone, so no trailing space is
        // added.
        if (entries.getEntries().isEmpty()) {
            return agent;
        }
        return agent + " " + joinEntries(entries.getEntries());
    }
}
