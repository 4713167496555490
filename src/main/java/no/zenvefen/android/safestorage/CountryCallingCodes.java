/*
 * Maps upper-case two-letter region codes to international calling codes and answers lookups in
 * both directions. A static initializer fills a HashMap once when the class loads and publishes it
 * wrapped as unmodifiable. getCCode looks a region up by key. validateCCode checks whether a
 * number appears among the values, and its string overload parses the number first.
 */
package no.zenvefen.android.safestorage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class CountryCallingCodes {
    /**
     * Never changed after the static initializer finishes; the wrapper throws on any attempt to
     * modify it.
     */
    private static final Map<String, Integer> mCCCodes;
    static {
        // Filled through a local reference that is never exposed, so only this block can write to
        // the underlying HashMap.
        Map<String, Integer> cccodes = new HashMap<>();
        // Keys are upper case because getCCode upper-cases its argument before the lookup, so a
        // lower-case key here could never be found. Putting the same key twice would replace the
        // earlier value.
        cccodes.put("US", 1);
        cccodes.put("CN", 86);
        cccodes.put("JP", 81);
        cccodes.put("IN", 91);
        cccodes.put("DE", 49);
        // Values need not be unique: 7 is stored for both RU and KZ. Lookups by region use the
        // key, and validation only asks whether a value exists.
        cccodes.put("RU", 7);
        cccodes.put("GB", 44);
        cccodes.put("FR", 33);
        cccodes.put("BR", 55);
        cccodes.put("IT", 39);
        cccodes.put("MX", 52);
        cccodes.put("ES", 34);
        cccodes.put("KR", 82);
        // CA shares 1 with US and PR, so validateCCode(1) is true through any of them.
        cccodes.put("CA", 1);
        cccodes.put("ID", 62);
        cccodes.put("TR", 90);
        cccodes.put("IR", 98);
        cccodes.put("AU", 61);
        cccodes.put("TW", 886);
        cccodes.put("NL", 31);
        cccodes.put("PL", 48);
        cccodes.put("SA", 966);
        cccodes.put("AR", 54);
        cccodes.put("TH", 66);
        cccodes.put("ZA", 27);
        cccodes.put("EG", 20);
        cccodes.put("PK", 92);
        cccodes.put("CO", 57);
        cccodes.put("BE", 32);
        cccodes.put("MY", 60);
        cccodes.put("VE", 58);
        cccodes.put("SE", 46);
        cccodes.put("GR", 30);
        cccodes.put("UA", 380);
        cccodes.put("NG", 234);
        cccodes.put("AT", 43);
        cccodes.put("PH", 63);
        cccodes.put("CH", 41);
        cccodes.put("HK", 852);
        cccodes.put("NO", 47);
        cccodes.put("RO", 40);
        cccodes.put("CZ", 420);
        cccodes.put("PE", 51);
        cccodes.put("CL", 56);
        cccodes.put("VN", 84);
        cccodes.put("SG", 65);
        cccodes.put("PT", 351);
        cccodes.put("DZ", 213);
        cccodes.put("BD", 880);
        cccodes.put("DK", 45);
        cccodes.put("IL", 972);
        cccodes.put("HU", 36);
        cccodes.put("FI", 358);
        cccodes.put("IE", 353);
        cccodes.put("AE", 971);
        cccodes.put("KZ", 7);
        cccodes.put("KW", 965);
        cccodes.put("MA", 212);
        cccodes.put("SK", 421);
        cccodes.put("NZ", 64);
        cccodes.put("BY", 375);
        cccodes.put("AO", 244);
        cccodes.put("CU", 53);
        cccodes.put("EC", 593);
        cccodes.put("IQ", 964);
        cccodes.put("SY", 963);
        cccodes.put("BG", 359);
        cccodes.put("LK", 94);
        cccodes.put("QA", 974);
        cccodes.put("LY", 218);
        cccodes.put("SD", 249);
        cccodes.put("HR", 385);
        cccodes.put("TN", 216);
        cccodes.put("RS", 381);
        // Some values have four digits, as 1809 here. They are plain ints, so validateCCode(1809)
        // and validateCCode("1809") return true and getCCode("DO") returns 1809.
        cccodes.put("DO", 1809);
        cccodes.put("AZ", 994);
        cccodes.put("UZ", 998);
        cccodes.put("PR", 1);
        cccodes.put("ET", 251);
        cccodes.put("GT", 502);
        cccodes.put("OM", 968);
        cccodes.put("LT", 370);
        cccodes.put("KE", 254);
        cccodes.put("SI", 386);
        cccodes.put("YE", 967);
        cccodes.put("MM", 95);
        cccodes.put("TZ", 255);
        cccodes.put("CR", 506);
        cccodes.put("LB", 961);
        cccodes.put("SV", 503);
        cccodes.put("BO", 591);
        cccodes.put("UY", 598);
        cccodes.put("CM", 237);
        cccodes.put("KP", 850);
        cccodes.put("UG", 256);
        cccodes.put("LU", 352);
        cccodes.put("LV", 371);
        cccodes.put("PA", 507);
        cccodes.put("GH", 233);
        cccodes.put("CI", 225);
        cccodes.put("HN", 504);
        cccodes.put("JO", 962);
        cccodes.put("NP", 977);
        cccodes.put("TM", 993);
        cccodes.put("BA", 387);
        cccodes.put("TT", 1868);
        cccodes.put("PY", 595);
        cccodes.put("KH", 855);
        cccodes.put("EE", 372);
        cccodes.put("BW", 267);
        cccodes.put("BH", 973);
        cccodes.put("GQ", 240);
        cccodes.put("CY", 357);
        cccodes.put("AF", 93);
        cccodes.put("SN", 221);
        cccodes.put("AL", 355);
        cccodes.put("GE", 995);
        cccodes.put("GA", 241);
        cccodes.put("JM", 1876);
        cccodes.put("CD", 243);
        cccodes.put("BN", 673);
        cccodes.put("MG", 261);
        cccodes.put("MZ", 258);
        cccodes.put("MK", 389);
        cccodes.put("AM", 374);
        cccodes.put("MO", 853);
        cccodes.put("BF", 226);
        cccodes.put("ZM", 260);
        cccodes.put("NI", 505);
        cccodes.put("TD", 235);
        cccodes.put("CG", 242);
        cccodes.put("MU", 230);
        cccodes.put("ML", 223);
        cccodes.put("LA", 856);
        cccodes.put("NA", 264);
        cccodes.put("PG", 675);
        cccodes.put("TJ", 992);
        cccodes.put("BJ", 229);
        cccodes.put("IS", 354);
        cccodes.put("MW", 265);
        cccodes.put("KG", 996);
        cccodes.put("HT", 509);
        cccodes.put("MD", 373);
        cccodes.put("GN", 224);
        cccodes.put("NE", 227);
        cccodes.put("MT", 356);
        cccodes.put("RW", 250);
        cccodes.put("MN", 976);
        cccodes.put("BS", 1242);
        cccodes.put("ME", 382);
        cccodes.put("MR", 222);
        cccodes.put("SZ", 268);
        cccodes.put("SO", 252);
        cccodes.put("BB", 1246);
        cccodes.put("TG", 228);
        cccodes.put("PF", 689);
        cccodes.put("BM", 1441);
        cccodes.put("SL", 232);
        cccodes.put("SR", 597);
        cccodes.put("LI", 423);
        cccodes.put("ER", 291);
        cccodes.put("AD", 376);
        cccodes.put("FJ", 679);
        cccodes.put("BT", 975);
        cccodes.put("LS", 266);
        cccodes.put("CF", 236);
        cccodes.put("NC", 687);
        cccodes.put("BI", 257);
        cccodes.put("GY", 592);
        cccodes.put("AN", 599);
        // IM shares 44 with GB, so getCCode gives 44 for either.
        cccodes.put("IM", 44);
        cccodes.put("BZ", 501);
        cccodes.put("TL", 670);
        cccodes.put("GU", 1671);
        cccodes.put("GM", 220);
        cccodes.put("AW", 297);
        cccodes.put("KY", 1345);
        cccodes.put("ZW", 263);
        cccodes.put("DJ", 253);
        cccodes.put("LC", 1758);
        cccodes.put("MV", 960);
        cccodes.put("SC", 248);
        cccodes.put("SM", 378);
        cccodes.put("AG", 1268);
        cccodes.put("CV", 238);
        cccodes.put("VI", 1340);
        cccodes.put("LR", 231);
        cccodes.put("GD", 1473);
        cccodes.put("GL", 299);
        cccodes.put("SB", 677);
        cccodes.put("VC", 1784);
        cccodes.put("GI", 350);
        cccodes.put("WS", 685);
        cccodes.put("FO", 298);
        cccodes.put("VU", 678);
        cccodes.put("MC", 377);
        cccodes.put("YT", 262);
        cccodes.put("GW", 245);
        cccodes.put("MP", 1670);
        cccodes.put("VG", 1284);
        cccodes.put("KN", 1869);
        cccodes.put("KM", 269);
        cccodes.put("DM", 1767);
        cccodes.put("KI", 686);
        cccodes.put("AS", 1684);
        cccodes.put("TO", 676);
        cccodes.put("ST", 239);
        cccodes.put("FM", 691);
        cccodes.put("TC", 1649);
        cccodes.put("CK", 682);
        cccodes.put("PW", 680);
        cccodes.put("MH", 692);
        cccodes.put("AI", 1264);
        cccodes.put("FK", 500);
        cccodes.put("WF", 681);
        cccodes.put("NR", 674);
        cccodes.put("PM", 508);
        cccodes.put("MS", 1664);
        cccodes.put("SH", 290);
        cccodes.put("TV", 688);
        cccodes.put("NU", 683);
        cccodes.put("TK", 690);
        cccodes.put("AQ", 672);
        // CX and CC repeat 61 from AU.
        cccodes.put("CX", 61);
        cccodes.put("CC", 61);
        cccodes.put("PN", 870);
        cccodes.put("BL", 590);
        cccodes.put("MF", 1599);
        // The last entry; VA shares 39 with IT.
        cccodes.put("VA", 39);

        // Wrapping after the last put means no entry can be added or removed later; put on the
        // wrapper throws UnsupportedOperationException.
        mCCCodes = Collections.unmodifiableMap(cccodes);
    }

    /**
     * Upper-cases with Locale.ROOT so the result does not depend on the device locale; the Turkish
     * locale, for one, maps i to a dotted capital I. Returns 0 for an unknown code: getCCode("no")
     * becomes "NO" and returns 47, while "XX" returns 0. A null argument throws
     * NullPointerException from toUpperCase.
     */
    public static int getCCode(String isoCC) {
        String cc = isoCC.toUpperCase(Locale.ROOT);
        // Calling containsKey before get avoids unboxing a null Integer, which would throw for a
        // missing key.
        return mCCCodes.containsKey(cc) ? mCCCodes.get(cc) : 0;
    }

    /**
     * Scans every value in the map, so the cost grows with the number of entries. 0 is never
     * stored, so validateCCode(0) is false, which matches the missing-key result of getCCode.
     */
    public static boolean validateCCode (int ccode) {
        return mCCCodes.values().contains(new Integer(ccode));
    }

    public static boolean validateCCode (String ccodestring) {
        int ccode = 0;
        // Any parse failure, including null, empty, letters, spaces or a number too big for int,
        // is caught and reported as false rather than thrown.
        try { ccode = Integer.parseInt(ccodestring); }
        catch(Exception e) { return false; }
        return validateCCode(ccode);
    }

}
