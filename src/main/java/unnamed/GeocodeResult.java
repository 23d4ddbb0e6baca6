package unnamed;

/**
 * The answer to a forward geocoding query (a name to points); the app asks none.
 */
public class GeocodeResult {
}
