/*
 * Abstract subclass of e2.d_2 with no members, used as the listener type of both ad loading tasks.
 */
package ads;

public abstract class RewardedAdBase extends e2.d_2 {
}
