package cloud.welrolor;

public class CloudSession {

    /**
     * All four fields start null; the constructor assigns none of them.
     */
    public String firstName;
    public String lastName;
    public String email;
    public String userId;

    // The argument is not used
    public CloudSession(String sessionCookie) {
    }

}
