// Part of the stand-in for the university's attendance server (see StubServer); tests and local runs only.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.server.StubServer.Request;

/** The central university list (POST /central/univList.do with hmac and locale; no token). */
class UnivListHandler {

    private final StubServer server;

    UnivListHandler(StubServer server) {
        this.server = server;
    }

    void register() {
        server.routePath(StubServer.UNIV_LIST_PATH, this::univList);
    }

    private JSONObject univList(Request request) throws Exception {
        server.requireHmac(request);
        JSONArray value = new JSONArray();
        for (Data.University u : server.data().universities()) {
            value.put(new JSONObject()
                    .put("univ_cd", u.code)
                    .put("univ_nm", u.name)
                    .put("univ_enm", u.englishName)
                    .put("univ_url", u.url)
                    .put("fingerprint_yn", u.fingerprintYn)
                    .put("mobile_open_yn", u.mobileOpenYn)
                    .put("univ_contacts", u.contacts)
                    .put("home_url", u.homeUrl)
                    .put("authcode_yn", u.authcodeYn)
                    .put("kakao_url", u.kakaoUrl)
                    .put("kakao_yn", u.kakaoYn));
        }
        return StubServer.ok(value);
    }
}
