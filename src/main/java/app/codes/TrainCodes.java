/*
 * Implements the empty CodeSource interface and holds the train numbers as a static set of
 * strings. Callers check whether a train sells e-tickets by testing whether its number is in this
 * set.
 */
package app.codes;

import java.util.Set;

/**
 * Supplies the fixed set of three-digit numbers of the trains that sell e-tickets.
 */
public class TrainCodes implements CodeSource {

    /**
     * Entries are matched as exact strings with leading zeros, so "012" is found but "12" is not.
     * "081" and "092" are listed twice, but the hash set keeps one copy of each. It has no
     * iteration order, so lookups work but the order shown is not kept.
     */
    public static final Set<String> ETICKET_TRAINS = com.google.common.collect.Sets.newHashSet(new String[]{"012", "013",
            "026", "041", "042", "043", "047", "048", "049", "050", "060", "059", "063", "064",
            "070", "072", "076", "079", "080", "081", "081", "092", "084", "086", "088", "091",
            "092", "097", "098", "099", "102", "105", "106", "107", "108", "109", "110", "111",
            "112", "117", "118", "120", "121", "122", "126", "132", "131", "136", "137", "138",
            "139", "140", "141", "142", "143", "144", "148", "205", "206", "223", "224", "317",
            "318", "375", "397", "398", "532", "584", "712", "711", "721", "722", "724", "725",
            "726", "732", "733", "734", "736", "741", "742", "743", "744", "747", "748", "755",
            "758", "769", "763", "764", "770", "771", "772", "775", "776", "778", "779", "780",
            "781", "782", "784", "787", "788", "789", "790", "793", "794", "797", "798"});

}
