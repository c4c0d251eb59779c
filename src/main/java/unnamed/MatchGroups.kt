package unnamed

/**
 * Represents a collection of captured groups.
 */
public interface MatchGroups : Collection<MatchGroup> {
    /**
     * Returns the contents of a group that was captured during this match.
     */
    public operator fun get(index: Int): MatchGroup?
}
