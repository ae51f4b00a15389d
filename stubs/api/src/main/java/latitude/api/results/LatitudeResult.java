// Stand-in for the latitude library.
package latitude.api.results;

public interface LatitudeResult {}
