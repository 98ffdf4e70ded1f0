/*
 * Declares an empty interface with no members; implementing it adds only the type.
 */
package bounce.effect;

public interface BounceMarker {}
