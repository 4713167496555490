/*
 * Maps two-letter country codes to international telephone calling codes and looks a code up
 * without regard to case. The table is filled once in a static initializer when the class loads
 * and is then wrapped read-only, so lookups never see it change. getCCode upper-cases its input
 * and returns the stored number, or 0 for any code not in the table.
 */
package capture.lib.platform;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Declared abstract and holding only static members, so it is used through the class and never
 * instantiated.
 */
public abstract class CountryCallingCodes {
    /**
     * Keyed by upper-case two-letter code; no value is null, since every put uses an int literal.
     */
    private static final Map<String,Integer> mCCCodes;

    static {
        // A plain HashMap is filled first; put order has no effect on lookups, and a key put twice
        // would keep only its later value.
        Map<String, Integer> ccCodes = new HashMap<>();
        // Several countries share a value: US, CA and PR all map to 1, so this table cannot turn a
        // calling code back into a single country.
        ccCodes.put("US", 1);
        ccCodes.put("CN", 86);
        ccCodes.put("JP", 81);
        ccCodes.put("IN", 91);
        ccCodes.put("DE", 49);
        // KZ, further down, also maps to 7.
        ccCodes.put("RU", 7);
        // IM also maps to 44.
        ccCodes.put("GB", 44);
        ccCodes.put("FR", 33);
        ccCodes.put("BR", 55);
        ccCodes.put("IT", 39);
        ccCodes.put("MX", 52);
        ccCodes.put("ES", 34);
        ccCodes.put("KR", 82);
        ccCodes.put("CA", 1);
        ccCodes.put("ID", 62);
        ccCodes.put("TR", 90);
        ccCodes.put("IR", 98);
        // CX and CC share 61 with AU.
        ccCodes.put("AU", 61);
        ccCodes.put("TW", 886);
        ccCodes.put("NL", 31);
        ccCodes.put("PL", 48);
        ccCodes.put("SA", 966);
        ccCodes.put("AR", 54);
        ccCodes.put("TH", 66);
        ccCodes.put("ZA", 27);
        ccCodes.put("EG", 20);
        ccCodes.put("PK", 92);
        ccCodes.put("CO", 57);
        ccCodes.put("BE", 32);
        ccCodes.put("MY", 60);
        ccCodes.put("VE", 58);
        ccCodes.put("SE", 46);
        ccCodes.put("GR", 30);
        ccCodes.put("UA", 380);
        ccCodes.put("NG", 234);
        ccCodes.put("AT", 43);
        ccCodes.put("PH", 63);
        ccCodes.put("CH", 41);
        ccCodes.put("HK", 852);
        ccCodes.put("NO", 47);
        ccCodes.put("RO", 40);
        ccCodes.put("CZ", 420);
        ccCodes.put("PE", 51);
        ccCodes.put("CL", 56);
        ccCodes.put("VN", 84);
        ccCodes.put("SG", 65);
        ccCodes.put("PT", 351);
        ccCodes.put("DZ", 213);
        ccCodes.put("BD", 880);
        ccCodes.put("DK", 45);
        ccCodes.put("IL", 972);
        ccCodes.put("HU", 36);
        ccCodes.put("FI", 358);
        ccCodes.put("IE", 353);
        ccCodes.put("AE", 971);
        ccCodes.put("KZ", 7);
        ccCodes.put("KW", 965);
        ccCodes.put("MA", 212);
        ccCodes.put("SK", 421);
        ccCodes.put("NZ", 64);
        ccCodes.put("BY", 375);
        ccCodes.put("AO", 244);
        ccCodes.put("CU", 53);
        ccCodes.put("EC", 593);
        ccCodes.put("IQ", 964);
        ccCodes.put("SY", 963);
        ccCodes.put("BG", 359);
        ccCodes.put("LK", 94);
        ccCodes.put("QA", 974);
        ccCodes.put("LY", 218);
        ccCodes.put("SD", 249);
        ccCodes.put("HR", 385);
        ccCodes.put("TN", 216);
        ccCodes.put("RS", 381);
        // Some values have four digits, such as 1809 here; getCCode returns them exactly as
        // stored, without splitting them into parts.
        ccCodes.put("DO", 1809);
        ccCodes.put("AZ", 994);
        ccCodes.put("UZ", 998);
        ccCodes.put("PR", 1);
        ccCodes.put("ET", 251);
        ccCodes.put("GT", 502);
        ccCodes.put("OM", 968);
        ccCodes.put("LT", 370);
        ccCodes.put("KE", 254);
        ccCodes.put("SI", 386);
        ccCodes.put("YE", 967);
        ccCodes.put("MM", 95);
        ccCodes.put("TZ", 255);
        ccCodes.put("CR", 506);
        ccCodes.put("LB", 961);
        ccCodes.put("SV", 503);
        ccCodes.put("BO", 591);
        ccCodes.put("UY", 598);
        ccCodes.put("CM", 237);
        ccCodes.put("KP", 850);
        ccCodes.put("UG", 256);
        ccCodes.put("LU", 352);
        ccCodes.put("LV", 371);
        ccCodes.put("PA", 507);
        ccCodes.put("GH", 233);
        ccCodes.put("CI", 225);
        ccCodes.put("HN", 504);
        ccCodes.put("JO", 962);
        ccCodes.put("NP", 977);
        ccCodes.put("TM", 993);
        ccCodes.put("BA", 387);
        ccCodes.put("TT", 1868);
        ccCodes.put("PY", 595);
        ccCodes.put("KH", 855);
        ccCodes.put("EE", 372);
        ccCodes.put("BW", 267);
        ccCodes.put("BH", 973);
        ccCodes.put("GQ", 240);
        ccCodes.put("CY", 357);
        ccCodes.put("AF", 93);
        ccCodes.put("SN", 221);
        ccCodes.put("AL", 355);
        ccCodes.put("GE", 995);
        ccCodes.put("GA", 241);
        ccCodes.put("JM", 1876);
        ccCodes.put("CD", 243);
        ccCodes.put("BN", 673);
        ccCodes.put("MG", 261);
        ccCodes.put("MZ", 258);
        ccCodes.put("MK", 389);
        ccCodes.put("AM", 374);
        ccCodes.put("MO", 853);
        ccCodes.put("BF", 226);
        ccCodes.put("ZM", 260);
        ccCodes.put("NI", 505);
        ccCodes.put("TD", 235);
        ccCodes.put("CG", 242);
        ccCodes.put("MU", 230);
        ccCodes.put("ML", 223);
        ccCodes.put("LA", 856);
        ccCodes.put("NA", 264);
        ccCodes.put("PG", 675);
        ccCodes.put("TJ", 992);
        ccCodes.put("BJ", 229);
        ccCodes.put("IS", 354);
        ccCodes.put("MW", 265);
        ccCodes.put("KG", 996);
        ccCodes.put("HT", 509);
        ccCodes.put("MD", 373);
        ccCodes.put("GN", 224);
        ccCodes.put("NE", 227);
        ccCodes.put("MT", 356);
        ccCodes.put("RW", 250);
        ccCodes.put("MN", 976);
        ccCodes.put("BS", 1242);
        ccCodes.put("ME", 382);
        ccCodes.put("MR", 222);
        ccCodes.put("SZ", 268);
        ccCodes.put("SO", 252);
        ccCodes.put("BB", 1246);
        ccCodes.put("TG", 228);
        ccCodes.put("PF", 689);
        ccCodes.put("BM", 1441);
        ccCodes.put("SL", 232);
        ccCodes.put("SR", 597);
        ccCodes.put("LI", 423);
        ccCodes.put("ER", 291);
        ccCodes.put("AD", 376);
        ccCodes.put("FJ", 679);
        ccCodes.put("BT", 975);
        ccCodes.put("LS", 266);
        ccCodes.put("CF", 236);
        ccCodes.put("NC", 687);
        ccCodes.put("BI", 257);
        ccCodes.put("GY", 592);
        ccCodes.put("AN", 599);
        ccCodes.put("IM", 44);
        ccCodes.put("BZ", 501);
        ccCodes.put("TL", 670);
        ccCodes.put("GU", 1671);
        ccCodes.put("GM", 220);
        ccCodes.put("AW", 297);
        ccCodes.put("KY", 1345);
        ccCodes.put("ZW", 263);
        ccCodes.put("DJ", 253);
        ccCodes.put("LC", 1758);
        ccCodes.put("MV", 960);
        ccCodes.put("SC", 248);
        ccCodes.put("SM", 378);
        ccCodes.put("AG", 1268);
        ccCodes.put("CV", 238);
        ccCodes.put("VI", 1340);
        ccCodes.put("LR", 231);
        ccCodes.put("GD", 1473);
        ccCodes.put("GL", 299);
        ccCodes.put("SB", 677);
        ccCodes.put("VC", 1784);
        ccCodes.put("GI", 350);
        ccCodes.put("WS", 685);
        ccCodes.put("FO", 298);
        ccCodes.put("VU", 678);
        ccCodes.put("MC", 377);
        ccCodes.put("YT", 262);
        ccCodes.put("GW", 245);
        ccCodes.put("MP", 1670);
        ccCodes.put("VG", 1284);
        ccCodes.put("KN", 1869);
        ccCodes.put("KM", 269);
        ccCodes.put("DM", 1767);
        ccCodes.put("KI", 686);
        ccCodes.put("AS", 1684);
        ccCodes.put("TO", 676);
        ccCodes.put("ST", 239);
        ccCodes.put("FM", 691);
        ccCodes.put("TC", 1649);
        ccCodes.put("CK", 682);
        ccCodes.put("PW", 680);
        ccCodes.put("MH", 692);
        ccCodes.put("AI", 1264);
        ccCodes.put("FK", 500);
        ccCodes.put("WF", 681);
        ccCodes.put("NR", 674);
        ccCodes.put("PM", 508);
        ccCodes.put("MS", 1664);
        ccCodes.put("SH", 290);
        ccCodes.put("TV", 688);
        ccCodes.put("NU", 683);
        ccCodes.put("TK", 690);
        ccCodes.put("AQ", 672);
        ccCodes.put("CX", 61);
        ccCodes.put("CC", 61);
        ccCodes.put("PN", 870);
        ccCodes.put("BL", 590);
        ccCodes.put("MF", 1599);
        // VA shares 39 with IT.
        ccCodes.put("VA", 39);

        // Any put or remove on mCCCodes now throws UnsupportedOperationException, and the
        // underlying HashMap is reachable only inside this block.
        mCCCodes = Collections.unmodifiableMap(ccCodes);
    }

    /**
     * Example: "gb" becomes "GB" and returns 44, while "XX" or an empty string is not a key and
     * returns 0. A null argument throws NullPointerException at toUpperCase.
     */
    public static int getCCode(String ccode) {
        // Upper-cases so "us" and "US" both give 1, in the root locale so no locale changes the
        // letters of a code.
        ccode = ccode.toUpperCase(Locale.ROOT);
        // The check comes first because get on a missing key gives null, and unboxing that null to
        // the int return type would throw NullPointerException. No entry has the value 0, so 0
        // marks a miss unambiguously.
        if (!mCCCodes.containsKey(ccode))
            return 0;

        return mCCCodes.get(ccode);
    }
}
