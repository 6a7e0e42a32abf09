/*
 * Declares an empty class; each HttpUriFetcher creates one instance in a field.
 */
package app.network;

public class Sentinel {

}
