/*
 * Callback contract with a single argument-free method; it keeps no state.
 */
package routes;

/**
 * Implemented by the host activity: the detail pages ask it to reload them.
 */
public interface RouteListListener {
    void onDetailRefresh();
}
