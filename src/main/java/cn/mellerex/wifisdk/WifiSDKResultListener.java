package cn.mellerex.wifisdk;

/**
 * http请求回调函数
 */
public interface WifiSDKResultListener {

    /**
     * http请求回调函数
     *
     * @param success 是否请求成功
     * @param msg     请求结果
     */
    public void onResult(boolean success, String msg);
}
