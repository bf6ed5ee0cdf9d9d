/*
 * Holds the server addresses as constants: a production base URL, a separate test page, and
 * per-site start pages built by appending a path under /childweb/ to the base.
 */
package com.ralvivex.b2come;

public class CConfig {
    // 실서버 URL
    static public final String DBASE_URL = "https://main-server.example";

    /**
     * Points at the test host and is not derived from DBASE_URL, so changing the base leaves it as
     * it is.
     */
    static public final String DTEST_URL = "http://test-server.example/ham/testmain.php";

    /**
     * Each start page is DBASE_URL plus a site path ending in "/", so a relative page name can be
     * appended directly.
     */
    static public final String DFIRST_URL_CUSTOMER = DBASE_URL + "/childweb/customer/";

    static public final String DFIRST_URL_CHOIGOYA = DBASE_URL + "/childweb/choigoya_new/";

    static public final String DFIRST_URL_MISO = DBASE_URL + "/childweb/miso/";

    static public final String DFIRST_URL_GIL = DBASE_URL + "/childweb/gil_new/";

    static public final String DFIRST_URL_SKY = DBASE_URL + "/childweb/sky/";
    /**
     * Same /childweb/center/ path as DFIRST_URL_THECALL, but on the test host instead of the
     * production base.
     */
    static public final String DFIRST_URL_THECALL_2 = "http://test-server.example/childweb/center/";
    static public final   String DFIRST_URL_THECALL = DBASE_URL + "/childweb/center/";

    static public final String DFIRST_URL_AHPRO = DBASE_URL + "/childweb/ralvivex_new/";

    static public final String DFIRST_URL_KIND = DBASE_URL + "/childweb/kind/";

    static public final String DFIRST_URL_GIBU = DBASE_URL + "/childweb/gibu_new/";
    static public final String DFIRST_URL_JOACALL = DBASE_URL + "/childweb/joacall_new/";
    static public final String DFIRST_URL_JOO = DBASE_URL + "/childweb/joo_new/";
    static public final String DFIRST_URL_SSOLSSOL = DBASE_URL + "/childweb/ssolssol_new/";
    static public final String DFIRST_URL_THEONECALL = DBASE_URL + "/childweb/theonecall_new/";
    static public final String DFIRST_URL_ONECALL = DBASE_URL + "/childweb/onecall_new/";
    static public final String DFIRST_URL_CHACALL = DBASE_URL + "/childweb/chacall_new/";
    static public final String DFIRST_URL_PROMISE = DBASE_URL + "/childweb/promise_new/";
    static public final String DFIRST_URL_SEONGSIL = DBASE_URL + "/childweb/seongsil/";
    static public final String DFIRST_URL_OKAY = DBASE_URL + "/childweb/okay/";

    // 주변 장소 검색 서버 (MyGPSInfo.RequestSearchNearAddress)
    static public String DPLACES_HOST = "https://maps.googleapis.com";
}
