/**
 * A point of a path or a level waypoint; positions are in 1/256 pixel like the actors'.
 */
final class Route {
    int x;
    int y;
    int kind;
    /** uniqueId of the actor that holds this waypoint, -1 when free. */
    int owner = -1;
    /** Script id started on arrival, 0 for none. */
    int animId;
    /** Index of the next waypoint of the route in Actor.wayPoints, -1 ends it. */
    int nextIndex = -1;
    /** The next point of a path. */
    Route waypoint;

    /**
     * Both values are in 1/256 pixel, so a point at pixel 10 is passed as 2560.
     */
    Route(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
