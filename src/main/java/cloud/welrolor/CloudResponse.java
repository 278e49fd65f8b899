package cloud.welrolor;

/**
 * Body and status code of a cloud file request.
 */
public class CloudResponse {

    public String body;
    public int code;

    public CloudResponse(String body, int code) {
        this.body = body;
        this.code = code;
    }

}
