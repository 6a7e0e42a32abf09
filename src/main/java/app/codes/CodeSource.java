/*
 * Declares an empty interface, implemented by TrainCodes and held through CodeContainer.
 */
package app.codes;

public interface CodeSource {

}
