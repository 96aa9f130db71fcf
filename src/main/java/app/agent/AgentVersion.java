/*
 * Returns the platform version as text, or null when the PlatformVersion class cannot be loaded at
 * runtime.
 */
package app.agent;

import app.platform.PlatformVersion;

public abstract class AgentVersion {

    public static String getVersion() {
        try {
            return PlatformVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
