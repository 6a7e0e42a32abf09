/*
 * Holds one code source in a public final field, created as a TrainCodes instance when the
 * container is built.
 */
package app.codes;

public class CodeContainer {

    public final CodeSource codeSource = new TrainCodes();

}
