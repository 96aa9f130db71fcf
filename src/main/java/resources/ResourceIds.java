/*
 * Holds one int constant that is inlined at compile time into any code that reads it.
 */
package resources;

public abstract class ResourceIds {
    public static final int resourceId = 2131296311;
}
