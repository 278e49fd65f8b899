package cloud.welrolor;

public class CloudSession {

    /**
     * All four fields start null; the constructor assigns none of them.
     */
    public String first;
    public String second;
    public String third;
    public String fourth;

    // The argument is not used
    public CloudSession(String sessionCookie) {
    }

}
