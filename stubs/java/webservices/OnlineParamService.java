package webservices;

/**
 * Stand-in for the online-parameter server behind the maker's parameter library (zylib): answers an app's
 * parameters (fanyicishu, SHOW_AD_TIME, IsShowAd) from {@code stubs/data/online_params.json}; a request without an
 * app key gets an error.
 */
final class OnlineParamService {
    private OnlineParamService() {
    }

    static void register() {
        WebServices.route("params.zylib.example", "/zylib/v1/params", request -> {
            String appKey = request.param("appkey");
            if (appKey == null || appKey.isEmpty()) {
                return WebServices.Response.json("{\"code\":1,\"msg\":\"appkey missing\"}");
            }
            return WebServices.Response.json("{\"code\":0,\"data\":" + WebServices.data("online_params.json") + "}");
        });
    }
}
